/*
 * Runs a standalone GUI editor for KWT container layouts. main opens a window through Console,
 * initialises the KWT library and graphics, and then drives KWTManager in an endless process loop.
 * RootPanel can hold up to five tabbed documents, each a ContainerCanvas paired with a
 * BuilderLayoutingSheet; one parameter panel, one left panel and one right panel are shared, and
 * they are rewired to whichever pair is selected. Menu commands go through
 * RootPanel.actionPerformed to the current sheet, and a recent-file history is stored through
 * PropertyManager. Keyframe motions can be copied, pasted, offset and moved between frames.
 */
package tool.builder;

import ga2.client.GetAmped2;

import java.util.ArrayList;
import java.util.Hashtable;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.PixelFormat;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerAccessorForBuilder;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KeyStroke;
import raldelin.kwt.Menu;
import raldelin.kwt.MenuItem;
import raldelin.kwt.Motion;
import raldelin.kwt.Place;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Updatable;
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicMenuBar;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyCode;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.KeyListener;
import raldelin.util.PropertyManager;
import raldelin.util.ResourceManager;
import raldelin.util.SoundManager;

import tool.DragField;
import tool.ELabel;
import tool.builder.layer.LayerBuilderPanel;

/**
 * Holds the process-wide state of the editor: the KWT manager, the root panel, the property store
 * and the recent-file history that RootPanel reads and rewrites.
 */
public class KWTBuilder
    implements GLConstants, KeyCode
{
    /**
     * Created in oniMain only after the window, the GL context and the library are ready, and then
     * given the root panel as its root container.
     */
    KWTManager kwtmanager;
    /**
     * Assigned in oniMain; the coordinate helpers below dereference root.canvas, so they can only
     * be used after oniMain has built the root panel.
     */
    public RootPanel root;

    /**
     * Root of the resource tree, set by initKWT; it stays null if ResourceManager.getRoot throws
     * there.
     */
    public static Resource res;
    /**
     * Background fill built in initKWT, so it is null until initKWT has run.
     */
    public static Fill pbackfill;

    /**
     * Created and installed as the global manager by the RootPanel constructor; LeftPanel and
     * RightPanel pass it to their children when they are built, so they must be constructed after
     * that point.
     */
    public PropertyManager pr;
    public static final int HISTORY_MAX = 10;
    /**
     * Recent files, newest at index 0; only the first filecount slots are meaningful, and they are
     * persisted as "fileName0", "fileName1" and so on.
     */
    public String[] historyFileName = new String[HISTORY_MAX]; 


    /**
     * oniMain reads these once; getWidth and getHeight also size the KWT canvas and the root
     * panel, so the initial layout matches the window.
     */
    protected String getTitle() {  return "KWT Builder";  }
    protected int getWidth() { return 1104; }
    protected int getHeight() { return 1024; }
    protected boolean isResizable() { return true; }

  /**
   * Set by initKWT to the shared resource library; RightPanel hands it to its layer and library
   * lists, so initKWT must run before RootPanel is built.
   */
  public static ResourceLibrary basiclib;

    /**
     * Number of valid history entries, from 0 to HISTORY_MAX; it is loaded from "fileCount" and
     * grows only when updateFileHistory records a name that is not yet listed.
     */
    int filecount = 0;


    /**
     * Looks up "images/<name>" in the KWT library, adding the ".agi" suffix when it is missing,
     * and returns null when no resource or texture is found. A texture without a GL id is
     * registered before it is wrapped in a GCTexture, so GLRegistry.registerAll can upload it
     * later.
     */
    static Texture getImage(String name)
    {
	Texture im=null;
	if(!name.endsWith(".agi"))
	    name=name+".agi";

	Resource tr=KWTManager.getLibrary().getResource("images/"+name);
	if(tr!=null)
        	im=Texture.fromResource(tr);

	if(im!=null) {
            if(im.getID()==0)
        	GLRegistry.register(im);
            im=new GCTexture(im);
        }
	return im;
    }

    /**
     * Clears the framebuffer to transparent black and uploads every texture queued in GLRegistry;
     * oniMain calls it after makeCurrent, because these GL calls need the current context.
     */
    public void initGraphics(GLGraphics g) 
    {
        g.kglClearColor(0,0,0,0);
        g.kglClear(GL_COLOR_BUFFER_BIT);
        GLRegistry.registerAll(g);
    }

    public KWTBuilder() { }

    /**
     * An exception thrown during start-up or from the main loop prints its stack trace and ends
     * the process with exit status 1. A normal run never returns from oniMain.
     */
    public static void main(String[] args)
    {
	try {
	    KWTBuilder b=new KWTBuilder();
	    b.oniMain(args);
	}
	catch(Exception e) {
	    e.printStackTrace();
	    System.err.println("KWTBuilder terminated...");
	    System.exit(1);
	}
    }

    /**
     * Start-up order matters here: arguments runs first so that "-l" libraries and the kxr flags
     * are in place before initKWT; initKWT runs before KWTManager and RootPanel are created,
     * because RootPanel reads basiclib; and initGraphics follows makeCurrent.
     */
    public void oniMain(String[] args) 
    {
        Console cons=Console.getConsole();
        arguments(args);
        cons.createWindow(getTitle(), getWidth(), getHeight(), 
    		isResizable() ? 1 : 0);

        cons.setCursorVisible(false);
        PixelFormat pf=cons.getBestPixelFormat();
        cons.createGraphics(pf);

         cons.disableEvents(new int[]{
           503,
           501,
           502,
           504
        });

	// With drops enabled, dropped files can reach openFileDrop, which checks for duplicates and
	// the tab limit on its own.
	cons.enableDrop(true);
        cons.makeCurrent();
	initKWT();
        initGraphics(cons.getGLGraphics());
	SoundManager.init();

        kwtmanager=new KWTManager();
        kwtmanager.setCanvasSize(getWidth(),getHeight());

        root=new RootPanel();
        root.setRect(0, 0, getWidth(), getHeight());

        kwtmanager.setRootContainer(root);

	// Keyboard focus goes to the root panel so that its key listeners, the menu bar and the panel
	// itself, see the menu shortcuts.
	root.requestFocus();

	// This loop is the whole run: each pass lets KWTManager process events and paint, then yields
	// to the console. There is no exit condition, so code after it would never run.
	while(true) {
	    kwtmanager.process();
	    cons.yield();
	}
    }

    /**
     * Command-line flags set by arguments and passed unchanged to GetAmped2.initKWT.
     */
    boolean kxrres,kxrgs;

    /**
     * Sets up the shared client library and look and feel, adds the optional "kwttool" resource to
     * the library, and switches the container accessor into builder mode.
     */
    void initKWT()
    {
	GetAmped2.initKWT(kxrres,kxrgs);

	GetAmped2.initClientSetting();
	GetAmped2.initLAF();

	// A failure while loading the "kwttool" resource is only printed; basiclib, pbackfill and
	// builder mode are still set afterwards.
	try {
	    res=ResourceManager.getRoot();
	    Resource r=res.getResource("kwttool");
	    if(r!=null) {
		r.setUserData(98,"");
		((ResourceLibrary)KWTManager.getLibrary()).addResource(r);
		((ResourceLibrary)KWTManager.getLibrary()).refresh();
	    }
	}
	catch(Exception e) {
	    e.printStackTrace();
	}

	basiclib=((ResourceLibrary)KWTManager.getLibrary());

        pbackfill=new Fill(new KWTColor(124,119,103));
       
	ContainerAccessorForBuilder.setBuilderMode(true);
    }

    /**
     * Handles "-l <resource>", "-kxrres" and "-kxrgs"; any other argument is printed as ignored
     * and parsing goes on.
     */
    private boolean arguments(String[] args) {
        for(int i=0;i<args.length;i++) {
            // When "-l" is the last argument, this test fails and the "-l" is reported as ignored;
            // otherwise the index jumps past the name so the name is not parsed as a flag.
            if("-l".equals(args[i])&& i+1<args.length) {
		String resname=args[++i];
		Resource r=Resource.open(resname).getResource(".");
		((ResourceLibrary)KWTManager.getLibrary()).addResource(r);
		((ResourceLibrary)KWTManager.getLibrary()).refresh();
                System.out.println("'"+resname+"' used as Working ResoureLibrary");
	    } 
	    else if(args[i].equals("-kxrres"))
	      kxrres=true;
            else if(args[i].equals("-kxrgs"))
	      kxrgs=true;
            else
              System.out.println("args["+i+"] : " +args[i]+" was ignored");

        }
        // The result is always true, and oniMain does not read it.
        return true;
    }

  public void repaintCanvas(){
    root.canvas.repaint();
  }

  public void update( ) {}

  /**
   * Maps a point given in global coordinates into canvas space: km_1 is filled with the inverse of
   * the canvas's global matrix, which brings the point into the canvas container's local space,
   * and then the canvas converts that into its own coordinates. The result is written into out.
   */
  public Vector2D getCanvasLocation(float x,float y,Vector2D out){
    root.canvas.getInvGlobalMatrix(km_1.init());
    km_1.transform(out.set(x,y));

    return root.canvas.getCanvasLocation(out.x,out.y,out);
  }

  /**
   * Does the reverse of getCanvasLocation: the canvas turns canvas coordinates into container
   * coordinates, and the global matrix then maps them out to global space.
   */
  public Vector2D getContainerLocation(float x,float y,Vector2D out){
    root.canvas.getContainerLocation(x,y,out);
    root.canvas.getGlobalMatrix(km_1.init());    
    return km_1.transform(out);
  }
  public KWTMatrix getCanvasMatrix(KWTMatrix m){ return root.canvas.getGlobalMatrix(m); }
  /**
   * One scratch matrix is shared by both coordinate helpers; each call re-initialises it, so calls
   * must not overlap.
   */
  KWTMatrix km_1=new KWTMatrix(); 
  /**
   * Top-level panel that owns the menus, the five file tabs, the shared side panels and the list
   * of open canvas and sheet pairs. Changing documents swaps the canvas and sheet components in
   * place and re-points every shared panel at the new pair.
   */
  public class RootPanel extends Container
  {
      static final int FRAME_MAX = 300;
      /**
       * Possible values of panelType: 0 makes "CHANGE EDIT METHOD" toggle the method editor, and 1
       * makes it toggle the script panel.
       */
      static final int PANEL_EDITMETHOD = 0;
      static final int PANEL_SCRIPTS = 1;
      /**
       * Only the first nine history entries get a command shortcut, because keycode holds just
       * nine key codes.
       */
      static final int HISTORY_KEYCODE_MAX = 9;

    BasicMenuBar menubar;
    Menu filemenu;
    Menu editmenu;
    Menu viewmenu;
    Menu modifymenu;
    Menu newfilemenu = null;
    Menu settingmenu;
    /**
     * The pair currently shown; setNewLayoutingSheet and changeSelectSheet replace both at once.
     */
    ContainerCanvas canvas;
    RightPanel right;
    LeftPanel left;
    ParamPanel params;

    EditMethodPanel editpanel;
    KWTScriptPanel scriptpanel;
    MotionMovePanel motionMovePanel;

      
      BuilderSettingDialog settingDialog;
      BuilderLayoutingSheet sheet;

      /**
       * Parallel lists in which index i of sheetlist belongs with index i of canvaslist; entries
       * are added and removed together.
       */
      ArrayList sheetlist = new ArrayList();
      ArrayList canvaslist = new ArrayList();
      /**
       * Five tabs cap the number of open documents. Visible tabs always fill slots 0 to
       * tabCount-1, because deleteTab shifts the labels left.
       */
      ToggleButton[] filetab = new ToggleButton[5];
      /**
       * Full path of each tab's document, or null for an unsaved tab; hasSameFile compares against
       * these to stop the same file opening twice.
       */
      String[] sheetFileName = new String[5];
      BasicButton closetab;
      int tabCount = 1;

    KeyListener key;
    /**
     * copyMotion stores a reference to the source motion, not a copy; pasteMotion clones it when
     * pasting. clscopymotion records the class of the source child, and only children of that
     * class receive the paste.
     */
    Motion objcopymotion;
    Class  clscopymotion;
      
      Rect2D editrect = new Rect2D();
      int panelType = PANEL_EDITMETHOD;
      int[] keycode = new int[HISTORY_MAX];

    /**
     * Builds the first tab, the shared panels and the first canvas and sheet pair, loads saved
     * settings, and then builds the menus. History menu items depend on filecount, so the menus
     * are built after setInitPropaty.
     */
    RootPanel()
    {
	for (int i=0; i < filetab.length; i++) {
	    filetab[i] = new ToggleButton();
	    filetab[i].setVisible(false);
	    // Tabs are 120 wide from x = 105, so tab 0 spans 105 to 225 and tab 4 spans 585 to 705;
	    // only tab 0 starts visible and selected.
	    filetab[i].setRect(i*120 + 105, 24, 120, 20);
	    add(filetab[i]);
	    filetab[i].addActionListener(this);
	}
	filetab[0].setText("newfile1");
	filetab[0].setVisible(true);
	filetab[0].setSelected(true);

	closetab = new BasicButton();
	closetab.setRect(795, 26, 110, 20);
	closetab.setText("CLOSE TAB");
	closetab.addActionListener(this);
	add(closetab);

	params = new ParamPanel(KWTBuilder.this);
	add(params);
	canvas = new ContainerCanvas(KWTBuilder.this);
	add(canvas);

	// The sheet edits the container held by canvas.target, so the canvas has to exist first.
	sheet = new BuilderLayoutingSheet(canvas.target);
	add(sheet);

	pr = PropertyManager.create("KWTBuilder");
	PropertyManager.setManager(pr);

	// setInitPropaty writes grid settings into canvas and sheet, so it must run after both are
	// created and after pr is set.
	setInitPropaty();

	right = new RightPanel(canvas.target);
	add(right);
	right.fileChooser.file.addActionListener(this);
	left = new LeftPanel();
	add(left);

      //EditMethod
	editpanel = new EditMethodPanel(canvas.target);  //EditMethod
	editpanel.setVisible(false);
	add(editpanel);

      //KWTScriptPanel
	scriptpanel = new KWTScriptPanel(canvas.target,pr);
	scriptpanel.setVisible(false);
	add(scriptpanel);
	
	// The sheet forwards to the canvas and is told about every shared panel, so its edits can
	// refresh them; setNewLayoutingSheet and changeSelectSheet repeat the same wiring for each new
	// or selected sheet.
	sheet.setForward(canvas);
	sheet.setRightPanel(right);
	sheet.setParamPanel(params);
	sheet.setLeftPanel(left);
	
	sheet.setEditParamPanel(editpanel);
	sheet.setKWTScriptPanel(scriptpanel);
    
    motionMovePanel = new MotionMovePanel();
    motionMovePanel.setVisible(false);


      // The dialog starts from panelType as loaded by setInitPropaty just above.
      settingDialog = new BuilderSettingDialog(panelType);
      settingDialog.setVisible(false);

	canvas.setRightPanel(right);
	canvas.setSelectedModel(sheet.selected);
	canvas.setLayerData(sheet.layerdata);

	params.setSelectedModel(sheet.selected);

	right.setLayoutingSheet(sheet);
	right.setSelectedModel(sheet);

	left.setLayoutingSheet(sheet);
	left.setContainerCanvas(canvas);
	
	// The first document takes index 0 in both lists, matching tab 0.
	sheetlist.add(sheet);
	canvaslist.add(canvas);
	
	menubar = new BasicMenuBar();
	  
	filemenu = new Menu("FILE");
	filemenu.addItem(new MenuItem("NEW",KeyStroke.getCommandKeyStroke(78)));   
	filemenu.addItem(new MenuItem("OPEN",KeyStroke.getCommandKeyStroke(79)));
	filemenu.addSeparator();
	filemenu.addItem(new MenuItem("SAVE",KeyStroke.getCommandKeyStroke(83)));
	filemenu.addItem(new MenuItem("SAVE AS",KeyStroke.getCommandKeyStroke(83,1)));
	filemenu.addSeparator();

        // command shortcuts '1'..'9' for the file history entries
        keycode[0] = 49;
        keycode[1] = 50;
        keycode[2] = 51;
        keycode[3] = 52;
        keycode[4] = 53;
        keycode[5] = 54;
        keycode[6] = 55;
        keycode[7] = 56;
        keycode[8] = 57;
	
	// filecount stays 0 until setInitPropaty finds a stored count, so with no history this loop
	// adds nothing. The first nine entries get command-key shortcuts. The tenth has none, because
	// only nine key codes are set.
	for (int i=0; i < filecount; i++) {
	    if (historyFileName[i] != null) {
		if (i < HISTORY_KEYCODE_MAX) {
		    filemenu.addItem(new MenuItem(historyFileName[i],KeyStroke.getCommandKeyStroke(keycode[i])));
		} else {
		    filemenu.addItem(new MenuItem(historyFileName[i]));
		}
	    }
	} 					  	  
	filemenu.addSeparator();
	filemenu.addItem(new MenuItem("QUIT",KeyStroke.getCommandKeyStroke(81)));

	editmenu = new Menu("EDIT");
        editmenu.addItem(new MenuItem("UNDO",KeyStroke.getCommandKeyStroke(90)));
	editmenu.addItem(new MenuItem("REDO",KeyStroke.getCommandKeyStroke(90,1)));
	editmenu.addSeparator();
	editmenu.addItem(new MenuItem("CUT",KeyStroke.getCommandKeyStroke(88)));   
	editmenu.addItem(new MenuItem("COPY",KeyStroke.getCommandKeyStroke(67)));
	editmenu.addItem(new MenuItem("PASTE",KeyStroke.getCommandKeyStroke(86)));
	editmenu.addSeparator();
	editmenu.addItem(new MenuItem("SELECT ALL",KeyStroke.getCommandKeyStroke(65)));
	editmenu.addItem(new MenuItem("SELECTED ALL VISIBLE",KeyStroke.getKeyStroke(116)));
	editmenu.addItem(new MenuItem("SELECTED ALL UNVISIBLE",KeyStroke.getKeyStroke(117)));
	editmenu.addSeparator();
	editmenu.addItem(new MenuItem("CUT FRAME",KeyStroke.getCommandKeyStroke(88,1)));
	editmenu.addItem(new MenuItem("COPY FRAME",KeyStroke.getCommandKeyStroke(67,1)));
	editmenu.addItem(new MenuItem("PASTE FRAME",KeyStroke.getCommandKeyStroke(86,1)));
	editmenu.addItem(new MenuItem("COPY MOTION",KeyStroke.getCommandKeyStroke(68)));
	editmenu.addItem(new MenuItem("PASTE MOTION",KeyStroke.getCommandKeyStroke(70)));
	editmenu.addSeparator();
	editmenu.addItem(new MenuItem("FRAME MOVE BEFORE",KeyStroke.getCommandKeyStroke(37)));
	editmenu.addItem(new MenuItem("FRAME MOVE AFTER",KeyStroke.getCommandKeyStroke(39)));

	viewmenu = new Menu("VIEW");
	viewmenu.addItem(new MenuItem("ZOOM IN",KeyStroke.getCommandKeyStroke(61)));    
	viewmenu.addItem(new MenuItem("ZOOM OUT",KeyStroke.getCommandKeyStroke(45)));  
	viewmenu.addSeparator();
	viewmenu.addItem(new MenuItem("SHOW GRID",KeyStroke.getCommandKeyStroke(222)));  
	viewmenu.addItem(new MenuItem("SNAP TO GRID",KeyStroke.getCommandKeyStroke(222,1)));  
	viewmenu.addItem(new MenuItem("EDIT GRID",KeyStroke.getCommandKeyStroke(71,8)));  

	modifymenu = new Menu("MODIFY");
	modifymenu.addItem(new MenuItem("EDIT PANEL"));   
	modifymenu.addItem(new MenuItem("EDIT PANEL DONE",KeyStroke.getKeyStroke(27)));
	modifymenu.addSeparator();
	modifymenu.addItem(new MenuItem("EDIT METHOD",KeyStroke.getCommandKeyStroke(77)));
	modifymenu.addItem(new MenuItem("SET ENVELOPE",KeyStroke.getCommandKeyStroke(69)));
	modifymenu.addItem(new MenuItem("SET BOUND RECT"));   
	modifymenu.addSeparator();
	modifymenu.addItem(new MenuItem("BRING TO FRONT",70,1));   
	modifymenu.addItem(new MenuItem("SEND TO BACK",66,1));   
	modifymenu.addSeparator();
	modifymenu.addItem(new MenuItem("CHANGE EDIT METHOD",KeyStroke.getKeyStroke(32,2)));

	settingmenu = new Menu("SETTING");
	settingmenu.addItem(new MenuItem("SETTING",KeyStroke.getKeyStroke(112)));

	menubar.addItem(filemenu);
	menubar.addItem(editmenu);
	menubar.addItem(viewmenu);
	menubar.addItem(modifymenu);
	menubar.addItem(settingmenu);
	
	add(menubar);

	filemenu.addActionListener(this);
	editmenu.addActionListener(this);
	viewmenu.addActionListener(this);
	modifymenu.addActionListener(this);
	settingmenu.addActionListener(this);

	// The menu bar is added as a key listener before the panel itself, so it receives each key
	// event first.
	addKeyListener(menubar);
	addKeyListener(this);
    }

    /**
     * Restores the file history, panel type and grid settings from pr; each missing key leaves its
     * default in place. Integer.parseInt throws NumberFormatException on a malformed stored value,
     * and that exception escapes the constructor.
     */
    private void setInitPropaty() {
      String strcount = pr.getString("fileCount");

      if (strcount != null) {
	filecount = Integer.parseInt(strcount);
	// Reads fileCount names without checking the count against HISTORY_MAX; a stored count above
	// 10 would index past historyFileName.
	for (int i=0; i < filecount; i++) {
	  historyFileName[i] = pr.getString("fileName"+i);
	}
      }

      String type = pr.getString("panelType");
      if (type != null) {
        panelType = Integer.parseInt(type);
      }

      String grid = pr.getString("grid_spacing");
      if (grid != null) {
	canvas.setGridSpacing(Integer.parseInt(grid));
      }
      
      grid = pr.getString("isgrid_spacing");
      if (grid != null) {
	int showGrid = Integer.parseInt(grid);
	// A stored 0 turns the grid on and any other number turns it off; "isgrid_snapspacing" below
	// follows the same rule for snapping.
	if (showGrid == 0) {
	  canvas.setShowGrid(true);
	} else {
	  canvas.setShowGrid(false);
	}
      }
      
      grid = pr.getString("grid_snapspacing");
      if (grid != null) {
	sheet.setSnapToGridSpacing(Integer.parseInt(grid));
      }
      
      grid = pr.getString("isgrid_snapspacing");
      if (grid != null) {
	int snapGrid = Integer.parseInt(grid);
	if (snapGrid == 0) {
	  sheet.setSnapToGrid(true);
	} else {
	  sheet.setSnapToGrid(false);
	}
      }
      
      pr.getString("ZOOM");
    }

    /**
     * With the default 1104 by 1024 size, params fills the bottom 196 rows at y = 828 with width
     * 904, left is 104 wide, right starts at x = 904, and canvas and sheet share the rectangle
     * (104, 42, 800, 784). The sheet lies over the canvas at the same bounds, and both editors sit
     * over the params scroll pane.
     */
    public void updateLayout() 
    {
	menubar.setRect(0, 0, bnd.w, 20);
	closetab.setRect(bnd.w - 310, 26, 110, 20);
	sheet.getFileName();
	params.setRect(0,bnd.h-196, bnd.w-200, 196);	
	left.setRect(0,22,104, bnd.h-220);
	right.setRect(bnd.w-200,22,200, bnd.h - 30);

	canvas.setRect(104, 42,bnd.w -304,bnd.h -240);
	sheet.setRect(104, 42,bnd.w-304,bnd.h-240);
	editpanel.setRect(params.bnd.x + params.sp.bnd.x,params.bnd.y + params.sp.bnd.y -5,750,300);
	editpanel.setCanvasPreViewRect(canvas.bnd);
	editpanel.setFullPreViewRect(bnd);
	scriptpanel.setRect(params.bnd.x + params.sp.bnd.x,params.bnd.y + params.sp.bnd.y -5,750,300);
	scriptpanel.setCanvasPreViewRect(canvas.bnd);
	scriptpanel.setFullPreViewRect(bnd);
    }

    /**
     * Fills the whole panel with an opaque colour given as RGBA floats in the range 0 to 1, then
     * paints the children on top.
     */
    public void paint(KWTGraphics g) 
    {
	g.setFill(0.40392157f,0.38431373f,0.32156864f,1.0f);
	g.fillRect(0,0,bnd.w,bnd.h,0); //params,canvas,right
	super.paint(g);
    }

    //KeyEvent
    protected boolean processKeyEvent(KeyEvent e) {
	// Only key-release events get extra handling here; every event still goes on to Container's
	// default processing.
	int id = e.getID();
	switch (id) {
	case 402: // key released
	    keyRelease(e);
	    break;
	}
	return super.processKeyEvent(e);
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * Passes a control-key release to the current sheet, so the sheet is told when the modifier is
     * let go.
     */
    public void keyRelease(KeyEvent e)   
    {
	int key = e.getKeyCode();
        switch(key){
        case 17: // control
          sheet.keyReleased(e);
	  break;
        }
    }
    
    /**
     * Sorts events by source: the five menus, the close button, the file chooser's file field, or
     * one of the tabs. The file-chooser branch runs only when the sheet already has a file name;
     * it relabels the selected tab and records the full path.
     */
    public void actionPerformed(ActionEvent e) {
	Object src = e.getSource();
	if (src == filemenu) {
	    processFileMenu(e);
	} else if (src == editmenu) {
	    processEditMenu(e);
	} else if (src == viewmenu) {
	    processViewMenu(e);
	} else if (src == modifymenu) {
	    processModifyMenu(e);
    } else if (src == settingmenu) {
      processSettingMenu(e);
	} else if (src == closetab) {
	    deleteTab();
	} else if (src == right.fileChooser.file && sheet.fileinfo.filename != null) {
	    String name = sheet.fileinfo.filename;
	    filetab[getSelectTabNo()].setText(name.substring(name.lastIndexOf("/")+1));
	    sheetFileName[getSelectTabNo()] = name;
	    updateAllPanelLayout();
	} else {
	    // Clicking a visible tab switches to the document at the same index in sheetlist, marks
	    // only that tab as selected, and shows its path in the file chooser.
	    for (int i=0; i < filetab.length; i++) {
		if (src == filetab[i] && filetab[i].isVisible()) {
		    changeSelectSheet(i);
		    updateTab(i);
		    right.fileChooser.file.setText(sheetFileName[i]);
		}
	    }
	}
    }
    
    /**
     * Rebuilds the FILE menu with the current history and replaces the menu bar with a new one
     * that holds the same five menus. It is called after every history change.
     */
    private void setNewFileMenuItem() {
	filemenu.removeAllItems();
	filemenu.addItem(new MenuItem("NEW",KeyStroke.getCommandKeyStroke(78)));   
	filemenu.addItem(new MenuItem("OPEN",KeyStroke.getCommandKeyStroke(79)));
	filemenu.addSeparator();
	filemenu.addItem(new MenuItem("SAVE",KeyStroke.getCommandKeyStroke(83)));
	filemenu.addItem(new MenuItem("SAVE AS",KeyStroke.getCommandKeyStroke(83,1)));
	filemenu.addSeparator();

	for (int i=0; i < filecount; i++) {
	    if (historyFileName[i] != null) {
		if (i < HISTORY_KEYCODE_MAX) {
			filemenu.addItem(new MenuItem(historyFileName[i],KeyStroke.getCommandKeyStroke(keycode[i])));
		} else {
			filemenu.addItem(new MenuItem(historyFileName[i]));
		}
	    }
	} 					  	  
	filemenu.addSeparator();
	    filemenu.addItem(new MenuItem("QUIT",KeyStroke.getCommandKeyStroke(81)));
	// The old bar is cleared and a new one is added and placed at the top, because the FILE menu's
	// item list has changed.
	menubar.clear();
	menubar = new BasicMenuBar();
	menubar.addItem(filemenu);
	menubar.addItem(editmenu);
	menubar.addItem(viewmenu);
	menubar.addItem(modifymenu);
	menubar.addItem(settingmenu);
	
	add(menubar);
	menubar.setRect(0, 0, bnd.w, 20);
    }


    private void processFileMenu(ActionEvent e) {
	MenuItem item = (MenuItem)e.getArgument();
	String s = item.getLabel();	  
	if (s.equals("NEW")){
	    newFile();
	} else if (s.equals("OPEN")) {
	    openFile();
	} else if (s.equals("SAVE")) {
	    saveFile();
	} else if (s.equals("SAVE AS")) {
	    saveAsFile();
	} else if (s.equals("QUIT")) {
	    quit();
	} else {
	    // Any label that is not a fixed command is a history entry, so the label itself is used as
	    // the file path.
	    openFilehistory(s);
	}
    }

    /**
     * Opens a file into a new tab, as long as fewer than five tabs are open. The sheet is created
     * first and loadDocument fills it; if loading fails or the file is already open in another
     * tab, the new sheet is removed and the earlier tab is selected again.
     */
    private void openFile() {
	if (tabCount < filetab.length) {	    
	  int selecttab = getSelectTabNo();
	  setNewLayoutingSheet();

	  if (sheet.loadDocument() == true) {
	      String name = sheet.getFileName();
	      name = name.trim();
	      if (hasSameFile(name) == true) {
		removeLayoutingSheet(sheetlist.size() - 1);
		changeSelectSheet(selecttab);
		return;
	      }
	      // The sheet's target is set to its canvas, and the script panel follows that target.
	      sheet. target = sheet.canvas;
	      scriptpanel.setScriptTarget(sheet.target);
	      updateTabFileNameData(name);
                  updateFileHistory(sheet.getFileName());
	      updateAllPanelLayout();
	  } else {
	    removeLayoutingSheet(sheetlist.size() - 1);
	    changeSelectSheet(selecttab);
	  }
	}
	else{
	    // With five tabs open, opening is refused and only a message is printed to standard
	    // output.
	    System.out.println("ファイル読み込みの上限を超えています");
	}
    }
    
    /**
     * Opens a dropped file, refusing duplicates before any sheet is created. updateTabFileNameData
     * stores name, so the slot is then overwritten with the full filepath; after that function's
     * tabCount++, this slot is tabCount - 1.
     */
    public void openFileDrop(String filepath, String name) {
        if (hasSameFile(filepath) == true) return;
	if (tabCount < filetab.length) {	    
	  int selecttab = getSelectTabNo();
	  setNewLayoutingSheet();

	  if (sheet.loadDocument(filepath) == true) {	      
	      sheet.target = sheet.canvas;
	      scriptpanel.setScriptTarget(sheet.target);
	      updateTabFileNameData(name);
	      sheetFileName[tabCount - 1] = filepath;
	      updateFileHistory(filepath);
	      updateAllPanelLayout();
	  } else {
	    removeLayoutingSheet(sheetlist.size() - 1);
	    changeSelectSheet(selecttab);
	  }
	}
	else{
	    System.out.println("ファイル読み込みの上限を超えています");
	}
    }

    /**
     * Reopens a history entry in a new tab under the same limit and duplicate rule as openFile.
     * b_open stops a second match from opening another copy.
     */
    private void openFilehistory(String s) {
	boolean b_open = false;
	if (tabCount >= filetab.length) return;
	int selecttab = getSelectTabNo();
      
	if (hasSameFile(s) == true) {
	    return;
	}
	for (int i=0; i < filecount; i++) {
	    if (s.equals(historyFileName[i]) && b_open == false) {
              setNewLayoutingSheet();

              if (sheet.setloadDocument(historyFileName[i]) == true) {
              sheet.target = sheet.canvas;
              scriptpanel.setScriptTarget(sheet.target);
              String str = historyFileName[i];
              str = str.trim();
              updateTabFileNameData(str);
              updateFileHistory(historyFileName[i]);
              updateAllPanelLayout();
	  right.updateList();
              b_open = true;
              } else {
                removeLayoutingSheet(sheetlist.size() - 1);
                changeSelectSheet(selecttab);
              }
          }
      }
    }

    /**
     * Exact string match against every tab slot; null slots never match.
     */
    private boolean hasSameFile(String path) {
	for (int i=0; i < sheetFileName.length; i++) {
	    if (path.equals(sheetFileName[i])) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Adds a blank document in the next free tab; with one tab open it is named "newFile2" and
     * placed at index 1. Nothing happens when all five tabs are in use.
     */
    private void newFile() {
	String name;
	if (tabCount < filetab.length) {
	    setNewLayoutingSheet();
	    sheet.newDocument();
	    name = "newFile" + (tabCount+1);
	    filetab[tabCount].setText(name);
	    updateTab(tabCount);
	    tabCount++;
	    updateAllPanelLayout();
	}
    }

    /**
     * Brings the shared panels up to date with the current canvas and sheet, then lays them out
     * again and reloads the method editor for the new target.
     */
    private void updateAllPanelLayout() {
	right.layerlist.updateLayerList();
	right.layerlist.setTargetCanvas(canvas.target);
	right.updateContents();

    canvas.repaint();
	canvas.updateLayout();
	updateLayout();

	sheet.want_repaint();
	changeSheetEdit();
    }

    /**
     * Shortens a file name whose part before the last dot is longer than seven characters, for
     * example "longfilename.kwt" becomes "longfil….kwt". Shorter names come back unchanged, and a
     * name with no dot returns null, so callers fall back to the full name.
     */
    private String getReNameFileName(String file) {
	int end;
	int MAX_FILELEN = 7;
	String rename;
	String filetype;

	end = file.lastIndexOf(".");
	if (end == -1) {
	    return null;
	}
	rename = file.substring(0,end);
	filetype = file.substring(end,file.length());

	if (rename.length() > MAX_FILELEN) {
	    rename = rename.substring(0,MAX_FILELEN);
	    rename = rename + "…" + filetype;
	    return rename;
	}
	
	return file;
    }

    /**
     * Creates a new canvas and sheet pair and makes it current. Before switching, the method
     * editor saves the old target's methods. changeComponent swaps each new component into the
     * slot the old one held in this panel, so stacking and layout stay the same, and the pair is
     * appended to both lists.
     */
    private void setNewLayoutingSheet() {
      ContainerCanvas newCanvas;
      editpanel.setTarget(sheet.target);
      editpanel.saveContainerMethods();
      newCanvas = new ContainerCanvas(KWTBuilder.this);
      ComponentEntry e = (ComponentEntry)entryOf(canvas);
      e.changeComponent(newCanvas);
      canvaslist.add(newCanvas);
      
      BuilderLayoutingSheet newsheet = new BuilderLayoutingSheet(newCanvas.target);
      newsheet.setForward(newCanvas);
      newsheet.setRightPanel(right);	
      newsheet.setParamPanel(params);
      newsheet.setLeftPanel(left);
      newsheet.setEditParamPanel(editpanel);
      newsheet.setKWTScriptPanel(scriptpanel);
      ComponentEntry sheetentry = (ComponentEntry)entryOf(sheet);
      sheetentry.changeComponent(newsheet);
      sheetlist.add(newsheet);
      newCanvas.setSelectedModel(newsheet.selected);
      newCanvas.setLayerData(newsheet.layerdata);
      newCanvas.setRightPanel(right);
      params.setSelectedModel(newsheet.selected);
      right.setLayoutingSheet(newsheet);
      right.libs.setTarget(newsheet.canvas);
      right.setSelectedModel(newsheet);
      left.setLayoutingSheet(newsheet);
      left.setContainerCanvas(newCanvas);
      newsheet.selected.setEditPanelTarget(newsheet.canvas);
      newsheet.selected.updateEditPanel();
      sheet = newsheet;
      canvas = newCanvas;
    }
    
    /**
     * Selects a neighbouring document before removing index selectNo from both lists. When index 0
     * is removed and another document exists, index 1 is selected, and it becomes index 0 after
     * the removal; otherwise the previous index is selected.
     */
    private void removeLayoutingSheet(int selectNo) {
	if (selectNo == 0) {
	  if (sheetlist.size() > 1) {
	    changeSelectSheet(1);
	  } else {
	    changeSelectSheet(0);
	  }
	} else {
	  changeSelectSheet(selectNo - 1);
	}
	sheetlist.remove(selectNo);
	canvaslist.remove(selectNo);
    }
    
    /**
     * Makes the pair at selectNo current. It saves the outgoing target's methods, swaps the canvas
     * and sheet components in place, re-points every shared panel and the temporary library at the
     * new pair, and then refreshes layout, the layer list and the library list. The casts assume
     * both lists hold only canvases and sheets.
     */
    private void changeSelectSheet(int selectNo) {
      ContainerCanvas selectcanvas = null;
      BuilderLayoutingSheet selectsheet = null;     

      Object sheetobj = sheetlist.get(selectNo);
      Object canvasobj = canvaslist.get(selectNo);

      if (canvasobj instanceof ContainerCanvas ) {
	selectcanvas = (ContainerCanvas)canvasobj;
      }
      if (sheetobj instanceof BuilderLayoutingSheet) {
	selectsheet = (BuilderLayoutingSheet)sheetobj;
      }
      
      editpanel.setTarget(sheet.target);
      editpanel.saveContainerMethods();
      ComponentEntry e = (ComponentEntry)entryOf(canvas);
      e.changeComponent(selectcanvas);
            
      selectsheet.setForward(selectcanvas);
      selectsheet.setRightPanel(right);
      selectsheet.setParamPanel(params);
      selectsheet.setLeftPanel(left);
      selectsheet.setEditParamPanel(editpanel);
      selectsheet.setKWTScriptPanel(scriptpanel);
      ComponentEntry sheetentry = (ComponentEntry)entryOf(sheet);
      sheetentry.changeComponent(selectsheet);

      selectcanvas.setSelectedModel(selectsheet.selected);
      selectcanvas.setLayerData(selectsheet.layerdata);
      selectcanvas.setRightPanel(right);

      params.setSelectedModel(selectsheet.selected);
      
      right.setLayoutingSheet(selectsheet);
      right.libs.setTarget(selectsheet.canvas);
      // The temporary library follows the selected canvas's embedded library, so lookups use that
      // document's own resources.
      KWTManager.setTemporaryLib(selectsheet.canvas.getEmbeddedLibrary());
      right.setSelectedModel(selectsheet);
      
      left.setLayoutingSheet(selectsheet);
      left.setContainerCanvas(selectcanvas);
      selectsheet.selected.setEditPanelTarget(selectsheet.target);
      selectsheet.selected.updateEditPanel();
      
      scriptpanel.setScriptTarget(selectsheet.target);

      sheet = selectsheet;
      canvas = selectcanvas;

      canvas.repaint();
      canvas.updateLayout();
      updateLayout();
      
      sheet.want_repaint();
      changeSheetEdit();

      right.layerlist.setTargetCanvas(canvas.target);
      right.updateContents();
      right.layerlist.setSelectLayerNo(0);
      right.layerlist.updateLayerList();
      right.layerlist.updatePartsList();
      right.updateList();
    }

    /**
     * Shows tab tabNo and makes it the only selected tab.
     */
    private void updateTab(int tabNo) {
	filetab[tabNo].setVisible(true);
	filetab[tabNo].setSelected(true);
	for (int i=0; i < filetab.length; i++) {
	    if (i != tabNo) {
		filetab[i].setSelected(false);
	    }
	}
    }
    
    /**
     * Labels tab slot tabCount with the shortened base name of _name, records the full name in
     * that slot, selects the tab and counts it. For "dir/sample.kwt" the tab reads "sample.kwt"
     * and the slot holds "dir/sample.kwt".
     */
    private void updateTabFileNameData(String _name) {
        String rename;
        String _str;
        int start = _name.lastIndexOf("/");
        if(start != -1) {
          _str = _name.substring(start+1,_name.length());
          rename = getReNameFileName(_str);
	  if (rename != null) {
	      filetab[tabCount].setText(rename);
	  } else {
	      filetab[tabCount].setText(_str);
	  }
	  sheetFileName[tabCount] = _name;
        } else {
          rename = getReNameFileName(_name);
	  if (rename != null) {
	      filetab[tabCount].setText(rename);
	  } else {
	      filetab[tabCount].setText(_name);
	  }
	  sheetFileName[tabCount] = _name;
        }
	updateTab(tabCount);
	tabCount++;
    }

    /**
     * Closes the selected tab unless it is the last one. Labels and paths after it shift left one
     * slot, the last visible tab is hidden, its document pair is removed, and the tab to the left,
     * or tab 0, becomes selected.
     */
    private void deleteTab() {
	int select = -1;
	
	if (tabCount == 1) return; 

	for (int i=0; i < filetab.length; i++) {
	    if (filetab[i].isSelected()) {
		select = i;
		break;
	    }
	}
	if (select == -1) {
	    System.out.println("タブが選択されていない");
	    return;
	}
	  
	// With three tabs and tab 1 closed, tab 1 takes tab 2's label and path, tab 2 is hidden, and
	// tabCount drops to 2.
	for (int i=select; i < filetab.length - 1; i++) {
	    filetab[i].setText(filetab[i+1].getText());
	    sheetFileName[i] =  sheetFileName[i+1];
	}
	filetab[tabCount - 1].setVisible(false); 	
	tabCount--;
	
	sheetFileName[tabCount] = null;
	removeLayoutingSheet(select);
	filetab[select].setSelected(false);
	if (select == 0) {
	    filetab[select].setSelected(true);
	    right.fileChooser.file.setText(sheetFileName[select]);
	} else {
	    filetab[select-1].setSelected(true);
	    right.fileChooser.file.setText(sheetFileName[select-1]);
	}
    }

    /**
     * Counts visible tabs directly from the buttons rather than using tabCount.
     */
    private int getTabCount() {
	int count = 0;
	
	for (int i=0; i < filetab.length; i++) {
	    if (filetab[i].isVisible()) {
		count++;
	    }
	}
	return count;
    }
    
    /**
     * Returns the first selected tab, or -1 when none is selected.
     */
    private int getSelectTabNo() {
	for (int i=0; i < filetab.length; i++) {
	    if (filetab[i].isSelected()) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Moves name to the front of the history and persists it. With history [a, b, c] and filecount
     * 3, opening b shifts a down to give [b, a, c]; opening a new d shifts everything down to give
     * [d, b, a, c] with filecount 4. At ten entries the oldest is dropped and the count stays at
     * 10.
     */
    private void updateFileHistory(String name) {
        // The clone keeps the old order while historyFileName is shifted in place.
        Object history = historyFileName.clone();
        String[] fileFistory   = new String[HISTORY_MAX];
        int listno = -1;
        if(history instanceof String[]) {  
          fileFistory = (String[])history;
        }
        for (int i=0; i < filecount; i++) {
          if (name.equals(historyFileName[i])) {
            listno = i;
            break;
          }
        }
        if(listno == -1) {
          for (int i=0; i < filecount && i < HISTORY_MAX - 1; i++) {
            historyFileName[i+1] = fileFistory[i];
          }
        } else {
          for (int i=0; i < listno; i++) {
            historyFileName[i+1] = fileFistory[i];
          }
        }
        historyFileName[0] = name;
        if (listno == -1 && filecount < HISTORY_MAX) {
          filecount++;
        }
        // Entries are saved until the first null slot, and the count is saved separately. pr.save
        // writes the file, and the FILE menu is then rebuilt from the new history.
        for (int i=0; i < historyFileName.length; i++) {
          if (historyFileName[i] != null) {
            pr.put("fileName"+i,historyFileName[i]);
          } else {
            break;
          }
      }
	String count = Integer.toString(filecount);
	pr.put("fileCount",count);
	pr.save();
	setNewFileMenuItem();
    }

    /**
     * After saving, the tab is relabelled and the path and history are updated only when the sheet
     * has a non-empty file name.
     */
    private void saveFile() {
	sheet.saveDocument();
        if(sheet.getFileName().length() != 0) {
          String _str = sheet.getFileName().substring(sheet.getFileName().lastIndexOf("/")+1);
          String rename = getReNameFileName(_str);
          if (rename != null) {
            filetab[getSelectTabNo()].setText(rename);
          } else {
            filetab[getSelectTabNo()].setText(_str);
          }	
	  sheetFileName[getSelectTabNo()] = sheet.getFileName();	
          updateFileHistory(sheet.getFileName());
        }
    }

    private void saveAsFile() {
      sheet.saveDocumentAs();
    }

    private void quit() {
      sheet.quit();
    }

    private void processEditMenu(ActionEvent e) {
	MenuItem item = (MenuItem)e.getArgument();
	String s = item.getLabel();	  

	// All edit commands run while holding the KWT paint lock, so painting cannot observe a
	// half-applied edit. pasteFrame takes the same lock again, which Java allows on the same
	// thread.
	synchronized (KWTManager.PAINT_LOCK) {
	if (s.equals("UNDO")) {
	     undo();
	} else if (s.equals("REDO")) {
	     redo();
	} else if (s.equals("CUT")) {
	     cut();
	} else if (s.equals("COPY")) {
	     copy();
	} else if (s.equals("PASTE")) {
	     paste();
	} else if (s.equals("SELECT ALL")) {
	     selectAll();
	} else if (s.equals("SELECTED ALL VISIBLE")) {
	    selectedAllVislble(true);
	} else if (s.equals("SELECTED ALL UNVISIBLE")) {
	    selectedAllVislble(false);
	} else if (s.equals("CUT FRAME")) {
	    cutFrame();
	} else if (s.equals("COPY FRAME")) {
	    copyFrame();
	} else if (s.equals("PASTE FRAME")) {
	    pasteFrame();
	} else if (s.equals("COPY MOTION")) {
	    copyMotion();
	} else if (s.equals("PASTE MOTION")) {
	    pasteMotion();
	}
	}
    }

    private void undo() {
	sheet.undo();
    }

    private void redo() {
	sheet.redo();
    }

    private void cut() {
	sheet.selected.doCut();
    }

    private void copy() {
	sheet.selected.doCopy();
    }

    private void paste() {
	sheet.selected.doPaste();
    }

    private void selectAll() {
	sheet.selected.selectAll();
    }

    private void selectedAllVislble(boolean b) {
	sheet.selected.setSelectedAllVisible(b);
    }


    /**
     * cpsize is the frame span of the last copyFrame, and motionmap maps each SelectionObject to
     * the motion holding its copied frames renumbered from 0.
     */
    int cpsize = 0;
    Hashtable motionmap = new Hashtable();

    private void cutFrame() {
 
    }

    /**
     * Copies the keyframe at the current frame of every selected object that has a motion. Start
     * and end frames are the same, so cpsize becomes 0 and each copied motion holds one frame at
     * index 0. Objects with no keyframe there are left out of motionmap.
     */
    private void copyFrame() {
        motionmap.clear();

	int sf = params.motionPanel.keyFrameBar.getFrame();
	int ef = sf;
		
	LayoutingSheet.SelectionObject[] sobjs =  sheet.selected.getSelections();

	cpsize = ef - sf;
	for (int l=0;l < sobjs.length;l++) {
            Updatable s = (Updatable)sobjs[l].getObject();

	    Container.Entry e = sobjs[l].getParentContainer().entryOf(s);
	    if (e.motion != null) {
	      Motion src = e.motion; 	
	      Motion m = new Motion();
	      boolean copyed = false;
	      for (int i=sf;i <= ef;i++) {
		if (src.existFrame(i)) {
		  src.setFrame(i);
		  m.setFrame(i-sf);
		  m.setParams(src.getParams());
		  copyed = true;
		}
	      }
	      if (copyed == true) {
		motionmap.put(sobjs[l],m);
	      }
	    }
	}
    }

    /**
     * Writes the copied frames into each original object's motion, starting at the current frame.
     * It runs under the paint lock, clears the selection first, and selects again only the objects
     * whose parent is the sheet's current target. Objects no longer in their parent are skipped.
     */
    private void pasteFrame() {
        if(motionmap.isEmpty()) return;
	else {
	  int sf = params.motionPanel.keyFrameBar.getFrame();
	  synchronized (KWTManager.PAINT_LOCK) {
	    sheet.selected.deselect();
	    LayoutingSheet.SelectionObject[] sobjs =  (LayoutingSheet.SelectionObject[])motionmap.keySet().toArray(new LayoutingSheet.SelectionObject[0]);
	    for (int l=0;l < sobjs.length;l++) {
	      Updatable s = (Updatable)sobjs[l].getObject();	      
	      Entry e = sobjs[l].getParentContainer().entryOf(s);
	      if (e == null)	continue;
	      Motion src = (Motion)motionmap.get(sobjs[l]);
	      Motion m = e.motion;
	      // Frame i of the copy lands at sf + i; with cpsize 0 only the single copied frame is
	      // written.
	      for (int i=0; i <= cpsize; i++) {
		if (src.existFrame(i)) {
		  src.setFrame(i);
		  m.setFrame(sf + i);
		  m.setParams(src.getParams());
		}
	      }
	      
	      if(sheet.target == sobjs[l].getParentContainer())
		sheet.selected.select(s);
	    }
	    sheet.sheetSelectionChanged();
	    canvas.repaint();
	    params.repaint();
	  }
	} 
    } 

    /**
     * Remembers the motion and child class of the first selected object; it does nothing when
     * nothing is selected or that object has no motion.
     */
    private void copyMotion() {
	LayoutingSheet.SelectionObject[] sobjs =  sheet.selected.getSelections();
	if (sobjs.length <= 0) return;
    
	Updatable s = (Updatable)sobjs[0].getObject();
	
	Entry e = sobjs[0].getParentContainer().entryOf(s);
	if (e.motion == null) return;
	objcopymotion =  e.motion;
 	clscopymotion = e.getContainerChild().getClass();
    }

    /**
     * Pastes the remembered motion onto each selected child of the same class, shifted so that its
     * first keyframe starts where the target's own first keyframe is. Each target gets a fresh
     * clone, so later edits do not change the copied motion.
     */
    private void pasteMotion() {
        LayoutingSheet.SelectionObject[] sobjs =  sheet.selected.getSelections();
        // Default width and height used for Rect2D motions when the target's first keyframe is not
        // a Rect2D.
        float _w = 32, _h = 32;
	if (objcopymotion != null) {
	    for (int l=0;l < sobjs.length;l++) {  
		Updatable s = (Updatable)sobjs[l].getObject();
		Entry e = sobjs[l].getParentContainer().entryOf(s);		
		if(e != null && clscopymotion.isInstance(e.getContainerChild())) {
		  Motion workmotion = (Motion)objcopymotion.clone();
		  Motion newmotion = new Motion();
		  Object  o1,o2;		  
		  // A target with no motion or no keyframe in frames 0 to 299 is treated as placed at (0,
		  // 0).
		  int f1 = (e.motion == null) ? -1 : getFirstKeyFrame(e.motion);
 	      
		  if(f1 == -1) {
		    o1 = new Place(0,0);
		  } else {
		    e.motion.setFrame(f1);		    
		    o1 = e.motion.getParam(0);    
		    if(o1 instanceof Rect2D) {
		      _w = ((Rect2D)o1).w;
		      _h = ((Rect2D)o1).h;
		    }
		  }

		  // The clone is evaluated at its first keyframe to get the starting value that all
		  // offsets are measured from.
		  int f2  = getFirstKeyFrame(workmotion);
		  if(f2 == -1) {
		    o2 = new Place(0,0);
		  } else {
		    workmotion.setFrame(f2);
		    workmotion.updateFrame(s,f2);    
		    o2 = workmotion.getParam(0);    
		  }

		  // If either first value is Motion.NIL, the target keeps its existing motion.
		  if(o1 == Motion.NIL || o2== Motion.NIL) newmotion = e.motion;
		  
		  else if(o1 instanceof Place &&
			  o2 instanceof Place) {		

		    // Offset example: the target starts at (100, 50) and the copy at (10, 10), giving (90,
		    // 40), so a copied key at (20, 30) becomes (110, 70). Scale and rotation are kept.
		    float x = ((Place)o1).x - ((Place)o2).x;
		    float y = ((Place)o1).y - ((Place)o2).y;
	      
		    // Frames 0 to 299 are evaluated one by one; frames with no first parameter are removed
		    // from the working clone rather than copied.
		    for (int i=0; i < 300; i++) {
		      workmotion.setFrame(i);
		      workmotion.updateFrame(s,i);
		      o2 = workmotion.getParam(0);
		      if(o2 != Motion.NIL && workmotion.existParam(0)){
			Place p = (Place)o2;
			float setx = p.x + x;
			float sety = p.y + y;
			newmotion.setFrame(i);
			newmotion.setParams(workmotion.getParams());
			newmotion.setParam(0,new Place(setx,sety,p.sx,p.sy,p.rot));
			newmotion.updateFrame(s,i);
		      } else workmotion.removeKeyFrame(i);
		    }
		  } else if(o1 instanceof Rect2D &&
			    o2 instanceof Rect2D) {		    
		    // Rect2D motions are shifted the same way, but every pasted rectangle takes the
		    // target's width and height instead of the copied ones.
		    float x = ((Rect2D)o1).x - ((Rect2D)o2).x;
		    float y = ((Rect2D)o1).y - ((Rect2D)o2).y;
	      
		    for (int i=0; i < 300; i++) {
		      workmotion.setFrame(i);
		      workmotion.updateFrame(s,i);
		      o2 = workmotion.getParam(0);
		      if(o2 != Motion.NIL && workmotion.existParam(0)){
			Rect2D p = (Rect2D)o2;
			float setx = p.x + x;
			float sety = p.y + y;
			newmotion.setFrame(i);
			newmotion.setParams(workmotion.getParams());
			newmotion.setParam(0,new Rect2D(setx,sety,_w,_h));
			newmotion.updateFrame(s,i);
		      } else workmotion.removeKeyFrame(i);
		    }
		  }
		  // The new motion replaces the entry's motion, and the sheet is told so that the
		  // parameter panel shows it.
		  e.motion = newmotion;
                  sheet.selected.setMotionUpdate(s,e.motion);
		  sheet.sheetSelectionChanged();
                }
	    }
	    sheet.want_repaint();
	    params.repaint();
	}
    }

    /**
     * Returns the lowest frame from 0 to 299 that has a keyframe, or -1 when there is none.
     */
    private int getFirstKeyFrame(Motion motion) {
	for(int i = 0;i < 300;i++){
	    if(motion.existFrame(i)) return i;
	}
	return -1;
    }

    private void processViewMenu(ActionEvent e) {
	MenuItem item = (MenuItem)e.getArgument();
	String s = item.getLabel();	  
	if (s.equals("ZOOM IN")) {
	     zoomIn();
	} else if (s.equals("ZOOM OUT")) {
	     zoomOut();
	} else if (s.equals("SHOW GRID")) {
	     showGrid();
	} else if (s.equals("SNAP TO GRID")) {
	    snapToGrid();
	} else if (s.equals("EDIT GRID")) {
	    editGrid();
	}
    }

    private void zoomIn() {
	sheet.zoomIn();
    }
    
    private void zoomOut() {
	sheet.zoomOut();
    }

    /**
     * Each grid command flips its current setting.
     */
    private void showGrid() {
	canvas.setShowGrid(!(canvas.isShowGrid()));
    }

    private void snapToGrid() {
	sheet.setSnapToGrid(!(sheet.isSnapToGrid()));
    }

    private void editGrid() {
	// The grid dialog gets pr, so it can store spacing under the keys setInitPropaty reads.
	KWTBuilderPane.showGridEditingDialog(KWTBuilder.this,pr);
    }

    private void processModifyMenu(ActionEvent e) {
	MenuItem item = (MenuItem)e.getArgument();
	String s = item.getLabel();	  
	if (s.equals("EDIT PANEL")) {
	   editPanel();
	} else if (s.equals("EDIT PANEL DONE")) {
	    editPanelDone();
	} else if (s.equals("EDIT METHOD")) {
	   editMethod();
	} else if (s.equals("SET ENVELOPE")) {
	    setEnvelope();
	} else if (s.equals("SET BOUND RECT")) {
	    setBoundRect();
	} else if (s.equals("BRING TO FRONT")) {
	    bringToFront();
	} else if (s.equals("SEND TO BACK")){
	    sendToBack();
	} else if (s.equals("CHANGE EDIT METHOD")) {
        changeMethodPanel();
	}
    }

    private void editPanel() {
	sheet.editPanel();
    }

    private void editPanelDone() {
	sheet.editPanelDone();
    }

    private void editMethod() {
	sheet.editMethod();
    }

    private void setEnvelope() {
	sheet.setEnvelope();
    }

    private void setBoundRect() {
	sheet.setBoundRect();
    }

    private void bringToFront() {
	sheet.bringToFront();
    }

    private void sendToBack() {
	sheet.sendToBack();
    }

    /**
     * The shortcut toggles either the method editor or the script panel, depending on panelType;
     * other values do nothing.
     */
    private void changeMethodPanel() {
      switch(panelType) {
	case PANEL_EDITMETHOD:
    	    changeEditMethod();
	    break;
	case PANEL_SCRIPTS:
	    changeKWTScriptPanel();
	    break;
	default:
	    break;
      }
    }
    
    /**
     * The method editor and the script panel share the params scroll pane's area, so showing one
     * hides the other and the pane. While the method-name field has focus, the toggle is skipped,
     * but the script panel has already been hidden by then.
     */
    private void changeEditMethod() {
    	float x = params.bnd.x + params.sp.bnd.x;
        float y = params.bnd.y + params.sp.bnd.y -5;
        if (scriptpanel.isVisible()) {
          scriptpanel.setVisible(false);
        }
    	if(editpanel.methodName.isFocused()) return;
    	if (editpanel.isVisible()) {
    	  editpanel.setVisible(false);
    	  params.sp.setVisible(true);
      	} else {
    	  params.sp.setVisible(false);
    	  editpanel.setVisible(true);
          editpanel.setCanvasPreViewRect(canvas.bnd);
          editpanel.setFullPreViewRect(bnd);
    	}
    	editpanel.setRect(x,y,750,300);
    }

    /**
     * Same toggle for the script panel, placed at the same spot, 5 pixels above the scroll pane.
     */
    private void changeKWTScriptPanel() {
      float x = params.bnd.x + params.sp.bnd.x;
      float y = params.bnd.y + params.sp.bnd.y -5;
      if (editpanel.isVisible()) {
        editpanel.setVisible(false);
      }
      if (scriptpanel.isVisible()) {
        scriptpanel.setVisible(false);
        params.sp.setVisible(true);
      } else {
        params.sp.setVisible(false);
        scriptpanel.setVisible(true);
        scriptpanel.setCanvasPreViewRect(canvas.bnd);
        scriptpanel.setFullPreViewRect(bnd);
      }
      scriptpanel.setRect(x,y,750,300);
    }
    
    /**
     * Loads the target's methods into the method editor as a fresh Hashtable copy, so edits there
     * do not touch the target's table until the methods are saved.
     */
    private void changeSheetEdit() {
    	editpanel.setTarget(sheet.target);
    	
    	Hashtable t = new Hashtable();
    	editpanel.copyMethods(t,ContainerAccessorForBuilder.getMethods(editpanel.getTarget()));
    	editpanel.edit(t);
	editpanel.updateEditList();
    }
      
    /**
     * Toggles the method editor and returns true when it was hidden, false when it was shown.
     */
    public boolean changeEditMethod(Component c) {
    	if (editpanel.isVisible()) {
    	  editpanel.setVisible(false);
    	  return true;
    	} else { 
    	  editpanel.setVisible(true);
        }
        return false; 
    }


    private void processSettingMenu(ActionEvent e) {
      
      MenuItem item = (MenuItem)e.getArgument();
      String s = item.getLabel();	  
      if (s.equals("SETTING")) {
	openSettingDialog();
      }
    }
    /**
     * Opens the setting dialog unless it is already visible. After show returns, a changed panel
     * type is saved to pr and the panel of the new type is toggled.
     */
    private void openSettingDialog() {
      if (settingDialog.isVisible() == false) {
	
	settingDialog.setVisible(true);
	settingDialog.show(getKWTManager());
	int type = settingDialog.getSelectedPanelType();
	if (panelType != type) {
	  panelType = type;
	  pr.put("panelType",Integer.toString(type));
	  pr.save();
	  changeMethodPanel();
	}
      }
    }
  }

  
  /**
   * Holds the tool palette above a 200-pixel settings area; the setters forward the current sheet
   * and canvas to both.
   */
  class LeftPanel extends Container {
    ToolPanel toolpanel;
    MiscSetting misc;
    BuilderLayoutingSheet sheet;
    LeftPanel() {
      setBuffered(true);
      
      toolpanel = new ToolPanel();
      add(toolpanel);
      
      misc = new MiscSetting();
      misc.setPropertyManager(pr);
      add(misc);
    }
    
    public void updateLayout() {
      toolpanel.setRect(0, 0, bnd.w, bnd.h-200);
      misc.setRect(0, bnd.h-200, bnd.w, 200);
    }

    public void paint(KWTGraphics g) {
          	g.setFill(0.40392157f,0.38431373f,0.32156864f,1.0f);
    	    	g.fillRect(0,0,bnd.w,bnd.h,0);
	 	super.paint(g);
    }

    public void setLayoutingSheet(BuilderLayoutingSheet sheet) {
	this.sheet = sheet;
	toolpanel.setLayoutingSheet(sheet);
	misc.setLayoutingSheet(sheet);
    }
    
    public void setContainerCanvas(ContainerCanvas canvas) {
	misc.setContainerCanvas(canvas);
    }

    public void toolSelected(int tool) {
	toolpanel.toolSelected(tool);
    }
    
    public void varyMagnification(float mag) {
	misc.varyMagnification(mag);
    }

    public void locUpdated(float x,float y) {
	misc.locUpdated(x,y);
    }
  }


  /**
   * Shows the file chooser, a pair of toggles that switch between the layer list and the library
   * list, and whichever list is chosen; both lists occupy the same rectangle.
   */
  class RightPanel extends Container {
    FileChooser fileChooser;
    LayerBuilderPanel layerlist;
    ToggleButton btnLayer,btnLibs;
    CheckboxGroup btnGroup;
    LibraryPanel libs;
    /**
     * Container being edited when the panel was built; it is not updated when documents change,
     * while the layer and library lists are re-pointed by RootPanel.
     */
    Container target;
    
    RightPanel(Container target) 
    {
	setBuffered(true);
	this.target = target;

	fileChooser = new FileChooser();
	fileChooser.setPropertyManager(pr);

	btnGroup = new CheckboxGroup();
	btnLayer = new ToggleButton("LAYER");
	btnLayer.setCheckboxGroup(btnGroup);
	btnLayer.setSelected(true);
	btnLayer.addActionListener(this);
	btnLibs = new ToggleButton("LIBRARY");
	btnLibs.setCheckboxGroup(btnGroup);
	btnLibs.addActionListener(this);

	layerlist = new LayerBuilderPanel(target,KWTBuilder.basiclib);
	libs = new LibraryPanel(KWTBuilder.basiclib);
	libs.setVisible(false);
	
	add(btnLayer);
	add(btnLibs);
	add(fileChooser);
	add(layerlist);
	add(libs);
	libs.setTarget(target);
    }

    /**
     * Shows the layer list or the library list to match the toggle, then passes the event to
     * Container's handling.
     */
    public void actionPerformed(ActionEvent e) 
    {
	Object src = e.getSource();
	if (src == btnLayer) {
	    layerlist.setVisible(true);
	    libs.setVisible(false);
	}else if (src == btnLibs){
	    layerlist.setVisible(false);
	    libs.setVisible(true);
	}
	super.actionPerformed(e);
    }

    public void updateLayout() 
    {
	// Positions are measured from bnd.w - 200, so with the 200-wide bounds RootPanel gives,
	// everything starts at x = 0.
	fileChooser.setRect(bnd.w - 200,0,200,55);
	btnLayer.setRect(bnd.w - 200 + 15,55,80,20);
	btnLibs.setRect(bnd.w - 200 + 15 +85,55,80,20);
	layerlist.setRect(bnd.w - 200,80,200,bnd.h - 30);
	libs.setRect(bnd.w - 200,80,200,bnd.h - 30);
    }

    public void updateContents() 
    {
	layerlist.updateContents();
    }

    public void updateList() 
    {
	libs.updateList();
    }

    public void paint(KWTGraphics g) 
    {
	    g.setFill(0.40392157f,0.38431373f,0.32156864f,1.0f);
    	    g.fillRect(0,0,bnd.w,bnd.h,0);
	    super.paint(g);
    }

    public void setLayoutingSheet(BuilderLayoutingSheet sheet) {
	fileChooser.setLayoutingSheet(sheet);
    }

    public void setSelectedModel(BuilderLayoutingSheet sheet) {
	layerlist.setSelectedModel(sheet);
    }

  }


  /**
   * Small window that moves the keyframes of the selected objects from a START to END frame range
   * by a MOVE offset when OK is pressed.
   */
  public class MotionMovePanel extends Window implements ActionListener {
    TextFigure titleFigure;
    DragField startFrame;
    DragField endFrame;
    DragField moveFrame;
    FlatButton ok;
    FlatButton cancel;
    Fill backfill = new Fill(160,160,160,255);
    Stroke dialogframei = new Stroke(2,new KWTColor(150,150,150),2.0f,1.0f);
    Stroke dialogframeo = new Stroke(1,new KWTColor(0,0,0),1.0f,1.0f);
    boolean b_end;
    int cpsize = 0;
    Hashtable motionmap = new Hashtable();
  
    /**
     * Fixed 300 by 120 window; OK and Cancel are placed 40 pixels above its bottom, so setRect has
     * to run before they are positioned.
     */
    public MotionMovePanel() {
      float x = 360, y = 370;
      float w = 300, h = 120;
      String titleMessage = "MOVE KEYFRAME";
      setRect(x,y,w,h);

	if (titleMessage != null && titleMessage.length() > 0) {
	    titleFigure = new TextFigure(titleMessage);
	    titleFigure.setRect( 80 , 12, 200, 40);
	    titleFigure.setColor( CosmicStyle.black);
	    titleFigure.setFont(KWTManager.getLibrary().getFont("C21wide"));
	    addFigure(titleFigure);
	    setRect(x,y,w,h);
	}
      
      String okMsg = "OK";
      String cancelMsg = "CANCEL";
      String startframeMsg = "START";
      String endframeMsg = "END";
      String moveframeMsg = "MOVE";
      
      ok = new FlatButton(okMsg);
      ok.setRect(18,bnd.h-40,84,22);
      cancel = new FlatButton(cancelMsg);
      cancel.setRect(202,bnd.h-40,84,22);

      ELabel l0 = new ELabel(startframeMsg);
      l0.setRect(45,28,18,16); add(l0);

      l0 = new ELabel(endframeMsg);
      l0.setRect(134,28,18,16); add(l0);

      l0 = new ELabel(moveframeMsg);
      l0.setRect(200,28,18,16); add(l0);

      startFrame = new DragField(true);
      startFrame.setRect(49,53,48,16);
      startFrame.setFixParam(0.1f,1,0,900);
      startFrame.setValue(0);
      startFrame.dynamicChange(true);
      add(startFrame);

      l0 = new ELabel("-"); l0.setAlignment(3);
      l0.setRect(111,53,18,16); add(l0);

      endFrame = new DragField(true);
      endFrame.setRect(131,53,48,16);
      endFrame.setFixParam(0.1f,1,0,900);
      endFrame.setValue(0);
      add(endFrame);

      moveFrame = new DragField(true);
      moveFrame.setRect(204,53,48,16);
      moveFrame.setFixParam(0.1f,1,-200,200);
      moveFrame.setValue(0);
      add(moveFrame);
      
    add(ok);
    add(cancel);

	ok.addActionListener(this);
	cancel.addActionListener(this);

	startFrame.addActionListener(this);
	endFrame.addActionListener(this);
	moveFrame.addActionListener(this);
  }
  
  /**
   * For each selected object with a motion, copies the keyframes in the range into a new motion
   * shifted by movef, removes every keyframe across both the old and new ranges, and writes the
   * shifted ones back. Swapping and clamping happen inside the loop, so they apply from the first
   * object onward.
   */
  private void moveKeyFrame() {
      int sf = (int)startFrame.getValue();
      int ef = (int)endFrame.getValue();
      int movef = (int)moveFrame.getValue();

      
      LayoutingSheet.SelectionObject[] sobjs =  KWTBuilder.this.root.sheet.selected.getSelections();

      cpsize = ef - sf;
      for (int l=0;l < sobjs.length;l++) {
          motionmap.clear();
          Updatable s = (Updatable)sobjs[l].getObject();

	  Container.Entry e = sobjs[l].getParentContainer().entryOf(s);
	  if (e.motion != null) {
	    Motion src = e.motion; 	
	    Motion m = new Motion();
	    Motion backup = null;
	    
	    // The clone is the read source, so removing keys from src does not lose frames that have
	    // not yet been copied.
	    Object o = e.motion.clone();
	    if(o instanceof Motion) backup = (Motion)o;
            
            if (sf > ef) {   
              int tmp = sf;
              sf = ef;
              ef = tmp;
            }
	    // A move that would go below frame 0 is clamped: with sf = 10 and movef = -15, movef
	    // becomes -10.
	    if (movef < 0) {
	      if(sf + movef < 0) movef = -1*sf;
	    }

	    for (int i=sf;i <= ef;i++) {
	      if (backup.existFrame(i)) {                
		backup.setFrame(i);
		m.setFrame(i+movef);
		m.setParams(backup.getParams());
	      }
	    }

	    // Continuing that case with ef = 20, keys 0 to 20 are removed, then the copies land on 0
	    // to 10.
	    for (int i=Math.min(sf,sf+movef);i < Math.max(ef+1,ef+movef);i++) {
	      if (src.existFrame(i)) {
                src.removeKeyFrame(i);
              }
            }
	    for (int i=sf+movef;i <= ef+movef;i++) {
	      if (m.existFrame(i)) {
		m.setFrame(i);
		src.setFrame(i);
		src.setParams(m.getParams());
	      }
	    }
            // The object is selected again only if it sits in the sheet's current target, and then
            // the canvas, the parameter panel and the frame bar scale are refreshed.
            if(KWTBuilder.this.root.sheet.target == sobjs[l].getParentContainer())
                KWTBuilder.this.root.sheet.selected.select(s);
            KWTBuilder.this.root.sheet.sheetSelectionChanged();
            KWTBuilder.this.root.canvas.repaint();
            KWTBuilder.this.root.params.repaint();
            KWTBuilder.this.root.params.motionPanel.updateScale();
          }
        }
  }

  /**
   * OK applies the move and closes the window, Cancel only closes it; events from the three fields
   * are ignored.
   */
  public void actionPerformed(ActionEvent e) 
  {
    if (e.getSource() == ok)
    { 
      moveKeyFrame();
      end();
    } 
    else if (e.getSource() == cancel)
    {
      end();
    }
  }

  public void setStartFrame(int frame)
  {
    startFrame.setValue(frame);
  }
  public void setEndFrame(int frame)
  {
    endFrame.setValue(frame);
  }


  /**
   * Draws a grey background with a two-line border, then the children.
   */
  public void paint(KWTGraphics g) 
  {
    g.setFill(backfill);
    g.fillRect(0,0,bnd.w,bnd.h,4);
    
    g.setStroke(dialogframei,dialogframeo);
    g.drawRect(0,0,bnd.w,bnd.h,4);
    
    super.paint(g);
  }
}
}
