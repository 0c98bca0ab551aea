/*
 * Builds and fills a popup showing one player's duel-ranking profile: name, score, rank icons,
 * duel statistics, equipped parts, a character preview and up to ten recent duel results.
 * finishContainerData caches the named figures and buttons, and setUserInfo then writes into them,
 * so it depends on those fields already being set. Opponent names for recent duels arrive
 * asynchronously: setUserInfo sends the logged user ids, and DuelLogInfoHandler fills the history
 * rows under the paint lock when the reply comes. Drags, clicks and the wheel move one shared 0–1
 * preview scale, which drives both the preview's height and position and the camera zoom.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.RankData;
import ga2.data.UserDuelData;
import ga2.data.UserInfo;
import ga2.data.UserRecords;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.GameSetting;
import ga2.stage.StagePlayerData;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

public class DuelRankingPlayerProfile extends AmpedPopupWindow {
	private UserInfo info;
	private CharaProfilePreviewPanel preview;

	private TextFigure name;
	private TextFigure score;
	private TextFigure []pinfo;
	private ImageFigure rank;
	private ImageFigure scrank;
	private TextFigure rankname;
	private Container []history;
	private Container rec;
	private Container equipment;
	private Container roupe;

	private PlayerPartsPanel parts;

	private boolean showEquipment = false;

	/**
	 * Camera zoom endpoints, interpolated by the preview's currentScale: 0 gives 1.0, 1 gives
	 * 1.18, and 0.5 gives 1.09.
	 */
	private final float[] camerascale = {1.0f,1.18f};

	public static void showPlayerProfile(UserInfo ui, UserDuelData udd, KWTManager m){
		DuelRankingPlayerProfile pp= new DuelRankingPlayerProfile(ui,udd);
		Vector2D cursorPos = m.getCursorPos(new Vector2D());
		Vector2D size = LookAndFeel.getLAF().getSizeDimension();
		// Animates the window from the cursor to the position clipPosition derives from half the
		// screen size.
		pp.setMotion(cursorPos,
				pp.clipPosition(new Vector2D((int)(size.x*0.5f),(int)(size.y*0.5f)),size)
				);
		pp.show(m);
	}

	/**
	 * Creates the player profile window.
	 * @param ui user info
	 * @param udd duel data
	 */
	public DuelRankingPlayerProfile(UserInfo ui, UserDuelData udd) {
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/duelrankinginfo2.kwt"));
		setUserInfo(ui, udd);
	}

	protected void finishContainerData() {
		preview = new CharaProfilePreviewPanel();
		preview.setContainer(this); // preview container data
		name = (TextFigure)findNamedFigure("name", this);

		// rank information
		if(GameSetting.getSetting().enabledRankEquip()) {
			findNamedComponent("newrank", this).setVisible(true);
			findNamedComponent("oldrank", this).setVisible(false);
			score = (TextFigure)findNamedFigure("score", this);
			rank = (ImageFigure)findNamedFigure("rank", this);
			scrank = (ImageFigure)findNamedFigure("scrank", this);
			rankname = (TextFigure)findNamedFigure("rankname", this);
		} else {
			findNamedComponent("newrank", this).setVisible(false);
			findNamedComponent("oldrank", this).setVisible(true);
			score = (TextFigure)findNamedFigure("o_score", this);
			rank = (ImageFigure)findNamedFigure("o_rank", this);
			rankname = (TextFigure)findNamedFigure("o_rankname", this);
		}

		// buttons
		rec = (Container)findNamedComponent("rec", this);
		rec.addActionListener(this);
		equipment = (Container)findNamedComponent("equipment", this);
		equipment.addActionListener(this);

		GameSetting set = GameSetting.getSetting();
		// Button help text is replaced only for the cn language.
		if(set.isLanguage("cn")){
			rec.setHelpValue(set.getLocalText("$profile.help.rec"));

			equipment.setHelpValue(set.getLocalText("$profile.help.equipment"));
		}

		// load parts panel
		parts = new PlayerPartsPanel();
		parts.setContainer((Container)findNamedComponent("parts", this));

		roupe = (Container)findNamedComponent("roupe", this);
		roupe.addActionListener(this);
		roupe.addMouseListener(this);

		pinfo = new TextFigure[6];
		for(int i=0; i<pinfo.length; i++)
			pinfo[i] = (TextFigure)findNamedFigure("i"+i, this);

		// All ten rows start hidden and are shown only once DuelLogInfoHandler has a name for
		// them.
		history = new Container[10];
		for(int i=0; i<history.length; i++){
			history[i] = (Container)findNamedComponent("h"+i, this);
			history[i].setVisible(false);
		}
	}

	/**
	 * Classifies a duel style into a code from 0 to 8, testing net winnings per bet game first and
	 * then the win ratio. The ratio thresholds are stricter when more than half of the bet games
	 * were challenges.
	 */
	public int getDuelName(UserDuelData d){
		if(d==null) return 0;
		float betgames = d.betgames;
		float betwin = d.betwin;
		float challenge = d.challengenum;
		float wincash = d.wincash;

		// Fewer than 10 bet games, including a null record, yields 0.
		if(betgames<10.0f) return 0;

		// Example: 20 bet games and 2500 wincash give 125 per game, so 1. With 20 bet games, 12
		// challenges (more than 10) and 13 wins, the ratio is 0.65, so 3.
		if(wincash/betgames > 100) return 1;
		else if(wincash/betgames < -100) return 2;
		else if(betgames/2.0f<challenge){
			// betgames is at least 10 here, so the win ratio is always defined.
			if(betwin/betgames > 0.6) return 3;
			else if(betwin/betgames <0.2) return 4;
			return 5;
		} else {
			if(betwin/betgames > 0.8) return 6;
			else if(betwin/betgames <0.4) return 7;
			return 8;
		}
	}

	public void setUserInfo(UserInfo ui, UserDuelData udd) {
		GetAmped2 amped = GetAmped2.getAmped2();
		info = ui;

		UserRecords.Record rec = null;
		UserRecords urec = null;
		try {
			// If the command fails, the stack trace is printed and urec stays null, so wins and
			// losses both show 0.
			urec = (UserRecords)amped.command("get_userrec", info.useridhash);
		} catch (Exception e) { e.printStackTrace(); }
		if (urec!=null && urec.gamerec!=null)
			rec = (UserRecords.Record)urec.gamerec.get(5);

		// Wins are half of winpt, and losses are exp minus that half. Example: winpt 30 and exp 25
		// give 15 wins and 10 losses.
		int wins = (rec==null)?0:(rec.winpt/2);
		int losses = (rec==null)?0:(rec.exp - rec.winpt/2);

		// profile
		name.setText(ui.name);
		score.setText(RaldelinUtil.getScoreString(ui.score));

		preview.setUserInfo(ui);

		RankData.Rank r = ui.getRank();
		if(GameSetting.getSetting().enabledRankEquip()) {
			rank.setTexture(r.getIconTex());
			scrank.setTexture(ui.getRank(true).getSmallIconTex());
		} else {
			rank.setTexture(r.getSmallIconTex());
		}
		rankname.setText(r.getName());
		rankname.reduceStrWidth();
		GameSetting set = GameSetting.getSetting();

		// A null udd shows rating 0, duel class 0 and streak 0.
		pinfo[0].setText(""+((udd==null)?0:udd.rating));
		pinfo[1].setText(set.rank.getDuelClass((udd==null)?0:udd.cls).name);
		pinfo[2].setText(""+((udd==null)?0:udd.winstreak));
		pinfo[3].setText(""+wins);
		pinfo[4].setText(""+losses);

		findNamedComponent("bettitle", this).setVisible(false);

		// Only the viewer's own profile passes the local item list to the parts panel; others get
		// null.
		if(amped != null && ui.useridhash == amped.getUserInfo().useridhash){
			parts.updateData(ui, amped.getUserItems()); // items
		} else {
			parts.updateData(ui, null); // items
		}

		// The names for the logged opponents are requested without blocking; the reply goes to
		// DuelLogInfoHandler.
		if(udd != null && udd.log !=null){
			int[] logids = new int[udd.log.length];
			for(int i=0;i<udd.log.length;i++) logids[i] = udd.log[i].userid;
			amped.onewayCommand(new DuelLogInfoHandler(udd), "duel_getlognames", logids);
		}

		for(int i=0; i<history.length;i++){
			history[i].addMouseListener(this);
		}
	}

	/**
	 * Receives the reply to "duel_getlognames" and fills each hidden history row whose logged user
	 * id has a returned name.
	 */
	private class DuelLogInfoHandler implements Terminal.OnewayHandler {
		final UserDuelData duel;

		private DuelLogInfoHandler(UserDuelData d) { duel = d; }

		public void handleOnewayReturn(int cmd, Object o) {
			if(o==null || !(o instanceof Object[])) return;
			Object []pair = (Object[])o;
			// The reply must be a pair {String[] names, int[] ids}. Names are looked up by id, not
			// by log position.
			if(o==null || !(pair[0] instanceof String[]) || !(pair[1] instanceof int[]))
				return;
			String []names = (String[])pair[0];
			int []ids = (int[])pair[1];

			GameSetting set = GameSetting.getSetting();
			synchronized(KWTManager.PAINT_LOCK){
				for(int i=0; i<history.length;i++){
					// Rows that are already visible are left unchanged.
					if(history[i].isVisible()) continue;
					if(duel==null || duel.log==null || i>=duel.log.length) {
						history[i].setVisible(false);
						continue;
					}

					boolean match = false;
					int j;
					// Linear search for this entry's user id; the index where it stops selects the
					// matching name.
					for(j=0; j<ids.length; j++){
						if(ids[j]==duel.log[i].userid) {
							match = true;
							break;
						}
					}
					if(names == null || !match || names[j]==null){
						history[i].setVisible(false);
						continue;
					}


					((TextFigure)DuelBattlePanel.findNamedFigure("c"+i, DuelRankingPlayerProfile.this)).
						setText(set.rank.getDuelClass(duel.log[i].cls).name);
					TextFigure n = (TextFigure)DuelBattlePanel.findNamedFigure("n"+i, DuelRankingPlayerProfile.this);
					n.setText(names[j]);
					n.reduceStrWidth();
					// The win value maps to a result frame: 0 gives frame 1, 1 gives frame 0, and
					// any other value gives frame 2.
					int frame = (duel.log[i].win==0)?1:(duel.log[i].win==1)?0:2;
					((Container)DuelBattlePanel.findNamedComponent("r"+i, DuelRankingPlayerProfile.this)).skipFrameTo(frame);

					// Official duels are marked by moving the row to frame 1.
					if(duel.log[i].official) {
						history[i].skipFrameTo(1.0f);
					}
					history[i].setVisible(true);
				}
			}
		}

	}

	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src == rec){
			GetAmped2 amped = GetAmped2.getAmped2();
			try {
				UserRecords rec;
				// The viewer's own records come from local data; another player's are fetched with
				// "get_userrec".
				if(info.useridhash == amped.getUserInfo().useridhash) {
					UserRecordsDialog.show(amped.getUserData(), getKWTManager());
				} else {
					rec = (UserRecords)amped.command("get_userrec", new Integer(info.useridhash));
					UserRecordsDialog.show(rec, getKWTManager());
				}
				e.consume();
			} catch (Exception ex) { ex.printStackTrace(); }
		} else if(src == equipment) {
			// Clicks are ignored while the parts panel is animating, which keeps showEquipment in
			// step with the show or hide method that last ran.
			if(!parts.isMethodRunning()){
				parts.updateItems();
				showEquipment = !showEquipment;
				if(showEquipment) parts.performMethod("showEquipment");
				else parts.performMethod("hideEquipment");
			}
			e.consume();
		} else if(src == roupe) {

			e.consume();
		}

	}

	/**
	 * Last pointer position, reset on each press and drag so each drag step uses only its own
	 * delta.
	 */
	Vector2D oldMousePos = new Vector2D();

	@Override
	public void mousePressed(MouseEvent e){

		oldMousePos.x = e.getX();
		oldMousePos.y = e.getY();

	}

	@Override
	public void mouseDragged(MouseEvent e){
		Object src = e.getSource();
		if(src == roupe) {
			float scale = 0.003f;
			// Dragging up enlarges the preview. Example: a 100-pixel drag downward lowers
			// currentScale by 0.3 before it is clamped to 0–1.
			float dy = e.getY()-oldMousePos.y;
			preview.currentScale += -dy*scale;

			oldMousePos.x = e.getX();
			oldMousePos.y = e.getY();

			if(preview.currentScale<=preview.SCALE_MIN) {preview.currentScale=preview.SCALE_MIN;}
			if(preview.currentScale>=preview.SCALE_MAX) {preview.currentScale=preview.SCALE_MAX;}
			preview.updatePreview();

			preview.updateCameraScale();
		}
	}

	@Override
	public void mouseClicked(MouseEvent e){
		Object src = e.getSource();
		if(src == roupe) {
			float scale;
			// At or above the midpoint (0.5), a click snaps to the minimum; below it, to the
			// maximum.
			if(preview.currentScale>=preview.SCALE_MIN+(preview.SCALE_MAX-preview.SCALE_MIN)/2) {
				scale = preview.SCALE_MIN;
			} else {
				scale = preview.SCALE_MAX;
			}
			preview.setScale(scale);
			preview.updateCameraScale();

		}
	}

	/**
	 * Wraps the named "preview" component and keeps currentScale, which is clamped to 0–1 and
	 * interpolates its layout and camera zoom.
	 */
	class CharaProfilePreviewPanel extends MouseAdaptor {
		Container cnt;
		CharaPreviewPanel preview;

		final float SCALE_MIN = 0f;
		final float SCALE_MAX = 1f;
		float currentScale = SCALE_MIN;

		public CharaProfilePreviewPanel() {}

		public void setUserInfo(UserInfo i){
			preview.setUserInfo(i);
		}

		public StagePlayerData getStagePlayData(){
			return preview.getPlayer().getStagePlayData();
		}

		public void setCameraScale(float s){
			preview.setCameraScale(s);
		}

		void setContainer(Container c) {
			cnt = c;
			cnt.addMouseListener(this);
			preview = (CharaPreviewPanel)findNamedComponent("preview", cnt);
			// The preview's bounds origin is kept at 0,0 so that only p.y moves it; updatePreview
			// resets it the same way.
			preview.bnd.x = 0;
			preview.bnd.y = 0;
		}

		public void setScale(float s) {
			currentScale = s;
			updatePreview();
		}

		void updatePreview() {
			int[] heights = new int[]{155, 281};
			int[] ys = new int[]{4,113};
			// Example: scale 0 gives height 155 and y 113, scale 1 gives height 281 and y 4, and
			// scale 0.5 gives height 218 and y 58.5.
			preview.bnd.h = heights[0] + (heights[1]-heights[0])*currentScale;
			preview.p.y = ys[1] + (ys[0]-ys[1])*currentScale;
			preview.bnd.x = 0; preview.bnd.y = 0;
			preview.updateMatrix();
			preview.updateLayout();
			preview.repaint();
		}

		void updateCameraScale() {
			setCameraScale(camerascale[0]+(camerascale[1]-camerascale[0])*currentScale);
		}

		public void mouseClicked(MouseEvent e) {
			if(isMethodRunning()) return;
			Object src = e.getSource();
			if(src == preview) {
				// A click snaps to the opposite end of the range, using the same 0.5 midpoint as
				// the outer handler.
				float scale = (currentScale>=0.5f)? SCALE_MIN : SCALE_MAX;
				setScale(scale);
				updateCameraScale();
			}
		}
		public void mouseWheelMoved(MouseEvent e) {
			if(isMethodRunning()) return;
			float scale = 0.07f;
			// A rotation of 1 enlarges by 0.07 and -1 shrinks by 0.07, each clamped to the range.
			// Any other rotation value is ignored. Example: 0.98 + 0.07 = 1.05 is clamped to 1.
			switch (e.getWheelRotation()) {
			case 1:
				if(currentScale>=SCALE_MAX) break;
				currentScale+=scale;
				if(currentScale>=SCALE_MAX) currentScale=SCALE_MAX;
				updateCameraScale();
				updatePreview();
				break;
			case -1:
				if(currentScale<=SCALE_MIN) break;
				currentScale-=scale;
				if(currentScale<=SCALE_MIN) currentScale=SCALE_MIN;
				updateCameraScale();
				updatePreview();
				break;
			default: break;
		}
		}
	}
}
