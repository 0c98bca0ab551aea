/*
 * Displays one selected AGI image, possibly animated, centred on a tiled background, and hosts an
 * inner Target container that draws a grid, its children and an optional region outline. A
 * selection arrives through setSelectAgi, setAGIField or a drag-and-drop, and each path resets
 * zoom and the right panel's zoom field and sets the new-file flag. In buffered mode
 * paintComponent draws the buffer, the drop highlight, the background tiles, the image with the
 * chosen blend mode and the status text, in that order; otherwise paint draws the scrolled, scaled
 * Target. The selection methods dereference right, so LeftRightPanelSet must run first.
 */
package tool.agiview;

import java.io.File;
import java.io.FileInputStream;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.font.BitmapFontData;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.Resource;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.Place;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.util.ResourceManager;
import raldelin.util.TextureMaker;

/**
 * The constructor registers this component as its own drop target, so drag events reach
 * processDropTargetEvent.
 */
public class AGIContainerCanvas extends Component implements DropTarget, GLConstants {
    /**
     * Each blend constant is passed unchanged to kglSetBlend in brend.
     */
    public static final int DEFAULT_GRID_SPACING = 8;
    public static final int BLEND_TYPE_OFF		= 0;
    public static final int BLEND_TYPE_BLEND	= 1;
    public static final int BLEND_TYPE_ADD		= 2;
    public static final int BLEND_TYPE_MULT		= 3;
    public static final int BLEND_TYPE_ALPHAADD	= 4;
    
    AGIViewer agiviewer;
    Fill backfill = new Fill(208,208,208,255);
    Stroke dropistroke = new Stroke(1, new KWTColor(245,224,100), 3f, 0);
    Stroke dropostroke = new Stroke(1, new KWTColor(245,224,100), 2f, 0);
    Stroke regionistroke = new Stroke(1, CosmicStyle.black, 1f, 0);

    KWTStruct struct;
    
    boolean b_playanime;
    Target target;
    /**
     * topx and topy give the canvas point shown at the view origin, and scale is the view
     * magnification. getCanvasLocation, getContainerLocation, paint and Target.paint all use them.
     */
    float topx = 0, topy = 0;
    float scale = 1.0f;
    boolean dragentering;
    AGIViewer.LeftPanel left;
    Target canvas;
    AGIViewer.RightPanel right;
    /**
     * Multiplies the selected texture's size in paintComponent only, and is reset to 1 on every
     * new selection.
     */
    float zoom = 1;
    boolean isnewfile;
    TextFigure data;
    AGIField selectagi = null;
    /**
     * Set to true by each new selection and cleared only by rightreset; isNewReadFile reports it.
     */
    boolean isNewFile;
    boolean b_selectcheck;
    /**
     * Tint applied to the background tiles.
     */
    KWTColor agicolor=new KWTColor(0xffffffff);
    /**
     * Target.paint widens the grid step whenever lines would fall closer than this many screen
     * pixels.
     */
    private static final int MIN_GRID_SPACING_ON_SCREEN = 5;
    private boolean showGrid;		// is grid shown?
    private int gridSpacing = DEFAULT_GRID_SPACING;
    final Vector2D invisiVec = new Vector2D();
    final Place invisiPlace = new Place();
    static final KWTColor lightYellow = new KWTColor(0xdddd99ff);
    final float tagpos = 20f;
    final Vector2D vpos =new Vector2D();
    Stroke invisibleStroke;
    Rect2D invisiRect = new Rect2D();

    public static Resource res, toolresource;
    Texture BgTexture=null;
    GLImage BgImage;
    
    int Blendtype = BLEND_TYPE_OFF;
	KWTColor DataTextColor = new KWTColor();

    public AGIContainerCanvas() {
	setBuffered(true);
	target=new Target();
	canvas=target;
	// The 2000 by 2000 size matches the area that paint fills with backfill.
	target.setRect(0,0,2000,2000);
	
	isNewFile = false;
	b_playanime = false;
	b_selectcheck = true;
	// If the resource is missing or is not an ArrayGLImage, BgTexture stays null and
	// paintComponent skips the background tiling.
	Resource r= ResourceManager.getResource("/kwttool/images/bg_check2.agi");
	Object o;
	o = r == null ? null : r.getContent();
	if (o != null && o instanceof ArrayGLImage) {
		ArrayGLImage agi = (ArrayGLImage)o;
		Texture texture = new GLImageTexture(agi);
		BgTexture = new GCTexture(texture);
		GLRegistry.register(BgTexture);
	}

	data = new TextFigure(); 
	data.setTextStyle(new TextStyle("gothic",null, new Vector2D(1,1)), null);
	// The same DataTextColor object is reused, and setCanvasData switches it between this value
	// and red.
	DataTextColor.set(0,0,0,0);
	data.setColor(DataTextColor);
	data.setRect(330, 400, 120, 12);
	data.setText("");
	
	setDropTarget(this);
	// showGrid starts false, so this call changes it and triggers a repaint.
	setShowGrid(true); // grid is on by default
    }

	public void LeftRightPanelSet(AGIViewer.LeftPanel l,AGIViewer.RightPanel r) {
		right = r;
		left = l;
	}

	/**
	 * The string "SELECT" asks for a summary of the selected field, such as "a.agi 1024 ANIME 64 ×
	 * 32", or empty text when nothing is selected. Any other string is shown as a message in red.
	 */
	public void setCanvasData(String s) {
		if(s == "SELECT") {

			if(selectagi != null) {
				DataTextColor.set(0,0,0,0);
				data.setColor(DataTextColor);
				String str = new StringBuilder().append(selectagi.name).append(" ").append(selectagi.size).append(" ").append(selectagi.type).append(" ").append(selectagi.Width).append(" \u00d7 ").append(selectagi.Height).toString();
				data.setText(str);
			} else {
				data.setText("");
			}

		} else {
			DataTextColor.set(255,0,0,255);
			data.setColor(DataTextColor);
			data.setText(s);
		}
	}

    public boolean isShowGrid() {
        return showGrid;
    }

    /**
     * Repaints only when the value actually changes, so repeated calls with the same value cost
     * nothing.
     */
    public void setShowGrid(boolean showGrid) {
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

	public boolean isSelectAgi() {
		if(selectagi != null) {
			return true;
		}
		return false;
	}

	public void setcolor(KWTColor c) {
		agicolor = c;
	}

	/**
	 * Also advances the inner target, so its children update with the canvas.
	 */
	public void updateFrame() {
		super.updateFrame();
		target.updateFrame();
	}

   public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public boolean isNewReadFile() {
		return isNewFile;
	}

		public void rightreset() {
			isNewFile = false;
		}

		public boolean isselectbbox() {
			return b_selectcheck;
		}

		public void setbbox(boolean set) {
			b_selectcheck = set;
		}

   /**
    * Loads the field's frame count, speed, start frame and loop flag into the anime panel when the
    * type is "ANIME", and hides that panel otherwise.
    */
   public void setSelectAgi(AGIField agi) {
		selectagi = agi;
		zoom = 1.0f;
		isNewFile = true;
		right.agibackgroundparam.zoomdf.setValue(1.0f);
		if(selectagi.type == "ANIME") {
			right.agianimeparam.setAnimePanelOnorOff(true);
			right.agianimeparam.setMaxFrame(selectagi.getMaxFrame());
			right.agianimeparam.setSpeed(selectagi.framespeed);
			right.agianimeparam.setStartFrame(selectagi.startframe);
			right.agianimeparam.setLoop(selectagi.loop);
		} else {
			right.agianimeparam.setAnimePanelOnorOff(false);
		}
	}

	public boolean isAgiAnime() {
		if(selectagi != null) {
			if(selectagi.type == "ANIME") {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Rewinds to frame 0 and stops playback, after which paintComponent draws frame 0.
	 */
	public void animeStop() {
		selectagi.nowframe = 0.0f;
		b_playanime = false;
	}

	/**
	 * Starts playback from start. time is the reference point against which paintComponent
	 * measures when to step to the next frame.
	 */
	public void setAnimePanelData(float start,float end,float speed,boolean loop,long time) {
		selectagi.startframe = start;
		selectagi.endframe = end;
		selectagi.framespeed = speed;
		selectagi.loop = loop;
		selectagi.pcstarttime = time;
		selectagi.nowframe = start;
		b_playanime = true;
	}

	/**
	 * Same reset as setSelectAgi, but it leaves the anime panel untouched.
	 */
	public void setAGIField(AGIField agifield) {
		selectagi = agifield;
		zoom = 1.0f;
		isNewFile = true;
		right.agibackgroundparam.zoomdf.setValue(1.0f);
	}

    /**
     * target.needsRepaint runs first, so it is always evaluated. While an animated field is
     * selected, each check requests another repaint so frames keep advancing.
     */
    public boolean needsRepaint(Component[] buf, int[] bc) {
	boolean b = target.needsRepaint(buf,bc);
	if(isAgiAnime()) {
		repaint();
	}

	if(!super.needsRepaint(buf,bc) && !b) {
	    return false;
	}
	return true;
    }
    public void paintComponent(KWTGraphics g) {
	g.kglPushMatrix();
	g.multKWTMatrix(getMatrix());
	if (buffered) {
	    g.kglColor3f(1,1,1);
	    buffer.draw(0, 0, bnd.w, bnd.h, 0, 0, bnd.w, bnd.h, g);
	    if (dragentering) {
		g.setStroke(dropistroke, dropostroke);
		g.drawRect(0, 0, bnd.w, bnd.h, 0);
	    }

		if(BgTexture != null) {
				g.kglColor4ub(agicolor.r,agicolor.g,agicolor.b,agicolor.a);
				// Tiles the bounds with 15-pixel squares from the origin. A width of 100 gives
				// columns at 0, 15 and so on up to 90, seven in all, and the last one overhangs
				// the edge.
				for(int i=0;i<bnd.w;i+=15) {
					for(int j=0;j<bnd.h;j+=15) {
						BgTexture.draw(i,j, 15, 15,g);
					}
				}
		}

		if(selectagi != null) {
			GCTexture gct = (GCTexture)selectagi.texture;
			float w = gct.getWidth()*zoom;
			float h = gct.getHeight()*zoom;
			
			Texture t = gct.getOriginal();
			if(b_playanime) {
				long time = System.currentTimeMillis();
				// framespeed is in frames per second, so 25 fps gives 40 ms per frame. A paint
				// advances at most one frame, and only after that interval has passed since
				// pcstarttime.
				long framespeed = (long)(1000.0f / selectagi.framespeed);
				if(selectagi.pcstarttime+framespeed < time) {
					selectagi.pcstarttime = time;
					selectagi.nowframe += 1;
					// Past endframe the frame returns to startframe whether or not the field
					// loops. Without loop, playback also stops and the panel's button text is
					// reset to START.
					if(selectagi.nowframe > selectagi.endframe) {
						if(selectagi.loop) {
						} else {
							b_playanime = false;
							right.agianimeparam.start.setText("START");
						}
						selectagi.nowframe = selectagi.startframe;
					}
				}	
			// The fractional frame counter is truncated to pick the texture frame.
			t.setFrame((int)selectagi.nowframe);
			} else {
			t.setFrame(0);
			}
			GLGraphics gl = (GLGraphics) g;
			gl.kglColor3f(1,1,1);
			
			brend(gl, Blendtype);
			t.draw(bnd.w/2.0f-w/2.0f,bnd.h/2.0f-h/2.0f,w,h,gl);
			// Blending is switched off after the image so the later text and tiles are not
			// blended.
			g.kglSetEnable(3042, false); // GL_BLEND

		}

			String str = data.getText();
			int len = str.length();
			if(len != 0) {
			// Places the text about 8 pixels per character from the right edge and 30 pixels above
			// the bottom. Ten characters on a width of 400 start at x = 320.
			data.setRect(bnd.w - len * 8 , bnd.h - 30, 300, 20);
			data.paint(g);
			}
		} else {
	    paint(g);
	}
	g.kglPopMatrix();
    }
	
	/**
	 * Enables blending for every type except OFF, then passes the matching mode number. A type
	 * outside the five constants enables blending without setting a mode.
	 */
	private void brend(GLGraphics gl, int type) {
		gl.kglSetEnable(3042, type != BLEND_TYPE_OFF); // GL_BLEND
		switch (type) {
			case BLEND_TYPE_OFF:
				gl.kglSetBlend(0);
				break;
			case BLEND_TYPE_BLEND:
				gl.kglSetBlend(1);
				break;
			case BLEND_TYPE_ADD:
				gl.kglSetBlend(2);
				break;
			case BLEND_TYPE_MULT:
				gl.kglSetBlend(3);
				break;
			case BLEND_TYPE_ALPHAADD:
				gl.kglSetBlend(4);
				break;
		}
	}
	
	public void setBrendtype(int type) {
		this.Blendtype = type;
	}

    /**
     * The 2000 by 2000 fill is drawn before the transform. Scaling and then translating by the
     * negative of topx and topy maps the canvas point (topx, topy) to the view origin.
     */
    public void paint(KWTGraphics g) {
	g.setFill(backfill);
	g.fillRect(0, 0, 2000, 2000, 0);
	// Magnification is applied whenever it differs from 1. At scale 1 the target is drawn
	// unscaled.
	if (scale!=1.0f)
	    g.kglScale(scale, scale, 1);
	g.kglTranslate(-topx, -topy, 0);
	target.paint(g);
    }

    /**
     * Draws a light-yellow tooltip box tagpos pixels above pos. The rectangle starts 3 pixels up
     * and to the left of the text, and the text width plus 6 gives the padding.
     */
    void drawBalloon(KWTGraphics g, Vector2D pos, String str) {
	Rectangle r = new Rectangle();
	Fill f = new Fill(lightYellow);
	Stroke s = new Stroke(1, CosmicStyle.black, 1f, 0);
	TextFigure textFigure = new TextFigure(str);
	textFigure.setColor(CosmicStyle.black);
	float w = textFigure.strwidth()+6, h = textFigure.getFont().getHeight()+6;
	textFigure.setRect(pos.x, pos.y-tagpos, w, h);
	r.set(pos.x-3, pos.y-tagpos-3, w, h, 0);
	DrawingFigure df = new DrawingFigure(r);
	df.setFill(f);
	df.setOuterStroke(s);
	df.paint(g);
	textFigure.paint(g);
    }

    /**
     * Combines each ancestor's matrix into m, from st's parent up to but not including canvas,
     * then applies st's own matrix. If st is not under canvas, the walk ends at the root.
     */
    public KWTMatrix getCanvasMatrix(Component st, KWTMatrix m) {
	Component c = st.getParent();
	while (c != null && c != canvas) {
	    c.getMatrix().mult(m, m);
	    c = c.getParent();
	}
	return m.mult(st.getMatrix());
    }

    /**
     * Inverse of getCanvasMatrix, built from inverse matrices in the reverse order.
     */
    public KWTMatrix getInvCanvasMatrix(Component st, KWTMatrix m) {
	Component c = st.getParent();
	while (c != null && c != canvas) {
	    m.mult(c.getInvMatrix());
	    c = c.getParent();
	}
	return st.getInvMatrix().mult(m, m);
    }

    final KWTMatrix tmat = new KWTMatrix();
    final Vector2D vec = new Vector2D();
    /**
     * Both conversions share tmat, so they are not reentrant. When c is null, v is returned
     * without being set to mx and my.
     */
    public Vector2D toLocal(Component c, float mx, float my, Vector2D v) {
	KWTMatrix m = tmat;
	if (c != null) getInvCanvasMatrix(c, m.init()).transform(v.set(mx, my));
	return v;
    }
    public Vector2D toGlobal(Component c, float mx, float my, Vector2D v) {
	KWTMatrix m = tmat;
	if (c != null) getCanvasMatrix(c, m.init()).transform(v.set(mx, my));
	return v;
    }
    /**
     * Converts a view point to canvas coordinates, truncated to whole units. With scale 2 and topx
     * 100, x = 50 becomes 125.
     */
    public Vector2D getCanvasLocation(float x, float y, Vector2D out) {
	return out.set((int)(x/scale+topx), (int)(y/scale+topy));
    }

     /**
      * Converts back without truncating: 125 becomes (125 − 100) × 2 = 50.
      */
     public Vector2D getContainerLocation(float x, float y, Vector2D out) {
	return out.set((x-topx)*scale, (y-topy)*scale);
    }

    /**
     * Applies scale and then translation, in the same order that paint uses.
     */
    public KWTMatrix getCanvasMatrix(KWTMatrix m) {
	m.set(getMatrix());
	m.scale(scale, scale);
	m.translate(-topx, -topy);
	return m;
    }
    public void setMagnification(float mag) {
	scale = mag;
    }
    public void setShowPoint(float showX, float showY) {
	topx = showX;
	topy = showY;
    }

    /**
     * Accepts only AGIField data, even though dropped also handles File.
     */
    public boolean acceptDrop(DropTargetEvent e) {
	Object o = e.getData();
	if(!(o instanceof AGIField)) {
			return false;
		}
	return true;
    }

	public KWTCursor getCursor() {
		return null;
	}


    /**
     * A dropped AGIField resets state like setSelectAgi, but only shows or hides the anime panel
     * without loading frame settings into it.
     */
    void dropped(DropTargetEvent e) {
	Object o = e.getData();
	if (o instanceof File) {
		agifileDropped((File) o);
	} else if (o instanceof AGIField) {
		selectagi = (AGIField)o;
		zoom = 1.0f;
		isNewFile = true;
		right.agibackgroundparam.zoomdf.setValue(1.0f);
		if(selectagi.type == "ANIME") {
			right.agianimeparam.setAnimePanelOnorOff(true);
		} else {
			right.agianimeparam.setAnimePanelOnorOff(false);
		}
	}
    }

    /**
     * The finally block closes the file stream even when readObject throws.
     */
    Object getContent(File f) throws Exception {
	FileInputStream fin = new FileInputStream(f);
	try {
	    ExternalizerInputStream oin = new ExternalizerInputStream(fin);
	    Object o = oin.readObject();
	    oin.close();
	    return o;
	} finally {
	    fin.close();
	}
    }

	/**
	 * Only a case-insensitive ".agi" extension replaces the selected field's texture, name and
	 * type. A name with no dot is treated whole as its extension. The left list is refreshed
	 * whatever the outcome.
	 */
	void agifileDropped(File files) {
	String filename = files.getName();
	String ex = filename.substring(filename.lastIndexOf(".")+1).toLowerCase();
	if (ex.equals("agi")) {
		try {
			selectagi.texture = selectagi.getTexture(files);
			selectagi.name = filename;
			selectagi.type = selectagi.getType();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
		left.updateList();
	}

    /**
     * Each recognised file is registered under "e:" plus its base name in the target's embedded
     * library. Successive files are offset 20 units diagonally, so with x = 10 the second lands at
     * 30. Failures are printed and the loop continues.
     */
    void fileDropped(float x, float y, File[] files) {
	float xx = x, yy = y;
	for (int i=0;i<files.length;i++) {
	    String filename = files[i].getName();
	    String ex = filename.substring(filename.lastIndexOf(".")+1).toLowerCase();
	    if (ex.equals("bmpf")) {
		// Removing 5 characters drops ".bmpf", so "font.bmpf" becomes "font".
		String name = filename.substring(0, filename.length()-5);
		try {
		    BitmapFontData bf = (BitmapFontData) getContent(files[i]);
		    ((KWTStruct.EmbeddedLibrary)target.getLibrary()).addBitmapFontData("e:"+name, bf);
		    System.out.println("Font '"+name+"' added into embedded library "+bf);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    } else
	    if (ex.equals("agi")) {
		String name = filename.substring(0, filename.length()-4);
		try {
		    GLImage im = (GLImage) getContent(files[i]);
		    ((KWTStruct.EmbeddedLibrary)target.getLibrary()).addImage("e:"+name, im);
		    System.out.println("Image '"+name+"' added into embedded library. "+im);
		    if (im != null) imageDropped(xx, yy, "e:"+name);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    } else
	    if (ex.equals("gif") || ex.equals("jpg") || ex.equals("jpeg") || ex.equals("png")) {
		// Strips the extension plus its dot whatever its length, so "a.jpeg" becomes "a".
		String name = filename.substring(0, filename.length()-ex.length()-1);
		try {
		    TextureMaker tm = new TextureMaker(files[i].getPath());
		    GLImage im = tm.getGLImage();
		    ((KWTStruct.EmbeddedLibrary)target.getLibrary()).addImage("e:"+name, im);
		    System.out.println("Image '"+name+"' added into embedded library. "+im);
		    if (im != null) imageDropped(xx, yy, "e:"+name);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    } else
	    if (ex.equals("cnt")) {
		String name = filename.substring(0, filename.length()-4);
		try {
		    ContainerData cd = (ContainerData) getContent(files[i]);
		    ((KWTStruct.EmbeddedLibrary)target.getLibrary()).addPanel("e:"+name, cd);
		    if (cd != null) panelDropped(xx, yy, "e:"+name);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	    xx += 20;
	    yy += 20;
	}
	left.updateList();
    }

    /**
     * Sets the new component's position and then its matrix, so the matrix reflects that position.
     */
    void uiDropped(float x, float y, Library.UIClass cls) {
	try {
	    Component c = cls.createComponent();
	    c.p.x = x;  c.p.y = y;
	    c.updateMatrix();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    void figureDropped(float x, float y, Library.FigureClass cls) {
	try {
	    Figure fig = cls.createFigure();
	    fig.translate(x, y);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    /**
     * Looks the panel up by the name fileDropped registered, builds it from the same library and
     * records that library in its creator info before placing it.
     */
    void panelDropped(float x, float y, String name) {
	Library lib = target.getLibrary();
	ContainerData cd = lib.getPanel(name);
	Container c = cd.createContainer(lib);
	c.setCreatorInfo(new CreatorInfo(3, name, cd.getBuildClsName(), lib));
	c.p.x = x;
	c.p.y = y;
	c.updateMatrix();
    }

    void imageDropped(float x, float y, String imgname) {
    }

    /**
     * Drop enter and drop exit only toggle the highlight that paintComponent draws, while a drop
     * clears it before handling the data.
     */
    protected boolean processDropTargetEvent(DropTargetEvent e) {
	switch (e.getID()) {
	case 3000: // drop enter
	    dragentering = true;
	    getParent().repaint(); // for panel
	    break;
	case 3001: // drop exit
	    dragentering = false;
	    getParent().repaint(); // for panel
	    break;
	case 3003: // drop
	    dragentering = false;
	    dropped(e);
	    break;
	}
	return e.isConsumed();
    }

	/**
	 * Replaces only the left panel reference; right stays as set by LeftRightPanelSet.
	 */
	public void setRightPanel(AGIViewer.LeftPanel left){
        this.left = left;
    }

    // Canvas targets

    public class Target extends Container {
    	private Rect2D region=null;
    	
	public Target() {
	    clear();
	}
	/**
	 * Each clear makes a fresh embedded library, so fonts, images and panels added through
	 * fileDropped are discarded.
	 */
	public void clear() {
	    super.clear();
	    embeddedLibrary = new KWTStruct.EmbeddedLibrary(KWTManager.getBaseLibrary());
	    setCreatorInfo(new CreatorInfo(1, null, null, embeddedLibrary));
	    KWTManager.setTemporaryLib(embeddedLibrary);
	}
	/**
	 * Rebuilds the library if it is null, with the same setup as clear, and logs the event.
	 */
	public Library getLibrary() {
	    if (embeddedLibrary == null) {
		embeddedLibrary = new KWTStruct.EmbeddedLibrary(KWTManager.getBaseLibrary());
		setCreatorInfo(new CreatorInfo(1, null, null, embeddedLibrary));
		KWTManager.setTemporaryLib(embeddedLibrary);
		System.err.println("Target: internal error. embeddedLibrary==null");
	    }
	    return embeddedLibrary;
	}
	public FigureEntry addFigure(Figure f) {
	    return super.addFigure(f);
	}
	public Library getEmbeddedLibrary() {
	    return embeddedLibrary;
	}
	public void setEmbeddedLibrary(Library embeddedLibrary) {
	    this.embeddedLibrary = embeddedLibrary;
	}
	public Rect2D getRegion() {
		return region;
	}
	public void setRegion(Rect2D region) {
		this.region = region;
	}

	final KWTColor gridMinorColor = new KWTColor(200, 200, 255);
	final KWTColor gridMajorColor = new KWTColor(180, 180, 255);
	public void paint(KWTGraphics g) {
	    if (showGrid) { // draw grid
		int step = gridSpacing;
		// Keeps lines at least 5 screen pixels apart: spacing 8 at scale 0.5 gives 4, so step
		// becomes 10.
		if (step*scale < MIN_GRID_SPACING_ON_SCREEN) {
		    step = (int) (MIN_GRID_SPACING_ON_SCREEN/scale);
		}
		int sx = (int) topx;
		// Snaps to a multiple of step, then backs off one step so partly visible cells are
		// covered. topx 37 with step 8 gives 24.
		sx = sx / step * step - step;
		// Extends past the visible width by two steps, matching the margin at the start.
		int ex = (int) (sx + step * 2 + bnd.w / scale);
		int sy = (int) topy;
		sy = sy / step * step - step;
		int ey = (int) (sy + step * 2 + bnd.h / scale);
		g.setColor(gridMinorColor);
		g.kglBegin(1); // GL_LINES
		// plot vertical lines
		for (int x = sx; x<ex; x+=step) {
		    g.kglVertex2f(x, sy);
		    g.kglVertex2f(x, ey);
		}
		// plot horizontal lines
		for (int y = sy; y<ey; y+=step) {
		    g.kglVertex2f(sx, y);
		    g.kglVertex2f(ex, y);
		}
		g.kglEnd();
	    }
	    super.paint(g);
	    // The region is outlined after the children so it stays on top, and only when both sides
	    // are positive.
	    if(region != null && region.w > 0f && region.h > 0f) {
		g.setStroke(regionistroke, null);
		g.drawRect(region.x, region.y, region.w, region.h, 0);
    	}
	}
    }

}
