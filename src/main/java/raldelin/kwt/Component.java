/*
 * Abstract base for every widget in this toolkit, combining a placement and bounds rectangle,
 * cached local and inverse matrices, paint and offscreen-buffer support, listener lists and event
 * dispatch. Geometry flows through setRect or setPosition into updateMatrix, and the cached
 * matrices then drive hit testing in getComponentAt, coordinate mapping in postEvent and painting
 * in paintComponent. Events are handled locally by processEvent, which fans out to per-type
 * methods and multicast listeners, and otherwise bubble to the owning container with mouse
 * coordinates remapped. The KWTManager is reached through the root container and serves focus,
 * dragging, cursor and input-method requests, while the static scratch objects are shared by every
 * instance.
 */
package raldelin.kwt;

import java.util.ArrayList;

import raldelin.app.Sound;
import raldelin.app.SoundSource;
import raldelin.geom.Camera;
import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.MutableTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.dnd.DragSource;
import raldelin.kwt.dnd.DragSourceDrawable;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.dnd.DropTargetListener;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.AdjustmentEvent;
import raldelin.kwt.event.AdjustmentListener;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.EventMulticaster;
import raldelin.kwt.event.FocusEvent;
import raldelin.kwt.event.FocusListener;
import raldelin.kwt.event.InputMethodEvent;
import raldelin.kwt.event.InputMethodListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.KeyListener;
import raldelin.kwt.event.ModalMouseListener;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.MouseListener;
import raldelin.kwt.event.TextEvent;
import raldelin.kwt.event.TextListener;
import raldelin.util.Clock;
import raldelin.util.SoundManager;

/**
 * Implements every listener interface itself with empty methods, so a subclass can register itself
 * as a listener and override only the callbacks it needs.
 */
public abstract class Component extends ContainerChild implements KeyListener,MouseListener,ModalMouseListener,InputMethodListener, ActionListener, ItemListener, AdjustmentListener, TextListener, FocusListener, DragSourceDrawable, DropTargetListener{

	/**
	 * Anchor point in the parent's space; bnd is measured relative to it, so moving p moves the
	 * whole component.
	 */
	public final Place p=new Place();
	/**
	 * Bounds relative to the place, where x and y are minus the pivot; for example a pivot of
	 * (50,25) on a 100x50 component gives (-50,-25,100,50).
	 */
	public final Rect2D bnd=new Rect2D(0,0,16,16);
	/**
	 * Maps this component's local coordinates (origin at the top-left of bnd) into the parent's
	 * space; rebuilt only by updateMatrix.
	 */
	final KWTMatrix mat=new KWTMatrix();
	/**
	 * Inverse of mat, kept in step by updateMatrix and used to map parent coordinates into local
	 * ones for hit testing and visible-rect clipping.
	 */
	final KWTMatrix invmat=new KWTMatrix();
	/**
	 * Enable flag set from the PARAM_ENABLED parameter, separate from enabled, which setEnabled
	 * changes; isEnabled needs both to be true.
	 */
	public boolean entryenabled=true;
	public boolean enabled=true;
	/**
	 * Starts true so a new component is reported by needsRepaint on the first pass.
	 */
	boolean dorepaint=true;
	boolean focused;
	protected boolean buffered=false;
	protected MutableTexture buffer=null;
	
	KWTCursor cursor;
	DragSource dragsource;
	DropTarget droptarget;
	boolean mouseenable=true;
	boolean modal=false;
	KeyListener keylistener;
	MouseListener mouselistener;
	InputMethodListener inputmethodlistener;
	ModalMouseListener modalmouselistener;
	ActionListener actionlistener;
	ItemListener itemlistener;
	AdjustmentListener adjustmentlistener;
	TextListener textlistener;
	FocusListener focuslistener;
	DropTargetListener droptargetlistener;
	boolean inputMethodEnabled=false;
	boolean passiveIMFloating;
	/**
	 * The three scratch objects are static and shared by every component, so a method must be
	 * finished with one before anything else reuses it; setCursorPos takes KWTManager.PAINT_LOCK
	 * around its use.
	 */
	static final Matrix scratchMatrix = new Matrix();
	static final KWTMatrix scratchKWTMatrix = new KWTMatrix();
	static final Rect2D scratchRect = new Rect2D();
	KWTManager manager;
	static int[] rti=new int[4];

	public static final int PARAM_PLACE=0;
	
	public static final int PARAM_ENABLED=2;
	public static final int PARAM_BOUNDS=3;
	public static final int PARAM_MOUSEACCESS=4;
	
	/**
	 * Descriptors for the four general parameters, appended in this order by
	 * getBasicParamDescList.
	 */
	static ParamDesc[] generalparams;
	
	static {
		ParamDesc[] p=new ParamDesc[4];
		p[0]=new ParamDesc("PLACE",PARAM_PLACE,6,false,true);
		p[1]=new ParamDesc("ENABLE",PARAM_ENABLED,3,false,true);
		p[2]=new ParamDesc("MOUSE ACCESS",PARAM_MOUSEACCESS,3,true,true);
		p[3]=new ParamDesc("BOUNDS",PARAM_BOUNDS,8,true,true);
		generalparams=p;
	}

	/**
	 * Returns the current bounds size in the caller's buffer; subclasses can override to report a
	 * layout-driven size.
	 */
	public Vector2D getPreferredSize(Vector2D buf) {
		buf.x=bnd.w;
		buf.y=bnd.h;
		return buf;
	}

	/**
	 * The pivot of (-x,-y) makes setRect store p=(0,0) and bnd=(x,y,w,h); for example
	 * (10,20,100,50) gives bnd (10,20,100,50), so the place stays at the parent origin.
	 */
	public final void setRect(float x,float y,float w,float h){
		setRect(x,y,w,h,-x,-y);
	}

	/**
	 * Places the pivot at (x+pivx, y+pivy) and extends the bounds from minus the pivot; for
	 * example (10,20,100,50) with pivot (50,25) gives p=(60,45) and bnd=(-50,-25,100,50), so the
	 * rectangle still covers 10..110 by 20..70. Coordinates are truncated to int, the matrices and
	 * layout are refreshed before repaint, and a buffered component resizes its texture to the new
	 * size.
	 */
	public void setRect(float x,float y,float w,float h,float pivx,float pivy){
		p.x=(int)(x+pivx);
		p.y=(int)(y+pivy);
		bnd.set(-(int)pivx,-(int)pivy,(int)w,(int)h);
		updateMatrix();
		updateLayout();
		repaint();
		if(buffered)buffer.setSize((int)w,(int)h);
	}

	/**
	 * Moves only the place; the bounds and the buffer size are unchanged, but the matrices must be
	 * rebuilt so hit testing follows.
	 */
	public void setPosition(float x,float y){
		p.setPosition(x,y);
		updateMatrix();
	}
	
	public void updateLayout(){
	}

	protected void added(){
	}
	
	protected void removed(){
	}

	/**
	 * Detaches this component from its parent container and clears myentry, so it no longer counts
	 * as having an owner; with no entry it does nothing.
	 */
	public void disappear(){
		if(myentry!=null){
			getParent().remove(myentry);
			myentry=null;
		}
	}
	
	/**
	 * Acts only on a real change: when disabling a component that holds focus, focus moves to the
	 * parent first, and the enabled or disabled hook runs after the flag is updated.
	 */
	public void setEnabled(boolean b){
		if(b!=enabled){
			enabled=b;
			if(!b && containsFocused()){
				Component c=getParent(); 
				if(c!=null)c.requestFocus();
			}
			if(b)enabled();
			else disabled();
		}
	}

	protected void enabled(){
	}

	protected void disabled(){
	}
	
	/**
	 * Enabled only when both local flags are set and every owner up to the root is also enabled.
	 */
	public boolean isEnabled(){
		if(!enabled || !entryenabled)return false;
		Container.Entry e=myentry;
		if(e!=null)return e.getOwner().isEnabled();
		return true;
	}

	/**
	 * Delegates to the superclass only on a real change, and requests a repaint only when becoming
	 * visible.
	 */
	public void setVisible(boolean b){
		boolean old=isVisible();
		if(b!=old){
			super.setVisible(b);
			if(b)repaint();
		}
	}	

	public void setModal(boolean b){
		modal=b;
	}

	public boolean isModal(){
		return modal;
	}
	
	public void setMouseAccessible(boolean b){
		mouseenable=b;
	}

	public boolean isMouseAccessible(){
		return mouseenable;
	}

	/**
	 * The manager is stored only on the root container, so the lookup climbs to the root; a
	 * manager set on a non-root component is not found here.
	 */
	public KWTManager getKWTManager(){
		Component c=getRootContainer();
		return c.manager;
	}
	
	public void setKWTManager(KWTManager m){
		manager=m;
	}

	/**
	 * Prefers the library recorded in this component's CreatorInfo and falls back to the
	 * manager-wide library.
	 */
	public Library getLibrary(){
		if(creator!=null && creator.library!=null)return creator.library;
		return KWTManager.getLibrary();
	}

	public Component getRootContainer(){
		Component c=this;
		while(c.myentry!=null)c=c.myentry.getOwner();
		return c;
	}

	/**
	 * Returns the nearest modal component starting with this one, or null when no modal component
	 * is found before the root.
	 */
	public Component getModalParent(){
		Component c=this;
		while(!c.isModal()){
			if(c.myentry==null)return null;
			c=c.myentry.getOwner();
		}
		return c;
	}

	public Clock getClock(){
		return KWTManager.getClock();
	}

	/**
	 * Uses the first cursor set on this component or any ancestor, and the default cursor when
	 * none is set.
	 */
	public KWTCursor getCursor(){
		Component c=this;
		do{
			if(c.cursor!=null)return c.cursor;
			c=c.getParent();
		}while(c!=null);
		return KWTCursor.DEFAULT_CURSOR;
	}

	/**
	 * Returns only this component's own cursor, which is null when none is set, without looking at
	 * ancestors.
	 */
	public KWTCursor getCursor1(){
		return cursor;
	}
	
	public void setCursor(KWTCursor c){
		this.cursor=c;
	}
	
	/**
	 * Passing pivot = -bounds.x and x = p.x - pivot makes setRect keep p unchanged and store the
	 * given bounds exactly.
	 */
	private void setBounds(Rect2D bounds){
		float pivx=-bounds.x;
		float pivy=-bounds.y;
		setRect(p.x-pivx,p.y-pivy,bounds.w,bounds.h,pivx,pivy);
	}

	/**
	 * Null values are ignored; flag parameters arrive as a one-element boolean array, and unknown
	 * ids go to the superclass.
	 */
	public void setParam(int id,Object o){
		if(o==null)return;
		switch(id){
		case PARAM_PLACE:
			p.set((Place)o);
			break;
		case PARAM_ENABLED:
			entryenabled=((boolean[])o)[0];
			break;
		case PARAM_BOUNDS:
			setBounds((raldelin.geom.Rect2D)o);
			break;			
		case PARAM_MOUSEACCESS:
			mouseenable=((boolean[])o)[0];
			break;
		// This id calls setEnabled, so it changes enabled and runs the focus and hook logic, while
		// PARAM_ENABLED sets only entryenabled.
		case 20:
			setEnabled(((boolean[])o)[0]);
			break;
		default:
			super.setParam(id,o);
		}
	}

	/**
	 * Place and bounds come back as the fields themselves rather than copies, while the flags are
	 * wrapped in new one-element arrays.
	 */
	public Object getParam(int id){
		switch(id){
		case PARAM_PLACE:
			return p;
		case PARAM_ENABLED:
			return new boolean[]{entryenabled};
		case PARAM_BOUNDS:
			return bnd;
		case PARAM_MOUSEACCESS:
			return new boolean[] {mouseenable};
		default:
			return super.getParam(id);
		}
	}

	public int getParamDescList(ParamDesc[] buf){
		return getBasicParamDescList(buf);
	}

	/**
	 * Appends the four general descriptors after the superclass ones and returns the new count;
	 * buf must have room for all of them.
	 */
	public int getBasicParamDescList(ParamDesc[] buf){
		int c=super.getParamDescList(buf);
		buf[c++]=generalparams[0];
		buf[c++]=generalparams[1];
		buf[c++]=generalparams[2];
		buf[c++]=generalparams[3];
		return c;
	}
	
	public void setStyle(Object o,Library lib){
	}
	
	public Object getFormData(){
		return null;
	}

	public void setUserData(int id,Object userdata){
	}
	
	/**
	 * Works only on containers: the named entry's text is set on a TextFigure, a RichTextFigure or
	 * a TextInput, and any other kind or a missing name is ignored.
	 */
	public void setText(String name,String text){
		if(!(this instanceof Container))return;
		Container.Entry e=Container.findNamedEntry(name,(Container)this);
		if(e instanceof Container.FigureEntry){
			Figure figure=(Figure)e.getContainerChild();
			if(figure instanceof TextFigure){
				((TextFigure)figure).setText(text);
			}else if(figure instanceof RichTextFigure){
				((RichTextFigure)figure).setText(text);
			}
		}else if(e instanceof Container.ComponentEntry){
			Component comp=(Component)e.getContainerChild();
			if(comp instanceof TextInput){
				((TextInput)comp).setText(text);
			}
		}
	}

	/**
	 * Reads text only from a TextFigure or a TextInput; any other kind, a missing name, or a
	 * non-container gives null.
	 */
	public String getText(String name){
		if(!(this instanceof Container))return null;
		Container.Entry e=Container.findNamedEntry(name,(Container)this);
		if(e instanceof Container.FigureEntry){
			Figure figure=(Figure)e.getContainerChild();
			if(figure instanceof TextFigure){
				return ((TextFigure)figure).getText();
			}
		}else if(e instanceof Container.ComponentEntry){
			Component comp=(Component)e.getContainerChild();
			if(comp instanceof TextInput){
				return ((TextInput)comp).getText();
			}
		}
		return null;
	}
	
	public void setImage(String name,String imgname){
		if(!(this instanceof Container))return;
		Figure figure=Container.findNamedFigure(name,(Container)this);
		if(figure instanceof ImageFigure){
			((ImageFigure)figure).setImageName(imgname);
		}
	}
	
	public void setTexture(String name,Texture texture){
		if(!(this instanceof Container))return;
		Figure figure=Container.findNamedFigure(name,(Container)this);
		if(figure instanceof ImageFigure){
			((ImageFigure)figure).setTexture(texture);
		}
	}

	/**
	 * Wraps the packed rgba value in a KWTColor; for a DrawingFigure it becomes a solid Fill, and
	 * other figure kinds are left unchanged.
	 */
	public void setColor(String name,int rgba){
		if(!(this instanceof Container))return;
		Figure figure=Container.findNamedFigure(name,(Container)this);
		if(figure instanceof ImageFigure){
			((ImageFigure)figure).setColor(new KWTColor(rgba));
		}else if(figure instanceof DrawingFigure){
			((DrawingFigure)figure).setFill(new Fill(new KWTColor(rgba)));
		}else if(figure instanceof TextFigure){
			((TextFigure)figure).setColor(new KWTColor(rgba));
		}
	}

	public void setVisible(String name,boolean b){
		if(!(this instanceof Container))return;
		Container.Entry e=Container.findNamedEntry(name,(Container)this);
		if(e instanceof Container.FigureEntry){
			Figure figure=(Figure)e.getContainerChild();
			figure.setVisible(b);
		}else if(e instanceof Container.ComponentEntry){
			Component comp=(Component)e.getContainerChild();
			comp.setVisible(b);
		}
	}
		
	/**
	 * Only marks the component; painting happens on a later pass that reads the flag through
	 * needsRepaint.
	 */
	public void repaint(){
		dorepaint=true;
	}
	
	/**
	 * Clears the repaint flag and returns whether it was set; a buffered component also appends
	 * itself to buf at index bc[0] and increments that count, so the caller can re-render its
	 * texture.
	 */
	public boolean needsRepaint(Component[] buf,final int[] bc){
		if(dorepaint){
			dorepaint=false;
			if(buffered)buf[bc[0]++]=this;
			return true;
		}
		return false;
	}
	
	public void updateFrame(){
	}
	
	/**
	 * Advances the entry's motion, if any, against the parent's current frame.
	 */
	public void applyFrame(){
		if(myentry!=null && myentry.motion!=null)myentry.motion.updateFrame(this,getParent().getFrame());
	}

	/**
	 * Builds mat from the place and then translates by the bounds offset, so local (0,0) is the
	 * bounds' top-left corner; for example bnd.x=-50 shifts content 50 units left of the pivot.
	 * The inverse is refreshed in the same step.
	 */
	public void updateMatrix(){
		p.setMatrix(mat);
		mat.translate(bnd.x,bnd.y);
		mat.invert(invmat);
	}

	public KWTMatrix getMatrix(){
		return mat;
	}

	public KWTMatrix getInvMatrix(){
		return invmat;
	}

	/**
	 * Folds each ancestor's local matrix into m, walking outward from the parent, then applies
	 * this component's matrix, so the result maps local coordinates to root space; m should start
	 * as identity, as getControlPos ensures with init().
	 */
	public KWTMatrix getGlobalMatrix(KWTMatrix m){
		for(Component c=getParent();c!=null;c=c.getParent()){
			c.mat.mult(m,m);
		}
		return m.mult(mat);
	}
	
	/**
	 * Builds the inverse of getGlobalMatrix by multiplying ancestor inverses outward and applying
	 * this component's inverse last; m should start as identity.
	 */
	public KWTMatrix getInvGlobalMatrix(KWTMatrix m){
		for(Component c=getParent();c!=null;c=c.getParent()){
			m.mult(c.invmat);
		}
		return invmat.mult(m,m);
	}
	
	/**
	 * Tests local coordinates, half-open on the far edges: for a 100x50 component, (99,49) is
	 * inside and (100,0) is not.
	 */
	public boolean contains(float x,float y){
		if(x>=0 && x<bnd.w && y>=0 && y<bnd.h)return true;
		return false;
	}

	/**
	 * Maps the parent-space point through invmat into local space (x' = e1*x + e3*y + e5) and
	 * returns this component on a hit. A modal component with choosemodal set is returned even on
	 * a miss or when disabled, so it captures the point. When disabled or hidden, out is left
	 * untouched.
	 */
	Component getComponentAt(float x,float y,boolean choosemodal,Vector2D out){
		if(!enabled || !entryenabled || !visible || !mouseenable){
			return (modal && choosemodal)?this:null;
		}
		float tx=invmat.e1*x+invmat.e3*y+invmat.e5;
		float ty=invmat.e2*x+invmat.e4*y+invmat.e6;
		if(!contains(tx,ty)){
			out.set(tx,ty);
			return (modal && choosemodal)?this:null;
		}
		out.set(tx,ty);
		return this;
	}
	
	/**
	 * Allocates a fresh matrix on each call rather than using the shared scratch matrix.
	 */
	public Vector2D getGlobalPosition(Vector2D v){
		KWTMatrix m=new KWTMatrix();
		getGlobalMatrix(m);
		return v.transform(m);
	}

	public Vector2D getGlobalPosition(float x,float y){
		KWTMatrix m=new KWTMatrix();
		getGlobalMatrix(m);
		return new Vector2D(x,y).transform(m);
	}
	
	/**
	 * Adjusts pos so the bounds stay inside a dim-sized area, checking the right and bottom edges
	 * after the left and top edges; for example with bnd (0,0,100,50) and dim (800,600), pos
	 * (750,-10) becomes (700,0). The result is written back into pos.
	 */
	public Vector2D clipPosition(Vector2D pos,Vector2D dim){
		float x=pos.x;
		float y=pos.y;
		
		if(x+bnd.x<0) x=0;
		if(x+bnd.x+bnd.w>dim.x) x=dim.x-bnd.x-bnd.w;
		if(y+bnd.y<0) y=0;
		if(y+bnd.y+bnd.h>dim.y) y=dim.y-bnd.y-bnd.h;
		return pos.set(x,y);
	}

	/**
	 * Applies the same clamping as clipPosition before moving the place and rebuilding the
	 * matrices.
	 */
	public void setPosition(float x,float y,Vector2D dim){
		if(x+bnd.x<0) x=0;
		if(x+bnd.x+bnd.w>dim.x) x=dim.x-bnd.x-bnd.w;
		if(y+bnd.y<0) y=0;
		if(y+bnd.y+bnd.h>dim.y) y=dim.y-bnd.y-bnd.h;
		p.setPosition(x,y);
		updateMatrix();
	}
	
	public void setPosition(Vector2D pos,Vector2D dim){
		setPosition(pos.x,pos.y,dim);
	}

	/**
	 * Wraps painting in a matrix push and pop so the local transform does not leak into siblings.
	 * A buffered component draws its texture starting at y=bnd.h with height -bnd.h, a vertical
	 * flip, instead of calling paint.
	 */
	public void paintComponent(KWTGraphics g){
		g.kglPushMatrix();
		g.multKWTMatrix(mat);
		if(buffered){
			g.kglColor3f(1,1,1);
			buffer.draw(0,bnd.h,bnd.w,-bnd.h,0,0,bnd.w,bnd.h,g);
		}else paint(g);
		g.kglPopMatrix();
	}
	
	public void paint(KWTGraphics g){
	}
	
	/**
	 * Renders paint output into the buffer texture with identity modelview and an orthographic
	 * view of the rect size. The viewport is offset by the texture height minus the rect height,
	 * so the rect sits at the top of a larger texture; for example a texture 64 high with a rect
	 * 50 high gives a viewport y of 14.
	 */
	public void paintToBuffer(KWTGraphics g){
		if(buffer!=null){
			buffer.setSize((int)bnd.w,(int)bnd.h);
			buffer.bind(g);
			buffer.unbind(g);
			buffer.setRectSize((int)bnd.w,(int)bnd.h);
			// 6408: RGBA texture format
			g.kglStartRenderTexture(buffer,0,0,buffer.getRectWidth(),buffer.getRectHeight(),6408);
			g.kglDeviceSize(buffer.getWidth(),buffer.getHeight());
			g.kglViewport(0,buffer.getHeight()-buffer.getRectHeight(),buffer.getRectWidth(),buffer.getRectHeight());
			g.kwtOrtho(0,0,buffer.getRectWidth(),buffer.getRectHeight());
			g.setKWTRect(0,0,buffer.getWidth(),buffer.getHeight());

			g.kglPushMatrix();
			g.kglLoadIdentity();

			paint(g);
			g.kglPopMatrix();

			g.kglFinishRenderTexture();
		}
	}

	public void setPerspective(Camera c, KWTGraphics g){
		setPerspective(c.fovy,c.aspect,c.znear,c.zfar,g);
	}

	/**
	 * Maps the bounds through the current modelview into window space, flips a negative height
	 * into a positive one, and converts the top-down y to the bottom-up viewport y as kwth minus
	 * (y+h); for example with kwth 600, y 100 and h 50 the viewport y is 450. The viewport push is
	 * undone by setOrtho, and nothing is pushed when no manager is found.
	 */
	public void setPerspective(float fovy, float aspect,float zNear,float zFar, KWTGraphics g){
		KWTManager m=getKWTManager();
		if(m==null)return;
		// 2982: modelview matrix
		g.kglGetMatrix(2982, scratchMatrix.e);
		scratchRect.set(0,0,bnd.w,bnd.h).transform(scratchMatrix);
		if(scratchRect.h<0){
			scratchRect.h*=-1;
			scratchRect.y-=scratchRect.h;
		}
		g.pushViewPort();
		g.kglViewport((int)scratchRect.x,(int)g.kwth-(int)(scratchRect.y+scratchRect.h),(int)scratchRect.w,(int)scratchRect.h);
		// 5889: projection, 5888: modelview
		g.kglMatrixMode(5889);
		g.kglLoadIdentity();
		g.kglPerspective(fovy, aspect, zNear, zFar);
		g.kglMatrixMode(5888);
		g.kglLoadIdentity();
	}

	/**
	 * Same as the bounds-based overload but for an explicit local rectangle inside this component.
	 */
	public void setPerspective(float x,float y,float w,float h,float fovy, float aspect,float zNear,float zFar, KWTGraphics g){
		KWTManager m=getKWTManager();
		if(m==null)return;
		g.pushViewPort();
		g.kglGetMatrix(2982, scratchMatrix.e);
		scratchRect.set(x,y,w,h).transform(scratchMatrix);
		if(scratchRect.h<0){
			scratchRect.h*=-1;
			scratchRect.y-=scratchRect.h;
		}
		g.kglViewport((int)scratchRect.x,(int)g.kwth-(int)(scratchRect.y+scratchRect.h),(int)scratchRect.w,(int)scratchRect.h);
		g.kglMatrixMode(5889);
		g.kglLoadIdentity();
		g.kglPerspective(fovy, aspect, zNear, zFar);
		g.kglMatrixMode(5888);
		g.kglLoadIdentity();
	}
	
	public void setOrtho(KWTGraphics g){
		g.popViewPort();
	}
	
	/**
	 * Turning buffering on allocates a texture of the current bounds size and registers it;
	 * turning it off disposes the texture and drops it. Either change requests a repaint.
	 */
	public void setBuffered(boolean b){
		if(buffered==b)return;
		buffered=b;
		if(b){
			buffer=new MutableTexture((int)bnd.w,(int)bnd.h);
			GLRegistry.register(buffer);
		}else{
			buffer.dispose();
			buffer=null;
		}
		repaint();
	}

	public boolean getBuffered(){
		return buffered;
	}

	public MutableTexture getBuffer(){
		return buffer;
	}
	
	/**
	 * Only on gaining focus does the manager learn whether this component uses input methods;
	 * losing focus leaves them as they are.
	 */
	protected void setFocused(boolean b){
		focused=b;
		KWTManager km=getKWTManager();
		if(km!=null){
			if(focused){
				km.enableInputMethods(inputMethodEnabled);
			}
		}
	}

	/**
	 * While the manager's front layer is enabled, focus moves only to components inside the front
	 * entry.
	 */
	public void requestFocus(){
		KWTManager km=getKWTManager();
		if(km!=null){
			if(!km.isFrontEnabled() || km.containsFront(getEntry())){
				km.changeKeyEventFocus(this);
			}
		}
	}

	public void requestDrag(){
		KWTManager km=getKWTManager();
		if(km!=null){
			km.changeDragComponent(this);
		}
	}

	public boolean isFocused(){
		return focused;
	}

	public boolean containsFocused(){
		return focused;
	}

	public Component getFocusedChild(){
		return focused?this:null;
	}

	/**
	 * Maps the local point to root space with the shared scratch matrix under PAINT_LOCK, then
	 * hands the global point to the manager.
	 */
	public void setCursorPos(float x,float y){
		KWTManager km=getKWTManager();
		if(km!=null){
			synchronized (KWTManager.PAINT_LOCK) {
				getGlobalMatrix(scratchKWTMatrix.init());
				float gx=scratchKWTMatrix.e1*x+scratchKWTMatrix.e3*y+scratchKWTMatrix.e5;
				float gy=scratchKWTMatrix.e2*x+scratchKWTMatrix.e4*y+scratchKWTMatrix.e6;
				km.setCursorPos(gx,gy);
			}
		}
	}
	
	/**
	 * Listener fields hold a multicaster chain, null when empty, and add and remove are
	 * synchronized on this component.
	 */
	public synchronized void addKeyListener(KeyListener l){
		keylistener=EventMulticaster.add(keylistener, l);
	}
	
	public synchronized void removeKeyListener(KeyListener l){
		keylistener=EventMulticaster.remove(keylistener, l);
	}
	
	public synchronized void addFocusListener(FocusListener l){
		focuslistener=EventMulticaster.add(focuslistener, l);
	}
	
	public synchronized void removeFocusListener(FocusListener l){
		focuslistener=EventMulticaster.remove(focuslistener, l);
	}
	
	public synchronized void addMouseListener(MouseListener l){
		mouselistener=EventMulticaster.add(mouselistener, l);
	}
	
	public synchronized void removeMouseListener(MouseListener l){
		mouselistener=EventMulticaster.remove(mouselistener, l);
	}
	
	public synchronized void addModalMouseListener(ModalMouseListener l){
		modalmouselistener=EventMulticaster.add(modalmouselistener, l);
	}
	
	public synchronized void removeModalMouseListener(ModalMouseListener l){
		modalmouselistener=EventMulticaster.remove(modalmouselistener, l);
	}
	
	public synchronized void addInputMethodListener(InputMethodListener l){
		inputmethodlistener=EventMulticaster.add(inputmethodlistener, l);
	}
	
	public synchronized void removeInputMethodListener(InputMethodListener l){
		inputmethodlistener=EventMulticaster.remove(inputmethodlistener, l);
	}
	
	public synchronized void addActionListener(ActionListener l) {
		actionlistener=EventMulticaster.add(actionlistener, l);
	}
	
	public synchronized void removeActionListener(ActionListener l) {
		actionlistener=EventMulticaster.remove(actionlistener, l);
	}

	public synchronized void addItemListener(ItemListener l) {
		itemlistener=EventMulticaster.add(itemlistener, l);
	}
	
	public synchronized void removeItemListener(ItemListener l) {
		itemlistener=EventMulticaster.remove(itemlistener, l);
	}
	
	public synchronized void addTextListener(TextListener l) {
		textlistener=EventMulticaster.add(textlistener, l);
	}
	
	public synchronized void removeTextListener(TextListener l) {
		textlistener=EventMulticaster.remove(textlistener, l);
	}
	
	public synchronized void addAdjustmentListener(AdjustmentListener l){
		adjustmentlistener=EventMulticaster.add(adjustmentlistener, l);
	}

	public synchronized void removeAdjustmentListener(AdjustmentListener l){
		adjustmentlistener=EventMulticaster.remove(adjustmentlistener, l);
	}

	public synchronized void addDropTargetListener(DropTargetListener l){
		droptargetlistener=EventMulticaster.add(droptargetlistener, l);
	}

	public synchronized void removeDropTargetListener(DropTargetListener l){
		droptargetlistener=EventMulticaster.remove(droptargetlistener, l);
	}
	
	/**
	 * Handles the event locally when visible and enabled, and otherwise bubbles it to the owner. A
	 * modal component stops bubbling. Mouse coordinates are rewritten in place through mat into
	 * the owner's space, truncated to int, so the event keeps the owner's coordinates afterwards.
	 */
	public boolean postEvent(Event e) {
		if(visible && isEnabled()){
			if(processEvent(e))return true;
		}
		if(modal)return false;

		if(myentry!=null){
			if (e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) e;
				float tx = mat.e1 * me.getX() + mat.e3 * me.getY() + mat.e5;
				float ty = mat.e2 * me.getX() + mat.e4 * me.getY() + mat.e6;
				me.reset(me.getID(), me.getModifiers(), (int) tx, (int) ty, me
						.getClickCount(), me.isPopupTrigger(), me
						.getWheelRotation());
			}
			if(myentry.getOwner()!=null && myentry.getOwner().postEvent(e))return true;
		}
		return false;
	}

	/**
	 * Mouse events are dispatched only while mouse access is on; focus events reach their
	 * listeners but always report false, so they keep bubbling.
	 */
	protected boolean processEvent(Event e){
		if(e instanceof MouseEvent && mouseenable){
			return processMouseEvent((MouseEvent)e);
		}else if(e instanceof KeyEvent){
			return processKeyEvent((KeyEvent)e);
		}else if(e instanceof InputMethodEvent){
			return processInputMethodEvent((InputMethodEvent)e);
		}else if(e instanceof ActionEvent){
			return processActionEvent((ActionEvent)e);
		}else if(e instanceof TextEvent){
			return processTextEvent((TextEvent)e);
		}else if(e instanceof AdjustmentEvent){
			return processAdjustmentEvent((AdjustmentEvent)e);
		}else if(e instanceof ItemEvent){
			return processItemEvent((ItemEvent)e);
		}else if(e instanceof DropTargetEvent){
			return processDropTargetEvent((DropTargetEvent)e);
		}else if(e instanceof FocusEvent){
			processFocusEvent((FocusEvent)e);
		}
		return false;
	}

	/**
	 * Tab focus rotation happens only for key-pressed events whose source is this component and
	 * that no listener consumed, so ancestors that see the same event as it bubbles do not rotate
	 * again.
	 */
	protected boolean processKeyEvent(KeyEvent e){
		switch(e.getID()){
		case 400:	// key typed
			if(keylistener!=null)keylistener.keyTyped(e);
			break;
		case 401:	// key pressed
			if(keylistener!=null)keylistener.keyPressed(e);
			if(e.getSource()==this){
				// 9: tab key
				if(e.getKeyCode()==9){
					if(!e.isConsumed())rotateFocus();
				}
			}
			break;
		case 402:	// key released
			if(keylistener!=null)keylistener.keyReleased(e);
			break;
		}
		return e.isConsumed();
	}

	public void keyTyped(KeyEvent e){
	}

	public void keyPressed(KeyEvent e){
	}
	
	public void keyReleased(KeyEvent e){
	}

	protected boolean processMouseEvent(MouseEvent e){
		switch(e.getID()){
		case 500:	// clicked
			if(mouselistener!=null)mouselistener.mouseClicked(e);
			break;
		case 501:	// pressed
			if(mouselistener!=null)mouselistener.mousePressed(e);
			break;
		case 502:	// released
			if(mouselistener!=null)mouselistener.mouseReleased(e);
			break;			
		case 503:	// moved
			if(mouselistener!=null)mouselistener.mouseMoved(e);
			break;
		case 504:	// dragged
			if(mouselistener!=null)mouselistener.mouseDragged(e);
			break;
		case 505:	// wheel
			if(mouselistener!=null)mouselistener.mouseWheelMoved(e);
			break;
		case 506:	// entered
			if(mouselistener!=null)mouselistener.mouseEntered(e);
			break;
		case 507:	// exited
			if(mouselistener!=null)mouselistener.mouseExited(e);
			break;
		case 16384:	// clicked (modal)
			if(modalmouselistener!=null)modalmouselistener.mouseClickedModal(e);
			break;
		case 16385:	// pressed (modal)
			if(modalmouselistener!=null)modalmouselistener.mousePressedModal(e);
			break;
		case 16386:	// released (modal)
			if(modalmouselistener!=null)modalmouselistener.mouseReleasedModal(e);
			break;			
		case 16387:	// moved (modal)
			if(modalmouselistener!=null)modalmouselistener.mouseMovedModal(e);
			break;
		case 16388:	// dragged (modal)
			if(modalmouselistener!=null)modalmouselistener.mouseDraggedModal(e);
			break;
		case 16389:	// wheel (modal)
			if(modalmouselistener!=null)modalmouselistener.mouseWheelMovedModal(e);
			break;
		}
		return e.isConsumed();
	}

	public void mouseClicked(MouseEvent e){
	}
	
	public void mousePressed(MouseEvent e){
	}

	public void mouseReleased(MouseEvent e){
	}
	
	public void mouseWheelMoved(MouseEvent e){
	}
	
	public void mouseMoved(MouseEvent e){
	}

	public void mouseDragged(MouseEvent e){
	}

	public void mouseEntered(MouseEvent e){
	}
	
	public void mouseExited(MouseEvent e){
	}

	public void mouseClickedModal(MouseEvent e){}
	
	public void mousePressedModal(MouseEvent e){}

	public void mouseReleasedModal(MouseEvent e){}
	
	public void mouseWheelMovedModal(MouseEvent e){}

	public void mouseMovedModal(MouseEvent e){}
	
	public void mouseDraggedModal(MouseEvent e){}
	
	protected boolean processInputMethodEvent(InputMethodEvent e){
		switch(e.getID()){
		case 1100:	// input method text changed
			if(inputmethodlistener!=null)inputmethodlistener.textChanged(e);
			break;
		}
		return e.isConsumed();
	}

	public void textChanged(InputMethodEvent e){
	}

	/**
	 * Minimum milliseconds between delivered actions; 0 disables throttling.
	 */
	public int actioninterval=0;
	long actionchecktime=0;

	/**
	 * With actioninterval 500, an action at time 1000 is delivered and sets the next allowed time
	 * to 1500; one at 1200 is dropped without reaching listeners, and one at 1600 is delivered and
	 * moves the limit to 2100.
	 */
	protected boolean processActionEvent(ActionEvent e){
		switch(e.getID()){
		case 33024:	// action performed
			if(actioninterval!=0){
				if(actionchecktime>System.currentTimeMillis()){
					break;		// still inside the interval since the last action
				}
				actionchecktime=System.currentTimeMillis()+actioninterval;
			}
			if(actionlistener!=null)actionlistener.actionPerformed(e);
			break;
		}
		return e.isConsumed();
	}

	public void actionPerformed(ActionEvent e){
	}

	protected boolean processItemEvent(ItemEvent e){
		switch(e.getID()){
		case 12580:	// item state changed
			if(itemlistener!=null)itemlistener.itemStateChanged(e);
			break;
		}
		return e.isConsumed();
	}

	public void itemStateChanged(ItemEvent e){
	}

	protected boolean processTextEvent(TextEvent e){
		switch(e.getID()){
		case 532736:	// text value changed
			if(textlistener!=null)textlistener.textValueChanged(e);
			break;
		}
		return e.isConsumed();
	}

	public void textValueChanged(TextEvent e){
	}

	protected boolean processAdjustmentEvent(AdjustmentEvent e){
		switch(e.getID()){
		case 64528:	// adjustment value changed
			if(adjustmentlistener!=null)adjustmentlistener.adjustmentValueChanged(e);
			break;
		}
		return e.isConsumed();
	}

	public void adjustmentValueChanged(AdjustmentEvent e){
	}

	protected boolean processDropTargetEvent(DropTargetEvent e){
		switch(e.getID()){
		case 3000:	// drag enter
			if(droptargetlistener!=null)droptargetlistener.dragEnter(e);
			break;
		case 3001:	// drag exit
			if(droptargetlistener!=null)droptargetlistener.dragExit(e);
			break;
		case 3002:	// drag over
			if(droptargetlistener!=null)droptargetlistener.dragOver(e);
			break;
		case 3003:	// drop
			if(droptargetlistener!=null)droptargetlistener.drop(e);
			break;
		case 3004:	// drop action changed
			if(droptargetlistener!=null)droptargetlistener.dropActionChanged(e);
			break;
		}
		return e.isConsumed();
	}

	public void dragEnter(DropTargetEvent e){
	}

	public void dragOver(DropTargetEvent e){
	}
	
	public void dragExit(DropTargetEvent e){
	}

	public void drop(DropTargetEvent e){
	}

	public void dropActionChanged(DropTargetEvent e){
	}
	
	protected boolean processFocusEvent(FocusEvent e){
		switch(e.getID()){
		case 12288:	// focus gained
			if(focuslistener!=null)focuslistener.focusGained(e);
			break;
		case 12289:	// focus lost
			if(focuslistener!=null)focuslistener.focusLost(e);
			break;
		}
		return e.isConsumed();
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}

	/**
	 * The post methods queue the event on the manager's event queue instead of dispatching
	 * directly, so listeners run later when the queue delivers it.
	 */
	protected void postAdjustmentEvent(int value,int type,int modif){
		AdjustmentEvent e=new AdjustmentEvent(this,64528,type,value,modif);
		KWTManager.getEventQueue().postEvent(e);
	}

	protected void postActionEvent(int modif) {
		postActionEvent("",modif);
	}

	protected void postActionEvent(String cmd,int modif){
		postActionEvent(cmd,modif,null);
	}

	protected void postActionEvent(String cmd,int modif,Object arg){
		ActionEvent e=new ActionEvent(33024,modif,cmd);
		e.setSource(this);
		e.setArgument(arg);
		KWTManager.getEventQueue().postEvent(e);
	}
	
	protected void postTextEvent() {
		TextEvent e=new TextEvent(532736,this);
		e.setSource(this);
		KWTManager.getEventQueue().postEvent(e);
	}

	protected void postItemEvent(Object item,int statechange) {
		ItemEvent e=new ItemEvent(this,12580,item,statechange);
		e.setSource(this);
		KWTManager.getEventQueue().postEvent(e);
	}
	
	/**
	 * True only while the manager reports this component as the one being dragged; false without a
	 * manager.
	 */
	public boolean isDraggingComponent() {
		KWTManager manager=getKWTManager();
		if(manager!=null) {
			if(manager.getDraggingComponent()==this)return true;
			return false;
		}
		return false;
	}	
	
	// Scrolling support methods.
	public void revalidate() {
		Component parent=getParent();
		if(parent!=null) {
			parent.revalidate();
		}
	}

	/**
	 * Per-instance scratch rectangle; the mapped rectangle is written into the parent's copy, so
	 * the r passed in, which may be this component's own tmpr, is not overwritten before use.
	 */
	final Rect2D tmpr=new Rect2D();
	public void scrollRectToVisible(float _x,float _y,float _w,float _h){
		scrollRectToVisible(tmpr.set(_x,_y,_w,_h));
    }

	/**
	 * Maps the rectangle through mat into the parent's space and passes it up, so a scrolling
	 * ancestor receives it in its own coordinates; at the root it does nothing.
	 */
	public void scrollRectToVisible(Rect2D r) {
		Component parent=getParent();
    	if(parent!=null) {
    		Rect2D newrect=mat.transform(parent.tmpr.set(r));
    		parent.scrollRectToVisible(newrect);
    	}
    }

	/**
	 * The returned rectangle is the shared scratchRect, so callers must copy it before anything
	 * else uses that object.
	 */
	public Rect2D getVisibleRect() {
    	KWTMatrix m=scratchKWTMatrix.set(invmat);
    	Rect2D r=scratchRect.set(0,0,bnd.w,bnd.h);
    	Rect2D clip=new Rect2D();
    	Component c=getParent();

    	// clip against each ancestor's bounds, mapped into this component's space
    	while (c!=null) {
    		// m maps the current ancestor's local space into this component's space, so the
    		// ancestor's bounds can clip r here; multiplying by that ancestor's inverse then
    		// extends m one level further out.
    		m.transform(clip.set(0,0,c.bnd.w,c.bnd.h));
    		r.clip(clip);

    		m.mult(c.invmat);
    		c=c.getParent();
    	}
		return r;
    }
	
	Object tabgroup=null;

	public final static Object DEFAULT_TAB_GROUP="tabgroup";

	public void setTabGroup(Object o){
		tabgroup=o;
	}
	
	/**
	 * Climbs the ancestors, asking each one for the next tab stop after the current child's index;
	 * when none is found, it wraps to the first stop of the modal parent or, failing that, the
	 * root. Landing back on this component counts as no move. The chosen component gets focus, a
	 * sound, and, if it is a TextInput, a cursor at the end of its text.
	 */
	protected Component rotateFocus(){
		if(tabgroup==null)return null;
		Component c=this;
		int i;
		Container p;
		Component next=null;
		for(p=getParent();p!=null;p=p.getParent()){
			i=p.cindexOf((Container.ComponentEntry)c.myentry)+1;
			next=p.getNextTab(i,tabgroup);
			if(next!=null)break;
			c=p;
		}
		if(next==null){
			Container root=(Container)getModalParent();
			if(root==null)root=(Container)getRootContainer();
			if(root!=null){
				next=root.getNextTab(-1,tabgroup);
			}
		}
		if(next==this)next=null;
		if(next!=null){
			next.requestFocus();
			next.playSound(1035);
			if(next instanceof TextInput){
				((TextInput)next).setCursorIndex(((TextInput)next).getText().length());
			}
		}
		return next;
	}
	
	/**
	 * A leaf answers with itself when it is in the same tab group, visible and enabled; the index
	 * is ignored here.
	 */
	public Component getNextTab(int ci, Object tabg){
		return (tabgroup!=null && isVisible() && isEnabled() && tabgroup.equals(tabg))?this:null;
	}
		
	public DragSource getDragSource(){
		return dragsource;
	}
	
	public void setDragSource(DragSource s){
		dragsource=s;
	}
	
	public DropTarget getDropTarget(){
		return droptarget;
	}

	public void setDropTarget(DropTarget t){
		droptarget=t;
	}
	
	/**
	 * Offsets the bounds by the grab point, so the point grabbed ends up at the origin; grabbing
	 * at (10,5) on a 100x40 component gives (-10,-5,100,40).
	 */
	public Rect2D getDragSourceBounds(float x, float y, Rect2D r){
		return r.set(-x,-y,bnd.w,bnd.h);
	}

	public void paintDragSource(KWTGraphics g){
		paint(g);
	}
	
	/**
	 * Releases the buffer texture from the GL registry when the object is finalized.
	 */
	protected final void finalize(){
		if(buffer!=null)GLRegistry.release(buffer);
	}
	
	Object helpval=null;
	ArrayList helpfactories;
	/**
	 * -1 in either offset means unset, and getHelpOffset then uses its default.
	 */
	float helpx=-1;
	float helpy=-1;
	float adjusty=0;
	boolean selfcreate=false;
	
	public void setHelpValue(Object o){
		helpval=o;
	}
	
	public void setHelpOffset(float x,float y){
		helpx=x;
		helpy=y;
	}
	
	public Object getHelpValue(float x,float y){
		return helpval;
	}
	
	public boolean getSelfCreateHelp(){
		return selfcreate;
	}
	
	public void setSelfCreateHelp(boolean b){
		selfcreate=b;
	}
	
	/**
	 * Asks factories newest first and returns the first non-null result, or null when none
	 * produces one.
	 */
	public Component createHelp(Object o){
		if(helpfactories!=null){
			Component h;
			for(int l=helpfactories.size()-1;l>=0;l--){
				HelpFactory f=(HelpFactory)helpfactories.get(l);
				h=f.createHelp(o);
				if(h!=null)return h;
			}
			return null;
		}
		return null;
	}

	/**
	 * Without an explicit offset, help is anchored at the horizontal centre 2 units above the
	 * bottom edge; a 100x20 component gives (50,18).
	 */
	public Vector2D getHelpOffset(Vector2D v){
		if(helpx!=-1 && helpy!=-1){
			v.set(helpx,helpy);
		}else{
			v.set(bnd.w*0.5f,bnd.h-2);
		}
		return v;
	}
	
	/**
	 * Negative adjustments are clamped to 0.
	 */
	public void setHelpAdjustY(float y){
		if(y<0)y=0;
		adjusty=y;
	}
	
	public float getHelpAdjustY(){
		return adjusty;
	}
	
	public void addHelpFactory(HelpFactory f){
		if(helpfactories==null)helpfactories=new ArrayList();
		helpfactories.add(f);
	}
	
	public boolean isMousePressed(){
		KWTManager m=getKWTManager();
		return m==null?false:(m.getDraggingComponent()==this);
	}
	
	public boolean isMouseEntered(){
		KWTManager m=getKWTManager();
		return m==null?false:(m.getMouseTarget()==this);
	}

	public Vector2D getMousePosition(Vector2D out){
		KWTManager m=getKWTManager();
		return m==null?out.set(-1,-1):m.getMousePosition(this,out);
	}
	
	public boolean isDraggingSource(){
		KWTManager m=getKWTManager();
		return m==null?false:(m.dragsource==this);
	}
	
	/**
	 * Creates a new Sound from the library's source on each call and returns whether play started,
	 * or false when the name or sound is not found.
	 */
	public boolean playSound(String s){
		return playSound(s,1,1);
	}
	
	public boolean playSound(String s,float vol,float pitch){
		Library lib=getLibrary();
		SoundSource ss=lib.getSound(s);
		if(ss!=null){
			raldelin.app.Sound snd=ss.createSound();
			if(snd!=null){
				snd.setParamf(1000, vol);	// gain
				snd.setParamf(1002, pitch);	// pitch
				return snd.play(false);
			}
		}
		return false;
	}
	
	/**
	 * Negative ids are rejected without a lookup.
	 */
	public boolean playSound(int sid){
		if(sid<0)return false;
		raldelin.app.Sound s=SoundManager.getSound(sid);
		if(s!=null){
			return s.play(false);
		}else return false;
	}
	
	/**
	 * Returns the nearest component, starting with this one, whose CreatorInfo is marked kwtbase;
	 * the root itself is not checked and is the fallback.
	 */
	Component getKWTBase(){
		Component root=getRootContainer();
		Component c;
		for(c=this;c!=root;c=c.getParent()){
			CreatorInfo cinfo=c.getCreatorInfo();
			if(cinfo!=null){
				if(cinfo.kwtbase)return c;
			}
		}
		return c;
	}
	
	/**
	 * Set by whatever builds the component; getLibrary and getKWTBase read it.
	 */
	CreatorInfo creator;
	
	public void setCreatorInfo(CreatorInfo i){
		creator=i;
	}
	
	public CreatorInfo getCreatorInfo(){
		return creator;
	}
	
	public static class CreatorInfo{
		int madeFrom=0;
		String symbol;
		String classname;
		Library library;
		boolean kwtbase=false;
		
		public CreatorInfo(int f, String sym, String cls, Library lib){
			this(f,sym,cls,lib,false);
		}
		
		public CreatorInfo(int f, String sym, String cls, Library lib, boolean kwtbase){
			madeFrom=f;
			symbol=sym;
			classname=cls;
			library=lib;
			this.kwtbase=kwtbase;
		}
		
		public int getMadeFrom(){
			return madeFrom;
		}
		
		public void setModeFrom(int f){
			madeFrom=f;
		}
		
		public String getClassName(){
			return classname;
		}
		
		public void setClassName(String classname) {
			this.classname = classname;
		}
		
		public String getSymbol(){
			return symbol;
		}
		
		public void setSymbol(String sym){
			symbol=sym;
		}
		
		public Library getLibrary(){
			return library;
		}
	}
	
	private int cposx = 0;
	private int cposy = 0;
	
	/**
	 * Stores a local offset that getControlPos maps into root space.
	 */
	public void setControlPosOffset (int x, int y)
	{
		cposx = x;
		cposy = y;
	}
	
	protected void getControlComponents(ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm)
	{}
	
	public boolean isControllerTarget()
	{
		return false;
	}
	
	/**
	 * Returns whatever the parent answers for the child; with no parent the answer is false, and
	 * this base class ignores its own isControllerTarget().
	 */
	public boolean isControllerTarget(Component child)
	{
		Component parent = getParent();
		boolean pb = false;
		if(parent != null)
		{
			pb = getParent().isControllerTarget(child);
		}
		if(pb == false)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Re-initializes tmpm to identity before building the global matrix, so callers may pass any
	 * scratch matrix.
	 */
	public Vector2D getControlPos(Vector2D result, KWTMatrix tmpm)
	{
		return result
			.set(cposx, cposy)
			.transform(getGlobalMatrix(tmpm.init()));
	}
	
	public Component getCurrentControlComponent(int check)
	{
		return null;
	}
	
	public boolean controlLAxis()
	{
		return false;
	}
	
	public void controlRAxis(float xaxis, float yaxis)
	{}
	
	public void controlB2()
	{}
	
	public void controlL1()
	{}
	
	public void controlR1()
	{}
	
}
