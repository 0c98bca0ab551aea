/*
 * Runs a standalone character action editor: it starts a local stage server and client on a stage
 * file and logs in through a local connector. Around the 3D stage view it lays out character
 * editing and NPC panels, a script panel, two previews and a key-frame bar. The root panel builds
 * everything in its constructor in a fixed order, because the connector and the player found on
 * the stage must exist before the panels that receive them. Motion names come from the
 * /action/anime resource directory and drive a shared frame model, which both the combo box and
 * the key-frame bar use to set the player's motion. Loading another stage clears the server's
 * models and binds the new player and a fresh NPC to the panels.
 */
package tool.action;

import ga2.data.NPCInfo;
import ga2.data.StyleData;
import ga2.gfx.AmpedScene;
import ga2.gfx.PlayerView;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.Stage;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.StagePlayerData;
import ga2.stage.StageServer;
import ga2.stage.StatusModifier;
import ga2.stage.event.PlayerScriptEvent;

import java.io.File;

import raldelin.data.MotionData;
import raldelin.data.ScriptModelData;
import raldelin.gfx.GLConstants;
import raldelin.gfx.KGLModel;
import raldelin.gfx.StaticModel;
import raldelin.io.Resource;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.event.ApplicationListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.PropertyManager;
import raldelin.util.ResourceManager;
import raldelin.util.SoundManager;

import tool.KWTApp;
import tool.motion.KeyFrameBar;
import tool.motion.KeyFrameMaster;

/**
 * <p>説明: キャラクタ共用のモデルデータの編集ツール</p>
 */

public class CharaActionEditor extends KWTApp implements GLConstants,ApplicationListener{

	RootPanel root;
	GameSetting gamesetting;

	StageConnector con;

	private BasicTextField log;

	private String host;

	/**
	 * Stage source passed to setupTestPlay. It is an Object so it can hold whatever -stage or a
	 * later stage load supplies. It is replaced by -stage, by each successful setupNewStage, and
	 * by the fallback model path when loading fails.
	 */
	private Object stagedata = "stage/streetfight/downtown.sd2";

	public static String GAME_CONF = "conf/game.conf";

	/**
	 * Capacity of motionname; addMotionName stores each distinct motion name found under
	 * /action/anime in the next free slot.
	 */
	public static final int MOTION_MAX = 200;

	static PropertyManager pr;

	private String[] motionname = new String[MOTION_MAX];

	/** npcシーンの時に最初に登録するNPCのID */
	private int npcid = 24;

	/**
	 * Echoes each argument with its index, then applies the flags in one pass and always returns
	 * true. -shadow is accepted and does nothing, -kxrres and -kxrgs set inherited flags, and
	 * -under12 sets a static flag on ScriptModelData. -npcid must be followed by an integer, or
	 * parseInt throws.
	 */
	protected boolean arguments(String[] args){
		for(int i=0;i<args.length;i+=1){
			System.out.println(i+" "+args[i]);
			if(args[i].equals("-shadow")){
			}else if(args[i].equals("-host") && i+1<args.length){
				// Value options read the next argument and skip it; a value option given last is
				// ignored.
				host = args[++i];
			}else if(args[i].equals("-stage") && i+1<args.length){
				stagedata = args[++i];
			}else if(args[i].equals("-kxrres")){
				kxrres = true;
			}else if(args[i].equals("-kxrgs")){
				kxrgs = true;
			}else if(args[i].equals("-under12")){
				ScriptModelData.changemodel = true;
			}else if(args[i].equals("-npcid") && i+1<args.length){
				npcid = Integer.parseInt(args[++i]);
			}
		}
		return true;
	}

	protected int getWidth(){ return 1024; }
	protected int getHeight(){ return 878; }
	protected String getTitle()	{ return "CharaActionEditor"; }
	protected boolean isResizable() { return true; }

	protected Container createRoot(){
		root = new RootPanel();
		kwtmanager.addApplicationListener(this);
		return root;
	}

	/**
	 * con is assigned while RootPanel is being constructed, so startProc relies on createRoot
	 * having run first.
	 */
	protected void startProc(){
		con.requestFocus();
	}

	public RootPanel getRootPanel(){
		return root;
	}

	public void performApplicationEvent(ApplicationEvent e){
		switch(e.getID()){
		default:
			return;
		}
	}

	/**
	 * Holds every widget together with the local server and client; updateLayout repositions the
	 * widgets from the current bounds once construction has finished.
	 */
	class RootPanel extends Container implements GLConstants,ActionListener{
		public PlayerFrameModel playerframemodel;
		public KeyFrameBar framebar;
		public ComboBox motiontype;

		private Container stagecnt;	//容器

		private ToolCharaScriptPanel scripts;
		private ToolCharaEditPanel charaedit;

		/**
		 * 周囲のNPCを選択するタブ
		 */
		private ToolCharaNPCPanel charanpc;

		private ToolCharaEditorMenuBar menu;
		private ToolCharaEditPreview preview;

		ToolCharaEditPreview npcview;

		/**
		 * Set true only at the very end of the constructor, so updateLayout ignores layout passes
		 * that arrive while fields are still null.
		 */
		private boolean	 isCreatePanel = false;

		private ToggleButton btn_edit;
		private ToggleButton btn_npc;

		StageServer server;
		StageClient client;

		private PlayerViewModel player;
		private PlayerModel npc;

		/**
		 * Number of filled slots in motionname; isSameMotion scans only this prefix.
		 */
		private int maxmotionnum = 0;

		TextFigure sceneobjects;
		RichTextFigure playerstatus;

		RootPanel(){
			setRect(0,0,CharaActionEditor.this.getWidth(),CharaActionEditor.this.getHeight());

			StaticModel.setDefaultModelRendererFactory(new AmpedScene.AmpedRendererFactory());

			gamesetting = GameSetting.getSetting();
			SoundManager.init();

			// With -host set the process exits with status 1 here, so only the local path goes on.
			// That path must run before con is used below, because conectServer assigns con.
			if(host==null){
				setUpStageData(stagedata.toString());
			}else{
				System.exit(1);
			}

			pr = PropertyManager.create("CharActionEditor");

			// The log echoes every message to standard output as well as showing it; it is
			// read-only and disabled, so it never takes input.
			log = new BasicTextField(){
				public void setText(String s){
					super.setText(s);
					System.out.println(s);
				}
			};
			log.setRect(0 ,CharaActionEditor.this.getHeight()-20,CharaActionEditor.this.getWidth(),20 );
			log.setEditable(false);
			log.setCursor(null);
			log.setEnabled(false);



			scripts = new ToolCharaScriptPanel(this);
			scripts.setLog(log);
			scripts.setProperty(pr);

			add(scripts);

			menu = new ToolCharaEditorMenuBar(pr, this, scripts);
			menu.setStagePath(stagedata);
			menu.setRect(0, 0, CharaActionEditor.this.getWidth(), CharaActionEditor.this.getHeight());

			menu.addActionListener(this);
			addKeyListener(menu);
			this.add(menu);
			this.scripts.setMenuBar(menu);

			// The stage view container comes from the connector; a press on it calls
			// setUpdatableStageCanvas(true), which makes the stage controllable and gives the
			// connector focus.
			stagecnt = con.getContainer();

			//ステージのデバッグ描画をONにする。
			con.getStageCanvas().drawDebug(true);

			add(stagecnt);

			stagecnt.addMouseListener(new MouseAdaptor(){
				public void mousePressed(MouseEvent e){
					setUpdatableStageCanvas(true);
				}
			});

			CheckboxGroup group = new CheckboxGroup();
			btn_edit = new ToggleButton("キャラクター編集",group);
			btn_edit.addActionListener(this);
			btn_edit.setSelected(true);
			add(btn_edit);

			btn_npc = new ToggleButton("NPC設定",group);
			btn_npc.addActionListener(this);
			add(btn_npc);

			// player was found by setUpStageData's scan of the stage models, so it is already set
			// when these panels receive it.
			charaedit = new ToolCharaEditPanel(this,false, con);
			charaedit.setLog(log);
			charaedit.setPropertyManager(pr);
			charaedit.setStagePlayerModel(player);
			charaedit.updatePlayerData();
			charaedit.updateParts();

			addKeyListener(charaedit.preview);
			addKeyListener(this);
			charaedit.addActionListener(this);
			add(charaedit);

			charanpc = new ToolCharaNPCPanel(this, server);
			// The first NPC is built from the NPC info for npcid, announced to clients, put in
			// slot 0 of the NPC panel and given group 0. The panel stays hidden until the NPC
			// toggle is chosen.
			npc = server.getStage().createPlayer(GameSetting.getSetting().getNPCInfo(npcid), null);
			server.notifyModelAdded(npc);
			charanpc.setNPCModel(0, (PlayerViewModel)npc);
			charanpc.initNPC();
			charanpc.setPlayerViewModel(player);
			charanpc.setPropertyManager(pr);
			charanpc.setVisible(false);
			npc.setGroup(0);
			add(charanpc);

			// Created after con is set, since the frame model's constructor reads con.getPlayer().
			playerframemodel = new PlayerFrameModel();
			framebar = new KeyFrameBar(playerframemodel);
			framebar.addActionListener(this);
			add(framebar);

			motiontype = new BasicComboBox();
			add(motiontype);


			Resource r = ResourceManager.getResource("/action/anime");


			if( r!=null && r.isDirectory()){
				Resource[] lst = r.getList();
				for( int i=0;i<lst.length;i+=1 ){
					if(!lst[i].isDirectory()){
						// The display name drops the first two characters and the extension, so a
						// file "abrun.mtn" is listed as "run". The name must contain a dot after
						// its second character. Files that differ only in those first two
						// characters share one entry.
						String name = lst[i].getName().substring(2,lst[i].getName().lastIndexOf("."));
						if(!isSameMotion(name)){
							motiontype.addItem( name );
							addMotionName(name);
						}
					}
				}
			}

			motiontype.addItemListener(this);


			preview = new ToolCharaEditPreview(true);
			preview.setPreviewModel(player);
			preview.getKGLScriptModel().setModel(player.getScriptModel().getModel());
			add( preview );

			// The second preview shows NPC slot 0 and stays hidden until NPC mode is selected.
			npcview = new ToolCharaEditPreview(true);
			npcview.setPreviewModel(charanpc.npcmodel[0]);
			npcview.getKGLScriptModel().setModel(charanpc.npcmodel[0].getScriptModel().getModel());
			add( npcview );
			npcview.setVisible(false);

			charaedit.setRect(8,516,640,288);	// フレームの高さ
			con.setContainerRect(8,28, 640,480);	// フレームの高さ
			scripts.setRect(656,28,252,74+ CharaActionEditor.this.getHeight()-370+18);

			add(log);

			charaedit.initPartsData();

			sceneobjects = new TextFigure();
			sceneobjects.setAlignment(2);
			addFigure(sceneobjects);
			sceneobjects.setTextStyle(new TextStyle("gothic", null, new KWTColor(0, 0, 0)), null);

			playerstatus = new RichTextFigure();
			playerstatus.setTextStyle(new TextStyle("gothic", null, new KWTColor(0, 0, 0)));
			addFigure(playerstatus);
			isCreatePanel = true;
		}


		/**
		 * Positions are derived from the panel bounds. At 1024x878 the stage view is 640 wide
		 * (1024-384) and 475 high (878-403). The edit and NPC panels share one rectangle starting
		 * 342 pixels above the bottom, so only one of them is shown at a time.
		 */
		public void updateLayout(){
			if(isCreatePanel){
				menu.setRect(0,0,  bnd.w,20);
				log.setRect(0 ,bnd.h-20,bnd.w,20 );


				charaedit.setRect(8,bnd.h-342,bnd.w-16,288);	// フレームの高さ
				charanpc.setRect(8,bnd.h-342,bnd.w-16,288);	// フレームの高さ
				con.setContainerRect(8,28, bnd.w-384,bnd.h-403);
				sceneobjects.setRect(bnd.w - 460, 32, 80, 16);
				playerstatus.setRect(20, 100, bnd.w - 400, 16);
				scripts.setRect(bnd.w-368,28,360, 74+ bnd.h-370+18);

				framebar.setRect( 8,bnd.h-47, bnd.w-138, 20);
				motiontype.setRect(bnd.w-128,bnd.h-46, 120, 18);

				btn_edit.setRect(8, bnd.h-368, 150, 28);
				btn_npc.setRect(158, bnd.h-368, 150, 28);

				// At width 1024 the offset term is 1024-580+243+8 = 695, so the preview sits at x
				// = 8+695 = 703 with width 1024-695-16 = 313.
				preview.setRect(((ToolCharaEditPanel)charaedit).bnd.x +bnd.w-580+243+8,  ((ToolCharaEditPanel)charaedit).bnd.y,bnd.w-(bnd.w-580+243+8)-16,258);
				npcview.setRect(((ToolCharaEditPanel)charaedit).bnd.x +bnd.w-560+243+8,((ToolCharaEditPanel)charaedit).bnd.y+10, bnd.w-(bnd.w-555+243+8)-16,245);
			}
		}

		public void updateFrame(){
			if(preview != null){
				preview.updateStage();
			}
			super.updateFrame();
		}


		/**
		 * Refreshes the stage, then rebuilds two texts: the scene model count, and the player's
		 * stats, abilities and status modifiers as one rich text with "#/" between entries. Only
		 * after that does it fill the background and paint the children. A null modifier array is
		 * shown as 0 entries.
		 */
		public void paint(KWTGraphics g){
			con.updateStage();

			sceneobjects.setText(String.format("SCENE OBJ:%3d", client.scene.countModels()));

			StagePlayerData psd = player.getStagePlayData();

			StringBuilder s = new StringBuilder(bufsize);
			s.append(String.format("MAXHP:%4d#/MAXMP:%4d#/#/STR:%3d#/TEC:%3d#/SPD:%3d#/JMP:%3d#/DEF:%3d#/#/",
								   psd.MAXHP, psd.MAXMP,
								   psd.STR, psd.TEC, psd.SPD, psd.JMP, psd.DEF));
			s.append(String.format("ABILITY: %2d#/", psd.abilitynum));
			for (int i = 0; i < psd.abilitynum; i++) {
				s.append(psd.ability[i]);
				s.append("#/");
			}
			StatusModifier[] mod = player.getStatusModifiers();
			s.append(String.format("#/MODIFIER: %2d#/", mod != null ? mod.length : 0));
			if (mod != null) {
				for (int i = 0; i < mod.length; i++) {
					s.append(mod[i]);
					s.append("#/");
				}
			}

			playerstatus.setText(s.toString());
			// Keeps the last text length so the next builder is sized to fit it.
			bufsize = s.length();

			g.setFill( 0.2901961f,0.2901961f,0.2901961f,1f);
			g.fillRect(0,0,bnd.w,bnd.h,0);

			super.paint(g);
		}
		private int bufsize = 150;

		/**
		 * Places the player on the stage again and sends it a script event; keyPressed binds this
		 * to ESC.
		 */
		private void resetPlayerPos() {
			server.getStage().placePlayer(player);
			player.sendEvent(PlayerScriptEvent.create(player, 55));
		}

		public void setUpdatableStageCanvas(boolean b){
			con.getStage().setControllable(b);
			con.requestFocus();
		}

		public void selectStagePreview(){
			stagecnt.setVisible(true);
		}

		public void selectCharaPreview(){
		}


		private void setWindowSize(int w, int h) {
		}

		/**
		 * Holding the paint lock keeps painting from seeing a half-built stage. The first call
		 * creates the client and server, connects, and takes the first PlayerViewModel on the
		 * stage as player. Later calls go to setupNewStage, which reuses both.
		 */
		public void setUpStageData(String path){
			synchronized(KWTManager.PAINT_LOCK){
				if(client == null && server == null){
					client = new StageClient();
					server = new StageServer(client);

					conectServer(server, path);

					// 最初に見つかったプレイヤーを使う
					Stage stage = server.getStage();
					for (int i = 0; i < stage.getModelNum() ; i++) {
						AmpedModel model = stage.getModel(i);
						if (model instanceof PlayerViewModel) {
							player = (PlayerViewModel) model;
							break;
						}
					}
				}else{
					setupNewStage(path);
				}
			}
		}

		/**
		 * Loads the stage and logs in through a local connector. If anything in that throws, a
		 * fresh scene is installed and the fallback model is loaded the same way; there is no
		 * second catch, so a failure in the fallback propagates. con is replaced only at the end.
		 */
		public void conectServer(StageServer stageServer, Object data) {
			StageConnector.Local lcon;
			try{
				stageServer.setupTestPlay(data);
				lcon = new StageConnector.Local();
				lcon.setStageServer(stageServer);
				lcon.setLoginInfo(19213);
				lcon.login(true);
				System.out.println("Server Conect");
			}catch(Exception e){
				e.printStackTrace();
				client.scene = new AmpedScene();
				stagedata = "test/mdl/hako.kmd";
				stageServer.setupTestPlay(stagedata);

				lcon = new StageConnector.Local();
				lcon.setStageServer(stageServer);
				lcon.setLoginInfo(19213);
				lcon.login(true);
				System.out.println("デフォルト test/mdl/hako.kmd 使用");
			}

			con = lcon;
		}

		/**
		 * Empties the server stage and the client scene before loading. stagedata changes only on
		 * a successful load or to the fallback path. The connector then reprocesses setup, the
		 * player it reports is bound to every panel, and a new NPC from getDefaultNPCInfo fills
		 * NPC slot 0.
		 */
		private void setupNewStage(Object data) {
			removeAllModel();
			client.scene.clear();

			try {
				server.setupTestPlay(data);//ステージ設定
				stagedata = data;
				System.out.println("SetStage: " + data.toString());
			}
			catch (Exception e) {
				e.printStackTrace();

				client.scene = new AmpedScene();
				stagedata = "test/mdl/hako.kmd";
				server.setupTestPlay(stagedata);
				System.out.println("読み込み失敗　デフォルト test/mdl/hoko.kmd 使用");
			}

			/* プレイヤーを取得 */
			con.processStageSetup(null);
			setPlayer(con.getPlayer());

			npc = server.getStage().createPlayer(getDefaultNPCInfo(), null);
			server.notifyModelAdded(npc);
			charanpc.setNPCModel(0, (PlayerViewModel)npc);
			charanpc.initNPC();

		}

		public NPCInfo getDefaultNPCInfo() {
			return GameSetting.getSetting().getNPCInfo(npcid);
		}

		/**
		 * The count is read once and each pass removes the model at index 0, relying on removal to
		 * shift the rest down; 3 models take three removals of index 0.
		 */
		public void removeAllModel(){
			Stage stage = server.getStage();
			int count = stage.getModelNum();
			int id=0;
			for(int i=0; i<count; i++){
				AmpedModel model = stage.modelAt(id);
				stage.removeModel(model);
			}
		}


		public PlayerViewModel getStagePlayerViewModel(){
			return con.getPlayer();
		}




		public ToolCharaScriptPanel getScriptPanel() {
			return scripts;
		}

		public ToolCharaEditPreview getPreview() {
			return preview;
		}

		/**
		 * Binds the new player to the edit panel, script panel, preview and frame model, so later
		 * motion changes apply to this player.
		 */
		public void setPlayer(PlayerViewModel p) {
			player = p;
			player.sendVanish(false);						// 消えるという命令を一応消しておく
			charaedit.setStagePlayerModel(p);
			charaedit.updatePlayerData();
			charaedit.updateParts();
			scripts.setModel(p);
			preview.getKGLScriptModel().setModel(p.getScriptModel().getModel());
			playerframemodel.playerviewmodel = p;
		}

		/**
		 * An edit panel event, unless kxrgs is set, resyncs the item, accessory and effect
		 * resources under the paint lock and reloads settings from GAME_CONF; in every case it
		 * then refreshes gamesetting and the panel data. A frame bar event reapplies the motion
		 * and previews the single current frame, passing it as both start and end. The toggle
		 * buttons swap the edit and NPC panels together with their previews.
		 */
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();

			if(src == charaedit){
				if(!kxrgs){
					synchronized(KWTManager.PAINT_LOCK){
						ResourceManager.getResource("/item").sync(5);
						ResourceManager.getResource("/accs").sync(5);
						ResourceManager.getResource("/efx").sync(5);
					}
					GameSetting.initSetting(new File(GAME_CONF));
				}
				gamesetting = GameSetting.getSetting();
				charaedit.initData();
			}else if(src == framebar ){
				playerframemodel.updateMotion();
				preview.setPreviewAnimetion(framebar.getFrame(), framebar.getFrame(),  5.0f, false);
			}else if(src == btn_edit){
				charaedit.setVisible(true);
				charanpc.setVisible(false);
				preview.setVisible(true);
				npcview.setVisible(false);
			}else if(src == btn_npc){
				charaedit.setVisible(false);
				charanpc.setVisible(true);
				preview.setVisible(false);
				npcview.setVisible(true);
			}
		}

		/**
		 * Choosing a motion name stores it in the frame model and applies it to the player at
		 * once.
		 */
		public void itemStateChanged(ItemEvent e){
			Object src = e.getSource();

			if(src==motiontype){
				playerframemodel.setMotion((String)e.getItem());
				playerframemodel.updateMotion();
			}

		}

		/**
		 * Linear scan over the filled names; listing stops duplicates that come from different
		 * file prefixes.
		 */
		private boolean isSameMotion(String m){
			for(int i = 0; i < maxmotionnum; i++){
				if(motionname[i].equals(m)){
					return true;
				}
			}
			return false;
		}

		private void addMotionName(String m){
			motionname[maxmotionnum] = m;
			maxmotionnum ++;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Every key is consumed below, including ones with no action here.
			int key = e.getKeyCode();
			switch (key) {
			case 123:	// F12
				setWindowSize(800, 600);
				break;
			case 27:	// ESC
				resetPlayerPos();
				break;
			case 82:	// R
				scripts.runScript();
				break;
			case 112:	// F1
				charanpc.swapNPCs();
				break;
			default:
			}
			e.consume();
		}

		@Override
		public void mousePressed(MouseEvent e){
			Object src = e.getSource();
			if(src==stagecnt){
				stagecnt.requestFocus();
			}
		}
	}


	/**
	 * Feeds the key-frame bar: it answers which times are keys of the chosen motion and applies
	 * that motion to the player.
	 */
	class PlayerFrameModel implements KeyFrameMaster{
		PlayerViewModel playerviewmodel;
		String type;

		PlayerFrameModel(){
			// The player is read here from the connector; setPlayer replaces it on a new stage.
			playerviewmodel = con.getPlayer();
			type = "base";
		}

		/**
		 * Reports whether time t is a key frame of the current motion on the player's body build.
		 * A model that is not a PlayerView, a missing build or motion, or t outside 0..lasttime
		 * gives false. frameidx maps a time to a frame index, and t counts as a key only when that
		 * frame's own time equals t. With frametime {0,10,20} and frameidx[15] = 1, hasKey(15) is
		 * false, while hasKey(10) is true when frameidx[10] = 1.
		 */
		public boolean hasKey(int t){
			KGLModel kgl = playerviewmodel.getScriptModel().getModel();
			PlayerView pv = null;
			if(kgl instanceof PlayerView){
				pv = (PlayerView)kgl;
				StyleData.Build build = pv.getBodyBuild();
				if(build == null) return false;
				MotionData md = build.getMotion(type);
				if(md == null) return false;
				if(t<0 || t>md.lasttime){
					return false;
				}
				if(md.frametime[md.frameidx[t]] == t){
					return true;
				}else{
					return false;
				}
			}
			return false;
		}

		/**
		 * Only stores the name; updateMotion must follow to apply it to the player.
		 */
		public void setMotion(String type){
			this.type = type;
		}

		public void updateMotion(){
			playerviewmodel.setMotion(type);
		}

	}

}
