/*
 * Provides the interactive editing surface laid over a canvas container. Mouse and key events go
 * first to the current Tool, then to the forward component or the canvas. The inner Selected class
 * keeps the ordered selection of the edited container's children and turns drags, arrow keys and
 * parameter edits into new positions, motion key frames and undo steps. The view maps canvas
 * coordinates to the screen through topx, topy and scale, while toLocal and toGlobal walk parent
 * matrices between the canvas and nested containers. State shared across the class includes target
 * with the targets/framenos stacks for nested panel editing, frameNo for every key and undo
 * operation, undobuf, the static clipList and layerdata; documents load from and save to .kwt or
 * .cnt files.
 */
package tool.builder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerAccessorForBuilder;
import raldelin.kwt.ContainerChild;
import raldelin.kwt.ContainerData;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.kwt.Library;
import raldelin.kwt.Motion;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Place;
import raldelin.kwt.Rectangle;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.Updatable;
import raldelin.kwt.UpdatableUtil;
import raldelin.kwt.VectorFigure;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.OptionDialog;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.util.RaldelinUtil;

import tool.builder.layer.LayerData;
import tool.builder.tool.FigureTool;
import tool.builder.tool.LensTool;
import tool.builder.tool.MenuTool;
import tool.builder.tool.ScrollTool;
import tool.builder.tool.SelectTool;
import tool.builder.tool.TextTool;
import tool.builder.tool.Tool;
import tool.builder.ui.FileSelectDialog;
import tool.builder.ui.RectInputDialog;
import tool.builder.ui.TextInputDialog;
import tool.builder.undo.OP_AddData;
import tool.builder.undo.OP_DelData;
import tool.builder.undo.OP_SetBound;
import tool.builder.undo.OP_SetData;
import tool.builder.undo.OP_SetMadeFrom;
import tool.builder.undo.OP_SetMethod;
import tool.builder.undo.Operation;
import tool.builder.undo.UndoBuffer;

/**
 * Acts as a DropTarget only by delegation: acceptDrop asks the forward component, and setForward
 * registers the sheet as drop target only when forward is itself a DropTarget.
 */
public class LayoutingSheet extends Container implements DropTarget
{
    /**
     * Spacing handed to Selected.setAutoGrid while snapping is on; with 8, gridRestrict rounds
     * coordinates to multiples of 8.
     */
    public static final int DEFAULT_SNAP_TO_GRID_SPACING = 8;
    
    /**
     * Looked up by name from the global library in the constructor; getCursor returns one of them
     * according to which tool is current.
     */
    KWTCursor crossCursor;
    KWTCursor ibeamCursor;
    KWTCursor loupeCursor;
    KWTCursor scrollCursor;    
    
    // アクションの種類
    public static final int  ModeStart          = 801;
    /**
     * Select shares 801 with ModeStart and Magnifier shares 813 with ModeEnd, so the tool codes
     * run from 801 to 813 inclusive.
     */
    public static final int  Select             = 801;
    public static final int  ChoiceMenu         = 802;	
    public static final int  Text               = 803;	
    public static final int  FrameCircle        = 804;
    public static final int  FrameRectangle     = 805;
    public static final int  FrameCRectangle    = 806;
    public static final int  FillCircle         = 807;
    public static final int  FillRectangle      = 808;
    public static final int  FillCRectangle     = 809;
    public static final int  DrawPolygon        = 810;	
    public static final int  DrawLines          = 811;
    public static final int  PanScroll          = 812;
    public static final int  Magnifier          = 813;
    public static final int  ModeEnd            = 813;
	
	/**
	 * Each tool is built with this sheet, so tools can reach the selection, view transform and
	 * undo buffer through it.
	 */
	public Tool selectTool;
    public Tool menuTool;	
	public Tool figureTool;
	public Tool textTool;
    public Tool scrollTool;
	public Tool lensTool;
	
	
	/**
	 * Receives every event first through doProc in processEvent; only events it leaves unhandled
	 * go on to forward or the canvas.
	 */
	public Tool currTool;
	
	/**
	 * Last code passed to selectToolInternal; starts at 0, so the first selectTool call in the
	 * constructor always counts as a change.
	 */
	private int mode;
		
	
	
	/**
	 * Cleared while the method editor or the file dialog is open and set again afterwards.
	 */
	boolean needfocus = true;
	/**
	 * Filename and format are updated on successful load and save and handed to updateFileInfo and
	 * to the save dialogs.
	 */
	FileInfo fileinfo = new FileInfo();
	/**
	 * Dirty flag: set by setDirty after edits, cleared after load, save and newDocument; load and
	 * new prompt for a save while it is set.
	 */
	boolean notSaved = false;
	public boolean shift = false;
	
	/**
	 * Holds the selection together with undo recording, clipboard handling and nested panel
	 * editing.
	 */
	public  Selected selected;
	
    /**
     * canvas is the root container being edited; target is the container whose children are
     * hit-tested and selected, equal to canvas except while a nested panel is open.
     */
    public ContainerCanvas.Target canvas;
	public  Container target;
	
	/**
	 * Records target at the last copy or cut, so pasteCopyObjectToEnvClass can convert clipped
	 * positions when pasting into another container.
	 */
	public Container copyTarget;
	
	/**
	 * Filled lazily from getParent() just before a dialog or message box is added to it.
	 */
	public Container parent = null;
	/**
	 * Receives events the current tool leaves unhandled and is repainted together with the sheet
	 * in want_repaint.
	 */
	protected Component forward = null;
	
	/**
	 * Stroke used by drawInvisibleObject to outline children that are not visible.
	 */
	Stroke invisibleStroke;
	KWTColor invisibleColor;

    private boolean snapToGrid = false;
    private int snapToGridSpacing = DEFAULT_SNAP_TO_GRID_SPACING;
	
	/**
	 * topx and topy are the canvas point shown at the view's top-left, scale the zoom; a canvas x
	 * maps to (x - topx) * scale on screen, so with topx 100 and scale 2, canvas x 150 appears at
	 * 100.
	 */
	float topx = 0.0f;
	float topy = 0.0f;
	float scale = 1.0f;
	
	/**
	 * True while Ctrl is held (key code 17); it makes selectObjectAt toggle membership and makes
	 * arrow keys do nothing.
	 */
	boolean b_ctrlkey = false;
	
	/**
	 * Layer list used for lock and visibility checks; each layer name carries a two-character
	 * state prefix written by updateLayerList and parsed by setLayer.
	 */
	public LayerData layerdata = new LayerData();
	/**
	 * Static, so the clipboard is shared by every sheet in the process; each new Selected replaces
	 * it with an empty list.
	 */
	private static ArrayList clipList;
	
	/**
	 * Layer key stamped on newly placed components and figures; updateLayerList(cdata) and
	 * editPanel change it.
	 */
	private int selectlayerid = 1;
	
	FigureKeeper figureKeeper = new FigureKeeper();

	/**
	 * An undo step is built by clearOperations, then addUndoOperation/addRedoOperation, then
	 * store; 100 is passed as the buffer's capacity argument.
	 */
	public UndoBuffer undobuf = new UndoBuffer(100);
	
    public BuilderEnvelope env;
	
	/**
	 * Tools and currTool are set before selectTool(Select) runs, because that call sees mode 0
	 * differ from Select and invokes currTool.epilogue().
	 */
	public LayoutingSheet(ContainerCanvas.Target canvas)
	{
		this.canvas = canvas;
		target = canvas;
		
		// Without a canvas the sheet keeps its default rectangle; with one it takes the canvas's
		// preferred size at origin 0,0.
		if(canvas != null)
		{	
			Vector2D v2 = new Vector2D();
			canvas.getPreferredSize(v2);
			setRect(0.0f, 0.0f, v2.x, v2.y);
		}
		
		invisibleStroke = new Stroke(1, new KWTColor(100, 100, 255),1.0f, 0.0f);
		invisibleColor = new KWTColor(100, 100, 255);
		
		selectTool = new SelectTool(this);
        menuTool = new MenuTool(this);		
		figureTool = new FigureTool(this);
		textTool = new TextTool(this);
        scrollTool = new ScrollTool(this);
        lensTool = new LensTool(this);
		
		currTool = selectTool;
		
		selected = new Selected();
		
		selectTool(Select);
		
		Library lib = KWTManager.getLibrary();
		crossCursor = lib.getCursor("cross");
		ibeamCursor = lib.getCursor("ibeam");
		loupeCursor = lib.getCursor("loupe");		
		scrollCursor = lib.getCursor("panscroll");
		
		env = new BuilderEnvelope(this);
				
		// Registers the sheet as its own key listener so keyPressed and keyReleased receive key
		// events.
		addKeyListener(this);
	}
	
	/** 表示位置情報を用いて、図形の指定座標系上の点を計算する */
	public Vector2D getCanvasLocation(float x, float y, Vector2D out)
	{
		// Inverse of the paint transform, truncated toward zero: with scale 2 and topx 10, display
		// x 35 gives 35 / 2 + 10 = 27.5, stored as 27.
		return out.set((int)(x / scale + topx),
				           (int)(y / scale + topy));
	}
	
	/** 指定座標系上における点をモニター描画用のピクセル座標に変換する */
	public Vector2D getDisplayLocation(float x, float y, Vector2D out)
	{
		// Truncates like getCanvasLocation, so a round trip can lose up to one unit.
		return out.set((int)((x - topx) * scale),
		(int)((y - topy) * scale));
	}
	
	/** 表示倍率を変更する。表示領域の中心位置が固定される */
	public void changeMagnification_Rcv(float mag)
	{	 
		// Half of the sheet's width and height, the view centre in display pixels; the canvas
		// point under it stays under it after the zoom.
		float gmx = bnd.w * 0.5f;
		float gmy = bnd.h * 0.5f;
		
		Vector2D loc = getCanvasLocation(gmx, gmy, new Vector2D());
		
		// loc must be taken before setMagnification changes scale. With a 400x300 sheet, top 0,0
		// and scale 1, the centre is canvas (200,150); zooming to 2 gives top (100,75), and
		// (200,150) still displays at (200,150).
		float tx = loc.x - gmx / mag;
		float ty = loc.y - gmy / mag;
		
		setMagnification(mag);
		setShowPoint(tx, ty);
		
		want_repaint();
	}
	
	/** 表示倍率のみを変更する */
	public void varyMagnification(float mag)
	{
	  // Unlike changeMagnification_Rcv, the top-left canvas point stays fixed and no repaint is
	  // requested.
	  setMagnification(mag);
	}
	
	public void setMagnification(float mag)
	{
		scale = mag;

        // Both bound strokes are divided by the zoom because paint scales everything by scale, so
        // they keep a 2-pixel screen width; at scale 4 the stroke width is 0.5.
        boundStroke_i.setWidth(2.0f / scale); 
        boundStroke_o.setWidth(2.0f / scale);
	}
	
	public void setShowPoint(float showX, float showY)
	{
		topx = showX;
		topy = showY;
	}
	
	public float getMagnification(){ return scale; }
	
	public Vector2D getShowPoint(Vector2D out)
	{
		return out.set(topx, topy);
	}
	
	public void setForward( Component forward )
	{
		this.forward = forward;
		// The instanceof test alone already fails for null; only a forward component that can
		// accept drops makes the sheet a drop target.
		if(forward != null && forward instanceof DropTarget)
		{
			setDropTarget(this);
		}
	}
	

	/**
	 * Holds the sheet's origin transformed by its own matrix, refreshed in updateLayout;
	 * editMethod adds it to the dialog position.
	 */
	public final Vector2D pl = new Vector2D(0,0);
	
	static final float CROSS_LENGTH = 8.0f;
	
	public void updateLayout(){
		// parent is cached the first time a layout pass finds one.
		if (parent == null)
			parent = getParent();
		if ( parent != null ){
      // pl is reset to 0,0 and then transformed in place by this component's matrix.
      getMatrix().transform( pl.set(0,0) );
		}
		repaint();
	}
	
	public void updateFrame()
	{
		super.updateFrame();
		// Checked on every frame update, so once forward is set the canvas is given forward's
		// KWTManager if it still has none.
		if(ContainerAccessorForBuilder.getKWTManager(canvas) == null && forward != null)
		{
			ContainerAccessorForBuilder.setKWTManager(canvas, forward.getKWTManager() );
		}
	}
	
	/**
	 * Emits the four corners of r as one closed line loop in whatever stroke is current; no dash
	 * pattern is set here.
	 */
	void drawDashedLineRect(KWTGraphics g, Rect2D r)
	{
	  g.kglBegin(2); // ライン・ループ
    g.kglVertex2f( r.x , r.y  );
    g.kglVertex2f( r.x , r.y + r.h );
    g.kglVertex2f( r.x + r.w, r.y + r.h );
    g.kglVertex2f( r.x + r.w, r.y  );	
	  g.kglEnd();
	}
	
	/**
	 * Two diagonal segments through (x,y), each reaching crosslength along both axes, so the mark
	 * is an X 2*crosslength wide and high.
	 */
	static void drawCross(KWTGraphics g, float x, float y, float crosslength){
  	g.kglBegin( 1 ); // 線分
    g.kglVertex2f( x - crosslength, y - crosslength );
    g.kglVertex2f( x + crosslength, y + crosslength );
    
    g.kglVertex2f( x - crosslength, y + crosslength );
    g.kglVertex2f( x + crosslength, y - crosslength );
  	g.kglEnd();
	}
	
	static final KWTColor lightYellow = new KWTColor(0xdddd99ff);
	static final Fill midnightbluefill = new Fill(25, 25,112,255);
  	Rect2D invisiRect = new Rect2D();
  	/**
  	 * Vertical distance of the balloon above pos; the text figure uses the same 20 directly, so
  	 * both must change together.
  	 */
  	final float tagpos = 20.0f;
  	
  	/**
  	 * Builds new figures on every call, so each paint of a selection allocates. The box is 3 units
  	 * left of and above the text and 6 units larger: text 40 wide with font height 12 at pos
  	 * (100,100) gives a 46x18 box at (97,77).
  	 */
  	void drawBalloon(KWTGraphics g, Vector2D pos, String str){
  		Rectangle r = new Rectangle();
  		Fill f = new Fill(lightYellow);
  		Stroke s = new Stroke(1, CosmicStyle.black, 1.0f, 0.0f);
  		TextFigure textFigure = new TextFigure(str);
      textFigure.setColor(CosmicStyle.black);
      float w = textFigure.strwidth()+6;
      float h = textFigure.getFont().getHeight()+6;
      textFigure.setRect( pos.x, pos.y - 20, w, h  );
      r.set( pos.x-3, pos.y - tagpos -3, w, h, 0.0f );
      DrawingFigure df = new DrawingFigure(r);
      df.setFill(f);
      df.setOuterStroke(s);
      df.paint(g);
      textFigure.paint(g);
  	}
  	
    /**
     * Scratch objects reused for each hidden child instead of allocating per iteration.
     */
    final Vector2D invisiVec = new Vector2D();
    final Place invisiPlace = new Place();
    
	/**
	 * Outlines every child of target whose isVisible() is false, so hidden objects can still be
	 * located.
	 */
	void drawInvisibleObject(KWTGraphics g)
	{
		int num = target.getEntryCount();
		Vector2D v = invisiVec;
		Place p = invisiPlace;
		
		g.setStroke(invisibleStroke, null);
		
		for( int l=0; l<num; l++ )
		{
			Container.Entry e = target.entryAt(l);
            if(e == null) continue;
            
            ContainerChild child = e.getContainerChild();
            
            if(child == null)continue;
			
			if(!child.isVisible())
			{
                // Component bounds are param 3 relative to the Place in param 0; a figure's param
                // 0 rectangle is already positioned, so its offset is zero.
                if(child instanceof Component)
                {
                    invisiRect.set((Rect2D)child.getParam(3));
                    p.set((Place)child.getParam(0));
                }
                else
                {
                    invisiRect.set((Rect2D)child.getParam(0));
                    p.setPosition(0,0);
                }
				
				// In a nested target the offset is converted to canvas coordinates; for a figure
				// this converts 0,0 and yields the target's origin on the canvas.
				if(target != canvas)
				{
					toGlobal(target, p.x, p.y, v);
					p.x = v.x;
					p.y = v.y;
				}
				invisiRect.x += p.x;
				invisiRect.y += p.y;
				Rectangle r = new Rectangle(invisiRect.x, invisiRect.y, invisiRect.w, invisiRect.h, 2.0f ); 
								
				r.draw(g);
			}
		}
	}
	
	final Vector2D vpos = new Vector2D();    
    /**
     * Rectangle at the origin sized to the sheet or to the set bound; clearBound and setBound
     * resize it.
     */
    private final Rectangle myBound = new Rectangle();
    /**
     * Only the inner stroke is used for drawing in the shown code, but setMagnification rescales
     * both.
     */
    Stroke boundStroke_o = new Stroke(1,new KWTColor(150,150,255),2.0f,0.0f);
    Stroke boundStroke_i = new Stroke(1,new KWTColor(150,150,255),2.0f,0.0f);
    void drawMyBound( KWTGraphics g ){
        if ( myBound == null ) return;
        g.setStroke(boundStroke_i, null);
        myBound.draw(g);
        // The cross marks the negated construct-frame origin: with constructFrame at (-50,-30) it
        // is drawn at (50,30).
        float x = -constructFrame.x;
        float y = -constructFrame.y;
        drawCross( g , x , y , 8 );
    }
	
	public void paint(KWTGraphics g)
	{
		// Scaling is applied before the translation, so a canvas x lands at (x - topx) * scale,
		// matching getDisplayLocation.
		if(this.scale != 1) g.kglScale(this.scale,this.scale,1.0f);

		g.kglTranslate( -topx, -topy, 0);

        // Everything after the transform is drawn in canvas coordinates: selection frames, the
        // name balloon at the current selection and the bound outline.
        selected.draw(g);
		
        if(getSelected() != null)
        {
        	drawBalloon(g,selected.getPos(vpos),selected.getName());
        }
        
        drawMyBound(g);
    }
	
	/**
	 * Also repaints the forward component when one is set, so both surfaces refresh together.
	 */
	public void want_repaint()
	{
		repaint();
		if( this.forward != null ) forward.repaint();
	}
	
	
    public Object getSelected()
    {
        return selected.getSelected();
    }
    
    /**
     * Precondition: at least one selection, since element 0 is read before the loop. Returns the
     * union of place plus rect; A at (10,10) 20x20 and B at (25,5) 30x10 give left 10, top 5,
     * right 55, bottom 30, so (10,5,45,25).
     */
    public Rect2D getSlectionObjectRectAll() {
      float left = selected.getSelections()[0].place.x;
      float right = left + selected.getSelections()[0].rect.w;
      float top = selected.getSelections()[0].place.y;
      float buttom = top + selected.getSelections()[0].rect.h;
      SelectionObject[] sobj = selected.getSelections();
	  for (int i=1; i < sobj.length ; i++) {
      	 Place p = sobj[i].place;
      	 Rect2D r = sobj[i].rect;
      	 if (p.x < left )
      	 	left = p.x;
      	 if (p.y < top )
      	 	top = p.y;
      	 if ((p.x + r.w) > right )
      	 	right = p.x + r.w;
      	 if ((p.y + r.h) > buttom )
      	 	buttom = p.y + r.h;
      }
      Rect2D rect = new Rect2D();
      rect.set(left, top,right-left, buttom-top);
      return rect;
	}
    
    /**
     * Combines each ancestor's matrix from st's parent up to, but not including, canvas, then st's
     * own matrix, giving st-local to canvas mapping; m must start as identity, as toGlobal passes
     * m.init().
     */
    public KWTMatrix getCanvasMatrix(Component st, KWTMatrix m)
    {
		for(Component c = st.getParent();
			c != null && c != canvas; c = c.getParent())
		{
			c.getMatrix().mult(m,m);
		}
		return m.mult(st.getMatrix());
    }
    
    /**
     * Builds the reverse mapping from the inverse matrices of st and its ancestors up to the
     * canvas, used by toLocal.
     */
    public KWTMatrix getInvCanvasMatrix(Component st, KWTMatrix m)
    {
		for(Component c = st.getParent();
			c != null && c != canvas; c = c.getParent())
		{
			m.mult( c.getInvMatrix() );
		}
		return st.getInvMatrix().mult(m, m);
    }
    
    /**
     * Shared scratch: toLocal and toGlobal reuse tmat, and Selected writes results into vec, so
     * each value must be read before the next call.
     */
    final KWTMatrix tmat = new KWTMatrix();
    final Vector2D vec = new Vector2D();
    
    /**
     * Maps canvas coordinates into c's local space. When c is null, v is returned untouched and
     * mx, my are ignored.
     */
    public Vector2D toLocal(Component c, float mx, float my, Vector2D v)
    {
		KWTMatrix m = tmat;
		if(c != null)
		{
			getInvCanvasMatrix(c,m.init()).transform(v.set(mx, my));
		}
		return v;
    }

    /**
     * Maps a point from c's local space to canvas coordinates; like toLocal it leaves v untouched
     * for a null c.
     */
    public Vector2D toGlobal(Component c, float mx, float my, Vector2D v)
    {
		KWTMatrix m = tmat;
		if(c != null)
		{
			getCanvasMatrix(c,m.init()).transform(v.set(mx, my));
		}
		return v;
    }

	public void setSelectLayerID( int id )
	{
		selectlayerid = id;
	}
	
	public int getSelectLayerID()
	{
		return selectlayerid;
	}

    /*
     * SELECTED
     */

    public class Selected
	{
		/**
		 * Ordered selection; the last element is the current selection used by getSelected,
		 * getPos, resize and the undo helpers, and selectInternal keeps each object in it at most
		 * once.
		 */
		public ArrayList selectionList;
        
        ParamDesc[] pdesc = new ParamDesc[20];
        
        /**
         * Scratch rectangle for hit tests that also carries the resize result from one
         * updatePointer call into setPosition.
         */
        Rect2D bound = new Rect2D();

        /**
         * startmx and startmy hold the drag start in the parent's local coordinates; startw and
         * starth hold the size when a resize began; currMX and currMY hold the last pointer
         * position in canvas coordinates.
         */
        float startmx, startmy;
		float startw,starth;
		float currMX, currMY;
		/**
		 * Set once the pointer has moved at least one unit, or Shift toggled mid-drag; motion keys
		 * and undo steps are recorded only while it is set.
		 */
		boolean dirtydata=false;
		/**
		 * NOOP makes updatePointer ignore the pointer; MOVE is restored whenever the selection is
		 * cleared.
		 */
		public static final int NOOP   = 0;
		public static final int MOVE   = 1;
		public static final int RESIZE = 2;
		public int action;
		
		boolean shift;

        /**
         * Snap spacing for gridRestrict; 1 or less disables snapping.
         */
        float grid;
		
		/**
		 * Current timeline frame; every motion key, OP_SetData and OP_AddData is tied to it, and
		 * pushCanvas/popCanvas save and restore it.
		 */
		private float frameNo = 0.0f;
		private SheetModelListener  sheetModelListener;
		
        public Selected()
        {
			// Creating a Selected replaces the shared static clipboard, discarding anything copied
			// by another sheet.
			LayoutingSheet.clipList = new ArrayList();
            selectionList = new ArrayList();
			action = MOVE;
            shift = false;
            grid   = 1.0f;
        }

        public SheetModelListener getSelectionListener()
		{
			return sheetModelListener;
		}
		
		public void setSheetModelListener(SheetModelListener selectionListener)
		{
			this.sheetModelListener = selectionListener;
		}
        
        /**
         * Resets the sheet to an unedited state: empty selection, frame 0, the canvas as target,
         * no nested panels, zoom 1 at origin 0,0, and an empty undo history.
         */
        public void clear()
        {
			selectionList.clear();
			action = MOVE;
			frameNo = 0.0f;
			
			target = canvas;

			targets.clear();
			framenos.clear();
			varyMagnification(1);
			setShowPoint(0.0f,0.0f);
			
			undobuf.init();
			
        }

        public void setup(){
        }

		public boolean hasSelected() {
			return !selectionList.isEmpty();
		}

        public Object getSelected()
        {
            // The most recently selected object, or null when nothing is selected.
            return !selectionList.isEmpty() ?((SelectionObject)selectionList.get(selectionList.size()-1)).getObject():null ;
        }
        
        /**
         * Returns a snapshot array, so callers can iterate while the list changes.
         */
        public SelectionObject[] getSelections()
        {
            SelectionObject[]  sobjs = (SelectionObject[]) selectionList.toArray( new SelectionObject[selectionList.size()] );
            return sobjs;
        }

        public int getSelectedCount()
        {
        	return selectionList.size();
        }

		/**
		 * Requires a listener to have been set, because it is called without a null check.
		 */
		public void setEnable(){			
			sheetModelListener.sheetSelectionChanged();
			want_repaint();
		}

		/**
		 * Region is given in canvas coordinates. For a nested target only its origin is converted
		 * to local coordinates, while width and height are kept as they are.
		 */
		public void selectObjectRegion( Rect2D region )
		{
			// Runs under KWTManager.PAINT_LOCK, the lock also taken by setFrame and the
			// message-box timer.
			synchronized( KWTManager.PAINT_LOCK )
			{
				if(target != canvas)
				{
					Rect2D r = new Rect2D();
					toLocal(target, region.x, region.y, vec);
					r.x = vec.x;
					r.y = vec.y;
					r.w = region.w;
					r.h = region.h;
					region = r;
				}
				int num = target.getEntryCount();
        
		 	 	
				// Walks from the top-most entry down and adds every unlocked child lying fully
				// inside the region; an existing selection is kept, not replaced.
				for( int l=num-1; l>=0; l-- )
				{
					Container.Entry entry = target.entryAt(l);
					Object obj		= entry.getContainerChild();

					if( obj instanceof Component )
					{
						Component c = (Component)obj;

						bound.set((Rect2D)c.getParam(3));
						Place p = (Place)c.getParam(0);
						bound.x += p.x;
						bound.y += p.y;

						// ロックされていない場合、選択する
						if( region.contains(bound) && !layerdata.isLockLayer( c.getLayerKey() ) )
						{
							select( obj );
						}
					}
					else
					{

						Figure f = (Figure)obj;
						f.getRect(bound);
						if( region.contains(bound) && !layerdata.isLockLayer( f.getLayerKey() ) )
						{
							select( obj );
	   					
						}

					}
				}
	   			// Snapshots the resulting selection as the undo half of the next stored step.
	   			saveUndoParams();
			}
		}
		
        /**
         * すぐ再描画させる
         */        
        public void updateCanvas(){

        	want_repaint();
        	
        }		

        /**
         * Returns the hit's SelectionObject or null, choosing among cases by modifier keys. A
         * plain click on an unselected child clears the selection, then selects it. Ctrl-clicking
         * an unselected child adds it, Ctrl-clicking a selected one removes it and returns null.
         * Shift-clicking, or clicking an already selected child, keeps the set and refreshes every
         * start point for a group drag.
         */
        public Object selectObjectAt( float mx, float my )
        {			
            currMX = mx;
            currMY = my;

			dirtydata=false;
			
			Object ret = null;
			
			// The hit test runs in target's local space; currMX and currMY keep the canvas
			// position for later deltas.
			if(target != canvas) {
				toLocal(target, mx, my, vec);				
				mx = vec.x;
				my = vec.y;
			}
			
			int num = target.getEntryCount();			
			
			for( int l=num-1; l>=0; l-- )
			{
				Container.Entry entry = target.entryAt(l);
				Object obj		= entry.getContainerChild();
				if( obj instanceof Component )
				{
					Component c = (Component)obj;
									
					bound.set((Rect2D)c.getParam(3));
					Place p = (Place)c.getParam(0);
				
					// Component hits are tested against the param 3 rectangle after removing the
					// Place offset; figures are tested directly on their rectangle.
					if( bound.contains(mx-p.x, my-p.y) && !layerdata.isLockLayer( c.getLayerKey() ))
					{
						startmx = mx;
						startmy = my;
						ret = obj;

						break;
					}
				}
				else
				{
					Figure f = (Figure)obj;
					f.getRect(bound);
					if( bound.contains(mx, my) && !layerdata.isLockLayer( f.getLayerKey() ))
					{
						startmx = mx;
						startmy = my;
						ret = obj;

						break;
					}
				}
			}
			// shiftキーが押されておらず、選択済みでない場合
			if( !isShiftPressed() && selectionIndexOf(ret) < 0)
			{
			    // A locked hit under Ctrl is dropped; otherwise it is added here, and the select
			    // at the end moves it to the list's end without duplicating it.
			    if(b_ctrlkey && ret != null)
			    {
			        if(isLock((ContainerChild)ret))
			        {
			            ret = null;
			        }
			        else
			        {
			            select(ret);
			        }
			    }
			    else{
			        deselectInternal();
				}
			}
			else if(selectionIndexOf(ret)>-1 && b_ctrlkey)
			{
				int listno = selectionIndexOf(ret);
				selectionList.remove(listno);
				ret = null;
			}
			else if( !b_ctrlkey )
			{
				Iterator it = selectionList.iterator();
				while( it.hasNext() )
				{
					SelectionObject sel = (SelectionObject)it.next();
					sel.updateStartp();
				}
			}
			

			// The final select makes the hit the current selection and replaces ret with its
			// SelectionObject.
			if( ret != null ){
	  	   	if( isLock( (ContainerChild)ret ) )
	  	     	ret = null;
				else {
					SelectionObject sel = select(ret);
						   ret = sel;
				}
	        	 
			}

			saveUndoParams();
			
			return ret;
		}
		
		/**
		 * Clears the pending operations and adds one OP_SetData per selected object at frameNo.
		 * These become the undo side of the next step, while the redo side is added after the
		 * change by setParamRedo, saveCurrState or setPostion before store.
		 */
		void saveUndoParams()
		{
			undobuf.clearOperations();
			
			int size = selectionList.size();
			
			for(int i=0; i<size; i++)
			{
				SelectionObject so = (SelectionObject)selectionList.get(i);
				Operation op = new OP_SetData(LayoutingSheet.this, (Updatable)so.getObject(), so.getParentContainer(), frameNo);
				undobuf.addUndoOperation(op);
			}
		}
        
        /**
         * Compares by identity; null is never found and yields -1.
         */
        public int selectionIndexOf( Object o )
        {
            if( o == null ) return -1;
            
            for(int i=0; i<selectionList.size(); i++)
            {
               SelectionObject so = (SelectionObject)selectionList.get(i);
                if( so.getObject() == o )
                {
                    return i;                    
                }
            }
            return -1;
        }
		
		/**
		 * Returns the current selection's frame origin in canvas coordinates, or (0,0) with
		 * nothing selected; paint uses it to place the name balloon.
		 */
		Vector2D getPos(Vector2D v)
		{
			if(selectionList.isEmpty() == true)
			{
				v.x = 0.0f;
				v.y = 0.0f;
			}
			else
			{
				SelectionObject sel = (SelectionObject)selectionList.get(selectionList.size() - 1);
				sel.getPosOnCanvas(v);
			}
			return v;
		}
		
		/**
		 * Display name from the current selection's entry; null when it has no entry or is not a
		 * ContainerChild.
		 */
		String getName()
		{
			Object sel = getSelected();
			
			if(sel instanceof ContainerChild)
			{
			    Container.Entry ent = ((ContainerChild)sel).getEntry();
			    
			    if(ent != null)
				{
					return ent.getDisplayName();
				}
			}

			return null;
		}

		/**
		 * Handle code from SelectionObject.getResizeMode: 1 to 8 for corners and edges, 0 for
		 * none.
		 */
		private int resizeMode = 0;

		/**
		 * Only the current selection's handles are tested, in canvas coordinates, because frames
		 * are kept in global space. On a hit, start point, size and working rectangle are saved in
		 * parent-local coordinates, action becomes RESIZE and the undo snapshot is taken.
		 */
		public boolean isResizeProc( float mousex, float mousey )
		{

	  	   	if( !editable() )
	  	    	return false;
	  	    
            if( !selectionList.isEmpty() )
            {
                SelectionObject elem = (SelectionObject)selectionList.get(selectionList.size() - 1);
                if( elem.isResizeProc(mousex, mousey ) )
                {                
        			resizeMode = elem.getResizeMode( mousex, mousey ); 

					if(elem.getParentContainer() != canvas) {
						toLocal(elem.getParentContainer(), mousex, mousey, vec);
						mousex = vec.x;
						mousey = vec.y;
					}       			                   
	  				action = RESIZE;
					startmx = mousex;
					startmy = mousey;
					elem.startp.set(elem.place.x, elem.place.y);
					startw	= elem.rect.w;
					starth	= elem.rect.h;
					elem.wrect.set(elem.rect);
					saveUndoParams();
                    return true;
                }
            }
			return false;
        }
		
		/**
		 * Re-runs selectObjectAt, so one press both updates the selection and decides whether a
		 * move starts; action changes only on a hit.
		 */
		public boolean isMoveProc( float mx, float my )
		{
            Object obj = getSelected();
			obj = selectObjectAt(mx, my);

            if(obj != null)action = MOVE;

			if(obj != null && editable())
			{
				return true;
			}
			return false;
		}
       
        /**
         * Evaluates the motion for s at the current frame and refreshes all selection frames to
         * match.
         */
        public void setMotionUpdate( Updatable s, Motion motion ) {
         motion.updateFrame( s , getFrameNo() );
     	   updateOutward();
     	   anyUpdated_Snd();
        }
        
        private void updateOutward() {
      		SelectionObject[] objs = (SelectionObject[]) selectionList.toArray( new SelectionObject[selectionList.size()] );
      		for(int i=0; i<objs.length; i++ ) objs[i].updateOutward();
        }
        
        /**
         * Removes any earlier entry for o, then appends a new SelectionObject, so o becomes the
         * current selection, every frame is recomputed and the listener, if any, is told.
         */
        public SelectionObject selectInternal(Container parent, Object o )
        {
			for( int i=0; i < selectionList.size() ; i++ ){
				SelectionObject so = (SelectionObject)selectionList.get(i);
				if ( so.getObject() == o ){
					selectionList.remove(i);
					break;
				}	
			}
			
            SelectionObject ret = new SelectionObject(o, parent);
            selectionList.add(ret);
			updateOutward();
            if(sheetModelListener !=null)sheetModelListener.sheetSelectionChanged();
            return ret;
        }

		public SelectionObject select(Container parent, Object o)
		{
			SelectionObject ret = selectInternal(parent, o);
			return ret;
		}

        /**
         * Uses the current target as the parent container, so the object must be one of target's
         * children.
         */
        public SelectionObject select( Object o ){
			
			return select( target, o );
		}
		
		public void addSelectionObject(Container parent, Object o)
		{
			
		}
		
		public void removeSelectionObject(Container parent, Object o)
		{

		}
		
        /**
         * Leaves start points and undo state alone; only the list, the action and the listener are
         * touched.
         */
        public void deselectInternal()
        {
        	selectionList.clear();
            action = MOVE;
            if( sheetModelListener !=null )
            {
                sheetModelListener.sheetSelectionChanged();
            }
        }
        
        public void deselect()
    	{
    		getSelected();
    		deselectInternal();
    	}

		/**
		 * True exactly when something is selected; move and resize are refused otherwise.
		 */
		public boolean editable(){
			Object obj = getSelected();
		    if( obj == null )
		    		return false;
		    return true;
		}

		/**
		 * Reorders within target, so the selected object is expected to be a child of target.
		 */
		public void toUpper()
		{
			Object obj = getSelected();
			if( obj!=null && obj instanceof ContainerChild)
				target.toUpper( ((ContainerChild)obj).getEntry() );
		}

		public void toLower()
		{
			Object obj = getSelected();
			if( obj!=null && obj instanceof ContainerChild)
				target.toLower( ((ContainerChild)obj).getEntry() );
		}
		
		/**
		 * Treats made-from values 1 and 3 as panels, the embedded and library-panel kinds named in
		 * duplicate; a missing CreatorInfo means not a panel.
		 */
		public boolean isPanel(Component c){
			Component.CreatorInfo info = c.getCreatorInfo();
			if (info == null) return false;
			if( ( info.getMadeFrom() == 3 ) || ( info.getMadeFrom() == 1 ) )
				return true;
			else
				return false;
		}

		/**
		 * Under the paint lock, moves target to fno (and a selected component's parent as well),
		 * re-evaluates the selected object's motion at fno, stores frameNo, then refreshes frames
		 * and repaints the sheet and the canvas.
		 */
		public void setFrame(float fno)
		{
			synchronized( KWTManager.PAINT_LOCK )
			{
				Object obj = getSelected();
				if(obj instanceof Component)
				{
					Component c = (Component)obj;
	                c.getParent().skipFrameTo( fno );
                    target.skipFrameTo(fno);
	                if(c.getEntry().motion != null) {
	                	c.getEntry().motion.updateFrame( (Updatable)c, fno );
		                c.updateMatrix();
	                }
				}
				else if(obj instanceof Figure)
				{
					Figure f = (Figure)obj;
                    target.skipFrameTo(fno);
	                if(f.getEntry().motion != null) {
	                	f.getEntry().motion.updateFrame( (Updatable)f, fno );
	        		}
				}
                else
                {
                    target.skipFrameTo(fno);
                }
				frameNo = fno;
				updateOutward();
				paramUpdated_Snd();
				want_repaint();
				canvas.repaint();
			}
		}

		public float getFrameNo(){ return frameNo; }

		/**
		 * Assumes any selected child has a motion; otherwise getEntry().motion is dereferenced as
		 * null.
		 */
		public boolean onKeyFrame(){
        Object obj = getSelected();
		    if( obj instanceof ContainerChild ){
             return ((ContainerChild)obj).getEntry().motion.existFrame(frameNo);
         }
		    return false;
		}

		/**
		 * Only answers on a key frame: the motion is positioned at frameNo before asking whether
		 * pid is stored there.
		 */
		public boolean existParam(int pid){
        Object obj = getSelected();
		    if( obj instanceof ContainerChild && onKeyFrame() ){
				    Motion m = ((ContainerChild)obj).getEntry().motion;
				    m.setFrame(frameNo);
				    return m.existParam(pid);
		    }
		    return false;
		}

		/**
		 * After removing the key, the motion is evaluated again at fno so the object shows its
		 * interpolated state.
		 */
		public void removeKeyFrame(float fno)
		{
			Object obj = getSelected();
			if(obj != null && obj instanceof ContainerChild)
			{
				ContainerChild child = (ContainerChild)obj;
				child.getEntry().motion.removeKeyFrame(fno);
				child.getEntry().motion.updateFrame(child, fno);
	           	want_repaint();
			}
		}

		/**
		 * Positions the motion at fno, then setFrame moves the whole target to that frame and
		 * refreshes the display.
		 */
		public void setKeyFrame(float fno)
		{
			Object obj = getSelected();
			if(obj != null && obj instanceof ContainerChild)
			{
				((ContainerChild)obj).getEntry().motion.setFrame(fno);
				frameNo = fno;
        	setFrame(frameNo);
			}
		}

		public void setPower( float power )
		{
			Object obj = getSelected();
			if(obj != null && obj instanceof ContainerChild)
			{
				((ContainerChild)obj).getEntry().motion.setPower(power);
			}
		}

		public void setTween( boolean tween )
		{
			Object obj = getSelected();
			if(obj != null && obj instanceof ContainerChild)
			{
				((ContainerChild)obj).getEntry().motion.setTween(tween);
			}
		}

		/**
		 * Applies the value to the current selection at once. With updatemotion it also stores a
		 * key at frameNo, creating the motion when missing; with needRecord it stores an undo
		 * step.
		 */
		public void setParam(int id, Object o, boolean needRecord, boolean updatemotion)
		{
			Object obj = getSelected();
			if(obj != null)
			{
				ContainerChild child = (ContainerChild)obj;
				child.setParam(id, o);
				if(updatemotion)
				{
					Motion m = child.getEntry().motion;
					// The new-motion branch treats obj as a Component and seeds param 0 with its
					// Place before the requested parameter is added.
					if(m==null) {
						m = new Motion();
						((Component)obj).getEntry().motion = m;
						m.setFrame(frameNo);
						m.setParam(0, ( (Component)obj ).getParam( 0 ));
					}
					// Both flags are read before the write: at frame 10 with no key and param 5
					// not yet stored, both are true, so paramUpdated_Snd and motionChanged both
					// fire.
					boolean frameAdded = (!child.getEntry().motion.existFrame(frameNo));
					m.setFrame(frameNo); 
					boolean newcomer = (!m.existParam(id));
					m.setParam(id, o);
					if(newcomer) paramUpdated_Snd();
					if(frameAdded && sheetModelListener !=null)
					{
						sheetModelListener.motionChanged(); // キーフレーム数が変化していれば通知する
					}
				}
				if(needRecord) setParamRedo(id, o);
				updateOutward();
				repaint();
			}
		}
		/**
		 * Drops pid from the key at the current frame, re-evaluates the motion so the object shows
		 * the remaining keys, then records a redo operation and stores the step.
		 */
		public void removeParam( int pid )
		{
            Object obj = getSelected();
            if (obj instanceof Component) {
				Component c = (Component)obj;
                Motion m = c.getEntry().motion;
                if ( m != null ){
                    m.removeParam( pid );
                    m.updateFrame( (Updatable)c , frameNo );
                    c.updateMatrix();
                }
                updateOutward();
                want_repaint();
                saveCurrState();
            } else if (obj instanceof Figure) {
                Figure f = (Figure)obj;
                Motion m = f.getEntry().motion;
                if (m != null){
                	m.removeParam( pid );
                	m.updateFrame((Updatable)f, frameNo);
                	}
                updateOutward();
                want_repaint();
                saveCurrState();
            }
		}
		/**
		 * Additions and removals only mark the document dirty here.
		 */
		public void removed(Object ob){
			setDirty();
		}
		public void added(Object ob){
			setDirty();
		}

        
		/**
		 * Ensures the new figure has a motion keyed at frameNo with a copy of its rectangle, then
		 * stores one undo step whose undo deletes and whose redo re-adds it.
		 */
		public boolean figAdded(Object ob){
			
			Figure fig = (Figure)ob;
    		Container.Entry e = fig.getEntry();
    		                    
			if (e.motion == null) {
				e.motion = new Motion();
			}
	        e.motion.setFrame(frameNo); 
	        e.motion.setParam(0,  new Rect2D( (Rect2D)((Figure)ob).getParam( 0 ) ) );
	        
	        undobuf.clearOperations();
			Operation undoOp = new OP_DelData(LayoutingSheet.this,(Updatable)ob, target);
			undobuf.addUndoOperation(undoOp);
			
			Operation redoOp = new OP_AddData(LayoutingSheet.this,(Updatable)ob, target, frameNo);
			undobuf.addRedoOperation(redoOp);
			
			undobuf.store();

			added(ob);
	        
			return true;			
		}  
		
        /**
         * Common tail after placing an object: clear the selection, store an undo step (undo
         * removes, redo re-adds at frameNo), mark dirty, select only the new object, go back to
         * the Select tool and snapshot undo state.
         */
        public void curradded(Object ob){
        	
        	deselect();
        	
			undobuf.clearOperations();
			Operation undoOp = new OP_DelData(LayoutingSheet.this,(Updatable)ob, target);
			undobuf.addUndoOperation(undoOp);
			
			Operation redoOp = new OP_AddData(LayoutingSheet.this,(Updatable)ob, target, frameNo);
			
			undobuf.addRedoOperation(redoOp);
			
			undobuf.store();
					
			added(ob);

			selectInternal(target, ob);
	        selectTool(Select);

			saveUndoParams();
						
			requestFocus();
        }
		
        /**
         * The position is written and the matrix updated before target.add so the entry starts at
         * the right place. The key at frameNo holds a copy of the Place; on frames other than 0
         * the motion is evaluated at once.
         */
        void placeComponent(float lx, float ly, Component c )
        {
            c.p.x = lx;
     		c.p.y = ly;
     		
            c.updateMatrix();
            
            Container.Entry e = target.add( c );
                                      
            if ( e.motion == null ) {
                e.motion = new Motion();
				}
            e.motion.setFrame(frameNo); 
            e.motion.setParam(0,  new Place( (Place)c.getParam( 0 )) );                                    	
             if(frameNo!=0){
	         e.motion.updateFrame( (Updatable)c , frameNo );
	    	 c.updateMatrix();
	       }
			
			// With no layers yet, one is created and becomes the layer for new objects, so every
			// placed object has a layer key.
			if(layerdata.getLayerCount() == 0)
			{
				selectlayerid = layerdata.addLayer();
				updateLayerList();
			}
			c.setLayerKey(selectlayerid);
        }
        
        /**
         * Keeps the figure's size and moves its rectangle to (lx,ly); unlike placeComponent its
         * first key is always at frame 0, evaluated at frameNo afterwards.
         */
        void placeFigure(float lx, float ly, Figure f )
        {
        	Rect2D r = new Rect2D();
        	f.getRect( r );
        	f.setRect( lx, ly, r.w, r.h );
            Container.Entry e = target.addFigure( f );
            if ( e.motion == null ) {
                e.motion = new Motion();
				}
			e.motion.setFrame(0);
			e.motion.setParam( 0,  new Rect2D( (Rect2D)f.getParam( 0 ) ) );                                    	
            if(frameNo!=0){
	         e.motion.updateFrame( (Updatable)f , frameNo );
	       }
			
			if(layerdata.getLayerCount() == 0)
			{
				selectlayerid = layerdata.addLayer();
				updateLayerList();
			}
			f.setLayerKey(selectlayerid);
        }

        /**
         * Drop coordinates are snapped in canvas space before conversion, so inside a nested
         * target the local position can lie off the grid.
         */
        public void objDropped_Rcv(float x, float y, Object o)
        {
            x = gridRestrict( x );
            y = gridRestrict( y );

            if(target != canvas)
            {
                Vector2D newpos = new Vector2D();
                toLocal(target, x, y, newpos);
                x = newpos.x;
                y = newpos.y;
            }
			
            if(o instanceof Component)
            {
                placeComponent(x, y, (Component)o);
            }
            else if(o instanceof Figure)
            {
                placeFigure(x, y, (Figure)o);
            }
			
			curradded(o);        	

			want_repaint();
        }
        
        /** グリッドに吸着させるときに使う */
        float gridRestrict( float v ){
            if ( grid > 1.0f ) {
                v = (int)(v + grid * 0.5f);
                v = (int)(v - (v%grid));	     	
            }
            return v;
        }
	   
        void setAutoGrid( float grid ){
            this.grid = grid;
        }		

		/**
		 * True only while shiftPressed re-applies the last pointer, which forces dirtydata on even
		 * without movement.
		 */
		boolean shiftswitched = false;
		boolean shiftswitched(){ return shiftswitched; }
		
		/** SHIFTキーを押しているあいだだけONになる */
		public void shiftPressed( boolean pressed ){
      if ( shift != pressed && isDragging() ){		
      	shiftswitched = true;
      	updatePointer(currMX,currMY, false );		
      	shiftswitched = false;
      } 
      shift = pressed;
		}
		public boolean isShiftPressed(){ return shift; }

	   /**
	    * Empty hooks here; they are called after undo, redo, frame changes and parameter
	    * additions.
	    */
	   protected void anyUpdated_Snd() { 
	     // Snd : send
	   }

	   protected void paramUpdated_Snd() { 
	     // Snd : send
	   }

		/**
		 * Precondition: a non-empty selection. Adds the current selection's state as redo, stores
		 * the step, then snapshots again so the next edit's undo starts from here.
		 */
		void setParamRedo(int id, Object o){
      SelectionObject sobj = (SelectionObject)selectionList.get(selectionList.size() - 1);
      
			Object obj = sobj.getObject();
			Container objparent = sobj.getParentContainer();
			
			if(obj == null) return;

			Operation op = new OP_SetData(LayoutingSheet.this, (Updatable)obj, objparent, frameNo);
			undobuf.addRedoOperation(op);
			
			undobuf.store();
			saveUndoParams();
		}

		/**
		 * Same as setParamRedo without the new snapshot; it also needs a non-empty selection.
		 */
		public void saveCurrState(){
      SelectionObject sobj = (SelectionObject)selectionList.get(selectionList.size() - 1);
      
			Object obj = sobj.getObject();
			Container objparent = sobj.getParentContainer();
			
			if(obj == null) return;

			Operation op = new OP_SetData(LayoutingSheet.this, (Updatable)obj, objparent, frameNo);
			undobuf.addRedoOperation(op);
			
			undobuf.store();
		}
		
		/**
		 * Executes every operation of the step. If target is a nested panel that no longer has a
		 * parent, nested editing is left immediately.
		 */
		protected void doUndo()
		{
			Operation[] op = undobuf.getUndoOperations();
			
			if(op != null)
			{
				for(int l=0; l<op.length; l++)
				{
					op[l].execute();
					
					if(target != canvas && target.getParent()==null){
						doneContEdit();
					}
				}
				
				updateOutward();
				anyUpdated_Snd();
				want_repaint();
			}
		}
		
		protected void doRedo()
		{
			Operation[] op = undobuf.getRedoOperations();
			
			if(op != null)
			{
				for(int l=0; l<op.length; l++)
				{
					op[l].execute();
				}
				updateOutward();
				anyUpdated_Snd();
				want_repaint();
			}
		}
		
		boolean dragging = false;
		
		public void setDragging(boolean drag){dragging = drag;}
		boolean isDragging(){ return dragging; }
		
		
		
		/**
		 * Applies a drag given in canvas coordinates. The pointer is converted to the current
		 * selection's parent space and the delta from the start is used for every selected object;
		 * returns true when a selection and an action were handled.
		 */
		public boolean updatePointer(float mx, float my, boolean updatemotion)
		{
			if( Math.abs(mx - currMX) >= 1.0f || Math.abs(my - currMY) >= 1.0f || shiftswitched() )
			{
				dirtydata=true;
			}
			
			currMX	=	mx;
			currMY = my;
			
            if(hasSelected() && action!=NOOP)
            {
				SelectionObject sobj = (SelectionObject)selectionList.get(selectionList.size() - 1);
				Container objparent = sobj.getParentContainer();
				
				if( objparent != canvas )
				{
					toLocal( objparent, mx,my,vec );
					mx = vec.x;
					my = vec.y;
				}

                float mdx = mx - startmx;
                float mdy = my - startmy;
        
				// Move example with grid 8: start (100,50) and delta (30,-7) give
				// gridRestrict(130) = 128 and gridRestrict(43) = 40. Objects on locked layers stay
				// put.
				if( action == MOVE && editable() )
				{
					Iterator it = selectionList.iterator();
					while( it.hasNext() )
					{
						SelectionObject sobj2 = (SelectionObject)it.next();
						
						ContainerChild c = (ContainerChild)sobj2.getObject();
						if(layerdata.isLockLayer( c.getLayerKey() ))
						{
							continue;
						}
						
						sobj2.place.x = gridRestrict(sobj2.startp.x + mdx);
                		sobj2.place.y = gridRestrict(sobj2.startp.y + mdy);

						// shiftキーが押されていたら、移動量の大きい軸方向にのみ移動する
						if( currTool.isShiftPressed()){
				            float movex = Math.abs(mdx);
  				            float movey = Math.abs(mdy);
           					if( movex > movey ){
           						sobj2.place.y = sobj2.startp.y;
           					} else {
           						sobj2.place.x = sobj2.startp.x;
           					}
						}

						boolean frameAdded = sobj2.setPostion(sobj2.place, sobj2.rect, updatemotion && dirtydata, frameNo);
						if (frameAdded && sheetModelListener != null)
							sheetModelListener.motionChanged(); // キーフレーム数が変化していれば通知する
						sobj2.setSelectRect(sobj2.place, sobj2.rect);
					}
					
					// Stores a step only on a recording call with real movement, after each object
					// added its redo operation through setPostion.
					if( (selectionList.size() > 0) && updatemotion && dirtydata )
					{
						undobuf.store();
					}
				}
            	
				if( action == RESIZE && editable() )
				{
					// Geometry is computed only on non-recording calls; on the recording call
					// bound still holds the previous call's rectangle and is committed unchanged.
					if(!updatemotion)
					{
						// つかんだハンドルに応じて位置とサイズを変える
						switch(resizeMode){
							case 1: // 左上
								sobj.place.x = sobj.startp.x + mdx;
								sobj.place.y = sobj.startp.y + mdy;
								sobj.wrect.w = startw - mdx;
								sobj.wrect.h = starth - mdy;
								break;
							case 2: // 右上
								sobj.place.y = sobj.startp.y + mdy;
								sobj.wrect.w = startw + mdx;
								sobj.wrect.h = starth - mdy;
								break;
							case 3: // 右下
								sobj.wrect.w = startw + mdx;
								sobj.wrect.h = starth + mdy;
								break;
							case 4: // 左下
								sobj.place.x = sobj.startp.x + mdx;
								sobj.wrect.w = startw - mdx;
								sobj.wrect.h = starth + mdy;
								break;
							case 5: // 上辺
								sobj.place.y = sobj.startp.y + mdy;
								sobj.wrect.h = starth - mdy;
								break;
							case 6: // 右辺
								sobj.wrect.w = startw + mdx;
								break;
							case 7: // 下辺
								sobj.wrect.h = starth + mdy;
								break;
							case 8: // 左辺
								sobj.place.x = sobj.startp.x + mdx;
								sobj.wrect.w = startw - mdx;
								break;
							default:
								break;
						}

						float rx = sobj.place.x;
						float ry = sobj.place.y;
						float rw = sobj.wrect.w;
						float rh = sobj.wrect.h;
						
						// Snapping the origin changes rw and rh by the distance it moved; rx and
						// ry then become wrect's offset, because place carries the position and
						// the rectangle is relative to it.
						rx = gridRestrict( rx );
						ry = gridRestrict( ry );
						rw += sobj.place.x - rx;
						rh += sobj.place.y - ry;
						rx = sobj.wrect.x;
						ry = sobj.wrect.y;
						
                                            
					 	// A drag past the opposite edge flips the rectangle: rw -20 moves rx left
					 	// by 20 and makes rw 20; each side is at least 1.
					 	if( rw < 0 ){ rx += rw; rw = -rw; }
                		if( rw < 1 ) rw = 1;
                		if( rh < 0 ){ ry += rh; rh = -rh; }
                		if( rh < 1 ) rh = 1;
                		
						// shiftキーが押されていたら、幅と高さを小さい方に揃える
      		  		   	if( currTool.isShiftPressed()){
								float small = rw < rh ? rw : rh;        			
								bound.set(rx,ry,small,small);
							} else {
								bound.set(rx,ry,rw,rh);	
						}
					}
					
					setPosition( sobj.obj, sobj.place, bound, updatemotion && dirtydata );
					sobj.setSelectRect(sobj.place, bound);
				}
				
				// Any handled pointer update marks the document dirty, whether or not a key was
				// recorded.
				setDirty();
				
				return true;
			}
			return false;
        }

		/**
		 * Shifts place and start point of every selected object by the given step, without
		 * snapping, and always records a key and redo operation; requires a listener, which is
		 * called without a null check.
		 */
		private void keyMove(int dx, int dy, int mod)
		{		  	   	
	  	   	if( selectionList.size() < 1 )
	  	   		return;
		        
			dirtydata=true;
	        
	        SelectionObject sobj = (SelectionObject)selectionList.get(selectionList.size() - 1);
			sobj.getParentContainer();
	        
			Iterator it = selectionList.iterator();
			while( it.hasNext() )
        	{
				SelectionObject sobj2 = (SelectionObject)it.next();
				sobj.getParentContainer();
				
                sobj2.place.x += dx;
                sobj2.place.y += dy;
                sobj2.startp.x += dx;
                sobj2.startp.y += dy;

				boolean frameAdded = sobj2.setPostion(sobj2.place, sobj2.rect, dirtydata, frameNo);
				if(frameAdded && sheetModelListener != null)
				{
					sheetModelListener.motionChanged(); // キーフレーム数が変化していれば通知する
				}
				sobj2.setSelectRect(sobj2.place, sobj2.rect);
			}
			
			if( (selectionList.size() > 0) && dirtydata )
			{
				undobuf.store();
			}

			sheetModelListener.sheetSelectionChanged();

			setDirty();
			want_repaint();
		}
		
		/**
		 * Run on arrow release: refreshes frames and stores a step while dirtydata is set.
		 */
		private void keySet()
		{
			if( selectionList.size() < 1 )
				return;

			SelectionObject sobj = (SelectionObject)selectionList.get(selectionList.size() - 1);
			sobj.getParentContainer();
	        
			Iterator it = selectionList.iterator();

			while( it.hasNext() )
        	{
				SelectionObject sobj2 = (SelectionObject)it.next();
				sobj2.setSelectRect(sobj2.place, sobj2.rect);
			}
			
			if( (selectionList.size() > 0) && dirtydata )
			{
				undobuf.store();
			}

			setDirty();
			want_repaint();
		}
		
		/**
		 * Writes place and rectangle to the object. Only with updatemotion does it key the
		 * position at frameNo, report a new key frame and call saveCurrState, which stores a step.
		 */
		private void setPosition(Object obj, Place p, Rect2D r, boolean updatemotion){
		    if( obj instanceof Component ){
		        Component c = (Component)obj;
		        c.setParam(0, new Place(p) );
		        c.setParam(3, r );
		        c.updateMatrix();
		        
                if( c.getEntry().motion == null ){
                    c.getEntry().motion = new Motion();
                    c.getEntry().motion.setFrame( 0 );
				}
				if( updatemotion ){
					boolean frameAdded = !c.getEntry().motion.existFrame(frameNo);
					c.getEntry().motion.setFrame( frameNo );
					c.getEntry().motion.setParam( 0, new Place(p) );
					if( frameAdded && sheetModelListener != null )
						sheetModelListener.motionChanged(); // キーフレーム数が変化していれば通知する
		        	saveCurrState();
		       }
			}else if( obj instanceof Figure ){
			  // Figures have no separate Place, so the rectangle is offset by p; the figure branch
			  // expects a motion to exist already.
			  Figure f = (Figure)obj;
			  f.setRect( p.x + r.x, p.y + r.y, r.w, r.h );

				if( updatemotion ){
					boolean frameAdded = !f.getEntry().motion.existFrame(frameNo);
					f.getEntry().motion.setFrame( frameNo );
					Rect2D p3 = new Rect2D();
					f.getRect( p3 );
					p3.x = p.x;
					p3.y = p.y; // FigureではPlaceをRectに併合
					f.getEntry().motion.setParam( 0, p3 );
					if( frameAdded && sheetModelListener != null )
						sheetModelListener.motionChanged(); // キーフレーム数が変化していれば通知する
		        	saveCurrState();
		       }
			}
		}
		
		
		/**
		 * Builds a copy name: "btn" gives "btn_copy1" without a uniqueness check; "btn_copy3"
		 * gives "btn_copy4", counting up until target has no such component. A "_copy" at index 0
		 * counts as no suffix, so "_copy2" becomes "_copy2_copy1".
		 */
		String genName(String oldName) {
		    int pos = oldName.lastIndexOf("_copy");
		    if (pos<=0) {
		        return oldName+"_copy1";
		    } else {
		        String newBase = oldName.substring(0,pos+5);
		        String numstr = oldName.substring(pos+5);
		        int num = 0;
		        for(int i=0;i<numstr.length();i++){
		            char c = numstr.charAt(i);
		            if (c<'0' || c>'9') {
		                break;
		            }
		            num = num * 10+(c-'0');
		        }
		        String newName = newBase+(++num);
		        while(target.findComponent(newName) != null){
		            newName = newBase+(++num);
		        }
		        return newName;
		    }
		}
		

	    /**
	     * True after a copy or paste and false after a cut; paste duplicates while it is true and
	     * re-inserts the cut originals when it is false.
	     */
	    boolean needCopy = true;
	    
	    public void selectAll()
	    {

	    }
	    
		/**
		 * コピー。クリップボードにコピーして、編集用に使う。
		 */		
		public void doCopy()
		{
			if( selectionList.isEmpty() )
			{
				return;
			}
				
      clipList.clear();
      Iterator it = selectionList.iterator();
      while(it.hasNext()){
				SelectionObject sobj = (SelectionObject)it.next();
				ClipObject cobj = new ClipObject();
       
				cobj.obj = sobj.obj;
				if (sobj.obj instanceof Component ) {
						  Container.ComponentEntry entry = (Container.ComponentEntry)((Component)cobj.obj).getEntry();
						  cobj.motion = (Motion)entry.motion.clone();
						  cobj.name = entry.getName();

				} else if ( sobj.obj instanceof Figure ){
					Container.Entry e = ((Figure)sobj.obj).getEntry();		              
   		    	    cobj.motion = (Motion)e.motion.clone();
						}
	        	clipList.add(cobj);   
	    	}
			needCopy = true;
			copyTarget = target;

		}
		
		/**
		 * カット処理。クリップボードに保存して、除去する
		 */
		public void doCut()
		{
			if( selectionList.isEmpty() )
			{
				return;
			}
			
			clipList.clear();			
            SelectionObject[] sobjs = (SelectionObject[])selectionList.toArray( new SelectionObject[selectionList.size()] );
			deselect();
            for(int i=0; i<sobjs.length; i++)
            {
				SelectionObject sobj = sobjs[i];
		        ClipObject cobj = new ClipObject();
				cobj.obj = sobj.obj;
				if (sobj.obj instanceof Component ) {
					  Container.ComponentEntry entry = (Container.ComponentEntry)((Component)cobj.obj).getEntry();
					  cobj.motion = entry.motion;
						cobj.name = entry.getName();
					  	
					  }
        	clipList.add(cobj);
				
				remove( sobj.getParentContainer(), sobj.obj );
			}
		    needCopy = false;
		    copyTarget = target;
			want_repaint();
		    contentsUpdated();		
		}
	    
	    public void dodelete(Object o){
	    	remove(o);
			want_repaint();
		    contentsUpdated();		
	    }
	    
		public boolean isLock(ContainerChild obj)
		{
		    return layerdata.isLockLayer(obj.getLayerKey());
		}
		
		boolean hasObject(Container cage, Object o)
		{
		    int ecnt = cage.getEntryCount();
		    
		    for(int i=0; i<ecnt; i++)
		    {
		        if(cage.entryAt(i).getContainerChild() == o)
		        {
		            return true;
		        }
		    }
		    return false;
		}
		
		/**
		 * クリップボードからのペースト
		 */
		public void doPaste()
		{
			ArrayList newclipList = new ArrayList();
			// Figure の位置取得用
			Rect2D rect = new Rect2D();
			float psx = gridRestrict(20);
	    float psy = gridRestrict(20);
			
			if( clipList.isEmpty() ) return;
			
			ClipObject[] cobjs = (ClipObject[]) clipList.toArray(new ClipObject[clipList.size()]);
			
			for(int i=0; i<cobjs.length; i++)
			{
				// exist is true for a Component whose entry is non-null and always true for a
				// figure.
				boolean exist = false;
				if(cobjs[i].obj instanceof Component)
				{
					Container.Entry e = ((Component)cobjs[i].obj).getEntry();
					exist = e != null;
				}
				else
				{
					exist = true;
				}
				
				
				Object o;
				
				if(needCopy || exist)
				{
					o = pasteCopyObject(cobjs[i]);
				}
				else
				{
					if(cobjs[i].obj instanceof Component)
					{
						Component c = (Component)cobjs[i].obj;
						
						placeComponent( psx , psy , c );						
	          
	          // A re-inserted component gets its clipped motion back with the key at frame 0 and
	          // its original name.
	          c.getEntry().motion = cobjs[i].motion;
	          c.getEntry().motion.setFrame(0);

	          if ( RaldelinUtil.isNotEmpty(cobjs[i].name) ){
	          	((Container.ComponentEntry)c.getEntry()).setName( cobjs[i].name ); 
	          }
	          
	          o = c;
					}
					else // Figure
					{
						Figure f = (Figure)cobjs[i].obj;
		
						f.getRect(rect);
						
						placeFigure( rect.x, rect.y, f );
						o = f;
		  		    }
				}

				curradded(o);
				
				ClipObject cobj = new ClipObject();
				cobj.obj = o;
				if (o instanceof Component ) {
						  Container.ComponentEntry entry = (Container.ComponentEntry)((Component)o).getEntry();
						  cobj.motion = entry.motion;
						  cobj.name = entry.getName();
						  	
						  }				
				newclipList.add(cobj);
			}
			// The clipboard is replaced by the pasted objects, so the next paste duplicates these
			// rather than the first originals.
			needCopy = true;
			clipList.clear();
			clipList = newclipList;

			want_repaint();		
		}

		/**
		 * Pastes in reverse clip order with positions shifted by minus rect's origin; the
		 * clipboard itself is not replaced.
		 */
		public void doPasteToEnvClass(Rect2D rect)
		{	
			Rect2D figurerect = new Rect2D();
			
			if(clipList.isEmpty()) return;
			
			ClipObject[] cobjs = (ClipObject[]) clipList.toArray(new ClipObject[clipList.size()]);
			
			for(int i=cobjs.length-1; i>=0; i--)
			{
				boolean exist = false;
				if(cobjs[i].obj instanceof Component)
				{
					Container.Entry e = ((Component)cobjs[i].obj).getEntry();
					exist = e != null;
				}
				else
				{
					exist = true;
				}
				
				Object o;
				
				if(needCopy || exist)
				{
					o = pasteCopyObjectToEnvClass(cobjs[i], rect);
				}
				else
				{
					if(cobjs[i].obj instanceof Component)
					{
						Component c = (Component)cobjs[i].obj;
						
						placeComponent( c.p.x - rect.x, c.p.y - rect.y , c );						
	          
	          c.getEntry().motion = cobjs[i].motion;
	          c.getEntry().motion.setFrame(0);

	          if ( RaldelinUtil.isNotEmpty(cobjs[i].name) ){
	          	((Container.ComponentEntry)c.getEntry()).setName( cobjs[i].name ); 
	          }
	            
	            // The re-inserted component's param 0, and its key, take the position
	            // placeComponent just wrote to c.p.
	            Place op = new Place();
	            op.set((Place)c.getParam(0));
	            op.x = c.p.x;
	            op.y = c.p.y;
	            
	            c.getEntry().motion.setParam(0,  op );
	            c.setParam(0,op);
	          
	          o = c;
					}
					else // Figure
					{
						Figure f = (Figure)cobjs[i].obj;
						
						f.getRect(figurerect);
														
						placeFigure( figurerect.x - rect.x, figurerect.y - rect.y, f );
						o = f;
					}	  		    
				}

				needCopy = true;

				curradded(o);
			}
			
			want_repaint();		
		}

    /**
     * Like doPaste, but takes its clips from layerdata's clip list, gives re-inserted objects the
     * layer key at priority 0, and stores a clone of the pasted list back into layerdata.
     */
    public void doCopyLayer(int newlayer)
    {
        
        ArrayList newclipLayerList = new ArrayList();
		float psx = gridRestrict(20);
		float psy = gridRestrict(20);
			
			
		if( layerdata.isEmptyClipList() ) return;
        
        ClipObject[] cobjs = (ClipObject[]) layerdata.toArrayClipList(new ClipObject[layerdata.getClipListSize()]);
        
        for(int i=0; i<cobjs.length; i++)
        {
            boolean exist = false;
            if(cobjs[i].obj instanceof Component)
            {
                Container.Entry e = ((Component)cobjs[i].obj).getEntry();
                exist = e != null;
            }
            else
            {
                exist = true;
            }
            
            
            Object o;
            
            if(needCopy || exist)
            {
                o = pasteCopyObject(cobjs[i]);
            }
            else
            {
                if(cobjs[i].obj instanceof Component)
                {
                    Component c = (Component)cobjs[i].obj;
                    
                    placeComponent( psx , psy , c );						
                    
                    c.getEntry().motion = cobjs[i].motion;
                    c.getEntry().motion.setFrame(0);
                    c.setLayerKey(layerdata.getLayerPriority(0));
                    
                    if ( RaldelinUtil.isNotEmpty(cobjs[i].name) ){
                      ((Container.ComponentEntry)c.getEntry()).setName( cobjs[i].name ); 
                    }
                    Place op = new Place();
                    
                    op.set((Place)c.getParam(0));
                    op.x = psx;
                    op.y = psy;
                    
                    c.getEntry().motion.setParam(0,  op );
                    c.setParam(0,op);
                    
                    o = c;
                }
                else // Figure
                {
                    Figure f = (Figure)cobjs[i].obj;
                    
                    placeFigure( psx , psy , f );
                    f.setLayerKey(layerdata.getLayerPriority(0));
                    o = f;
                }	  		    
            }
            
            needCopy = true;
            
            curradded(o);
            
            ClipObject cobj = new ClipObject();
            cobj.obj = o;
            if (o instanceof Component ) {
                Container.ComponentEntry entry = (Container.ComponentEntry)((Component)o).getEntry();
                cobj.motion = entry.motion;
                cobj.name = entry.getName();
            }
            newclipLayerList.add(cobj);
        }
		layerdata.clearClipList();
		layerdata.setClipList((ArrayList)newclipLayerList.clone());
			
        want_repaint();		
    }
	  	    
  	   /**
  	    * Builds a fresh component from org's CreatorInfo, which must exist, using its library when
  	    * it names one. Afterwards it copies the Place, static parameters when the classes match,
  	    * and a container's form script; made-from values other than 1 to 3 give null.
  	    */
  	   Component duplicate( Component org )
	   {
  	   		Component.CreatorInfo cinfo = org.getCreatorInfo();
  	   		
			Library lib = target.getLibrary();
	    
		    Component c = null;
		    
		    if(cinfo.getLibrary() != null) lib = cinfo.getLibrary();

		    // 1: 埋め込み, 2: UI, 3: ライブラリのパネル
		    switch(cinfo.getMadeFrom())
		    {
		        case 1:
		        {
		            ContainerData data = ((Container)org).extractContainerData();
		            // Embedded references are rewritten with the "e:" prefix into the canvas
		            // library before the container is rebuilt from the data.
		            data.embededToPrivateLibrary("e:", (KWTStruct.EmbeddedLibrary)canvas.getLibrary());
		            c = data.createContainer(lib);
		            c.setCreatorInfo(new Component.CreatorInfo(cinfo.getMadeFrom(), cinfo.getSymbol(), cinfo.getClassName(), lib));
		            break;
		        }
		        case 2:
		        {
		            Library.UIClass ui = lib.getUI(cinfo.getSymbol());
		            try
		            {
		                c = ui.createComponent();
		            }
		            catch(Exception ex)
		            {
		                // A UI class that fails to build is replaced by an empty Container whose
		                // CreatorInfo keeps the symbol, so the document keeps a placeholder.
		                ex.printStackTrace();
		                c = new Container(); // missing parts
		                c.setCreatorInfo(new Component.CreatorInfo(2, cinfo.getSymbol(), null, lib));
		            }
		            
		            break;
		        }
		        case 3:
		        {
		            ContainerData cd = lib.getPanel(cinfo.getSymbol());
		            c = cd.createContainer(lib);
		            c.setCreatorInfo(new Component.CreatorInfo(3, cinfo.getSymbol(), cinfo.getClassName(), lib));
		            break;
		        }
		        default:
		            break;
		    }

            // set position
            if(c != null){
            	  Place op = new Place();
            	  op.set((Place)org.getParam(0));
				  c.setParam(0, op );
								if(org.getClass().equals(c.getClass()))
				  {
				      UpdatableUtil.copyStaticParams( org , c );
				  }
				  c.updateMatrix();
    		
	    		if ( org instanceof Container && c instanceof Container ){
	    				((Container)c).setFormScript( ((Container)org).getFormScript() );
	    		}
			}

	    return c;	
	  }	  	    
	  
	  /**
	   * Places a duplicate at the original's position, since length is 0. Components get a cloned
	   * motion keyed at frame 0 with the new Place, plus a generated name. Because cobj.name is
	   * written back, repeated pastes of "a" give "a_copy1", then "a_copy2".
	   */
	  Object pasteCopyObject(ClipObject cobj){
	  	Object placed = null;
      	float psx = gridRestrict(20);
				float psy = gridRestrict(20);
				float length = 0;

          	Rect2D rect= new Rect2D();
          	
            if( cobj.obj instanceof Component )
            {
                Component c = duplicate((Component)cobj.obj);
               	if(c !=  null){                
										psx = c.p.x - length;
										psy = c.p.y - length;
										placeComponent(psx, psy, c);

										Motion m = (Motion)cobj.motion.clone();
										c.getEntry().motion = m;
										m.setFrame(0);

										if (RaldelinUtil.isNotEmpty( cobj.name )){
										 	cobj.name = genName( cobj.name ); 
										 	((Container.ComponentEntry)c.getEntry()).setName(cobj.name);

										}
										 	
										Place op = new Place(); 
									  op.x = psx;
									  op.y = psy;
									  
									  m.setParam(0,  op );
									  c.setParam(0,op);

								    if(c instanceof Container) ((Container)c).skipFrameTo(0.0f);
										m.updateFrame( (Updatable)c , 0.0f );
										  
									  c.updateMatrix();                
               	}	
				placed = c;
				
            } else {
				// The figure's position depends on its type; a cloned clipped motion replaces the
				// one placeFigure just created.
				Figure f = (Figure)((Figure)cobj.obj).clone();
				
               	if( f instanceof ImageFigure ) 			  {
                		psx = ((ImageFigure)f).x - length;
                		psy = ((ImageFigure)f).y - length;
								}
               	else if( f instanceof VectorFigure ){
	        				rect = ((VectorFigure)f).getRect( rect );
	        				psx = rect.x - length;
	        				psy = rect.y - length;
								}
               	else if( f instanceof DrawingFigure ){
	        				rect = ((DrawingFigure)f).getRect( rect );
	        				psx = rect.x - length;
	        				psy = rect.y - length;
								}
               	else if( f instanceof TextFigure ){
	        				rect = ((TextFigure)f).getRect( rect );
	        				psx = rect.x - length;
	        				psy = rect.y - length;	
								} 
								else {
 									psx = gridRestrict(20);
          				psy = gridRestrict(20);
								}
				 placeFigure(psx, psy, f);

				  if ( cobj.motion != null ){
					Motion m = (Motion)cobj.motion.clone();
					f.getEntry().motion = m;    	
				 }
				placed = f;
            }
            return placed;		
	  	}
	  	
	  	       
	  /**
	   * Converts the clipped position into target's space, adding copyTarget's offset when the
	   * source was another container, then places it shifted by rect's origin.
	   */
	  Object pasteCopyObjectToEnvClass(ClipObject cobj , Rect2D rect)
	  {

			Object placed = null;
            
          	Rect2D frect= new Rect2D();

			Vector2D newpos = new Vector2D();

            if( cobj.obj instanceof Component )
            {
                Component c = duplicate((Component)cobj.obj);
               	if(c !=  null){                
                // 貼り付け位置を貼り付け先コンテナの座標系にする
 				if(target == copyTarget)
				{
								toLocal(target, c.p.x, c.p.y, newpos);
				}
				else
				{
								toLocal(target, copyTarget.p.x + c.p.x, copyTarget.p.y + c.p.y, newpos);
				}
										
				placeComponent(newpos.x + rect.x , newpos.y + rect.y ,c);
										
										Motion m = (Motion)cobj.motion.clone();
										c.getEntry().motion = m;
										m.setFrame(0);
										  
									 
									 // Here a name is regenerated only if target already holds a
									 // component of that name.
									 if (RaldelinUtil.isNotEmpty( cobj.name )){
									    if (target.findComponent(cobj.name) != null) cobj.name = genName( cobj.name ); 
									  	((Container.ComponentEntry)c.getEntry()).setName(cobj.name);
										}
									 
									  Place op = new Place(); 
									  op.x = c.p.x - rect.x;
									  op.y = c.p.y - rect.y;
									  
									  m.setParam(0,  op );
									  c.setParam(0,op);

								    if(c instanceof Container) ((Container)c).skipFrameTo(0.0f);
										m.updateFrame( (Updatable)c , 0.0f );
										  
									  c.updateMatrix();                
               	}	
				placed = c;
				
            } else {
				Figure f = (Figure)((Figure)cobj.obj).clone();

				f.getRect(frect);

				if(target == copyTarget)
				{
								toLocal(target, frect.x, frect.y, newpos);
				}
				else
				{
								toLocal(target, copyTarget.p.x + frect.x, copyTarget.p.y + frect.y, newpos);
				}
				
				placeFigure( newpos.x, newpos.y, f ); 	

				placed = f;
            }
            return placed;	
	  }

  public void contentsUpdated(){}
  
  
		
		/**
		 * Builds both operations before removing o, undo re-adding it at frameNo and redo deleting
		 * it again, and stores the step.
		 */
		private void remove(Container cage, Object o)
		{
			if(o != null)
			{
				undobuf.clearOperations();
				Operation undoOp = new OP_AddData(LayoutingSheet.this,(Updatable)o, cage, frameNo);
				undobuf.addUndoOperation(undoOp);
				
				Operation redoOp = new OP_DelData(LayoutingSheet.this,(Updatable)o, cage);
				undobuf.addRedoOperation(redoOp);
				
				undobuf.store();
				
				
                cage.remove( (Updatable)o );
				
				setDirty();	
	          removed(o);				
			}			
		}
		
		private void remove(Object o)
		{
			remove(target, o);
		}

        /**
         * Takes a snapshot of the selection, then clears it and removes the objects in reverse
         * order, each with its own stored step.
         */
        public void remove(){	  	   	
            if( hasSelected() ){
                Object[] objs2 = selectionList.toArray();
                deselect();
                if( objs2.length > 0 ){
                    int ido = objs2.length;
                    for( int i=ido-1; i>=0;--i){
                        remove(((SelectionObject)objs2[i]).getObject() );
                    }
                    objs2 = null;
                }
			    want_repaint();
            }
        }

		public void removefromlist(Container parent){	  	   	
        	if( hasSelected() ){
        		Object[] objs2 = selectionList.toArray();
        		deselect();
        		if( objs2.length > 0 ){
        		  int ido = objs2.length;
        		  for( int i=ido-1; i>=0;--i){
        			  remove( parent, ((SelectionObject)objs2[i]).getObject() );
        		    }
        		    objs2 = null;
        	    }
    		    want_repaint();
        	}
		}
        		
		public boolean isLayerVisible(ContainerChild c){
			return layerdata.isVisibleLayer(c.getLayerKey());
		}
		
		public boolean isLayerEntry(ContainerChild c){
			return layerdata.isVisibleLayer(c.getLayerKey());
		}
		
		/**
		 * Anything not embedded (made-from other than 1) counts as linked and is converted before
		 * editing.
		 */
		boolean isSymbolicLinkParts(Container c){
        Component.CreatorInfo cinfo = c.getCreatorInfo();
            if( cinfo.getMadeFrom() != 1 )	
					return true;
				else 
					return false;
	    }

		/**
		 * Replaces the CreatorInfo with an embedded one (made-from 1, no symbol, same class name
		 * and library) and stores an OP_SetMadeFrom pair so the change can be undone.
		 */
		void setEmbeddedParts(Container c){
			Operation undoOp;
 		    Component.CreatorInfo cinfo = c.getCreatorInfo();
  		    System.out.println("Class name : " + cinfo.getClassName() );
  		    undoOp = new OP_SetMadeFrom ( c , cinfo );
   		    Component.CreatorInfo ninfo = new Component.CreatorInfo(1,null,cinfo.getClassName(),cinfo.getLibrary());
   		    c.setCreatorInfo( ninfo );
   		    Operation redoOp = new OP_SetMadeFrom( c , ninfo );
   		    undobuf.clearOperations();
   		    undobuf.addUndoOperation( undoOp );
   		    undobuf.addRedoOperation( redoOp );
   		    undobuf.store();
		}
        
        // 編集中コンテナとフレーム位置の退避用
        Stack targets = new Stack();
        Stack framenos = new Stack();
        /**
         * The two stacks move in step: each push saves target and frameNo, and popCanvas restores
         * both.
         */
        void pushCanvas(Container c)
        {
            targets.push(c);            
            framenos.push( new Float(getFrameNo()) );
        }
        
        Container popCanvas()
        {
            Float fno = (Float)framenos.pop();
            frameNo = fno.floatValue();
            return (Container)targets.pop();
        }
        
        /**
         * Ignores null and the current target. The current container and frame are pushed, c
         * becomes target, and the frame resets to 0; a linked part is first made embedded, with
         * its entry's motion replaced by a clone.
         */
        protected void setTarget(Container c)
        {
        	if(c == null || c == target)
        	{
        		return;
        	}
         	
        	deselect();
        	
        	pushCanvas(target);
        	target = c;
        	
	    	setFrame( 0.0f );

            // 埋め込みでない部品は、埋め込み部品に切り替えてから編集する
            if(isSymbolicLinkParts(c)) 
            {
				setEmbeddedParts( c );		
				c.getEntry().motion = (Motion)c.getEntry().motion.clone();
            }
			
        }

		/**
		 * Only panels (made-from 1 or 3) are opened; their layer key becomes the layer for new
		 * objects before editing starts.
		 */
		public void editPanel(){
            Object obj = getSelected();
            if ( obj != null && obj instanceof Component && isPanel( (Component) obj )) {
                int key = ((Container)obj).getLayerKey();
                setSelectLayerID(key);
                LayoutingSheet.this.selected.setSelectedLayer(key);
                setTarget((Container)obj);
            } 
            if (sheetModelListener != null){
							sheetModelListener.sheetSelectionChanged();
            }
		}
		
		/**
		 * popCanvas restores the outer frame into frameNo before it is read, so the panel just
		 * left is reselected in its parent at that frame.
		 */
		public void doneContEdit()
		{
			if (target == canvas) {	
				return;
			}
			
			deselect();
			
			Container old = target;
			target = popCanvas();
			Container c = old.getParent();
			float f = frameNo;
						
		    if(c != null) select(c, old);
	            	    
		    setFrame(f);
		    
		    if (sheetModelListener != null){
				sheetModelListener.sheetSelectionChanged();
		    }
		}

		public void moveToLib(Object o){
			if(o instanceof Container) movePanelToLib((Container)o);
			else if(o instanceof DrawingFigure) moveDFigToLib((DrawingFigure)o);
		}

		public void movePanelToLib(Container c){
			// パネル自身の領域で登録する
			movePanelToLib( c,c.bnd);
		}
		
		/**
		 * Asks for a name and stops on a blank answer; a trailing ".cnt" is removed. Names
		 * starting with "e:" go into the canvas library. Others get references prefixed "p:name/",
		 * are added to the base library and written to name.cnt, so "logo.cnt" becomes "logo" with
		 * prefix "p:logo/".
		 */
		public void movePanelToLib(Container c, Rect2D b){
	  	 TextInputDialog tin = new TextInputDialog( 300 , 300 ,"ENTER PANEL NAME :");
		    if (parent == null) parent = getParent();
		  parent.add(tin);
		  String name = tin.getText();
		  if( name == null || name.length() == 0 ) return;
		  name = name.trim();
		  if( name.length() == 0 ) return;
  			ContainerData cd = c.extractContainerData();
	  		if(cd != null){
	  			cd.bnd.set(b);
	  			// 拡張子のチェック、調整
	        	if( name.endsWith(".cnt") ){
	        		name = name.substring(0,name.length()-4);
	        	}
	  			
  				if( name.startsWith("e:") ){
       				((KWTStruct.EmbeddedLibrary)canvas.getLibrary()).addPanel( name , cd );
       			} else {
	    			  String prefix = "p:"+name+"/";
		  				cd.embededToPrivateLibrary( prefix, (KWTStruct.EmbeddedLibrary)canvas.getLibrary());
		  				ResourceLibrary rlib = (ResourceLibrary)KWTManager.getBaseLibrary();
		             	try{
		             		 rlib.addPanel( name , cd );
		             	}catch( IOException e ){
		             		e.printStackTrace();
		             		messageBox("ERROR: while Resource Lib update");
		             	}
	          		String fname = name+".cnt";
		    	    new File(fname);
	          		ContainerData.writeContainerData( fname , cd );
				  		System.out.println("save to file \'"+fname+"\'");
		  			KWTManager.getBaseLibrary().refresh();
		  		}
				// The CreatorInfo becomes a library panel (made-from 3) under the new name,
				// keeping class name and library.
				Component.CreatorInfo cinfo = c.getCreatorInfo();
  		        	// 同じものをこのライブラリから再度作るときのため、名前とライブラリへの参照を変える
				c.setCreatorInfo( new Component.CreatorInfo(3,name,cinfo.getClassName(),cinfo.getLibrary()) );

				System.out.println("Panel has moved to Library. "+c+" "+cd.bnd+" "+b+" "+c.bnd);
	  		}		  
		}
		
        private void moveDFigToLib(DrawingFigure fig){
        }
		
    	/**
    	 * The dialog starts from the explicit bound, or the minimum bound of the canvas children
    	 * when none is set; its result goes to setBoundsRect.
    	 */
    	public void setBoundRect(){
		    Rect2D bn = new Rect2D();//rectinputdialogで参照される
		    Rect2D bn2 = new Rect2D();
		    getMinimumBound(bn2);
        	if( hasBound() ){
    	    	getBound(bn);
			} else
				bn = bn2;
		    RectInputDialog rin = new RectInputDialog();
		    if (parent == null) parent = getParent();
		    parent.add(rin);
		    setBoundsRect( rin.getRect(bn) );
		}
		
    	/**
    	 * A null rectangle changes nothing. At top level the sheet bound changes with an
    	 * OP_SetBound pair; inside a panel the target keeps its position and takes r's size, with
    	 * OP_SetData snapshots before and after.
    	 */
    	void setBoundsRect( Rect2D r ){	
			  if(r != null){
				    if( canvas == target ){
			        	Rect2D oldbnd = new Rect2D();

					    Operation undoOp = new OP_SetBound(LayoutingSheet.this, hasBound(), getBound(oldbnd));
					    setBound(r);

					    Operation redoOp = new OP_SetBound(LayoutingSheet.this, true, r);

						   	undobuf.clearOperations();
						   	undobuf.addUndoOperation(undoOp);
						   	undobuf.addRedoOperation(redoOp);
			    	   	undobuf.store();
			    	} else {
			    	  	// 更新の前後のデータを保持しておく
					    Operation undoOp = new OP_SetData(LayoutingSheet.this, target, target.getParent(), frameNo );
					    target.setRect( target.p.x , target.p.y , r.w , r.h , -r.x , -r.y );
					    
					    Operation redoOp = new OP_SetData(LayoutingSheet.this, target, target.getParent(), frameNo );
					    
				      undobuf.clearOperations();
				  	  undobuf.addUndoOperation(undoOp);
				   	  undobuf.addRedoOperation(redoOp);
				   	  undobuf.store();
			    	 }
			    	 setDirty();	
			  }			
    	}
		/**
		 * A nested target is outlined with the thick blue stroke at its canvas origin, then every
		 * selection frame is drawn, with handles while something is selected.
		 */
		void draw(KWTGraphics g)
		{
            if( target != canvas )
            {
				contDataRect.set( ((Container)target).bnd );

				toGlobal(target, 0, 0, contDataPos);

            	g.setStroke(null, condDataStroke);
            	
				g.drawRect(contDataPos.x, contDataPos.y, contDataRect.w, contDataRect.h, 0.0f);
            }
            else
            {
                hasBound();
            }
            
            if( hasSelected() )
            {
                SelectionObject[]  selections = (SelectionObject[])selectionList.toArray( new SelectionObject[selectionList.size()] );
				for(int i=0; i<selections.length; i++)
				{
                	selections[i].paint(g, editable());
				}
            }
		}

		/**
		 * Writes param 1 as a one-element boolean array into each selected motion at the current
		 * frame; the objects themselves are not re-evaluated here.
		 */
		public void setSelectedAllVisible(boolean b)
		{
			SelectionObject[] sobjs = LayoutingSheet.this.selected.getSelections();
			
			if(sobjs == null) return;
			
			for(int i=0; i<sobjs.length; i++)
			{
				Object obj = sobjs[i].obj;
				if(obj instanceof ContainerChild)
				{
					ContainerChild child = (ContainerChild)obj;
					Container.Entry e = child.getEntry();
            
					e.motion.setFrame(getFrameNo());
					e.motion.setParam( 1  ,  new boolean[]{b} ); 
				}
			}
			if(sheetModelListener != null)sheetModelListener.sheetSelectionChanged();
			want_repaint();
		}
		
		public Container getSelectedTarget()
		{
            return target;
		}
		
		public boolean isSeledtedPartsName(){
			return false;
		}
		
	////////////////////////////
	    public void updateLayerList(){
	    }
		
		/**
		 * Empty hooks here; editPanel, placeComponent, placeFigure, saveDocument and the outer
		 * editPanel call them.
		 */
		public void setSelectedLayer(int layerid){
		}
        
      public void  keepEditPanelMethods()
      {	
      }
        
    	public void setEditPanelTarget(Container c)
      {	
    	}
      public void updateEditPanel()
      {
      }
        
      public void setKWTScriptPanelTarget(Container c)
    	{	
    	}
        
      public void updateKWTScriptPanel()
      {
      }  	   	   	
	}

    //////////
    
    public class SelectionObject
	{
		/**
		 * Handles are squares of side 6 centred on the corners, half extending each way.
		 */
		static final float width = 6;
		static final float half	= 3;
		/**
		 * Either a Component or a Figure; getPos and updateOutward throw for anything else.
		 */
		private Object obj;
		private Container objparent;
		/**
		 * outside and inside differ by 3 units on each side; the ring between them is where
		 * resizing starts.
		 */
		private Rect2D inside;
		private Rect2D	outside;
		/**
		 * The selection frame, kept in canvas coordinates after setSelectRect.
		 */
		private Rectangle boderrect;
		
		private boolean b_lock = false;
		
		private Stroke boderstroke;
		
        private Rectangle r1;
        private Rectangle r2;
        private Rectangle r3;
        private Rectangle r4;

		/**
		 * place and rect are in the parent's local space; wrect is the working rectangle changed
		 * during a resize.
		 */
		public Place place;
		public Rect2D rect;
	  	public Rect2D wrect;

		private Vector2D startp;

		SelectionObject(Object obj, Container parentContainer)
		{
			this.obj = obj;
            this.objparent = parentContainer;
			boderstroke = new Stroke(1, CosmicStyle.red, 1.0f, 0.0f);
			// Frame and handles start far off-view until the first setSelectRect.
			boderrect = new Rectangle(-2000.0f, -2000.0f, 1.0f, 1.0f, 0.0f);
			place = new Place(); 
			rect = new Rect2D();
			wrect = new Rect2D();
			startp = new Vector2D();

			r1 = new Rectangle( -2000, -2000 , width , width , 0 );
			r2 = new Rectangle( -2000, -2000 , width , width , 0 );
			r3 = new Rectangle( -2000, -2000 , width , width , 0 );
			r4 = new Rectangle( -2000, -2000 , width , width , 0 );
			fill = new Fill( 255,0,0 , 255 );
      inside = new Rect2D(); 
      outside = new Rect2D(); 
			updateStartp();
		}


		/**
		 * Captures the position a drag measures from: c.p for a component, the param 0 rectangle's
		 * origin for a figure.
		 */
		void updateStartp()
		{
			if(obj instanceof Component)
			{
				Component c = (Component)obj;
				startp.set(c.p.x, c.p.y);
			}
			else
			{
				Rect2D r = (Rect2D)((Figure)obj).getParam(0);
				startp.set(r.x, r.y);
			}
		}


		public Object getObject(){return obj;}

        public Container getParentContainer(){return objparent;}

		Vector2D getPosOnCanvas(Vector2D v)
		{
			v.x = boderrect.x;
			v.y = boderrect.y;
			return v;
		}
		
		private Rect2D bound = new Rect2D();
		
		/**
		 * Reads the live position: param 0's Place for a component, the rectangle origin for a
		 * figure.
		 */
		Vector2D getPos(Vector2D v)
		{
			if(obj instanceof Component)
			{
				Place p = (Place)( (Component)obj ).getParam( 0 );
				v.x = p.x;
				v.y = p.y;
			}
			else if(obj instanceof Figure)
			{
				( (Figure)obj ).getRect( bound );
				v.x = bound.x;
				v.y = bound.y;
			}
      else throw new RuntimeException("invalid object selected: obj="+obj );
			return v;
		}
		
		public void setLock( boolean b ){
			this.b_lock = b;
		}
		
        /**
         * Like Selected.setPosition, but when recording it only adds a redo operation and leaves
         * store to the caller; returns whether frameNo had no key before.
         */
        boolean setPostion(Place p, Rect2D r, boolean updatemotion, float frameNo)
		{
            boolean frameAdded = false;
			if(obj instanceof Component)
			{
				Component c = (Component)obj;
		        c.setParam(0, new Place(p) );
		        c.setParam(3, r );
		        c.updateMatrix();				
		        
                if( c.getEntry().motion == null )
				{
                    c.getEntry().motion = new Motion();
                    c.getEntry().motion.setFrame( 0 );
				}
				if(updatemotion)
				{
                    frameAdded = !c.getEntry().motion.existFrame( frameNo );
					c.getEntry().motion.setFrame( frameNo );
					c.getEntry().motion.setParam( 0, new Place(p) );
					Operation op = new OP_SetData(LayoutingSheet.this, c, objparent, frameNo);
					undobuf.addRedoOperation(op);
				}
			}
			else if(obj instanceof Figure)
			{
				Figure f = (Figure)obj; 
				f.setRect( p.x + r.x, p.y + r.y, r.w, r.h );
				if(updatemotion)
				{
					frameAdded = !f.getEntry().motion.existFrame( frameNo );
					f.getEntry().motion.setFrame( frameNo );
					Rect2D p3 = new Rect2D();
					f.getRect( p3 );
					p3.x = p.x;
					p3.y = p.y; // FigureではPlaceをRectに併合
					f.getEntry().motion.setParam( 0,  p3 );
					Operation op = new OP_SetData(LayoutingSheet.this, f, objparent, frameNo);
					undobuf.addRedoOperation(op);
				}
			}
			return frameAdded;
		}

        boolean contains(float x, float y)
		{
			return boderrect.contains(x,y);
		}

		/**
		 * For a 100x50 frame at (0,0) the ring spans (-3,-3,106,56) minus (3,3,94,44): (1,20) is
		 * in it, (50,20) is not.
		 */
		boolean isResizeProc( float x, float y )
		{
			if( outside.contains( x, y ) && !(inside.contains( x,y ) ) ){
                return true;
			}
			return false;
        }
        
        /**
         * 1:左上 2:右上 3:右下 4:左下 5:上辺 6:右辺 7:下辺 8:左辺 0:該当なし
         */
        int getResizeMode( float mousex, float mousey )
		{
            // Corners are tested first, then the edges between them. For a frame at (0,0,100,50),
            // (50,-1) lies between r1 and r2 on the top band, giving 5; (99,20) lies on the right
            // band, giving 6; anything else logs and returns 0.
            int resizeMode = 0;
       		if( r1.contains( mousex, mousey ) )           { resizeMode = 1; }
       		else if( r2.contains( mousex, mousey ) )      { resizeMode = 2; }
       		else if( r3.contains( mousex, mousey ) )      { resizeMode = 3; }
       		else if( r4.contains( mousex, mousey ) )      { resizeMode = 4; }
       		else if( mousex > r1.x && mousex < r2.x &&  
           		 mousey > r1.y && mousey < (r1.y+r1.h) )  { resizeMode = 5;	}
       		else if( mousex > r2.x && mousex < (r2.x+r2.w) &&  
           		 mousey > r2.y && mousey < r3.y)       { resizeMode = 6; }
       		else if( mousex > r4.x && mousex < r3.x &&  
           		 mousey > r3.y && mousey < (r3.y+r3.h)) { resizeMode = 7; }
       		else if( mousex > r1.x && mousex < (r1.x+r1.w) &&  
           		 mousey > r1.y && mousey < r4.y)       { resizeMode = 8; }
    		else  System.err.println( "isResizeProc: internal error? (" +mousex+ "," +mousey+ ")" );
	   		return resizeMode;
	   	  }
        
        private Vector2D vec = new Vector2D();
	   	
        /**
         * Keeps the passed Place object itself rather than a copy. In a nested parent only the
         * frame origin is made global, and width and height stay local.
         */
        void setSelectRect( Place p , Rect2D r )		{
            place = p;
            boderrect.set( p.x + r.x, p.y + r.y, r.w, r.h, 0.0f );
            rect.set( r );
            if( objparent != canvas )
            {
                toGlobal(objparent, boderrect.x, boderrect.y, vec);
                boderrect.x = vec.x;
                boderrect.y = vec.y;
			}
            outside.set( boderrect.x - 3 , boderrect.y - 3 , boderrect.w + 6 , boderrect.h + 6 );
            inside.set( boderrect.x + 3 , boderrect.y + 3 , boderrect.w - 6 , boderrect.h - 6 );
            r1.setRect( boderrect.x - half , boderrect.y - half , width , width );
            r2.setRect( boderrect.x + rect.w - half , boderrect.y - half , width , width );
            r3.setRect( boderrect.x + rect.w - half , boderrect.y + rect.h - half , width , width );
            r4.setRect( boderrect.x - half , boderrect.y + rect.h - half , width , width );
       	}

            /**
             * Components use param 3 as rect and param 0 as place. A figure's origin moves into a
             * new Place and wrect is zeroed, so figure frames always have rect at 0,0 relative to
             * place.
             */
            void updateOutward(){
                if(obj instanceof Component){
                  Component c = (Component)obj; 
                 wrect.set( (Rect2D)c.getParam(3) );
                 Place p = (Place)c.getParam( 0 ); 
                  setSelectRect( p , wrect );
                 }else if(obj instanceof Figure){
                 	( (Figure)obj ).getRect( wrect );
                 	float x = wrect.x;
              			float y = wrect.y;
              			wrect.x = 0;
              			wrect.y = 0;
                  setSelectRect( new Place(x,y) , wrect );
                 }else{
                   throw new RuntimeException( "invalid object selected: obj="+obj );
                 }
            }
        private Fill fill;
		/**
		 * Draws the red frame and a cross at the object's place in canvas coordinates; the four
		 * corner handles appear only when editable.
		 */
		void paint(KWTGraphics g, boolean isEditable)		{
			
	  	   	g.setStroke(boderstroke, null);

			boderrect.draw(g);

			g.setColor(CosmicStyle.red);
	
			if(objparent != canvas)
			{
				toGlobal(objparent, place.x, place.y, vec);				
			}
			else
			{
				vec.x = place.x;
				vec.y = place.y;
			}
			
			drawCross( g, vec.x, vec.y, CROSS_LENGTH );

	   		if( isEditable )
	   		{
            	g.setFill( fill );
	            r1.fill(g);r1.draw(g);
            	r2.fill(g);r2.draw(g);
	            r3.fill(g);r3.draw(g);
            	r4.fill(g);r4.draw(g);
			}			

		}
	}
	
    //////////
    
    public interface SheetModelListener
	{
	    /**
	     * sheetSelectionChanged follows selection and frame changes; motionChanged follows the
	     * creation of a new key frame.
	     */
	    public void sheetSelectionChanged();
	    public void motionChanged();
	}
	
    //////////////////////////////////////////////////////////
    
    final Rect2D contDataRect = new Rect2D();
    final Vector2D contDataPos = new Vector2D();
    final Stroke condDataStroke = new Stroke(1, CosmicStyle.blue,6.0f, 0.0f);
    
    //////////////
    
	public void selectTool(int tool)
	{
		selectToolInternal(tool);
	}
	
	/** ツールが外部から選択された時に呼ぶ */ 
    public void toolSelected(int tool){
        selectToolInternal(tool);
    }
    
    private void selectToolInternal(int tool)
	{
        
        if( (tool < ModeStart) && (tool >ModeEnd) ){ return; }
		
		// Changing to a different mode runs the old tool's epilogue before currTool is replaced;
		// picking the current mode again skips it.
		if(mode != tool){ currTool.epilogue(); want_repaint(); }
		mode = tool;
		
		// Codes with no case here, such as FrameCRectangle and FillCRectangle, change mode but
		// keep the previous currTool.
		switch(mode)
		{
		case Select:		   currTool = selectTool;  break;
    case ChoiceMenu:     currTool = menuTool;    break;		
		case Text:					currTool = textTool;		break;
		case FrameCircle:
		case FrameRectangle:
		case FillCircle:
		case FillRectangle:
		case DrawPolygon:
		case DrawLines:		currTool = figureTool;	break;
    case PanScroll:     currTool = scrollTool; break;
		case Magnifier:		  currTool = lensTool;		break;			
		}
	}
	

	public boolean isSnapToGrid(){ return snapToGrid; }
	
	/**
	 * Turning snapping on applies snapToGridSpacing to the selection; off sets the grid to 1,
	 * which gridRestrict treats as disabled.
	 */
	public void setSnapToGrid(boolean b)
	{
		snapToGrid = b;
		if(snapToGrid)
		{
			selected.setAutoGrid(snapToGridSpacing);
		}
		else
		{
			selected.setAutoGrid(1);
		}	
	}
	
	public int getSnapToGridSpacing(){ return snapToGridSpacing; }
	
	public void setSnapToGridSpacing(int spacing)
	{
		snapToGridSpacing = spacing;
		if(snapToGrid)
		{
			selected.setAutoGrid(snapToGridSpacing);
		}    
	}
    public float getGridSpacing(){
        return snapToGrid ? snapToGridSpacing : 1 ;
    }	
    
    /**
     * Non-containers are ignored. The dialog opens at c's canvas origin plus pl; a non-null result
     * is stored as an OP_SetMethod pair of old and new tables and then applied.
     */
    public void editMethod(Component c)
	{
			Container cc = null;
            Hashtable currMethod, newMethod;
            Vector2D pos = new Vector2D();            

            
			   		if( !(c instanceof Container) ) return;
            
           cc = (Container)c;
                
            currMethod = ContainerAccessorForBuilder.getMethods(cc);
            
            toGlobal(c, 0, 0, pos);
            pos.x += pl.x;
            pos.y += pl.y;
            
            
            EditMethod em = new EditMethod((Container)c, pos);
            em.setRect(100, 100, 600, 300);
            if (parent == null) parent = getParent();
	    	parent.add(em);
			
			needfocus = false;
			newMethod = em.edit(currMethod);
			needfocus = true;
			
			if(newMethod != null)
			{
				Operation undoOp = new OP_SetMethod(this, cc, currMethod);
				Operation redoOp = new OP_SetMethod(this, cc, newMethod);
				undobuf.clearOperations();
				undobuf.addUndoOperation(undoOp);
				undobuf.addRedoOperation(redoOp);
				
				undobuf.store();
				ContainerAccessorForBuilder.setMethods(cc, newMethod);
				setDirty();
			}
	}
    
    /**
     * The selection is cleared before loading and the Select tool restored afterwards, whether or
     * not the load succeeded.
     */
    public boolean loadDocument()
	{
		selected.deselect();
		boolean result = _loadDocument();
		selectTool(Select);	
        return result;
    }
	
	/**
	 * A pending save prompt comes first, but its result does not stop the load; a cancelled file
	 * dialog returns false.
	 */
	public boolean _loadDocument()
	{
		if(isDirty())
		{
			querySave();
		}
		FileSelectDialog fileOpenDialog = new FileSelectDialog(0, null);
	    if (parent == null) parent = getParent();
    	parent.add(fileOpenDialog);
		
		needfocus = false;
		String fname = fileOpenDialog.choice();
		requestFocus();
		needfocus = true;
		
		if(fname == null) return false;
	    return loadDocument(fname);
	}
			
	public void updateFileInfo(FileInfo info){}
    
    /**
     * Adds layers from last to first with a prefix of visible and lock digits. Flags 2 give
     * visible 1 and lock 0, so "10"; flags 3 give "11". The last layer added, layer[0], becomes
     * the layer for new objects.
     */
    public void updateLayerList(ContainerData cdata)
	{
        
        ContainerData.Layer[] layer = cdata.getLayerData();
        boolean visible = true;
        boolean lock = false;
        int state_visible;
        int state_lock;

        for(int i=layer.length-1; i>=0; i--) 
        {
            state_visible = layer[i].flags >> 1;
            state_lock = layer[i].flags & ~2;
            // レイヤー名の先頭2文字に表示・ロック状態を埋め込む
            String layerState = Integer.toString(state_visible) + Integer.toString(state_lock);
            
            if (state_visible == 0)
            {
                visible = false;
            }
            else
            {
                visible = true;
            }
            if (state_lock == 0)
            {
               lock = false;
            }
            else
            {
                lock = true;
            }
            layerdata.addLayer(layer[i].id, layerState + layer[i].name, visible, lock);
            setSelectLayerID(layer[i].id);
        }
	}

    /**
     * Children with a known layer key keep it. Unknown keys and key 0 all share one new key,
     * created when first needed; for key 0 that new layer takes layer 0's name, state and position
     * when layer 0 exists.
     */
    public void loadEntryLayerData()
    {
		int backupkey = -1;
        String name = null;
        boolean lock = false;
        boolean visible = true;

        for(int i=0; i < canvas.getEntryCount(); i++)
        {
            Container.Entry entry = canvas.entryAt(i);
			ContainerChild obj = (ContainerChild)entry.getContainerChild();
            int layerkey = obj.getLayerKey();
            if (layerkey != 0)
            {
                if(layerdata.hasLayerKey(layerkey))
                {
                    obj.setLayerKey(layerkey);
                }
				else if(backupkey == -1)
				{
					backupkey = layerdata.getNotLayerKey();
					// The "10" prefix marks the created layer visible and unlocked when setLayer
					// parses it.
					layerdata.addLayer(backupkey, "10レイヤー" + backupkey, true, false);
                    obj.setLayerKey(backupkey);
				}
				else
				{
					obj.setLayerKey(backupkey);
				}
			}
			else
			{
                if(backupkey == -1)
                {
                    backupkey = layerdata.getNotLayerKey();
                    
                    if(layerdata.hasLayerKey(0))
            		{
                        name = layerdata.getLayerName(0);
                        visible = layerdata.isVisibleLayer(0);
                        lock = layerdata.isLockLayer(0);
                    }
            		if(name != null)
                    {
                        int insert = layerdata.getLayerEntryNo(0);
                        layerdata.insertLayer(insert, backupkey, name, visible, lock);
            			layerdata.removeLayer(0);
                    }
                    else
                    {
                        layerdata.addLayer(backupkey, "10レイヤー" + backupkey, true, false);
                    }
                    obj.setLayerKey(backupkey);
                }
				else
				{
					obj.setLayerKey(backupkey);
				}
			}
        }
        
    }
    
    /**
     * An empty name throws IllegalArgumentException; a missing file, unreadable .kwt or unknown
     * extension shows a message and returns false. fformat stays 2 unless a .kwt holder reports
     * its own format.
     */
    public boolean loadDocument(String fname) 
	{
        int fformat = 2;
    	    
		if(RaldelinUtil.isEmpty(fname))
		{
            throw new IllegalArgumentException("filename cannot be empty");
		}
		File f = new java.io.File(fname);
		if(!f.exists())
		{
			System.out.println("File '" + fname +"' not found");
			messageBox("File '" + fname +"' not found");
			return false;
		}
        
        
        ContainerData cdata = null;
        if(fname.endsWith(".kwt"))
        {
    		System.out.println("Loading KWTStruct '" + fname +"' ..." );
    		messageBox("Loading KWTStruct '" + fname +"' ...",1);
            
            try
            {
        		KWTStructHolder h = KWTStruct.readKWTStructHolder(fname);
                cdata =  h.getKWTStruct();
                fformat = h.getFormat();
            }
            catch(Exception e)
            {
    			System.out.println("Loading KWTStruct '" + fname +"' failed" );
                e.printStackTrace();
    			messageBox("Loading KWTStruct '" + fname +"' failed",1);
                return false;
            }
        }
        else if(fname.endsWith(".cnt"))
        {
    		System.out.println("Loading ContainerData '" + fname +"' ..." );
    		messageBox("Loading ContainerData '" + fname +"' ...",1);
            cdata =  ContainerData.readContainerData(fname);
		}
		else
		{
    		System.out.println("File extension name of '" + fname +"' is invalid ");
    		messageBox("File extension name of '" + fname + "' is invalid ");
		}
		
        if(cdata == null) return false; 
        
		// Canvas, layers and selection are emptied before the new data is installed, so nothing
		// from the previous document remains selected or layered.
		canvas.clear();
		// Emptied in place, because the ContainerCanvas draws by this same LayerData.
		while(layerdata.getLayerCount() > 0) layerdata.removeLayer(layerdata.getLayerPriority(0));
        selected.clear();
		
        if(cdata instanceof KWTStruct)
        {
            KWTStruct kstruct = (KWTStruct)cdata;
            canvas.setStruct(kstruct);
            canvas.setEmbeddedLibrary(kstruct.getLibrary());
            KWTManager.setTemporaryLib(canvas.getEmbeddedLibrary());
        }
        else
        {
            cdata.privateToEmbeddedLibrary((KWTStruct.EmbeddedLibrary)canvas.getLibrary());
            canvas.setContainerData(cdata, KWTManager.getLibrary());
        }
        
		want_repaint();
		
		fileinfo.filename = fname;
		fileinfo.format = fformat;
		clearBound();
		clearDirty();
        selected.setup();


        // Without a stored bound the sheet stays unbound, since clearBound ran just before.
        if (cdata.bnd != null) {
            setBound(cdata.bnd);
        }
       
        canvas.getCreatorInfo().setClassName(cdata.getBuildClsName());
		canvas.setKClass( cdata .getKClass() );
        canvas.setMethodScript(cdata.getScriptSource());
        // Layers must be rebuilt before loadEntryLayerData, which checks each child's key against
        // them.
        updateLayerList(cdata);
        loadEntryLayerData();
		
		updateFileInfo(fileinfo);
		
		return true;			
	}



    //////////////////////////////////////////////////////////
	
    public Rect2D constructFrame = new Rect2D();   
    /**
     * validBound says whether constructFrame holds a bound set by setBound; saving and
     * setBoundRect fall back to the minimum bound when it is false.
     */
    boolean validBound = false;
    boolean hasBound()         { return this.validBound; }
    
    /**
     * Sizes the outline to the sheet itself while marking the bound unset.
     */
    public void clearBound()         { 
    	myBound.set( 0 , 0 , bnd.w , bnd.h , 2.0f );
    	validBound = false; 
    }

    public void setBound( Rect2D r ) { 
    	constructFrame.set( r );
    	myBound.set( 0 , 0 , r.w , r.h , 2.0f );
    	this.validBound = true; 
    }
    
    Rect2D getBound( Rect2D r ) { r.set(this.constructFrame); return r; }
    /**
     * Union of constructFrame and minimum: frame (0,0,100,100) and minimum (-10,20,50,200) give x
     * from -10 to 100 and y from 0 to 220, so (-10,0,110,220).
     */
    Rect2D getBound( Rect2D r , Rect2D minimum ) {
        float xmin2 = minimum.x;
        float ymin2 = minimum.y;
        float xmax2 = minimum.x+minimum.w;
        float ymax2 = minimum.y+minimum.h;
        float xmax  = constructFrame.x+constructFrame.w;
        float ymax  = constructFrame.y+constructFrame.h;
        if (xmin2>constructFrame.x) xmin2 = constructFrame.x;
        if (ymin2>constructFrame.y) ymin2 = constructFrame.y;
        if (xmax2<xmax) xmax2 = xmax;
        if (ymax2<ymax) ymax2 = ymax;
        r.set(xmin2, ymin2, xmax2-xmin2, ymax2-ymin2);
        return r;
    }

    public Rect2D getMinimumBound( Rect2D b ) {
   		return getMinimumBound( canvas , b );
   	}
    
    /**
     * Union of all child bounds, seeded with minimum corner 0,0, so the result always reaches the
     * origin: one child at (50,40) sized 30x20 gives (0,0,80,60). With no children it is
     * (0,0,10,10).
     */
    public Rect2D getMinimumBound( Container curr , Rect2D b ) {

        Rect2D bound = new Rect2D();
        
        float xmin = 0;
        float ymin = 0;
        float xmax = -2000;
        float ymax = -2000;
        
        int ecnt = curr.getEntryCount();

        for( int l=ecnt-1; l>=0; l-- ) {
            
            Container.Entry e = curr.entryAt(l);
            ContainerChild obj = e.getContainerChild();

            if( obj instanceof Component ) {
            	bound.set( (Rect2D)obj.getParam( 3 ) );
            	Place p = (Place)obj.getParam( 0 );
              bound.x += p.x;
              bound.y += p.y;
            } else ((Figure)obj).getRect( bound );
            
            xmin = Math.min(xmin, bound.x );
            ymin = Math.min(ymin, bound.y );
            xmax = Math.max(xmax, bound.x + bound.w );
            ymax = Math.max(ymax, bound.y + bound.h );
            
        }

        if ( ecnt != 0 ){
        	b.set( xmin, ymin, xmax-xmin, ymax-ymin );
        } else { 
        	b.set( 0,0,10,10 );
        }

        System.out.println("minimum bounds: " + b );

        return b;
    }    
    
	void makebak(String fname) throws IOException
	{
    }
	
	
    /**
     * Only .kwt and .cnt names are saved. An existing file first goes through makebak, whose
     * IOException is printed without stopping the save. The stored bound is the explicit one or
     * the minimum bound, and updateFileInfo runs only after a successful write.
     */
    public boolean saveDocument(String fname, int format)
	{
        boolean okflag = false;
	       	       
       selected.keepEditPanelMethods();
        
		if( (fname!=null) && (fname.length()>0) )
        {
            if(fname.endsWith(".kwt"))
            {
        	   	System.out.println("Saving KWTStruct into '" + fname +"' ..." );
        	   	messageBox("Saving KWTStruct into '" + fname +"' ...",1);
                KWTStruct kstruct = canvas.extractKWTStruct();                
                kstruct = (KWTStruct) setLayer(kstruct);
                if(kstruct != null)
                {
				   	   	File newfile = new File(fname);
				   	   	if(newfile.exists())
				   	   	{
              	   try
              	   {
						   	makebak(fname);
              	   }
              	   catch(IOException e)
          	       {
              	       e.printStackTrace();
                   }
					   	}
                	   
                       Rect2D bn = new Rect2D();//rectinputdialogで参照される
                       Rect2D bn2 = new Rect2D();
                       getMinimumBound(bn2);
                       if( hasBound() ) getBound( bn );
                       else bn = bn2;
                       kstruct.bnd.set(bn);
                       KWTStruct.writeKWTStruct(fname, kstruct, format);
			       fileinfo.filename = fname;
			       fileinfo.format = format;
			       clearDirty();
                   okflag = true;
              }
            }
            else if(fname.endsWith(".cnt"))
            {
               	System.out.println("Saving ContainerData into '" + fname +"' ..." );
               	messageBox("Saving ContainerData into '" + fname +"' ...",1);
				ContainerData cd = canvas.extractContainerData();
				cd = setLayer(cd);
               	if(cd != null)
                {
				   	   	File newfile = new File(fname);
				   	   	if(newfile.exists())
				   	   	{
               	   	try
              	   	{
						   	makebak(fname);
              	   }
              	   catch(IOException e)
          	       {
              	       e.printStackTrace();
                   }
					   	}
                       
                       Rect2D bn = new Rect2D();//rectinputdialogで参照される
                       Rect2D bn2 = new Rect2D();
                       getMinimumBound(bn2);
                       if( hasBound() ) getBound( bn );
                       else bn = bn2;
                       cd.bnd.set(bn);
                       
                       // When the global library is embedded, references are rewritten with a "p:"
                       // prefix built from the file name before writing; this branch leaves
                       // fileinfo.format unchanged.
                       Library lib = KWTManager.getLibrary();
                       if(lib instanceof KWTStruct.EmbeddedLibrary)
                       {
                       	   String x = RaldelinUtil.getFileName(fname);
		       			   cd.embededToPrivateLibrary("p:" + x + "/", lib);
		       		   }
		       		   
                	   ContainerData.writeContainerData(fname, cd);
				       fileinfo.filename = fname;
				       clearDirty();
                       okflag = true;
              }
            }
            else
            {
            	System.out.println("File extension name of '" + fname +"' is invalid ");
            }
        }
        if( okflag ) updateFileInfo(fileinfo);
        return okflag;
    }
    
    /**
     * Inverse of updateLayerList, in priority order: "10Back" becomes name "Back" with flags 1 <<
     * 1 | 0 = 2. A name shorter than two characters or with a non-digit prefix throws.
     */
    public ContainerData setLayer(ContainerData setData)
    {
		ContainerData.Layer[] layer = new ContainerData.Layer[layerdata.getLayerCount()];
		int status1, status2;
		
        for (int i = 0; i < layer.length; i++)
        {
            String name = layerdata.getLayerName(layerdata.getLayerPriority(i));
            layer[i] = new ContainerData.Layer();
            layer[i].id = layerdata.getLayerPriority(i);
            // 先頭2文字は表示・ロック状態
            layer[i].name = name.substring(2, name.length());
            status1 = Integer.parseInt(name.substring(0, 1)) << 1;
            status2 = Integer.parseInt(name.substring(1, 2));
            layer[i].flags = status1 | status2;
        }
        
        setData.setLayerData(layer);
        return setData;
    }
	
    /**
     * A cancelled or empty choice returns false; otherwise the format chosen in the dialog is
     * used.
     */
    public boolean saveDocumentAs()
	{
    	FileSelectDialog fileSaveDialog = new FileSelectDialog(1, fileinfo);
	    if (parent == null) parent = getParent();
    	parent.add(fileSaveDialog);
		String fname = fileSaveDialog.choice();
		requestFocus();
        if(fname==null || fname.length() == 0 ) 	{
            return false;
        }
		return saveDocument(fname, fileSaveDialog.getFormat());
    }
    	
    /**
     * Always asks for a file name, even when the document already has one.
     */
    public boolean saveDocument()
	{
        return saveDocumentAs();
    }
    
    public void setDirty()
	{
        notSaved = true;
    }
    
    private void clearDirty()
	{
        notSaved = false;
    }
    
    public boolean isDirty(){return notSaved;}
    
    /**
     * Returns false when the user gives no file name, otherwise the result of saving.
     */
    public boolean querySave()
	{
	    FileSelectDialog fileSaveDialog = new FileSelectDialog(1, "Save changes to", "Yes", "No",fileinfo); 
	    if (parent == null) parent = getParent();
    	parent.add(fileSaveDialog);
		String fname = fileSaveDialog.choice();
		requestFocus();
        if(fname==null || fname.length() == 0) return false;
		return saveDocument(fname, fileSaveDialog.getFormat());
    }
	
	
    /**
     * After an optional save prompt the document resets: no filename, format 4, empty canvas and
     * layers, unbuffered canvas, no bound, clean state and cleared selection.
     */
    protected void newDocument()
	{
		if(isDirty()){ querySave(); }
		fileinfo.filename = null;
		fileinfo.format = 4;
		canvas.clear();
		while(layerdata.getLayerCount() > 0) layerdata.removeLayer(layerdata.getLayerPriority(0));
		canvas.setBuffered(false);
		want_repaint();
		clearBound();
		clearDirty();
        selected.clear();
    }
    
    /**
     * Option 1 saves and exits, option 2 exits without saving; System.exit does not return. Option
     * 3 keeps the program running and restores focus, and any other option returns.
     */
    protected void quit()
	{
		if(isDirty())
		{
		    OptionDialog option = new OptionDialog("save changes?");
		    if (parent == null) parent = getParent();
    		parent.add(option);
			
			switch(option.getOption())
			{
			case 1: // YES
                requestFocus();
				querySave();
				System.out.println("Quiting...");
                System.exit(0);
			case 2: // NO
	            requestFocus();
				System.out.println("Quiting...");
				System.exit(0);
				break;
			case 3: // CANCEL
				break;
			default:
				return;
			}
	        requestFocus();
		}
		else
		{
			System.out.println("Quiting...");
			System.exit(0);
		}
	}
    
    void messageBox(String msg){messageBox(msg,0);}

    /** メッセージを表示する。timeout が 0 でなければその秒数後に消える */
    public void messageBox(final String msg,int timeout){
        if (parent == null) parent = getParent();
        final Container msgBase = new Container();
        if ( timeout != 0 ){
        	KWTManager.getEventQueue().postEvent(
        	     new TimerEvent( timeout * 1000 , null ){
        		      public void timerInvoked(TimerEvent e) {
                        synchronized( KWTManager.PAINT_LOCK ) { msgBase.disappear(); }
                  }
                }
              );
        }
        msgBase.setRect( 0 , 0 , ((Container)parent).bnd.w , ((Container)parent).bnd.h );
        
        DrawingFigure msgArea = new DrawingFigure();
        msgArea.setDrawingObject( new Rectangle(((Container)parent).bnd.w * 0.5f -100 , ((Container)parent).bnd.h * 0.5f -20 , 100 , 40 , 2.0f ) );
        msgArea.setInnerStroke( new Stroke(1, CosmicStyle.gray4,1.0f, 0.0f) );
        msgArea.setFill( midnightbluefill );
        
        msgBase.addFigure(msgArea);
        
        TextFigure msgfig = new TextFigure(msg);
        TextStyle textStyle = new TextStyle("C21Small");
        msgfig.setTextStyle(textStyle, KWTManager.getLibrary());
        
        float width = msgfig.strwidth();
        
        msgfig.setRect( ((Container)parent).bnd.w * 0.5f -190, ((Container)parent).bnd.h * 0.5f -190 + 10 , width + 10 , 16 );
        msgBase.addFigure(msgfig);
        
        // The box is resized to the text: text 180 wide gives a 200x60 box at the parent centre
        // minus 200 on both axes, with the text 10 units inside it.
        msgArea.setRect( ((Container)parent).bnd.w * 0.5f -200 , ((Container)parent).bnd.h * 0.5f -200 , width + 20 , 60 );
        
        parent.add( msgBase );
        
        msgBase.addMouseListener(
        	  new Container(){
            	   public void mousePressed( MouseEvent e ){
					         e.consume();
        					LayoutingSheet.this.parent.remove( msgBase.getEntry() );
              		}
        	  	}
          );
        msgBase.requestFocus();
    }

    //////////////////////////////////////////////////////////
    
    public void undo()
	{
        selected.doUndo();
    }

    public void redo()
	{
        selected.doRedo();
    }
    
    
    //////////
    
    public void zoomIn()
	{
    	// Doubles or halves the zoom while the top-left canvas point stays fixed: 1, 2, 4 going in
    	// and 1, 0.5, 0.25 going out.
    	varyMagnification(scale*2f);
		want_repaint();
    }
    
    public void zoomOut()
	{
    	varyMagnification(scale*0.5f);
		want_repaint();
    }    
    
    /**
     * Calls the hooks in a fixed order around opening the panel, so they see the new target.
     */
    public void editPanel()
	{
		selected.keepEditPanelMethods();    
        selected.editPanel();
        selected.setEditPanelTarget(target);
        selected.updateEditPanel();    
        
        selected.contentsUpdated();
    }
    
    public void editPanelDone()
	{
        selected.doneContEdit();
    }
    
    public void editMethod()
	{
        editMethod(target);
    }
    
    public void setBoundRect()
	{
        selected.setBoundRect();
    }
	
    public void setEnvelope()
	{
        env.setEnvelope(this.target);
    }
    
    //////////
	
	public void bringToFront()
	{
		selected.toUpper();
		want_repaint();
	}

	public void sendToBack()
	{
		selected.toLower();
		want_repaint();
	}

    //////////////////////////////////////////////////////////

	public void keyPressed( KeyEvent e )
    {
    	   // Arrow keys move the selection 1 unit, or move_shift units with Shift, and do nothing
    	   // while Ctrl is held; each release runs keySet.
    	   int move_shift = 10;
    	   int key = e.getKeyCode();
          switch( key )
    		{                   
      case 38 : // 上
                                      if( shift && !b_ctrlkey){
                         	              selected.keyMove( 0 , -move_shift , e.getModifiers() );
                                      } else if ( !shift && !b_ctrlkey)
                                      selected.keyMove( 0, -1 , e.getModifiers() );
                                      break;
      case 40 : // 下
                                      if( shift && !b_ctrlkey ){
                         	              selected.keyMove( 0 , move_shift , e.getModifiers() );
                                      } else if ( !shift && !b_ctrlkey)
                                      selected.keyMove( 0, 1 , e.getModifiers() );
                                      break;
     case 37 : // 左
                                      if( shift && !b_ctrlkey ){
                         	              selected.keyMove( -move_shift ,  0 , e.getModifiers() );
                                      } else if ( !shift && !b_ctrlkey)
                                      selected.keyMove( -1 , 0 , e.getModifiers() );
                                      break;
     case 39 : // 右
                                      if( shift && !b_ctrlkey ){
                         	              selected.keyMove( move_shift ,   0 , e.getModifiers() );
                                      } else if ( !shift && !b_ctrlkey)
                                      selected.keyMove( 1 , 0 , e.getModifiers() );
                                      break;
                                      
             // Delete removes the whole selection, each object with its own undo step.
             case 127: selected.remove();e.consume();break; // Delete
             case 10: break; // Enter
    			// Shift goes to the current tool, whose isShiftPressed drives the axis and square
    			// constraints in updatePointer.
    			case 16:				currTool.setShiftPressed(true); want_repaint();break; // Shift
    			case 17:	b_ctrlkey = true; break; // Ctrl
    			default:
			      // Letter shortcuts apply only when the console's command modifier is not held
			      // and the key code is at least 65.
			      if( (e.getModifiers() & Console.getConsole().getCommandModifier()) == 0 && key >= 65 ){
    					switch( key )
    					{
                case 83: selectTool(Select); // S
        				break;
                case 76: selectTool(DrawLines); // L
        				break;
                case 80: selectTool(DrawPolygon); // P
    			  break;
              case 84: selectTool(Text); // T
                break;
              case 67: selectTool(FrameCircle); // C
                break;
              case 72: selectTool(PanScroll); // H
                break;    
    		      case 77: selectTool(Magnifier); // M
                break;
              case 82: selectTool(FrameRectangle); // R
              break;              
    		    default: break;
    			}	
    			// The event is then consumed unless its code lies in 112 to 123, which stay
    			// unconsumed.
    			if( key < 112 || key > 123 ){
    				  e.consume();
    				}
    				
    			}
    			break;
    		}
    	}
    	
    	/**
    	 * キーを離した時の処理
    	 */
        public void keyReleased( KeyEvent e ){
            int key = e.getKeyCode();
            switch ( key ){
                // Releasing an arrow key runs keySet, which stores the accumulated keyboard move
                // as an undo step.
                case 38 :  selected.keySet(); break; // 上
                case 40 :  selected.keySet(); break; // 下
                case 37 :  selected.keySet(); break; // 左
                case 39 :  selected.keySet(); break; // 右
    			case 16: // Shift
                    currTool.setShiftPressed(false); 
                    want_repaint(); 
                    break;
    			case 17:	b_ctrlkey = false; break; // Ctrl
            }
        }
        
    protected void locUpdated_Snd( float x , float y ){
    	}

      final Vector2D tmpmiscloc = new Vector2D();
             
      /**
       * A mouse press takes focus and a wheel event zooms, and both still reach the tool
       * afterwards. The pointer's canvas position goes to locUpdated_Snd, and events the tool
       * leaves unhandled go to forward if set, otherwise to the canvas.
       */
      protected boolean processEvent( Event event){
      	    Vector2D loc = tmpmiscloc;
            boolean ret = false;                   
	          
            if( event instanceof KeyEvent )	return processKeyEvent((KeyEvent)event);

            if( event instanceof MouseEvent ){
                if ( event.getID() == 501 ){ // マウス押下
                    requestFocus();
                }else if ( event.getID() == 505 ){ // ホイール
                    zoomGrid((MouseEvent)event);
                }
                
	              MouseEvent me = (MouseEvent)event;
	              float x = me.getX();
                float y = me.getY();
                getCanvasLocation( x, y, loc );
                locUpdated_Snd( loc.x, loc.y );
            }
	        
            ret = currTool.doProc( event );
		    
            if(ret) return true;

            if(forward != null) {
		        return forward.postEvent(event);
			}
		        
	        return canvas.postEvent( event );
    }

	public boolean acceptDrop(DropTargetEvent e)
	{
		if(forward != null && forward instanceof DropTarget)
		{
			return ((DropTarget)forward).acceptDrop(e);
		}
		return false;
	}
	
	/**
	 * Select and menu tools get null; the others get the cursor loaded in the constructor.
	 */
	public KWTCursor getCursor()
	{
        if( currTool == figureTool ) return crossCursor;
		else if( currTool == textTool ) return ibeamCursor;
		else if( currTool == scrollTool ) return scrollCursor;
		else if( currTool == lensTool ) return loupeCursor;
		
		return null;
	}
	
	public int getMode(){
	  return mode;
	}

	public FigureKeeper getFigureKeeper(){
		return figureKeeper;
	}

	/** マウスホイールで表示倍率を段階的に変える。マウス位置が固定される */
  	public void zoomGrid(MouseEvent me){
        float gmx = me.getX();
        float gmy = me.getY();
        
        Vector2D loc = getCanvasLocation( gmx , gmy , new Vector2D() );
        float mag = getMagnification();
        float tx,ty;
        getShowPoint(new Vector2D());
			
        switch ( me.getWheelRotation() ){
            case -1:
            // 等倍より大きいときは整数倍率で縮小
            if( mag > 1 ){ mag = (int)(mag - 1); }
            // 等倍以下のときは 1/n の n を増やす
            else {
                 float fmag = (int)(1/mag + 0.5f);
      	     fmag = (int)(fmag + 1 );      	    
                 mag = 1 / fmag;
              }
            tx = loc.x - gmx/mag;
            ty = loc.y - gmy/mag;
            
            varyMagnification(mag);
            setShowPoint( tx , ty );

            want_repaint();            
            me.consume();
            break;
            
            case 1:
            // 等倍以上のときは整数倍率で拡大
            if( mag >= 1 ){ mag = (int)(mag + 1); }
            // 等倍未満のときは 1/n の n を減らす
            else {
                 float fmag = (int)(1/mag + 0.5f);
                 fmag = (int)(fmag - 1 );
                 if( fmag <1 ){ fmag = 1;}
                 mag = 1 / fmag;
              }
            tx = loc.x - gmx/mag;
            ty = loc.y - gmy/mag;

						varyMagnification(mag);
            setShowPoint( tx , ty );

            want_repaint();
            me.consume();
            break;
  	    }
  	}      
  	
}
