/*
 * Editing surface that draws a grid and the children of an inner Target container under a pan
 * offset (topx, topy) and a zoom (scale), and converts points between screen and canvas
 * coordinates. Files or library resources dragged onto it arrive through processDropTargetEvent
 * and dropped. Per-type handlers then add entries to the Target's embedded library, build a
 * Component or Figure, and hand it to the Selected model through objDropped_Rcv. The handlers use
 * right and selected, and Target.paint uses layerdata, without null checks, so setRightPanel,
 * setSelectedModel and setLayerData must be called first.
 */
package tool.builder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import raldelin.app.VecMovie;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.BitmapFontData;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.io.ExternalizerInputStream;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerChild;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.Stroke;
import raldelin.kwt.VectorFigure;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.util.PropertyManager;
import raldelin.util.TextureMaker;

import tool.builder.layer.LayerData;

public class ContainerCanvas extends Component implements DropTarget {
	
	/**
	 * Grid step in canvas units, used until setGridSpacing changes it.
	 */
	public static final int DEFAULT_GRID_SPACING = 8;

	KWTBuilder builder;
	Fill backfill = new Fill(208,208,208,255);
	Stroke dropistroke =
		new Stroke(1, new KWTColor(245,224,100), 3, 0);
	Stroke dropostroke =
		new Stroke(1, new KWTColor(245,224,100), 2, 0);
	Stroke regionistroke =
		new Stroke(1, CosmicStyle.black, 1, 0);

	KWTStruct struct;
	Target target;
	/**
	 * topx and topy are the canvas point shown at the view's top-left corner; scale is the
	 * magnification.
	 */
	float topx=0,topy=0, scale=1;
	/**
	 * True from drag-enter until drag-exit or drop; while true, paintComponent draws the highlight
	 * border.
	 */
	boolean dragentering;
	KWTBuilder.RightPanel right;
	int filecount = 0;
	LayoutingSheet.Selected selected;
	PropertyManager pm;
	LayerData layerdata;
	
	/**
	 * Smallest grid spacing in screen pixels; Target.paint widens the step when zooming out would
	 * draw lines closer than this.
	 */
	private static final int MIN_GRID_SPACING_ON_SCREEN = 5;
	
	private boolean showGrid;
	
	private int gridSpacing = DEFAULT_GRID_SPACING;

	public ContainerCanvas(KWTBuilder bl){
		builder = bl;
		setBuffered(true);
		target = new Target();
		// The Target spans 2000 by 2000, the same area paint fills as background.
		target.setRect(0,0, 2000,2000);
		addModalMouseListener(this);
		setDropTarget(this);
		
		// showGrid starts false, so this call changes the value and triggers a repaint.
		this.setShowGrid(true);
	}
	
	public boolean isShowGrid() {
		return showGrid;
	}
	
	public void setShowGrid(boolean showGrid) {
		// Both setters repaint only when the value actually changes.
		boolean oldShowGrid = this.showGrid;
		if (oldShowGrid != showGrid) {
		    this.showGrid = showGrid;
		    repaint();
		}
	}
	
	public int getGridSpacing() {
		return gridSpacing;
	}
	
	public void setGridSpacing(int gridSpacing) {
		int oldGridPacing = this.gridSpacing;
		if (oldGridPacing != gridSpacing) {
		    this.gridSpacing = gridSpacing;
		    repaint();
		}
	}

	public void updateFrame(){
		super.updateFrame();
		target.updateFrame();
	}

	public boolean needsRepaint(Component[] buf, int[] bc){
		// target.needsRepaint runs before super's, so it is evaluated on every call and not only
		// when super reports false.
		boolean b = target.needsRepaint(buf, bc);
		if(!super.needsRepaint(buf, bc) && b == false){
			return false;
		} else
			return true;
	}

	public void paintComponent(KWTGraphics g){
		g.kglPushMatrix();
		g.multKWTMatrix(getMatrix());
		if(buffered){
			buffer.bind(g);
			// GL_TEXTURE_MAG_FILTER / GL_TEXTURE_MIN_FILTER = GL_NEAREST
			g.kglTextureStageState(10240, 9728);
			g.kglTextureStageState(10241, 9728);
			g.kglColor3f(1,1,1);
			// When zoomed in, the first size pair is divided by scale, e.g. scale 2 on a 400-wide
			// canvas gives 200; zooming out is handled in paint by kglScale instead. Nearest
			// filtering keeps magnified pixels sharp, and linear filtering is restored afterwards.
			if(scale > 1)
				buffer.draw(0,bnd.h, bnd.w / scale,-bnd.h / scale, 0,0,bnd.w,bnd.h, g);
			else
				buffer.draw(0,bnd.h, bnd.w,-bnd.h, 0,0,bnd.w,bnd.h, g);
			// GL_TEXTURE_MAG_FILTER / GL_TEXTURE_MIN_FILTER = GL_LINEAR
			g.kglTextureStageState(10240, 9729);
			g.kglTextureStageState(10241, 9729);

			if(dragentering){
				g.setStroke(dropistroke, dropostroke);
				g.drawRect(0,0, bnd.w,bnd.h, 0);
			}
		} else
			paint(g);
		g.kglPopMatrix();

	}

	public void paint(KWTGraphics g){
		// Scaling comes before the translate, so a canvas point maps to (point - top) * scale, the
		// same transform as getContainerLocation and getCanvasMatrix.
		g.setFill(backfill);
		g.fillRect(0,0, 2000,2000, 0);
		if(scale < 1)
			g.kglScale(scale, scale, 1);
		g.kglTranslate(-topx, -topy, 0);
		target.paint(g);
	}

	public Vector2D getCanvasLocation(float x, float y, Vector2D out){
		// Inverse of the view transform, truncated to int: with scale 2 and topx 100, screen x 51
		// gives (int)(25.5 + 100) = 125.
		return out.set((int)(x/scale+topx), (int)(y/scale+topy));
	}

	public Vector2D getContainerLocation(float x, float y, Vector2D out){
		return out.set((x-topx)*scale, (y-topy)*scale);
	}

	public KWTMatrix getCanvasMatrix(KWTMatrix m){
		m.set(getMatrix());
		m.scale(scale, scale);
		m.translate(-topx, -topy);
		return m;
	}

	/**
	 * These setters only store values; the caller must trigger any repaint.
	 */
	public void setMagnification(float mag){
		this.scale = mag;
	}

	public void setShowPoint(float showX, float showY){
		topx = showX;
		topy = showY;
	}

	public boolean acceptDrop(DropTargetEvent e){
		Object o = e.getData();
		// Only File arrays and ResourceSet instances are accepted; dropped casts on this same
		// split.
		if(!(o instanceof File[]) && !(o instanceof ResourceSet))
			return false;
		return true;
	}

	public KWTCursor getCursor(){
		return null;
	}

	void dropped(DropTargetEvent e){
		Object o = e.getData();
		// The drop point is converted to canvas coordinates first, so new objects land under the
		// cursor at the current pan and zoom.
		Vector2D loc = getCanvasLocation(e.getX(), e.getY(), new Vector2D());

		if(o instanceof File[]){
			fileDropped(loc.x, loc.y,(File[])o);
		}else{
			ResourceSet r = (ResourceSet)e.getData();
		        // Dispatch goes by the type of the resource value; panels, images and vectors pass
		        // the key so the handler looks the resource up in the library again. Unknown types
		        // are only printed.
		        if(r.val instanceof Library.UIClass)
			   uiDropped(loc.x, loc.y, (Library.UIClass)r.val);
	            else if(r.val instanceof ContainerData)
	                panelDropped(loc.x, loc.y, r.key);
	            else if(r.val instanceof GLImage)
	                imageDropped(loc.x, loc.y, r.key);
	            else if(r.val instanceof Library.FigureClass)
	            	figureDropped(loc.x, loc.y, (Library.FigureClass)r.val);
	            else if(r.val instanceof raldelin.app.VecMovie)
	                vectorDropped(loc.x, loc.y, r.key);
	            else{
	            	System.out.println("Droped Object is " + r.val);
	            }
		}
	}

	/**
	 * Reads a single object; the finally block closes the file stream even when readObject throws.
	 */
	Object getContent(File f)throws Exception{
		FileInputStream fin = new FileInputStream(f);
		try{
			ExternalizerInputStream oin = new ExternalizerInputStream(fin);
			Object o = oin.readObject();
			oin.close();
			return o;
		}finally{
			fin.close();
		}
	}

	void fileDropped(float x, float y, File[] files){
		float xx = x;
		float yy = y;
		int kwtFileNo=-1;
		// The extension is the lower-cased text after the last dot. Each file is placed 20 units
		// right of and below the previous one, counting every file: three images dropped at (100,
		// 100) land at (100, 100), (120, 120) and (140, 140). Library names get the prefix "e:".
		for(int i=0;i<files.length;i++){
			String filename = files[i].getName();
			String ex = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
			if(ex.equals("bmpf")){
				// bitmapfont
				String name = filename.substring(0,filename.length()-5);
				try{
					BitmapFontData bf = (BitmapFontData)getContent(files[i]);
					((KWTStruct.EmbeddedLibrary) target.getLibrary()).addBitmapFontData("e:" + name, bf);					
					System.out.println("Font '" + name + "' added into embedded library " + bf);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(ex.equals("agi")){
				// AGI Image
				String name = filename.substring(0,filename.length()-4);
				try{
					GLImage im = (GLImage)getContent(files[i]);
					Hashtable t = target.getLibrary().getImages();
					Object o = null;
					o = t.get("e:" + name);
					if(o != null) t.remove(o);

					((KWTStruct.EmbeddedLibrary) target.getLibrary()).addImage("e:" + name, im);
					System.out.println("Image '" + name + "' added into embedded library. " + im);
					if(im != null) imageDropped(xx,yy,"e:"+name);
					right.libs.updateList();
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(ex.equals("gif") || ex.equals("jpg") || ex.equals("jpeg") || ex.equals("png")){
				// Strips the extension and its dot, so "logo.jpeg" gives "logo".
				String name = filename.substring(0,filename.length()-ex.length()-1);
				try{
					TextureMaker tm = new TextureMaker(files[i].getPath());
					GLImage im = tm.getGLImage();
					Hashtable t = target.getLibrary().getImages();
					Object o = null;
					o = t.get("e:" + name);
					if(o != null) t.remove(o);

					((KWTStruct.EmbeddedLibrary) target.getLibrary()).addImage("e:" + name, im);
					System.out.println("Image '" + name + "' added into embedded library. " + im);
					if(im != null) imageDropped(xx,yy,"e:"+name);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(ex.equals("cnt")){
				// Container
				String name = filename.substring(0,filename.length()-4);
				try{
					ContainerData cd = (ContainerData)getContent(files[i]);
					Hashtable t = target.getLibrary().getPanels();
					Object o = null;
					o = t.get("e:" + name);
					if(o != null) t.remove(o);
					((KWTStruct.EmbeddedLibrary) target.getLibrary()).addPanel("e:" + name, cd);					
					if(cd != null) panelDropped(xx,yy,"e:"+name);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(ex.equals("kwt")){
			  // Only the index is recorded here; a later .kwt file in the same drop replaces an
			  // earlier one.
			  kwtFileNo=i;
			}else if(ex.equals("swf")){
				// Flash
				String name = filename.substring(0,filename.length()-4);
				VecMovie vm = new raldelin.app.VecMovie();
				vm.setFile(files[i]);
				// ベクターイメージも同様に同名チェック
				Hashtable t = target.getLibrary().getFigures();
				Object o = t.get("e:" + name);
				if(o != null) t.remove(o);
				
				((KWTStruct.EmbeddedLibrary) target.getLibrary()).addFigure("e:" + name, vm);
				System.out.println("VecMovie '" + name + "' added into embedded library. " + vm);
				vectorDropped(xx,yy,"e:"+name);
				right.libs.updateList();
			}
			xx += 20;
			yy += 20;
		}
		
		// The layout file is opened after every other file has been handled, and a dirty sheet is
		// offered a save first.
		if(kwtFileNo != -1) {
		  if(builder.root.sheet.isDirty()) builder.root.sheet.querySave();
		  builder.root.openFileDrop(files[kwtFileNo].getPath(),files[kwtFileNo].getName());
		}

		right.updateList();
	}

	void uiDropped(float x, float y, Library.UIClass cls){
		try{
			Component c = cls.createComponent();
			c.p.x = x;
			c.p.y = y;
			// updateMatrix is needed after setting p so the new position takes effect before the
			// component is handed over.
			c.updateMatrix();
			selected.objDropped_Rcv(x, y, c);
        }catch(Exception e){
        	e.printStackTrace();
        }
	}

        void figureDropped(float x, float y, Library.FigureClass cls){
		try{
			Figure fig = cls.createFigure();
			fig.translate(x, y);
			selected.objDropped_Rcv(x, y, fig);
        }catch(Exception e){
        	e.printStackTrace();
        }
	}

	/**
	 * No try block here: a name missing from the library makes cd null and throws on
	 * createContainer.
	 */
	void panelDropped(float x, float y, String name){
		Library lib = target.getLibrary();
		ContainerData cd = lib.getPanel(name);
		Container c = cd.createContainer(lib);
		c.setCreatorInfo(new Component.CreatorInfo(3, name, cd.getBuildClsName(), lib));
		c.p.x = x;
		c.p.y = y;
		c.updateMatrix();
		selected.objDropped_Rcv(x, y, c);
		}

	void imageDropped(float x, float y, String imgname){
		Texture t = target.getLibrary().getImage(imgname); 
		// The figure takes the texture's rect width and height for both its size pairs and is
		// placed at the drop point.
		float w = t.getRectWidth(), h = t.getRectHeight();
		Figure fig = new ImageFigure(imgname, new KWTColor(255,255,255),
		                                       0,0, w,h, x,y,w,h);
		selected.objDropped_Rcv(x, y, fig);
	}

        void vectorDropped(float x, float y, String vecname){
                VecMovie vm = (VecMovie)target.getLibrary().getFigure(vecname);
		System.out.println("UUNCO " + vecname + " " + vm);
                // Vector figures always start at a fixed 64 by 64.
                float w = 64,  h = 64;
                Figure fig = new VectorFigure(vecname, new KWTColor(255,255,255),
					      x,y, w,h);
		System.out.println("VectorImage is " + vecname + " " + w + " " + h);
                selected.objDropped_Rcv(x, y, fig);
        }

	protected boolean processDropTargetEvent(DropTargetEvent e){
		// Enter and exit toggle the highlight and repaint the parent; a drop clears the flag and
		// dispatches. Other IDs are ignored, and the result reports whether the event was
		// consumed.
		switch(e.getID()){
		case 3000: // drag entered
			dragentering = true;
			getParent().repaint();
			break;
		case 3001: // drag exited
			dragentering = false;
			getParent().repaint();
			break;
		case 3003: // dropped
			dragentering = false;
			dropped(e);
			break;
		}
		return e.isConsumed();
	}

        public void setRightPanel(KWTBuilder.RightPanel right){
                this.right = right;
        }

        public void setSelectedModel(LayoutingSheet.Selected selected){
                this.selected = selected;
        }

        public void setLayerData(LayerData _layerdata){
                layerdata = _layerdata;
        }

	/**
	 * Root container of the edited layout; it owns the embedded library that every drop handler
	 * writes into.
	 */
	public class Target extends Container {

		private Rect2D region = null;

		public Target(){
			clear();
		}

		/**
		 * Each clear builds a fresh embedded library over the base library and registers it with
		 * KWTManager, so resources embedded earlier no longer appear.
		 */
		public void clear(){
			super.clear();
			embeddedLibrary = new KWTStruct.EmbeddedLibrary(KWTManager.getBaseLibrary());
			setCreatorInfo(new Component.CreatorInfo(1, null, null, embeddedLibrary));
			KWTManager.setTemporaryLib(embeddedLibrary);
		}

		/**
		 * If the library was set to null, it is rebuilt lazily with the same registration as
		 * clear, and an error line is printed.
		 */
		public Library getLibrary(){
			if(embeddedLibrary == null){
				embeddedLibrary = new KWTStruct.EmbeddedLibrary(KWTManager.getBaseLibrary());
				setCreatorInfo(new Component.CreatorInfo(1, null, null, embeddedLibrary));
				KWTManager.setTemporaryLib(embeddedLibrary);
				System.err.println("Target: internal error. embeddedLibrary==null");
			}
			return embeddedLibrary;
		}

		public Container.FigureEntry addFigure(Figure f){
			return super.addFigure(f);
		}

		public Library getEmbeddedLibrary() {
			return embeddedLibrary;
		}

		/**
		 * fileDropped casts getLibrary() to KWTStruct.EmbeddedLibrary, so a library of another
		 * type set here makes such drops throw ClassCastException.
		 */
		public void setEmbeddedLibrary(Library embeddedLibrary) {
			this.embeddedLibrary = embeddedLibrary;
		}

		public Rect2D getRegion() {
			return region;
		}

		/**
		 * paint outlines the region only when both its width and its height are positive.
		 */
		public void setRegion(Rect2D region) {
			this.region = region;
		}
		
		final KWTColor gridMinorColor = new KWTColor(200, 200, 255); // ギリギリ見える
		final KWTColor gridMajorColor = new KWTColor(180, 180, 255); // 見える
		
		public void paint(KWTGraphics g){
			if (ContainerCanvas.this.showGrid) {
				int step = ContainerCanvas.this.gridSpacing;
				// With spacing 8 at scale 0.5 the screen gap is 4 < 5, so step becomes (int)(5 /
				// 0.5) = 10.
				if (step * ContainerCanvas.this.scale < MIN_GRID_SPACING_ON_SCREEN) {
					step = (int)(MIN_GRID_SPACING_ON_SCREEN / ContainerCanvas.this.scale);
				}
				
				int sx = (int)ContainerCanvas.this.topx ;
				// The start is snapped to a step multiple and moved back one step, e.g. topx 37
				// and step 8 give 24. The end adds two steps past the visible width, giving 24 +
				// 16 + 400 = 440 for a 400-wide view at scale 1.
				sx = (sx / step) * step - step;
				
				int ex = (int)(sx + step * 2 + ContainerCanvas.this.bnd.w / ContainerCanvas.this.scale);
				
				int sy = (int)ContainerCanvas.this.topy;
				sy = (sy / step) * step - step;
				
				int ey = (int)(sy + step * 2 + ContainerCanvas.this.bnd.h / ContainerCanvas.this.scale);
				
				g.setColor(gridMinorColor);
				g.kglBegin(1); // GL_LINES
				for (int x = sx; x < ex; x += step) {
					g.kglVertex2f(x, sy);
					g.kglVertex2f(x, ey);
				}
				for (int y = sy; y < ey; y += step) {
					g.kglVertex2f(sx, y);
					g.kglVertex2f(ex, y);
				}
				g.kglEnd();
			}
			
			// Children are drawn in entry order. Null entries, invisible children and children on
			// hidden layers are skipped. Components use paintComponent, Figures use paint, and
			// other child types are not drawn.
			for(int j = 0; j < getEntryCount(); j++){
				Entry e = entryAt(j);
				if(e == null) continue;
				ContainerChild child = e.getContainerChild();
				if(!child.isVisible()) continue;
				// レイヤが隠されている時は描画しない
				if(!layerdata.isVisibleLayer(child.getLayerKey())) continue;

				if(child instanceof Component){
					Component c = (Component)child;
					c.paintComponent(g);
				} else if(child instanceof Figure){
					Figure f = (Figure)child;
					f.paint(g);
				}
			}

			// The region outline is drawn last, above the children.
			if(region != null && region.w > 0 && region.h > 0){
				g.setStroke(regionistroke, null);
				g.drawRect(region.x, region.y, region.w, region.h, 0);
			}
		}
	}

}
