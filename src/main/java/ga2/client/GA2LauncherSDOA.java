/*
 * Runs a small launcher window for an SDOA build of the game: it sets up the console window, loads
 * resources and settings, builds a UI panel from a layout, and then loops forever processing UI
 * frames. A background PackageCheck thread reads the installed version, asks the PackageUpdater
 * whether an update is needed, and downloads and patches if so. It reports progress through the
 * ProgressHandler methods here, which take KWTManager.PAINT_LOCK before touching the panel because
 * they run off the UI loop. When the check finishes, the start button is enabled; pressing it runs
 * the game as a separate process and exits. The chosen server entrance is kept in the client
 * settings under key 54 and written to disk on start or exit, only if something changed.
 */
package ga2.client;

import ga2.data.AmpedExternalizer;
import ga2.data.EntranceInfo;
import ga2.data.SDOAIPData;
import ga2.laf.amped2.AmpedHelpFactory;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.PixelFormat;
import raldelin.io.Externalizer;
import raldelin.io.KxrFile;
import raldelin.io.KxrResource;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class GA2LauncherSDOA implements PackageUpdater.ProgressHandler{

	Console cons;
	KWTManager kwt;

	/**
	 * Starts at 0 and is replaced by the value stored under key 54; it indexes set.entrance and is
	 * matched against LoginInfo.entranceid when the server list is built.
	 */
	static Integer entranceid = 0;
	static String pkgurl = GA2Launcher.pkgurl;

	static String prg = GA2Launcher.prg;

	/**
	 * Set when fullscreen is toggled or a server item is picked; saveClientSetting writes nothing
	 * while it is false.
	 */
	boolean saveset = false;

	EntranceInfo entrance;

	String[] appargs;

	GameSetting set;

	ClientSetting clientset;

	Panel panel;

	PackageUpdater updater;

	/**
	 * Written by the PackageCheck thread and true only while processPatch runs; volatile makes the
	 * writes visible to other threads.
	 */
	volatile boolean unstable;

	/**
	 * The steps run in a fixed order: the panel must exist before selectServerItem reaches
	 * panel.itemlist, and the updater must exist before startUp launches the thread that uses it.
	 * The final loop never returns, so the launcher ends only through exit().
	 */
	void appmain(Console c, String[] args)throws Exception{
		cons = c;
		// screen
		if(cons == null){
			// console is null. GA2Launcher might be the windows version...
			Externalizer.setDefault(AmpedExternalizer.getExternalizer());
			// Settings are loaded here as well, so the localized error text exists even though
			// initKWT has not run.
			GameSetting.initSettingForLauncher(new java.io.File("bin/gs.kxr"));
			JOptionPane.showMessageDialog(null,
					GameSetting.getSetting().getLocalText("$launcher.launcherror.win32"),
					"Launcher Error", JOptionPane.ERROR_MESSAGE);
			exit(0);
		}
		appargs = args;

		initScreen();
		initKWT();

		GetAmped2.initClientSetting();
		clientset = ClientSetting.getSetting();
		// 54: stored SDOA entrance id
		Object entranceObj = clientset.map.get(54);
		// The stored value is cast directly, so key 54 must hold an Integer.
		if(entranceObj != null)
			entranceid = (Integer)entranceObj;

		set = GameSetting.getSetting();
		// The stored id must be a valid index into set.entrance, or this throws before any UI is
		// built.
		entrance = set.entrance[entranceid];

		// launcher
		kwt = new KWTManager();
		// On Mac the UI canvas is sized to the full screen rather than the window.
		if(Console.isMac()){
			int[] size = new int[2];
			cons.getScreenSize(size);
			kwt.setCanvasSize(size[0], size[1]);
		}
		KWTManager.addHelpFactory(new AmpedHelpFactory());
		panel = new Panel();
		kwt.setRootContainer(panel);
		ShutterManager.getManager().setKWTManager(kwt);
		selectServerItem(entranceid);
		updater = new PackageUpdater(this);

		// start
		startUp();
		while(true)
			process();	// mainloop
	}

	/**
	 * One process() pass runs before the background check starts, so the panel is drawn before
	 * progress updates begin.
	 */
	void startUp(){
		kwt.setCursorMode(1);
		process();
		setMessage("$launcher.progress1");
		setIntermidiate();
		new PackageCheck().start();

		panel.showInlineWebs();
	}

	/**
	 * Any exception in a frame is logged and swallowed, so the main loop keeps running.
	 */
	void process(){
		try{
			kwt.process();
			cons.yield();
		}catch(Exception e){
			e.printStackTrace();
			System.err.println("An exception occured at GetAmped2.process().......");
		}
	}

	/**
	 * When the sdoa flag is set, the SDOA client is told the launcher ended; this pairs with
	 * launcherstart in initScreen.
	 */
	void exit(int c){
		System.out.println("GA2 Launcher finished...");
		if(GameSetting.getSetting().sdoa)
			SDOAClient.launcherend();
		System.exit(c);
	}

	void initScreen(){
		String title = "GETAMPED 2 SDOA";
		// For the cn language the window title is left empty.
		if(GameSetting.getSetting().isLanguage("cn"))
			title = "";
		cons.createWindow(title, 600, 600, 0);
		PixelFormat pf = getDefaultPixelFormat(cons);
		cons.createGraphics(pf);
		cons.setCursorVisible(false);
		cons.makeCurrent();
		// mouse event ids
		cons.disableEvents(new int[]{503, 501, 502, 504});

		if(GameSetting.getSetting().sdoa){
			SDOAClient.launcherstart();
		}
	}
	/**
	 * Scores each format and keeps the highest. Formats without a depth buffer score 0. With a
	 * depth buffer, the base is 100; a pixel size matching the display's color depth adds 80;
	 * fewer than 8 stencil bits subtract 30; any alpha bits subtract 20. For a 32-bit display, a
	 * 32-bit format with 8 stencil bits and no alpha scores 180, while the same format with alpha
	 * scores 160. Ties keep the earlier format, and if nothing scores above 0, index 0 is
	 * returned. An empty list returns null.
	 */
	private static PixelFormat getDefaultPixelFormat(Console console){
		PixelFormat[] pixelFormats = console.getPixelFormatList();
		if(pixelFormats.length == 0)
			return null;

		int pix;
		pix = console.getDisplayMode().colordepth;

		int index = 0, maxPoint=0;
		for(int i = 0; i<pixelFormats.length ; i++){
			int point = 0;
			if(pixelFormats[i].getDepthBits()>0){
				point = 100;
				if(pixelFormats[i].getPixelBits() == pix)
					point += 80;
				if(pixelFormats[i].getStencilBits()<8)
					point -= 30;
				if(pixelFormats[i].getAlphaBits()>0)
					point -= 20;
			}
			if(point>maxPoint){
				maxPoint = point;
				index = i;
			}
		}
		return pixelFormats[index];
	}



	/**
	 * Order matters: the externalizer is set first, the resource archive is cached in memory and
	 * registered, then settings, KWT and the look and feel load. A failure is only logged, and the
	 * launcher carries on.
	 */
	public static void initKWT(){
		try{
			Externalizer.setDefault(AmpedExternalizer.getExternalizer());

			KxrFile kxr = KxrFile.open("bin/5.kxr","aoao","r");
			kxr.memoryCache();
			ResourceManager.addResource(new KxrResource(kxr.getRoot()));
			GameSetting.initSettingForLauncher(new java.io.File("bin/gs.kxr"));
			KWTManager.initKWT(GameSetting.getSetting().getPlatformKWTInfo());

			LookAndFeel laf = LookAndFeel.getLAF();
			laf.initLookAndFeel("kwtamped2", 0);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setVersion(String ver){
	}

	public void setMessage(String msg){
	}

	/**
	 * Passing -1 for the download fields makes the percent pass through unchanged.
	 */
	public void setProgress(int percent){
		setProgress(percent, -1, -1, -1);
	}
	/**
	 * When a download is split into dlmax parts, the overall percent is percent/dlmax plus
	 * 100/dlmax per finished part. For example, percent 50, dlmax 4 and dlnum 2 give 12.5 + 50, so
	 * 62. The gauge frame is 1 + per*0.1, so 100% is frame 11. The gauge only moves forward unless
	 * percent is 0, which resets it.
	 */
	public void setProgress(final int percent, final int loadsize, int dlmax, int dlnum){
		int per = percent;
		if(dlmax>0 && dlnum>=0)
			per = (int)((float)percent/dlmax + (100f/dlmax)*dlnum);
		synchronized(KWTManager.PAINT_LOCK){
			// While c_update is on frame 0 (the download phase), the label shows the loaded size
			// in whole kilobytes; afterwards it shows the percent.
			if(panel.c_update.getFrame()==0.0f){
				int size = 0;
				if(loadsize>0)
					size = loadsize/1024;
				panel.loadsize.setText(set.getLocalText("$launcher.sdoa.label.readsize", size));
			}else{
				panel.setCurrentPer(per);
			}
			panel.intermid.setVisible(false);
			panel.progress.setVisible(true);
			float frame = 1.0f + per*0.1f;
			if(percent==0 || panel.progress.getFrame()<frame){
				panel.progress.skipFrameTo(frame);
			}
		}
	}

	/**
	 * Hiding inline web slot 2 is queued through GLRegistry to run on the graphics side. The
	 * dialog is then shown modal; its ok button closes the launcher with exit(1).
	 */
	void invokeProgressAndDialog(String msg){
		GLRegistry.registerProc(new GLRunnable(){public void run(GLGraphics g){
			cons.selectInlineWeb(2);
			cons.hideInlineWeb();
		}});
		synchronized(KWTManager.PAINT_LOCK){
			setProgress(0);
			panel.err.setText("message", msg);
			panel.err.setModal(true);
			panel.err.setVisible(true);
		}
	}

	public void setIntermidiate(){
		synchronized(KWTManager.PAINT_LOCK){
			panel.progress.setVisible(false);
			panel.intermid.setVisible(true);
			panel.intermid.performMethod("start");
		}
	}

	public void setRunning(){
		synchronized(KWTManager.PAINT_LOCK){
			setProgress(100);
			// setProgress(100) updates the percent label only when c_update is past frame 0, so
			// the label is forced to 100 here if it does not already show it.
			if(panel.updateper.getText().indexOf("100") == -1)
				panel.setCurrentPer(100);
			panel.start.setEnabled(true);
			// The new version becomes the displayed current version once the update is done.
			panel.curversion.setText(panel.newversion.getText());
		}
	}

	public void setMaintenance(String msg){
		// This flag makes startGame pass -maintenance to the game.
		panel.maintenance = true;
		synchronized(KWTManager.PAINT_LOCK){
			panel.update.setVisible(false);
		}
		invokeProgressAndDialog(msg);
	}

	/**
	 * Builds the launcher UI from the localized layout and looks up every interactive part by
	 * name; it acts as the mouse and action listener for its own controls.
	 */
	public class Panel extends Container{

		boolean maintenance;

		KWTStruct srt;
		Rect2D info, subinfo, iteminfo;

		TextFigure newversion, curversion, beforearea, nowarea, loadsize, updateper;
		ScrollPane scroll;
		ItemList itemlist;

		Container[] web;

		Container start;
		Container update, progress, intermid, exit, small;
		Container c_infomore, c_itemmore;
		Container c_fullscreen, c_update;
		Container err, errok;

		Panel(){
			try{
				// Without the layout no UI can be built, so the launcher exits with code 1.
				srt = ((KWTStructHolder)GameSetting.getSetting().getLocalContent("panel/launcher2sdoa.kwt")).getKWTStruct();
			}catch(Exception ex){
				ex.printStackTrace();
				exit(1);
			}
			setStruct(srt);
			bnd.set(srt.bnd);
			updateFrame();
			info = findNamedFigure("info", this).getRect(new Rect2D());
			subinfo = findNamedFigure("subinfo", this).getRect(new Rect2D());
			iteminfo = findNamedFigure("iteminfo", this).getRect(new Rect2D());

			// start
			start = (Container)findNamedComponent("start", this);
			start.addMouseListener(this);
			start.setCursor(KWTManager.getLibrary().getCursor("finger"));
			// exit
			exit = (Container)findNamedComponent("exit", this);
			exit.addMouseListener(this);
			exit.setCursor(KWTManager.getLibrary().getCursor("finger"));
			// small
			small = (Container)findNamedComponent("small", this);
			small.addMouseListener(this);
			small.setCursor(KWTManager.getLibrary().getCursor("finger"));
			// web
			web = new Container[7];
			for(int i = 0;i<web.length;i++){
				web[i] = (Container)findNamedComponent("web" + i, this);
				web[i].addMouseListener(this);
				web[i].setCursor(KWTManager.getLibrary().getCursor("finger"));
			}
			// gauge
			update = (Container)findNamedComponent("update", this);
			progress = (Container)findNamedComponent("progress", update);
			intermid = (Container)findNamedComponent("intermid", update);
			// more
			c_infomore = (Container)findNamedComponent("c_infomore", this);
			c_infomore.addMouseListener(this);
			c_itemmore = (Container)findNamedComponent("c_itemmore", this);
			c_itemmore.addMouseListener(this);
			// fullscreen
			c_fullscreen = (Container)findNamedComponent("c_fullscreen", this);
			c_fullscreen.addMouseListener(this);
			// The fullscreen toggle starts on the frame that matches the saved display mode.
			if(clientset!=null && clientset.disp!=null)
				c_fullscreen.skipFrameTo(clientset.disp.mode);
			// updateper
			c_update = (Container)findNamedComponent("c_update", this);
			// Frame 0 marks the download phase, which setProgress reads; PackageCheck moves it to
			// frame 1 before patching.
			c_update.skipFrameTo(0f);
			// error
			err = (Container)findNamedComponent("err", this);
			errok = (Container)findNamedComponent("ok", err);
			errok.addActionListener(this);
			// text figures
			updateper = (TextFigure)findNamedFigure("updateper", c_update);
			loadsize = (TextFigure)findNamedFigure("loadsize", this);
			newversion = (TextFigure)findNamedFigure("newversion", this);
			curversion = (TextFigure)findNamedFigure("curversion", this);
			beforearea = (TextFigure)findNamedFigure("beforearea", this);
			nowarea = (TextFigure)findNamedFigure("nowarea", this);
			newversion.setText("---");
			curversion.setText("---");
			String area = set.getSDOAEntranceName(entranceid);
			// Removes each '#' together with the character after it; for example, "A#1B" becomes
			// "AB".
			while(area.indexOf("#")!=-1){
				area = area.substring(0, area.indexOf("#")) + area.substring(area.indexOf("#")+2, area.length());
			}
			beforearea.setText(area);
			nowarea.setText(area);
			loadsize.setText(set.getLocalText("$launcher.sdoa.label.readsize", 0));
			setCurrentPer(0);
			// entrance list
			scroll = (ScrollPane)findNamedComponent("scroll", this);
			itemlist = new ItemList();
			scroll.setContent(itemlist);
			buildList();

			// Stays disabled until setRunning, so the game cannot be started before the check
			// ends.
			start.setEnabled(false);
			err.setVisible(false);

		}

		public void setCurrentPer(int per){
			updateper.setText(set.getLocalText("$launcher.sdoa.label.update.per", per));
		}

		/**
		 * Opens up to three inline web views at the rectangles of the info, subinfo and iteminfo
		 * figures; a slot whose URL text is null is skipped.
		 */
		private void showInlineWebs(){
			int[][] pos = new int[][]{
				{(int)info.x, (int)info.y, (int)info.w, (int)info.h},
				{(int)subinfo.x, (int)subinfo.y, (int)subinfo.w, (int)subinfo.h},
				{(int)iteminfo.x, (int)iteminfo.y, (int)iteminfo.w, (int)iteminfo.h}
			};
			for(int i = 0;i<pos.length;i++){
				String url = set.getLocalText("$launcher.sdoa.info" + i + ".url");
				if(url!=null){
					cons.selectInlineWeb(i);
					cons.setInlineWebURL(url);
					cons.showInlineWeb(pos[i][0], pos[i][1], pos[i][2], pos[i][3]);
				}
			}
		}

		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(src == errok){
				errok.performMethodAndWait("blink");
				exit(1);
			}
		}

		/**
		 * Lists the current entrance's login entry first, then every other entry in data order.
		 * The height is 4 plus the item height times data.list.length; for example, 20-high items
		 * with 5 entries give 104. At least one login entry is needed, because item 0 is read.
		 */
		private void buildList(){
			itemlist.clear();
			SDOAIPData data = GameSetting.getSetting().sdoaip;
			SDOAIPData.LoginInfo info;

			for(int i = 0;i<data.login.length;i++){
				info = data.login[i];
				if(entranceid==info.entranceid){
					itemlist.addItem(info, srt);
					break;
				}
			}

			for(int i = 0;i<data.login.length;i++){
				info = data.login[i];
				if(entranceid==info.entranceid)
					continue;
				itemlist.addItem(info, srt);
			}

			Item item = (Item)itemlist.items.get(0);
			itemlist.bnd.w = item.bnd.w;
			itemlist.bnd.h = 4f + item.bnd.h*data.list.length;
			itemlist.revalidate();

		}

		public void mousePressed(MouseEvent e){
			Object src = e.getSource();
			if(src==start){
				saveClientSetting();
				startGame();
			}else if(src==exit){
				saveClientSetting();
				exit(0);
			}else if(src==small){
				// The console is freed before the window is minimized.
				cons.free();
				cons.minimize(true);
			}else if(src==c_infomore){
				showWeb("$launcher.sdoa.info.more.url");
			}else if(src==c_itemmore){
				showWeb("$launcher.sdoa.item.more.url");
			}else if(src==c_fullscreen){
				// Toggles between frames 0 and 1, stores the value as the display mode, and marks
				// the settings for saving.
				int frame = c_fullscreen.getFrame()==0f ? 1 : 0;
				c_fullscreen.skipFrameTo(frame);
				clientset.disp.mode = frame;
				saveset = true;
			}else{
				for(int i = 0;i<web.length;i++){
					if(src==web[i]){
						showWeb("$launcher.sdoa.web" + i + ".url");
						break;
					}
				}
			}
		}
		public void mouseExited(MouseEvent e){
			Object src = e.getSource();
			skipFrame(src, 0);
		}
		public void mouseEntered(MouseEvent e){
			Object src = e.getSource();
			skipFrame(src, 1);
		}

		/**
		 * Entering a control shows frame 1 and leaving it returns to frame 0; the hover highlight
		 * covers only start, exit, small and the web buttons.
		 */
		private void skipFrame(Object src, int frame) {
			if(src==start){
				start.skipFrameTo(frame);
			}else if(src==exit){
				exit.skipFrameTo(frame);
			}else if(src==small){
				small.skipFrameTo(frame);
			}else{
				for(int i = 0;i<web.length;i++){
					if(src==web[i]){
						web[i].skipFrameTo(frame);
						break;
					}
				}
			}
		}

		private void showWeb(String key){
			try{
				PlatformInfo.launchBrowser(set.getLocalText(key));
			}catch(IOException ex){
				ex.printStackTrace();
			}
		}

		/**
		 * The command is prg, -launch, -clientlog, an optional -maintenance, then the launcher's
		 * own arguments in order. After a successful exec, the launcher waits 500 ms and exits.
		 */
		private void startGame(){
			ArrayList command = new ArrayList();
			command.add(prg);
			command.add("-launch");
			command.add("-clientlog");
			if(maintenance)
				command.add("-maintenance");
			for(int l = 0;l<appargs.length;l++)
				command.add(appargs[l]);
			try{
				// Any failure to start the game is logged, and the launcher stays open.
				Runtime.getRuntime().exec((String[])command.toArray(new String[command.size()]));
				Thread.sleep(500L);
				exit(0);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Creates bin/cache if it is missing before saving; errors are only logged, so exit or
		 * start still proceeds.
		 */
		void saveClientSetting(){
			if(!saveset)
				return;
			// save
			try{
				java.io.File current = new java.io.File("bin/cache");
				if(!current.isDirectory())
					current.mkdir();
				clientset.save("bin/cache/clientsetting");
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

	}

	// ---------------------------------------------------------------------------------

	class PackageCheck extends Thread{
		/**
		 * When reading the version fails, the exception message is parsed. The text between '['
		 * and ']' names a file. If that file is in GA2Launcher.addKXR, the text from two
		 * characters after ':' up to the space before "!=" is the stop version, and the rest after
		 * "!= " is the current version. For "x[a]: 120 != 130", this gives stop 120 and current
		 * 130. A single update to the stop version is then set up. A file not in the list ends the
		 * thread after 3 seconds.
		 */
		public void run(){
			try{
				// version check
				String currentversion_s;
				try{
					currentversion_s = updater.getCurrentVersion();
				}catch(Exception e){
					String mes;
					int st,ed;
					mes = e.getMessage();
					st = mes.indexOf('[')+1;
					ed = mes.indexOf(']');
					String name = mes.substring(st,ed);
					System.out.println("catch e:" + e);
					int idx = RaldelinUtil.indexOf(GA2Launcher.addKXR, name);
					System.out.println("idx:" + idx + ", name:" + name);
					if(idx<0){
						// not patch kxr
						e.printStackTrace();
						Thread.sleep(3000);
						return;
					}
					st = mes.indexOf(':')+2;
					ed = mes.indexOf("!=")-1;
					String stopversion_s = mes.substring(st, ed);
					currentversion_s = mes.substring(ed+3);

					int stopversion = Integer.parseInt(stopversion_s);

					System.out.println("name:" + name + ", currentversion:" + currentversion_s
							+ ", stopversion:" + stopversion_s);

					updater.setSingleUpdate(stopversion, name);

					currentversion_s = PackageUpdater.convVer(stopversion_s);
				}
				// An empty version skips versionCheck, so need stays false and no download
				// happens.
				boolean noversion = currentversion_s.equals("");
				synchronized(KWTManager.PAINT_LOCK){
					panel.curversion.setText(currentversion_s);
				}
				// processing -- take a look at package update status
				ArrayList pkgurls = new ArrayList();
				// A non-empty pkgurl replaces the entrance's package list; null entries in that
				// list are skipped.
				if(pkgurl==null || pkgurl.equals("")){
					String url;
					for(int i = 0;i<entrance.packageinfo.length;i++){
						url = entrance.packageinfo[i];
						if(url!=null){
							pkgurls.add(url);
						}
					}
				}else{
					pkgurls.add(pkgurl);
				}
				boolean need = false;
				try{
					if(!noversion){
						need = updater.versionCheck((String[])pkgurls.toArray(new String[0]));
					}
					String nver = updater.getNewVersion();
					synchronized(KWTManager.PAINT_LOCK){
						// If the updater reports no new version, the current version is shown in
						// its place.
						panel.newversion.setText(nver!=null ? nver : panel.curversion.getText());
					}
				}catch(IOException e){
					e.printStackTrace();
					setMaintenance(set.getLocalText("$launcher.maintenance"));
					return;
				}catch(IllegalStateException e){
					Thread.sleep(3000L);
					invokeProgressAndDialog(set.getLocalText("$launcher.message5"));
					return;
				}catch(Exception e){
					e.printStackTrace();
					Thread.sleep(3000L);
					invokeProgressAndDialog(set.getLocalText("$launcher.message3"));
					return;
				}
				Thread.sleep(2000L);
				// download
				if(need){
					boolean success = false;
					// SDOA builds try the download up to 5 times, other builds once.
					int retry = set.sdoa ? 5 : 1;
					for(int i = 0;i<retry;i++){
						if(processDownload()){
							success = true;
							break;
						}else{
							System.err.println("download retry:" + (i+1));
						}
					}
					// Non-SDOA builds already showed a dialog inside processDownload; SDOA builds
					// show one only after all retries fail.
					if(!success){
						if(set.sdoa)
							invokeProgressAndDialog(set.getLocalText("$launcher.progress7"));
						return;
					}
				}else{
					setMessage("$launcher.progress4");
				}
				panel.c_update.skipFrameTo(1f);
				// patch
				if(need){
					unstable = true;
					if(!processPatch()){
						unstable = false;
						return;
					}
					unstable = false;
				}
				// running
				setMessage("$launcher.progress10");
				setRunning();
			}catch(Exception ex){
				ex.printStackTrace();
				try{
					Thread.sleep(2000L);
				}catch(Exception e){}
				exit(1);
			}
		}

		/**
		 * Returns true on success. On failure it shows a dialog itself only when not in SDOA mode,
		 * leaving retries and the final message to run().
		 */
		boolean processDownload() throws InterruptedException{
			synchronized(KWTManager.PAINT_LOCK){
				setMessage(set.getLocalText("$launcher.progress5"));
				setIntermidiate();
			}
			try{
				updater.download();
				return true;
			}catch(MalformedURLException e){
				e.printStackTrace();
				Thread.sleep(1000L);
				if(!set.sdoa)
					invokeProgressAndDialog(set.getLocalText("$launcher.progress6"));
			}catch(Exception e){
				// The cause is logged when there is one, since the wrapping exception carries less
				// detail.
				Throwable cause = e.getCause();
				if(cause == null)
					cause = e;
				cause.printStackTrace();
				if(!set.sdoa)
					invokeProgressAndDialog(set.getLocalText("$launcher.progress7"));
			}
			return false;
		}

		/**
		 * Exit is disabled while patching and re-enabled only on success. On failure, the error
		 * dialog's ok button is the way out.
		 */
		boolean processPatch() throws InterruptedException{
			synchronized(KWTManager.PAINT_LOCK){
				panel.exit.setEnabled(false);
				panel.exit.skipFrameTo(0f);
				setMessage(set.getLocalText("$launcher.progress8"));
			}
			try{
				updater.patch_individual();
				synchronized(KWTManager.PAINT_LOCK){
					panel.exit.setEnabled(true);
				}
				return true;
			}catch(Exception e){
				invokeProgressAndDialog(set.getLocalText("$launcher.progress9"));
				e.printStackTrace();
				return false;
			}
		}

	}
	// ---------------------------------------------------------------------------------


	class ItemList extends Container{

		/**
		 * Running y offset for the next item, equal to the total height added so far;
		 * getPreferredSize reports it as the list height.
		 */
		int curs;
		ArrayList items = new ArrayList();

		public void clear(){
			super.clear();
			curs = 0;
			items.clear();
		}

		public Item addItem(SDOAIPData.LoginInfo info, KWTStruct srt){
			Item m = new Item(info, srt);
			m.p.y = curs;
			m.updateMatrix();
			add(m);
			items.add(m);
			curs += m.bnd.h;
			return m;
		}

		public Vector2D getPreferredSize(Vector2D buf){
			buf.x = bnd.w;
			buf.y = curs;
			return buf;
		}

		/**
		 * The matching item plays its "show" animation and every other item is reset to frame 0.
		 */
		public void selectServerItem(int entranceid){
			Item item;
			for(int i = 0;i<items.size();i++){
				item = (Item)items.get(i);
				if(entranceid==item.info.entranceid){
					item.performMethod("show");
				}else{
					item.skipFrameTo(0f);
				}
			}
		}

	}

	public class Item extends Container{
		SDOAIPData.LoginInfo info;
		RichTextFigure name;
		/**
		 * Each item is built from the library panel "e:serverlistitem" and shows the entry's name.
		 */
		Item(SDOAIPData.LoginInfo _info, KWTStruct srt){
			info = _info;

			ContainerData cd = srt.getLibrary().getPanel("e:serverlistitem");
			this.setContainerData(cd, srt.getLibrary());
			this.bnd.set(cd.bnd);
			name = (RichTextFigure)this.findNamedFigure("name", this);
			name.setText(info.name);

			this.setCursor(KWTManager.getLibrary().getCursor("finger"));
			this.addMouseListener(this);
		}
		/**
		 * The choice is stored under key 54 and marked for saving, and the "now" area label is
		 * updated. entranceid and entrance, which the running check uses, are left unchanged, so
		 * the choice takes effect on the next launch.
		 */
		public void mousePressed(MouseEvent e){
			if(info!=null){
				selectServerItem(info.entranceid);
				clientset.map.put(54, Integer.valueOf(info.entranceid));
				saveset = true;
				String area = set.getSDOAEntranceName(info.entranceid);
				while(area.indexOf("#")!=-1){
					area = area.substring(0, area.indexOf("#")) + area.substring(area.indexOf("#")+2, area.length());
				}
				panel.nowarea.setText(area);
			}
		}
		public void mouseExited(MouseEvent e){
		}
		public void mouseEntered(MouseEvent e){
		}
	}

	private void selectServerItem(int entranceid){
		panel.itemlist.selectServerItem(entranceid);
	}

}
