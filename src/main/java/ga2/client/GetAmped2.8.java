package ga2.client;
import ga2.client.ui.AmpedRootPanel;
import ga2.client.ui.TitleScene;
import ga2.client.ui.WorldMapScene;
import ga2.data.MyRoomData;
import ga2.data.MyRoomTutorialData;
import ga2.data.PlaybackRecord;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserNavigation;
import ga2.data.WorldMapData;
import ga2.data.net.AmpedException;
import ga2.data.net.ChatMessage;
import ga2.data.net.ChatMessageList;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.LoungeInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;
import ga2.stage.ArcadeScene;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.event.BasicAmpedEvent;
import java.util.ArrayList;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.net.ConnectionEngine;
import raldelin.util.RaldelinUtil;

public class GetAmped2
{

	protected static GetAmped2 ga2_2 = null;

	public static UserData testuserdata = null;

	public static int
		screenw = 800,
		screenh = 600;

	KWTManager kwt;
	AmpedRootPanel root;
	protected StageConnector stagecon;
	protected StageConnector.Remote orgstagecon;
	Container modalcnt;
	
	protected volatile int entryid;
	protected volatile int constate;
	protected UserData userdata;
	//user current condition. see UserInfo class
	protected int condition;
	
	volatile ChatMessageList chatlist = new ChatMessageList();
	volatile LoungeInfo[] loungelist;

	protected final RadioPlayer radio = new RadioPlayer();
	protected final BonusBoard bonus = new BonusBoard();


	
    //	----------------------------------------------------------------------------
	//						NETWORK Class Field Manager
	//	----------------------------------------------------------------------------    
    ConnectionEngine conengine;
    
    
    //	----------------------------------------------------------------------------
	//						GAME ROOM Class Field Manager
	//	----------------------------------------------------------------------------        
    
    //ROOM FLAG
    public boolean anotherChannelJump;
    
    // world map link id used for the last lounge connection
    int wmaplinkid;
    
    
    //	----------------------------------------------------------------------------
	//							GAME ROOM Class Manager
	//	----------------------------------------------------------------------------   
    public class ExitRoomListener implements ActionListener
    {
        /**
         * @see raldelin.kwt.event.ActionListener#actionPerformed(raldelin.kwt.event.ActionEvent)
         */
        public void actionPerformed( ActionEvent e )
        {
            if ("exit".equals(e.getActionCommand()) )
            { 
            	try
            	{ 
            		
            		// A modifier value of -1 picks exitGameRoom(true). Any other value passes
            		// false.
            		exitGameRoom( (e.getModifiers() == -1)? true: false); 
            		}
            	catch (Exception ex)
            	{ 
            		// If leaving the room fails, return here. The update mask is left unchanged
            		// and no home lounge connection is tried.
            		ex.printStackTrace();
            		return;
            		}
            	

            	setChannelUpdateMask(3);

                try
                {
                    connectHomeLounge();
                    StageConnector sc = GetAmped2.ga2_2.getStageConnector();
                    
                    // connectHomeLounge can end on the world map, in which case there may be no
                    // stage connector to hook.
                    if ( sc != null)
                    	sc.getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );
                    
                    
                } catch (Exception ex) 
                {
                
                
                    ex.printStackTrace();
                    System.err.println("YABA- "+this);
                    // Any failure while reconnecting falls back to the world map.
                    showWorldMap();
                    
                }
                
            }
                
        }
    }
    
    
   

    
    // called when another player asks to go to this player's location
    public void gotoInvited( Object arg )
    {

		int eid = RaldelinUtil.argi(arg,0);
		
		// Only state 2 answers. In any other state the inviter gets neither accept_goto nor
		// reject_goto.
		if ( constate != 2 ) return;

		UserInfo ui = getPlayerList().getByEntryID( eid );
		// An entry id that is not in the player list skips the blacklist check and goes on to the
		// other checks.
		if (ui != null && userdata.relations.isBlackList(ui.useridhash))
		{
			// 相手をブラックリストで拒否しているため
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}
		
		
		
		
		if ( condition == 2 ) {
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}

		if ( stagecon instanceof StageConnector.EventScene )
		{
			// イベントシーン中はダメ
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}

		if ( stagecon == null )
		{
			// まだ何も接続がないのでダメ
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}

		if ( gameroom != null && gameroom.isTrainingRoom() )
		{
			// 練習部屋ダメ
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}

		if ( gameroom != null && gameroom.isAutoMatchRoom() )
		{
			// オートマッチ部屋ダメ
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}

		// The place code sent here is what _gotoAccepted reads as place: 0 with a GameRoomInfo, 1
		// with a LoungeInfo, 2 with a number passed to connectMyRoom (here the room ssid, for
		// gametype 5), and 3 with a guild id (for gametype 6).
		Object	sendarg = null;
		if ( gameroom != null )
		{
			if ( gameroom.gametype == 5 )
			{
				sendarg = new Object[]{eid, 2, gameroom.ssid};
			}else
			if ( gameroom.gametype == 6 )
			{
				sendarg = new Object[]{eid, 3, userdata.info.guild};
			}else
			{
				sendarg = new Object[]{eid, 0, gameroom};
			}
		}else
		if ( lounge != null )
		{
			sendarg = new Object[]{eid, 1, lounge};
		}

		// With neither a game room nor a lounge, there is nothing to send, so the request is
		// rejected.
		if ( sendarg != null )
		{
			onewayCommand(	null,"accept_goto",sendarg );
		}else
		{
			onewayCommand(	null, "reject_goto", new Object[]{ eid });
		}

    }
    
    
    
    //myroom gotoメインルーチン
    public void gotoAccepted( Object arg )
    {
		try
		{
			boolean res = _gotoAccepted(arg);
			// A failed goto only sends the player back when anotherChannelJump is set. Otherwise a
			// false result, or a caught exception, leaves the current place as it is.
			if ( anotherChannelJump == true && res == false )
			{
				// gotoしたが入れなかったのですぐ帰る
				if(GameSetting.getSetting().myroomstart)
				{
					try
					{
						startFromMyroom();
					}
					catch(Exception ex)
					{
					
						
						 ex.printStackTrace();
						 errorLogout( ex);
					
					}
					
				}
				else
				{
				
					ShutterManager.getManager().open();
					
				 	showWorldMap();
				 	
				
				}
				
			}
			
		}catch ( Exception ex ) 
		{
			if ( anotherChannelJump == true )
			{
				ex.printStackTrace();			   		
		 		errorLogout( ex ); 
			 	}
		}
	
		// Cleared after either outcome, so the next invite starts without a pending jump.
		anotherChannelJump = false;
        
    }
    
    
	
	//myroom gotoメイン関連ルーチン
	public boolean _gotoAccepted( Object arg ) throws Exception
	{
		WorldMapData wmdata = GameSetting.getSetting().worldmap;
		int 
			place = RaldelinUtil.argi(arg,0);
		Object 
			info = RaldelinUtil.argv(arg,1);
		
		// While a modal container is open, the goto is refused.
		if ( modalcnt != null ) return false;
		

		if ( condition == 2 ) return false;
		
		if ( stagecon instanceof StageConnector.EventScene )
		{
			return false;
		}

		// no jump during the tutorial or while editing the my room skin
		if ( stagecon instanceof StageConnector.Remote )
		{
			Container sp = stagecon.getStagePanel();
			if ( sp instanceof ga2.stage.ui.StagePanel )
			{
				
				if ( ((ga2.stage.ui.StagePanel)sp).isTutorial() )
				{
					return false;
				}

			}
			if ( sp instanceof ga2.stage.ui.MyRoomStagePanel )
			{
				
				if ( ((ga2.stage.ui.MyRoomStagePanel)sp).isSkinEdit() )
				{
					return false;
				}

			}		
			
		}
		
		if ( place == 0 && info instanceof GameRoomInfo )
		{
			int res = showRoomEnterPopup( (GameRoomInfo)info, false );
			// A negative popup result means the player did not enter, so the goto counts as
			// failed.
			if ( res < 0 ) return false;

		}else
		if ( place == 1 && info instanceof LoungeInfo )
		{						
			LoungeInfo loungeInfo = (LoungeInfo)info;
			// If no world map link has this lounge's ssid, shutter 0 is used. The loop stops at
			// the first match.
			int shutterid = 0;            
            
			int linkid = -1;
            {
	            //로비에 따른 셔터 
	            for ( int i = 0 ; i < wmdata.link.length ; i++ )
				{
				    WorldMapData.Link link = (WorldMapData.Link)wmdata.link[i].newInstance();
					
					if ( link.stageid == loungeInfo.ssid )
					{
						shutterid = link.shutterid;
						break;
					}
				}				
            
	            //해당 링크의 처리
				WorldMapData.Link link = wmdata.getLink(loungeInfo.loungeid, userdata);
				// Only a linktype 1 link with a nonzero id sends the player to an event instead of
				// the lounge.
				if ( link != null && link.linktype == 1 && link.linkid != 0 )
				{
					linkid = link.linkid;
				}
                
            }
			
			ShutterManager.getManager().prepare(shutterid);
			// The shutter is closed before the connection is made, so the stage swap happens
			// behind it.
			ShutterManager.getManager().closeAndWait();

			if ( linkid != -1 )
			{
				connectEvent(linkid);
			}else
			{
				// A link of -1 takes the plain exitGameRoom() path in connectLounge and leaves
				// wmaplinkid at -1.
				connectLounge((LoungeInfo)info, -1 );

			}
			
			// gotoの場合は終わったらワールドマップに戻る
			stagecon.getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );
			
		}else
		if ( place == 2 && info instanceof Number )
		{
			connectMyRoom( ((Number)info).intValue() );
			
			
			// gotoの場合は終わったらワールドマップに戻る
			stagecon.getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );
			// Store navigation is turned off while visiting another player's my room.
			stagecon.setStoreNavigationEnable(false);
		}else
		if ( place == 3 && info instanceof Number )
		{
			int guildID = ((Number)info).intValue();
			// A guild goto only works into the player's own guild. A mismatch posts a chat notice
			// and fails.
			if (userdata.info.guild != guildID)
			{
				// 違うギルドなので失敗
				ChatMessage msg = ChatMessage.info( GameSetting.getSetting().getLocalText("$chatinfo.info.goto_otherguild") );
				chatlist.addMessage( msg );
				return false;
			}
			connectGuildRoom(guildID);
			// gotoの場合は終わったらワールドマップに戻る
			stagecon.getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );			
		}
		
		return true;
	
	}

    
    //myroom通信関連ルーチン
    public void gotoRejected( Object arg )
    {
		if ( anotherChannelJump == false )
		{
			if ( arg instanceof Number )
			{
				int eid = ((Number)arg).intValue();
				String name = getPlayerList().getByEntryID( eid ).name;
			
				ChatMessage m = new ChatMessage();
				m.type = 11;
				m.msg = GameSetting.getSetting().getLocalText("$chatinfo.info.goto_rejected",name);
				chatlist.addMessage( m );
			}
        
		}else
		{
			try
			{
				// Cleared before leaving, so a failure in startFromMyroom or showWorldMap does not
				// leave the jump flag set.
				anotherChannelJump = false;
				if(GameSetting.getSetting().myroomstart)
				{
					startFromMyroom();
				}
				else
				{

					ShutterManager.getManager().open();
					showWorldMap();
			
				}
				
			}
			catch(Exception ex)
			{
                ex.printStackTrace();
				errorLogout( ex );
			}
			
		}
		
 	}
    
    
    
     
    
    //ワールドマップ関連ルーチン
    public WorldMapScene showWorldMap()
    {
		GameSetting set = GameSetting.getSetting();

		// In LAN play the title scene is shown instead, and callers get null.
		if (set.lanplayenabled && isLanPlay() )
		{
			TitleScene ts = new TitleScene(false,true);
			ts.start(ga2_2,true);
			return null;
		}

		
		storeNavigation();
		// With the world map turned off, the player goes back to the my room, and null is
		// returned.
		if ( set.worldmapenabled == false )
        {
			backToTheMyRoom()
			;
			return null;
		}
        WorldMapScene s = new WorldMapScene();
        s.start(this);
        changeCondition(0);
        
        setChannelUpdateMask(1);
        
        if ( stagecon != null )
        {
	        try
			{
		        // The server is given 500 ms before and after the leave event (105) before the
		        // connector is dropped.
		        Thread.sleep(500);
				stagecon.sendToServer(
				BasicAmpedEvent.create(-1,
				105, 1));
				try{Thread.sleep(500);}catch(Exception ex){};
				
				// stagecon and stagessid are cleared under PAINT_LOCK, so painting never sees the
				// connector without the matching ssid reset.
				synchronized(KWTManager.PAINT_LOCK)
				{ 
					stagecon = null; 
					
					stagessid = -1;
			
				}
	
			}catch (Exception e) 
			{
				e.printStackTrace();
				
			}
        }else
        {
        	// Without a stage there is only a single 500 ms pause.
        	try{Thread.sleep(500);}catch(Exception ex){};	
        }
        
        
        
		s.poststart();
        
        radio.setPause( false );
        bonus.setDisp( true );
        return s;
    }



	protected int stagessid = -1;
    protected GameRoomInfo gameroom;
    protected LoungeInfo lounge;


	public int getLoungeID()
	{
	
		// 99 is returned when not in a lounge.
		return (lounge == null) ? 99 : lounge.loungeid;
	}
	
	public Object getCurrentRoomInfo()
	{
		// A lounge takes priority. When both are null, null is returned.
		return (lounge == null) ? (Object)gameroom : lounge;
	}


	public void connectGameRoom( GameRoomInfo i ) throws AmpedException
	{
		checkEquip();
		// _connect runs before the fields change, so if it throws, lounge and gameroom keep their
		// previous values.
		_connect( i.addr, i.ssid );
		lounge = null;
		gameroom = i;
		radio.setPause( true );
		// Inside a game room, the bonus board is shown only for the "kr" language.
		bonus.setDisp( GameSetting.getSetting().isLanguage("kr") );
	}
	
	// 本当にサーバー上にroom待機状態で存在しているか調べてから接続する
	// 前いたstageから出る
	public void connectGameRoom( GameRoomInfo i, boolean testlogin ) throws AmpedException {
		if ( testlogin ) {
			try {
				_test(i.addr, i.ssid);
			} catch ( AmpedException ae ) {
				throw ae;
			} catch ( Exception e ) {
				// Any failure that is not an AmpedException is wrapped with error id -1, so
				// callers only see AmpedException.
				throw new AmpedException(-1, e);
			}
		}
		exitGameRoom();

		checkEquip();
		
		_connect( i.addr, i.ssid );
		lounge = null;
		gameroom = i;
		radio.setPause( true );
		bonus.setDisp( false );
	}

    
    void setShutter(int type)
    {
		// 0 prepares shutter 2, 1 prepares shutter 3, and any other value prepares shutter 0.
		if(type == 0)
			ShutterManager.getManager().prepare(2);
		else if(type == 1)
			ShutterManager.getManager().prepare(3);
		else
			ShutterManager.getManager().prepare(0);
    }

	public void connectLounge( LoungeInfo i,int link ) throws AmpedException {
		connectLounge(i,link,false);
	}
    
	public void connectLounge( LoungeInfo i,int link,boolean isMarketButton ) throws AmpedException
	{
		storeNavigation();
		
		// The market button and link -2 pass the link to exitGameRoom(int). All others use the
		// plain exit.
		if ( isMarketButton == true || link == -2 ) {
			exitGameRoom(link);
		} else {
			exitGameRoom();
		}

		updateServerTime();
        
		checkEquip();
		
        setChannelUpdateMask(3);
		_connect( i.addr, i.ssid );
		wmaplinkid = link;
		lounge = i;
		gameroom = null;
		radio.setPause( false );
		bonus.setDisp( true );
	}
	
	public int connectHomeLounge() throws Exception
	{
		return connectHomeLounge(false);
	}

	public int connectHomeLounge(boolean automatch) throws Exception
	{
		
		// Automatch first sends the same leave event (105) that showWorldMap sends.
		if ( automatch == true && stagecon != null)
		{	
			stagecon.sendToServer(
			BasicAmpedEvent.create(-1,
			105, 1));
		}
		// Without navigation data, the player goes to the world map and -1 is returned.
		if ( userdata.navi == null )
		{
			showWorldMap();
			ShutterManager.getManager().open();
			return -1;
		}
		
		// Only a lounge link returns its link id. Event links return -1. Links of other types fall
		// through to the lounge id check.
		if ( userdata.navi.linkid >= 0 )
		{
			WorldMapData.Link link = GameSetting.getSetting().worldmap.getLink(userdata.navi.linkid, userdata);
			if ( link != null)
			{
				if ( link.linktype == 0 )
				{
					connectLounge(getLounge(link.linkid),userdata.navi.linkid);
					return link.linkid;
				}else
				if ( link.linktype == 1 )
				{
					connectEvent(link.linkid);
					return -1;
				}
					
			}

		}
		
		if ( userdata.navi.loungeid != UserNavigation.MYROOM )
		{
			LoungeInfo i = getLounge((userdata.navi==null)?0:userdata.navi.loungeid);
			System.out.println( "connectHomeLounge... "+i +" "+i.addr+" "+i.ssid+" navi : "+userdata.navi);
						
			exitGameRoom();
			
			checkEquip();
			
			_connect( i.addr, i.ssid );
			lounge = i;
			gameroom = null;
			radio.setPause( false );
			bonus.setDisp( true );
		}else
		{
			// When already in the player's own my room (ssid equals useridhash), the player goes
			// to the world map instead of reconnecting.
			if ( gameroom != null && gameroom.ssid == userdata.info.useridhash )
			{
				showWorldMap();
				ShutterManager.getManager().open();
				
			}else
			{
				connectMyRoom( userdata.info.useridhash );
				
			}
		}
		return -1;
	}

	public void connectStreetFight( LoungeInfo i ) throws Exception
	{
		// The login test runs before the shutter closes, so a rejected entry leaves the screen as
		// it was.
		_test(i.addr, i.ssid);
		ShutterManager.getManager().prepare(8);
		ShutterManager.getManager().closeAndWait();
        
		exitGameRoom();
		checkEquip();
		setChannelUpdateMask(1);
		_connect( i.addr, i.ssid );
		lounge = i;
		gameroom = null;
		radio.setPause( true );
		bonus.setDisp( true );
	}
	public void connectUnitedFight( LoungeInfo i ) throws Exception
	{
		_test(i.addr, i.ssid);
		ShutterManager.getManager().prepare(3);
		ShutterManager.getManager().closeAndWait();
        
		exitGameRoom();
		checkEquip();
		setChannelUpdateMask(1);
		_connect( i.addr, i.ssid );
		lounge = i;
		gameroom = null;
		radio.setPause( true );
		bonus.setDisp( true );
		
		
	}
	
	public void connectMyRoom( int uid ) throws Exception
	{
		GameRoomInfo i = (GameRoomInfo)command("get_myroom",new Integer(uid));
		_test(i.addr, i.ssid);
		
		// The shutter is closed here only when exitGameRoom returns false.
		if ( !exitGameRoom() )
		{
		    ShutterManager.getManager().prepare(0);
			ShutterManager.getManager().closeAndWait();
		}
		
		checkEquip();
		
		setChannelUpdateMask(3);
		_connect( i.addr, i.ssid );
		lounge = null;
		gameroom = i;
		radio.setPause( false );
		bonus.setDisp( true );
	}
    
    //== Local server MyRoom 접속
	public void connectLocalMyRoom()
	{
		
        ShutterManager.getManager().prepare(0);
		ShutterManager.getManager().closeAndWait();
		
		setChannelUpdateMask(0); 					
		
		UserData ud = userdata;
		GameSetting set = GameSetting.getSetting();
		
		
		if ( set.navigation )
		{
			// In navigation mode, tutorial items go into the object returned by clone(), and
			// userdata itself is not passed to addItemsTo.
			ud = (UserData)userdata.clone();
			
			MyRoomTutorialData mrtd = set.getMyRoomTutorialData(0);
		
			if ( mrtd != null )
			{
				mrtd.addItemsTo( ud.items, 500, (byte)15, 0L);
			}
		}
		
		MyRoomData.WithUserData mrd = new MyRoomData.WithUserData();
		mrd.myroomdata = new MyRoomData();
		mrd.myroomdata.owneruid = ud.info.useridhash;
		mrd.userdata = ud;

		StageServer ss	= new StageServer( new StageClient() );
		ss.putUserData(ud.info.entryid,(UserData)ud.clone());
		ss.setupMyRoom(mrd);

		StageConnector.Local lcon	= new StageConnector.Local();
		lcon.updateUserData(ud);
		lcon.setContainerRect( 0,0, ((AmpedRootPanel)root).bnd.w,((AmpedRootPanel)root).bnd.h );
		lcon.setStageServer(ss);
		lcon.setLoginInfo(ud.info.entryid);
    	lcon.login();
        
		lounge = null;
		gameroom = null;
		synchronized(KWTManager.PAINT_LOCK)
		{
				 
			((AmpedRootPanel)getRootPanel()).exchangePanel(lcon.getContainer(),1);

			
			// A remote connector is kept in orgstagecon so it stays reachable while the local my
			// room is shown.
			if ( stagecon instanceof StageConnector.Remote )
			{
				StageConnector.Remote rc = (StageConnector.Remote)stagecon;
				orgstagecon = rc;
				lcon.orgstagecon = rc;
			}
			stagecon = lcon;

			
		}
	}
	
	
	
	
	
	public void connectGuildRoom( int gid) throws Exception
	{
		GameRoomInfo i = (GameRoomInfo)command("get_guildroom",new Integer(gid));
		_test(i.addr, i.ssid);
		
		exitGameRoom();
		checkEquip();
		ShutterManager.getManager().prepare(0);
		ShutterManager.getManager().closeAndWait();
		
		setChannelUpdateMask(3);
		_connect( i.addr, i.ssid );
		lounge = null;
		gameroom = i;
		radio.setPause( false );
		bonus.setDisp( true );
		updateUserData(command("get_guilddata",null));
	}
	
	public void connectArcade(int mode) throws AmpedException
	{
		lounge = null;
		gameroom = null;

		ArcadeScene c = new ArcadeScene();
		c.setContainerRect( 0,0, screenw, screenh );
	

		// Arcade runs only at connection state 1 or below. lounge and gameroom are already null
		// when the exception is thrown.
		if ( getConnectionState() <= 1 )
		{
			c.updateUserData(testuserdata);
			c.setArcadeScene(mode);
	        
	        synchronized(KWTManager.PAINT_LOCK)
			{
		        // The new panel goes in before login, and the old panel 0 is removed only after
		        // login returns. Both swaps happen under PAINT_LOCK.
		        root.exchangePanel( c.getContainer(), 1 );
			}
	        c.login();
	        synchronized(KWTManager.PAINT_LOCK)
			{
		        root.removePanel(0);
	        	stagecon = c;                
			}   
			radio.setPause( false );
			bonus.setDisp( false );			
		}else
		{
			System.out.println("オフラインモードだから無いはず");
			throw new IllegalStateException( "offline only" );
			
		}
		
	}

	public void setArcadeCahra(int idx)
	{
		if ( stagecon instanceof ArcadeScene )
		{
			((ArcadeScene)stagecon).setPlayerindex(idx);
		}
	
	}

	
	public int getPlayerindex()
	{

		if ( stagecon instanceof ArcadeScene )
		{
			return ((ArcadeScene)stagecon).getPlayerindex();
		}

		return 0;
	}

	
	public int[] getArcadeCahra()
	{
		if ( stagecon instanceof ArcadeScene )
		{
			return ((ArcadeScene)stagecon).getPlayerList();
		}

		return null;
	}

	public int getArcadeMode()
	{
		if ( stagecon instanceof ArcadeScene )
		{
			return ((ArcadeScene)stagecon).getMode();
		}
		return 0;
	}


		
	public void connectEvent( int eid )
	{
		connectEvent(eid,false);
	}
	
	
	public void connectEvent( int eid ,boolean isChallenge )
	{
		storeNavigation();
		
		// -3 marks a challenge exit for exitGameRoom(int).
		if( isChallenge == true )
			exitGameRoom(-3);
		else
			exitGameRoom( );
		lounge = null;
		gameroom = null;
        
		StageConnector.EventScene c = new StageConnector.EventScene();
		c.setContainerRect( 0,0, screenw, screenh );
		
		// Offline, the event uses testuserdata with login id -1.
		if ( getConnectionState() <= 1 )
		{
			c.updateUserData(testuserdata);
	    	c.setEventScene(eid);
	    	c.setLoginInfo(-1);
	    	
		}else
		{
			checkEquip();
			
			c.updateUserData(userdata);
	        c.setEventScene(eid);
	        c.setLoginInfo(entryid);
	        if( isChallenge == true )
	        	c.setEventFinishHandler( new ChallengeFinishedHandler() );
			setChannelUpdateMask(1);
				

		}
		synchronized(KWTManager.PAINT_LOCK)
		{
			root.exchangePanel( c.getContainer(), 1 );

		}
		c.login();
		synchronized(KWTManager.PAINT_LOCK)
		{
	        root.removePanel(0);
	    	stagecon = c;                
		}   
		
        radio.setPause( false );
        bonus.setDisp( true );

	}

	
	static class ChallengeFinishedHandler implements Runnable
	{
		int nextlounge = 0;
		public void run()
		{
			GetAmped2 ga = GetAmped2.getAmped2();
			// A nextlounge of -1 turns off the follow-up lounge connection. The default is lounge
			// 0.
			if ( ga != null && nextlounge != -1 )
			{
				try
				{
					LoungeInfo i = ga.getLounge(nextlounge);
					ga.connectLounge(i,0);
					ga.getStageConnector().getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );
					
				}catch (Exception ex)
				{
					// Any failure while moving on goes to the world map.
					ga.showWorldMap();
					
				}
				
				
			}
			
		}
	}
	
	//手動リプレイ
	public void connectPlayback( PlaybackRecord rec ) throws AmpedException
	{
		storeNavigation();
		// The shutter is only prepared here and is not closed.
		ShutterManager.getManager().prepare(2);
		exitGameRoom();
		lounge = null;
		gameroom = null;
        
		StageConnector.Playback c = new StageConnector.Playback();
		c.setContainerRect( 0,0, ((AmpedRootPanel)root).bnd.w,((AmpedRootPanel)root).bnd.h );
		
	    c.setPlayback(rec);
		c.setUserID(getUserInfo().useridhash);
	
		synchronized(KWTManager.PAINT_LOCK)
		{
			root.exchangePanel( c.getContainer(), 1 );
		}
		// The exit listener is attached before login, so an exit during playback returns the
		// player home.
		c.getContainer().addActionListener( new ExitRoomListener() );        
		c.login();
		
		synchronized(KWTManager.PAINT_LOCK)
		{
	        root.removePanel(0);
			stagecon = c;                
		}
	
		radio.setPause( false );
		bonus.setDisp( true );

	}	
			
	

	public LoungeInfo getLounge( int id )
	{
		// With no lounge list, null is returned, as it is for an unknown id.
		if ( loungelist == null ) return null;
	
		for ( int l = 0 ; l < loungelist.length ; l++ )
		{
			if ( loungelist[l].loungeid == id )
			{
				return loungelist[l];	
			}
		}
		return null;
	}
	
	public LoungeInfo[] getStreetfight( int id )
	{
		ArrayList matches = new ArrayList();
		
		for ( int l = 0 ; l < loungelist.length ; l++ )
		{
			if ( loungelist[l].loungeid == id )
			{
				matches.add(loungelist[l]);	
			}
		}

		// Every lounge that shares the id is returned, in list order. An empty array is returned
		// when none match.
		return (LoungeInfo[]) matches.toArray(new LoungeInfo[matches.size()]);
	}
	
	public void setLoungeList( LoungeInfo[] li )
	{
		loungelist = li;
	}
	
	
	
	void _test( String addr, int ssid ) throws Exception
	{
		_test( addr,ssid,true );
	
	}
	
	
	void _test( String addr, int ssid, boolean showerr ) throws Exception
	{
		try
		{
			StageConnector.Remote.testLogin( entryid, userdata.info.useridhash, addr, ssid, conengine);
		}catch ( AmpedException ae )
		{
			if ( showerr )
			{
				// Error dialogs appear only when showerr is true. The exception is rethrown either
				// way.
				AmpedDialog.showErrorDialog(null, ae, kwt); 
			}
			throw ae;
			
		}catch ( Exception e )
		{
			if ( showerr )
			{
				String s = "$error.roomenter.etc";
				if ( e instanceof AmpedException )
				{
					switch ( ((AmpedException)e).getErrorID() )
					{
					case 113:
						s = "$error.roomenter.fullmember";
						break;
					case 116:
						s = "$error.roomenter.gamerunning";
						break;
					}
				}
				AmpedDialog.showCautionDialog( s, e, kwt );
			}

			throw e;
			
		}
	}

	

}
