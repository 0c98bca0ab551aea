/*
 * A figure that renders a 3D script model into a viewport and then paints a color overlay over its
 * area. It keeps its own rectangle in x, y, w, h and a sub-bounds rectangle in ix, iy, iw, ih.
 * paint maps the sub bounds into screen space through a matrix read from the graphics, uses the
 * result as the viewport, and clips to the figure's rectangle. setImage swaps the model and the
 * camera. The param methods expose the fill, the sub bounds and the image index.
 */
package ga2.laf.amped2;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.data.ScriptModelData;
import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Library;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.basic.CRectangle;
import raldelin.util.ResourceManager;

public class BackGroundFigure extends Figure {

	final static int PARAM_FILL = 28;
	public final static int PARAM_SUBBOUNDS=26;
	public final static int PARAM_IMAGE=29;

	public KGLScriptModel bgmodel;
	Scene dummyscene;
	DrawingFigure color;
	/**
	 * ix to ih are the sub bounds, 0,0,800,800 by default. x to h are this figure's own rectangle,
	 * which setRect sets and contains tests.
	 */
	public float 
		ix,iy,iw=800,ih=800,
		x=0,y=0,w=0,h=0;
	int currentImage=0;

	/**
	 * Scratch objects that each paint call overwrites.
	 */
	final Matrix m_1=new Matrix();
	final Rect2D r_1=new Rect2D();
	Matrix lookatmat=new Matrix();
	
	public BackGroundFigure() {
		color = new DrawingFigure(new CRectangle());
		color.setBlend(3);

		// fall back to another model when the background model is missing
		ScriptModelData smd=(ScriptModelData)ResourceManager.getContent("/efx/back/back.scm");
		if(smd==null){
			smd=(ScriptModelData)ResourceManager.getContent("/efx/shop/etc/etc.scm");
		}
		bgmodel=new KGLScriptModel();
		bgmodel.setData(smd);
		bgmodel.setVisible(true);
		bgmodel.startScript("start");
		bgmodel.setEdge(true);		
		
		lookatmat.translate(0,0,-8).lookAt(new Vector3D(0,0,-1), new Vector3D(0,1,0));
		dummyscene=new Scene(0,0);
		Fill fill=new Fill();
		fill.setColor(152,108,238,0, 62,38,192,0);
		fill.setType(2);
		color.setFill(fill);
		color.setStrokeSet(null);
	}

	public void paint(KWTGraphics g) {
		// The same clamp as setRect: with h=50 and y=-60, tempy becomes -49.
		float tempy=y;
		if(-tempy>=h){
			tempy=-h+1.f;
		}
		
		color.setRect(x,tempy,w+1,h);
	
		bgmodel.update();
		// keep the model's aspect ratio, scaling down the longer side
		float ratiox=bgmodel.getBoundBody().s/bgmodel.getBoundBody().r;
		if(ratiox>1f){
			ratiox=1f;
		}
		float ratioy=bgmodel.getBoundBody().r/bgmodel.getBoundBody().s;
		if(ratioy>1f){
			ratioy=1f;
		}
		// With s=2 and r=1, ratiox clamps to 1 and ratioy is 0.5. That gives scales of 0.25 and
		// 0.125.
		float scalex=0.25f*ratiox;
		float scaley=0.25f*ratioy;
		g.kglGetMatrix(2982, m_1.e);
		
		// sub bounds in screen space, used as the viewport
		r_1.set(ix,iy,iw,ih).transform(m_1);
		// A negative height is flipped and y is moved to the new top. For example, y=300 and
		// h=-200 become y=100 and h=200.
		if(r_1.h<0){
			r_1.h*=-1;
			r_1.y-=r_1.h;
		}
		// Under 4 units on either side, paint returns here and draws neither the model nor the
		// overlay.
		if(r_1.w<4|| r_1.h<4){
			return;
		}	
		g.clearDepth(x,tempy,w,h);
		g.pushClip();
		g.setClip(x,tempy,w,h);
		g.kglPushMatrix();
		g.pushViewPort();
		// The viewport's y is measured from the bottom. With getkwth() 768, y 100 and h 200, it
		// comes to 468.
		g.kglViewport((int)r_1.x, (int)g.getkwth() - (int)(r_1.y+r_1.h), (int)r_1.w, (int)r_1.h);
		g.kglMatrixMode(5889);
		g.kglLoadIdentity();
		g.kglPerspective(1, 1, 2,  8);
		g.kglMatrixMode(5888);
		g.kglLoadIdentity();
		g.kglPushAttrib(8192);
		g.kglMultMatrix(lookatmat.e);
		g.kglScale(scalex, scaley, 1);
		g.kglSetEnable(3042, false);
		g.kglBindTexture(0);
		g.kglColor1ui(0xffffffff);
		bgmodel.draw(dummyscene, g);
		// The pops run in the reverse order of the pushes. The overlay is painted after them, so
		// it sits above the model.
		g.kglPopAttrib();
		g.popViewPort();
		g.kglPopMatrix();
		g.popClip();
		color.paint(g);
	}

	public void setFill(Fill f) {
		color.setFill(f);
	}

	public Fill getFill() {
		return color.getFill();
	}
	
	public void setSubBounds(Rect2D r){
		ix=r.x; iy=r.y;
		iw=r.w; ih=r.h;
	}
	
	/**
	 * Only a change of index loads anything. Index 0 loads back.scm facing -z. Index 1 loads the
	 * world model facing +z and sets the sub size to 800 by 600. Any other index loads nothing but
	 * is still recorded.
	 */
	public void setImage(int i){
		if(i!=currentImage){
			ScriptModelData smd;
			switch(i){
			case 0:
				smd=(ScriptModelData)ResourceManager.getContent("/efx/back/back.scm");
				bgmodel.setData(smd);
				bgmodel.setVisible(true);
				bgmodel.startScript("start");
				bgmodel.setEdge(true);
				lookatmat=new Matrix();
				lookatmat.translate(0,0,-8).lookAt(new Vector3D(0,0,-1), new Vector3D(0,1,0));
				break;
			case 1:
				smd=(ScriptModelData)ResourceManager.getContent("/efx/back/world/back_0.scm");
				bgmodel.setData(smd);
				bgmodel.setVisible(true);
				bgmodel.startScript("start");
				bgmodel.setEdge(true);
				lookatmat=new Matrix();
				lookatmat.translate(0,0,-8).lookAt(new Vector3D(0,0,1), new Vector3D(0,1,0));
				iw=800;
				ih=600;
				break;
			default:
				break;
			}
			currentImage=i;
		}
	}
	
	public int getImage(){
		return currentImage;
	}
	
	/**
	 * The image parameter expects an int[] with the index in element 0.
	 */
	public void setParam(int id, Object o) {
		switch (id) {
		case PARAM_SUBBOUNDS:
			setSubBounds((Rect2D)o);
			break;
		case PARAM_FILL:
			setFill((Fill) o);
			break;
		case PARAM_IMAGE:
			setImage(((int[])o)[0]);
		default:
			super.setParam(id, o);
			break;
		}
	}

	public Object getParam(int id) {
		switch (id) {
		case PARAM_SUBBOUNDS:
			return new Rect2D(ix,iy,iw,ih);
		case PARAM_FILL:
			return getFill();
		case PARAM_IMAGE:
			return new int[]{getImage()};
		default:
			return super.getParam(id);
		}
	}

	static final ParamDesc paramfill = new ParamDesc("FILL", PARAM_FILL, 10, false, true);
	static final ParamDesc subdesc=new ParamDesc("SUBBOUNDS",PARAM_SUBBOUNDS,8,false,true);
	static final ParamDesc image=new ParamDesc("IMAGE",PARAM_IMAGE,4,false,true);
	
	public int getParamDescList(ParamDesc[] buf) {
		int c = super.getParamDescList(buf);
		buf[c++] = paramfill;
		buf[c++] = subdesc;
		buf[c++] = image;
		return c;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
	}

	public void setup(Library lib) {
	}

	public void setStyle(Object st, Library lib) {
	}

	/**
	 * The rectangle is half-open, so a point at exactly x+w or y+h is outside.
	 */
	public boolean contains(float x,float y){
		if(this.x<=x && x<this.x+w && this.y<=y && y<this.y+h){
			return true;
		}else return false;
	}
	/**
	 * Moves only this figure's own origin. The overlay follows on the next paint, because paint
	 * recomputes its rectangle.
	 */
	public void translate(float x,float y){
		this.x+=x;
		this.y+=y;
	}
	/**
	 * y is kept above -h: with height 50 and y=-80, y becomes -49, so 1 unit stays at or below 0.
	 */
	public void setRect(float x,float y,float width,float height){
		this.x=x;
		this.y=y;
		this.w=width;
		this.h=height;
		if( -this.y>=this.h){
			this.y=-this.h+1.f;
		}
	}
	public Rect2D getRect(Rect2D r){
		return r.set(x,y,w,h);
	}
}
