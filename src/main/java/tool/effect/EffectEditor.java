/*
 * Hosts several sub-editors as inner windows, beside a file browser on the left and a menu bar
 * along the top. Choosing a file in the browser, dropping files onto the window area, picking a
 * NEW item or picking a history entry each builds an EffectWindow around an AGI viewer,
 * ScriptModelEditor or ParticleEditor root, registers it with the shared WindowManager and shows
 * it in the window panel. The menu keeps up to five recent paths, newest first, stores them
 * through a PropertyManager under fileCount and fileNameN keys, and rebuilds the FILE menu after
 * each update. The windowmanager field is set only while RootPanel is built, so handlers that use
 * it need createRoot to have run.
 */
package tool.effect;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import raldelin.app.Console;
import raldelin.data.ParticleData;
import raldelin.data.ScriptModelData;
import raldelin.gfx.GLConstants;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.GLImage;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KeyStroke;
import raldelin.kwt.Menu;
import raldelin.kwt.MenuItem;
import raldelin.kwt.ResourceFilter;
import raldelin.kwt.basic.JBasicMenuBar;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.util.PropertyManager;
import raldelin.util.ResourceManager;

import tool.KWTApp;
import tool.ParticleEditor;
import tool.scm.ScriptModelEditor;

public class EffectEditor extends KWTApp {

	RootPanel root;
	WindowManager windowmanager;
	/**
	 * Prints each argument with its index, sets the inherited flag for -kxrres or -kxrgs, ignores
	 * any other argument and always returns true.
	 */
	protected boolean arguments(String[] args) {
		for (int l = 0; l < args.length; l++) {
			System.out.println(l+" "+args[l]);
			if(args[l].equals("-kxrres")) {
				kxrres = true;
			}else if(args[l].equals("-kxrgs")) {
				kxrgs = true;
			}
		}
		return true;
	}

	/**
	 * The RootPanel constructor also reads getHeight to size the file panel before the first
	 * layout pass.
	 */
	protected int getWidth() {
		return 1024;
	}

	protected int getHeight() {
		return 768;
	}

	protected String getTitle() {
		return "EffectEditor";
	}

	protected boolean isResizable() {
		return true;
	}

	/**
	 * Keeps the panel in the root field, which script model editors receive through
	 * setEffectEditorRoot.
	 */
	protected Container createRoot() {
		root = new RootPanel();
		return root;
	}

	public class RootPanel extends Container implements GLConstants, ActionListener {

		EffectEditorMenu menu;
		FileArchivePanel filepanel;
		PropertyManager pr;
		ArrayList windowlist = new ArrayList();
		WindowPanel windowpanel;
		int smallWindowCount = 0;
		/**
		 * The PropertyManager is made the global manager before the menu is built, because the
		 * menu's constructor reads the stored file history from it. The window panel has to exist
		 * before the WindowManager, which is given that panel.
		 */
		RootPanel() {
			pr = PropertyManager.create("EffectEditor");
			PropertyManager.setManager(pr);
			menu = new EffectEditorMenu(pr);
			add(menu);

			windowpanel = new WindowPanel();			
			add(windowpanel);
			windowmanager = new WindowManager(windowpanel);

			filepanel = new FileArchivePanel("OPEN FOLDER",ResourceManager.getRoot(), 1);			
			filepanel.setRect(0,20,230, EffectEditor.this.getHeight()-20);
			filepanel.setResourceFilter(new EffectFileFilter());
			filepanel.ok.addActionListener(this);
			filepanel.filelist.addActionListener(this);			
			add(filepanel);

			Console.getConsole().enableDrop(true);
		}

		/**
		 * Uses a fixed 230-pixel left column and a 20-pixel top strip; for a 1024x768 bound the
		 * window area is placed at (230,20) with a size of 794x748. Small-window positions are
		 * recomputed after each resize.
		 */
		public void updateLayout() {
			windowpanel.setRect(230,20,bnd.w-230, bnd.h-20);			
			menu.setRect(0,0, bnd.w, 20);
			filepanel.setRect(0, 20, 230, bnd.h-20);
			windowmanager.updateSmallPosition();
		}

		/**
		 * Both paths need a selected directory. A list event also needs a non-empty file name
		 * before it loads, while the OK button loads without that check.
		 */
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			if(o == filepanel.ok) {
				if(filepanel.getSelectedDir() != null){
					windowpanel.loadFile(filepanel.getSelectedDir().getResource(filepanel.getSelectedFile()));
				}
			}else if(o == filepanel.filelist){
				if(filepanel.getSelectedDir() != null){
		        	if(filepanel.getSelectedFile().length() != 0){
			    		windowpanel.loadFile(filepanel.getSelectedDir().getResource(filepanel.getSelectedFile()));
			    	}
		        }
	           }
		}


		public void runScriptModelEditor(Resource r ){
			windowpanel.runScriptModelEditor(r);
		}

		public void runParticleEditor(Resource r){
			windowpanel.runParticleEditor(r);
		}

		/**
		 * Acts as its own drop target and as the action listener of every EffectWindow it opens.
		 */
		class WindowPanel extends Container implements DropTarget {

			WindowPanel() {
				setDropTarget(this);
			}
			
			
			public void actionPerformed(ActionEvent e) {
				Object arg = e.getArgument();

				// substring(5) drops the four letters of "open" and the one character after them,
				// so "open:/fx/a.scm" records "/fx/a.scm" in the history.
				if (arg != null && arg.toString().startsWith("open")) {
					String str = arg.toString().substring(5, arg.toString().length());				
					menu.updateFileHistory(str);
				}
			}

			/**
			 * Chooses a viewer by the resource's content type. An unsupported type prints an error
			 * and returns before the history update. Entries added from this path carry a
			 * "resource" prefix, while dropped files are recorded by their plain file path.
			 */
			private void loadFile(Resource r) {
				if(r == null)return;
				Object o = r.getContent();
				if(o instanceof CLUGLImage
						|| o instanceof ArrayGLImage){
					runAgiviewer(r);
				}else if(o instanceof ScriptModelData){
					runScriptModelEditor(r);
				}else if(o instanceof ParticleData){
					runParticleEditor(r);
				}else{
					System.out.println("フォーマットError");
					return;
				}
				menu.updateFileHistory("resource"+r.getPath());
			}


			/**
			 * The window size comes from the viewer, so setRect has to follow openFile, after the
			 * viewer knows the image.
			 */
			public void runAgiviewer(Resource r) {
				EffectWindow w = new EffectWindow(windowmanager);

				w.setSmallBasePos(windowmanager.getSmallBasePositionX(), windowmanager.getSmallBasePositionY());

				w.addActionListener(this);
				EffectAGIViewer e = new EffectAGIViewer();
				Container p = e.createRoot();
				w.setTitle(r.getName());
				w.setContent(p);

				e.openFile(r);
				
				w.setRect(32,32,e.getWindowWidth(),e.getWindowHeight());
				
				w.addActionListener(this);
				windowmanager.add(w, "resource"+r.getPath());
				w.show(windowpanel,null);
			}
			
			/**
			 * Opens a fixed 750x550 window at (32,32). init runs before createRoot. A null
			 * resource gives an empty editor registered under the key "new file"; otherwise the
			 * file is opened and registered under "resource" plus its path.
			 */
			public void runScriptModelEditor(Resource r){
				EffectWindow w = new EffectWindow(windowmanager);

				w.setRect(32,32,750,550);
				w.setSmallBasePos(windowmanager.getSmallBasePositionX(), windowmanager.getSmallBasePositionY());

				w.addActionListener(this);
				ScriptModelEditor e = new ScriptModelEditor();
				e.init();
				e.setSimpleEditor(false);
				Container p = e.createRoot();
				w.setContent(p);
				

				e.setEffectEditorRoot(root);
				if(r == null){
					w.setTitle("new file");
					windowmanager.add(w, "new file");
				}else{
					w.setTitle(r.getName());
					e.openFile(r);
					windowmanager.add(w, "resource"+r.getPath());
				}
				w.addActionListener(this);
				
				w.show(this, null);
			}
			
			/**
			 * Same flow as the script model editor, with a fixed 716x530 window and no init call.
			 * Here the window is registered before openFile runs.
			 */
			public void runParticleEditor(Resource r){
				EffectWindow w = new EffectWindow(windowmanager);
				
				w.setRect(32,32,716,530);
				w.setSmallBasePos(windowmanager.getSmallBasePositionX(), windowmanager.getSmallBasePositionY());

				w.addActionListener(this);
				ParticleEditor e = new ParticleEditor();
				Container p = e.createRoot();
				w.setContent(p);
				
				if(r == null){
					w.setTitle("new file");
					windowmanager.add(w, "new file");
				}else{
					w.setTitle(r.getName());
					windowmanager.add(w, "resource"+r.getPath());
					e.openFile(r);
				}
				w.addActionListener(this);
				
				w.show(this, null);
			}
			
		
			/**
			 * Only drops that carry a File[] are handled; other payloads are ignored.
			 */
			private void dropped(DropTargetEvent e) {
				Object o = e.getData();
	        	if (o instanceof File[]) {            		            		            		
	        		droppedFile(e.getX(), e.getY(), (File[])o);
	        	}
			}


			/**
			 * Each file that loads successfully is placed 32 pixels right and down from the one
			 * before. Dropping three files at (100,50) places them at (100,50), (132,82) and
			 * (164,114). A file that fails to load or reads as null does not move the position.
			 */
			private void droppedFile(int x, int y,  File[] files) {
				int posx = x;
				int posy = y;
				for(int i=0; i<files.length; i++){
					String filename = files[i].getName();
					String path = files[i].getPath();
					// The extension is the text after the last dot, lowercased; a name with no dot
					// uses the whole name. Unknown extensions are skipped.
					String ex = filename.substring(filename.lastIndexOf(".")+1);
					ex = ex.toLowerCase();
					if(ex.equals("agi")){
						// Removes the last four characters, assuming a dot plus a three-letter
						// extension: "Fire.AGI" gives "Fire".
						String name = filename.substring(0, filename.length()-4);
						try{
							// A file whose content is not a GLImage throws ClassCastException
							// here, and the catch below prints it, so the remaining files are
							// still processed.
							GLImage im = (GLImage)getContentFile(files[i]);
							System.out.println("agi '"+name+" droped"+im);
							if(im != null){
								agiDropped(posx, posy, name, path, im);
								posx += 32;
								posy += 32;
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}else if(ex.equals("scm")){
						String name = filename.substring(0, filename.length()-4);
						try{
							ScriptModelData data = (ScriptModelData)getContentFile(files[i]);
							System.out.println("scm '"+name+" 'droped"+data);
							if(data != null){
								scmDropped(posx, posy, name, path, data);
								posx += 32;
								posy += 32;
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}else if(ex.equals("ptc")){
						String name = filename.substring(0, filename.length()-4);
						try{
							ParticleData data = (ParticleData)getContentFile(files[i]);
							System.out.println("ptc '"+name+" 'droped"+data);
							if(data != null){
								ptcDropped(posx, posy, name, path, data);
								posx += 32;
								posy += 32;
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}

			/**
			 * Sizes the window from the viewer after openDropFile, then records the plain file
			 * path in the history. loadHistoryFile also calls this, with (32,32).
			 */
			private void agiDropped(int x , int y, String name, String path, GLImage img){
				EffectWindow w = new EffectWindow(windowmanager);


				w.setSmallBasePos(windowmanager.getSmallBasePositionX(), windowmanager.getSmallBasePositionY());

				w.addActionListener(this);
				EffectAGIViewer e = new EffectAGIViewer();
				Container p = e.createRoot();
				w.setTitle(name+".agi");
				w.setContent(p);

				e.openDropFile(img);
				w.setRect(x,y,e.getWindowWidth(),e.getWindowHeight());
				
				
				w.addActionListener(this);
				windowmanager.add(w, path);
				w.show(this,null);

				menu.updateFileHistory(path);
			}
			/**
			 * Builds a script model window at (x,y) with the fixed 750x550 size and passes the
			 * path so the editor knows where the data came from.
			 */
			private void scmDropped(int x, int y,String name, String path, ScriptModelData data){
				EffectWindow w = new EffectWindow(windowmanager);
				w.setRect(x,y,750,550);
				w.setSmallBasePos(windowmanager.getSmallBasePositionX(), windowmanager.getSmallBasePositionY());

				w.addActionListener(this);
				ScriptModelEditor e = new ScriptModelEditor();
				e.init();
				e.setSimpleEditor(false);
				Container p = e.createRoot();
				w.setTitle(name+".scm");
				w.setContent(p);
				e.openDropFile(data,path);
				e.setEffectEditorRoot(root);
				w.addActionListener(this);
				windowmanager.add(w, path);
				w.show(this, null);

				menu.updateFileHistory(path);
			}

			/**
			 * Same as scmDropped for particle data, with the fixed 716x530 size and no editor root
			 * handed over.
			 */
			private void ptcDropped(int x, int y, String name, String path, ParticleData data){
				EffectWindow w = new EffectWindow(windowmanager);
				w.setRect(x,y,716,530);
				w.setSmallBasePos(windowmanager.getSmallBasePositionX(), windowmanager.getSmallBasePositionY());

				w.addActionListener(this);
				ParticleEditor e = new ParticleEditor();
				Container p = e.createRoot();

				w.setTitle(name+".ptc");
				w.setContent(p);
				
				e.openDropFile(data,path);
				w.addActionListener(this);
				windowmanager.add(w, path);
				w.show(this, null);
				menu.updateFileHistory(path);
			}



			/**
			 * Reads a single externalized object. The finally block closes the file stream even
			 * when readObject throws; the exception then goes to the caller.
			 */
			Object getContentFile(File f)throws Exception {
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

			/**
			 * Accepts a drop only when it carries a file list, matching what dropped can handle.
			 */
			public boolean acceptDrop(DropTargetEvent e) {
				Object o = e.getData();
				if(!(o instanceof File[])) {
					return false;
				}
				return true;
			}

			/**
			 * Only the event with ID 3003 triggers loading. The return value is whatever consumed
			 * state the event has afterwards.
			 */
			protected boolean processDropTargetEvent(DropTargetEvent e) {
				switch(e.getID()) {
				case 3003:
					dropped(e);
					break;
				}
				return e.isConsumed();
			}

			/**
			 * Fills the background before super.paint so the child windows draw over it.
			 */
			public void paint(KWTGraphics g) {
				g.setFill(0x808080ff);
				g.fillRect(0,0,bnd.w, bnd.h, 2);
				
				super.paint(g);
				
			}

		}

	    class EffectEditorMenu extends Container {
    	  
    	    private JBasicMenuBar menubar;
    	    private Menu filemenu;
    	    private String lastopenfile;
    	    /**
    	     * Recent paths with the newest at index 0; its five slots match the five Cmd+1..Cmd+5
    	     * shortcuts.
    	     */
    	    private String[] historyFileName = new String[5];
    	    /**
    	     * Number of valid entries at the front of historyFileName; it grows only in
    	     * updateFileHistory and is capped at 5 there.
    	     */
    	    private int filecount = 0;
    	    private PropertyManager pr;
    	    
    	    /**
    	     * initProperty must run before the menu is built, because the history loop reads
    	     * filecount and historyFileName. History item i gets command key i+1.
    	     */
    	    EffectEditorMenu(PropertyManager pr) {
    	    	this.pr = pr;
    	    	menubar = new JBasicMenuBar();
    	    	initProperty();
    	    	filemenu = new Menu("FILE");
    	    	filemenu.addItem(new MenuItem("NEW SCM", KeyStroke.getCommandKeyStroke(KeyEvent.VK_N)));
    	    	filemenu.addItem(new MenuItem("NEW PTC", KeyStroke.getCommandKeyStroke(KeyEvent.VK_N,InputEvent.SHIFT_MASK)));
    	    	filemenu.addSeparator();
    	    	filemenu.addItem(new MenuItem("SAVE", KeyStroke.getCommandKeyStroke(KeyEvent.VK_S)));
    	    	filemenu.addItem(new MenuItem("SAVE AS", KeyStroke.getCommandKeyStroke(KeyEvent.VK_S,InputEvent.SHIFT_MASK)));
    	    	filemenu.addSeparator();
    	    	int []keycode = new int[5];
    	    	keycode[0] = KeyEvent.VK_1;
    	    	keycode[1] = KeyEvent.VK_2;
    	    	keycode[2] = KeyEvent.VK_3;
    	    	keycode[3] = KeyEvent.VK_4;
    	    	keycode[4] = KeyEvent.VK_5;
    	    	for(int i = 0 ; i < filecount; i++){
    	    		if(historyFileName[i] != null){
    	    			filemenu.addItem(new MenuItem(historyFileName[i], KeyStroke.getCommandKeyStroke(keycode[i])));
    	    		}
    	    	}
    	    	filemenu.addSeparator();
    	    	filemenu.addItem(new MenuItem("QUIT", KeyStroke.getCommandKeyStroke(KeyEvent.VK_Q)));    	    
    	        filemenu.addActionListener(this);
    	        menubar.addItem(filemenu);
    	        add(menubar);
    	        addKeyListener(menubar);
    	    }

    	    /**
    	     * filecount stays 0 when no fileCount property exists, and every i < filecount loop
    	     * then does nothing. A stored count above 5 would overrun historyFileName and keycode,
    	     * which both hold 5 slots.
    	     */
    	    private void initProperty() {
	    	    // When the fileCount property is missing, lastopenfile stays null, and
	    	    // "/action/base.scm" is used only when a count exists but the first name is null.
	    	    String strcount = pr.getString("fileCount");
	    	    if(strcount != null){
		    	    filecount = Integer.parseInt(strcount);
		    		for(int i = 0 ; i  < filecount ; i++){
		    			historyFileName[i] = pr.getString("fileName"+i);
		    		}
		    		if(historyFileName[0] != null)
		    			lastopenfile = historyFileName[0].trim();
		    		else
		    			lastopenfile = "/action/base.scm";
		    			
	    	    }
	    	    
	    	}

	    	public void updateLayout() {
    	      menubar.setRect(0,0,bnd.w, bnd.h);
    	   }

    	    public void actionPerformed(ActionEvent e) {
    	      Object src = e.getSource();
    	      if (src == filemenu) {
    	        processFileMenu(e);
    	      }
    	    }

    	    /**
    	     * Any label not listed here is taken as a history path, since history items are
    	     * labeled with their path. SAVE and SAVE AS are matched here but do nothing.
    	     */
    	    private void processFileMenu(ActionEvent e) {
    	        MenuItem item = (MenuItem)e.getArgument();
    	        String s = item.getLabel();
    	        if (s.equals("NEW SCM")) {
    	          createScriptModelFile();
    	        }else if (s.equals("NEW PTC")) {
      	          createParticleFile();
    	        }else if (s.equals("OPEN")) {
    	          openFile();
    	        }else if (s.equals("SAVE") || s.equals("SAVE AS")) {
    	        }else if (s.equals("QUIT")) {
    	          quit();
    	        }else {
    	        	processFilehistory(s);
    	        }
    	    }

    	    private void createScriptModelFile() {
    	    	windowpanel.runScriptModelEditor(null);
    	    }
    	    
    	    private void createParticleFile() {
    	    	windowpanel.runParticleEditor(null);
    	    }
    	    
    	    public String getLastOpenFile() {
    	    	return lastopenfile;
    	    }

    	    private void openFile() {
    	    }


    	    /**
    	     * Only the first matching entry is opened; b_open keeps a duplicate path from being
    	     * opened twice. The entry still counts as handled when Resource.open returns null.
    	     */
    	    private void processFilehistory(String s) {
    	    	boolean b_open = false;
    	    	for(int i = 0 ; i < filecount ; i++){
    		    	if(s.equals(historyFileName[i]) && b_open == false){
    			    	Resource r = Resource.open(historyFileName[i]);
    			    	if(r != null){
    				    	loadHistoryFile(r, historyFileName[i]);
    			    	}
    	    			b_open = true;
    		    	}
    	    	}
    	    }

    	    /**
    	     * Derives the window name from the path. "C:\fx\fire.ptc" gives "fire.ptc", then
    	     * "fire". For "/action/base.scm" there is no backslash, so the first split returns the
    	     * whole path and the slash split gives "base.scm", then "base". The drop handlers it
    	     * calls record the path again, which moves the entry to the front.
    	     */
    	    private void loadHistoryFile(Resource r, String path) {
    	    	Object obj = r.getContent();
				if(obj == null){
					return ;
				}
				String name = path.substring(path.lastIndexOf("\\")+1,path.length());
				if(name.equals(path)){
					name = path.substring(path.lastIndexOf("/")+1,path.length());	
				}
				name = name.substring(0,name.lastIndexOf("."));
	
    	    	if(obj instanceof GLImage){
    	    		windowpanel.agiDropped(32,32,name,path,(GLImage)obj);
				}else if(obj instanceof ScriptModelData){
					windowpanel.scmDropped(32,32,name,path,(ScriptModelData)obj);
		    	}else if(obj instanceof ParticleData){
		    		windowpanel.ptcDropped(32,32,name,path,(ParticleData)obj);
		    	}else{
					System.out.println("フォーマットError");
					return;
				}
    	    }

    	    private void quit() {
    	    	System.out.println("Quiting...");
    	      System.exit(0);
    	    }

    	    /**
    	     * Moves the name to the front. With [a,b,c] and name b, listno is 1, so only a shifts
    	     * and the result is [b,a,c]. With name d, every entry shifts and the result is
    	     * [d,a,b,c] with a count of 4. At five entries, the i+1 bound drops the oldest.
    	     */
    	    public void updateFileHistory(String name) {
    	    	// The shifts write into historyFileName while reading from this copy; shifting in
    	    	// place would overwrite entries before they were moved.
    	    	Object history = historyFileName.clone();
    	    	String[] fileFistory = new String[5];
    	    	int listno = -1;
    	    	if(history instanceof String[]){
    	    		fileFistory = (String[])history;
    	    	}
    	    	for(int i = 0 ; i < filecount ; i++){
    		    	if(name.equals(historyFileName[i])){
    		    		listno = i;
    		    		break;
    		    	}
    		    }
    	    	if(listno == -1){
    	    		for(int i = 0 ; i < filecount && i + 1 < historyFileName.length ; i++){
    		    		historyFileName[i+1] = fileFistory[i];
    		    	}
    	    	}else{
    	    		for(int i = 0 ; i < listno ; i++){
    		    		historyFileName[i+1] = fileFistory[i];
    		    	}
    	    	}
    	    	historyFileName[0] = name;

    	    	// The count grows only for a new name, so moving an existing entry keeps it
    	    	// unchanged.
    	    	if(listno == -1 && filecount < 5){
    	    		filecount++;
    	    	}
    	    	
    	    	// Writes fileName0, fileName1 and so on until the first empty slot, then saves
    	    	// fileCount and persists both.
    	    	for(int i = 0 ; i < historyFileName.length ; i++){
    	    		if(historyFileName[i] == null)
    	    			break;
    	    		pr.put("fileName"+i,historyFileName[i]);
    	    		
    	    	}
    	    	String count = Integer.toString(filecount);
    	    	pr.put("fileCount",count);
    	    	
    	    	pr.save();


    	    	setNewFileMenuItem();

    	    }

    	    /**
    	     * Rebuilds the same layout as the constructor from the updated history and resets the
    	     * menu bar height to 20.
    	     */
    	    private void setNewFileMenuItem()
    	    {
    	    	filemenu.removeAllItems();
	    	    	filemenu.addItem(new MenuItem("NEW SCM", KeyStroke.getCommandKeyStroke(KeyEvent.VK_N)));
	    	    	filemenu.addItem(new MenuItem("NEW PTC", KeyStroke.getCommandKeyStroke(KeyEvent.VK_N,InputEvent.SHIFT_MASK)));
	    	    	filemenu.addSeparator();
	    	    	filemenu.addItem(new MenuItem("SAVE", KeyStroke.getCommandKeyStroke(KeyEvent.VK_S)));
	    	    	filemenu.addItem(new MenuItem("SAVE AS", KeyStroke.getCommandKeyStroke(KeyEvent.VK_S,InputEvent.SHIFT_MASK)));
	    	    	filemenu.addSeparator();
	    	    	int []keycode = new int[5];
	    	    	keycode[0] = KeyEvent.VK_1;
	    	    	keycode[1] = KeyEvent.VK_2;
	    	    	keycode[2] = KeyEvent.VK_3;
	    	    	keycode[3] = KeyEvent.VK_4;
	    	    	keycode[4] = KeyEvent.VK_5;
	    	    	for(int i = 0 ; i < filecount; i++){
	    	    		if(historyFileName[i] != null){
	    	    			filemenu.addItem(new MenuItem(historyFileName[i], KeyStroke.getCommandKeyStroke(keycode[i])));
	    	    		}
	    	    	}
	    	    	filemenu.addSeparator();
	    	    	filemenu.addItem(new MenuItem("QUIT", KeyStroke.getCommandKeyStroke(KeyEvent.VK_Q))); 

	    	    	menubar.setRect(0,0,bnd.w,20);
	    	    }
    	    

    	  }
		
	}

	/**
	 * Directories always pass so they can be browsed. The suffix check is case-sensitive, unlike
	 * drop handling, which lowercases the extension.
	 */
	public class EffectFileFilter implements ResourceFilter {

		public boolean accept(Resource dir, Resource res) {
			if(res.isDirectory()) {
				return true;
			}
			
			String name = res.getName();
			
			if(name.endsWith(".scm") || name.endsWith(".ptc") || name.endsWith(".agi")){
				return true;
			}else{
				return false;
			}
		}

		
	}

	
}
