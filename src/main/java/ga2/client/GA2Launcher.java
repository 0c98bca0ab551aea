/*
 * Desktop launcher for the game client. main parses arguments, loads settings and may refuse to
 * run, hand off to a tiny or SDOA launcher, or stop on a broken install; otherwise appmain opens
 * the window, builds the KWT panel and spins the UI loop. A PackageCheck thread reads the
 * installed version, checks the package URLs and the maintenance info, then downloads and patches
 * if needed. It drives the panel through the setters, which all lock KWTManager.PAINT_LOCK. The
 * start and exit buttons stay disabled until the check ends. startGame then runs the game
 * executable, or in applet mode sets properties and stops the loop.
 */
package ga2.client;

import ga2.data.AmpedExternalizer;
import ga2.data.EntranceInfo;
import ga2.laf.amped2.AmpedHelpFactory;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.Permission;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.PixelFormat;
import raldelin.io.Externalizer;
import raldelin.io.KxrFile;
import raldelin.io.KxrResource;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.event.ApplicationListener;
import raldelin.util.RaldelinUtil;
import raldelin.util.MultiLauncherInterface;
import raldelin.util.ResourceManager;

public class GA2Launcher implements PackageUpdater.ProgressHandler,MultiLauncherInterface.ClientLauncher,ApplicationListener{
	/**
	 * Package names whose version-mismatch error is handled by a single update rather than an
	 * error dialog; see the catch in PackageCheck.run.
	 */
	public static final String[] addKXR={"fs.kxr"};

	Console cons;
	KWTManager kwt;
	/**
	 * These statics are set by arguments() before any instance exists, so every launcher instance
	 * sees the command-line overrides.
	 */
	static int entranceid=0;
	static String pkgurl=null;
	static String prg="ga2.exe";
	static String mode="";

	EntranceInfo entrance;
	String[] appargs;
	GameSetting set;

	Panel panel;
	PackageUpdater updater;
	/**
	 * Set true only while processPatch runs.
	 */
	volatile boolean unstable;

	/**
	 * Multi-launcher URLs from the entrance; a non-null tmpUrl1 turns on the native multi-launcher
	 * library, window and listener.
	 */
	String tmpUrl1=null;
	String tmpUrl2=null;

	/**
	 * Reported to the multi-launcher through canExit(); false from the start of the version check
	 * until PackageCheck.run finishes.
	 */
	boolean canExit=true;
	/**
	 * Set by startGame in applet mode; the appmain loop checks it on every pass and disposes
	 * graphics before returning.
	 */
	private boolean appletexit=false;

	private static boolean isApplet(){
		return "true".equals(System.getProperty("os.name.applet"));
	}

	public static void main(String args[]) throws Exception{
		arguments(args);
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSettingForLauncher(new File("bin/gs.kxr"));
		// Where web-only launch applies, a direct start without -id, -cookie or -arrowdirect shows
		// a notice, opens the entrance website and exits.
		if(isWebOnly()){
			boolean b=false;
			for(int l=0;l<args.length;l++){
				if(args[l].equals("-id") || args[l].equals("-cookie") || args[l].equals("-arrowdirect")){
					b=true;
					break;
				}
			}
			if(!b){
				JOptionPane.showMessageDialog(null,GameSetting.getSetting().getLocalText("$launcher.block_directlaunch"),"Launcher Error",JOptionPane.ERROR_MESSAGE);
				try{
					PlatformInfo.launchBrowser(GameSetting.getSetting().entrance[entranceid].website);
				}catch(java.io.IOException e){
					e.printStackTrace();
				}
				System.exit(0);
			}
		}

		// -tiny hands the whole run to GA2TinyLauncher and exits afterwards, so nothing below
		// runs.
		for(int l=0;l<args.length;l++){
			if(args[l].equals("-tiny")){
				GA2TinyLauncher ga2tl=new GA2TinyLauncher();
				ga2tl.appmain(args);
				System.exit(0);
			}
		}

		{
			// If either permission class can be loaded, the process exits with status 1 as soon as
			// one of those exact permission classes is checked; any other permission passes. If
			// loading fails, no security manager is installed.
			try{
				final Class mbeanKlass = Class.forName("javax.management.MBeanServerPermission");
				final Class manageKlass = Class.forName("java.lang.management.ManagementPermission");
				System.setSecurityManager(new java.lang.SecurityManager(){
							@Override
							public void checkPermission(Permission p){
								if(p != null && (p.getClass()==mbeanKlass || p.getClass()==manageKlass))
									System.exit(1);
							}
						});
			}catch(Throwable e1){
			}
		}

		// The presence of doc/start.txt alone blocks launching with an error dialog.
		File errfile = new File("doc/start.txt");
		if(errfile.exists()){
			JOptionPane.showMessageDialog(null,
				"不具合の存在するパッケージです。大変お手数ですが、もう一度最新のインストーラーをダウンロードし、再インストールしていただけますようお願いいたします。",
				"Launcher Error",
				JOptionPane.ERROR_MESSAGE
			);
			System.exit(0);
		}

		if(GameSetting.getSetting().sdoa){
			GA2LauncherSDOA ga2l=new GA2LauncherSDOA();
			ga2l.appmain(Console.getConsole(),args);
		}else{
			GA2Launcher ga2l=new GA2Launcher();
			ga2l.appmain(Console.getConsole(),args);
		}
	}

	/**
	 * A null console means the native layer is unavailable, so settings are loaded again only to
	 * show a localized error before exiting.
	 */
	void appmain(Console c,String args[]) throws Exception{

		this.cons=c;

		if(cons==null){
			Externalizer.setDefault(AmpedExternalizer.getExternalizer());
			GameSetting.initSettingForLauncher(new File("bin/gs.kxr"));
			JOptionPane.showMessageDialog(null,GameSetting.getSetting().getLocalText("$launcher.launcherror.win32"),"Launcher Error",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		appargs=args;
		set=GameSetting.getSetting();

		// Reading the URLs happens before initScreen, which uses tmpUrl1 to decide whether to open
		// the multi-launcher.
		entrance=set.entrance[entranceid];
		try{
			tmpUrl1=entrance.tmpMLUrl1;
			tmpUrl2=entrance.tmpMLUrl2;
		}catch(Exception e){
		}
		System.out.println("[MLURL] MLURL1="+tmpUrl1);
		System.out.println("[MLURL] MLURL2="+tmpUrl2);
		if(tmpUrl1!=null)
			MultiLauncherInterface.loadLibrary("bin/gcml.dll","bin/gcmlj.dll");

		initScreen();
		initKWT();

		kwt=new KWTManager();

		// On Mac the canvas is sized to the reported screen size instead of the default.
		if(Console.isMac()){
			int[] size=new int[2];
			cons.getScreenSize(size);
			kwt.setCanvasSize(size[0],size[1]);
		}
		KWTManager.addHelpFactory(new AmpedHelpFactory());

		panel=new Panel();
		kwt.setRootContainer(panel);
		ShutterManager.getManager().setKWTManager(kwt);
		if(tmpUrl1!=null)
			kwt.addApplicationListener(this);

		updater=new PackageUpdater(this);

		startUp();

		// The loop only ends in applet mode; otherwise the process ends through exit().
		while(true){
			if(appletexit){
				System.out.println("GA2 Launcher finished... : applet");
				synchronized(KWTManager.PAINT_LOCK){
					cons.disposeGraphics();
					cons.disposeDisplay();
				}
				System.out.println("GA2 Launcher finished... : applet !!!");
				break;
			}
			process();
		}
	}

	/**
	 * One process() pass first lets the panel draw before the background check thread begins
	 * changing it.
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
	 * Exceptions are printed and swallowed so one bad frame does not end the UI loop.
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
	 * Tears down the SDOA session and the multi-launcher, when each is active, before System.exit.
	 */
	void exit(int c){
		System.out.println("GA2 Launcher finished...:"+c);
		if(GameSetting.getSetting().sdoa)
			SDOAClient.launcherend();
		if(tmpUrl1!=null){
			MultiLauncherInterface.closeMultiLauncher();
			kwt.removeApplicationListener(this);
		}
		System.exit(c);
	}

	public void callExit(){
		exit(0);
	}

	public int canExit(){
		return canExit?1:0;
	}

	/**
	 * On application event ID 2101 the multi-launcher is closed and this listener removed, the
	 * same steps exit() takes.
	 */
	public void performApplicationEvent(ApplicationEvent e){
		if(e.getID()==2101 && tmpUrl1!=null){
			MultiLauncherInterface.closeMultiLauncher();
			kwt.removeApplicationListener(this);
		}
	}

	/**
	 * Root panel built from the localized launcher2.kwt layout; its fields are the named parts
	 * that the launcher's setters toggle.
	 */
	public class Panel extends Container{
		boolean maintenance;
		/**
		 * Set to the patched version after a successful patch; -1 means no patch ran, so startGame
		 * adds no -preversion.
		 */
		int preversion=-1;

		KWTStruct srt;
		Container start,web,exit;
		Rect2D headline,info,subinfo;
		TextFigure version;
		Container update,running,mainte;
		Container progress,intermid;
		Container err,errok;

		Panel(){
			try{
				srt=((KWTStructHolder)GameSetting.getSetting().getLocalContent("panel/launcher2.kwt")).getKWTStruct();
			}catch(Exception ex){
				ex.printStackTrace();
				// exit() calls System.exit, so setStruct is never reached with a null struct.
				GA2Launcher.this.exit(1);
			}
			setStruct(srt);
			bnd.set(srt.bnd);
			updateFrame();

			headline=findNamedFigure("headline",this).getRect(new Rect2D());
			info=findNamedFigure("info",this).getRect(new Rect2D());
			subinfo=findNamedFigure("subinfo",this).getRect(new Rect2D());

			version=(TextFigure)findNamedFigure("version",this);

			start=(Container)findNamedComponent("start",this);
			start.addActionListener(this);

			web=(Container)findNamedComponent("web",this);
			web.addActionListener(this);

			exit=(Container)findNamedComponent("exit",this);
			exit.addActionListener(this);

			update=(Container)findNamedComponent("update",this);
			running=(Container)findNamedComponent("running",this);
			mainte=(Container)findNamedComponent("mainte",this);

			progress=(Container)findNamedComponent("progress",update);
			intermid=(Container)findNamedComponent("intermid",update);

			err=(Container)findNamedComponent("err",this);
			errok=(Container)findNamedComponent("ok",err);
			errok.addActionListener(this);

			// Start and exit stay disabled until setRunning or setMaintenance enables them.
			start.setEnabled(false);
			exit.setEnabled(false);

			running.setVisible(false);
			mainte.setVisible(false);
			version.setText("VERSION : ---");
			err.setVisible(false);

			// A null or empty website hides the web button.
			if(entrance.website==null || entrance.website.length()==0)
				web.setVisible(false);

			TextFigure mmsg=(TextFigure)Panel.findNamedFigure("maintemsg",this);
			if(mmsg!=null)
				mmsg.reduceStrWidth();

			TextFigure mstate=(TextFigure)Panel.findNamedFigure("state",this);
			if(mstate!=null)
				mstate.reduceStrWidth();

		}

		/**
		 * Up to three inline web views, slots 0, 1 and 2, each placed on the rectangle of its
		 * named figure; a null URL leaves its slot unshown.
		 */
		void showInlineWebs(){
			if(entrance.headline!=null){
				cons.selectInlineWeb(0);
				cons.setInlineWebURL(entrance.headline);
				cons.showInlineWeb((int)headline.x,(int)headline.y,(int)headline.w,(int)headline.h);
			}
			if(entrance.information!=null){
				cons.selectInlineWeb(1);
				cons.setInlineWebURL(entrance.information);
				cons.showInlineWeb((int)info.x,(int)info.y,(int)info.w,(int)info.h);
			}
			if(entrance.subinfo!=null){
				cons.selectInlineWeb(2);
				cons.setInlineWebURL(entrance.subinfo);
				cons.showInlineWeb((int)subinfo.x,(int)subinfo.y,(int)subinfo.w,(int)subinfo.h);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e){
			Object src=e.getSource();
			if(src==start){
				start.performMethodAndWait("blink");
				startGame();
			}else if(src==web){
				web.performMethodAndWait("blink");
				try{
					PlatformInfo.launchBrowser(entrance.website);
				}catch(java.io.IOException ex){
					ex.printStackTrace();
				}
			}else if(src==exit){
				exit.performMethodAndWait("blink");
				GA2Launcher.this.exit(0);
			}else if(src==errok){
				errok.performMethodAndWait("blink");
				GA2Launcher.this.exit(1);
			}
		}

		/**
		 * Builds the command line prg -launch -clientlog [-maintenance] [-preversion n] followed
		 * by all original arguments. With preversion 12 and arguments "-id x", the array is prg,
		 * -launch, -clientlog, -preversion, 12, -id, x. Each value is also copied to system
		 * properties for the applet path.
		 */
		void startGame(){
			ArrayList a=new ArrayList();
			a.add(prg);
			a.add("-launch");
			a.add("-clientlog");
			if(maintenance){
				a.add("-maintenance");
				System.setProperty("appletamped2_maintenance","true");
			}
			if(preversion!=-1){
				a.add("-preversion");
				a.add(""+preversion);
				System.setProperty("appletamped2_preversion",""+preversion);
			}

			for(int l=0;l<appargs.length;l++){
				a.add(appargs[l]);
				System.setProperty("appletamped2_appargs"+l,appargs[l]);
			}

			if(isApplet()){
				System.setProperty("appletamped2_boot","true");
				appletexit=true;
			}else{
				try{
					// The 500 ms pause comes before this launcher exits; if exec throws, an error
					// dialog shows and the launcher keeps running.
					Runtime.getRuntime().exec((String[])a.toArray(new String[a.size()]));
					Thread.sleep(500);
					GA2Launcher.this.exit(0);
				}catch(Exception e){
					e.printStackTrace();
					JOptionPane.showMessageDialog(null,e.toString(),"Launcher Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	class PackageCheck extends Thread{
		public void run(){
			try{
				// In maintenance mode the start button is hidden rather than only disabled.
				boolean maintenancemode=mode.equals("maintenance");
				if(maintenancemode)
					panel.start.setVisible(false);

				String currentversion_s;
				try{
					PackageUpdater.moveTempKxrs();
					currentversion_s=updater.getCurrentVersion();

				}catch(Exception e){
					// The error message is parsed by position: the name sits between '[' and ']',
					// the stop version runs from two characters after the first ':' up to the
					// character before "!=". For "x [fs.kxr]: 12 != 15" the name is fs.kxr and the
					// stop version 12; the shown version then becomes convVer("12").
					String mes=e.getMessage();
					int st=mes.indexOf('[')+1;
					int ed=mes.indexOf(']');
					String name=mes.substring(st,ed);
					System.out.println("catch e:"+e);
					int idx=RaldelinUtil.indexOf(addKXR,name);
					System.out.println("idx:"+idx+", name:"+name);
					if(idx<0){
						e.printStackTrace();
						Thread.sleep(3000);
						invokeProgressAndDialog(set.getLocalText("$launcher.progress11"),set.getLocalText("$launcher.message2"));
						return;
					}
					st=mes.indexOf(':')+2;
					ed=mes.indexOf("!=")-1;
					String stopversion_s=mes.substring(st,ed);
					currentversion_s=mes.substring(ed+3);
					int stopversion=Integer.parseInt(stopversion_s);
					System.out.println("name:"+name+", currentversion:"+currentversion_s+", stopversion:"+stopversion_s);
					updater.setSingleUpdate(stopversion,name);
					currentversion_s=PackageUpdater.convVer(stopversion_s);
				}
				// An empty version skips both version checks below, so need stays false and
				// nothing is downloaded.
				boolean noversion=currentversion_s.equals("");
				setVersion(currentversion_s);

				canExit=false;
				ArrayList pkgurls=new ArrayList();
				// A -pkgurl argument replaces the entrance's package list; otherwise its non-null
				// entries are used in order.
				if(pkgurl==null || pkgurl.equals("")){
					for(int i=0;i<entrance.packageinfo.length;i++){
						String url=entrance.packageinfo[i];
						if(url!=null){
							pkgurls.add(url);
						}
					}
				}else{
					pkgurls.add(pkgurl);
				}
				for(int i=0;i<pkgurls.size();i++)
					System.out.println("pkgurls["+i+"]="+pkgurls.get(i));
				updater.setPatchPlace(entrance.patchplace);

				boolean mainte=false;
				boolean need=false;
				// mainte becomes true only when checking the maintenance info does not throw, or
				// when there is no version; that result decides the final panel.
				try{
					if(!noversion)
						need=updater.versionCheck(new String[]{entrance.mainteinfo});
					mainte=true;
				}catch(Exception e){
				}

				if(maintenancemode){
					if(! mainte){
						invokeProgressAndDialog(set.getLocalText("$launcher.progress11"),set.getLocalText("$launcher.nomaintenance"));
						return;
					}
					if(need)
						System.out.println("MAINTENANCE UPDATE");
					else
						System.out.println("MAINTENANCE NOUPDATE");
				}else{
					// Outside maintenance mode need is reset, so only the package URLs decide it.
					// An IOException opens the maintenance panel. IllegalStateException and other
					// failures show different error dialogs after a 3 s pause.
					need=false;
					updater.resetPatchVersion();
					try{
						if(! noversion)
							need=updater.versionCheck((String[])pkgurls.toArray(new String[0]));
					}catch(java.io.IOException e){
						e.printStackTrace();
						setMaintenance();
						return;
					}catch(IllegalStateException e){
						Thread.sleep(3000);
						invokeProgressAndDialog(set.getLocalText("$launcher.progress11"),set.getLocalText("$launcher.message5"));
						return;
					}catch(Exception e){
						e.printStackTrace();
						Thread.sleep(3000);
						invokeProgressAndDialog(set.getLocalText("$launcher.progress11"),set.getLocalText("$launcher.message3"));
						return;
					}
				}

				Thread.sleep(2000);

				if(need){
					//ok download
					int retry=set.isLanguage("cn")?5:1;
					boolean success=false;
					for(int i=0;i<retry;i++){
						if(processDownload()){
							success=true;
							break;
						}
						System.err.println("download retry:"+(i+1));
					}
					if(! success){
						if(set.isLanguage("cn"))
							invokeProgressAndDialog(set.getLocalText("$launcher.progress7"),null);
						return;
					}
				}else{
					setMessage("$launcher.progress4");//ダウンロードなし
				}

				if(need){
					//ok patch
					unstable=true;
					if(! processPatch()){
						unstable=false;
						return;
					}
					panel.preversion=set.version;
					unstable=false;
				}

				canExit=true;

				setMessage("$launcher.progress10");//download & patch done
				// Maintenance mode, or an unreachable maintenance info, leads to the normal
				// running panel; otherwise the maintenance panel, which makes startGame pass
				// -maintenance.
				if(maintenancemode || ! mainte)
					setRunning();
				else
					setMaintenance();

			}catch(Exception ex){
				ex.printStackTrace();
				try{
					Thread.sleep(2000);
				}catch(Exception e){
				}
				exit(1);
			}finally{
				canExit=true;
			}
		}

		boolean processDownload() throws InterruptedException{
			synchronized(KWTManager.PAINT_LOCK){
				setMessage(set.getLocalText("$launcher.progress5"));//ダウンロード開始
				setIntermidiate();
			}
			try{
				updater.download();
				return true;
			}catch(MalformedURLException e){
				e.printStackTrace();
				Thread.sleep(1000);
				if(! set.isLanguage("cn"))
					invokeProgressAndDialog(set.getLocalText("$launcher.progress6"),null);//MalformedURLException
			}catch(Exception e){
				// The cause, when present, is printed instead of the wrapper exception.
				Throwable e2=e.getCause();
				if(e2==null)
					e2=e;
				e2.printStackTrace();
				if(! set.isLanguage("cn"))
					invokeProgressAndDialog(set.getLocalText("$launcher.progress7"),null);//Exception
			}
			return false;
		}

		boolean processPatch() throws InterruptedException{
			// The exit button is disabled for the whole patch and re-enabled only on success.
			synchronized(KWTManager.PAINT_LOCK){
				panel.exit.setEnabled(false);
				setMessage(set.getLocalText("$launcher.progress8"));//パッチ中
			}
			try{
				updater.patch_individual();
				synchronized(KWTManager.PAINT_LOCK){
					panel.exit.setEnabled(true);
				}
				return true;
			}catch(Exception e){
				invokeProgressAndDialog(set.getLocalText("$launcher.progress9"),null);
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Loads the 5.kxr resources into memory, the settings, the platform KWT info and the look and
	 * feel, in that order; failures are only printed.
	 */
	public static void initKWT(){
		try{
			Externalizer.setDefault(AmpedExternalizer.getExternalizer());
			KxrFile kxr=KxrFile.open("bin/5.kxr","aoao","r");
			kxr.memoryCache();
			ResourceManager.addResource(new KxrResource(kxr.getRoot()));

			GameSetting.initSettingForLauncher(new File("bin/gs.kxr"));

			KWTManager.initKWT(GameSetting.getSetting().getPlatformKWTInfo());

			LookAndFeel laf=LookAndFeel.getLAF();
			laf.initLookAndFeel("kwtamped2",0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setVersion(String ver){
		synchronized(KWTManager.PAINT_LOCK){
			panel.version.setText("VERSION : "+ver);
		}
	}

	/**
	 * Sets the text under the lock, then shrinks the msg figure so long localized text fits.
	 */
	public void setMessage(String s){
		synchronized(KWTManager.PAINT_LOCK){
			panel.update.setText("msg",s);
		}
		Container update=panel.update;
		TextFigure msg=(TextFigure)update.findNamedFigure("msg",panel.update);
		if(msg!=null){
			msg.reduceStrWidth();
		}
	}

	/**
	 * The extra size arguments are ignored. Percent i maps to animation frame i*0.1+1, e.g. 0
	 * gives 1.0 and 100 gives 11.0.
	 */
	public void setProgress(int i){
		setProgress(i,-1,-1,-1);
	}

	public void setProgress(int i,int loadsize,int dlmax,int dlnum){
		synchronized(KWTManager.PAINT_LOCK){
			panel.intermid.setVisible(false);
			panel.progress.setVisible(true);
			panel.progress.skipFrameTo(i*0.1f+1);
		}
	}

	/**
	 * Hiding inline web slot 2 is queued with GLRegistry to run on the graphics side. The panel
	 * changes run under the paint lock; msg may be null, as download errors pass it.
	 */
	void invokeProgressAndDialog(String prg,String msg){
		GLRegistry.registerProc(new GLRunnable() {
			public void run(GLGraphics g){
				cons.selectInlineWeb(2);
				cons.hideInlineWeb();
			}
		});
		synchronized(KWTManager.PAINT_LOCK){
			panel.update.setText("msg",prg);
			setProgress(0);
			panel.err.setText("message",msg);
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
			panel.update.setVisible(false);
			panel.running.setVisible(true);
			panel.running.performMethod("start");
			panel.start.setEnabled(true);
			panel.exit.setEnabled(true);
		}
	}

	/**
	 * panel.maintenance is set before the UI switch so startGame adds -maintenance.
	 */
	public void setMaintenance(){
		panel.maintenance=true;
		synchronized(KWTManager.PAINT_LOCK){
			panel.update.setVisible(false);
			panel.mainte.setVisible(true);
			panel.mainte.performMethod("start");
			panel.start.setEnabled(true);
			panel.exit.setEnabled(true);
		}
	}

	/**
	 * Works on the filtered arguments; each recognized flag takes the next element as its value
	 * and skips it.
	 */
	protected static void arguments(String[] args){
		String[] s=ArgumentFilter.sieving(args);
		for(int l=0;l<s.length;l++){
			if(s[l].equals("-pkgurl")){
				l++;
				pkgurl=s[l];
			}else if(s[l].equals("-entrance")){
				l++;
				entranceid=Integer.parseInt(s[l]);
				System.out.println("ENTRANCE : "+entranceid);
			}else if(s[l].equals("-prg")){
				l++;
				prg=s[l];
				System.out.println("prg exe file : "+prg);
			}else if(s[l].equals("-mode")){
				l++;
				mode=s[l];
				System.out.println("SET MODE:"+mode);
			}
		}
	}

	/**
	 * The window title is empty for the tw and cn languages.
	 */
	void initScreen(){
		String title="GETAMPED 2";
		if(GameSetting.getSetting().isLanguage("tw"))
			title="";
		if(GameSetting.getSetting().isLanguage("cn"))
			title="";
		cons.createWindow(title,596,534,2);
		PixelFormat pf=getDefaultPixelFormat(cons);
		cons.createGraphics(pf);
		cons.setCursorVisible(false);
		cons.makeCurrent();
		cons.disableEvents(new int[]{503,501,502,504});

		if(GameSetting.getSetting().sdoa)
			SDOAClient.launcherstart();
		if(tmpUrl1!=null){
			final String infoUrl1=tmpUrl1;
			final String infoUrl2=tmpUrl2;
			MultiLauncherInterface.setLauncher(this);
			// The multi-launcher starts on its own thread with one or two URLs, attached to the
			// launcher window, with a fixed game ID used when the entrance gives none.
			new Thread(){
				public void run(){
					MultiLauncherInterface.setURL(infoUrl1);
					if(infoUrl2!=null)
						MultiLauncherInterface.setURL(infoUrl2);
					MultiLauncherInterface.showMultiLauncher(cons.getWindowHandle(),
						entrance.gameID!=null ? entrance.gameID:"getamped2_jp");
				}
			}.start();
		}
	}

	/**
	 * Scores each format: 0 without depth bits, else 100, +80 when pixel bits match the display
	 * depth, -30 when stencil is below 8, -20 when there is alpha. A match with 8 stencil bits and
	 * no alpha scores 180. Ties keep the earlier format, and index 0 is returned when all score 0.
	 */
	private static PixelFormat getDefaultPixelFormat(Console c){
		PixelFormat[] pixelFormats=c.getPixelFormatList();
		if(pixelFormats.length==0)
			return null;

		int pix=c.getDisplayMode().colordepth;
		int index=0;
		int maxPoint=0;
		for(int i=0;i<pixelFormats.length;i++){
			int point=0;
			if(pixelFormats[i].getDepthBits()>0){
				point=100;
				if(pixelFormats[i].getPixelBits()==pix)
					point+=80;
				if(pixelFormats[i].getStencilBits()<8)
					point-=30;
				if(pixelFormats[i].getAlphaBits()>0)
					point-=20;
			}
			if(point>maxPoint){
				maxPoint=point;
				index=i;
			}
		}
		return pixelFormats[index];
	}

	/**
	 * The non-short-circuit | keeps deleting the remaining entries after one fails; the result is
	 * true only if every delete succeeded.
	 */
	public static boolean deleteRecursively(File file){
		boolean failed=false;

		if(file.isDirectory()){
			File[] files=file.listFiles();
			for(int i=0;i<files.length;i++)
				failed=!deleteRecursively(files[i])|failed;
		}
		failed=!file.delete()|failed;
		return !failed;
	}

	/**
	 * Directories are copied entry by entry, with parents made on demand, so an empty source
	 * directory returns true without creating anything. Each copied file keeps the source
	 * modification time.
	 */
	public static boolean copy(File src,File dst){
		if(!src.exists()) return false;

		if(src.isDirectory()){
			String[] files=src.list();
			boolean failed=false;
			for(int i=0;i<files.length;i++){
				failed=!copy(new File(src,files[i]),new File(dst,files[i]))|failed;
			}
			return !failed;
		}

		File parent=dst.getParentFile();
		if(!parent.exists()){
			boolean success=parent.mkdirs();
			if(!success) return false;
		}
		if(!parent.isDirectory()) return false;

		InputStream in=null;
		OutputStream out=null;
		try{
			in=new FileInputStream(src);
			out=new FileOutputStream(dst);

			byte[] buff=new byte[8192];
			int readSize;
			while((readSize=in.read(buff))!=-1)
				out.write(buff,0,readSize);
			out.flush();
			in.close();
			out.close();
		}catch(IOException e){
			System.out.println("copy:"+e.getMessage());
			return false;
		}finally{
			try{
				if(in!=null) in.close();
			}catch(IOException e){
			}
			try{
				if(out!=null) out.close();
			}catch(IOException e){
			}
		}
		dst.setLastModified(src.lastModified());

		return true;
	}

	/**
	 * Tries a rename first; if that fails it copies and then deletes the source, ignoring the
	 * delete result, so success reflects the copy alone.
	 */
	public static boolean move(File src,File dst){
		boolean success=src.renameTo(dst);
		if(! success){
			success=copy(src,dst);
			if(success)
				deleteRecursively(src);
		}
		return success;
	}

	/**
	 * Only the kr language setting makes the launcher web-only.
	 */
	static boolean isWebOnly() throws Exception{
		GameSetting set=GameSetting.getSetting();

		if(set.isLanguage("kr"))
			return true;

		return false;
	}
}
