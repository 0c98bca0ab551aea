/*
 * Shows a popup profile for one player from a UserInfo: name, score, rank icons, a client mark,
 * comment, guild, five stat gauges, a character preview and parts panel, plus buttons for the
 * player's room, records and equipment. The static showPlayerProfile overloads build the window,
 * set its motion from the cursor to a clipped screen-centre position, and show it. The constructor
 * loads the layout and then calls setUserInfo, which writes into the figures that
 * finishContainerData binds by name, so that binding must already have run. Drag, click and wheel
 * input over the window move one shared zoom value, currentScale in [0,1], which drives both the
 * preview's size and position and the camera scale.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.PlayerPartsPanel;
import ga2.client.ui.UserRecordsDialog;
import ga2.data.GuildData;
import ga2.data.RankData;
import ga2.data.UserInfo;
import ga2.data.UserRecords;
import ga2.setting.GameSetting;
import ga2.stage.StagePlayerData;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class PlayerProfile extends AmpedPopupWindow{

	public static final int
	SELECTED_END=0,
	SELECTED_CHAT=1,
	SELECTED_FRIEND_INVITED=2,
	SELECTED_FRIEND_REMOVE=3,
	SELECTED_IGNORE_ADD=4,
	SELECTED_IGNORE_REMOVE=5;

	//UserInfoが無い時は呼ばない
	public static void showPlayerProfile(UserInfo ui,KWTManager manager){
		// Delegates with the room, records and equipment buttons all allowed.
		showPlayerProfile(ui, manager, true, true, true);
	}

	public static void showPlayerProfile(UserInfo ui, KWTManager manager, boolean showroom){
		// Only the room button is governed by the caller here; records and equipment stay allowed.
		showPlayerProfile(ui, manager, showroom, true, true);
	}


	//UserInfoが無い時は呼ばない
	public static void showPlayerProfile(UserInfo ui, KWTManager manager, boolean showroom, boolean showrecord, boolean showequip){
		PlayerProfile profile = new PlayerProfile(ui, showroom, showrecord, showequip);
		Vector2D cursorPos = manager.getCursorPos(new Vector2D());
		Vector2D size = LookAndFeel.getLAF().getSizeDimension();
		// The target is the screen centre passed through clipPosition; the int casts truncate, so
		// a 1279x720 size gives (639,360) before clipping.
		profile.setMotion(cursorPos, profile.clipPosition(new Vector2D((int)(size.x*0.5f),(int)(size.y*0.5f)),size));

		profile.show(manager);
	}

	private UserInfo info;
	private CharaProfilePreviewPanel preview;
	private TextFigure name;
	private TextFigure score;
	private ImageFigure rank;
	private ImageFigure scrank;
	private TextFigure rankname;
	private TextFigure comment;
	private ImageFigure clientmark;
	private boolean showEquipment = false;
	/**
	 * Camera scale at zoom 0 and at zoom 1; updateCameraScale interpolates linearly, so zoom 0.5
	 * gives 1.09.
	 */
	private final float[] camerascale = new float[]{ 1.0f, 1.18f };

	public PlayerProfile(UserInfo ui, boolean showroom, boolean showrecord, boolean showequip){
		super( LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/playerprofile2.kwt") );
		setUserInfo(ui, showroom, showrecord, showequip);
	}

	@Override
	protected void finishContainerData() {
		preview = new CharaProfilePreviewPanel();
		preview.setContainer(this);

		name = (TextFigure)findNamedFigure("name", this);
		// With rank equipment enabled, the newrank group and its extra scrank icon are used;
		// otherwise the o_ figures are bound and scrank stays null, which setUserInfo matches by
		// touching scrank only under the same setting.
		if(GameSetting.getSetting().enabledRankEquip()){
			findNamedComponent("newrank", this).setVisible(true);
			findNamedComponent("oldrank", this).setVisible(false);
			score = (TextFigure)findNamedFigure("score", this);
			rank = (ImageFigure)findNamedFigure("rank", this);
			scrank = (ImageFigure)findNamedFigure("scrank", this);
			rankname = (TextFigure)findNamedFigure("rankname", this);
		}else{
			findNamedComponent("newrank", this).setVisible(false);
			findNamedComponent("oldrank", this).setVisible(true);
			score = (TextFigure)findNamedFigure("o_score", this);
			rank = (ImageFigure)findNamedFigure("o_rank", this);
			rankname = (TextFigure)findNamedFigure("o_rankname", this);
		}
		comment = (TextFigure)findNamedFigure("comment", this);
		myroom = (Container)findNamedComponent("myroom", this);
		rec = (Container)findNamedComponent("rec", this);
		equipment = (Container)findNamedComponent("equipment", this);
		parts = new PlayerPartsPanel();
		parts.setContainer( (Container)findNamedComponent("parts", this) );
		roupe = (Container)findNamedComponent("roupe", this);
		clientmark = (ImageFigure)findNamedFigure("clientmark", this);

		GameSetting set = GameSetting.getSetting();
		
		// Button help texts are set only for the cn language.
		if(set.isLanguage("cn")){
			myroom.setHelpValue( set.getLocalText("$profile.help.myroom"));
			rec.setHelpValue( set.getLocalText("$profile.help.rec"));
			equipment.setHelpValue( set.getLocalText("$profile.help.equipment"));
		}

		// The status container must hold children named after every entry of StatusHandler.gname.
		status = new StatusHandler();
		status.setContainer((Container)findNamedComponent("status", this) );
	}

	public void setUserInfo(UserInfo ui, boolean showroom, boolean showrecord, boolean showequip){
		// A null UserInfo leaves every figure as the layout loaded it and registers no button
		// listeners.
		if(ui==null)return;
		info = ui;
		name.setText(ui.name);
		preview.setUserInfo(ui);
		// The preview gets the user first because the stat gauges read the preview player's
		// StagePlayerData.
		preview.updateCameraScale();
		status.setStatus( preview.getStagePlayData());
		score.setText(RaldelinUtil.getScoreString(ui.score));
		RankData.Rank rankInfo = ui.getRank();
		if(GameSetting.getSetting().enabledRankEquip()){
			rank.setTexture(rankInfo.getIconTex());
			// The large icon comes from getRank() and the small scrank icon from getRank(true).
			scrank.setTexture(ui.getRank(true).getSmallIconTex());
		}else{
			rank.setTexture(rankInfo.getSmallIconTex());
		}
		rankname.setText(rankInfo.getName());
		rankname.reduceStrWidth();

		//クライアント識別マーク設定
		if(ui.mac){
			clientmark.setTexture( KWTManager.getLibrary().getImage("icon_mac"));
			clientmark.setVisible( true );
		}else{
			clientmark.setVisible( false );
		}

		comment.setText(ui.comment);

		GetAmped2 amped = GetAmped2.getAmped2();

		//ギルド情報
		if(amped==null || ui.guild==0){
			findNamedComponent("guild", this).setVisible(false);
		}else{
			GuildData guildData = amped.getGuildData(ui.guild);
			setText("guildname", guildData.name);
			SkinIcon skinIcon = (SkinIcon)findNamedComponent("guildicon", this);
			skinIcon.setSkinID(guildData.iconid);
		}

		boolean islanplay = amped==null?false:amped.isLanPlay();

		// For cn the room button depends only on LAN play and showroom; elsewhere myroomAvailable
		// must also accept the local user data.
		if(islanplay || !showroom || (!GameSetting.getSetting().isLanguage("cn") && (amped==null || !ui.myroomAvailable( amped.getUserData())))){
			myroom.setVisible(false);
		}else{
			// Listeners are added only to buttons left visible, so hidden buttons never reach
			// actionPerformed through this window.
			myroom.addActionListener(this);
		}

		if(islanplay || !showrecord){
			rec.setVisible(false);
		}else{
			rec.addActionListener(this);
		}

		if(islanplay || !showequip){
			equipment.setVisible(false);
		}else{
			equipment.addActionListener(this);
		}

		// The roupe gets both listeners: clicks go to mouseClicked, and actionPerformed toggles
		// scale only under PS4 control.
		roupe.addActionListener(this);
		roupe.addMouseListener(this);


		// Local item data is passed only when the profile's useridhash equals the logged-in user's
		// and play is not over LAN.
		if(islanplay || amped==null || ui.useridhash!=amped.getUserInfo().useridhash){
			//アイテムデータは渡さない
			parts.updateData(ui, null);
		}else{
			//自分の場合は手元のアイテムデータを渡す
			parts.updateData(ui, amped.getUserItems());		
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		//ルーム
		if(src==myroom){
			GetAmped2 amped = GetAmped2.getAmped2();
			// Entering the room needs both the automatch check and a "yes" from the confirmation
			// popup; any other answer returns without connecting.
			if(amped!=null && !amped.confirmRejectAutomatch((Container)src, 2)){
				return;
			}
			if(!"yes".equals(AmpedPopupWindow.smallConfiemPopup("$profile.confirm.myroom", myroom, 1))){
				return;
			}
			try {
				amped.connectMyRoom(info.useridhash);

				//マイルームに入ったときにもStageConnectorを閉じさせる
				amped.getStageConnector().getContainer().addActionListener(amped.new ExitRoomListener());
				amped.getStageConnector().setStoreNavigationEnable(false);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			//記録
		}else if(src==rec){
			GetAmped2 amped = GetAmped2.getAmped2();
			try {
				// The own records come from local user data; another player's are fetched by a
				// get_userrec command keyed by useridhash, and the event is consumed only if this
				// succeeds.
				if(info.useridhash==amped.getUserInfo().useridhash){
					UserRecordsDialog.show(amped.getUserData(), getKWTManager());
				}else{
					UserRecords rec = (UserRecords)amped.command("get_userrec", new Integer(info.useridhash));
					UserRecordsDialog.show(rec, getKWTManager());
				}
				e.consume();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			//装備
		}else if(src==equipment){
			// Toggles are ignored while the parts panel is animating, which keeps showEquipment in
			// step with the shown state.
			if(!parts.isMethodRunning()){
				showEquipment = !showEquipment;
				if(showEquipment){
					parts.updateItems();
					parts.performMethod("showEquipment");
				}else{
					parts.performMethod("hideEquipment");
				}
			}
			e.consume();
		}else if(src==roupe){
			if(KWTManager.PS4_CONTROL){
				changeScale();
			}
			e.consume();
		}
	}
	/**
	 * Last pointer position, set on press and after each drag step, so drag deltas are per event.
	 */
	Vector2D oldMousePos = new Vector2D();

	@Override
	public void mousePressed(MouseEvent e) {
		oldMousePos.x = e.getX();
		oldMousePos.y = e.getY();
	}	

	@Override
	public void mouseDragged(MouseEvent e) {
		Object src = e.getSource();
		if(src==roupe){
			final float scale = 0.003f;
			// Upward drag (negative dy) raises the zoom by 0.003 per pixel, so 100 pixels up adds
			// 0.3, then the value is clamped to [SCALE_MIN, SCALE_MAX].
			float dy = (e.getY()-oldMousePos.y);
			preview.currentScale += -dy*scale;
			oldMousePos.x = e.getX();
			oldMousePos.y = e.getY();
			if(preview.currentScale <= preview.SCALE_MIN)preview.currentScale = preview.SCALE_MIN;
			if(preview.currentScale >= preview.SCALE_MAX)preview.currentScale = preview.SCALE_MAX;
			preview.updatePreview();
			preview.updateCameraScale();
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		Object src = e.getSource();
		if(src==roupe){
			changeScale();
		}
	}

	private void changeScale(){
		// Jumps to the opposite end: at or above the midpoint 0.5 it goes to 0, below it goes to
		// 1.
		float dest = preview.currentScale>=preview.SCALE_MIN+(preview.SCALE_MAX-preview.SCALE_MIN)/2?preview.SCALE_MIN:preview.SCALE_MAX;
		preview.setScale(dest);
		preview.updateCameraScale();
	}

	class StatusHandler{
		/**
		 * Order must match the indices setStatus writes: STR, TEC, SPD, JMP, DEF.
		 */
		final String gname[] = new String[]{"str", "tec", "spd", "jmp", "def"};
		Container cnt;
		Gauge gauge[];
		void setContainer(Container container) {
			cnt = container;
			gauge = new Gauge[gname.length];
			for(int idx=0;idx<gauge.length; idx++){
				gauge[idx] = new Gauge();
				gauge[idx].setContainer((Container)PlayerProfile.findNamedComponent(gname[idx], container) );
			}
		}
		void setStatus(StagePlayerData data){
			gauge[0].set(data.STR);
			gauge[1].set(data.TEC);
			gauge[2].set(data.SPD);
			gauge[3].set(data.JMP);
			gauge[4].set(data.DEF);
		}
	}
	class Gauge{
		Container cnt;
		void setContainer(Container container) {
			cnt = container;
		}
		void set(int n){
			// The stat value is scaled by 0.1 into the gauge's frame position, so a stat of 7
			// moves it to 0.7.
			cnt.moveFrameTo((n)*0.1f, 8);
		}
	}

	/**
	 * Wraps the CharaPreviewPanel named preview; its mouse listener is added to the whole profile
	 * window container given in setContainer.
	 */
	class CharaProfilePreviewPanel extends MouseAdaptor {

		public CharaProfilePreviewPanel(){
		}
		public void setUserInfo(UserInfo userInfo) {
			preview.setUserInfo(userInfo);
		}
		public StagePlayerData getStagePlayData() {
			return preview.getPlayer().getStagePlayData();
		}
		public void setCameraScale(float scale) {
			preview.setCameraScale(scale);

		}
		Container cnt;
		CharaPreviewPanel preview;

		void setContainer(Container container) {
			cnt = container;
			cnt.addMouseListener(this);
			preview = (CharaPreviewPanel)findNamedComponent("preview" , cnt);
		}

		public void setScale(float scale) {
			currentScale = scale;
			updatePreview();
		}
		final float SCALE_MIN = 0.0f;
		final float SCALE_MAX = 1.0f;

		float currentScale = SCALE_MIN;
		void updatePreview(){
			int[] hs = new int[]{ 155, 281 };
			int ys[] = new int[2];
			ys[1] = 113;

			// Height goes from 155 at zoom 0 to 281 at zoom 1, and y from 113 to ys[0], which is
			// 0; at zoom 0.5 this gives height 218 and y 56.5.
			preview.bnd.h = hs[0] + (hs[1]-hs[0])*currentScale;
			preview.p.y = ys[1] + (ys[0]-ys[1])*currentScale;
			preview.updateMatrix();
			preview.updateLayout();
			preview.repaint();
		}
		void updateCameraScale() {
			setCameraScale(camerascale[0] + (camerascale[1] - camerascale[0]) * currentScale);
		}
		//ScaleChange
		@Override
		public void mouseClicked(MouseEvent e) {
			// Input is ignored while the window is running a method, so zoom does not change
			// mid-animation.
			if (PlayerProfile.this.isMethodRunning())
				return;

			// Same toggle as changeScale, with the midpoint written as 0.5 since the range is 0 to
			// 1.
			float dest = (currentScale >= 0.5f ? SCALE_MIN :  SCALE_MAX);
			setScale(dest);
			updateCameraScale();
		}

		@Override
		public void mouseWheelMoved(MouseEvent e) {
			if (PlayerProfile.this.isMethodRunning())
				return;

			// Each wheel notch moves 0.07: up zooms out toward 0, down zooms in toward 1, clamped
			// at the ends; from 0.05 one notch up lands on 0, and other rotation values do
			// nothing.
			float scale = 0.07f;
			switch (e.getWheelRotation()) {
			case -1: // 上回転
				if(currentScale<=SCALE_MIN)break;
				currentScale-=scale;
				if(currentScale<=SCALE_MIN)currentScale = SCALE_MIN;
				updateCameraScale();
				updatePreview();
				break;
			case 1: // 下回転
				if(currentScale>=SCALE_MAX)break;
				currentScale+=scale;
				if(currentScale>=SCALE_MAX)currentScale = SCALE_MAX;
				updateCameraScale();
				updatePreview();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Bound by name in finishContainerData and used as event sources in actionPerformed and
	 * mouseDragged.
	 */
	Container myroom;
	Container rec;
	Container equipment;
	Container roupe;
	PlayerPartsPanel parts;
	StatusHandler status;

	@Override
	public Component getCurrentControlComponent(int check) {
		//チェック38ではプレビューを操作対象にする
		if(check==38){
			return preview.preview;
		}else{
			return super.getCurrentControlComponent(check);
		}
	}

}
