/*
 * Shows a 3D model in a popup canvas that the user can spin around its vertical axis by dragging
 * sideways. Each public constructor first runs the protected one to build the layout, then loads a
 * model into the canvas by path, by model object or by script data, and finally calls setup to
 * apply a fixed starting orientation and run the canvas's "start" script. mousePressed records the
 * x position that mouseDragged measures each move from.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.MyRoomFurniture;
import ga2.laf.amped2.AmpedPopupWindow;

import raldelin.data.ScriptModelData;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.gfx.KGLModel;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.ResourceManager;

public class ModelViewPopup extends AmpedPopupWindow {
	KGLCanvas	canvas;
	
	/**
	 * Builds the layout and hooks this popup to the canvas's mouse events; a model must be loaded
	 * before setup runs, because setup reads canvas.getKGL().
	 */
	protected ModelViewPopup(){
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/modelview.kwt"));
		canvas=(KGLCanvas)findNamedComponent("canvas",this);
		canvas.addMouseListener(this);
	}
	
	public ModelViewPopup(String path){
		this();
		canvas.setKGL(path);
		setup();
	}
	
	public ModelViewPopup(KGLModel kgl){
		this();
		canvas.setKGL(kgl);
		setup();
	}
	
	public ModelViewPopup(ScriptModelData smd,Rect3D r){
		this();
		canvas.setScriptModelData(smd);
		// With a null box the canvas keeps its own framing and fit is skipped.
		if(r!=null){
			canvas.fit(r);
		}
		setup();
	}
	
	protected void setup(){
		canvas.getKGL().rot.set(baseRot);
		canvas.getKGL().updateMatrix();
		canvas.startScript("start");
	}
	
	public void show2(KWTManager m){
		Vector2D	cursor=m.getCursorPos(new Vector2D());
		Vector2D	size=LookAndFeel.getLAF().getSizeDimension();
		// The popup moves from the cursor toward the screen centre raised by 100, e.g. an 800x600
		// screen gives (400,200), passed through clipPosition with the screen size.
		setMotion(cursor,clipPosition(new Vector2D((int)(size.x*0.5f),(int)(size.y*0.5f)-100),size));
		show(m);
	}

	protected boolean checkEnd(Event e){
		switch(e.getID()){
			case 16385:
				return true;
			}
		return false;
	}
	
	
	/**
	 * Built once and shared: a heading of about pi with pitch 0.2, then turned by a further
	 * heading of -0.471 in the static block below.
	 */
	private static final Quaternion	baseRot=Quaternion.getHPBQuaternion(3.1415f,0.2f,0.0f,new Quaternion());
	static{
		baseRot.synthesize(Quaternion.getHPBQuaternion(-0.47122502f,0.0f,0.0f,new Quaternion())).normalize();
	}
	
	Quaternion	dragRot=new Quaternion();
	float		oldx;
	public void mouseDragged(MouseEvent e){
		float	dx=e.getX()-oldx;
		oldx=e.getX();
		// Each pixel of sideways drag turns the heading by -0.015 rad, e.g. dx=10 gives -0.15;
		// normalizing after each composition keeps repeated products at unit length.
		Quaternion.getHPBQuaternion(-0.015f*dx,0.0f,0.0f,dragRot);
		canvas.getKGL().rot.synthesize(dragRot).normalize();
		canvas.getKGL().updateMatrix();
		repaint();
	}
	
	public void mousePressed(MouseEvent e){
		oldx=e.getX();
	}

	public static ModelViewPopup viewFurniture(MyRoomFurniture f){
		ModelViewPopup	p=null;
		if(f!=null){
			ScriptModelData	smd=(ScriptModelData)ResourceManager.getContent(f.path);
			if(smd!=null){
				Object o=smd.params.get("collision");
				Rect3D	r=null;
				// The collision box is copied before it is enlarged by 0.15 and raised 0.05, so
				// the box stored in params is left as it was.
				if(o instanceof Rect3D){
					r=new Rect3D((Rect3D)o);
					r.expand(0.15f);
					r.y+=0.05f;
				}
				p=new ModelViewPopup(smd,r);
			}
		}
		return p;
	}
}
