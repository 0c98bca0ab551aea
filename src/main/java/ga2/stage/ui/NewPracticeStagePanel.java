/*
 * Runs the practice-stage overlay: it edits a private copy of the player's user data, shows
 * accessory skills, saved outfit stocks, the practice NPC set list and per-player input-history
 * panels. The constructor clones the connector's user data, loads the layout and wires its
 * buttons, then init() registers existing players and builds the stock handler. Each outfit or
 * skill change goes the same way: edit ui, push it through con.updateUserData, re-clone ui from
 * the connector, and send event 110 to the server. Amped events are queued in events and only
 * drained for the history panels on the next updateFrame. The static usenpcid list is shared
 * between headInsert, the NPC set list and NpcSelectWindow.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SkinManager;
import ga2.client.ui.GuardianInfoPanel;
import ga2.data.ETCItem;
import ga2.data.NPCInfo;
import ga2.data.PlayerSkinCipherData;
import ga2.data.SkillData;
import ga2.data.StyleData;
import ga2.data.TechData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserPracticeData;
import ga2.data.UserShortcuts;
import ga2.data.WeaponData;
import ga2.data.net.ChatMessage;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.TechStatePanel;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.ItemViewModel;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.PlayerAttackHitEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerScriptEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Place;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * Practice-stage panel that is both the action listener for its buttons and, through the accessory
 * skill icons it registers on, the mouse listener that toggles individual accessory skills.
 */
public class NewPracticeStagePanel extends StagePanel
{
	/**
	 * Shows the local player's tech state; it is reset in updateFrame after an event 111 for the
	 * local player and re-initialised when user data is replaced.
	 */
	TechStatePanel techstate;

	ContainerData playertab;
	/**
	 * One SmallTab per registered player; a tab removes itself from this list in disappear().
	 */
	ArrayList smalltabs = new ArrayList();

	KWTStruct srt;
	Container exitmenu;
	Container resetBtn;
	Container maxVolBtn;
	Component historyChk;
	Component accsSkillChk;
	Container c_revivalinfo;

	Container putnpcinfo;
	boolean showputnpcinfo;

	NPCSetList npcSetList;
	AccsSkillPanel accsSkillPanel;
	CharaStockHandler equip;
	/**
	 * Item id looked up in the shop list (kind 10) to decide saleSlot; SlotHandler and
	 * CharaStockHandler use the same value in their own local variables.
	 */
	private static final int equipslotitem_id = 48; 
	/**
	 * True when the shop list holds the slot item, which adds one extra selectable stock page
	 * beyond those owned.
	 */
	private boolean saleSlot;
	/**
	 * Layout mode chosen by checkNewSlot: 0 single stock page, 1 pages picked from the l_slot
	 * combo box, 2 pages picked through SlotHandler with a sliding marker.
	 */
	private int newSlot;
	/**
	 * Number of owned equip slots as read by checkNewSlot.
	 */
	int equipslot;

	/**
	 * Skin item id to its loaded PlayerSkinCipherData, filled in init and read by setSkinedID.
	 */
	Inttable skinmap = new Inttable();

	PartsSelectHandler partsselectpanel;
	UserData ud; // 一時的に内部的に持ってる。 コネクタ側とは直接やりとりしない。
	/**
	 * Working copy of the user info; after each push to the connector it is replaced by a fresh
	 * clone of the connector's info.
	 */
	UserInfo ui;
	UserShortcuts us;
	UserPracticeData upd;
	/**
	 * Snapshot taken at construction and in updateUserData; the exit button writes it back so
	 * practice edits are dropped.
	 */
	UserInfo backupUserInfo;
	/**
	 * Accessory item whose potential and tune-up skills feed AccsSkillPanel and setSkillEquip; may
	 * be null when no accessory item is found.
	 */
	UserItems.Item selectaccs;

	/**
	 * Stage time at init; putnpcinfo is shown once the stage time has moved 1500 past it.
	 */
	long starttime;

	/**
	 * Set by event 111 for the local player and cleared at the end of the next updateFrame, so the
	 * tech panel is reset exactly once per such event.
	 */
	boolean userInfoUpdated;

	boolean captool;

	/**
	 * One on/off flag per accessory skill slot: three tune-up slots, preceded by the potential
	 * slot at index 0 when accs_potential is set.
	 */
	boolean[] skillon;
	/**
	 * Static NPC id list: default NPCs first, then usable practice NPCs; headInsert reorders it in
	 * place.
	 */
	static int[] usenpcid;

	boolean isshowrevivalinfo = false;

	/**
	 * Skills of the last accessory chosen in the parts list: [potential, pow, tune0, tune1, tune2]
	 * with accs_potential, else [tune0, tune1, tune2].
	 */
	short[] accsskill;

	//装備中のアイテムのチェック
	long oldequip;

	/**
	 * Milliseconds of server time the combo counter stays visible after its last update.
	 */
	static final int SHOW_COMBO_TIME = 7000;
	/**
	 * Panel 0 is left-aligned with 16 history entries; panels 1 to 3 are right-aligned with 6.
	 */
	static final int MAX_HIS_PANEL_NUM = 4;
	
	public NewPracticeStagePanel( StageConnector c, float cw, float ch, boolean _captool )
	{
		super(c);

		// Server time is refreshed only when the client singleton exists.
		if( GetAmped2.getAmped2() != null ) {
			GetAmped2.getAmped2().updateServerTime();
		}
		
		// The connector's data is cloned so every edit stays local until pushed with
		// con.updateUserData.
		ud = (UserData)con.getUserData().clone();
		ui = ud.info;
		us = ud.shortcuts;
		// Parameter 12 of the item list is read as practice data; later code checks upd for null
		// and falls back to the default NPC settings.
		upd = (UserPracticeData)ud.items.getParam( 12 );
		backupUserInfo = ui.clone();
		// Accessory items are kind 5; the equipped one is looked up by ui.accs.
		selectaccs = ud.items.getItem( 5, ui.accs );		
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_practice3.kwt");
		setStruct( srt );

		this.setRect( 0, 0, cw, ch );
		captool = _captool;

		playertab = (ContainerData)KWTManager.getLibrary().getPanel("playertab_l2");

		GameSetting gs = GameSetting.getSetting();
		
		//ステージを下に敷くっす
			
		placeStageCanvas( con.getStageCanvas() );

		techstate = (TechStatePanel)findNamedComponent("tech",this);
		
		c_revivalinfo = (Container)findNamedComponent("c_revivalinfo",this);

		exitmenu = (Container)findNamedComponent( "exit", this );
		exitmenu.addActionListener( this );
		resetBtn = (Container)findNamedComponent( "reset", this );
		resetBtn.addActionListener( this );
		maxVolBtn = (Container)findNamedComponent( "maxvol", this );
		maxVolBtn.addActionListener( this );
		historyChk = findNamedComponent( "historyChk", this );
		historyChk.addActionListener( this );
		accsSkillChk = findNamedComponent( "accsskillChk", this );
		accsSkillChk.addActionListener( this );
		// The accessory skill toggle is hidden unless the training_skilllist setting is on.
		if( !gs.training_skilllist ) accsSkillChk.setVisible( false );

		putnpcinfo = (Container)findNamedComponent( "putnpcinfo", this );
		// The NPC placement hint is hidden unless the language is "kr".
		if( !gs.isLanguage( "kr" ) ) putnpcinfo.setVisible( false );

		// パーツセレクト設定
		partsselectpanel = new PartsSelectHandler();
		partsselectpanel.setContainer( this );

		// ステージチャットログ
		stagechat = new StageChatLog( this );

		// Only created here; its setContainer runs in init after checkNewSlot because it branches
		// on newSlot.
		equip = new CharaStockHandler();
		
		resetBtn.setHelpValue( gs.getLocalText("$training.help.reset") );
		maxVolBtn.setHelpValue( gs.getLocalText("$training.help.maxvol") );
		historyChk.setHelpValue( gs.getLocalText("$training.help.history") );
		accsSkillChk.setHelpValue( gs.getLocalText("$training.help.accsskill") );
		exitmenu.setHelpValue( gs.getLocalText("$training.help.exit") );

		// Three tune-up flags, plus one for the potential skill: 3 without accs_potential, 4 with
		// it. Each starts on.
		skillon = new boolean[ 3 + (gs.accs_potential?1:0) ];
		for( int i = 0; i < skillon.length; i++ ){
			skillon[i] = true;
		}

		//履歴パネル
		InitHistoryPanel();
		
		FluidSetting fs = FluidSetting.getSetting();
		// getIndex returns a negative value when the item is not on sale, so saleSlot is false
		// then.
		saleSlot = fs.shop.getIndex( 10, equipslotitem_id, 0 ) >= 0;
		// Records the starting style, accessory and weapon so checkEquip only reacts to later
		// changes.
		setEquip();
		
        // Runs last because it reads ud, upd, partsselectpanel, equip and the layout found above.
        init();
	}
	
    // パーティ用キャラクタースロット
	void checkNewSlot()
	{
		// With no sale and at most one owned slot the single-page layout (0) is used, otherwise
		// the paged combo layout (1); layout 2 is chosen only for one specific useridhash value,
		// which also sets script argument 0 to 1.
		equipslot = ud.items.getEquipSlot();
		if( !saleSlot && equipslot <= 1 ){
			newSlot = 0;
		}
		else {
			newSlot = 1;
		}
		if( newSlot == 1 && ui.useridhash == 113416 ) {
			// スロットアイテム所有数分のみ使用可
			newSlot = 2;
			setScriptArgument( 0, new Integer( 1 ) );
		}
	}

	//------------------------------------------------------------------------------
	
	protected void finishContainerData()
	{
		// Moves to frame 0 and runs one frame update before the child lookups below, which search
		// named components in this container.
		skipFrameTo( 0 );	//画面上に表示しなくする
		super.updateFrame();

		// Both helpers look up named children of this panel, so they are built here once the
		// container data exists and before the base class finishes.
		npcSetList = new NPCSetList(this);
		accsSkillPanel = new AccsSkillPanel(this);

		super.finishContainerData();
		
	}

	public void updateFrame()
	{
		// Order each frame: tech state, revival hint, NPC hint, history panels, base update, then
		// the stock marker glide.
		PlayerViewModel player = con.getPlayer();
		if( player != null ) {
			// The reset must come before update so the panel is rebuilt from the player's new info
			// first.
			if( userInfoUpdated ) {
				techstate.reset( player, true );
			}
			techstate.update( player );
		}

		// Latches once the local player is dead; the flag keeps the hint from being restarted
		// every frame.
		if( !isshowrevivalinfo && con.getPlayer() != null && con.getPlayer().isDead() ){
			isshowrevivalinfo = true;
			c_revivalinfo.skipFrameTo( 1 );
		}

		// Shown once, 1500 stage time units after init.
		if( !showputnpcinfo && con.getStage().getTime() - starttime >= 1500 ){
			putnpcinfo.performMethod("show");
			showputnpcinfo = true;
		}

		// 履歴パネル
		updateHistoryPanels();

		// Cleared after all consumers so an event 111 arriving mid-frame is seen on the next
		// frame.
		userInfoUpdated = false;

		super.updateFrame ();
		
		// The marker glide below only applies to layout 2, and only while a stock cell is
		// selected.
		if( newSlot != 2 ) return;

		if( equip.sel == -1 ) return;
		// Each cell is 60 wide with a -2 offset: cell 3 gives -2 + 3*60 = 178.
		float tx = -2 + equip.sel() * 60.0f;
		if( tx == c_select.p.x ) return;

		// The first time the marker appears it jumps straight to the target instead of gliding.
		if( !c_select.isVisible() ){
			c_select.setVisible( true );
			c_select.p.x = tx;
		}
		// Halves the remaining distance each frame and snaps when closer than 0.1: from 0 to 178
		// it goes 89, 133.5, 155.75 and so on.
		float ofs = tx - c_select.p.x;
		if( Math.abs(ofs) < 0.1f ){
			c_select.p.x = tx;
		}
		else {
			c_select.p.x += ofs * 0.5f;
		}
		c_select.updateMatrix();
	}
	public UserInfo getUserInfo(){ return ui; }

	//------------------------------------------------------------------------------

	public void updateUserData( UserData ud )
	{
		// Swaps the data and rebuilds the widgets while holding KWTManager.PAINT_LOCK, the same
		// lock the other update paths in this class take.
		synchronized( KWTManager.PAINT_LOCK ) {
		
			this.ud = (UserData)ud.clone();
			ui = this.ud.info;
			// The backup is refreshed too, so exiting after this restores the newly received data.
			backupUserInfo = ui.clone();
			
			partsselectpanel.setUserData( this.ud );
			partsselectpanel.updateItems();

			techstate.init( con.getPlayer() );
			accsSkillPanel.setSkill();
			//反映
			con.getPlayer().setUserInfo( backupUserInfo, this.ud.items, false );
		}
	}

	//------------------------------------------------------------------------------
	
	void init()
	{
		// Baseline for the delayed putnpcinfo display in updateFrame.
		starttime = con.getStage().getTime();

		usenpcid = getUseNpcList( upd );
		
		//すきん
		UserItems.Item[] si = ud.items.getList( 9 );
		SkinManager sm = SkinManager.getManager();
		for( int l = 0; l < si.length; l++ ){
			Object o = sm.loadAndLock( si[l].id );
			if( o instanceof PlayerSkinCipherData ) skinmap.put( si[l].id, o );
		}

		partsselectpanel.setUserData( ud );
		partsselectpanel.updateItems();
		
		//プレイヤーの登録
		
		int num = stage.getModelNum();
		// Players already on the stage get tabs here; later ones arrive through event 70 in
		// processAmpedEvent.
		for ( int l=0; l<num; ++l )
		{
			AmpedModel m = stage.modelAt(l);
			if ( m instanceof PlayerViewModel )
			{
				addPlayer( (PlayerViewModel)m);
			}
		}
		techstate.init( con.getPlayer() );
		accsSkillPanel.setSkill();

		// newSlot must be known before equip.setContainer, which chooses cells and controls by it;
		// a nonzero value also selects the matching layout frame.
		checkNewSlot();
		if( newSlot > 0 ) skipFrameTo( newSlot );
		equip.setContainer( this );
		// Cleans the saved stocks and highlights the one matching the current outfit.
		equip.updateStocks();
	}
	
	//------------------------------------------------------------------------------
	
	void addPlayer( PlayerViewModel m )
	{
		// In capture-tool mode no player tabs are shown.
		if( captool ) return;
			
		SmallTab tab = new SmallTab();
		tab.setPlayer( m );
		add( tab );

		smalltabs.add( tab );
	}

	SmallTab getSmallTab( int srcid )
	{
		// Linear search by model id; returns null when no tab belongs to srcid.
		for( Iterator i = smalltabs.iterator(); i.hasNext(); ){
			SmallTab t = (SmallTab)i.next();
			if( t.player != null && t.player.getID() == srcid ) return t;
		}
		return null;
	}

	public TechStatePanel getTechStatePanel(){ return techstate; }

	protected void processAmpedEvent( int pid, AmpedEvent e )
	{
		// 履歴パネル
		events.add( e );
		
		if( e.srcid >= 0 ){
			SmallTab t = getSmallTab( e.srcid );
			if( t != null ) t.processAmpedEvent( e );
		}
		
		// The local player's events go to the tech panel, except 111, which instead sets
		// userInfoUpdated for a full reset.
		if( e.srcid == con.getPlayer().getID() && e.id != 111 )
			techstate.processAmpedEvent( e );
		
		switch( e.id ){
		case 70:
			{
				AmpedModel m = stage.getModel( e.srcid );
				// Event 70 adds a tab for the model named by srcid when it is a player.
				if( m instanceof PlayerViewModel ) addPlayer( (PlayerViewModel)m );
			}
			break;
		case 111:
			if( e.srcid == con.getPlayer().getID() ) userInfoUpdated = true;
			break;
		case 40:
		case 41:
		case 128:
		case 176:
			// Events 40, 41, 128 and 176 trigger the equipment check, which does nothing unless
			// style, accessory or weapon changed.
			checkEquip();
			break;
		}
		super.processAmpedEvent( pid, e );
	}

	public void actionPerformed( ActionEvent e )
	{
		Object src = e.getSource();
		if( src == exitmenu ){
			// Plays the click sound and waits for the button's blink before leaving.
			playSound( 1029 );
			exitmenu.performMethodAndWait( "blink" );

			// Restores the backup in both the connector and the player model so practice edits are
			// discarded before exiting.
			con.updateUserData( backupUserInfo );
			con.getPlayer().setUserInfo( backupUserInfo, con.getUserData().items, false );
			
			ActionEvent ae;
			// Event-scene connectors get the "exitPractice" command, others "exit"; both are
			// posted to the connector's container.
			if( con instanceof StageConnector.EventScene ) ae = new ActionEvent( 33024, e.getModifiers(), "exitPractice" );	//イベントシーンだったら専用
			else ae = new ActionEvent( 33024, e.getModifiers(), "exit" );
			ae.setSource( con.getContainer() );
			con.getContainer().postEvent( ae );
		}
		else if( src == resetBtn ){
			// Hides the revival hint if it is showing, then raises player script event 55.
			if( c_revivalinfo.getFrame() == 1 )
			{
				c_revivalinfo.skipFrameTo( 0 );
			}

			con.getPlayer().sendEvent( PlayerScriptEvent.create( con.getPlayer(), 55 ) );	//テストスクリプトイベントを発生させるっす
		}
		else if( src == maxVolBtn ){
			// The max-volume button sends event 150 for the local player to the server.
			con.sendToServer( BasicAmpedEvent.create( con.getPlayer().getID(), 150 ) );
		}
		else if( src == historyChk ){
			// The checkbox state decides; the hidden state is also kept so panels added later
			// start hidden.
			if( ((Selectable)historyChk).isSelected() ){
				showHistoryPanel();
			}
			else {
				hideHistoryPanel();
				
			}
		}
		else if( src == accsSkillChk ){
			if( ((Selectable)accsSkillChk).isSelected() ){
				accsSkillPanel.setVisible( true );
			}
			else {
				accsSkillPanel.setVisible( false );
			}
		}
		else if( src == equip.l_slot ){
			// Combo entries at or past the owned slot count exist only when saleSlot adds one;
			// picking one shows the intro popup and falls back to page 0. Example: equipslot 2
			// with saleSlot lists 3 pages, and picking the third (index 2) is refused.
			int equipslot = ud.items.getEquipSlot();
			int sid = equip.l_slot.getSelectedIndex();
			if( sid >= equipslot ){
				GameSetting gs = GameSetting.getSetting();
				AmpedPopupWindow.smallInfoPopup( gs.getLocalText( "$menu.playerequip.help.introduction" ), equip.l_slot, 1 );
				sid = 0;
				equip.l_slot.setSelectedIndex( sid );
			}
			equip.updateEquip( sid );
		}
	}

	//------------------------------------------------------------------------------

	//装備チェック　これ絶対消すなよ
	private void checkEquip() {
		// Nothing is sent unless style, accessory or weapon differ from the last recorded values.
		if( !isEquipChange() ) return;
		
		GetAmped2 amped = GetAmped2.getAmped2();
		try
		{
			// Packs the same 16-bit fields as setEquip and asks the client command "check_equip";
			// a Boolean false result shuts the client down, other results are ignored and
			// exceptions are printed.
			Object o = amped.command(
				"check_equip",
					new Long( (long)(ui.style & 0xffff)
					| ((long)(ui.accs & 0xffff) << 16)
					| ((long)(ui.weapon & 0xffff) << 32 ) )
			);
			// 一致しない場合
			if( o instanceof Boolean && !((Boolean)o).booleanValue() ){
				amped.enforceShutdownClient();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// The baseline moves to the current equipment, so the next check only fires on a further
		// change.
		setEquip();
	}

	//------------------------------------------------------------------------------

	//装備チェック　これ絶対消すなよ
	private void setEquip() {
		// Packs style, accessory and weapon masked to 16 bits at shifts 0, 16 and 32: style 3,
		// accs 5, weapon 7 gives 0x0000000700050003.
		oldequip = (long)(ui.style&0xffff) | ((long)(ui.accs&0xffff) << 16) | ((long)(ui.weapon&0xffff) << 32 );
	}

	//------------------------------------------------------------------------------

	//装備を変更したかチェック
	private boolean isEquipChange() {
		// Unpacks with unsigned shifts and the same masks, then compares each field with the
		// current ui.
		int style = (int)(oldequip & 0xffff);
		int accs = (int)((oldequip>>>16) & 0xffff);
		int weapon = (int)((oldequip>>>32) & 0xffff);

		if( style == ui.style &&
			accs == ui.accs &&
			weapon == ui.weapon ) return false;
		
		return true;
	}

	//------------------------------------------------------------------------------

	public void receivedPartyTell( ChatMessage msg )
	{
		// Only remote connectors show party chat; the message goes to the first history panel
		// whose entry id matches the speaker, and always into the stage chat log.
		if( con instanceof StageConnector.Remote ){
			for( int i = 0; i < historyPanel.length; i++ ){
				if( historyPanel[i] != null &&
						historyPanel[i].playerEID == msg.speaker ){
					historyPanel[i].showChat( msg );
					break;
				}
			}
			stagechat.addMessage( msg );
		}
	}

	//------------------------------------------------------------------------------

	int getWeaponNum()
	{
		int wpnum;

		// Weapon 0 means the style's default weapon, whose maxstock is used; otherwise the owned
		// count of that weapon item (kind 7), or 0 when it is not owned.
		if( ui.weapon == 0 ){
			int wpid = GameSetting.getSetting().getStyle( ui.style ).defweapon;
			WeaponData wd = (WeaponData)GameSetting.getSetting().getWeapon( wpid );
			wpnum = wd.maxstock;
		}
		else {
			UserItems.Item uii = ud.items.getItem( 7, ui.weapon );
			wpnum = uii == null ? 0 : (int)uii.num;
		}
		return wpnum;
	}
	
	//------------------------------------------------------------------------------

	// 選択されたnpcを既定npcの直後に移す
	public static void headInsert( int index ){
		// Moves the entry at index to the first position after the default NPCs, shifting the ones
		// between right by one. With 2 defaults, [d0,d1,a,b,c] and index 4 gives [d0,d1,c,a,b].
		if( index <= 0 || usenpcid == null ) return;
		int[] defnpc = GameSetting.getSetting().getPractice().defnpc;
		int n = usenpcid[index];
		for( int i = index; i > defnpc.length; i-- ){
			int _n = usenpcid[i-1];
			usenpcid[i] = _n;
		}
		usenpcid[defnpc.length] = n;
	}

	// --- Accs Skill select ---
	class AccsSkillPanel extends MouseAdaptor
	{
		Container cnt;
		IconLabel[] skills;	//0が装飾、その後、頭光、体光、足光
		int skn;

		AccsSkillPanel( Container parentCnt ){
			// Both layouts start hidden; with accs_potential the five-icon "accsskill_p" container
			// is used instead of the four-icon one.
			skn = 4;
			GameSetting gs = GameSetting.getSetting();
			Container c = (Container)findNamedComponent("accsskill",parentCnt);
			c.setVisible(false);
			cnt = c;
			c = (Container)findNamedComponent("accsskill_p",parentCnt);
			c.setVisible(false);
			if( gs.accs_potential ){
				cnt = c;
				skn = 5;
			}

			skills = new IconLabel[skn];
			for( int l = 0; l < skn; l++ ){
				skills[l] = new IconLabel();
				skills[l].setContainer( (Container)findNamedComponent("skill"+l,cnt) );
				// Clicks are routed to the outer panel, whose mousePressed toggles the skill.
				skills[l].cnt.addMouseListener( parentCnt );
			}
		}
		void setSkill()
		{
			GameSetting gs = GameSetting.getSetting();
			// Entry 0 is the accessory's active skill for the current style, or an empty SkillData
			// with no accessory; then the potential skill (with accs_potential) and the three
			// tune-ups follow, each replaced by an empty SkillData when not found.
			ArrayList a = new ArrayList();
			if( ui.accs != 0 ) a.add( gs.getAccs(ui.accs).getActiveSkill(ui.style) );
			else		   a.add( new SkillData() );
			if( selectaccs != null ){
				for( int i = (gs.accs_potential ? -1:0); i < 3; i++ ){
					SkillData sd;
					if( i < 0 ) sd = gs.getSkill( selectaccs.getPotentialSkill() );
					else sd = gs.getSkill( selectaccs.getTuneUp( i ) );
					if( sd == null ) sd = new SkillData();
					a.add( sd );
				}
			}

			// Icons beyond the collected skills are reset: with no selectaccs only icon 0 is
			// filled and the others are cleared.
			int num = Math.min(skn,a.size());
			for( int l = 0; l < num; l++ ){
				skills[l].set( ui, (SkillData)a.get(l), l );
			}
			for( int l = num; l < skn; l++ ){
				skills[l].reset();
			}
		}
		void setVisible( boolean visible ){ cnt.setVisible( visible ); }
		Container getContainer(){return cnt;}

		/**
		 * One skill icon plus label inside a named container; the icon figure is created here and
		 * inserted behind the other figures.
		 */
		class IconLabel
		{
			Container cnt;
			TextFigure label;
			ImageFigure icon;

			int skilllevel;			
			
			void setContainer( Container c ){
				cnt = c;
				label = (TextFigure)findNamedFigure("label",c);
				icon = new ImageFigure();
				icon.setBlend( 1 );
				cnt.insertFigure( icon, 0 );
				// Moves the control position 16 to the right, past the inserted icon.
				cnt.setControlPosOffset( 16, 0 );
			}
			public void set( UserInfo ui, SkillData sd, int idx )
			{
				int sid = ui.style;
				GameSetting gs = GameSetting.getSetting();
				// Index 0 is the accessory's own skill, drawn in orange with the accessory icon;
				// the others use a level icon and level colour.
				boolean accs = idx == 0;
				StyleData style = gs.getStyle(sid);
				int stylelv = style.getLevel( ud.rec.getStyleExp(style.group) );
				
				if( sd != null ){
					
					skilllevel = sd.skilllevel;
					KWTColor c = new KWTColor( accs ? 0xff6600ff : 0x99ffffff );
					String name = sd.name;

					// 装飾スキルパワーアップ
					if( sd.skilllevel == -1 ){
						name += " Lv" + ui.skill0_pow;
					}
					label.setText( name );
					if( gs.accs_potential ) label.reduceStrWidth( 0.9f );
					label.setColor( c );
					if( accs ){
						icon.setImageName( "e:skill_accs" );
						icon.setColor( new KWTColor( 0xffffffff ) );
						icon.setRect( 0, -1, 20, 18 );
					}
					else {
						// Level icons are named "skilllv" plus level + 1, so level 0 uses
						// "skilllv1".
						icon.setImageName( "skilllv"+(sd.skilllevel+1) );
						icon.setRect( 0, 0, 16, 16 );
						// Icon index idx maps to skillon index idx-1, since skillon has no entry
						// for the accessory's own skill.
						setSkillColor( idx-1 );
					}
					icon.setup( srt.getLibrary() );

					// A skill above the current style level shows frame 1 with a shortage hint;
					// mousePressed ignores icons on frame 1.
					if( sd.skilllevel > stylelv ){
						cnt.skipFrameTo( 1.0f );
						cnt.setHelpValue( GameSetting.getSetting().getLocalText("$menu.playerequip.help.stylelvshortages") );
					}
					else {
						cnt.skipFrameTo( 0 );
						cnt.setHelpValue( sd );
					}
				
					cnt.setCursor( KWTManager.getLibrary().getCursor( "finger" ) );
					cnt.repaint();					
				}
				else {
					reset();
				}
			} //set()

			public void setSkillColor( int idx ){
				// The icon always takes the level colour; the label turns dark grey when that
				// skill is switched off.
				KWTColor col = new KWTColor( SkillData.getLevelColor(skilllevel) );
				icon.setColor( col );

				if( !skillon[idx] ){
					setSkillOffColor();
				}
				else label.setColor( col );
			}
			public void setSkillOffColor(){
				label.setColor( new KWTColor( 0x333333ff ) );
			}
			/**
			 * Clears the label text; mousePressed and isControllerTarget treat an empty label as
			 * an icon with no skill.
			 */
			void reset(){
				label.setText("");
				icon.setTexture( null );
				cnt.setHelpValue( null );
				cnt.setCursor( null );
				cnt.skipFrameTo( 0 );
			}
		} //IconLabel

	} //AccsSkillPanel

	public void mousePressed( MouseEvent e )
	{
		Object src = e.getSource();
		
		// Must match AccsSkillPanel.skn: 5 icons with accs_potential, else 4.
		int skn = 4;
		if( GameSetting.getSetting().accs_potential ) skn = 5;
		
		// Starts at 1 so the accessory's own skill cannot be toggled; only icons with a skill and
		// not on the level-shortage frame respond.
		for( int l=1; l<skn; ++l ){
			if( src == accsSkillPanel.skills[l].cnt &&
			    !accsSkillPanel.skills[l].label.getText().equals("") &&
			     accsSkillPanel.skills[l].cnt.getFrame() != 1 )
			{
				// Turning a skill off clears its ui field and shows frame 2; turning it on
				// restores it from selectaccs and shows frame 0.
				if( skillon[l-1] ) {
					skillon[l-1] = false;
					setSkillEquip( l-1, true );
					accsSkillPanel.skills[l].cnt.skipFrameTo( 2 );
				}
				else
				{
					skillon[l-1] = true;
					setSkillEquip( l-1, false );
					accsSkillPanel.skills[l].cnt.skipFrameTo( 0 );	
				}
			}
		}
	}
	
	void setSkillEquip( int skillidx, boolean bfrskillon )
	{
		// With accs_potential, skill index 0 is the potential slot (skill0 and its power) and
		// indices 1 to 3 map to skill1 to skill3; without it, indices 0 to 2 map to skill1 to
		// skill3. Example with potential: index 2 restores skill2 from tune-up 1.
		int ofs = GameSetting.getSetting().accs_potential ? 1:0;
		if( bfrskillon ){
			if( ofs != 0 && skillidx == 0 ) {
				ui.skill0 = 0x0000;
				ui.skill0_pow = 0;
			}
			if( skillidx - ofs == 0 ) ui.skill1 = 0x0000;
			if( skillidx - ofs == 1 ) ui.skill2 = 0x0000;
			if( skillidx - ofs == 2 ) ui.skill3 = 0x0000;
		}
		else if( selectaccs != null ){
			// Restoring needs the accessory item; with selectaccs null only the push below
			// happens.
			if( ofs !=0 && skillidx == 0 ){
				ui.skill0 = (short)selectaccs.getPotentialSkill();
				ui.skill0_pow = (byte)selectaccs.getPotentialSkillPow();
			}
			switch( skillidx - ofs){
				case 0:
					ui.skill1 = (short)selectaccs.getTuneUp(skillidx - ofs );
					break;
				case 1:
					ui.skill2 = (short)selectaccs.getTuneUp(skillidx - ofs);
					break;
				case 2:
					ui.skill3 = (short)selectaccs.getTuneUp(skillidx - ofs);
					break;
			}
		}
		// Pushes the edited info, re-clones it from the connector so ui matches what was stored,
		// and sends event 110 to the server.
		synchronized( KWTManager.PAINT_LOCK ) {
			con.updateUserData( ui );
			ui = con.getUserData().info.clone();
			con.sendToServer( BasicAmpedEvent.create( con.getPlayer().getID(), 110, ui ) );
		}
	}

	//------------------------------------------------------------------------------

	class SmallTab extends PlayerSmallTab
	{
		/**
		 * Tabs draw on the connector's stage canvas.
		 */
		protected StageCanvas getStageCanvas(){ return con.getStageCanvas(); }
		/**
		 * Removes itself from smalltabs so getSmallTab stops finding it.
		 */
		public void disappear(){ smalltabs.remove(this); super.disappear(); }
	}

	//------------------------------------------------------------------------------

	void partsSelect( UserItems.Item i )
	{
		// The previous style and accessory decide whether the skill panel must be rebuilt after
		// the change.
		int prevStyle = ui.style;
		int prevAccs = ui.accs;

		// A null item changes nothing but the current info is still pushed and stored.
		if( i != null ) _partsChange( i, ui );
		
		// A style change recomputes stylelv from the style group's experience and refreshes
		// skills, since the accessory's active skill depends on the style.
		if( prevStyle != ui.style ){
			StyleData sd = GameSetting.getSetting().getStyle(ui.style);
			if( sd != null ) ui.stylelv = sd.getLevel( ud.rec.getStyleExp(sd.group) );
			accsSkillPanel.setSkill();
		}
		else if( prevAccs != ui.accs ){
			accsSkillPanel.setSkill();
		}

		// Push, re-clone and notify the server as the other update paths do.
		con.updateUserData( ui );
		ui = con.getUserData().info.clone();
		
		con.sendToServer( BasicAmpedEvent.create( con.getPlayer().getID(), 110, ui ) );

		// The new outfit is written into the currently selected stock.
		equip.storeStock();
	}

	private void setSkinedID( UserInfo ui, int sid ){
		// Skin id 0 clears build; any other id takes the skin data loaded in init.
		if( sid != 0 ){ 
			ui.setPlayerSkinData( (PlayerSkinCipherData)skinmap.get(sid) );
		}
		else {
			ui.build = 0;
		}
	}
	
	private void _partsChange( UserItems.Item i, UserInfo ui )
	{
		// Item id -1 is stored as 0.
		int iid = i.id == -1 ? 0 : i.id;
		boolean changestyle = false;
		
		// The item kind selects the ui field to set: 0 style, 1 head, 2 face, 3 body, 4 deco, 5
		// accessory, 7 weapon, 9 skin, 16 voice.
		switch( i.kind ){
		// A style change reapplies the current skin and later runs changeStyle.
		case 0: ui.style = (short)iid; setSkinedID( ui, ui.skin ); changestyle = true; break;
		case 1: ui.head = (short)iid; break;
		case 2: ui.face = (short)iid; break;
		case 3: ui.body = (short)iid; break;
		case 4: ui.deco = (short)iid; break;
		case 7: ui.weapon = (short)iid; break;
		case 5:
			{
				selectaccs = i;
				ui.accs = (short)iid;
				GameSetting gs = GameSetting.getSetting();
				if( gs.accs_potential ){
					// The accessory's skills are copied into accsskill and then into the skill
					// fields; ofs 2 skips potential and power in the array.
					accsskill = new short[]{
							(short)i.getPotentialSkill(),(short)i.getPotentialSkillPow(),
							(short)i.getTuneUp( 0 ),
							(short)i.getTuneUp( 1 ),
							(short)i.getTuneUp( 2 ) };
				}
				else {
					accsskill = new short[]{
							(short)i.getTuneUp( 0 ),
							(short)i.getTuneUp( 1 ),
							(short)i.getTuneUp( 2 ) };
				}

				int ofs = 0;
				if( gs.accs_potential ){
					ui.skill0 = accsskill[0];
					ui.skill0_pow = (byte)accsskill[1];
					ofs = 2;
				}
				ui.skill1 = accsskill[0+ofs];
				ui.skill2 = accsskill[1+ofs];
				ui.skill3 = accsskill[2+ofs];

				//スキルを持っているものだけOnにする
				ofs/=2;
				for( int n = 0; n < skillon.length; n++ ){
					if( ofs != 0 && n == 0 ){
						skillon[n] = i.getPotentialSkill() != 0;
					}
					else skillon[n] = i.getTuneUp( n - ofs ) != 0;
				}
			}
			break;
		case 9:
			ui.skin = iid;
			setSkinedID( ui, iid );
			changestyle = true;
			break;
		case 16: ui.voice = iid; break;
		}
		// Runs only after an accessory change, once accsskill has been filled.
		if( i.kind == 5 && accsskill != null ){
			resetNotHavingEquip( ui );
		}
		// Runs after style or skin changes with the owned items.
		if( changestyle ) ui.changeStyle( ui.style, ud.items );
	}

	void resetNotHavingEquip( UserInfo ui )
	{
		
		// Saves the skill fields, writes the accessory's skills in for the check, lets
		// ui.resetNotHavingEquip work on the owned items, then puts the saved skill fields back;
		// the skill fields end as they were on entry while other fields keep its changes.
		GameSetting gs = GameSetting.getSetting();
		short[] skill;
		if( gs.accs_potential ) skill = new short[]{ ui.skill0,ui.skill0_pow, ui.skill1,ui.skill2,ui.skill3 };
		else skill = new short[]{ ui.skill1,ui.skill2,ui.skill3 };
		//仮の装飾とアクセのスキルを表示している。プレビューのため。
		int ofs = 0;
		if( gs.accs_potential ){
			ui.skill0 = accsskill[0];
			ui.skill0_pow = (byte)accsskill[1]; 
			ofs = 2;
		}
		ui.skill1 = accsskill[0+ofs];
		ui.skill2 = accsskill[1+ofs];	
		ui.skill3 = accsskill[2+ofs];

		ui.resetNotHavingEquip( ud.items );

		//持っていないスロットのスキルを元に戻す
		if( gs.accs_potential ){
			ui.skill0 = skill[0];
			ui.skill0_pow = (byte)skill[1];
		}
		ui.skill1 = skill[0+ofs];
		ui.skill2 = skill[1+ofs];
		ui.skill3 = skill[2+ofs];
		
	}
	
	class PartsSelectHandler extends ga2.client.ui.PartsSelectHandler
	{
		/**
		 * Binds the parts list to this panel.
		 */
		final void setContainer( Container c )
		{ setContainer( c, false, 1020 ); }
		public void actionPerformed( ActionEvent e )
		{
			String cmd = e.getActionCommand();
			// Only "select" commands are handled; the chosen item comes as the event argument and
			// is applied under PAINT_LOCK.
			if( "select".equals( cmd ) ){
				synchronized( KWTManager.PAINT_LOCK ) {
					partsSelect( (UserItems.Item)e.getArgument() );
				}
			}
		}
	}

	//------------------------------------------------------------------------------

	class NPCSetList extends MouseAdaptor
	{
		/**
		 * Button 0 toggles between set and clear; buttons 1 to 7 each hold one NPC.
		 */
		Container[] set;
		long blockTime;
		int[] npcid;
		
		public NPCSetList( Container cnt )
		{
			// Slot npcid[i-1] belongs to button i; -1 means empty.
			npcid = new int[ 7 ];
			for( int i = 0; i < npcid.length; i++ ){
				npcid[i] = -1;
			}
			
			set = new Container[ 8 ];
			GameSetting gs = GameSetting.getSetting();
			for( int i = 0; i < set.length; i++ ){
				set[i] = (Container)findNamedComponent( "npc_"+i, cnt );
				TextFigure num = (TextFigure)findNamedFigure( "num", set[i] );
				if( i == 0 ){
					num.setText( gs.getLocalText("$training.label.set") );
					set[i].setHelpValue( gs.getLocalText("$training.help.npcset") );
				}
				else {
					num.setText( ""+i );
					set[i].setHelpValue( gs.getLocalText("$training.help.nonpc") );
				}
				set[i].setCursor( KWTManager.getLibrary().getCursor( "finger" ) );
				set[i].addMouseListener( this );
			}
			// Buttons past the allowed NPC count are hidden: with a count of 3, buttons 4 to 7 are
			// hidden.
			int min = getNpcAppearNum();
			for( int i = min+1; i < set.length; i++){
				Container unUseSet = (Container)findNamedComponent( "npc_"+ i , cnt );
				unUseSet.setVisible( false );
			}
		}
		
		public void mousePressed( MouseEvent e )
		{
			Object src = e.getSource();
			int i = indexOf( src );
			
			// The button is disabled while the press is handled and re-enabled after; select has
			// already toggled its label or frame.
			if( select( i ) && set[i].isEnabled() )
			{
				set[i].setEnabled( false );
				playSound( 1029 );
				// select(0) has just flipped the label, so it now reading "clear" means "set" was
				// pressed: the chosen NPCs are sent. Otherwise clear was pressed and null is sent.
				if( i == 0 ){
					if( isNpcClear() ){
						GameSetting gs = GameSetting.getSetting();
						// For "kr", an empty set gets the first default NPC in slot 1, whose
						// button is toggled to match.
						if( gs.isLanguage("kr") && isNpcEmpty() ){
							//セットが中身が何も無いときは0番にデフォルトのNPCを入れる
							int[] defnpc = gs.getPractice().defnpc;
							if( defnpc != null && defnpc.length > 0 ){
								npcid[0] = defnpc[0];
								select( 1 );
								set[1].setHelpValue( gs.getLocalText("$training.help.npc", gs.getNPCInfo( npcid[0] ).name) );
							}
						}
						changeNPCSet( npcid );
					}
					else changeNPCSet( null );
				}
				else {
					int idx = i -1;
					GameSetting gs = GameSetting.getSetting();
					// An empty slot opens the selection window; a -1 result means cancel and puts
					// the button back to frame 0. A filled slot is emptied.
					if( npcid[idx] == -1 ){
						npcid[idx] = showNpcSelect();
						if( npcid[idx] == -1 ){
							//選ばれなかったら
							set[i].skipFrameTo( 0 );
							set[i].setHelpValue( gs.getLocalText("$training.help.nonpc") );
						}
						else {
							set[i].setHelpValue( gs.getLocalText("$training.help.npc", gs.getNPCInfo( npcid[idx] ).name) );
						}
					}
					else {
						npcid[idx] = -1;
						set[i].setHelpValue( gs.getLocalText("$training.help.nonpc") );
					}
				}
				set[i].setEnabled( true );
			}
		}
		private boolean isNpcEmpty(){
			for( int i = 0; i < npcid.length; i++ ){
				if( npcid[i] != -1 ) return false;
			}
			return true;
		}
		public void mouseEntered( MouseEvent e )
		{
			Object src = e.getSource();
			int i = indexOf( src );
			// Selected buttons (frame 1) keep their frame; others show hover frame 2 and fall back
			// to 0 on exit.
			if( set[i].getFrame() == 1 ) return;
			playSound( 1003 );
			set[i].skipFrameTo( 2 );
		}	
		public void mouseExited( MouseEvent e )
		{
			Object src = e.getSource();
			int i = indexOf( src );
			if( set[i].getFrame() == 1 ) return;
			set[i].skipFrameTo( 0 );
		}

		public boolean isNpcClear(){
			TextFigure num = (TextFigure)findNamedFigure( "num", set[0] );
			// The set/clear state lives only in button 0's label text.
			return GameSetting.getSetting().getLocalText("$training.label.clear").equals( num.getText() );
		}
		
		private boolean select( int s )
		{ 
			// Button 0 flips its label and help; other buttons toggle between frames 0 and 1. It
			// returns true in every case.
			if( s == 0 ) {
				TextFigure num = (TextFigure)findNamedFigure( "num", set[s] );
				GameSetting gs = GameSetting.getSetting();
				if( isNpcClear() ){
					num.setText( gs.getLocalText("$training.label.set") );
					set[s].setHelpValue( gs.getLocalText("$training.help.npcset") );
				}
				else {
					num.setText( gs.getLocalText("$training.label.clear") );
					set[s].setHelpValue( gs.getLocalText("$training.help.npcclear") );
				}
			}
			else set[s].skipFrameTo( set[s].getFrame() == 1 ? 0:1 );
			return true;
		}
		
		private int indexOf( Object src )
		{
			if( src == null ) return -1;
			for( int l = 0; l < set.length; l++ ){
				if( set[l] ==src ) return l;
			}
			return -1;
		}

		private void changeNPCSet( int[] _npcid ){

			// Modifies the given array in place: NPCs whose use limit time is 0 are dropped and
			// their buttons reset.
			for( int i = 0; upd != null && _npcid != null  && i < _npcid.length; i++ )
			{  
				//使用期限を過ぎたguardianを選択状態をやめる。
				if( _npcid[i] != -1 ){
					float limit = upd.getUseLimitTime( _npcid[i] );
					if( limit == 0.0f ){
						_npcid[i] = -1;
						set[i+1].skipFrameTo(0);
						set[i+1].setHelpValue( null );
					}
				}
			}
			//npcの選択状況をサーバーに送る。
			con.sendToServer( MatchingEvent.create_4( con.getPlayer().getID(), 90, getNpcList( _npcid ) ) );
			// Set one second past the current server time.
			blockTime = ServerTime.getTime() + 1000;
		}

		private int getNpcListIndex( int id )
		{
			// Returns the position of id in usenpcid, or -1.
			for( int i = 0; i < usenpcid.length; i++ ){
				if( usenpcid[i] == id ) return i;
			}
			return -1;
		}

		// 選択されているnpcidのリスト
		private int[] getNpcList( int[] _npcid )
		{
			// Keeps only non-empty slots in order: [5,-1,9,-1,...] gives [5,9]; no slots or null
			// gives null.
			if( _npcid == null ) return null;
			ArrayList a = new ArrayList();
			for( int i = 0; i < _npcid.length; i++ ){
				if( _npcid[i] !=-1 ){
					a.add( _npcid[i] );
				}
			}
			if( a.size() == 0 ) return null;
			int[] list = new int[a.size()];
			for( int i = 0; i < list.length; i++ ){
				list[i] = ((Integer)a.get(i)).intValue();
			}
			return list;
		}
	}

	public short getNpcAppearNum(){
		// Without practice data the default NPC count from the settings is used.
		if( upd == null ) return GameSetting.getSetting().getPractice().defnpcnum;
		return upd.getNpcAppearNum();
	}
	public static int[] getUseNpcList( UserPracticeData upd )
	{
		// npcのリスト
		
		ArrayList a = new ArrayList();
		// Default NPCs come first, then each practice NPC that is not excluded and still has
		// usable time; their order follows the Inttable iterator.
		int[] npc = GameSetting.getSetting().getPractice().defnpc;
		for( int i = 0; i < npc.length; i++ ) a.add( npc[i] );
		if( upd != null && upd.npcid != null ) {
			Inttable.Iterator itr = upd.npcid.iterator();
			while( itr.next() ){
				if( itr.value() != null ) {
					int npcid = ((Number)itr.value()).intValue();
					if( GameSetting.getSetting().getPractice().isExcludeNpc( npcid ) ||
						upd.getNpcUsableTime( npcid ) == 0 ) continue;
					a.add( npcid );	
				}
			}
		}
		int[] list = new int[a.size()];
		for( int i = 0; i < list.length; i++ ){
			list[i] = ((Integer)a.get(i)).intValue();
		}
		return list;
	}

	//------------------------------------------------------------------------------
	//--				History Panel begin
	//------------------------------------------------------------------------------
	private InputHistoryPanel[] historyPanel = new InputHistoryPanel[ MAX_HIS_PANEL_NUM ];
	/**
	 * Model id to history panel index; entries are added in addHistoryPanel and removed on event
	 * 71.
	 */
	private HashMap hisPanelMap = new HashMap( 5, 1 );	//model.getID():historyIndex
	/**
	 * Last known HP per model id; damage is the drop from this value, so it is updated after each
	 * damage event.
	 */
	private HashMap hp = new HashMap( 5, 1 );		//model.getID():HP

	ArrayList events = new ArrayList();		//アンプドイベントを蓄えておく
	private boolean hisVisible = true;		//非表示にした場合、新たに加わったプレイヤー用パネルのスタート時の表示/非表示(名前同じ)
	/**
	 * Previous hit count for the combo display; hideCombo resets it to 0.
	 */
	int beforhits;
	/**
	 * Sliding selection marker for layout 2, found in updateStocks.
	 */
	private Container c_select;
	/**
	 * Hover marker over a stock cell in layout 2.
	 */
	private Container c_enter;
	
	private void InitHistoryPanel()
	{

		int num = stage.getModelNum();
		for( int l = 0; l < num; l++ ){
			AmpedModel m = stage.modelAt(l);
			if( m instanceof PlayerViewModel ) {
				PlayerModel playerModel = ( PlayerModel )m;
				// Only models with NPC id -1 get panels; the HP of every player model is recorded.
				if( playerModel.getNPCID() == -1 ) //Guardianじゃない場合
				{
					addHistoryPanel( (PlayerViewModel)m );
				}
				hp.put( playerModel.getID(), playerModel.HP );
			}
		}
	}

	private void addHistoryPanel( PlayerViewModel model )
	{
		// A model already shown keeps its panel; otherwise the first free index is used and
		// nothing is added when all four are taken.
		for( int i = 0; i < MAX_HIS_PANEL_NUM; i++ ){
			if( historyPanel[i] != null && historyPanel[i].playerID == model.getID() ) return;
		}
		int index;
		for( index = 0; index < MAX_HIS_PANEL_NUM; index++ ){
			if( historyPanel[index] == null ) break;
		}

		if( index == MAX_HIS_PANEL_NUM ) {
			return;
		}
		else if( index == 0 ) {
			// Index 0 is left-aligned with 16 entries, others right-aligned with 6.
			historyPanel[index] = new InputHistoryPanel( model, 16, InputHistoryPanel.LEFT );
		}
		else {
			historyPanel[index] = new InputHistoryPanel( model, 6, InputHistoryPanel.RIGHT );
		}

		Container panel = historyPanel[index].getContainer();

		// Inserted at the accessory skill container's position in the child list.
		insert( panel, accsSkillPanel.getContainer().getEntry() );

		// Each index has a placeholder component "input_history_N" whose first motion parameter
		// gives the position.
		Place pos = (Place)findComponent( "input_history_"+index ).getEntry().motion.getParam(0);
		panel.setPosition( pos.x, pos.y );


		// New panels follow the current history checkbox state.
		if( !hisVisible ) historyPanel[index].hide();

		hisPanelMap.put( model.getID(), index );

	}

	private void removeHistoryPanel( int id )
	{

		// Only the panel is removed here; the map entry is dropped by the caller.
		Integer index = (Integer)hisPanelMap.get( id );
		if( index != null ){
			remove( historyPanel[index.intValue()].getContainer() );
			historyPanel[index.intValue()] = null;
		}
	}

	private void updateHistoryPanels()
	{
		// The queued events are handled first so panels update with this frame's data.
		for( Iterator i = events.iterator(); i.hasNext(); )
		{
			processAmpedEventHisPane( (AmpedEvent)i.next() );
		}
		events.clear();
		
		for( int i = 0; i < MAX_HIS_PANEL_NUM; i++ ){
			if( historyPanel[i] != null ) historyPanel[i].updateFrame();
		}
	}
	
	protected void processAmpedEventHisPane( AmpedEvent e )
	{

		Integer index;
		switch( e.id )
		{
			case 40:
			case 41:
			case 176:
				// Tech events label the history of the panel mapped to the source player, if any.
				index = (Integer)hisPanelMap.get( e.srcid );	//履歴表示する子がいる親か確認する
				if( index != null ){
					historyPanel[index.intValue()].setTechName( e );
				}
				break;

			case 42:
			case 166:

				// The attacker may be a projectile item; then the panel of its parent model is
				// credited.
				index = (Integer)hisPanelMap.get( ((PlayerAttackedEvent)e).attacker );

				if( index == null )
				{
					AmpedModel attacker = stage.getModel( ((PlayerAttackedEvent)e).attacker );		//弾の場合

					if( attacker instanceof ItemViewModel )
					{
						index = (Integer)hisPanelMap.get( ((ItemViewModel)attacker).parentid );	//親フェイスと結びついてるか
					}
				}
				if( index != null ){

					historyPanel[index.intValue()].setDamage( e );
				}
				// HP is updated after setDamage so the drop is measured from the earlier value.
				AmpedModel model = stage.getModel( e.srcid );
				if( model instanceof PlayerViewModel )
				{
					hp.put( e.srcid, ((PlayerViewModel)model).HP );
				}
				break;

			case 45:
			case 46:
				model = stage.getModel( e.srcid );

				if( model instanceof PlayerViewModel )
				{
					// Hit events feed only panel 0's combo counter, and only when the source model
					// is panel 0's player.
					if( historyPanel[0].playerID == ((PlayerViewModel)model).getID() )
						setHitsDamage( ((PlayerAttackHitEvent)e).hits, historyPanel[0].givedamagesval );
				}

				break;

			case 51:
				model = stage.getModel( e.srcid );

				if( model instanceof PlayerViewModel )
				{
					// Hold damage is credited to the panel of the model recorded as the attacker.
					AmpedModel attacker = ((PlayerViewModel)model).attackedModel;

					if( attacker instanceof PlayerViewModel )
					{
						index = (Integer)hisPanelMap.get( ((PlayerViewModel)attacker).getID() );

						if( index != null ){
							historyPanel[index.intValue()].setHoldDamage( e );
						}
					}
					hp.put( e.srcid, ((PlayerViewModel)model).HP );	//体力を更新しておく
				}
				break;


			case 70:
				model = stage.getModel( e.srcid );

				if( model instanceof PlayerViewModel )
				{
					PlayerModel playerModel = ( PlayerModel )model;
					if( playerModel.getNPCID() == -1 ) //Guardianじゃない場合
					{
						// Non-NPC players get a panel; every player's HP is recorded.
						addHistoryPanel( (PlayerViewModel)model );
					}
					hp.put( playerModel.getID(), playerModel.HP );
				}
				break;

			case 71:		

				// Drops the panel, the HP record and the map entry for the leaving model.
				removeHistoryPanel( e.srcid );
				hp.remove( e.srcid );
				hisPanelMap.remove( e.srcid );
				break;


			case 111:
				
				// Event 111 refreshes the face preview, then continues into the HP refresh shared
				// with events 55 and 76.
				index = (Integer)hisPanelMap.get( e.srcid );
				if( index != null ){				
					model = stage.getModel( e.srcid );
					if( model instanceof PlayerViewModel ){
						historyPanel[index.intValue()].setFace( (PlayerViewModel)model );
					}
				}
				// fall through
			case 55:
			case 76:
				model = stage.getModel( e.srcid );
				if( model instanceof PlayerViewModel )
				{
					hp.put( e.srcid, ((PlayerViewModel)model).HP );
				}

				break;

			default:
				break;
		}
	}

	private void setHitsDamage( int hits, long damages )
	{
		// A hit count lower than the previous one ends the combo display; from 2 hits on the
		// counts are shown and the hide time moves forward. Hits 1, 2, 3 show at 2 and 3; a
		// following 1 hides it.
		if( hits == 0 ) return;
		if( beforhits > hits ) historyPanel[0].hideCombo();
		else if( hits >= 2 ){
			historyPanel[0].hitsval.setText( ""+hits );
			historyPanel[0].damagesval.setText( ""+damages );
			historyPanel[0].c_combo.performMethod( "show" );
			historyPanel[0].c_damages.performMethod( "show" );
			historyPanel[0].c_hits.performMethod( "show" );
			historyPanel[0].comboshowtime = ServerTime.getTime() + SHOW_COMBO_TIME;
		}
		// Stored after the check, including after hideCombo has reset it.
		beforhits = hits;
	}

	public void hideHistoryPanel()
	{
		for( int i = 0; i < MAX_HIS_PANEL_NUM; i++ )
		{
			if( historyPanel[i] != null ) historyPanel[i].hide();
		}
		hisVisible =  false;
	}

	public void showHistoryPanel()
	{
		for( int i =0; i< MAX_HIS_PANEL_NUM; i++ )
		{
			if( historyPanel[i] != null )
			historyPanel[i].show();
		}
		hisVisible =  true;
	}
	
	//------------------------------------------------------------------------------
	//--				History Panel ends
	//------------------------------------------------------------------------------
	// --- 装備スロット ---
	class SlotHandler extends MouseAdaptor
	{
		Container cnt;
		Container[] st = new Container[9];
		int equipslot;
		int sel;

		public SlotHandler( Container c )
		{
			cnt = c;
		}
		public int update( int select_shortcut_index )
		{
			sel = -1;
			equipslot = ud.items.getEquipSlot();
			Container slot = (Container)findNamedComponent( "slot", cnt );
			// 使用アイテムを所持ていない場合
			if( !saleSlot && equipslot == 1 ){
				slot.setVisible( false );
				return 0;
			}
			GameSetting gs = GameSetting.getSetting();
			int equipslotitem_id = 48;
			ETCItem ei = gs.getETCItem( equipslotitem_id );
			// The slot item's first argument gives the maximum number of pages.
			int stockmax = ((int[])ei.arg)[0];
			// Frame count picks how many page buttons show: owned pages minus 2, plus 1 for
			// saleSlot, capped at the maximum minus 2. Example: 3 owned, saleSlot, maximum 9 gives
			// frame 2, buttons 0 to 3, buttons 0 to 2 marked owned and button 3 holding the intro
			// hint.
			int frame = equipslot - 2;
			if( saleSlot ) frame++;
			frame = Math.min( frame, stockmax - 2 );
			slot.skipFrameTo( frame );

			for( int l = 0; l < 2 + frame; l++ ){
				Container s = (Container)findNamedComponent( "st"+l, cnt );
				if( s != null ){
					st[l] = s;
					if( l < equipslot ) s.skipFrameTo( 1 );
					((TextFigure)findNamedFigure("num",s)).setText( ""+(l+1) );
					s.setCursor( KWTManager.getLibrary().getCursor( "finger" ) );
					s.addMouseListener( this );
				}
			}
			if( equipslot < frame+2 ) st[equipslot].setHelpValue( gs.getLocalText("$menu.playerequip.help.introduction") );
			// The page of the given stock index (9 stocks per page), capped at the last owned
			// page; -1 divides to page 0.
			int s = Math.min( select_shortcut_index/9, equipslot-1);	//index
			return	( s >= 0 ) ? s: 0;
		}
		boolean select( int s ){
			// Re-selecting the current page or a negative index does nothing and returns false.
			if( sel == s || s < 0 ) return false;
			
			if( st[0] != null ){
				// The previous page button returns to its owned or unowned frame; the new one
				// shows frame 3.
				if( sel >= 0 ) st[sel].skipFrameTo( sel < equipslot ? 1:0 );//以前選択されていたもの
				st[s].skipFrameTo( 3 );
			}
			sel = s;
			equip.updateEquip( s );
			return true;
		}

		int indexOf( Object src )
		{
			if( src == null ) return -1;
			for( int l = 0; l < st.length; l++ ){
				if( st[l] == src ) return l;
			}
			return -1;
		}
		public void mousePressed( MouseEvent e )
		{
			int i = indexOf( e.getSource() );
			// Pages past the owned count cannot be chosen.
			if( i >= equipslot ) return;	//ライセンスを持っていない
			System.out.println( "mousePressed i:"+i );
			if( select(i) ) playSound( 1029 );
		}
		public void mouseEntered( MouseEvent e )
		{
			int i = indexOf( e.getSource() );

			// The selected page keeps its frame on hover; others show frame 2, and on exit return
			// to frame 1 when owned or 0 when not.
			if( sel != i ){
				playSound( 1003 );
				st[i].skipFrameTo( 2 );
			}
		}
		public void mouseExited( MouseEvent e )
		{
			int i = indexOf( e.getSource() );
			if( sel != i ) st[i].skipFrameTo( i < equipslot ? 1:0 );
		}

	}

	//アバター情報
	class CharaStockHandler extends MouseAdaptor
	{
		Container cnt;
		Container[] st = new Container[9];
		int sel = -1;
		ComboBox l_slot;
		SlotHandler slot;
		
		int sel()
		{ return sel >= 0 ? sel % 9 : sel; }
		
		void setContainer( Container c )
		{
			cnt = c;
			l_slot = (ComboBox)findNamedComponent( "l_slot", cnt );
			String key;
			// Layout 2 uses cells "e0".."e8" with SlotHandler pages; other layouts use
			// "st0".."st8" and hide the "equip" group.
			if( newSlot == 2 ){
				l_slot.setVisible( false );
				slot = new SlotHandler( c );
				key = "e";
			}
			else {
				key = "st";
				((Container)findNamedComponent( "equip", cnt )).setVisible( false );
				if( newSlot != 0 ) {
					((Container)findNamedComponent( "slot", cnt )).skipFrameTo( 8 );
					( (Container)findNamedComponent("n_slot", cnt) ).setVisible( false );
					GameSetting gs = GameSetting.getSetting();
					int equipslotitem_id = 48;
					ETCItem ei = gs.getETCItem( equipslotitem_id );
					int stockmax = ((int[])ei.arg)[0];
					// Layout 1 lists pages up to the owned count plus one for saleSlot, capped at
					// the slot item's maximum: 2 owned with saleSlot and maximum 9 gives 3
					// entries.
					stockmax = Math.min( stockmax, equipslot + ( saleSlot ? 1 : 0 ) );
					for( int i = 0; i < stockmax; i++ ){
						l_slot.addItem( gs.getLocalText("$menu.playerequip.label.stock")+""+(i+1) );
					}
					l_slot.setSelectedIndex( 0 );
					l_slot.addActionListener( cnt );
				}
				else {
					((Container)findNamedComponent( "slot", cnt )).skipFrameTo( 7 );
					l_slot.setVisible( false );
				}
			}
			GameSetting gs = GameSetting.getSetting();
			for( int l = 0; l < st.length; l++ ){
				Container s = (Container)findNamedComponent( key+l, c );
				if( s != null ){
					st[l] = s;
					s.setCursor( KWTManager.getLibrary().getCursor( "finger" ) );
					s.addMouseListener( this );
					if( newSlot != 2 ){
						s.setHelpValue( gs.getLocalText("$training.help.stock") );
					}
				}
			}
			c_enter = (Container)findNamedComponent( "c_enter", cnt );
			c_enter.setVisible(false);
		}
		
		private boolean noAccsSlot( int s ){
			UserShortcuts.AvatorShortcut a = us.getAvatorShortcut( s );
			// A stock counts as having no accessory when it is empty or its accessory is 0.
			if( a == null || a.accs == 0 ) return true;
			return false;
		}
		
		boolean select( int s ){
			if( newSlot == 2 ){
				// slotがセットされているいないにかかわらずすべてセレクトする
				if( s < 0 ){
					 c_select.setVisible( false );
					return false;
				}
				sel = s + slot.sel * 9;
				refreshSelect();
			}
			else {
				if( s < 0 ) return false;
			
				int select_index = 0;
				// In layout 1 the page from the combo box is added: cell 4 on page 2 is stock 22.
				int as = s;
				if( newSlot == 1 ) {
					select_index = l_slot.getSelectedIndex();
					as += l_slot.getSelectedIndex() * 9;
				}
			
				// The old highlight is reset only when the old stock is on the page shown.
				if( select_index*9 <= sel && sel < (select_index+1)*9 ) {
					st[sel()].skipFrameTo( us.getAvatorShortcut(sel) == null ? 0:1 );//以前選択されていたもの
				}
				sel = as;
				st[s].skipFrameTo( 3 );
			}
			return true;
		}

		//一つのスロットをアップデートする
		private void updateStock(int _sel,UserShortcuts.AvatorShortcut a) {
			// Cells are addressed by stock index modulo 9.
			int s = _sel%9;
			if( st[s] != null ){
				if( newSlot != 2 ){
					st[s].skipFrameTo( a == null ? 0:1 );
				}
				else {
					ImageFigure style = (ImageFigure)findNamedFigure("style",st[s]);
					boolean b_accs = false;
					if( a != null ){
						style.setImageName( "res:icon/style/"+a.style+".agi" );
						if( a.accs > 0 ){
							ImageFigure accs = (ImageFigure)findNamedFigure("accs",st[s]);
							accs.setImageName( "res:icon/accs/"+a.accs+".agi" );
							b_accs = true;
						}
					}
					else {
						style.setImageName( "res:icon/putout.agi" );
						style.setColor( KWTColor.white );
					}
					st[s].findComponent("c_accs").setVisible( b_accs );
					// The marker plays frames 10-12 for a stock without accessory, else 0-2.
					if( noAccsSlot(_sel) ) c_select.play( 10, 12, 1, 0 );
					else c_select.play( 0, 2, 1, 0 );
				}
			}
		}
		
		private void updateEquip( int index_slot ){
			for( int l = 0; l < 9; l++ ){
				// Fills the 9 cells of the given page.
				UserShortcuts.AvatorShortcut a = us.getAvatorShortcut(index_slot*9+l);
				updateStock( l, a );
			}
			if( newSlot != 2 ) return;
			int i = getSelectIndex();
			// In layout 2 the marker is placed only when the current outfit matches a stock on
			// this page.
			if( i >= 0 && i/9 == index_slot ){
				sel = i;
				refreshSelect();
			}
			else {
				c_select.setVisible( false );
			}
		}

		public void refreshSelect(){
			if( noAccsSlot(sel) ) c_select.play( 10, 12, 1, 0 );
			else c_select.play( 0, 2, 1, 0 );
			// Moving the marker by 1 makes it differ from its target, so updateFrame runs its
			// glide and matrix update again.
			c_select.p.x += 1;
		}

		private int getSelectIndex(){
			int size = us.getAvatorShortcutSize();
			// The first stock whose every outfit field equals the current ui, or -1.
			for( int i = 0; i < size; i++ ){
				UserShortcuts.AvatorShortcut a = us.getAvatorShortcut( i );
				if( a != null &&
					a.style == ui.style &&
					a.head == ui.head &&
					a.body == ui.body &&
					a.build == ((UserInfo)ui).build &&
					a.face == ui.face &&
					a.deco == ui.deco &&
					a.skin == ui.skin &&
					a.accs == ui.accs &&
					a.weapon == ui.weapon &&
					a.voice == ui.voice
					) return i;
			}
			return -1;
		}

		
		void updateStocks(){
			if( newSlot == 2 ){
				c_select = (Container)findNamedComponent( "c_select", cnt );
			}
			int sssize = us.getAvatorShortcutSize();
			for( int i = 0; i < sssize; i++ ){
				UserShortcuts.AvatorShortcut a = us.getAvatorShortcut(i);
				if( a != null ){
					// Stocks referring to lost items are cleared; others are validated and lose
					// their weapon when it is no longer owned or its count is 0.
					if( a.checkLostItems( ud.items ) ){
						us.setAvatorShortcut( i, null );
					}
					else {
						// 有効なアイテムのセットする
						a.validated( ud.items );
						if( a.weapon != 0 ){
							UserItems.Item weapon = ud.items.getItem( 7, a.weapon );
							if( weapon == null || weapon.num == 0 ) {
								a.weapon = 0;	
							}
						}
					}	
				}
			}
			int _sel = getSelectIndex();
		
			if( newSlot == 2 ){
				int index_slot = slot.update( _sel );
				slot.select( index_slot );
			}
			else {
				int index_slot = 0;
				// In layout 1 the combo box jumps to the page of the matching stock.
				if( newSlot == 1 && _sel >= 9 ) {
					index_slot = _sel / 9;
					l_slot.setSelectedIndex( index_slot );
				}
				updateEquip( index_slot );
			}
			// sel is cleared first so select does not reset a stale cell; with no match -1 % 9 is
			// -1, which hides the marker in layout 2 and selects nothing otherwise.
			sel = -1;
			select( _sel%9 );
		}

		void storeStock(){
			// Copies the outfit fields of ui into the stock at sel in the local shortcuts.
			UserShortcuts.AvatorShortcut a = new UserShortcuts.AvatorShortcut();
			a.style = ui.style;
			a.head = ui.head;
			a.body = ui.body;
			a.face = ui.face;
			a.deco = ui.deco;
			a.skin = ui.skin;
			a.accs = ui.accs;
			a.weapon = ui.weapon;
			a.voice = (short)ui.voice;
			a.build = ((UserInfo)ui).build;
			// set local data
			ud.shortcuts.setAvatorShortcut( sel, a );

		}
		
		void setStock(){
			// An empty stock leaves the outfit unchanged.
			final UserShortcuts.AvatorShortcut a = ud.shortcuts.getAvatorShortcut( sel );
			if( a == null ) return;

			ui = a.validated( ud.items ).apply( ui );

			GameSetting gs = GameSetting.getSetting();

			StyleData style = gs.getStyle(a.style);
			// stylelv is recomputed for the stock's style from the style group's experience.
			ui.stylelv = style.getLevel( ud.rec.getStyleExp(style.group) );
			int ofs = 0;
			if( gs.accs_potential ) ofs = 2;

			// The accessory item is looked up again; if not owned, ui.accs becomes 0 and every
			// skill field is cleared.
			UserItems.Item item = ud.items.getItem( 5, a.accs );
			selectaccs = item;
			ui.accs = selectaccs == null ? 0 : (short)selectaccs.id;
			if( item != null ){
				if( ofs != 0 ) {
					ui.skill0 = (short)item.getPotentialSkill();
					ui.skill0_pow = (byte)item.getPotentialSkillPow();
				}
				ui.skill1 = (short)item.getTuneUp(0);
				ui.skill2 = (short)item.getTuneUp(1);
				ui.skill3 = (short)item.getTuneUp(2);
			}
			else {
				ui.skill0 = 0;
				ui.skill0_pow = 0;
				ui.skill1 = 0;
				ui.skill2 = 0;
				ui.skill3 = 0;
			}
			//スキルを持っているものだけOnにする
			if( ofs != 0 ) {
				skillon[0] = ui.skill0 != 0;
				ofs/=2;
			}
			
			skillon[0+ofs] = ui.skill1 != 0;
			skillon[1+ofs] = ui.skill2 != 0;
			skillon[2+ofs] = ui.skill3 != 0;
			
			// Records the chosen stock index in the shortcuts.
			ud.shortcuts.selavator = sel;
			
			synchronized( KWTManager.PAINT_LOCK ) {
				con.updateUserData( ui );
				ui = con.getUserData().info.clone();
				con.sendToServer( BasicAmpedEvent.create( con.getPlayer().getID(), 110, ui ) );
			}
			accsSkillPanel.setSkill();
		}
		
		int indexOf( Object src )
		{
			if( src == null ) return -1;
			for( int l = 0; l < st.length; l++ ){
				if( st[l] == src ) return l;
			}
			return -1;
		}
		public void mousePressed( MouseEvent e )
		{
			// A press selects the cell and then applies that stock's outfit.
			if( select(indexOf(e.getSource())) ) {
				playSound( 1029 );
				setStock();
			}
		}
		public void mouseEntered( MouseEvent e )
		{
			final int i = indexOf( e.getSource() );
			int is = i;
			// In layout 2 the hover marker moves to the cell, 60 per cell, and shows the
			// no-accessory frame when needed.
			if( newSlot == 2 ){
				is +=  slot.sel * 9;
				if( noAccsSlot(is) ) c_enter.skipFrameTo( 10 );
				else c_enter.skipFrameTo( 0 );
				c_enter.p.x = 60*i;
				c_enter.updateMatrix();
				c_enter.setVisible( true );
			}
			if( newSlot == 1 ) is += l_slot.getSelectedIndex() * 9; 

			// The hover sound plays for any unselected stock; only layouts 0 and 1 change the cell
			// frame.
			if( sel != is ){
				playSound( 1003 );
				if( newSlot < 2 ){
					st[i].skipFrameTo( 2 );
				}
			}
		}
		public void mouseExited( MouseEvent e )
		{
			if( newSlot == 2 ){
				c_enter.setVisible(false);
				return;
			}
			int i = indexOf( e.getSource() );
			int as = i;
			if( newSlot == 1 ) as += l_slot.getSelectedIndex() * 9; 
			if( sel != as ){
				st[i].skipFrameTo( us.getAvatorShortcut(as) == null ? 0:1 );
			}
		}
	}

	// 入力履歴パネルの内容
	class InputHistoryPanel
	{
		static final int LEFT = 0;
		static final int RIGHT = 1;
		
		public int alignment;
		public int playerID;
		public int playerEID;

		//コンボ表示を消す時刻
		public long comboshowtime;
		
		public long givedamagesval;
		
		private KWTStruct inputHistorySrt;
		private Container historyPanel;	//全体のパネル
		private TextFigure playerName;

		private Container c_combo;

		private Container c_damages;
		private Container c_hits;
	
		private TextFigure damagesval;
		private TextFigure hitsval; 
		
		private KGLCanvas faceCanvas;		//顔
		private FacePreview face;
		private Container chat;			//チャットの表示

		private InputHistory[] history;	//inputHistoryの配列 これに履歴が入っている。
		private int historyLen;	//history配列の長さ
		private int beforeHistory;	//前の前に入力されたhistoryのindex
		private int nextHistory;	//次に入力されるhistoryのindex
		private int prevHistory;	//前に入力されたhistoryのindex
		private int pressedButton;	//前に押されたボタン

		private int totalDamageVal;	//過去の入力に対するトータルダメージ値
		
		public InputHistoryPanel( PlayerViewModel model, int _historyLen, int _alignment )
		{
			
			playerID = model.getID();
			playerEID = model.getEntryID();
			
			alignment = _alignment;
			
			String kwtname = alignment == LEFT ? "kwtdocs/training_action_history3.kwt" : "kwtdocs/training_action_other_history3.kwt";
			

			inputHistorySrt = LookAndFeel.getLAF().getKWTStruct( kwtname );
			historyPanel = inputHistorySrt.createContainer( inputHistorySrt.getLibrary() );
			historyPanel.skipFrameTo( 0 );
			historyPanel.updateFrame();

			playerName = (TextFigure)findNamedFigure( "player_name", historyPanel );
			
			playerName.setText( model.getName() );
		
			c_combo  = (Container)findNamedComponent( "c_combo",historyPanel );
			hideCombo();
			if( c_combo != null ){
				c_damages = (Container)findNamedComponent( "c_damages",c_combo );
				c_hits = 	(Container)findNamedComponent( "c_hits",c_combo );
				damagesval = (TextFigure)findNamedFigure( "damagesval",c_combo );
				hitsval 	= (TextFigure)findNamedFigure( "hitsval", c_combo );
				damagesval.setText("0");
				hitsval.setText("0");
			}
			//あとは顔だけ
			face = new FacePreview( model );

			faceCanvas = (KGLCanvas)findNamedComponent( "face", historyPanel );
			faceCanvas.setKGL( face );

			chat = (Container)findNamedComponent( "chat", historyPanel );

			historyLen = _historyLen;
			history = new InputHistory[historyLen];
			for( int i = 0; i < historyLen; i++ ){
				history[i] = new InputHistory();
			}

			totalDamageVal = 0;
		}		

		public void hideCombo()
		{	
			if( c_combo == null ) return;
			// Also clears the outer beforhits so the next combo starts from zero.
			givedamagesval = 0;
			beforhits = 0;
			comboshowtime = 0L;
			c_combo.performMethod( "hide" );
		}
		
		public void updateFrame()
		{
			PlayerViewModel viewModel = con.getPlayer();
			// Only the local player's panel reads the controller; other panels get entries only
			// from tech events.
			if( viewModel != null && con.getPlayer().getID() == playerID )
			{
				//自分用のパネルは自分のPlayerModel
				PlayerModel model = (PlayerModel)stage.getModel( playerID );
				if( model != null && model.ctr instanceof PlayerController ){
					PlayerController controller = (PlayerController)model.ctr;

					PlayerController.Device dev = (PlayerController.Device)controller.getDevice();

					if( controller.isEnabled() ){
						// Bits 0x80 and 1 are masked off, and an entry is added only when the
						// masked value changes, so holding a button adds one entry.
						int button = dev.getPressed() & ~0x80 & ~1;

						if( button != pressedButton ) {
							pressedButton = button;
							addHistory( pressedButton );
						}
					}
				}
			}

			for( int i = 0; i < historyLen; i++ ){
				history[i].update();
			}

			if( comboshowtime != 0 && ServerTime.getTime() > comboshowtime ) hideCombo();
		}

		private void addHistory( int button )
		{
			// Buttons without an accepted bit are not recorded and do not advance the ring.
			boolean added = history[nextHistory].setHistory( button );

			if( added )
			{
				//入力後スライド
				for( int i = 0; i < historyLen; i++ ){
					// Every other entry shifts one step along the path.
					if( i != nextHistory ) history[i].slide();
				}

				beforeHistory = prevHistory;
				prevHistory = nextHistory;

				// Wraps around: with 6 entries, slot 5 is followed by slot 0.
				nextHistory = ( nextHistory+1 ) % historyLen;
			}
		}

		private void setTechName( AmpedEvent e )
		{
			PlayerModel model = (PlayerModel)stage.getModel( e.srcid );
			if( model.getCurrentTech() == null ){
				return;
			}

			TechData techData = model.getCurrentTech().data;

			int button;
			
			// Maps the tech's button to the input bit used by the entries: 1 to 4, 2 to 8, 5 to
			// 0x40, 10 to 2, anything else to 0.
			switch( techData.button ){
				case 0:				button = 0;break;
				case 1:				button = 4;break;
				case 2:				button = 8;break;
				case 5:				button = 0x40;break;
				case 10:				button = 2;break;
				default:button = 0;break;
			}

			// A tech with a name and button 0 counts as a counter, which is matched against any
			// entry.
			boolean iscounter = techData.name != null && techData.button == 0;

			GameSetting set = GameSetting.getSetting();
			
			//自分のテック
			if( con.getPlayer().getID() == playerID )
			{
				// Walks back from the newest entry to the first one with the matching button; if
				// it already has a name, a new entry is added for this tech, otherwise the name
				// goes on that entry.
				int i = nextHistory;
				do
				{
					i = ( i - 1 + historyLen ) % historyLen;

					//カウンターは入力無視
					if( !iscounter && history[i].getButton() != button ) continue;
					
					if( history[i].isTechNameSet() ) {
						addHistory( button );
						// The slot just written, the same as prevHistory.
						int idx = ( nextHistory == 0 ? historyLen : nextHistory ) - 1;
						// The controller name is used when technamedisabled is set and that name
						// is not empty.
						history[idx].setTechName( set.technamedisabled && RaldelinUtil.isNotEmpty(techData.getCtrName()) ? techData.getCtrName() : techData.name );
					}
					else {
						history[i].setTechName( set.technamedisabled && RaldelinUtil.isNotEmpty(techData.getCtrName()) ? techData.getCtrName() : techData.name );
					}
					break;
				} while( i != nextHistory );
			}
			// 他人のテック
			else{
				// For other players each named tech adds its own entry.
				if( techData.name != null ){
					addHistory( button );
					history[prevHistory].setTechName( GameSetting.getSetting().technamedisabled && RaldelinUtil.isNotEmpty(techData.getCtrName()) ? techData.getCtrName() : techData.name );
				}
			}
		}
		
		private void setDamage( AmpedEvent e )
		{
			PlayerAttackedEvent attackEvent = (PlayerAttackedEvent)e;
			Integer prevHP = (Integer)hp.get( attackEvent.srcid );

			if( prevHP == null ) return ;

			// Damage is the drop from the recorded HP: 100 before and 85 now gives 15; no drop, or
			// no record, is ignored.
			int damage = prevHP.intValue() - attackEvent.HP;

			if( damage <= 0 ) return;

			// Credits the newest entry that has a tech name, checking each slot once at most.
			for( int i = nextHistory; true; )
			{
				i = ( i - 1 + historyLen ) % historyLen;

				if( history[i].isTechNameSet() ){

					history[i].setDamage( damage );
					break;
				}
				if( i == nextHistory ) break;
			}
			// Running total shown by the combo counter.
			givedamagesval += damage;
		}

		private void setHoldDamage( AmpedEvent e )

		{
			BasicAmpedEvent ampedEvent = (BasicAmpedEvent)e;

			Integer prevHP = (Integer)hp.get( ((BasicAmpedEvent)e).srcid );
			if( prevHP == null ) return;

			int hitpoint = 0;
			// The remaining HP comes from the first element of an int[] in args[0], otherwise from
			// argi.
			if( ((BasicAmpedEvent)e).args != null && ((BasicAmpedEvent)e).args[0] instanceof int[] )
			{
				int[] i =(int[])((BasicAmpedEvent)e).args[0];
				hitpoint = i[0];
			}
			else hitpoint =  ((BasicAmpedEvent)e).argi;

			int damage = prevHP.intValue() - hitpoint;

			if( damage <= 0 ) return;

			for( int i = nextHistory; true; )
			{
				i = ( i - 1 + historyLen ) % historyLen;

				if( history[i].isTechNameSet() ){

					history[i].setDamage( damage );
					break;
				}
				if( i == nextHistory ) break;
			}

			givedamagesval += damage;
		}


		
		public void showChat( ChatMessage msg )
		{
			if( chat != null ){
				// Brings the chat bubble to the top and restarts its show method.
				historyPanel.toTop( chat.getEntry() );
				chat.setText( "msg", msg.msg );
				
				chat.cancelMethod();
				chat.performMethod( "show" );
			}
		}
		public void hide(){ historyPanel.setVisible( false ); }
		public void show(){ historyPanel.setVisible( true ); }
		public Container getContainer(){ return historyPanel; }
		public void setFace( PlayerViewModel model ){
			// Rebuilds the face preview from the model's current data.
			face = new FacePreview( model );
			faceCanvas.setKGL( face );
		}
		
		class InputHistory
		{
			/**
			 * Frames an entry takes to move one step.
			 */
			static final int MOVE_TIME = 20;		//1つの入力履歴が動いている時間
			
			private Container history;	//各要素の親要素
			private Container tech;	 	//技名表示用
			private TextFigure techName;

			private DrawingFigure techRect;
			private TextFigure damage;

			private	Place startPos;
			private	Place endPos;
			private float moveSpeedX;
			private float moveSpeedY;
			private int moveTimer;	 //移動が始まってからのフレーム数

			private boolean moving;		//移動中か
			private int order;		//この入力履歴のnextHistoryからの順番
			private int button;

			private Place 				techNamePos;

			private boolean techNameSet;	//技名がsetされたか
			private int damageVal;  //この技のダメージの累計
			
			public InputHistory()
			{
				ContainerData hisCntData = inputHistorySrt.getLibrary().getPanel( "e:history" );
				history = hisCntData.createContainer( inputHistorySrt.getLibrary() );

				historyPanel.add( history );
				history.skipFrameTo( 0 );	// 表示リセット
				history.updateFrame();
				history.setVisible( false );
				
				ContainerData techCntData = inputHistorySrt.getLibrary().getPanel( "e:tech" );
				tech = techCntData.createContainer( inputHistorySrt.getLibrary() );

				history.add( tech );
				techName 		= (TextFigure)findNamedFigure( "name", tech );				

				techRect		= (DrawingFigure)findNamedFigure( "back", tech );

				damage		= (TextFigure)findNamedFigure( "damage", tech );

				if( alignment == 0)
				{
					techNamePos = (Place)findNamedComponent( "tech_name_R", this.history ).getEntry().motion.getParam(0);
				}else
				{
					techNamePos = (Place)findNamedComponent( "tech_name_L", this.history ).getEntry().motion.getParam(0);
				}

				startPos = (Place)findNamedComponent( "start_pos", historyPanel ).getEntry().motion.getParam(0);
				endPos = (Place)findNamedComponent( "end_pos", historyPanel ).getEntry().motion.getParam(0);

				// Per-frame speed is one step divided by MOVE_TIME: start 0, end 120 and 6 entries
				// give 20 per step and 1 per frame.
				moveSpeedX = ( endPos.x - startPos.x ) / historyLen / MOVE_TIME;
				moveSpeedY = ( endPos.y - startPos.y ) / historyLen / MOVE_TIME;
			}
			public void update()
			{
				if( moving )
				{
					// After MOVE_TIME frames the entry snaps exactly to the spot for its order.
					history.setPosition( history.p.x + moveSpeedX, history.p.y + moveSpeedY );
					moveTimer++;
					if( moveTimer >= MOVE_TIME ){

						history.setPosition(
							startPos.x + ( endPos.x - startPos.x ) / historyLen * order,
							startPos.y + ( endPos.y - startPos.y ) / historyLen * order
						);
						moveTimer = 0;
						moving = false;
					}
				}
			}

			public boolean setHistory( int _button )
			{
				// Only bits 4, 8, 0x40 and 2 are accepted, and the animation is chosen in that
				// order; the entry restarts at the start position with order 0.
				if( (_button & ( 4 | 8 | 2 | 0x40 ))!= 0 ) 
				{
					if( (_button & 4) != 0 ) history.performMethod( "weak" );
					else if( (_button & 8) != 0 ) history.performMethod( "strong" );

					else if( (_button & 0x40) != 0 ) history.performMethod( "weak_strong" );

					else if( (_button & 2) != 0 ) history.performMethod( "item" );
					
					history.setPosition( startPos.x, startPos.y );
					history.setVisible( true );
					tech.setVisible( false );

					damage.setVisible( false );
					damage.setText( "" );

					historyPanel.toTop( history.getEntry() );

					this.button = _button;
					order = 0;
					moveTimer = 0;
					moving = false;
					techNameSet = false;

					damageVal = 0;
					return true;
				}
				return false;
			}

			public void setTechName( String name )
			{
				techName.setText( name );

				Rect2D r = new Rect2D();

				techRect.getRect( r );

				// The background is sized to the text width plus 20; right-aligned names are
				// shifted left by that width.
				r.w = techName.strwidth()+ 20 ;

				techRect.setRect( r.x,r.y,r.w,r.h );

				if( alignment == LEFT ) tech.setPosition( techNamePos.x , techNamePos.y );
				else tech.setPosition( techNamePos.x  - r.w , techNamePos.y );

				tech.setVisible( true );

				techNameSet =true;

				damageVal = 0;
			}

			public void setDamage( int _damage )
			{
				// Damage adds up per tech and is drawn next to the name's background edge.
				damageVal += _damage;
				damage.setText( ""+damageVal+"!!" );

				Rect2D r = new Rect2D();
				Rect2D rdamage = new Rect2D();

				techRect.getRect( r );
				damage.getRect( rdamage );

				if( alignment == LEFT ) damage.setRect( r.x + r.w - 10, rdamage.y, rdamage.w, rdamage.h );
				else  damage.setRect( r.x - damage.strwidth() + 10, rdamage.y, rdamage.w, rdamage.h );

				damage.setVisible( true );
			}

			public void slide()
			{
				// A move still running is finished first, so each slide starts from the right
				// position.
				if( moving )
				{
					history.setPosition(
						startPos.x + ( endPos.x - startPos.x ) / historyLen * order,
						startPos.y + ( endPos.y - startPos.y ) / historyLen * order
					);
				}

				order++;

				moveTimer = 0;
				moving = true;
				// The oldest position plays its fade-out and hides its tech name.
				if( order == historyLen -1 )
				{
					
					if( (button & 4) != 0 ) history.performMethod( "weakFadeout" );
					else if( (button & 8) != 0 ) history.performMethod( "strongFadeout" );

					else if( (button & 0x40) != 0 ) history.performMethod( "weak_strongFadeout" );

					else if( (button & 2) != 0 ) history.performMethod( "itemFadeout" );
					
					tech.setVisible( false );
				}
			}

			public boolean isTechNameSet(){return techNameSet;}
			public int getButton(){return button;}
		}
	}

	private int showNpcSelect() {
		// Opens the window at the mouse position with half the look-and-feel size; returns
		// selnpcid, which stays -1 unless an NPC face is pressed.
		NpcSelectWindow nsw = new NpcSelectWindow( srt, usenpcid, upd );
		KWTManager m = getKWTManager();
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		nsw.setMotion( m.getMousePosition( null, new Vector2D()), new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)) );
		nsw.show( m );
		return nsw.selnpcid;
	}

	// --- 小ウインドウ ---
	public static class NpcSelectWindow extends AmpedPopupWindow
	{
		/**
		 * NPC picker listing usenpcid in rows of four faces.
		 */
		public int selnpcid;	//-1ならキャンセル

		ScrollPane scroll;
		ItemList itemlist;

		TextFigure npcname;
		TextFigure comment;
		TextFigure rank;

		KWTStruct srt;

		public NpcSelectWindow( KWTStruct _srt, int[] usenpcid, UserPracticeData _upd )
		{
			super( _srt.getLibrary().getPanel( "e:npcselect" ), _srt.getLibrary() );

			srt = _srt;
			selnpcid = -1;

			//ScrollPaneを取得
			scroll = (ScrollPane)findNamedComponent( "scroll", this );

			//ItemListにItemを追加していって
			itemlist = new ItemList();

			// Rows of 4 padded with -1: 10 NPCs give rows starting at 0, 4 and 8, the last being
			// [n8, n9, -1, -1].
			for( int n = 0; usenpcid != null && n < usenpcid.length; n +=4 )
			{
				int[] a = new int[4];
				for( int j =0; j < a.length; j++ ) a[j] = n + j < usenpcid.length ? usenpcid[n+j] : -1;

				itemlist.addItem( a, n, _upd );
			}

			//ScrollPaneにItemListを追加
			scroll.setContent( itemlist );

			npcname = (TextFigure)findNamedFigure( "name",this );
			comment = (TextFigure)findNamedFigure( "comment", this );
			rank = (TextFigure)findNamedFigure( "rank", this );

			npcname.setText( "" );
			comment.setText( "" );
			rank.setText( "" );
		}

		class ItemList extends Container
		{
			/**
			 * Running height; each row is placed at it and it grows by the row height.
			 */
			int curs;

			public void clear(){ super.clear(); curs = 0;}
			public Item addItem( int[] npcid, int idxdiff, UserPracticeData _upd )
			{
				Item m = new Item(npcid, idxdiff, _upd);
				m.p.y = curs;
				m.updateMatrix();
				add(m);
				curs += m.bnd.h;
				return m;
			}
			public Vector2D getPreferredSize( Vector2D buf )
			{ buf.x=bnd.w; buf.y=curs; return buf; }
		}

		public class Item extends Container
		{
			int[] npcidlist;		
			
			private KGLCanvas[] faceCanvas;
			private FacePreview facepreview;
			/**
			 * Index in usenpcid of the row's first face, so face i is at idxdiff + i.
			 */
			int idxdiff;
			boolean press;
			
			UserPracticeData upd;

			Item( int[] npcid, int _idxdiff, UserPracticeData _upd)
			{
				upd = _upd;
				
				npcidlist = npcid;

				idxdiff = _idxdiff;
				
				ContainerData cd = srt.getLibrary().getPanel( "e:npcitem" );
				setContainerData( cd, srt.getLibrary() );
				
				bnd.set( cd.bnd );
				
				faceCanvas = new KGLCanvas[4];

				for( int i = 0; i < faceCanvas.length; i++ )
				{
					faceCanvas[i] = (KGLCanvas)findNamedComponent( "face"+i, this );
					// Faces for -1 are hidden and get no listener.
					if( npcidlist[i] != -1 )
					{
						faceCanvas[i].getKGL().setEdge( false );

						NPCInfo ni = (NPCInfo)GameSetting.getSetting().getNPCInfo( npcidlist[i] );
						facepreview = new FacePreview( ni );

						faceCanvas[i].setKGL( facepreview );					
						faceCanvas[i].addMouseListener( this );
					}
					else faceCanvas[i].setVisible( false );
				}
				setCursor( KWTManager.getLibrary().getCursor( "finger" ) );
				addMouseListener( this );
			}
			public void mouseEntered( MouseEvent e )
			{
				Object src = e.getSource();					
				for( int i = 0; i < faceCanvas.length; i++ )
				{
					if( src == faceCanvas[i] ){
						// Hovering face i shows frame i + 1 with the NPC's name, use limit text
						// and rank.
						skipFrameTo( i+1 );
						GameSetting gs = GameSetting.getSetting();
						npcname.setText( gs.getNPCInfo( npcidlist[i] ).name );
						npcname.reduceStrWidth();
						if( upd != null ) comment.setText( upd.getUseLimitText( upd.getUseLimitTime( npcidlist[i] ) ) );
						else comment.setText( gs.getLocalText("$training.limit.indefinite") );
						// The rank label table is indexed by wanted rank + 1.
						rank.setText( GuardianInfoPanel.ranklabel[ NPCInfo.getWantedRank( npcidlist[i] )+1 ] );
						return;
					}
				}		
			}
			public void mouseExited( MouseEvent e )
			{
				skipFrameTo( 0 );

				npcname.setText( "" );
				comment.setText( "" );
				rank.setText( "" );
			}
			public void mousePressed( MouseEvent e )
			{
				// press blocks a second selection; it is set back only when the press hit no face.
				if( press ) return;
				press = true;
				Object src = e.getSource();					
				for( int i = 0; i < faceCanvas.length; i++ )
				{
					if( src == faceCanvas[i] )
					{
						selnpcid = npcidlist[i];
						
						//select中のnpcを前に持って来る
						headInsert( idxdiff + i );
						end();
						return;
					}
				}
				press = false;
			}
			/**
			 * Control point is 2,2 inside the row, in global coordinates.
			 */
			public Vector2D getControlPos( Vector2D result, KWTMatrix tmpm ){ return result.set( 2.0f, 2.0f ).transform( getGlobalMatrix( tmpm.init() ) ); }
			public boolean isControllerTarget( raldelin.kwt.Component child )
			{
				for( int i = 0; i < faceCanvas.length; i++ ){
					if( faceCanvas[i] == child ) return true;
				}		
				return false; }
		}
	}
	
	/*--- controller setting ---*/
	public boolean isControllerTarget( Component child ){
		for( int i = 0; i < accsSkillPanel.skills.length; i++ ){
			if( child == accsSkillPanel.skills[i].cnt && !"".equals( accsSkillPanel.skills[i].label.getText() ) ) return true;
		}
		for( int i = 0; i < equip.st.length; i++ ){
			if( child == equip.st[i] ) return true;
		}
		for( int i = 0; i < npcSetList.set.length; i++ ){
			if( child == npcSetList.set[i] ) return true;
		}
		return false;
	}
}
