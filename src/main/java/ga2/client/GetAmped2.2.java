package ga2.client;
import ga2.client.ui.CompanyLogoScene;
import ga2.client.ui.SkinEditScene;
import ga2.client.ui.TitleScene;
import ga2.data.AccessoryData;
import ga2.data.AmpedExternalizer;
import ga2.data.EntranceInfo;
import ga2.data.SkillData;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.WeaponData;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.data.net.GameRoomInfo;
import ga2.gfx.AmpedScene;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.ClientSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import java.io.File;
import java.util.ArrayList;
import raldelin.app.Console;
import raldelin.app.DisplayMode;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.PixelFormat;
import raldelin.gfx.StaticModel;
import raldelin.io.Externalizer;
import raldelin.io.KxrFile;
import raldelin.io.KxrResource;
import raldelin.io.Resource;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ServerTime;
import raldelin.util.ThreadPool;

public class GetAmped2 {

	protected static GetAmped2 ga2_2;
	
	public static int screensize=0;
	public static int screenw = 800;
	public static int screenh = 600;
	
	public EntranceInfo entrance;
	Console cons;
	KWTManager kwt;
	
	protected StageConnector stagecon;
	protected StageConnector.Remote orgstagecon;
	protected volatile TCPConnection con;
	public int process;
	
	protected volatile int constate;
	protected volatile String userid;

	protected volatile String password;

	protected volatile String realuserid;

	protected String pwsalt = Integer.toString(((int)System.currentTimeMillis())&0xffff, 36);
	
	protected UserData userdata;
	
	protected final RadioPlayer radio = new RadioPlayer();
	protected final BonusBoard bonus = new BonusBoard();
	public boolean demo;
	
	boolean skintest;
	protected int pkgversion = -1;
	
	protected ThreadPool pool;

	public String preset_uid;
	public String preset_passwd;
	
	CalendarInfo calendarinfo = new CalendarInfo();
	
	private int openMemTimer;

	protected GameRoomInfo gameroom;
	
	
	
	public class ExitSkinEditListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if("exit".equals(e.getActionCommand())){
				TitleScene ts = new TitleScene();
				ts.start(ga2_2, true);
			}
		}
		
	}
	
	public static void initKWT(boolean kxrres, boolean kxrgs){

		try{

				Externalizer.setDefault(AmpedExternalizer.getExternalizer());

				if(kxrres){
					try{
						ResourceManager.addResource(new KxrResource(KxrFile.open("bin/1.kxr", "aoao", "r").getRoot()));
					}catch(Exception er){
						System.err.println("1.kxr not found..");
					}
					ResourceManager.addResource(new KxrResource(KxrFile.open("bin/2.kxr", "aoao", "r").getRoot()));
					try{
						ResourceManager.addResource(new KxrResource(KxrFile.open("bin/3.kxr", "aoao", "r").getRoot()));
					}catch(Exception er){
						System.err.println("3.kxr not found..");
					}
					ResourceManager.addResource(new KxrResource(KxrFile.open("bin/4.kxr", "aoao", "r").getRoot()));
					ResourceManager.addResource(new KxrResource(KxrFile.open("bin/5.kxr", "aoao", "r").getRoot()));
					try{
						ResourceManager.addPath("resource");
					}catch(Exception er){
						System.err.println("resource not found..");
					}
				}else{
					ResourceManager.addPath("resource");
				}
		
				
				StaticModel.setDefaultModelRendererFactory(new AmpedScene.AmpedRendererFactory());
				
				// システム設定
				if(kxrgs){
					GameSetting.initSetting(new File("bin/gs.kxr"));
					FluidSetting.initSetting(new File("bin/fs.kxr"));
				}else{
					GameSetting.initSetting(new File("conf/game.conf"));
					FluidSetting.initSetting(new File("conf/fluid.conf"));
				}
				
				// KWT初期化
				KWTManager.initKWT(GameSetting.getSetting().getPlatformKWTInfo());
				

			}catch(Exception ex){
				ex.printStackTrace();
			}

		
	}

	public static void initLAF()
	{
		try
		{
			LookAndFeel laf = LookAndFeel.getLAF();
			laf.initLookAndFeel("kwtamped2",screensize);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	void startUp()
	{
		setupClientLog();
		
		userdata = UserData.getEmpty();
		
		if(demo)
		{
			try
			{
				DemoTitle d = new DemoTitle();
				d.start();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				closeGameGuard();
				System.exit(1);
			}
		}
		else if(skintest)
		{
			try
			{
				SkinEditScene d = new SkinEditScene();
				d.setUserData(UserData.getTest());
				d.getContainer().addActionListener(new ExitSkinEditListener());
				d.start(this);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				closeGameGuard();
				System.exit(1);
			}
		}
		else
		{
			try
			{
				CompanyLogoScene logo = new CompanyLogoScene();
				logo.start(this);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				closeGameGuard();
				System.exit(1);
			}
		}
	}

	protected void process()
	{
		try
		{
			synchronized(raldelin.kwt.KWTManager.PAINT_LOCK)
			{
				if(stagecon != null)
				{
					stagecon.updateStage();
					
					if(stagecon.getGameState() == -2)
					{
						if(gameroom != null)
						{
							if(gameroom.gametype==5 && !GameSetting.getSetting().worldmapenabled)
							{
								errorLogout(stagecon.getErrobj() instanceof Exception ? (Exception)stagecon.getErrobj() : null);
							}
							else
							{
								if(stagecon instanceof StageConnector.Viewer)
									errorExitStageToLounge(stagecon.getErrobj(),false);
								else
									errorExitStageToLounge(stagecon.getErrobj(),true);
							}
						}
						else
						{
							errorExitStage(null);
						}
					}
				}
				if(orgstagecon != null)
				{
					orgstagecon.updateClockSync();
					if(stagecon.getGameState() == -2)
					{
						errorExitStage(null);
					}
				}
			}
			cons.makeCurrent();
			kwt.process();
			cons.free();
			checkChannelUpdate();
			cons.yield();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.err.println("An exception occured at GetAmped2.process().......");
		}
	}
	
	public void openMem(boolean abs)
	{
		if(GameSetting.getSetting().openallmemenabled)
		{
			openMemEx(abs);
			return;
		}
		
		if(stagecon != null && stagecon.getStage() != null && !stagecon.getStage().isLoungeMode())
			return;
		
		openMemTimer++;
		System.out.println("OPEN MEM");
		float rate = memCheck();
		
		if(abs || (openMemTimer % 3 == 1 && rate > 0.8))
		{
			Resource r = ResourceManager.getResource("stage");
			if(r != null)
				r.flush(4);
			SkinManager.getManager().clearCache();		
			
			StyleData.Decoration.openMem();
			StyleData.Head.openMem();
			StyleData.Face.openMem();
			StyleData.Body.openMem();
			
			System.gc();
			System.out.println("OPTIMIZE MEMORY full after");
			rate = memCheck();
		}
		
		if(abs || (openMemTimer % 3 == 2 && rate > 0.6))
		{
			SkinManager.getManager().clearCache(175);
			System.gc();
			System.out.println("OPTIMIZE MEMORY skin after");
			rate = memCheck();
		}
	}
	
	public boolean isLoungeMode()
	{
		if(stagecon != null && stagecon.getStage() != null)
			return stagecon.getStage().isLoungeMode();
		return false;
	}
	
	public static float memCheck()
	{
		Runtime runtime = Runtime.getRuntime();
		double max = runtime.maxMemory()/1000;
		double used = (runtime.totalMemory() - runtime.freeMemory())/1000;
		float rate = (float)(used/max);
		System.out.println("Mem usage:"+rate*100+ ",% used:" + used + " / " + max);
		return rate;
	}
	
	public void openMemEx(boolean abs)
	{
		System.out.println("OPEN MEM EX:" + abs);
		double par = memCheck();
		if(abs || par > 0.9)
		{
			ResourceManager.reset(new String[]{"accs", "action", "efx"});
			SkinManager.getManager().clearCache(25);
			
			AccessoryData.openMem();
			WeaponData.openMem();
			SkillData.openMem();
			
			GLRegistry.clearReleasePool();
		}
		if(abs || par > 0.8)
		{
			ResourceManager.reset(new String[]{"icon", "illust", "item", "snd", "special"});
			
			StyleData.Build.openMem();
			StyleData.Decoration.openMem();
			StyleData.Head.openMem();
			StyleData.Face.openMem();
			StyleData.Body.openMem();
		}
		if(abs || par > 0.6)
		{
			ResourceManager.reset(new String[]{"myroom", "kwttool", "stage", "test"});
			SkinManager.getManager().clearCache(175);
			System.gc();
			System.out.println("OPTIMIZE MEMORY after");
			memCheck();
		}
	}
	
	public void invokeChangeFullScreen(final boolean b)
	{
		invokeChangeFullScreen(b, false);
	}
	public void invokeChangeFullScreen(final boolean b, boolean mini)
	{
		GLRegistry.registerProc(new GLRunnable() {
			@Override
			public void run(GLGraphics g)
			{
				changeFullScreen(b, g);
			}
		});
		GLRegistry.waitForProc();
		if(mini && !b && !GameSetting.getSetting().fullscreenminimizationenabled)
		{
			new Thread(){
				@Override
				public void run(){
					AmpedPopupWindow.fullscreenInfoPopup("$fullscreen.minimization.confirm", getRootPanel(), 1);
				}
			}.start();
		}
	}
	
	void changeFullScreen(boolean b, GLGraphics g)
	{
		synchronized(KWTManager.PAINT_LOCK)
		{
			if(g != null)
				GLRegistry.unregisterAll(g);
			cons.free();
			cons.disposeGraphics();
			cons.disposeDisplay();
			
			if(b)
				cons.createDisplay(new DisplayMode(screenw, screenh, -1, -1));
			else
				cons.createWindow("GETAMPED 2", screenw, screenh, false);
			
			PixelFormat pf = getDefaultPixelFormat(cons);
			System.out.println(pf);
			cons.createGraphics(pf);
			cons.setCursorVisible(false);
			
			if(g != null)
				GLRegistry.registerAll(g);
			if(stagecon != null && stagecon.getStage() != null){
				stagecon.getStage().scene.register(g);
			}
		}
	}
	
	public void invokeMinimize(boolean b)
	{
		final boolean b_ = b;
		GLRegistry.registerProc(new GLRunnable() {
			@Override
			public void run(GLGraphics g)
			{
				cons.free();
				cons.minimize(b_);
			}
		});
		GLRegistry.waitForProc();
	}

	public void gotoFinishURL()
	{
		String furl = ClientSetting.getSetting().disp.goFinishURL();
		if(RaldelinUtil.isNotEmpty(furl))
			gotoWeb(furl);
	}
	
	public void gotoWeb(String url)
	{
		try
		{
			if(ClientSetting.getSetting().disp.mode != 0)
			{
				if(!GameSetting.getSetting().fullscreenminimizationenabled)
					invokeChangeFullScreen(false, true);
				else
					invokeMinimize(true);
			}
			PlatformInfo.launchBrowser(url);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public boolean gotoHelpWeb()
	{
		if(GameSetting.getSetting().isLanguage("cn"))
		{
			String osname = System.getProperty("os.name");
			if(osname != null && osname.indexOf("Windows 7")!=-1 )
			{
				if(entrance != null && entrance.website != null)
					gotoWeb(entrance.website);
				return true;
			}
		}
		String url = GameSetting.getSetting().getLocalTextOrNull("$topmenu.help.url");
		if(url != null)
		{
			gotoWeb(url);
			return true;
		}
		else
			return false;
	}
	
	public ThreadPool getThreadPool()
	{
		return pool;
	}
	public RadioPlayer getRadioPlayer(){
		return radio;
	}
	public BonusBoard getBonusBoard(){
		return bonus;
	}
	public CalendarInfo getCalendarInfo(){
		return calendarinfo;
	}


	public void updateServerTime()
	{
		try
		{
			long now = System.nanoTime();
			Long time = (Long)ga2_2.command("servertime", null);
			long cmd_time = System.nanoTime() - now;
			cmd_time /= 1000000; //ms
			updateServerTime(time, cmd_time);
		}
		catch(Exception ex)
		{
			System.out.println("miss getServerTime...");
		}
	}
	public void updateServerTime_oneway()
	{
		try
		{
			onewayCommand(new GetServerTimeHandler(), "servertime", null);
		}
		catch(Exception ex)
		{
			System.out.println("miss getServerTime...");
		}
	}
	private void updateServerTime(Object o, long ping_time)
	{
		if(o instanceof Long)
		{
			Long stime = (Long)o;
			// the measured ping time is not used for the offset
			ping_time = 0;
			ServerTime.setOffset(stime + ping_time/2);
		}
	}
	
	private class GetServerTimeHandler implements Terminal.OnewayHandler
	{
		private long start_time = System.nanoTime(); 

		public GetServerTimeHandler() {}

		@Override
		public void handleOnewayReturn(int cmd, Object o)
		{
			long ptime = System.nanoTime() - start_time;
			ptime /= 1000000; //ms
			updateServerTime(o, ptime);
		}
	}
	
	public void setUserID(String uid, String pw)
	{
		if(GameSetting.getSetting().isLanguage("vn"))
		{
			userid = uid.toLowerCase();
			password = pw.toLowerCase();
		}
		else
		{
			userid = uid;
			password = pw;
		}
	}
	public String getUserID()
	{
		return userid;
	}
	public String getRealUserID()
	{
		return realuserid;
	}
	public boolean isPortslUser(){
		if(GameSetting.getSetting().portaldbenabled && GameSetting.getSetting().userid_email &&
				GameSetting.isEmail(getUserID())){
			return true;
		}
		return false;
	}
	public int getConnectionState()
	{
		return constate;
	}
	public TCPConnection getConnection()
	{
		return con;
	}
	
	public String _getpwmd5() throws Exception{
		GameSetting set = GameSetting.getSetting();
		String _pw;
		if(password.equals("?") && preset_passwd != null){
			if(preset_uid != null && GameSetting.isIDCUid(preset_uid)){
				_pw = RaldelinUtil.getMD5(preset_passwd + pwsalt + "~");
			}
			else if(!set.plainpassword && !set.portaldbenabled){
				if(set.pwsaltgeturl != null){
					_pw = RaldelinUtil.getHexMD5(pwsalt + preset_passwd);
					_pw = pwsalt + _pw;
				}
				else{
					_pw = RaldelinUtil.getMD5(preset_passwd + pwsalt + "~");
				}
			}
			else{
				_pw = preset_passwd;
			}
		}
		else if(!set.plainpassword && !set.portaldbenabled){
			if(set.pwsaltgeturl != null){
				_pw = RaldelinUtil.getHexMD5(pwsalt + password);
				_pw = pwsalt + _pw;
			}
			else{
				_pw = RaldelinUtil.getMD5(password);
				_pw = RaldelinUtil.getMD5(_pw + pwsalt + "~");
			}
		}
		else{
			_pw = password;
		}
		return _pw;
	}
	
	public Object getpwmd5() throws Exception{
		String pw = _getpwmd5();
		return pw.getBytes();
	}
	
	public static String getmd5pw(Object md5){
		String pw = null;
		if(md5 instanceof String){
			pw = (String)md5;
		}
		else if(md5 instanceof byte[]){
			pw = new String((byte[])md5);
		}
		return pw;
	}
	
	private Object loginArg(int n) throws Exception
	{
		ArrayList a = new ArrayList();
		byte flag = 0;
		
		a.add(userid);
		a.add(((flag&0x80)!=0) ? (Object)password : getpwmd5());
		a.add(pwsalt);
		a.add(Integer.valueOf(pkgversion));
		a.add(Integer.valueOf(n));
		if(Console.isMac()){
			flag |= 0x01;
		}
		a.add(Byte.valueOf(flag));
		a.add(HWIdentifier.getHWID());

		return a.toArray(new Object[a.size()]);
	}
	
	private Object enterArg() throws Exception
	{
		ArrayList a = new ArrayList();
		
		a.add(realuserid);
		a.add(getpwmd5());
		a.add(pwsalt);
		a.add(Integer.valueOf(pkgversion));
		a.add(Console.isMac() ? Boolean.TRUE : Boolean.FALSE);

		return a.toArray(new Object[a.size()]);
	}

	public void login(ChannelInfo ci) throws AmpedException{
		login(ci, null);
	}
}
