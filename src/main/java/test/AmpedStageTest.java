/*
 * Starts a stage client window for testing, picked by command-line flags. arguments fills the mode
 * (type), tournament or episode id, NPC index, screen size, host and stage file. init then builds
 * either a local StageServer with the mode's setup and a Local connector, an event-scene
 * connector, or a Remote connector to the given host. Every path adds the connector's container to
 * this window. updateFrame then advances the stage each frame through con.
 */
package test;

import ga2.data.MyRoomData;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.gfx.AmpedScene;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.GuardianRule;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.StageServerRunner;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.task.GuardianTaskChain;

import java.io.File;
import java.util.Random;

import raldelin.geom.KMath;
import raldelin.gfx.GLConstants;
import raldelin.gfx.StaticModel;
import raldelin.kwt.Container;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.event.ApplicationListener;
import raldelin.net.ConnectionEngine;
import raldelin.tool.scp.CompileError;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.RaldelinUtil;
import raldelin.util.SoundManager;
import raldelin.util.ThreadPool;

import tool.KWTApp;

public class AmpedStageTest extends KWTApp implements GLConstants{
	StageConnector         con;
	boolean shadow;
	String host;
	Object stagedata = null;
	int type;
	int testnpc = 0;
	int npcid = -1;
	int tourid = 0;
	int cw = 800, ch = 600;
	/**
	 * One engine shared by the local server runner and the remote connector.
	 */
	static ConnectionEngine conengine = new ConnectionEngine("AmpedStageTest");
	private String overload;
	
	/**
	 * Flags that take a value read args[l+1] directly. Only -overload advances l past its value.
	 */
	protected boolean arguments(String[] args){
		super.arguments(args);
		for(int l = 0; l < args.length; l++){
			System.out.println(l+" "+args[l]);
			if(args[l].equals("-shadow")){ shadow = true; }
			else if(args[l].equals("-host"    )){ host = args[l+1]; }
			else if(args[l].equals("-stage")){
				// Short names pick bundled stage files. Any other value is used as the path
				// itself.
				if(args[l+1].equals("test")){ stagedata = "stage/ruin/ruinhiroba.sd2"; }
				else if(args[l+1].equals("zj")){ stagedata = "stage/tournament/zinja.sd2"; }
				else if(args[l+1].equals("tr")){ stagedata = "stage/tournament/train.sd2"; }
				else if(args[l+1].equals("ru")){ stagedata = "stage/tournament/ruin.sd2"; }
				else if(args[l+1].equals("lb")){ stagedata = "stage/tournament/labo.sd2"; }
				else if(args[l+1].equals("ho")){ stagedata = "stage/tournament/hotel.sd2"; }
				else if(args[l+1].equals("sa")){ stagedata = "stage/tournament/spacearena.sd2"; }
				else if(args[l+1].equals("cl")){ stagedata = "stage/tournament/club.sd2"; }
				else{ stagedata = args[l+1]; }
			}
			else if(args[l].equals("-kxrgs")){ kxrgs = true; }
			else if(args[l].equals("-vga")){
				cw = 640;
				ch = 480;
			}
			else if(args[l].equals("-room")   ){
				// -room is ignored once -stage has been given, so it only takes effect when it
				// comes first. A tournament id outside 0..3, or a next argument containing "-",
				// falls back to 0.
				if(stagedata == null){
					if(args[l+1].indexOf("-") == -1){
						tourid = Integer.parseInt(args[l+1]);
						type = 1;
						if(tourid < 0 || tourid > 3){
							tourid = 0;
						}
					}
					else{
						tourid = 0;
					}
				}
			}
			else if(args[l].equals("-arcade" )){ type = 3; }
			else if(args[l].equals("-lobby"  )){
				type = 2;
				if(args[l+1].indexOf("-") == -1){
					tourid = Integer.parseInt(args[l+1]);
					// The lobby accepts 0..3 and also 7. Other ids become 0.
					if(tourid != 7 && (tourid < 0 || tourid > 3)){
						tourid = 0;
					}
				}
			}
			else if(args[l].equals("-sf"     )){ type = 4; }
			else if(args[l].equals("-guardian")){ type = 6; }
			else if(args[l].equals("-myroom" )){ type = 7; }
			else if(args[l].equals("-ep")      ){
				type = 8;
				tourid = Integer.parseInt(args[l+1]);
			}
			else if(args[l].equals("-event")   ){
				type = 5;
				tourid = Integer.parseInt(args[l+1]);
			}
			else if(args[l].equals("-duel")){ type = 9; }
			else if(args[l].equals("-sfdemo")){ type = 10; }
			else if(args[l].equals("-capture")){ type = 11; }
			else if(args[l].equals("-chara")){
				if(args.length > l+1){
					npcid = Integer.parseInt(args[l+1]);
				}
			}
			else if(args[l].equals("-fullscreen")){ fullscreen = true; }
			else if(args[l].equals("-testnpc")){
				if(args.length > l+1){
					testnpc = Integer.parseInt(args[l+1]);
				}
				else{
					testnpc = 7;
				}
			}
			else if(args[l].equals("-overload")){
				overload = args[++l];
			}
		}
		return true;
	}
	
	public AmpedStageTest(){
		super();
		setRect(0, 0, cw, ch);
	}

	public void init(){
		StaticModel.setDefaultModelRendererFactory(new AmpedScene.AmpedRendererFactory());
		SoundManager.init();
		
		if(type == 10){
			ClientSetting cset = ClientSetting.getSetting();
			cset.audio.bgmvol = 60;
			cset.audio.sevol  = 80;
			kwtmanager.addApplicationListener(new SFDemoApplicationQuitHandler());
		}
		if(npcid < 0){
			// Without -chara the NPC index used for the test user ends up 23.
			npcid = (int)(Math.random()*19.f);
			npcid = 23;
		}
		// Loads conf/<name>.conf as a GameSetting. Only the name "event" copies anything, namely
		// event, challenge and eventbytes into the global setting. Any read or compile error exits
		// with status 1.
		if(overload != null){
			ObjectReader.charset = GameSetting.defchar;
			ObjectReader r = new ObjectReader();
			File f = new File("conf/"+overload+".conf");
			try{
				r.readFile(null, f);
				GameSetting rset = (GameSetting)r.getReadObject();
				if("event".equals(overload)){
					GameSetting.getSetting().event      = rset.event;
					GameSetting.getSetting().challenge  = rset.challenge;
					GameSetting.getSetting().eventbytes = rset.eventbytes;
				}
			}
			catch(Exception e){
				e.printStackTrace();
				System.err.println("GameSetting reading failed..."+overload);
				System.exit(1);
			}
			catch(CompileError ce){
				ce.printStackTrace();
				System.err.println("GameSetting reading failed..."+overload);
				System.exit(1);
			}
		}
		if(host == null){
			// The top byte is forced to 0xff, so bit 31 is always set and getUserData takes its
			// NPC branch. The low 15 bits carry npcid; with npcid 23 they are 0x0017.
			int eid = (new Random().nextInt() << 15) | (npcid&0x7fff) | 0xff000000;
			// Event mode uses its own connector with no local StageServer.
			if(type == 5){
				StageConnector.EventScene econ = new StageConnector.EventScene();
				econ.updateUserData(getUserData(eid));
				econ.setEventScene(tourid);
				econ.setLoginInfo(eid);
				econ.login(true);
				con = econ;
			}
			else{
				StageServer ss = new StageServer(new StageClient());
				UserData ud = getUserData(eid);
				// The local server runs on a two-thread pool over the shared connection engine.
				StageServerRunner ssr = new StageServerRunner.Basic(conengine);
				ssr.setThreadPool(new ThreadPool("StageTest ThreadPool", 2));
				switch(type){
					case 1:
						ss.setupTournament(tourid, 0);
						// Adds testnpc NPCs with random indexes 0..18 to the tournament.
						for(int l = 0; l < testnpc; l++){
							ss.loginNPC((int)(Math.random()*19.f));
						}
					break;
					case 2:
						ss.setupLounge(tourid);
					break;
					case 3:
						ss.setupOldArcade(0);
					break;
					case 4:
						ss.setupStreetfight(5, 0);
					break;
					case 6:
						ss.setupGuardian(0, false);
					break;
					case 7:
						{
							MyRoomData.WithUserData w = new MyRoomData.WithUserData();
							w.userdata = ud;
							w.myroomdata = new MyRoomData();
							w.myroomdata.owneruid = ud.info.useridhash;
							ss.setupMyRoom(w);
						}
					break;
					case 8:
						{
							GuardianTaskChain t = new GuardianTaskChain(ss, GameSetting.getSetting().getGuardian());
							StageConnector.Local lcon = new StageConnector.Local();
							// The episode flow opens the matching room before binding and logging
							// in. It starts the episode only after login. The rule's master items
							// and current episode are set only when the stage uses GuardianRule.
							t.startMatchingRoom();
							ss.bindServer(ssr);
							lcon.updateUserData(ud);
							lcon.setContainerRect(0, 0, cw, ch);
							lcon.setStageServer(ss);
							lcon.setLoginInfo(eid);
							lcon.login(true);
							t.startEpisode(tourid);
							if(ss.getStage().rule instanceof GuardianRule){
								((GuardianRule)ss.getStage().rule).setMasterItemInfo(eid, ud.items);
								ss.getStage().currentepisode = tourid;
							}
							con = lcon;
							Container c = con.getContainer();
							add(c);
							// Returns early because this case has already bound, logged in and
							// added its container. Reaching the common code below would repeat
							// that.
							return;
						}
					case 9:
						ss.setupDuel(0,0,-1, new int[]{-1,-1}, 2, new int[]{-1,-1});
					break;
					case 10:
						ss.setupStreetfightDemo(4,0);
						setStreeetfightDemoUserData(ud);
					break;
					case 11:
						ss.setupCaptureTool(0);
					break;
					default:
						// Covers type 0 (no mode flag) and any unlisted type, loading stagedata,
						// which may still be null.
						ss.setupTestPlay(stagedata);
				}
				ss.bindServer(ssr);
				StageConnector.Local lcon = new StageConnector.Local();
				lcon.updateUserData(ud);
				lcon.setContainerRect(0, 0, cw, ch);
				lcon.setStageServer(ss);
				lcon.setLoginInfo(eid);
				lcon.login(true);
				con = lcon;
			}
		}
		else{
			int eid = (new Random().nextInt() << 15) | (npcid&0x7fff) | 0xff000000;
			UserData ud = getUserData(eid);
			if(type == 10){
				setStreeetfightDemoUserData(ud);
			}
			StageConnector.Remote rcon = new StageConnector.Remote(conengine);
			rcon.updateUserData(ud);
			rcon.setContainerRect(0, 0, cw, ch);
			rcon.setLoginInfo(eid, rcon.getUserData().info.useridhash, host, 0, "");
			rcon.login();
			con = rcon;
			// The streetfight demo also sends event 110 carrying the user's info once login has
			// been called.
			if(type == 10){
				con.sendToServer(
					BasicAmpedEvent.create(con.getPlayerID(), 110, ud.info)
				);
			}
		}
		Container c = con.getContainer();
		add(c);
	}
	
	UserData getUserData(int eid){
		UserData ud;
		// Bit 31 marks an NPC id, and the low 15 bits select the NPC profile copied into the test
		// user. Either way the user id hash is derived from the resulting name.
		if((eid&0x80000000) != 0){
			ud = UserData.getTest();
			int npcid = eid&0x7fff;
			ud.info.set(GameSetting.getSetting().getNPCInfo(npcid));
			ud.info.useridhash = RaldelinUtil.getNameHash(ud.info.name);
		}
		else{
			ud = UserData.getTest();
			ud.info.useridhash = RaldelinUtil.getNameHash(ud.info.name);
		}
		return ud;
	}
	/**
	 * Replaces the user's items with the demo items and picks a random entry from item list 0 as
	 * the style. The default head, face, body and decoration apply only if that style exists in
	 * the settings.
	 */
	void setStreeetfightDemoUserData(UserData ud){
		GameSetting set = GameSetting.getSetting();
		ud.items = set.demoitems;
		UserInfo ui = ud.info;
		ui.resetNotHavingEquip(ud.items);
		UserItems.Item[] styles = ud.items.getList(0);
		int styleID = styles[KMath.rndi(styles.length-1)].id;
		StyleData styleData = set.getStyle(styleID);
		if(styleData != null){
			ui.head = (short)styleData.defhead;
			ui.face = (short)styleData.defface;
			ui.body = (short)styleData.defbody;
			ui.deco = (short)styleData.defdeco;
			ui.changeStyle(styleID, ud.items);
		}
	}

	protected int  getWidth (){ return cw; }
	/**
	 * Capture mode (type 11) reports a height of 800 regardless of -vga.
	 */
	protected int  getHeight(){ return type == 11 ? 800 : ch; }
	protected Container createRoot(){ return this; }
	protected void startProc(){
		con.requestFocus();
	}
	public void updateFrame(){
		try{
			con.updateStage();
		}
		catch(Exception e){
			System.err.println("ER R");
			e.printStackTrace();
			System.exit(0);
		}
		super.updateFrame();
	}
	
	/**
	 * Registered only in streetfight demo mode. Marks application events with ID 2101 as consumed
	 * and leaves all others untouched.
	 */
	public class SFDemoApplicationQuitHandler implements ApplicationListener{
		public void performApplicationEvent(ApplicationEvent e){
			if(e.getID() == 2101){
				e.consume();
			}
		}
	}
}
