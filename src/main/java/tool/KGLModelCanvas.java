/*
 * Shows a KGLScriptModel in an interactive 3D view: a container holding a drawing Canvas, a combo
 * box of preset views, and three drag icons that pan, zoom and rotate. Mouse drags, the wheel, the
 * shift key, the icons and the combo box all change the shared view state mov, scale and rot.
 * updateMatrix then folds that state into one matrix, which becomes the model's extmat, and each
 * change is followed by repaint. Canvas.paint draws the background, sets a perspective or
 * orthographic projection and calls drawModel, which draws the scene, an optional grid, boxes and
 * an overlay chosen by the runtime type of param. Serialization writes and reads only the model's
 * data.
 */
package tool;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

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
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.ResourceManager;

public class KGLModelCanvas
	extends Container
	implements GLConstants, ItemListener, Externalizable
{
	/**
	 * Used only to build the viewrot presets below.
	 */
	static Vector3D xaxis = new Vector3D(1, 0, 0);
	static Vector3D yaxis = new Vector3D(0, 1, 0);
	/**
	 * Seven orientations, in radians, in the same order as the viewselect items, so a combo index
	 * selects its preset directly. For example, index 2 is a quarter turn (1.570796) about y.
	 * Index 6 ("PROJECTION") is the only preset that setRotation, itemStateChanged and setParsView
	 * tie to perspective mode.
	 */
	protected static Quaternion viewrot[] = {
		Quaternion.getRotateQuaternion(3.141592f, yaxis)
	,	Quaternion.getRotateQuaternion(0f, yaxis)
	,	Quaternion.getRotateQuaternion(1.570796f, yaxis)
	,	Quaternion.getRotateQuaternion(4.712388f, yaxis)
	,	Quaternion.getRotateQuaternion(3.141592f, yaxis).synthesize(Quaternion.getRotateQuaternion(1.570796f, xaxis))
	,	Quaternion.getRotateQuaternion(3.141592f, yaxis).synthesize(Quaternion.getRotateQuaternion(4.712388f, xaxis))
	,	Quaternion.getRotateQuaternion(3.92699f, yaxis).synthesize(Quaternion.getRotateQuaternion(0.3141592f, xaxis))
	};
	
	/**
	 * Lays the inner canvas out below a 28-pixel strip that holds the combo box and tool icons.
	 * The camera aspect is read from the canvas after it has been resized. For example, w=400 and
	 * h=328 give a 400x300 canvas and an aspect of 1.333.
	 */
	public void setRect(float x, float y, float w, float h, float pivx, float pivy)
	{
		super.setRect(x,y,w,h,pivx,pivy);
		canvas.setRect(0, 28, w, h-28);
		camera.set(1.0f, 55.0f, 30.0f, ((Canvas)canvas).bnd.w / ((Canvas)canvas).bnd.h);
		camera.set(new Vector3D(0,0,-2.5f), new Vector3D(0,0,1));
	}

	protected Quaternion rot = new Quaternion();
	protected boolean isGrid = true;
	protected boolean isParsView = true;
	protected Camera camera = new Camera();
	protected float[] av = new float[] { 0.2f, 0.2f, 0.2f, 1f };
	protected float[] dv = new float[] { 1f, 1f, 1f, 1f };
	protected Vector3D llv = new Vector3D(0, 0, -1).normalize();
	/**
	 * Built from llv, which is declared first, so llv is already normalized when this initializer
	 * runs; the fourth component is 0.
	 */
	protected float[] lv = new float[] { llv.x, llv.y, llv.z, 0f };
	/**
	 * Drawn as a box in model space by drawModel whenever it is non-null; set only through
	 * setBounds.
	 */
	protected Rect3D bounds;
	/**
	 * Scratch box reused by drawModel for the Vector3D marker, so no allocation is needed per
	 * frame.
	 */
	protected Rect3D r_1 = new Rect3D();
	/**
	 * Scratch matrix overwritten by the pivot arrow, drawGeneration and drawBlade; its value does
	 * not survive between those calls.
	 */
	protected Matrix tmpm1 = new Matrix();
	/**
	 * Stays null when the checker image cannot be loaded, and paint then draws only the flat fill.
	 */
	protected Texture BGTexture;
	protected Fill bgcheck;
	
	public Canvas canvas;
	/**
	 * Joint index whose pivot arrow drawModel draws; any negative value means no selection.
	 */
	public int selected = -1;
	/**
	 * drawModel picks the overlay with instanceof checks in this order; null or any other type
	 * draws no overlay.
	 */
	public Object param; // KGLGenerationData | Rect3D | Vector3D | BladeData
	public KGLScriptModel model;
	public Scene scene;
	/**
	 * Pan offset. Shift-drag and MoveTool clamp each axis to -1.5..1.5, but fit sets it to the
	 * negated box centre without clamping.
	 */
	Vector3D mov = new Vector3D();
	/**
	 * Zoom factor. The wheel clamps it to 0.005..100, SizeTool to 0.1..100, and fit sets it
	 * directly.
	 */
	float scale = 1.0f;
	/**
	 * The model holds this same object as extmat, so rebuilding it in place changes the model's
	 * transform; model.updateMatrix is still called after each rebuild.
	 */
	Matrix matrix = new Matrix();
	Quaternion q_1 = new Quaternion();
	Vector3D tmpv1 = new Vector3D();
	Vector3D tmpv2 = new Vector3D();
	KWTMatrix g_matrix = new KWTMatrix();
	/**
	 * This container's top-left in global coordinates, refreshed by updateMatrix and read by
	 * Canvas.paint for the orthographic viewport.
	 */
	Vector2D g_position = new Vector2D();
	protected ComboBox viewselect;
	MoveTool movetool;
	SizeTool sizetool;
	RotTool rottool;
	int selectbufferno =0;
	int nowmaxbufferno  =0;
	ParticleEditor.Panel particlepanel;
	CurveModelEditor.Panel curvepanel;
	/**
	 * Set and cleared by the key handlers; mouseDragged pans while it is set and rotates
	 * otherwise.
	 */
	boolean isShift = false;
	
	/**
	 * Set by the wheel from the scale band; selects grid extent and spacing in drawPersGrild.
	 */
	int grid_type = 0;
	static final int GRID_TYPE_NORMAL	= 0;
	static final int GRID_TYPE_ZOOM_1	= 1;
	static final int GRID_TYPE_ZOOM_2	= 2;
	static final int GRID_TYPE_ZOOM_3	= 3;
	static final int GRID_TYPE_ZOOM_4	= 4;
	static final int GRID_TYPE_ZOOM_5	= 5;
	
	/**
	 * Returns this container's own bnd object, not the inner canvas's, so callers see later layout
	 * changes.
	 */
	public Rect2D getCanvasPos()
	{
		return bnd;
	}
	/**
	 * Calls the four-argument super.setRect, so unlike setRect above it leaves the inner canvas
	 * and the camera unchanged.
	 */
	public void canvassetRect( float x, float y, float w, float h )
	{
		super.setRect( x, y, w, h );
	}
	public void setRootParticle(ParticleEditor.Panel p) {particlepanel=p;}
	public void setRootCurve(CurveModelEditor.Panel p) {curvepanel=p;}
	public KGLScriptModel getModel()
	{
		return model;
	}

	public KGLModelCanvas()
	{
		camera.set(new Vector3D(0,0,-2.5f), new Vector3D(0,0,1));
		scene = new Scene(150, 150);
		{
			canvas = new Canvas();
			viewselect = new BasicComboBox();
			movetool = new MoveTool();
			sizetool = new SizeTool();
			rottool = new RotTool();

			model = new KGLScriptModel();
			scene.add(model);
			
			// Item order must match viewrot, because the selected index is used directly as a
			// viewrot index.
			viewselect.addItem("FRONT  VIEW");
			viewselect.addItem("BACK   VIEW");
			viewselect.addItem("LEFT   VIEW");
			viewselect.addItem("RIGHT  VIEW");
			viewselect.addItem("TOP    VIEW");
			viewselect.addItem("BOTTOM VIEW");
			viewselect.addItem("PROJECTION");
			System.out.println(viewselect.getSelectedItem());

			bgcheck = new Fill(48,48,48,255);
			bgcheck.setBGName("bg_check2");
			// When the resource content is not an ArrayGLImage, BGTexture stays null and checker
			// drawing is skipped.
			Resource r = ResourceManager.getRoot().getResource("/kwttool/images/bg_check2.agi");		
			Object o = r.getContent();
			if(o != null && (o instanceof ArrayGLImage))
			{
				ArrayGLImage agi = (ArrayGLImage)o;
				Texture texture = new GLImageTexture(agi);
				BGTexture =  new GCTexture(texture);
				GLRegistry.register(BGTexture);
			}


			// The combo box ends at x=168, and the icons follow at 176, 212 and 248, each 32 wide
			// with 4-pixel gaps, all inside the 28-pixel strip above the canvas.
			viewselect.setRect(8, 4, 160, 16);
			movetool.setRect(176, 0, 32, 24);
			sizetool.setRect(212, 0, 32, 24);
			rottool.setRect(248, 0, 32, 24);

			add(canvas);
			add(viewselect);
			add(movetool);
			add(sizetool);
			add(rottool);
			
			addMouseListener(this);
			viewselect.addItemListener(this);
			
		}
		// rot stays its own object and is filled from the preset with set, not made to refer to
		// it, because drags rotate rot in place.
		rot.set(viewrot[0]);
		

		// bv1 and bv2 are declared further down, but field initializers run before the constructor
		// body, so the arrays already exist here.
		for(int l=0; l<bv1.length; l++)
		{
			bv1[l] = new Vector3D();
		}

		for(int l=0; l<bv2.length; l++)
		{
			bv2[l] = new Vector3D();
		}
	}
	
	public void setBounds(Rect3D r)
	{
		bounds = r;
	}
	
	/**
	 * i must lie in viewrot's range 0..6. Index 6 forces perspective, but other indices leave
	 * isParsView as it was, unlike itemStateChanged, which clears it.
	 */
	public void setRotation(int i)
	{
		viewselect.setSelectedIndex(i);
		rot.set(viewrot[i]);
		if(i == 6)
		{
			isParsView = true;
		}
		updateMatrix();
		repaint();
	}
	
	/**
	 * Rebuilt from identity on every call in the fixed order scale, translate by mov, rotate by
	 * rot. The result therefore depends only on the current state, and fit relies on this by
	 * building the same matrix.
	 */
	public void updateMatrix()
	{
		super.updateMatrix();
		
		matrix.init();
		matrix.scale(scale, scale, scale);
		matrix.translate(mov);
		matrix.rotate(rot);

		if(model != null)
		{
			model.extmat = matrix;
			model.updateMatrix();
			model.updateBounds();
		}
		
		g_matrix.init();
		getGlobalMatrix(g_matrix);
		
		// Transforms this container's own top-left corner by its global matrix to get its position
		// on screen.
		g_position.set(bnd.x, bnd.y);
		g_matrix.transform(g_position);
	}
	
	public void resetMoveCamera()
	{
		mov.set(0, 0, 0);
		updateMatrix();
		repaint();
	}
	
	/**
	 * Last pointer position. mousePressed sets it, so the first drag delta is measured from the
	 * press point.
	 */
	float oldx, oldy, oldwhell;
	/**
	 * Shift-drag pans by 0.008 units per pixel: a 100-pixel drag right moves mov.x by 0.8, and the
	 * result is clamped to ±1.5. Otherwise the drag rotates by 0.02 radian per pixel, so a
	 * 50-pixel horizontal drag gives -1.0 radian about y.
	 */
	public void mouseDragged(MouseEvent e)
	{
		float dx = e.getX() - oldx;
		float dy = e.getY() - oldy;
		
		if(isShift)
		{
			Vector3D v = new Vector3D(dx * 0.008f, -dy * 0.008f, 0);
			Vector3D mv = mov;
			mv.add(v);
			mv.x = Math.min(1.5f, Math.max(-1.5f, mv.x));
			mv.y = Math.min(1.5f, Math.max(-1.5f, mv.y));
			mv.z = Math.min(1.5f, Math.max(-1.5f, mv.z));
			updateMatrix();
			repaint();
		}
		else
		{
			// Vertical motion turns about x and horizontal motion about y, both with negated
			// deltas.
			Quaternion qx = Quaternion.getRotateQuaternion(-dy * 0.02f, new Vector3D(1, 0, 0));
			Quaternion qy = Quaternion.getRotateQuaternion(-dx * 0.02f, new Vector3D(0, 1, 0));
		
			Quaternion q = rot;
			qy.synthesize(qx);
			// rot is passed in both argument positions; nothing assigns a new quaternion to rot,
			// and updateMatrix reads rot next.
			qy.synthesize(q, q);

			updateMatrix();
			repaint();
		}
		oldx = e.getX();
		oldy = e.getY();
	}
	
	public void mousePressed(MouseEvent e)
	{
		oldx = e.getX();
		oldy = e.getY();
	}
	public void mouseReleased(MouseEvent e)
	{	
		pushundobuffer();
	}


	/**
	 * Only wheel values of exactly -1 and 1 act. The step is chosen from scale before it changes.
	 * [0.15, 0.3) steps by 0.015 (ZOOM_1), (0.04, 0.15) by 0.009 (ZOOM_2), [0.002, 0.04] by 0.001
	 * (ZOOM_3), and anything else by 0.08 (NORMAL). For example, 0.31 drops to 0.23 with a NORMAL
	 * grid, and the next step gives 0.215 with ZOOM_1.
	 */
	public void mouseWheelMoved(MouseEvent e)
	{
		float f = 0.08f;
		switch(e.getWheelRotation())
		{
			case -1:	
				if( (this.scale < 0.3f) && (this.scale >= 0.15f) )
				{
					this.scale -= 0.015f;
					grid_type = GRID_TYPE_ZOOM_1 ;
				}
				else if((this.scale < 0.15f) && (this.scale > 0.04f) )
				{
					this.scale -= 0.009f;
					grid_type = GRID_TYPE_ZOOM_2 ;
				}
				else if((this.scale <= 0.04f) && (this.scale >= 0.002f) )
				{
					this.scale -= 0.001f;
					grid_type = GRID_TYPE_ZOOM_3 ;
				}
				else 
				{
					this.scale -= f;
					grid_type = GRID_TYPE_NORMAL ;
				}
			
				// The 0.005 floor holds scale in place at the bottom: the ZOOM_3 step takes 0.005
				// to 0.004, and the clamp restores 0.005.
				this.scale = Math.min(100f, Math.max(0.005f, scale));
				updateMatrix();
				repaint();
				break;
				
			case 1:
				if( (this.scale < 0.3f) && (this.scale >= 0.15f) )
				{
					this.scale += 0.015f;
					grid_type = GRID_TYPE_ZOOM_1 ;
				}
				else if((this.scale < 0.15f) && (this.scale > 0.04f) )
				{
					this.scale += 0.009f;
					grid_type = GRID_TYPE_ZOOM_2 ;
				}
				else if((this.scale <= 0.04f) && (this.scale >= 0.002f) )
				{
					this.scale += 0.001f;
					grid_type = GRID_TYPE_ZOOM_3 ;
				}
				else
				{
					this.scale += f;
					grid_type = GRID_TYPE_NORMAL ;
				}
				this.scale = Math.min(100f, Math.max(0.005f, scale));
				updateMatrix();
				repaint();
				break;
		}
	}
	
	public void keyPressed(KeyEvent e)
	{
		int key = e.getKeyCode();
	
		switch(key)
		{

			case 16: // shift
				isShift = true;
				break;
		}
		// Every key event is consumed, whether or not this handler uses it.
		e.consume();
	}


	public void keyReleased(KeyEvent e)
	{
		int key = e.getKeyCode();
		
		switch(key)
		{

			case 16: // shift
				isShift = false;
				break;
		}
		e.consume();
	}
	
	
	public void clearScene()
	{
		scene.clear();
	}
	
	/**
	 * Stops the old model's script before replacing both scene and model; it does not call
	 * updateMatrix, so the view matrix is not handed to the new model here.
	 */
	public void createScene()
	{
		scene = null;
		scene = new Scene(20, 20);

		model.stopScript();
		camera.set(new Vector3D(0,0,-2.5f), new Vector3D(0,0,1));
		model = new KGLScriptModel();
		scene.add(model);
		
	}
	
	public void setGrid(boolean b)
	{
		isGrid = b;
	}
	
	private void pushundobuffer()
	{
		
	}
	
	/**
	 * Writes only the model's data; view state (rot, mov, scale) is not stored. readExternal must
	 * read the same layout back into the current model.
	 */
	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		model.data.writeExternal(out);
	}


	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		model.data.readExternal(in);
	}
	
	/**
	 * While PROJECTION (index 6) is selected, perspective is kept on and false reports that the
	 * request was refused; otherwise the flag is set and true is returned.
	 */
	public boolean setParsView(boolean b)
	{
		if( viewselect.getSelectedIndex() != 6 )
		{
			isParsView = b;
			return true;
		}
		else
		{
			isParsView = true;
			return false;
		}
		
		
		
	}

	/**
	 * Runs under the paint lock, so a paint never sees matrix, mov and scale partly updated. Model
	 * bounds are taken in the rotated frame, and a box with all zero half-extents leaves the view
	 * unchanged.
	 */
	public void fit()
	{
		synchronized(KWTManager.PAINT_LOCK)
		{
			model.updateMatrix();
			model.updateBounds();
	        Matrix rmat = new Matrix().rotate(rot);
	        Rect3D r = model.getModelBounds(new Rect3D(), rmat);
			if(r.r == 0 && r.s == 0 && r.t == 0) return;
			
			Vector3D q = new Vector3D(0, 0, 0);
			Vector3D w = new Vector3D(r.r, r.s, -r.t);
			float th = camera.getHIntersectTime(q, w);
			float tv = camera.getVIntersectTime(q, w);
			
			// The scale is the smaller of the camera's horizontal and vertical intersect times,
			// divided by 1.1 for a margin. For example, th=2.2 and tv=3.3 give t=2.0.
			float t = 1f;
	
			if(th < 1.1f || tv < 1.1f)
			{
				t = Math.min(th, tv) / 1.1f;
			}
			else
			{
				t = Math.min(th, tv) / 1.1f;
			}
	
			
	
			// Same steps as updateMatrix with mov set to the negated centre and scale to t, so a
			// later updateMatrix reproduces this matrix.
			matrix.init();
			matrix.scale(t, t, t);
			matrix.translate(-r.x, -r.y, -r.z);
			matrix.rotate(rot);
			mov.set(-r.x, -r.y, -r.z);
			scale = t;
			
			if(model != null)
			{
				model.extmat = matrix;
				model.updateMatrix();
				model.updateBounds();
			}
	
			System.out.println("rect : "+r);
			System.out.println("scale : "+t);
		}
	}

	/**
	 * Selecting a view discards any drag rotation by copying in the preset; mov and scale are
	 * kept. Only index 6 turns perspective on, and every other index turns it off.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if(e.getSource() == viewselect)
		{
			rot.set(viewrot[viewselect.getSelectedIndex()]);
			if(viewselect.getSelectedIndex() == 6)
			{
				isParsView = true;
			}
			else
			{
				isParsView = false;
			}
			updateMatrix();
			repaint();
		}
		
	}
	
	/**
	 * Drawing surface; it reads the enclosing container's camera, model, scene, view flags and
	 * g_position.
	 */
	public class Canvas
		extends Component
		implements GLConstants
	{
		KWTColor backc = CosmicStyle.red;
		/**
		 * Perspective matrix rebuilt by updateLayout and read by project.
		 */
		Matrix prjmat = new Matrix();
		/**
		 * Camera, eye translation and model matrix, rebuilt in each paint in the same order
		 * drawModel uses on the GL stack. project and ortho therefore map points as of the last
		 * paint.
		 */
		public Matrix mdlmat = new Matrix();
		public boolean b_check = false;

		public void updateLayout()
		{
			// Same field of view, near and far values as the setPerspective call in paint, so
			// project matches what is drawn in perspective mode.
			Matrix.perspective(30.0f, bnd.w/bnd.h, 0.5f, 55f, prjmat);
		}

		boolean lastpaint = false;

		/**
		 * Requests a repaint while the model has a running key frame, animation or effects, or the
		 * scene has more than one entry. lastpaint adds one more frame after activity stops: if
		 * the previous call returned true and this one finds nothing, it still returns true once.
		 */
		public boolean needsRepaint(Component[] buf, int[] bc)
		{
			boolean last = lastpaint;
			boolean b = super.needsRepaint(buf, bc);
			b =  ( model.getRunningKFrame() != null || model.isAnimating() || model.numRunningEffects() > 0 || scene.size() > 1 || b);
			lastpaint = b;
			if(b || last) return true;
			return false;
		}

		/**
		 * The same colour also tints the checker texture, because paint passes the fill colour to
		 * kglColor4ub.
		 */
		public void setBGColor(KWTColor c)
		{
			bgcheck.setColor(c);
		}

		public void setBGCheck(boolean b)
		{
			b_check = b;
		}

		/**
		 * The background is drawn pushed far back (z -999) with depth writes on and the depth
		 * function ALWAYS, so it lays down depth whatever was there. Depth testing is then
		 * switched off for the model pass.
		 */
		public void paint(KWTGraphics g)
		{
			g.kglDepthMask(true);
			g.kglSetEnable(GL_DEPTH_TEST, true);
			g.kglDepthFunc(GL_ALWAYS);

			g.kglPushMatrix();
			g.kglTranslate(0, 0, -999);
			g.setFill(bgcheck);
			g.fillRect( 0  , 0  , bnd.w , bnd.h, 0f);

			if( (BGTexture != null) && (b_check == true) )
			{
				g.kglColor4ub(bgcheck.getColor().r , bgcheck.getColor().g ,bgcheck.getColor().b ,bgcheck.getColor().a);
				
				int bgx=0;
				int bgy=0;
				// Tiles 15-pixel squares while at least 15 pixels remain. After each column, a
				// strip at the last full row start (bgy) fills down to the bottom edge. The
				// texture extent and the drawn height are both scaled by (bnd.h-bgy)/15. For
				// example, h=100 gives rows at 0..75, bgy=75 and a strip 25 high, a ratio of
				// 1.667.
				for( int i=0; i< bnd.w-14f; i=i+15)
				{
					
					for( int j=0; j< bnd.h-14f; j=j+15)
					{
						BGTexture.draw( i,j,  15.0f, 15.0f, g);
						bgy=j;
					}
					
					BGTexture.draw( 0,0,  BGTexture.getWidth(), BGTexture.getHeight()*( (bnd.h-bgy)/15.0f),i,bgy,  15.0f, bnd.h-bgy, g);
					bgx=i;
				}

				// Fills the right edge from the last column start bgx, then one corner piece
				// scaled on both axes the same way.
				for(int i=0; i<bnd.h-14f; i=i+15)
				{
					BGTexture.draw(bgx,i, bnd.w-bgx, 15.0f, g);
					bgy=i;
				}	
				BGTexture.draw(0,0, BGTexture.getWidth()*( (bnd.w-bgx)/15.0f), BGTexture.getHeight()*( (bnd.h-bgy)/15.0f),bgx,bgy,   bnd.w-bgx, bnd.h-bgy, g);
			}

			g.kglSetEnable(GL_DEPTH_TEST, false);
			g.kglPopMatrix();


			g.kglSetEnable(GL_BLEND, true);
			g.kglSetBlend(1);
			scene.update();
			
			mdlmat.set(camera.getMatrix());
			mdlmat.translate(-camera.eye.x, -camera.eye.y, -camera.eye.z);
			mdlmat.mult34(model.getMatrix());
			if(model != null)
			{
				KWTManager m = getKWTManager();
				// Without a manager, the window height needed for the viewport is unknown, so
				// painting stops after printing a trace.
				if(m == null) {
					(new Exception("Stack trace: KWTManager was null")).printStackTrace();
					return;
				}

				if( isParsView)
				{
					setPerspective(30.0f, bnd.w/bnd.h, 0.5f, 55f, g);
				}
				else
				{
					// GL viewports are measured from the bottom, so y is the manager height minus
					// the component's lower edge, built from g_position.
					g.kglViewport((int)(g_position.x-8), (int)(m.getHeight() - (g_position.y+bnd.h-48)), (int)bnd.w, (int)bnd.h);
					g.kglMatrixMode(GL_PROJECTION);
					g.kglLoadIdentity();
					float asp = bnd.w/bnd.h;
					// Ten units high and ten times the aspect wide, which keeps pixels square.
					// ortho() below scales by 0.2, and x also by 1/aspect, to match this volume.
					g.kglOrtho(-5.0*asp, 5.0*asp, -5.0, 5.0, -20.0, 55.0);
					g.kglMatrixMode(GL_MODELVIEW);		
				}

				g.kglPushMatrix();
				
				drawModel(g);

				g.kglPopMatrix();
				setOrtho(g);
			}
			
			paintScriptData(g);
			g.kglSetEnable(GL_BLEND, false);
		}

		/**
		 * Empty here; paint calls it last, after setOrtho, with blending still on.
		 */
		protected void paintScriptData(KWTGraphics g)
		{
		}

		/**
		 * Returns null when the clip w is zero or negative (behind the eye). Otherwise it maps
		 * -1..1 to pixels with y flipped. For example, x/w=0 lands at bnd.w/2, and y/w=1 at pixel
		 * row 0.
		 */
		Vector3D project(Vector3D v, Vector3D out)
		{
			float w = Canvas3D.prjTransform(out.set(v).transform(mdlmat), prjmat);
			if(w <= 0f) return null;
			out.x = (out.x / w * 0.5f + 0.5f) * bnd.w;
			out.y = (bnd.h - (out.y / w * 0.5f + 0.5f) * bnd.h);
			out.z = (out.z / w * 0.5f + 0.5f);
			return out;
		}
	
		Vector3D ortho(Vector3D v, Vector3D out)
		{
			out.set(v).transform(mdlmat);
			// 0.2 is 1/5. It maps the ±5 orthographic volume set in paint (x also divided by the
			// aspect) to -1..1 before conversion to pixels.
			out.x *= 0.2f / (bnd.w / bnd.h);
			out.y *= 0.2f;
			// For example, with a 400x200 canvas (aspect 2), a view-space x of 10 becomes
			// 10*0.2/2=1 and lands on pixel 400, the right edge.
			out.x = (out.x * 0.5f + 0.5f) * bnd.w;
			out.y = (bnd.h - (out.y * 0.5f + 0.5f) * bnd.h);
			out.z = (out.z * 0.5f + 0.5f);
			return out;
		}
	
		/**
		 * Turns by +0.02 radian per pixel, with signs opposite to the outer rotation handlers. The
		 * value returned by rot.synthesize is copied back into rot with set.
		 */
		class RotTool extends DragIcon
		{
			RotTool()
			{
				super(KWTManager.getLibrary().getImage("canvasrot"));
			}
			protected void dragged(int dx, int dy)
			{
					Quaternion qx = Quaternion.getRotateQuaternion(dy * 0.02f, new Vector3D(1, 0, 0));
					Quaternion qy = Quaternion.getRotateQuaternion(dx * 0.02f, new Vector3D(0, 1, 0));
				
					Quaternion q = rot;
					q.set(q.synthesize(qx.synthesize(qy)));

					updateMatrix();
					repaint();
			}
			/**
			 * Snaps back to the currently selected preset; pan and zoom are kept.
			 */
			protected void clicked()
			{
				rot.set(viewrot[viewselect.getSelectedIndex()]);
				updateMatrix();
				repaint();
			}
		}
	
		
	}


	/**
	 * Loads the camera matrix and eye translation, matching the mdlmat built in paint. The grid
	 * and bounds are drawn under the model matrix, so they move with pan, zoom and rotation.
	 */
	protected void drawModel(KWTGraphics g)
	{
		g.kglLoadIdentity();
		g.kglLoadMatrix(camera.getMatrix().e);
		g.kglTranslate(-camera.eye.x, -camera.eye.y, -camera.eye.z);
		
		g.kglPushMatrix();
		if(isGrid)
		{
			g.kglPushMatrix();

			g.kglMultMatrix(model.getMatrix().e);
			drawPersGrild(g);
			g.kglPopMatrix();

			g.kglColor4f(1f, 1f, 1f, 1f);
		}
		scene.draw(g);
		
		g.kglPopMatrix();
		
		// A model removed from the scene is added back here, after this frame's scene.draw.
		if(!model.alive)
		{
			model.alive = true;
			scene.add(model);
		}
		
		// Unbinds textures and turns off depth testing, so the line overlays below are untextured
		// and draw over the model.
		g.kglBindTexture(0);
		g.kglSetEnable(GL_DEPTH_TEST, false);

		if(bounds != null)
		{
			g.kglPushMatrix();
			g.kglMultMatrix(model.getMatrix().e);
			drawBounds(bounds, g);
			g.kglPopMatrix();
			
			if(bounds.r > 0 && bounds.s > 0 && bounds.t > 0)
			{
				g.kglPushMatrix();
				g.kglMultMatrix(model.getMatrix().e);
				g.kglPopMatrix();
			}
		}
						
		if(param instanceof KGLGenerationData)
		{
			drawGeneration((KGLGenerationData)param, g);
		}
		else if(param instanceof Rect3D)
		{
			g.kglColor4f(1f, 1f, 1f, 0.5f);
			g.kglPushMatrix();
			g.kglMultMatrix(model.getMatrix().e);
			drawBounds((Rect3D)param, g);
			g.kglPopMatrix();
		}
		else if(param instanceof Vector3D)
		{
			g.kglColor4f(1f, 1f, 1f, 0.5f);
			g.kglPushMatrix();
			g.kglMultMatrix(model.getMatrix().e);
			Vector3D v = (Vector3D)param;
			// A point is shown as a tiny box with half-extents of 0.01 around it.
			drawBounds(r_1.set(v.x, v.y, v.z, 0.01f, 0.01f, 0.01f), g);
			g.kglPopMatrix();
		}
		else if(param instanceof BladeData)
		{
			drawBlade((BladeData)param, g);
		}
		
		
		// Applies the joint matrix and then the negated pivot, the same arrangement drawBlade
		// uses. Exceptions such as a bad index are printed, and the pop sits outside the try so
		// the stack stays balanced.
		if(selected >= 0)
		{
			// draw pivot arrow
			g.kglPushMatrix();
			try{
				model.getMatrix(selected, tmpm1);
				Vector3D v = model.getJoint(selected).parts.pivot;
				tmpm1.translate(-v.x, -v.y, -v.z);
				g.kglMultMatrix(tmpm1.e);
				drawArrow(g);
			}catch(Exception e){
				e.printStackTrace();
			}
			g.kglPopMatrix();
		}
	}

	protected void drawArrow(KWTGraphics g)
	{
		g.kglLineWidth(2.0f);
		g.kglBegin(GL_LINES);
		g.setColor(CosmicStyle.white);
		g.kglVertex3f(0, 0, 0);
		g.kglVertex3f(0, 0, 0.4f);
		g.setColor(CosmicStyle.red);
		g.kglVertex3f(0, 0, 0);
		g.kglVertex3f(0.1f, 0, 0);
		g.setColor(CosmicStyle.green);
		g.kglVertex3f(0, 0, 0);
		g.kglVertex3f(0, 0.1f, 0);
		g.kglEnd();
	}
	
	/**
	 * r.x, r.y, r.z is the centre and r.r, r.s, r.t are half-extents; the 12 edges are sent as 24
	 * line vertices. The grey colour set here replaces any colour the caller set, and blending is
	 * left off on return.
	 */
	protected void drawBounds(Rect3D r, KWTGraphics g)
	{
		g.kglLineWidth(1.0f);
		g.kglSetEnable(GL_BLEND, true);
		g.kglSetBlend(1);
		g.kglColor4f(0.7f, 0.7f, 0.7f, 0.5f);
		
		g.kglBegin(GL_LINES);
		g.kglVertex3f(r.x-r.r, r.y-r.s, r.z-r.t);
		g.kglVertex3f(r.x+r.r, r.y-r.s, r.z-r.t);
		g.kglVertex3f(r.x-r.r, r.y+r.s, r.z-r.t);
		g.kglVertex3f(r.x+r.r, r.y+r.s, r.z-r.t);
		g.kglVertex3f(r.x-r.r, r.y-r.s, r.z-r.t);
		g.kglVertex3f(r.x-r.r, r.y+r.s, r.z-r.t);
		g.kglVertex3f(r.x+r.r, r.y-r.s, r.z-r.t);
		g.kglVertex3f(r.x+r.r, r.y+r.s, r.z-r.t);
		g.kglVertex3f(r.x-r.r, r.y-r.s, r.z+r.t);
		g.kglVertex3f(r.x+r.r, r.y-r.s, r.z+r.t);
		g.kglVertex3f(r.x-r.r, r.y+r.s, r.z+r.t);
		g.kglVertex3f(r.x+r.r, r.y+r.s, r.z+r.t);
		g.kglVertex3f(r.x-r.r, r.y-r.s, r.z+r.t);
		g.kglVertex3f(r.x-r.r, r.y+r.s, r.z+r.t);
		g.kglVertex3f(r.x+r.r, r.y-r.s, r.z+r.t);
		g.kglVertex3f(r.x+r.r, r.y+r.s, r.z+r.t);
		g.kglVertex3f(r.x-r.r, r.y-r.s, r.z-r.t);
		g.kglVertex3f(r.x-r.r, r.y-r.s, r.z+r.t);
		g.kglVertex3f(r.x+r.r, r.y-r.s, r.z-r.t);
		g.kglVertex3f(r.x+r.r, r.y-r.s, r.z+r.t);
		g.kglVertex3f(r.x-r.r, r.y+r.s, r.z-r.t);
		g.kglVertex3f(r.x-r.r, r.y+r.s, r.z+r.t);
		g.kglVertex3f(r.x+r.r, r.y+r.s, r.z-r.t);
		g.kglVertex3f(r.x+r.r, r.y+r.s, r.z+r.t);
		g.kglEnd();
		g.kglSetEnable(GL_BLEND, false);
	}
		
	/**
	 * Draws colour-coded axis lines, then a square grid in the y=0 plane. In NORMAL mode
	 * (gx=gz=10, spacing 0.5, 41 lines) the lines run from 10 down to -10. ZOOM_1 to ZOOM_3 keep
	 * 41 lines and widen both extent and spacing (20/1, 80/4, 160/8). In ZOOM_4, ZOOM_5 and the
	 * default case, line stays 0, so only the axes are drawn.
	 */
	protected void drawPersGrild(KWTGraphics g)
	{
		g.kglLineWidth(2.0f);
		g.kglSetEnable(GL_BLEND, true);
		g.kglSetBlend(1);

		g.kglBegin(GL_LINES);
		float gridposz = 0.0f;
		float size = 0.25f;
		int line=0;
		float gx;
		float gz;

		switch(grid_type)
		{
			case GRID_TYPE_NORMAL:
				gx = 10.0f;
				gz = 10.0f;
				gridposz = 10.0f;
				size = 0.5f;
				line =41;
				break;

			case GRID_TYPE_ZOOM_1:
				gx = 20.0f;
				gz = 20.0f;
				gridposz = 20.0f;
				size = 1.0f;
				line =41;
				break;

			case GRID_TYPE_ZOOM_2:
				gx = 80.0f;
				gz = 80.0f;
				gridposz = 80.0f;
				size = 4.0f;
				line =41;
				break;

			case GRID_TYPE_ZOOM_3:
				gx = 160.0f;
				gz = 160.0f;
				gridposz = 160.0f;
				size = 8.0f;
				line =41;
				break;
				
			case GRID_TYPE_ZOOM_4:
				gx = 80.0f;
				gz = 80.0f;
				gridposz = 80.0f;
				size = 4.0f;
				break;
				
			case GRID_TYPE_ZOOM_5:
				
			default:
				gx = 5.0f;
				gz = 5.0f;
				size = 0.25f;
				break;
		}
		
		g.kglColor4f(0.7f, 0.7f, 0.7f, 0.7f);
	
		g.kglColor4f(0.0f, 0.0f, 1.0f, 0.7f);
		g.kglVertex3f(0, 0, gz);
		g.kglVertex3f(0, 0, -gz);

		g.kglColor4f(0.0f, 1.0f, 0.0f, 0.7f);
		g.kglVertex3f(0, gx, 0);
		g.kglVertex3f(0, -gx, 0);

		g.kglColor4f(1.0f, 0.0f, 0.0f, 0.7f);
		g.kglVertex3f(gx, 0, 0);
		g.kglVertex3f(-gx, 0, 0);
		
		g.kglEnd();
		g.kglSetEnable(GL_BLEND, false);


		g.kglLineWidth(1.0f);
		g.kglSetEnable(GL_BLEND, true);
		g.kglSetBlend(1);
		g.kglBegin(GL_LINES);
		g.kglColor4f(0.7f, 0.7f, 0.7f, 0.7f);
		// Lines parallel to x at decreasing z; this loop uses up gz.
		for(int i=0; i<line; i++)
		{
			g.kglVertex3f(gx, 0f, gz);
			g.kglVertex3f(gx * -1f, 0f, gz);
			gz -= size;
		}
		// gz is restored because the first loop decremented it, and the second loop needs the full
		// extent again.
		gz = gridposz;
		for(int i=0; i<line; i++)
		{
			g.kglVertex3f(gx, 0f, gz);
			g.kglVertex3f(gx, 0f, gz * -1f);
			gx -= size;
		}	
		g.kglEnd();
		g.kglSetEnable(GL_BLEND, false);
	}
	
	/**
	 * Draws x, y and z lines from the box centre, each reaching its half-extent plus 0.1.
	 */
	private void drawModelVecArrow(Rect3D r, KWTGraphics g)
	{

		g.kglLineWidth(7.0f);
		g.kglSetEnable(GL_BLEND, true);
		g.kglSetBlend(1);
		g.kglColor4f(0.7f, 0.7f, 0.7f, 0.5f);


		g.kglBegin(GL_LINES);

		// X axis
		g.kglColor4f(1f, 0f, 0f, 0.5f);
		g.kglVertex3f(r.x, r.y, r.z);
		g.kglVertex3f((r.x+r.r+0.1f), r.y, r.z);


		// Y axis
		g.kglColor4f(0f, 1f, 0f, 0.5f);
		g.kglVertex3f(r.x, r.y, r.z);
		g.kglVertex3f(r.x, (r.y+r.s+0.1f), r.z);

		// Z axis
		g.kglColor4f(0f, 0f, 1f, 0.5f);
		g.kglVertex3f(r.x, r.y, r.z);
		g.kglVertex3f(r.x, r.y, (r.z+r.t+0.1f));
		g.kglEnd();
		g.kglSetEnable(GL_BLEND, false);
	}
	
	/**
	 * s.toMatrix places the marker relative to the model; the gizmo lines are 0.3 long in red x,
	 * green y and blue z.
	 */
	protected void drawGeneration(KGLGenerationData s, KWTGraphics g)
	{
		g.kglColor4f(1, 1, 0, 1);
	
		s.toMatrix(model, tmpm1);
		g.kglPushMatrix();
		g.kglMultMatrix(tmpm1.e);
		// gizmo
		g.kglLineWidth(3.0f);
		g.kglBegin(GL_LINES);
		g.kglColor4f(1, 0, 0, 1);
		g.kglVertex3f(0, 0, 0);
		g.kglVertex3f(0.3f, 0, 0);
		g.kglColor4f(0, 1, 0, 1);
		g.kglVertex3f(0, 0, 0);
		g.kglVertex3f(0, 0.3f, 0);
		g.kglColor4f(0, 0, 1, 1);
		g.kglVertex3f(0, 0, 0);
		g.kglVertex3f(0, 0, 0.3f);
		g.kglEnd();
		g.kglPopMatrix();		
		
	}

	/**
	 * Twenty scratch vectors each, filled by the constructor.
	 */
	final Vector3D[] bv1 = new Vector3D[20];
	final Vector3D[] bv2 = new Vector3D[20];
	
	/**
	 * midtype 0 draws nothing, and any other value selects CurveData.st_pts[midtype-1]. The blade
	 * follows its joint when partsid names one, then is offset and turned by head, pitch and bank
	 * in degrees. Three cross-sections are drawn: the cap (x scaled by 0, height tcaph*toph) at z
	 * = tcaplen*(topw+toph)/2, the top at z=0 and the end at z=-length. For example, topw=toph=1
	 * with tcaplen=0.5 puts the cap at z=0.5.
	 */
	protected void drawBlade(BladeData b, KWTGraphics g)
	{
		if(b.midtype == 0) return;
		g.kglColor4f(1, 1, 0, 1);
		g.kglPushMatrix();
		g.kglMultMatrix(model.getMatrix().e);
		if(b.partsid >= 0 && model.getJoint(b.partsid) != null)
		{
			JointModelBase.Joint j = model.getJoint(b.partsid);
			g.kglMultMatrix(j.matrix.e);
			g.kglTranslate(-j.parts.pivot.x, -j.parts.pivot.y, -j.parts.pivot.z);
		}
		g.kglTranslate(b.x, b.y, b.z);
		// 0.017453292 is π/180, converting degrees to radians.
		Quaternion.getHPBQuaternion(b.h * 0.017453292f, b.p * 0.017453292f, b.b * 0.017453292f, q_1).toMatrix(tmpm1);
		g.kglMultMatrix(tmpm1.e);
		CurvePoint[] p = CurveData.st_pts[b.midtype-1];
		drawPts(p, tmpv1.set(0, b.tcaph * b.toph, 0), 0, 0 + b.tcaplen * (b.topw + b.toph) * 0.5f, g);
		drawPts(p, tmpv1.set(b.topw, b.toph, 0), 0, 0, g);
		drawPts(p, tmpv1.set(b.endw, b.endh, 0), 0, 0 - b.length, g);


		g.kglColor4f(1f, 0.4f, 0f, 1f);
		
		drawPtsLine(p, tmpv1.set(0, b.tcaph * b.toph, 0), 0, 0 + b.tcaplen * (b.topw + b.toph) * 0.5f, tmpv2.set(b.topw, b.toph, 0), 0, 0f, g);
		g.kglColor4f(1f, 0.4f, 0f, 1f);
		drawPtsLine(p, tmpv1.set(b.topw, b.toph, 0), 0, 0f, tmpv2.set(b.endw, b.endh, 0), 0, 0 - b.length, g);
		g.kglPopMatrix();
	}

	/**
	 * Joins each point to the next unless that point's edge flag is set, which breaks the outline
	 * there. Only sc.x and sc.y are used; z is fixed.
	 */
	void drawPts(CurvePoint[] p, Vector3D sc, float y, float z, KWTGraphics g)
	{
		g.kglBegin(GL_LINES);
		for(int l=0; l<p.length-1; l++)
		{
			if(!p[l].edge)
			{
				g.kglVertex3f(p[l].x * sc.x, p[l].y * sc.y + y, z);
				g.kglVertex3f(p[l+1].x * sc.x, p[l+1].y * sc.y + y, z);
			}
		}
		g.kglEnd();
		
	}
	
	/**
	 * Links each point of one section to the same point of the other; edge flags are ignored, and
	 * the last point gets no link.
	 */
	void drawPtsLine(CurvePoint[] p, Vector3D sc1, float y1, float z1, Vector3D sc2, float y2, float z2, KWTGraphics g)
	{
		g.kglBegin(GL_LINES);
		for(int l=0; l<p.length-1; l++)
		{
			g.kglVertex3f(p[l].x * sc1.x, p[l].y * sc1.y + y1, z1);
			g.kglVertex3f(p[l].x * sc2.x, p[l].y * sc2.y + y2, z2);
		
		}
		g.kglEnd();
	}

	/**
	 * Pans exactly as shift-drag does, with the same ±1.5 clamp; a click clears the pan.
	 */
	class MoveTool extends DragIcon
	{
		MoveTool()
		{
			super(KWTManager.getLibrary().getImage("canvasmove"));
		}
		protected void dragged(int dx, int dy)
		{
				Vector3D v = new Vector3D(dx * 0.008f, -dy * 0.008f, 0);
				Vector3D mv = mov;
				mv.add(v);
				mv.x = Math.min(1.5f, Math.max(-1.5f, mv.x));
				mv.y = Math.min(1.5f, Math.max(-1.5f, mv.y));
				mv.z = Math.min(1.5f, Math.max(-1.5f, mv.z));
				updateMatrix();
				repaint();
		}
		protected void clicked()
		{
			mov.set(0, 0, 0);
			updateMatrix();
			repaint();
		}
	}
	/**
	 * Dragging 10 pixels right and 5 down adds (10+5)*0.02 = 0.3. The 0.1 floor is above the
	 * wheel's 0.005, so a drag from a smaller scale jumps it up to at least 0.1. A click fits the
	 * model to the view.
	 */
	class SizeTool extends DragIcon
	{
		SizeTool()
		{
			super(KWTManager.getLibrary().getImage("canvasscale"));
		}
		protected void dragged(int dx, int dy)
		{
			float f = (dx+dy) * 0.02f;
			scale += f;
			scale = Math.min(100f, Math.max(0.1f, scale));
			updateMatrix();
			repaint();
		}
		protected void clicked()
		{
			fit();
			repaint();
		}
	}
	/**
	 * Same rotation as a plain mouse drag on the container; a click restores the selected preset.
	 */
	class RotTool extends DragIcon
	{
		RotTool()
		{
			super(KWTManager.getLibrary().getImage("canvasrot"));
		}
		protected void dragged(int dx, int dy)
		{
				Quaternion qx = Quaternion.getRotateQuaternion(-dy * 0.02f, new Vector3D(1, 0, 0));
				Quaternion qy = Quaternion.getRotateQuaternion(-dx * 0.02f, new Vector3D(0, 1, 0));
			
				Quaternion q = rot;
				qy.synthesize(qx);
				qy.synthesize(q, q);

				updateMatrix();
				repaint();
		}
		protected void clicked()
		{
			rot.set(viewrot[viewselect.getSelectedIndex()]);
			updateMatrix();
			repaint();
		}
	}

	
	public void paint(KWTGraphics g)
	{
		super.paint(g);
	}
	

}
