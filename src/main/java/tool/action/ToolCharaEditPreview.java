/*
 * Shows a character model in a 3D preview panel, with a row of controls above it: a view preset
 * combo box, move, scale and rotate drag icons, and GRID and HIT checkboxes. Mouse drags, the
 * wheel, the Shift key, the icons and the combo box all edit the shared view state held in mov,
 * scale and rot. Each of those edits ends in updateMatrix, which rebuilds the model matrix, hands
 * it to the script model and then triggers a repaint. The inner Canvas paints a background,
 * chooses a perspective or orthographic projection, and then calls drawModel, which draws the
 * grid, the scene, collision and attack boxes, and whatever object is held in param. updateStage
 * reads player, so setPreviewModel must be called before it.
 */
package tool.action;

import ga2.stage.Attack;
import ga2.stage.PlayerViewModel;
import ga2.stage.atk.AttackContext;
import ga2.stage.atk.BasicAttack;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.data.BladeData;
import raldelin.data.CurveData;
import raldelin.data.CurvePoint;
import raldelin.data.KGLGenerationData;
import raldelin.geom.Camera;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.ResourceManager;

import tool.Canvas3D;
import tool.DragIcon;

/**
 * Registers itself as the listener for its own mouse and key events, for both checkboxes and for
 * the view combo box; Externalizable is served by passing the stream straight to the script
 * model's data.
 */
public class ToolCharaEditPreview extends Container implements GLConstants,ItemListener,Externalizable
{
	static Vector3D xaxis = new Vector3D(1,0,0);
	static Vector3D yaxis = new Vector3D(0,1,0);

	// viewselect の各項目に対応する回転
	static Quaternion[] viewrot = new Quaternion[]{
		Quaternion.getRotateQuaternion(3.141592f,yaxis),
		Quaternion.getRotateQuaternion(0,yaxis),
		Quaternion.getRotateQuaternion(1.570796f,yaxis),
		Quaternion.getRotateQuaternion(4.712388f,yaxis),
		Quaternion.getRotateQuaternion(3.141592f,yaxis).synthesize(Quaternion.getRotateQuaternion(1.570796f,xaxis)),
		Quaternion.getRotateQuaternion(3.141592f,yaxis).synthesize(Quaternion.getRotateQuaternion(4.712388f,xaxis)),
		Quaternion.getRotateQuaternion(3.92699f,yaxis).synthesize(Quaternion.getRotateQuaternion(0.3141592f,xaxis)),
	};

	/**
	 * Added to the scene in the constructor; updateMatrix sets its extmat, and drawModel adds it
	 * back to the scene whenever its alive flag has been cleared.
	 */
	KGLScriptModel scpmodel;
	/**
	 * Stays null until setPreviewModel is called; drawModel skips the collision and attack boxes
	 * while it is null.
	 */
	PlayerViewModel player;
	/**
	 * Holds the last model taken from the player; updateStage compares it by reference to decide
	 * whether the model must be installed again.
	 */
	KGLModel pview;
	/**
	 * Offset subtracted from the collision box centre in drawModel.
	 */
	Vector3D dummypos = new Vector3D();
	/**
	 * Starts with the eye at (0,0,-2.5) looking along +z; setRect sets the eye back to that
	 * position after every resize.
	 */
	Camera camera = new Camera();			//カメラ
	/**
	 * Drags add to this vector in place and clamp each axis to ±1.5; because setTranslate stores
	 * the caller's vector itself, the caller's vector moves with those drags.
	 */
	Vector3D mov = new Vector3D();
	/**
	 * The wheel clamps it to [0.005,100] and SizeTool clamps it to [0.1,100]; the wheel also uses
	 * its current value to choose grid_type.
	 */
	float scale = 1;			//スケール
	/**
	 * View selection and drags change this quaternion in place; setRotate replaces the reference
	 * instead.
	 */
	Quaternion rot = new Quaternion();
	/**
	 * Rebuilt by updateMatrix and assigned to scpmodel.extmat by reference, so any later change to
	 * it also changes the script model's external matrix.
	 */
	Matrix matrix = new Matrix();
	Matrix dummymatrix = new Matrix();
	/**
	 * When null, drawModel computes it from the model bounds once; after that it is reused until
	 * setBounds replaces it.
	 */
	Rect3D bounds;
	/**
	 * Scratch objects reused while drawing, so that painting does not allocate.
	 */
	Matrix tmpMatrix = new Matrix();
	Quaternion tmpQuat = new Quaternion();
	Vector3D tmpVec1 = new Vector3D();
	Vector3D tmpVec2 = new Vector3D();
	Rect3D tmpRect = new Rect3D();

	Canvas canvas;
	ComboBox viewselect;
	MoveTool movetool;
	SizeTool sizetool;
	RotTool rottool;

	TextFigure scriptdata;
	int selectbufferno = 0;
	int nowmaxbufferno = 0;
	/**
	 * Changed by the GRID checkbox through setGrid; drawModel draws the grid only while it is
	 * true.
	 */
	boolean b_grid = true;
	/**
	 * Base colour (48,48,48) of the canvas background; it also tints the checker tiles.
	 */
	Fill bgcheck;
	/**
	 * Stays null when the resource is not an ArrayGLImage, and in that case the checker tiling is
	 * skipped.
	 */
	Texture BGTexture;

	/**
	 * True while Shift is held, which turns a plain canvas drag from rotating into panning.
	 */
	boolean b_shift = false;
	/**
	 * When true, Canvas.paint uses a perspective projection instead of the orthographic one; it is
	 * forced true while PROJECTION is selected.
	 */
	boolean b_parsview = false;
	boolean runattack = false;
	/**
	 * The wheel sets it from the scale band; drawPersGrild uses it to choose the grid extent and
	 * spacing.
	 */
	int grid_type = 0;
	static final int GRID_TYPE_NORMAL = 0;	//通常の表示
	static final int GRID_TYPE_ZOOM_1 = 1;	//拡大方式
	static final int GRID_TYPE_ZOOM_2 = 2;	//さらに拡大
	static final int GRID_TYPE_ZOOM_3 = 3;	//さらにさらに拡大
	static final int GRID_TYPE_ZOOM_4 = 4;
	static final int GRID_TYPE_ZOOM_5 = 5;

	/**
	 * Values of dragplace; PLACE_LU is the 10 px square at the top-left corner that resizes the
	 * panel.
	 */
	static final int PLACE_NONE = 0;
	static final int PLACE_LU = 1;

	/**
	 * Joint index whose axis arrow is drawn; -1 hides the arrow.
	 */
	int selected = -1;

	/**
	 * Object to highlight; drawModel chooses what to draw from its runtime type.
	 */
	Object param;
	BasicCheckbox checkgrid;
	BasicCheckbox hitbounds;
	private DrawingFigure bgbackfigure;
	private Rectangle backrect;

	private Scene scene;

	/**
	 * Set by the constructor; it enables corner-drag resizing and the red corner mark.
	 */
	boolean resizeenabled;
	/**
	 * Last pointer position, used to turn each drag event into a delta.
	 */
	float oldx;
	float oldy;
	float oldwhell;
	/**
	 * Set on each press only while resizing is enabled; any non-zero value makes drags resize the
	 * panel instead of changing the view.
	 */
	int dragplace;

	/**
	 * b enables corner resizing; every child control and the script model are created here, before
	 * any layout call.
	 */
	public ToolCharaEditPreview(boolean b)
	{
		super();

		scene = new Scene();

		resizeenabled = b;
		camera.set(new Vector3D(0,0,-2.5f),new Vector3D(0,0,1));

		canvas = new Canvas();
		viewselect = new BasicComboBox();
		movetool = new MoveTool();
		sizetool = new SizeTool();
		rottool = new RotTool();

		scpmodel = new KGLScriptModel();
		scene.add(scpmodel);

		// The order of these items must match viewrot, because the selected index is used directly
		// as an index into it; index 6 is the perspective view.
		viewselect.addItem("FRONT  VIEW");
		viewselect.addItem("BACK   VIEW");
		viewselect.addItem("LEFT   VIEW");
		viewselect.addItem("RIGHT  VIEW");
		viewselect.addItem("TOP    VIEW");
		viewselect.addItem("BOTTOM VIEW");
		viewselect.addItem("PROJECTION");
		System.out.println(viewselect.getSelectedItem());

		// 背景
		bgcheck = new Fill(48,48,48,255);
		bgcheck.setBGName("bg_check2");

	    // Loads the checker image used to tile the background; any other content type leaves
	    // BGTexture null.
	    Resource r = ResourceManager.getRoot().getResource("/kwttool/images/bg_check2.agi");
	    Object o = r.getContent();
        if (o != null && o instanceof ArrayGLImage)
        {
            ArrayGLImage agi = (ArrayGLImage)o;
            Texture texture = new GLImageTexture(agi);
            this.BGTexture = new GCTexture(texture);
            //register with gl registry
            GLRegistry.register(BGTexture);
        }

		scriptdata = new TextFigure();
		scriptdata.setTextStyle(new TextStyle("gothic",null,new Vector2D(1,1)),null);
		KWTColor DataTextColor = new KWTColor();
		DataTextColor.set(255, 0, 0, 255);											//font color change red
		scriptdata.setColor(DataTextColor);
		scriptdata.setRect(330,400,120,12);
		scriptdata.setText("");

		// Starts selected, to match b_grid's initial true.
		checkgrid = new BasicCheckbox("GRID");
		checkgrid.setRect(216,8,54,24);
		checkgrid.setSelected(true);
		checkgrid.addActionListener(this);

		// drawModel reads isSelected on every frame, so actionPerformed does not need to handle
		// this checkbox.
		hitbounds = new BasicCheckbox("HIT");
		hitbounds.setRect(272,8,44,24);
		hitbounds.setSelected(true);
		hitbounds.addActionListener(this);

		viewselect.setRect(4,12,100,16);
		movetool.setRect(112,8,32,24);
		sizetool.setRect(148,8,32,24);
		rottool.setRect(184,8,32,24);

		bgbackfigure = new DrawingFigure();
		backrect = new Rectangle(0,0,640,288,2);
		bgbackfigure.setDrawingObject(backrect);
		bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4,1f));
		bgbackfigure.setFill(CosmicStyle.gray2fill);

		this.add(canvas);
		this.add(viewselect);
		this.add(movetool);
		this.add(sizetool);
		this.add(rottool);
		this.add(checkgrid);
		this.add(hitbounds);

		addMouseListener(this);
		addKeyListener(this);

		viewselect.addItemListener(this);

		// bv1 and bv2 are declared further down, but field initializers run before the constructor
		// body, so both arrays already exist here.
		for(int l=0;l<bv1.length;l++)bv1[l]=new Vector3D();
		for(int l=0;l<bv2.length;l++)bv2[l]=new Vector3D();

		// Starts in the FRONT VIEW orientation, which is the first combo item.
		rot.set(viewrot[0]);
	
	}

	/**
	 * Returns this container's own bounds object, not the canvas bounds, and without a copy.
	 */
	public Rect2D getCanvasPos(){
		return bnd;
	}

	/**
	 * Installs the model from the player's view into the script model and repaints.
	 */
	public void setPreviewModel(PlayerViewModel _model){
		player = _model;
		pview = _model.getPlayerViewKGL().getModel();
		scpmodel.setModel(pview);
		this.repaint();
	}
  public PlayerViewModel getPreviewModel(){
    return player;
  }

   /**
    * Replaces the script model's model only when the player now returns a different object, then
    * updates the scene.
    */
   public void updateStage(){
     if(this.pview != player.getPlayerViewKGL().getModel()){
		  	this.pview = player.getPlayerViewKGL().getModel();
		  	scpmodel.setModel(this.pview);
     }
     this.updateKGLConnectionModel();
     this.scene.update();
  }

  void updateKGLConnectionModel(){

	}

	/**
	 * Passes the arguments unchanged to scpmodel.startAnimation, then repaints.
	 */
	public void setPreviewAnimetion(float _sf,float _ef,float _sp,boolean _loop){
		scpmodel.startAnimation(_sf,_ef,_sp,_loop);
		this.repaint();
	}

	public void setRoot(){

	}

  public KGLScriptModel getKGLScriptModel(){
    return this.scpmodel;
  }

	/**
	 * Insets the canvas by 8 px on the left and 36 px at the top, with size (w-16, h-16); for
	 * example w=640, h=320 gives a 624×304 canvas, whose aspect then goes to the camera.
	 */
	public void setRect(float x,float y,float w,float h,float pivx,float pivy){
		super.setRect(x,y,w,h,pivx,pivy);
		canvas.setRect(8,36,w-16,h-16);

		camera.set(1,100,30,((Canvas)canvas).bnd.w / ((Canvas)canvas).bnd.h);
		camera.set(new Vector3D(0,0,-2.5f),new Vector3D(0,0,1));

	}

	public void setBounds(Rect3D r)
	{
		bounds = r;
	}

	/**
	 * i must be between 0 and 6; index 6 switches to perspective, while other indices leave
	 * b_parsview as it was, unlike itemStateChanged.
	 */
	public void setRotation(int i){
		viewselect.setSelectedIndex(i);
		rot.set(viewrot[i]);

		if(i == 6)b_parsview = true;
		updateMatrix();
		repaint();
	}

	public void setScale(float _scale)
	{
		scale = _scale;
	}

	public float getScale()
	{
		return scale;
	}

	public void setTranslate(Vector3D _mov)
	{
		mov = _mov;
	}

	public Vector3D getTranslate()
	{
		return mov;
	}

	public void setRotate(Quaternion _rot)
	{
		rot = _rot;
	}

	public Quaternion getRotate()
	{
		return rot;
	}

  /**
   * The next updateMatrix calls init on this matrix and rebuilds it, so only the object is kept,
   * not its contents.
   */
  public void setModelMatrix(Matrix _matrix){
    matrix=_matrix;
  }

	/**
	 * Rebuilds the model matrix from scale, then mov, then rot; changing the order of these calls
	 * changes how they compose. It then refreshes the script model's matrix and bounds.
	 */
	public void updateMatrix(){
		super.updateMatrix();
		matrix.init();
		matrix.scale(scale,scale,scale);
		matrix.translate(mov);
		matrix.rotate(rot);

		if(scpmodel != null)
		{
			scpmodel.extmat = matrix;
			scpmodel.updateMatrix();
			scpmodel.updateBounds();
		}
	}

	/**
	 * Clears only the translation; scale and rotation stay as they are.
	 */
	public void resetMoveCamera(){
		mov.set(0,0,0);
		updateMatrix();
		repaint();
	}

	/**
	 * Only the GRID checkbox is handled here.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == checkgrid)setGrid(checkgrid.isSelected());
	}

	public void updateCanvas(){
		canvas.updateMatrix();
	}

	/**
	 * Works out the pointer delta, then does one of three things: resizes from the corner when
	 * dragplace is set, pans while Shift is held, or rotates otherwise.
	 */
	public void mouseDragged(MouseEvent e)
	{
		float dx = e.getX()-oldx;
		float dy = e.getY()-oldy;
		oldx = e.getX();
		oldy = e.getY();

		if(dragplace != 0)
		{
			// Held under the paint lock so that a paint cannot see the container and canvas bounds
			// half updated.
			synchronized(KWTManager.PAINT_LOCK)
			{
				switch(dragplace)
				{
					case PLACE_LU:
						// Moves the origin by the delta and shrinks the size by the same amount,
						// so the bottom-right corner stays in place.
						p.x += dx; p.y += dy;
						bnd.w -= dx; bnd.h -= dy;
						canvas.setRect(((Canvas)canvas).bnd.x,((Canvas)canvas).bnd.y,((Canvas)canvas).bnd.w-dx,((Canvas)canvas).bnd.h-dy);

						updateLayout();
						updateMatrix();
						repaint();
						canvas.updateLayout();
						canvas.updateMatrix();
						canvas.repaint();

						// The panel itself moved by the delta, so the pointer's local position
						// shifted by minus the delta; storing that keeps the next delta measured
						// in the moved frame.
						oldx -= dx;
						oldy -= dy;
					break;
				}
			}
		}
		else
		if(b_shift)
		{
			// 0.008 units per pixel, with y negated because screen y grows downward; a 10 px drag
			// moves the model 0.08.
			Vector3D v = new Vector3D(dx*0.008f,-dy*0.008f,0);
			Vector3D mv = mov;
			mv.add(v);

			mv.x = Math.min(1.5f,Math.max(-1.5f,mv.x));
			mv.y = Math.min(1.5f,Math.max(-1.5f,mv.y));
			mv.z = Math.min(1.5f,Math.max(-1.5f,mv.z));

			updateMatrix();
			ToolCharaEditPreview.this.repaint();
		}
		else
		{
			// 0.02 rad per pixel about the x and y axes; the second synthesize call gets rot as
			// both arguments to combine the drag rotation with the current one.
			Quaternion qx = Quaternion.getRotateQuaternion(-dy*0.02f,new Vector3D(1,0,0));
			Quaternion qy = Quaternion.getRotateQuaternion(-dx*0.02f,new Vector3D(0,1,0));
			Quaternion q = rot;

			qy.synthesize(qx); qy.synthesize(q,q);

			updateMatrix();
			ToolCharaEditPreview.this.repaint();
		}
	}

	public void mousePressed(MouseEvent e){
		oldx = e.getX();
		oldy = e.getY();
		// When resizing is disabled, dragplace keeps its earlier value, which is 0 unless a resize
		// drag happened before.
		if(resizeenabled)dragplace = getPlaceType(e.getX(),e.getY());
	}

	public void mouseReleased(MouseEvent e){
		pushundobuffer();
	}

	public void mouseMoved(MouseEvent e)
	{
		if(!resizeenabled)return;

		if(getPlaceType(e.getX(),e.getY()) == PLACE_LU)
			setCursor(KWTManager.getLibrary().getCursor("arrow_window"));
		else
			setCursor(KWTManager.getLibrary().getCursor("cur_defcursor"));
	}

	/**
	 * Only steps of ±1 are handled; -1 lowers the scale. The band is taken from the scale before
	 * the step: for example 0.35 minus 0.08 gives 0.27 (NORMAL), and the next notch gives 0.255
	 * (ZOOM_1).
	 */
	public void mouseWheelMoved(MouseEvent e){
		float f = 0.08f;
		switch(e.getWheelRotation())
		{
			case -1:
				// Bands: [0.15,0.30) steps 0.015, (0.04,0.15) steps 0.009, [0.002,0.04] steps
				// 0.001, and anything else steps 0.08; the wheel only ever produces grid types 0
				// to 3.
				if ((scale < 0.30f) && (scale >= 0.15f)) {
				scale -= 0.015f;
				grid_type = GRID_TYPE_ZOOM_1;
				}else
				if ((scale < 0.15f) && (scale > 0.04f)) {
				scale -= 0.009f;
				grid_type = GRID_TYPE_ZOOM_2;
				}else
				if ((scale <= 0.04f) && (scale >= 0.002f)) {
				scale -= 0.001f;
				grid_type = GRID_TYPE_ZOOM_3;
				}else {
					scale -= f;
					grid_type = GRID_TYPE_NORMAL;
				}
				scale = Math.min(100.0f,Math.max(0.005f,scale));
				updateMatrix();
				ToolCharaEditPreview.this.repaint();
			break;

			case 1:
				if ((scale < 0.30f) && (scale >= 0.15f)) {
				scale += 0.015f;
				grid_type = GRID_TYPE_ZOOM_1;
				}else
				if ((scale < 0.15f) && (scale > 0.04f)) {
				scale += 0.009f;
				grid_type = GRID_TYPE_ZOOM_2;
				}else
				if((scale <= 0.04f) && (scale >= 0.002f)) {
				scale += 0.001f;
				grid_type = GRID_TYPE_ZOOM_3;
				}else {
					scale += f;
					grid_type = GRID_TYPE_NORMAL;
				}
				scale = Math.min(100.0f,Math.max(0.005f,scale));
				updateMatrix();
				ToolCharaEditPreview.this.repaint();
			break;
		}
	}

	// 左上隅のリサイズ用領域か判定
	int getPlaceType(float x,float y)
	{
		// The bounds are inclusive, so the hot area is 11 px on each side, measured from the panel
		// origin.
		if(x >= 0 && x <= 10 && y >= 0 && y <= 10)
			return PLACE_LU;

		return PLACE_NONE;
	}

	public void keyPressed(KeyEvent e)
	{
		int key = e.getKeyCode();
		switch(key)
		{
			case 16:	// Shift
				b_shift = true;
			break;
		}
		// Every key event is consumed here, not only Shift.
		e.consume();
	}

	public void keyReleased(KeyEvent e)
	{
		int key = e.getKeyCode();
		switch(key)
		{
			case 16:	// Shift
				b_shift = false;
			break;
		}
		e.consume();
	}

	public void setGrid(boolean b){ b_grid = b; }

	private void pushundobuffer(){
	}

	/**
	 * Writes only the script model's data; view state such as scale, rot and mov is not stored.
	 * readExternal must read the same stream in the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		scpmodel.data.writeExternal(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		scpmodel.data.readExternal(in);
	}

	/**
	 * While PROJECTION is selected, perspective stays on and the method returns false; otherwise
	 * it applies b and returns true.
	 */
	public boolean setParsView(boolean b){
		if(viewselect.getSelectedIndex() != 6){
			b_parsview = b;
			return true;
		}else{
			b_parsview = true;
			return false;
		}
	}

	public void itemStateChanged(ItemEvent e)
	{
		if(e.getSource() == viewselect)
		{
			// In this path b_parsview follows the selection exactly, which setRotation does not
			// do.
			rot.set(viewrot[viewselect.getSelectedIndex()]);

			if(viewselect.getSelectedIndex() == 6)b_parsview = true;else b_parsview = false;
			updateMatrix();
			ToolCharaEditPreview.this.repaint();
		}
	}

	/**
	 * Draws the preview; its bounds come from setRect and the corner-drag handler in the outer
	 * class.
	 */
	class Canvas extends Component implements GLConstants
	{
		KWTColor backc = CosmicStyle.red;
		/**
		 * Perspective matrix built by updateLayout; project uses it to map points to pixels.
		 */
		Matrix prjmat = new Matrix();
		/**
		 * The view matrix times the model matrix, rebuilt on every paint; project and ortho use
		 * it.
		 */
		Matrix mdlmat = new Matrix();
		/**
		 * g_position holds the canvas origin in global coordinates and is used to place the GL
		 * viewport.
		 */
		KWTMatrix g_matrix = new KWTMatrix();
		Vector2D g_position = new Vector2D();
		boolean b_check = false;

		public void updateLayout()
		{
			// Uses the same 30° field of view and 0.5–55 depth range as the perspective set in
			// paint, so project agrees with what is drawn.
			Matrix.perspective(30.0f,bnd.w / bnd.h,0.5f,55.0f,prjmat);
		}

		boolean lastpaint = false;
		/**
		 * Forces repaints while a keyframe, an animation or an effect is running, and returns true
		 * one extra time after they stop: when last is true and b is false it returns true, and on
		 * the next call, with both false, it returns false.
		 */
		public boolean needsRepaint(Component[] buf,int[] bc)
		{
			boolean last = lastpaint;
			boolean b = super.needsRepaint(buf,bc);
			b = scpmodel.getRunningKFrame() != null || scpmodel.isAnimating() || scpmodel.numRunningEffects() > 0 || b;
			lastpaint = b;
			if(b == false && last == false)return false;
			return true;
		}

		/**
		 * Maps the canvas origin into global coordinates for the viewport.
		 */
		public void updateMatrix()
		{
			super.updateMatrix();
			g_matrix.init();
			getGlobalMatrix(g_matrix);
			g_position.set(bnd.x,bnd.y);
			g_matrix.transform(g_position);
		}

		public void setBGColor(KWTColor c)
		{
			bgcheck.setColor(c);
		}

		public void setBGCheck(boolean b)
		{
			b_check = b;
		}

		public void paint(KWTGraphics g)
		{
			// Depth test set to ALWAYS, with the background pushed to z -999, so the fill goes
			// behind everything whatever the depth buffer holds.
			g.kglDepthMask(true);
			g.kglSetEnable(GL_DEPTH_TEST,true);
			g.kglDepthFunc(GL_ALWAYS);

			g.kglPushMatrix();
			g.kglTranslate(0,0,-999);

			g.setFill(bgcheck);
			g.fillRect(0,0,bnd.w,bnd.h,0);

			// Lays 15 px tiles while at least one more full tile fits; bgx and bgy finish at the
			// last full tile, and the edge strips from there to the border take a source size
			// scaled by strip/15. For example, a 25 px strip uses 25/15 of the texture width.
			if(BGTexture != null && b_check)
			{
		      g.kglColor4ub(bgcheck.getColor().r,bgcheck.getColor().g,bgcheck.getColor().b,bgcheck.getColor().a);
          int bgx=0,bgy=0;
          for (int i=0;i<bnd.w-14;i=i+15){
            for (int j=0;j<bnd.h-14;j=j+15){
            BGTexture.draw(i,j,15,15,g);
            bgy=j;
            }
            BGTexture.draw(0,0,BGTexture.getWidth(),BGTexture.getHeight()*((bnd.h-bgy)/15),i,bgy,15,bnd.h-bgy,g);
            bgx=i;
          }
          for (int i=0;i<bnd.h-14;i=i+15){
            BGTexture.draw(bgx,i,bnd.w-bgx,15,g);
            bgy=i;
          }
          BGTexture.draw(0,0,BGTexture.getWidth() * ((bnd.w-bgx)/15),BGTexture.getHeight()*((bnd.h-bgy)/15),bgx,bgy,bnd.w-bgx,bnd.h-bgy,g);
			}

			g.kglSetEnable(GL_DEPTH_TEST,false);
			g.kglPopMatrix();

			g.kglSetEnable(GL_BLEND,true);
			g.kglSetBlend(1);

			scene.update();

			// The same camera-then-model transform that drawModel loads into GL, so project and
			// ortho map model coordinates to canvas pixels.
			mdlmat.set(camera.getMatrix());
			mdlmat.translate(-camera.eye.x,-camera.eye.y,-camera.eye.z);
			mdlmat.mult34(scpmodel.getMatrix());

          if(scpmodel != null)
          {
    	    KWTManager m = getKWTManager();
          // Without a manager the viewport cannot use the window height, so painting stops before
          // the model is drawn.
          if(m == null){
            new Exception("Stack trace: KWTManager was null").printStackTrace();
            return;
          }

			if (ToolCharaEditPreview.this.b_parsview) {
			setPerspective(30.0f, bnd.w / bnd.h, 0.5f, 55.0f, g);
			} else {
			// GL puts its origin at the bottom-left, so the viewport's y is worked out from the
			// window height minus the canvas's global top and height.
			g.kglViewport((int) g_position.x - 8, (int) (m.getHeight() - g_position.y - bnd.h + 36), (int) bnd.w, (int) bnd.h);
			g.kglMatrixMode(KWTGraphics.GL_PROJECTION);
			g.kglLoadIdentity();
			// Half height 5 units and half width 5 × aspect; for example, with aspect 2, x runs
			// from -10 to 10.
			float asp = bnd.w / bnd.h;
			g.kglOrtho(-5.0 * asp, 5.0 * asp, -5.0, 5.0, -20.0, 55.0);
			g.kglMatrixMode(KWTGraphics.GL_MODELVIEW);
			}
        g.kglPushMatrix();

				ToolCharaEditPreview.this.drawModel(g);
          g.kglPopMatrix();
          setOrtho(g);
    }

			// リサイズ用の左上マーク
			if(resizeenabled)
			{
				g.kglLineWidth(2);
				g.kglBegin(GL_LINES);
				g.setColor(CosmicStyle.red);
				// Three short red lines spanning about 10 px, which matches the 10 px corner area
				// tested by getPlaceType.
				g.kglVertex2f(-((Canvas)canvas).bnd.x-1,-((Canvas)canvas).bnd.y);g.kglVertex2f(-((Canvas)canvas).bnd.x+9,-((Canvas)canvas).bnd.y);
				g.kglVertex2f(-((Canvas)canvas).bnd.x,-((Canvas)canvas).bnd.y-1);g.kglVertex2f(-((Canvas)canvas).bnd.x,-((Canvas)canvas).bnd.y+9);

				g.kglVertex2f(-((Canvas)canvas).bnd.x+9,-((Canvas)canvas).bnd.y-1);g.kglVertex2f(-((Canvas)canvas).bnd.x-1,-((Canvas)canvas).bnd.y+9);
				g.kglEnd();
			}

			g.kglSetEnable(GL_BLEND,false);
		}

		/**
		 * Applies mdlmat and then prjmat; a w of zero or less means the point is at or behind the
		 * eye, so null is returned. Otherwise normalized -1..1 becomes pixels with y flipped, and
		 * z becomes 0..1, so NDC x=0 lands at bnd.w/2.
		 */
		Vector3D project(Vector3D v,Vector3D out)
		{
			float w = Canvas3D.prjTransform(out.set(v).transform(mdlmat),prjmat);
			if(w <= 0)return null;

			out.x = (out.x/w * 0.5f + 0.5f) * bnd.w;
			out.y = bnd.h-(out.y/w * 0.5f + 0.5f) * bnd.h;
			out.z = out.z/w * 0.5f + 0.5f;

			return out;
		}

		Vector3D ortho(Vector3D v,Vector3D out)
		{
			out.set(v).transform(mdlmat);

			// 0.2 is 1/5, matching the ±5 unit half-height of the orthographic projection used in
			// paint; x also divides by the aspect, as the width there is ±5 times the aspect.
			out.x *= 0.2f / (bnd.w / bnd.h);
			out.y *= 0.2f;

			// Example: with a 400×200 canvas, view x=5 becomes 5 × 0.2 / 2 = 0.5, which maps to
			// (0.5×0.5+0.5)×400 = 300 px.
			out.x = (out.x * 0.5f + 0.5f) * bnd.w;
			out.y = bnd.h-(out.y * 0.5f + 0.5f) * bnd.h;
			out.z = out.z * 0.5f + 0.5f;

			return out;
		}

		class RotTool extends DragIcon
		{
			RotTool(){
				super(KWTManager.getLibrary().getImage("canvasrot"));
			}

			protected void dragged(int dx,int dy)
			{
				Quaternion qx = Quaternion.getRotateQuaternion(dy*0.02f,new Vector3D(1,0,0));
				Quaternion qy = Quaternion.getRotateQuaternion(dx*0.02f,new Vector3D(0,1,0));
				Quaternion q = rot;
				q.set(q.synthesize(qx.synthesize(qy)));
				ToolCharaEditPreview.this.updateMatrix();
				ToolCharaEditPreview.this.repaint();
			}

			protected void clicked()
			{
				rot.set(viewrot[viewselect.getSelectedIndex()]);
				ToolCharaEditPreview.this.updateMatrix();
				ToolCharaEditPreview.this.repaint();
			}
		}
	}

	// モデルの表示

	float[] av = new float[]{0.2f,0.2f,0.2f,1.0f};
	float[] dv = new float[]{1.0f,1.0f,1.0f,1.0f};
	Vector3D llv = new Vector3D(0,0,-1).normalize();
	float[] lv = new float[]{llv.x,llv.y,llv.z,0.0f};
	Rect3D rect = new Rect3D();

	/**
	 * Loads the camera view, draws the grid in model space and the scene, then draws the overlays
	 * with the depth test off so they show through the model.
	 */
	void drawModel(KWTGraphics g)
	{
		g.kglLoadIdentity();
		g.kglLoadMatrix(camera.getMatrix().e);
		g.kglTranslate(-camera.eye.x,-camera.eye.y,-camera.eye.z);

		g.kglPushMatrix();

		if(b_grid){
			g.kglPushMatrix();
			g.kglMultMatrix(scpmodel.getMatrix().e);
				drawPersGrild(g);
			g.kglPopMatrix();
		g.kglColor4f(1.0f,1.0f,1.0f,1.0f);
		}

		scene.draw(g);

		g.kglPopMatrix();

		// Adds the script model back if the scene has marked it as not alive, so it is drawn on
		// later frames.
		if(!scpmodel.alive)
		{
			scpmodel.alive = true;
			scene.add(scpmodel);
		}

		// Unbinds textures so the overlay lines are drawn untextured.
		g.kglBindTexture(0);

		g.kglSetEnable(GL_DEPTH_TEST,false);
		g.kglColor4f(0,1,0,1);

		// The collision box comes from player.colbnd, centred at minus dummypos and raised by its
		// half height s; with dummypos at zero it spans y from 0 to 2s.
		if(hitbounds.isSelected() && player != null)
		{
			if(bounds == null){
				KGLModel m = scpmodel.getModel();
				bounds = m.getModelBounds(rect,Matrix.E);
			}
			g.kglPushMatrix();
				g.kglMultMatrix(scpmodel.getMatrix().e);
				rect.set(player.colbnd);
				rect.x = -dummypos.x;
				rect.y = -dummypos.y  + rect.s;
				rect.z = -dummypos.z;
				drawBounds(rect,0,1,0,0.7f,g);
			g.kglPopMatrix();
		drawDebugAttack(g);
		}

		// Exactly one branch runs, chosen by param's runtime type; a Vector3D is shown as a 0.01
		// box around the point.
		if(param instanceof KGLGenerationData){
			drawGeneration((KGLGenerationData)param,g);
		}else
		if(param instanceof Rect3D)
		{
			g.kglColor4f(1.0f,1.0f,1.0f,0.5f);
			g.kglPushMatrix();
			g.kglMultMatrix(scpmodel.getMatrix().e);
			drawBounds((Rect3D)param,g);
			g.kglPopMatrix();
		}else
		if(param instanceof Vector3D)
		{
			g.kglColor4f(1,1,1,0.5f);
			g.kglPushMatrix();
			g.kglMultMatrix(scpmodel.getMatrix().e);
			Vector3D v = (Vector3D)param;
			drawBounds(tmpRect.set(v.x,v.y,v.z,0.01f,0.01f,0.01f),g);
			g.kglPopMatrix();
		}else
		if(param instanceof BladeData)
		{
			drawBlade((BladeData)param,g);
		}

	// Draws the axis arrow at the selected joint's matrix, shifted back by its pivot; the push and
	// pop sit outside the try, so the matrix stack stays balanced even when the lookup throws.
	if(selected >= 0) 
	{
		g.kglPushMatrix();
		//pivot for rotate
			try{
			scpmodel.getMatrix( selected , tmpMatrix)  ;
			final Vector3D v = scpmodel.getJoint(selected).parts.pivot;
			tmpMatrix.translate(-v.x,-v.y,-v.z);
			g.kglMultMatrix(tmpMatrix.e);
			drawArrow(g);
			}catch( Exception e){e.printStackTrace();}
		g.kglPopMatrix();
	}
}

	// 方向矢印

	void drawArrow(KWTGraphics g) {
		// White 0.4 along z, red 0.1 along x and green 0.1 along y, drawn in the current model
		// space.
		g.kglLineWidth(2);
		g.kglBegin(GL_LINES);
		g.setColor(CosmicStyle.white);
		g.kglVertex3f(0.0f, 0.0f, 0.0f);
			g.kglVertex3f(0.0f, 0.0f, 0.40f);
		g.setColor(CosmicStyle.red);
		g.kglVertex3f(0.0f, 0.0f, 0.0f);
			g.kglVertex3f(0.10f, 0.0f, 0.0f);
		g.setColor(CosmicStyle.green);
		g.kglVertex3f(0.0f, 0.0f, 0.0f);
			g.kglVertex3f(0.0f, 0.10f, 0.0f);
		g.kglEnd();
	}

  // 外形(箱)

	void drawBounds(Rect3D r,KWTGraphics g)
	{
		// Draws the box in translucent grey: 0.7 grey at alpha 0.5.
		drawBounds(r,0.7f,0.7f,0.7f,0.5f,g);
	}

	/**
	 * r is a centre (x,y,z) with half extents r, s and t; this draws the 12 edges as four at the
	 * back face, four at the front face and four joining them. For example x=0 with r=1 spans x
	 * from -1 to 1.
	 */
	void drawBounds(Rect3D r,float red,float green,float blue,float alpha,KWTGraphics g){
		g.kglLineWidth(1);
		g.kglSetEnable(GL_BLEND,true);
		g.kglSetBlend(1);

		g.kglColor4f(red,green,blue,alpha);

		g.kglBegin(GL_LINES);

		g.kglVertex3f(r.x - r.r, r.y - r.s, r.z - r.t); g.kglVertex3f(r.x + r.r, r.y - r.s, r.z - r.t);
		g.kglVertex3f(r.x - r.r, r.y + r.s, r.z - r.t); g.kglVertex3f(r.x + r.r, r.y + r.s, r.z - r.t);
		g.kglVertex3f(r.x - r.r, r.y - r.s, r.z - r.t); g.kglVertex3f(r.x - r.r, r.y + r.s, r.z - r.t);
		g.kglVertex3f(r.x + r.r, r.y - r.s, r.z - r.t); g.kglVertex3f(r.x + r.r, r.y + r.s, r.z - r.t);

		g.kglVertex3f(r.x - r.r, r.y - r.s, r.z + r.t); g.kglVertex3f(r.x + r.r, r.y - r.s, r.z + r.t);
		g.kglVertex3f(r.x - r.r, r.y + r.s, r.z + r.t); g.kglVertex3f(r.x + r.r, r.y + r.s, r.z + r.t);
		g.kglVertex3f(r.x - r.r, r.y - r.s, r.z + r.t); g.kglVertex3f(r.x - r.r, r.y + r.s, r.z + r.t);
		g.kglVertex3f(r.x + r.r, r.y - r.s, r.z + r.t); g.kglVertex3f(r.x + r.r, r.y + r.s, r.z + r.t);

		g.kglVertex3f(r.x - r.r, r.y - r.s, r.z - r.t); g.kglVertex3f(r.x - r.r, r.y - r.s, r.z + r.t);
		g.kglVertex3f(r.x + r.r, r.y - r.s, r.z - r.t); g.kglVertex3f(r.x + r.r, r.y - r.s, r.z + r.t);
		g.kglVertex3f(r.x - r.r, r.y + r.s, r.z - r.t); g.kglVertex3f(r.x - r.r, r.y + r.s, r.z + r.t);
		g.kglVertex3f(r.x + r.r, r.y + r.s, r.z - r.t); g.kglVertex3f(r.x + r.r, r.y + r.s, r.z + r.t);

		g.kglEnd();
		g.kglSetEnable(GL_BLEND,false);
	}

	/**
	 * Only BasicAttack contexts are drawn: the hit position is taken relative to player.pos, the
	 * box is transformed by the context matrix, then rotated by the negated player.dir about y,
	 * and drawn in model space.
	 */
	void drawDebugAttack(KWTGraphics g)
	{
		if(player == null)return;
		ArrayList attack = player.getAttacks();
		if(attack == null)return;
		for(int j = 0;j < attack.size();j++){
			Attack a = (Attack)attack.get(j);
			AttackContext ctx = a.getAttackContext();
			Matrix m = new Matrix();
			Rect3D r = new Rect3D();
			g.kglColor1ui(0xff000070);
			if(ctx instanceof BasicAttack.Context){
				BasicAttack.Context bc = (BasicAttack.Context)ctx;
				BasicAttack p = (BasicAttack)ctx.getAttackParam();
				bc.getMatrix(m);
				Vector3D hitpos = new Vector3D(p.vx,p.vy,p.vz);
				hitpos.sub(player.pos);

				r.set(hitpos.x,hitpos.y,hitpos.z,p.size,p.size,p.size).transform(m);

				m.init();
				Quaternion.getRotateQuaternion(player.dir*-1,0,1,0,tmpQuat);
				m = m.rotate(tmpQuat);
				r.transform(m);
				g.kglPushMatrix();
				g.kglMultMatrix(scpmodel.getMatrix().e);
				drawBounds(r,1,0,0,0.7f,g);
				g.kglPopMatrix();
			}
		}
	}

	/**
	 * Draws the three coloured axes (the y axis uses gx for its length), then `line` grid lines
	 * each way on the y=0 plane. NORMAL gives 41 lines spaced 0.5 from 10 down to 10 − 40×0.5 =
	 * −10; ZOOM_4 and the default leave line at 0, so only the axes are drawn.
	 */
	void drawPersGrild(KWTGraphics g)
	{
		float gx = 0;
		float gz = 0;
		float size = 0.25f;
		float gridposz = 0;
		int line = 0;
		g.kglLineWidth(2);
		g.kglSetEnable(GL_BLEND,true);
		g.kglSetBlend(1);
		g.kglBegin(GL_LINES);
	    switch (grid_type) {
			case GRID_TYPE_NORMAL:
				gx = 10.0f;
				gz = 10.0f;
				gridposz = 10.0f;
				size = 0.5f;
				line = 41;
				break;
			case GRID_TYPE_ZOOM_1:
				gx = 20.0f;
				gz = 20.0f;
				gridposz = 20f;
				size = 1.0f;
				line = 41;
				break;
			case GRID_TYPE_ZOOM_2:
				gx = 80.0f;
				gz = 80.0f;
				gridposz = 80;
				size = 4f;
				line = 41;
				break;
			case GRID_TYPE_ZOOM_3:
				gx = 160;
				gz = 160;
				gridposz = 160;
				size = 8f;
				line = 41;
				break;
			case GRID_TYPE_ZOOM_4:
				gx = 80f;
				gz = 80f;
				gridposz = 80;
				size = 4f;
				break;
			default:
				gx = 5.0f;
				gz = 5.0f;
				size = 0.25f;
		break;
	  	}

		// 軸
		g.kglColor4f(0.7f,0.7f,0.7f,0.7f);
		g.kglColor4f(0.0f,0.0f,1.0f,0.7f);		g.kglVertex3f(0,0,gz);g.kglVertex3f(0,0,-gz);
		g.kglColor4f(0.0f,1.0f,0.0f,0.7f);		g.kglVertex3f(0,gx,0);g.kglVertex3f(0,-gx,0);
		g.kglColor4f(1.0f,0.0f,0.0f,0.7f);		g.kglVertex3f(gx,0,0);g.kglVertex3f(-gx,0,0);
		g.kglEnd();

		g.kglLineWidth(1);
		g.kglSetEnable(GL_BLEND,true);
		g.kglSetBlend(1);
		g.kglBegin(GL_LINES);
		g.kglColor4f(0.7f,0.7f,0.7f,0.7f);

		for(int i=0;i<line;i++){
			g.kglVertex3f(gx,0.0f,gz);
			g.kglVertex3f(gx*-1,0.0f,gz);
			gz-=size;
		}
		// The first loop used up gz, so it is reset here before the second loop steps across x.
		gz=gridposz;
		for(int i=0;i<line;i++){
			g.kglVertex3f(gx,0.0f,gz);
			g.kglVertex3f(gx,0.0f,gz*-1);
			gx-=size;
		}
		g.kglEnd();
		g.kglSetEnable(GL_BLEND,false);
	}

	private void drawModelVecArrow(Rect3D r,KWTGraphics g){

		g.kglLineWidth(7);
		g.kglSetEnable(GL_BLEND,true);
		g.kglSetBlend(1);
		g.kglColor4f(0.7f,0.7f,0.7f,0.5f);
		g.kglBegin(GL_LINES);

		g.kglColor4f(1.0f,0.0f,0.0f,0.5f);
		g.kglVertex3f(r.x,r.y,r.z);
		g.kglVertex3f(r.x+r.r+0.1f,r.y,r.z);

		g.kglColor4f(0.0f,1.0f,0.0f,0.5f);
		g.kglVertex3f(r.x,r.y,r.z);
		g.kglVertex3f(r.x,r.y+r.s+0.1f,r.z);
		
		g.kglColor4f(0.0f,0.0f,1.0f,0.5f);
		g.kglVertex3f(r.x,r.y,r.z);
		g.kglVertex3f(r.x,r.y,r.z+r.t+0.1f);
		
 		g.kglEnd();
		g.kglSetEnable(GL_BLEND,false);
	}

	/**
	 * The generation data places a frame relative to the script model; its x, y and z axes are
	 * drawn 0.3 long in red, green and blue.
	 */
	void drawGeneration(KGLGenerationData s,KWTGraphics g)
	{
		g.kglColor4f(1,1,0,1);
		s.toMatrix(scpmodel,tmpMatrix);

		g.kglPushMatrix();
		g.kglMultMatrix(tmpMatrix.e);

		g.kglLineWidth(3);
		g.kglBegin(GL_LINES);
			g.kglColor4f(1,0,0,1);   g.kglVertex3f(0,0,0);   g.kglVertex3f(0.3f,0,0);
			g.kglColor4f(0,1,0,1);   g.kglVertex3f(0,0,0);   g.kglVertex3f(0,0.3f,0);
			g.kglColor4f(0,0,1,1);   g.kglVertex3f(0,0,0);   g.kglVertex3f(0,0,0.3f);
		g.kglEnd();

		g.kglPopMatrix();
	}

	final Vector3D[] bv1 = new Vector3D[20];
	final Vector3D[] bv2 = new Vector3D[20];
	/**
	 * A midtype of 0 draws nothing; midtype−1 indexes CurveData.st_pts. The blade attaches to
	 * joint partsid (minus its pivot) when that joint exists, then applies its offset and its h, p
	 * and b angles, converted from degrees by ×0.017453292, so 90 becomes about 1.5708.
	 */
	void drawBlade(BladeData b,KWTGraphics g)
	{
		if(b.midtype == 0)return ;

		g.kglColor4f(1,1,0,1);

		g.kglPushMatrix();
		g.kglMultMatrix(scpmodel.getMatrix().e);
		if(b.partsid >= 0 && scpmodel.getJoint(b.partsid) != null)
		{
			JointModelBase.Joint j = scpmodel.getJoint(b.partsid);

			g.kglMultMatrix(j.matrix.e);
			g.kglTranslate(-j.parts.pivot.x,-j.parts.pivot.y,-j.parts.pivot.z);
		}

		g.kglTranslate(b.x,b.y,b.z);

		Quaternion.getHPBQuaternion(b.h*0.017453292f,b.p*0.017453292f,b.b*0.017453292f,tmpQuat).toMatrix(tmpMatrix);
		g.kglMultMatrix(tmpMatrix.e);
		CurvePoint[] p = CurveData.st_pts[b.midtype-1];

		// Three cross sections: the cap at z = tcaplen×(topw+toph)/2 with height tcaph×toph, the
		// top at z=0, and the end at z=−length; orange lines then join matching points between
		// them.
		drawPts(p,tmpVec1.set(0,b.tcaph*b.toph,0),0,0+b.tcaplen*(b.topw+b.toph)*0.5f,g);
		drawPts(p,tmpVec1.set(b.topw,b.toph,0),0,0,g);
		drawPts(p,tmpVec1.set(b.endw,b.endh,0),0,0-b.length,g);

		g.kglColor4f(1.0f,0.4f,0.0f,1);
		drawPtsLine(p,tmpVec1.set(0,b.tcaph*b.toph,0),0,0+b.tcaplen*(b.topw+b.toph)*0.5f,tmpVec2.set(b.topw,b.toph,0),0,0,g);
		g.kglColor4f(1.0f,0.4f,0.0f,1);
		drawPtsLine(p,tmpVec1.set(b.topw,b.toph,0),0,0,tmpVec2.set(b.endw,b.endh,0),0,0-b.length,g);

		g.kglPopMatrix();
	}

	/**
	 * Joins each point to the next unless that point's edge flag is set, which breaks the outline
	 * there; x is scaled by sc.x and y by sc.y plus y, all drawn at depth z.
	 */
	void drawPts(CurvePoint[] p,Vector3D sc,float y,float z,KWTGraphics g)
	{
		g.kglBegin(GL_LINES);
		for(int l=0;l<p.length-1;l++)
		{
			if(!p[l].edge){
				g.kglVertex3f(p[l].x*sc.x,p[l].y*sc.y+y,z);
				g.kglVertex3f(p[l+1].x*sc.x,p[l+1].y*sc.y+y,z);
			}
		}
		g.kglEnd();
	}

	/**
	 * For every point except the last, draws a line from its place in the first section to its
	 * place in the second; edge flags are ignored here.
	 */
	void drawPtsLine(CurvePoint[] p,Vector3D sc1,float y1,float z1,Vector3D sc2,float y2,float z2,KWTGraphics g)
	{
		g.kglBegin(GL_LINES);
		for(int l=0;l<p.length-1;l++)
		{
			g.kglVertex3f(p[l].x*sc1.x,p[l].y*sc1.y+y1,z1);
			g.kglVertex3f(p[l].x*sc2.x,p[l].y*sc2.y+y2,z2);
		}
		g.kglEnd();
	}

	/**
	 * Dragging pans at the same 0.008 per pixel, with the same ±1.5 clamp, as a Shift-drag on the
	 * canvas; a click clears the translation.
	 */
	class MoveTool extends DragIcon
	{
		MoveTool(){
			super(KWTManager.getLibrary().getImage("canvasmove"));
		}

		protected void dragged(int dx,int dy)
		{
			Vector3D v = new Vector3D(dx * 0.008f,-dy * 0.008f,0.0f);
			Vector3D mv = mov;
			mv.add(v);
			mv.x = Math.min(1.5f,Math.max(-1.5f,mv.x));
			mv.y = Math.min(1.5f,Math.max(-1.5f,mv.y));
			mv.z = Math.min(1.5f,Math.max(-1.5f,mv.z));

			ToolCharaEditPreview.this.updateMatrix();
			ToolCharaEditPreview.this.repaint();
		}

		protected void clicked()
		{
			mov.set(0,0,0);
			ToolCharaEditPreview.this.updateMatrix();
			ToolCharaEditPreview.this.repaint();
		}
	}

	class SizeTool extends DragIcon
	{
		SizeTool(){
			super(KWTManager.getLibrary().getImage("canvasscale"));
		}

		protected void dragged(int dx,int dy)
		{
			// dx+dy times 0.02, so dragging 5 right and 5 down adds 0.2; this path leaves
			// grid_type unchanged and has a higher floor (0.1) than the wheel.
			float f = (float)(dx+dy)*0.02f;
			ToolCharaEditPreview.this.scale += f;
			ToolCharaEditPreview.this.scale = Math.min(100.0f,Math.max(0.1f,ToolCharaEditPreview.this.scale));
			ToolCharaEditPreview.this.updateMatrix();
			ToolCharaEditPreview.this.repaint();
		}

		protected void clicked()
		{
			ToolCharaEditPreview.this.repaint();
		}
	}

	/**
	 * The one used by the outer constructor; dragging applies the same rotation as a plain canvas
	 * drag, and a click snaps back to the selected preset view.
	 */
	class RotTool extends DragIcon
	{
		RotTool(){
			super(KWTManager.getLibrary().getImage("canvasrot"));
		}

		protected void dragged(int dx,int dy)
		{
			Quaternion qx = Quaternion.getRotateQuaternion(-dy*0.02f,new Vector3D(1,0,0));
			Quaternion qy = Quaternion.getRotateQuaternion(-dx*0.02f,new Vector3D(0,1,0));
			Quaternion q = rot;

			qy.synthesize(qx); qy.synthesize(q,q);

			ToolCharaEditPreview.this.updateMatrix();
			ToolCharaEditPreview.this.repaint();
		}

		protected void clicked()
		{
			rot.set(viewrot[viewselect.getSelectedIndex()]);
			ToolCharaEditPreview.this.updateMatrix();
			ToolCharaEditPreview.this.repaint();
		}
	}
}
