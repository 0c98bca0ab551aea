/*
 * Drives the in-match HUD for a dogfight stage. At construction it picks one of two layouts: a
 * normal one with up to eight player tabs (or two duel tabs), or a street one where only the own
 * player has a full tab and everyone appears as a small tab. The constructor loads the layout and
 * binds named components, then init() fills the tabs in a fixed order and prepares the score
 * widgets. Stage events pass through processAmpedEvent to tabs and small tabs. Stage panel events
 * store score and rank tables and queue point popups, which updateFrame drains later. Number keys
 * and camera cycling pick targets from the same tab arrays and refresh the record display after
 * each switch.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuildData;
import ga2.data.TournamentData;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.gfx.Camerawork;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.PlayerTab;
import ga2.laf.amped2.SkinIcon;
import ga2.laf.amped2.TechStatePanel;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerRingoutEvent;
import ga2.stage.event.StagePanelEvent;

import java.util.ArrayList;

import raldelin.gfx.KGLModel;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTClock;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.AdjustableClock;

public class DogfightStagePanel extends StagePanel {
	/**
	 * Filled from the layout components p0..p7 in the normal layout. In the street layout only
	 * index 0 is bound, so lookups there stop at the first slot.
	 */
	PlayerTab[] player = new PlayerTab[8];
	/**
	 * Bound to pd0 and pd1, either of which may be absent from the layout; used instead of player
	 * whenever duelmode is set.
	 */
	PlayerTab[] duelplayer = new PlayerTab[2]; 
	/**
	 * Next free slot for group 0/1 players (idx1) and for group 2 players (idx2). init rewrites
	 * both before and after adding the own player, so an own player in group 0, 1 or 2 lands in
	 * slot 0.
	 */
	int idx1, idx2=4;
	TechStatePanel techstate;
	ArrayList<SmallTab> smalltabs = new ArrayList<SmallTab>();
	Container players;
	Container c_guildsinfo = null;
	/**
	 * Guild ids from the room info, one per team, used to fill c_team1, c_team2, ... in team
	 * fights; stays null unless the game id is 5.
	 */
	int[] guilds = null;
	/**
	 * Rows of [useridhash, value] read through getValue; dogrank values carry an offset of 20 that
	 * is removed before they become frames or ranks.
	 */
	int[][] scorept;
	public int[][] dogrank; 
	/**
	 * Pending popups as double[]{score, rate}. getpt1 and getpt2 hold group 1 and group 2 entries
	 * in team fights, where a negative rate carries a combo count.
	 */
	ArrayList getpt;
	ArrayList getpt1;
	ArrayList getpt2;
	ChatPopup chat0, chat1;
	TextFigure teamr, teamb;
	/**
	 * Totals and alive counts shown as "cur/max" in the street layout; r is group 1 (group 0 in
	 * single fights) and b is group 2.
	 */
	int maxr, maxb;
	int curr, curb;
	KWTStruct srt;
	Container c_dogfight;
	Container c_dogrank;
	Container c_canvas;
	Container c_atpt;
	Container c_atpt1;
	Container c_atpt2;
	Container c_combo1;
	Container c_combo2;
	private boolean isPlayback = false;
	boolean duelmode;
	boolean isStreetStyle;
	public boolean teamfight = false;
	private boolean isViewer = false;
	/**
	 * Time after which the next queued point popup may show; reset to the current time each frame,
	 * so the queues drain one entry per queue per frame.
	 */
	long showgetpttime;
	/**
	 * Origin for ChatPopup.showtime, so popup times are small relative values that can be compared
	 * to find the older popup.
	 */
	long chatbasetime = System.currentTimeMillis();
	int playernum;
	int gameid;

	public int getPlayerNum() {
		return playernum;
	}

//(1)---------------------------------------------------------------------STAGEPANEL---
	public DogfightStagePanel(StageConnector c, float cw, float ch) {
		super(c);
		setRect(0, 0, cw, ch);

		// Room info comes from the stage first and, if missing, from the client's current room
		// when that is a GameRoomInfo. Without either, gameid stays 0 and init falls back to 8
		// later.
		GameRoomInfo gri = con.getStage().roominfo;
		if (gri == null) {
			GetAmped2 ga = GetAmped2.getAmped2();
			if (ga.getCurrentRoomInfo() instanceof GameRoomInfo)
				gri = (GameRoomInfo) GetAmped2.getAmped2()
						.getCurrentRoomInfo();
		}
		if (gri != null) {
			gameid = gri.gameid;
			// For game id 5 the connector's room info is used instead; more than eight members, or
			// no info at all, switches to the street layout.
			if (gameid == 5) {
				gri = con.getGameRoomInfo();
				if (gri != null) {
					guilds = gri.guilds;
					if (gri.getMembersNum() > 8)
						isStreetStyle = true;
				} else {
					isStreetStyle = true;
				}
			}
		}
		// ---------

		GameSetting.getSetting().println("gameid:" + gameid);

		// stage mode 18: duel
		duelmode = con.getStage().getStageMode() == 18;

		if (!isStreetStyle) { // normal game
			// kwt wo yomikomi
			srt = (KWTStruct) LookAndFeel.getLAF().getKWTStruct(
					"kwtdocs/stage_tournament2.kwt");
			setStruct(srt);
			placeStageCanvas(con.getStageCanvas());

			// player ni setsuzoku
			for (int l = 0; l < 8; l++) {
				// Every slot p0..p7 has to exist in this layout, since later loops dereference all
				// eight tabs without null checks.
				player[l] = (PlayerTab) findNamedComponent("p" + l, this);
				player[l].setVisible(false);
			}

			duelplayer[0] = (PlayerTab) findNamedComponent("pd0", this);
			if (duelplayer[0] != null)
				duelplayer[0].setVisible(false);
			duelplayer[1] = (PlayerTab) findNamedComponent("pd1", this);
			if (duelplayer[1] != null) {
				duelplayer[1].setVisible(false);
				// The second duel tab gets a combo offset of 280; this is the only place it is
				// set.
				duelplayer[1].combooffset = 280;
			}

			c_canvas = (Container) findNamedComponent("c_canvas", this);
			c_canvas.skipFrameTo(1);
		} else { // street game
			// kwt wo yomikomi
			srt = (KWTStruct) LookAndFeel.getLAF().getKWTStruct(
					"kwtdocs/stage_tournamentstreet.kwt");
			setStruct(srt);
			placeStageCanvas(con.getStageCanvas());

			// player ni setsuzoku

			player[0] = (PlayerTab) findNamedComponent("player", this);
			player[0].setVisible(false);
			players = (Container) findNamedComponent("players", this);
			teamr = (TextFigure) findNamedFigure("teamr", this);
			teamb = (TextFigure) findNamedFigure("teamb", this);
			chat0 = new ChatPopup(
					(Container) findNamedComponent("chat0", this));
			chat1 = new ChatPopup(
					(Container) findNamedComponent("chat1", this));

			players.setVisible(true);
		}

		techstate = (TechStatePanel) findNamedComponent("tech", this);
		stagechat = new StageChatLog(this);

		c_dogfight = (Container) findNamedComponent("c_dogfight", this);
		c_dogrank = (Container) findNamedComponent("c_dogrank", this);

		getpt = new ArrayList();
		getpt1 = new ArrayList();
		getpt2 = new ArrayList();

		// init runs last because it reads every component bound above, plus the connector's
		// player.
		init();
	}

//(2)---------------------------------------------------------------------UPDATE---
	@Override
	public void updateFrame() {
		// Viewers have no own tech state, so the panel is updated only for a playing or replaying
		// own player.
		if (!isViewer && con.getPlayer() != null) {
			techstate.update(con.getPlayer());
		}
		// ------- hyouji
		if (showgetpttime <= System.currentTimeMillis()) {
			// Adding 0 lets the check above pass again on the next frame, so each queue yields at
			// most one entry per frame instead of flushing all at once.
			showgetpttime = System.currentTimeMillis() + 0;
			// ---------
			if (teamfight) { // team fight
				if (!getpt1.isEmpty()) { // points queued for group 1
					double[] pt = (double[]) getpt1.get(0);
					getpt1.remove(0);
					// Example: {120, 2.5} sets the score text to "120", formats the rate as "2.5"
					// into the localized label, and restarts c_atpt1's show animation.
					if (pt[1] >= 0) { // kill rate {>=0}
						((TextFigure) findNamedFigure("score", c_atpt1))
								.setText((int) pt[0] + "");
						String t = GameSetting.getSetting()
								.getLocalText("$dogfight.label.score.rate",
										String.format("%.1f", pt[1]));
						((TextFigure) findNamedFigure("rate", c_atpt1))
								.setText(t);
						if (c_atpt1.isMethodRunning())
							c_atpt1.cancelMethod();
						c_atpt1.performMethod("show");
					} else { // negative rate holds the combo count
						// Example: a rate of -3 gives -(int)(-3) = 3 and shows combo "3". A rate
						// of -1 gives 1 and skips the display, but the lines below still cancel
						// the other group's running combo and rewind it to frame 0.
						if (-(int) (pt[1]) > 1) { // {>1}
							((TextFigure) findNamedFigure("num", c_combo1))
									.setText((-(int) (pt[1])) + "");
							if (c_combo1.isMethodRunning())
								c_combo1.cancelMethod();
							c_combo1.performMethod("show");
						}
						if (c_combo2.isMethodRunning()) {
							c_combo2.cancelMethod();
							c_combo2.skipFrameTo(0);
						}
					}
				}
				if (!getpt2.isEmpty()) { // points queued for group 2
					double[] pt = (double[]) getpt2.get(0);
					getpt2.remove(0);
					if (pt[1] >= 0) {
						((TextFigure) findNamedFigure("score", c_atpt2))
								.setText((int) pt[0] + "");
						String t = GameSetting.getSetting()
								.getLocalText("$dogfight.label.score.rate",
										String.format("%.1f", pt[1]));
						((TextFigure) findNamedFigure("rate", c_atpt2))
								.setText(t);
						if (c_atpt2.isMethodRunning())
							c_atpt2.cancelMethod();
						c_atpt2.performMethod("show");
					} else {
						if (-(int) (pt[1]) > 1) { // {>1}
							((TextFigure) findNamedFigure("num", c_combo2))
									.setText((-(int) (pt[1])) + "");
							if (c_combo2.isMethodRunning())
								c_combo2.cancelMethod();
							c_combo2.performMethod("show");
						}
						// Mirror of group 1: a group 2 entry with a negative rate clears group 1's
						// running combo.
						if (c_combo1.isMethodRunning()) {
							c_combo1.cancelMethod();
							c_combo1.skipFrameTo(0);
						}
					}
				}
			} else { // single fight
				if (!getpt.isEmpty()) {
					double[] pt = (double[]) getpt.get(0); // {[0]:score,
															// [1]:killrate}
					getpt.remove(0);
					// c_atpt is bound only by updateRecord, so entries taken from the queue before
					// the first score update are dropped here without display.
					if (pt != null && c_atpt != null) {
						((TextFigure) findNamedFigure("score", c_atpt))
								.setText((int) pt[0] + ""); // {-now
															// score}
						String t = GameSetting.getSetting()
								.getLocalText("$dogfight.label.score.rate",
										String.format("%.1f", pt[1])); // {-kill
																		// rate}
						((TextFigure) findNamedFigure("rate", c_atpt))
								.setText(t);
						if (c_atpt.isMethodRunning())
							c_atpt.cancelMethod();
						c_atpt.performMethod("show");
					}
				}
			}
		}
		// ---------
		super.updateFrame();
	}

//(3)---------------------------------------------------------------------INITIALIZE---
	void init() {
		// The connector's subtype decides playback and viewer modes, which later gate tab numbers,
		// tech state and the score widgets.
		isPlayback = (con instanceof StageConnector.Playback);
		isViewer = (con instanceof StageConnector.Viewer);

		playernum = con.getStage().getPlayerCount();

		PlayerViewModel p = con.getPlayer();

		// In a duel the own player takes duel slot 0 whichever group it belongs to.
		if (duelmode) {
			idx1 = 0;
			idx2 = 0;
		}

		// own player
		if (p.getGroup() == 2) { // team fight
			// With the own player in group 2, its tab takes slot 0 through idx2 while group 1
			// players start at slot 4. Example: the own player and one ally in group 2 fill
			// player[0] and player[1]; two enemies fill player[4] and player[5].
			teamfight = true;
			if (isStreetStyle)
				players.skipFrameTo(1);
			idx2 = 0;
			idx1 = 4;
		}
		if (!isStreetStyle) {
			addPlayer(p);
		} else {
			addPlayer(p, true); // street fight
		}
		initVoiceChatState(p);

		// The remaining duel players go to slot 1, and addPlayer stops at index 2, so only one
		// slot is left for opponents.
		if (duelmode) {
			idx2 = 1;
			idx1 = 1;
		}

		// add the other players
		for (int l = stage.getModelNum() - 1; l >= 0; l--) {
			// Models are walked from last to first, so tab order follows reverse model order; the
			// own player is skipped because it was added above.
			AmpedModel m = stage.modelAt(l);
			if (m != p && (m instanceof PlayerViewModel)) {
				if (!isStreetStyle){
					addPlayer((PlayerViewModel) m);
				}else {
					addPlayer((PlayerViewModel) m, false); // street game
				}
				initVoiceChatState((PlayerViewModel) m);
			}
		}
		if (stage.getCountDown() >= 0)
			startCountdown();

		techstate.setVisible(!isViewer);

		if (!isViewer)
			techstate.init(con.getPlayer());

		// An unset game id falls back to 8 in both single and team fights, so getTournament below
		// receives a nonzero id.
		if (gameid == 0) {
			gameid = (teamfight) ? 8 : 8;
		}

		// Single-fight playback and viewing show no score widgets. Otherwise the goal text uses
		// the tournament's required score for the current player count.
		if (!teamfight && (isPlayback || isViewer)) { // {states disable}
			c_dogfight.skipFrameTo(0);
		} else {
			c_dogfight.skipFrameTo((teamfight) ? 2 : 1); // {1,2}:single,group
															// fight

			GameSetting set = GameSetting.getSetting();

			int reqscore = set.getTournament(gameid).getReqScore(playernum);

			if (teamfight) {
				Container c_tdogfight = (Container) findNamedComponent(
						"c_tdogfight", c_dogfight);
				
				((TextFigure) findNamedFigure("scoret1", c_tdogfight))
						.setText("0");
				((TextFigure) findNamedFigure("scoret2", c_tdogfight))
						.setText("0");
				
				
				((TextFigure) findNamedFigure("goalt1", c_tdogfight))
						.setText(set.getLocalText("$dogfight.label.score.goal",
								reqscore));
				((TextFigure) findNamedFigure("goalt2", c_tdogfight))
						.setText(set.getLocalText("$dogfight.label.score.goal",
								reqscore));
				
				
				c_guildsinfo = (Container) findNamedComponent("c_guildsinfo",
						c_tdogfight);
				// Team i (0-based) fills container c_team(i+1) with the guild's name and icon;
				// without guild ids the whole guild block is hidden.
				if (guilds != null) {
					for (int i = 0; i < guilds.length; i++) {
						GuildData gd = GetAmped2.getAmped2().getGuildData(
								guilds[i]);
						Container c_team = (Container) findNamedComponent(
								"c_team" + (i + 1), c_guildsinfo);
						c_team.setText("name", gd.name);
						((SkinIcon) findNamedComponent("icon", c_team))
								.setSkinID(gd.iconid);
					}
					c_guildsinfo.setVisible(true);
				} else
					c_guildsinfo.setVisible(false);

				// These four containers are bound only here, so updateTeamRecord and the team
				// branch of updateFrame rely on init having run with teamfight set.
				c_atpt1 = (Container) findNamedComponent("c_atpt1", c_tdogfight);
				c_atpt2 = (Container) findNamedComponent("c_atpt2", c_tdogfight);
				c_combo1 = (Container) findNamedComponent("c_combo1",
						c_tdogfight);
				c_combo2 = (Container) findNamedComponent("c_combo2",
						c_tdogfight);
			} else {
				Container c_adogfight = (Container) findNamedComponent(
						"c_adogfight", c_dogfight);
				c_adogfight.skipFrameTo(0);

				Container c_state = (Container) findNamedComponent("c_state",
						c_adogfight);
				((KGLCanvas) findNamedComponent("canvas", c_state)).setVisible(false);
				((Container) findNamedComponent("rank", c_state)).skipFrameTo(0);
				((TextFigure) findNamedFigure("score", c_state)).setText("0");
				((TextFigure) findNamedFigure("goal", c_state))
						.setText(set.getLocalText("$dogfight.label.score.goal",
								reqscore));
			}
		}

		// Street counters are computed once here from the small tabs: the number of tabs in each
		// group and, of those, how many players are not dead.
		if (isStreetStyle) { // street game...
			if (teamfight) {
				chat0.setTeam(1);
				chat1.setTeam(2);
				maxb = 0;
				curb = 0;
				maxr = 0;
				curr = 0;
				for (SmallTab t : smalltabs) {
					if (t.player.getGroup() == 1) {
						maxr++;
						if (!t.player.isDead())
							curr++;
					} else if (t.player.getGroup() == 2) {
						maxb++;
						if (!t.player.isDead())
							curb++;
					}
				}
				teamr.setText(curr + "/" + maxr);
				teamb.setText(curb + "/" + maxb);

			} else { // single fight
				chat0.setTeam(0);
				chat1.setTeam(0);

				maxr = 0;
				curr = 0;
				for (SmallTab t : smalltabs) {
					if (t.player.getGroup() == 0) {
						maxr++;
						if (!t.player.isDead())
							curr++;
					}
				}
				teamr.setText(curr + "/" + maxr);
			}
		} else { // normal game
			// Rank-change canvases start hidden; updateRecord and updateTeamRecord show the one
			// matching a tab when that tab's rank changes.
			for (int i = 0; i < player.length; i++) {
				((KGLCanvas) findNamedComponent("canvas" + i, c_canvas))
						.setVisible(false);
			}
		}
	}

//(4)---------------------------------------------------------------------ADD PLAYER---
	void addPlayer(PlayerViewModel m) {
		// Each group uses its own slot counter. When the counter reaches capacity (2 in a duel, 8
		// otherwise), the player is not shown. setTextNo receives the counter after the increment,
		// so tab numbers are 1-based.
		PlayerTab t;
		switch (m.getGroup()) {
		case 0:// single fight
		case 1:
			if (duelmode) {
				if (idx1 >= 2)
					return;
				t = duelplayer[idx1++];
			} else {
				if (idx1 >= 8)
					return;
				t = player[idx1++];
			}
			t.setTextNo(idx1);
			break;
		// Group 2 also marks the match as a team fight and gives the name a cloned text style with
		// a new effect colour.
		case 2: // team fight
			teamfight = true;
			if (duelmode) {
				if (idx2 >= 2)
					return;
				t = duelplayer[idx2++];
			} else {
				if (idx2 >= 8)
					return;
				t = player[idx2++];
			}
			t.setTextNo(idx2);
			TextStyle ts = (TextStyle) t.getNameFigure().getTextStyle().clone();
			ts.efxval = new KWTColor(0x3366ff);
			t.getNameFigure().setTextStyle(ts, KWTManager.getLibrary());
			break;
		case 5:
			addPlayer(m, false);
			return;
		default:
			return;
		}
		t.setPlayerViewModel(stage.getStageMode(), m);
		// Tab numbers are shown only in playback or viewer mode.
		t.setVisibleNo(isPlayback||isViewer);
		t.setVisible(true);
	}

	void addPlayer(PlayerViewModel m, boolean self) {
		// Group 5, group -1, and any call made after the game is set are ignored, so those players
		// get no small tab.
		if (m.getGroup() == 5 || m.getGroup() == -1 || gameset) {
			return; // {skip observer}
		}
		// Only the own player in a non-viewer session fills the street layout's single PlayerTab.
		// Every accepted player, the own player included, also gets a SmallTab.
		if (self && !isViewer) {
			PlayerTab t = player[0];
			TextStyle ts = (TextStyle) t.getNameFigure().getTextStyle()
					.clone();
			ts.efxval = new KWTColor(0x3366ff);
			t.getNameFigure().setTextStyle(ts, KWTManager.getLibrary());
			t.setPlayerViewModel(stage.getStageMode(), m);
			t.setVisibleNo(isPlayback);
			t.setVisible(true);
		}

		// Generated NPCs in group 2 do not switch the panel into team mode.
		if (!m.isGeneratedNPC() && m.getGroup() == 2) { // team fight
			teamfight = true;
			if (isStreetStyle)
				players.skipFrameTo(1);
		}

		SmallTab tab = new SmallTab();
		tab.setPlayer(m, true);
		add(tab);
		smalltabs.add(tab);
	}

//(5)---------------------------------------------------------------------EVENT---
	@Override
	protected void processAmpedEvent(int pid, AmpedEvent e) {

		// An event with a source id reaches both the matching PlayerTab, if any, and the matching
		// SmallTab.
		if (e.srcid >= 0) {
			PlayerTab t = getPlayerTab(e.srcid);
			if (t != null) {
				if (isStreetStyle) { // street game: chat events (90) go to the small tabs
					if (e.id != 90)
						t.processAmpedEvent(e);
				} else
					t.processAmpedEvent(e);
			}

			SmallTab st = getSmallTab(e.srcid); // small panel
			if (st != null)
				st.processAmpedEvent(e);

		}

		// player jibun kara no event
		if (!isViewer && e.srcid == con.getPlayer().getID()) {
			techstate.processAmpedEvent(e);
		}

		// Duel lead markers are refreshed on every event; this code assumes both duel tabs exist
		// in the layout, since they are dereferenced without a null check.
		if (duelmode) {
			if (duelplayer[0].player != null)
				duelplayer[0].showLead(duelplayer[0].player.duellead);
			if (duelplayer[1].player != null)
				duelplayer[1].showLead(duelplayer[1].player.duellead);
		}

		switch (e.id) {
		// Event 70 registers a small tab for the source model through the two-argument overload,
		// which drops observers and any post-game calls.
		case 70:
			AmpedModel m = stage.getModel(e.srcid);
			if (m instanceof PlayerViewModel) {
				PlayerViewModel pvm = (PlayerViewModel) m;
				addPlayer(pvm, false);
			}
			break;
		}
		
		GameSetting set = GameSetting.getSetting();
		// Tab numbers are updated only in the normal layout, and only when the language setting
		// matches "kr" or "ja".
		if (!isStreetStyle && set.isLanguage("kr", "ja")) 
			showCameraNumber(e);
		
		super.processAmpedEvent(pid, e);
	}

	/**
	 * Linear scan of [key, value] rows that returns the first matching value, or 0 when the key is
	 * absent.
	 */
	public int getValue(int[][] values, int useridhash) {
		for (int i = 0; i < values.length; i++) {
			if (values[i][0] == useridhash)
				return values[i][1];
		}
		return 0;
	}

	/**
	 * Refreshes the single-fight score and rank display. It needs both tables from a type 35 panel
	 * event; until both have arrived it does nothing.
	 */
	private void updateRecord() {
		if (scorept == null || dogrank == null)
			return;

		GameSetting set = GameSetting.getSetting();
		Container c_adogfight = (Container) findNamedComponent(
				"c_adogfight", c_dogfight);

		Container c_state = (Container) findNamedComponent("c_state",
				c_adogfight);

		c_atpt = (Container) findNamedComponent("c_atpt", c_state);
		Container c_gauge = (Container) findNamedComponent("c_gauge", c_state);
		Container c_gauge_w = (Container) findNamedComponent("c_gauge_w",
				c_state);

		for (int i = 0; i < player.length; i++) {
			if (player[i] != null) {

				if (player[i].player != null) {
					int sc = getValue(scorept, player[i].player
							.getUserInfo().useridhash);
					TextFigure ts = (TextFigure) findNamedFigure("score"
							+ i, c_dogrank);
					if (ts != null) {
						ts.setText(set.getLocalText(
								"$dogfight.label.score.p", sc));
					}
					
					if (i == 0) {
						// The own tab's popup anchor slides along the bar. Example: a score of 50
						// with 100 required gives per 0.5 and x = 40 + 174 * 0.5 = 127. Negative
						// scores pin the anchor to 40, and scores above the goal pin it to 214.
						float per = (float) sc
								/ set.getTournament(gameid)
										.getReqScore(playernum);
						per = (sc < 0) ? 0 : (per > 1) ? 1 : per;
						c_atpt.setPosition(40 + 174 * per, 12);
					}
					
				}

				Container c_rank = (Container) findNamedComponent("c_rank"
						+ i, c_dogrank);
				if (c_rank != null)
					c_rank.skipFrameTo(0);

				if (player[i].player != null
						&& player[i].player.getUserInfo() != null) {
					// Rank values lose their offset of 20 and become 1-based frames: a value of 20
					// gives frame 1, and 27 gives frame 8. A user missing from the table makes
					// getValue return 0, so r is -19.
					int r = getValue(dogrank,
							player[i].player.getUserInfo().useridhash) - 20 + 1;

					if (c_rank != null) {
						int old = (int) c_rank.getFrame();
						c_rank.skipFrameTo(r);
						// The up/down animation plays only when a previous rank frame existed (not
						// 0), the rank actually changed, and isShowRankup allows it. A lower frame
						// number is a better rank, so it plays "up".
						if (old != 0 && r != old
								&& isShowRankup(r) && !isStreetStyle) {
							KGLCanvas canvas = (KGLCanvas) findNamedComponent(
									"canvas" + i, c_canvas);
							canvas.setVisible(true);
							canvas.startScript((r < old) ? "up" : "down");
						}
					}

					if (i == 0 && !isPlayback && !isViewer) {
						Container rank = (Container) findNamedComponent(
								"rank", c_state);

						int old = (int) rank.getFrame();
						rank.skipFrameTo(r);
						if (old != 0 && r != old && isShowRankup(r)) {
							KGLCanvas canvas = (KGLCanvas) findNamedComponent(
									"canvas", c_state);
							canvas.setVisible(true);
							canvas.startScript((r < old) ? "up" : "down");
						}

					}
				}
			}
		}

		if (!isPlayback && !isViewer) {

			int pscore = getValue(scorept, player[0].player.getUserInfo().useridhash);

			((TextFigure) findNamedFigure("score", c_state))
					.setText(pscore + "");

			// The own gauge uses ten frames for the full goal. Example: 30 of 100 required gives
			// frame 3.
			float f = 10.0f
					* ((float) pscore / set.getTournament(gameid)
							.getReqScore(playernum));

			// When rising, the white gauge jumps to the new value and the main gauge eases up with
			// 0.9. When falling, the main gauge drops at once and the white gauge eases down after
			// it.
			if (f >= c_gauge.getFrame()) {
				c_gauge_w.skipFrameTo(f);
				c_gauge.moveFrameTo(f, 0.9f);
			} else {
				c_gauge.skipFrameTo(f);
				c_gauge_w.moveFrameTo(f, 0.9f);
			}

		}
	}

	/**
	 * Always false in team or street fights. Rank 8 always qualifies; any other rank qualifies
	 * when at least one tab's current c_rank frame is higher than it.
	 */
	public boolean isShowRankup(int myrank) {
		if (teamfight || isStreetStyle) return false;
		
		if (myrank == 8)
			return true;
		for (int i = 0; i < player.length; i++) {

			int rank = (int) ((Container) findNamedComponent("c_rank" + i,
					c_dogrank)).getFrame();

			if (myrank < rank) {
				return true;
			}
		}

		return false;
	}

	/**
	 * score[1] belongs to team 1 and score[0] to team 2 throughout: texts, gauges and popup
	 * anchors.
	 */
	private void updateTeamRecord(int[] score) {
		GameSetting set = GameSetting.getSetting();
		Container c_tdogfight = (Container) findNamedComponent(
				"c_tdogfight", c_dogfight);

		Container c_gaugeteam1 = (Container) findNamedComponent(
				"c_gauge_team1", c_tdogfight);
		Container c_gaugeteam2 = (Container) findNamedComponent(
				"c_gauge_team2", c_tdogfight);
		Container c_gaugeteam1_w = (Container) findNamedComponent(
				"c_gauge_team1_w", c_tdogfight);
		Container c_gaugeteam2_w = (Container) findNamedComponent(
				"c_gauge_team2_w", c_tdogfight);
		int reqscore = set.getTournament(gameid).getReqScore(playernum);

		((TextFigure) findNamedFigure("scoret1", c_tdogfight))
				.setText(score[1] + "");
		((TextFigure) findNamedFigure("scoret2", c_tdogfight))
				.setText(score[0] + "");
		
		float f1 = 10.0f * ((float) score[1] / reqscore);
		float f2 = 10.0f * ((float) score[0] / reqscore);

		if (f1 >= c_gaugeteam1.getFrame()) {
			c_gaugeteam1_w.skipFrameTo(f1);
			c_gaugeteam1.moveFrameTo(f1, 0.9f);
		} else {
			c_gaugeteam1.skipFrameTo(f1);
			c_gaugeteam1_w.moveFrameTo(f1, 0.9f);
		}

		if (f2 >= c_gaugeteam2.getFrame()) {
			c_gaugeteam2_w.skipFrameTo(f2);
			c_gaugeteam2.moveFrameTo(f2, 0.9f);
		} else {
			c_gaugeteam2.skipFrameTo(f2);
			c_gaugeteam2_w.moveFrameTo(f2, 0.9f);
		}
		
		// Team 2's anchor moves right from 205 and team 1's moves left from 170, each clamped to
		// 0..1 of the goal. Example: team 1 at 40 of 100 gives 170 - 186 * 0.4 = 95.6.
		float per = (float) score[0] / reqscore;
		per = (score[0] < 0) ? 0 : (per > 1) ? 1 : per;
		c_atpt2.setPosition(205 + 186 * per, 12);
		per = (float) score[1] / reqscore;
		per = (score[1] < 0) ? 0 : (per > 1) ? 1 : per;
		c_atpt1.setPosition(170 - 186 * per, 12);
		
		// Per-tab scores and ranks appear only once both tables have arrived; the team gauges
		// above update regardless.
		if (scorept == null || dogrank == null)
			return;

		for (int i = 0; i < player.length; i++) {
			if (player[i] != null) {

				if (player[i].player != null) {
					int sc = getValue(scorept, player[i].player
							.getUserInfo().useridhash);
					TextFigure ts = (TextFigure) findNamedFigure("score"
							+ i, c_dogrank);
					if (ts != null) {
						ts.setText(set.getLocalText(
								"$dogfight.label.score.p", sc));
					}

				}

				// In the street layout the per-tab rank frames and animations are skipped.
				if (!isStreetStyle) {
					Container c_rank = (Container) findNamedComponent(
							"c_rank" + i, c_dogrank);
					if (c_rank != null)
						c_rank.skipFrameTo(0);

					if (player[i].player != null
							&& player[i].player.getUserInfo() != null) {
						int r = getValue(dogrank, player[i].player
								.getUserInfo().useridhash) - 20 + 1;

						if (c_rank != null) {
							int old = (int) c_rank.getFrame();
							c_rank.skipFrameTo(r);
							if (old != 0 && r != old && isShowRankup(r)) {
								KGLCanvas canvas = (KGLCanvas) findNamedComponent(
										"canvas" + i, c_canvas);
								canvas.setVisible(true);
								canvas.startScript((r < old) ? "up" : "down");
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The index is not used. The same c_canvas entry is returned for any argument, or null when
	 * c_canvas was never bound, as in the street layout.
	 */
	public Container.Entry getRankupCanvasEntry (int i) {
		return (c_canvas == null) ? null : c_canvas.getEntry();
	}

	@Override
	protected void processStagePanelEvent(StagePanelEvent e) {
		super.processStagePanelEvent(e);
		// The own user's hash comes from tab 0. It is -1 when there is no tab or player yet, which
		// matches no points in single fights.
		int useridhash = -1;
		if (player[0] != null && player[0].player != null) {
			useridhash = player[0].player.getUserInfo().useridhash;
		}

		switch (e.subid) {
		case 35: // score and rank info

			// A null argument keeps the previously received table, so an event may update only one
			// of them.
			if (e.args[0] != null) {
				scorept = (int[][]) e.args[0];
			}
			if (e.args[1] != null) {
				dogrank = (int[][]) e.args[1];
			}
			
			// Outside viewer mode, a zero hash read from the tab is replaced by the logged-in
			// user's hash.
			if (useridhash == 0 && !isViewer)
				useridhash = con.getUserData().info.useridhash;

			if (teamfight) {
				if (e.args[2] != null)
					updateTeamRecord((int[]) e.args[2]);
			} else {
				updateRecord();
			}

			break;
		case 36: // points gained
			// Arguments are {useridhash Integer, score Float, rate Float, group Integer}; the
			// group is read only in team fights.
			if (e.args == null)
				break;
			if (teamfight) {
				// In team fights, combo entries (negative rate) are queued for any player, while
				// score entries are queued only for the own user. Groups other than 1 and 2 are
				// dropped.
				if (((Integer) e.args[0]) == useridhash
						|| ((Float) e.args[2]) < 0) {
					if (((Integer) e.args[3]) == 1)
						getpt1.add(new double[] {
								((Float) e.args[1]).floatValue(),
								((Float) e.args[2]).floatValue() }); // group1
					if (((Integer) e.args[3]) == 2)
						getpt2.add(new double[] {
								((Float) e.args[1]).floatValue(),
								((Float) e.args[2]).floatValue() }); // group2

				}
			} else {
				if (((Integer) e.args[0]) == useridhash) {
					getpt.add(new double[] {
							((Float) e.args[1]).floatValue(),
							((Float) e.args[2]).floatValue() });
				}
			}
			break;
		}
	}

	protected void processDuelGameSet(Object[] arg) {
		// The clock is backed up before its time scale drops to 0.3, slowing the stage while the
		// game-set panel covers the whole panel.
		con.getStage().backupClock();
		KWTClock clock = (KWTClock) con.getStage().getClock();
		((AdjustableClock) clock.getOriginal()).setTimeScale(0.3f);

		DuelGameSetPanel dgsp = new DuelGameSetPanel(con, arg);
		dgsp.setRect(0, 0, bnd.w, bnd.h);
		add(dgsp);
		dgsp.show();

		playSound(33);
	}

	private void showCameraNumber(AmpedEvent e) {
		// getHP returns -1 for unrelated events, which matches neither playback branch below.
		int hp = getHP(e);

		if (isViewer) {

			// Viewers recompute every tab from current HP and hide the numbers of players at 0 HP;
			// playback reacts only to the event's own player.
			for (int l = 0; l < 8; l++) {

				PlayerTab pt = player[l];
				if (pt.player != null) {
					pt.setVisibleNo(!(pt.player.HP == 0));
				}
			}
		} else if (isPlayback) {

			if (hp == 0) {
				PlayerTab pt = getPlayerTab(e.srcid);
				if (pt != null)
					pt.setVisibleNo(false);
			} else if (hp == -2) { // respawn

				PlayerTab pt = getPlayerTab(e.srcid);
				if (pt != null)
					pt.setVisibleNo(true);
			}
		}
	}

	/**
	 * Derives an HP value from the event type. Attack events carry it directly, and ring-out reads
	 * it from the tab's model. Event 55 maps to -2. Event 51 carries it either as the first
	 * element of an int[] argument or in argi.
	 */
	private int getHP(AmpedEvent e) {
		int hp = -1;
		switch (e.id) {
		case 42:
		case 166:
			PlayerAttackedEvent pae = (PlayerAttackedEvent) e;
			hp = pae.HP;
			break;
		case 76:
			PlayerTab playertab = getPlayerTab(e.srcid);
			hp = (playertab == null) ? -1 : (playertab.player == null) ? -1
					: playertab.player.HP;
			break;
		case 55:
			hp = -2; // respawn
			break;
		case 51:
			BasicAmpedEvent bae = (BasicAmpedEvent) e;

			if (bae.args != null && bae.args[0] instanceof int[]) {
				int[] i = (int[]) bae.args[0];
				hp = i[0];
			} else
				hp = ((BasicAmpedEvent) e).argi;
			break;
		}
		return hp;
	}

//(6)---------------------------------------------------------------------STAGE---
	@Override
	public PlayerTab getPlayerTab(int srcid) {
		// The street layout checks only slot 0, the only bound PlayerTab there.
		PlayerTab[] t = (duelmode) ? duelplayer : player;
		int len = (isStreetStyle) ? 1 : t.length; // street game: only the own
													// player has a PlayerTab
		for (int l = 0; l < len; l++)
			if (t[l].getID() == srcid)
				return t[l];
		return null;
	}

	public PlayerTab getPlayerTabEID(int eid) {
		PlayerTab[] t = (duelmode) ? duelplayer : player;
		int len = (isStreetStyle) ? 1 : t.length;
		for (int l = 0; l < len; l++)
			if (t[l].getEntryID() == eid)
				return t[l];
		return null;
	}

	public PlayerTab getMyPlayerTab() {
		PlayerTab[] t = (duelmode) ? duelplayer : player;
		int len = (isStreetStyle) ? 1 : t.length;
		for (int l = 0; l < len; l++)
			if (t[l].isMyPlayer()) {
				return t[l];
			}
		return null;
	}

	SmallTab getSmallTab(int srcid) {
		for (SmallTab t : smalltabs) {
			if (t.player != null && t.player.getID() == srcid)
				return t;
		}
		return null;
	}

	@Override
	public KGLModel getPlayerFacePreview(int srcid) {
		PlayerTab tab = getPlayerTab(srcid);
		if (tab == null && isStreetStyle) {
			SmallTab stab = getSmallTab(srcid);
			return (stab != null) ? stab.getFacePreview() : null;
		}
		return (tab != null) ? tab.getFacePreview() : null;
	}

	/**
	 * Indexes follow the cycling order used by switchCamera: duel slots 0-1, or street small tabs.
	 * In the normal layout, small tabs come first, then the eight tabs offset by the small-tab
	 * count. Example: three small tabs and a match in player[2] give 5. Returns -1 when nothing
	 * matches.
	 */
	public int tabIndexOf(int srcid) {
		if (duelmode) {
			for (int l = 0; l < 2; l++)
				if (duelplayer[l].getID() == srcid)
					return l;
			return -1;
		} else if (isStreetStyle) { // for street game
			for (int l = 0; l < smalltabs.size(); l++) {
				SmallTab t = (SmallTab) smalltabs.get(l);
				if (t.player != null && t.player.getID() == srcid)
					return l;
			}
			return -1;
		} else {
			int m = 0;
			for (m = 0; m < smalltabs.size(); m++) {
				SmallTab t = (SmallTab) smalltabs.get(m);
				if (t.player != null && t.player.getID() == srcid)
					return m;
			}
			for (int l = 0; l < 8; l++)
				if (player[l].getID() == srcid)
					return m + l;

			return -1;
		}
	}

	void placePlayer(int srcid, int p) {
	}

	@Override
	protected void switchCamera() {
		PlayerViewModel p = con.getPlayer();
		if (p == null)
			return;

		Camerawork c = con.getCamerawork();
		if (!(c instanceof Camerawork.Battle))
			return;

		// Playback and viewers may always cycle, and so may a vanished own player or one whose
		// control is off under ctroffcameraenabled. A present, controllable own player may cycle
		// only in group 11.
		if (isPlayback || isViewer) {
			// nothing
		} else if (!p.isVanished() && isControllable()) {
			if (p.getGroup() != 11)
				return;
		}
		if (stagechat != null && stagechat.isShowing())
			return;

		Camerawork.Battle bc = (Camerawork.Battle) c;
		// target is -1 when the current camera target is not found, so the search then starts at
		// index 0.
		int target = tabIndexOf(bc.getCameraTarget().getID());

		if (duelmode) {
			for (int l = 0; l < 2; l++) {
				// Example: target 0 tries slot 1 first, then wraps to slot 0; dead players are
				// skipped.
				int i = (target + 1 + l) % 2;
				if (duelplayer[i] != null
						&& duelplayer[i].player != null
						&& !duelplayer[i].player.isDead()) {
					bc.switchCamera(duelplayer[i].player);
					updateRecord();
					break;
				}
			}
			return;
		}

		if (isStreetStyle) {

			int size = smalltabs.size();

			for (int l = 0; l < size; l++) {
				int i = (target + 1 + l) % size;
				SmallTab t = (SmallTab) smalltabs.get(i);
				if (t.player != null && !t.player.isDead()) {
					bc.switchCamera(t.player);
					updateRecord();
					break;
				}
			}

			return;
		}

		// The normal layout cycles over small tabs and then the eight tabs; among small tabs only
		// living generated NPCs are eligible. Example: two small tabs and target 3 give i = 4
		// first, which is player[2].
		int size = smalltabs.size();

		for (int l = 0; l < size + 8; l++) {
			int i = (target + 1 + l) % (size + 8);
			if (i < size) {
				SmallTab t = (SmallTab) smalltabs.get(i);
				if (t.player != null && !t.player.isDead()
						&& t.player.isGeneratedNPC()) {
					bc.switchCamera(t.player);
					updateRecord();
					break;
				}
			} else {
				int m = i - size;
				if (player[m] != null && player[m].player != null
						&& !player[m].player.isDead()) {
					bc.switchCamera(player[m].player);
					updateRecord();
					break;
				}
			}
		}
	}

	/**
	 * Reports false only when ctroffcameraenabled is set and the player is not controllable.
	 */
	private boolean isControllable() {
		PlayerViewModel p = con.getPlayer();
		if (p.ctroffcameraenabled) {
			if (!p.isControllable()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same gate as cycling, but without the control check: a present own player in a normal
	 * session must be in group 11.
	 */
	protected void switchCamera(int switchto) {
		PlayerViewModel p = con.getPlayer();
		Camerawork c = con.getCamerawork();
		if (!(c instanceof Camerawork.Battle))
			return;
		if (isPlayback || isViewer) {
			// nothing
		} else if (!p.isVanished()) {
			if (p.getGroup() != 11)
				return;
		}
		Camerawork.Battle bc = (Camerawork.Battle) c;

		if (duelmode) {
			if (switchto >= duelplayer.length)
				return;
			if (duelplayer[switchto] != null && duelplayer[switchto].player != null && !duelplayer[switchto].player.isDead()) {
				bc.switchCamera(duelplayer[switchto].player);
				updateRecord();
			}	
		} else {
			// Values 0..7 from processKeyEvent fit the eight-slot array; empty slots and dead
			// players are ignored.
			if (player[switchto] != null && player[switchto].player != null
					&& !player[switchto].player.isDead()) {
				bc.switchCamera(player[switchto].player);
				updateRecord();
			}
		}
	}

	/**
	 * Switches to the living player with the given model id, searching duel tabs, normal tabs or
	 * small tabs depending on the layout; the own player's state is not checked.
	 */
	public void switchCameraForModelID(int tid) {
		Camerawork c = con.getCamerawork();
		if (!(c instanceof Camerawork.Battle))
			return;
		Camerawork.Battle bc = (Camerawork.Battle) c;

		if (duelmode) {

			for (int i = 0; i < duelplayer.length; i++)
				if (duelplayer[i] != null
						&& duelplayer[i].player != null
						&& !duelplayer[i].player.isDead()
						&& duelplayer[i].player.getID() == tid) {
					bc.switchCamera(duelplayer[i].player);
					updateRecord();
				}
			return;
		}

		if (!isStreetStyle) {
			for (int i = 0; i < player.length; i++)
				if (player[i] != null && player[i].player != null
						&& !player[i].player.isDead()
						&& player[i].player.getID() == tid) {
					bc.switchCamera(player[i].player);
					updateRecord();
					return;
				}
		} else {

			for (int i = 0; i < smalltabs.size(); i++)
				if (smalltabs.get(i) != null
						&& smalltabs.get(i).player != null
						&& !smalltabs.get(i).player.isDead()
						&& smalltabs.get(i).player.getID() == tid) {
					bc.switchCamera(smalltabs.get(i).player);
					updateRecord();
					return;
				}

		}
	}

	/**
	 * Returns the camera to the own player's tab when that player is alive; null slots, as in the
	 * street layout, are skipped.
	 */
	@Override
	public void resetCamera() {
		PlayerViewModel p = con.getPlayer();
		Camerawork c = con.getCamerawork();
		if (!(c instanceof Camerawork.Battle))
			return;
		Camerawork.Battle bc = (Camerawork.Battle) c;
		if (duelmode) {
			for (int i = 0; i < duelplayer.length; i++)
				if (duelplayer[i] != null
						&& duelplayer[i].player != null
						&& duelplayer[i].player.getID() == p.getID()
						&& !duelplayer[i].player.isDead()) {
					bc.switchCamera(duelplayer[i].player);
					updateRecord();
					return;
				}
			return;
		}

		for (int i = 0; i < player.length; i++) {
			if (player[i] != null && player[i].player != null
					&& player[i].player.getID() == p.getID()
					&& !player[i].player.isDead()) {
				bc.switchCamera(player[i].player);
				updateRecord();
				return;
			}
		}
	}

	/**
	 * Zoom requires the manualzoom setting. A living, present own player in a normal session must
	 * be in group 11, mirroring the camera gate; dead players, playback and viewers may zoom
	 * freely.
	 */
	void manualZoom(KeyEvent e) { // Manual Zoom
		GameSetting set = GameSetting.getSetting();
		PlayerViewModel p = con.getPlayer();
		if (p == null) return;
		
		Camerawork c = con.getCamerawork();
		if (!set.manualzoom) return;
		
		if (!(c instanceof Camerawork.Battle))
			return;

		if (!p.isDead() && !isPlayback && !isViewer) {
			if (!p.isVanished()) {
				if (p.getGroup() != 11)
					return;
			}
		}
		Camerawork.Battle bc = (Camerawork.Battle) c;

		int key = e.getKeyCode();

		// Holding page up zooms with 0.8 and page down with 1.8; releasing either key stops the
		// zoom.
		if (e.getID() == 401) { // key pressed
			if (key == 33) { // page up
				bc.manualZoom(0.8f);
			} else if (key == 34) { // page down
				bc.manualZoom(1.8f);
			}
		} else if (e.getID() == 402) { // key released
			if (key == 33 || key == 34) {
				bc.stopManualZoom();
			}
		}
	}

	@Override
	protected boolean processKeyEvent(KeyEvent e) {
		if (e.getID() == 401) { // key pressed
			switch (e.getKeyCode()) {
			case 27: // escape
				// Escape is consumed even when showForceExit declines; the exit request goes to
				// the connector's container as action 33024.
				if (showForceExit()) {
					ActionEvent ae = new ActionEvent(33024, -1, "exit");
					ae.setSource(con.getContainer());
					con.getContainer().postEvent(ae);
				}
				return true;

			// keys 1..8 switch the camera to the matching player
			case 49:
				switchCamera(0);
				break;
			case 50:
				switchCamera(1);
				break;
			case 51:
				switchCamera(2);
				break;
			case 52:
				switchCamera(3);
				break;
			case 53:
				switchCamera(4);
				break;
			case 54:
				switchCamera(5);
				break;
			case 55:
				switchCamera(6);
				break;
			case 56:
				switchCamera(7);
				break;
			}
		}
		// Every key event, number keys included, also reaches manualZoom and then the superclass.
		manualZoom(e);
		return super.processKeyEvent(e);
	}

//----------------------------------------------------------------------------

	@Override
	void animationTimer() {
		// Jumps to frame 10, then animates to frame 12 with 4 as the second argument.
		skipFrameTo(10);
		moveFrameTo(12, 4);
	}

	@Override
	protected void setVoiceChatState(PlayerViewModel pvm, int state) {
		super.setVoiceChatState(pvm, state);
		if (pvm != null) {
			// Tabs are matched by entry id here, not by model id.
			PlayerTab tab = getPlayerTabEID(pvm.getEntryID());
			if (tab != null) {
				tab.setVoiceChatState(state);
			}
		}
	}

//----------------------------------------------------------------------------

	class SmallTab extends PlayerSmallTab {
		@Override
		protected StageCanvas getStageCanvas() {
			return con.getStageCanvas();
		}

		@Override
		protected void processAmpedEvent(AmpedEvent e) {
			// Every HP source updates the gauge from the current hp value to the new one. Event 90
			// hands the chat message to the panel's popups, and all other events go to
			// PlayerSmallTab.
			switch (e.id) {
			case 34:
			case 51:
				BasicAmpedEvent bae = (BasicAmpedEvent) e;

				if (bae.args != null && bae.args[0] instanceof int[]) {
					int[] i = (int[]) bae.args[0];
					damagedHP(i[0]);
				} else
					damagedHP(((BasicAmpedEvent) e).argi);
				break;
			case 42:
			case 166:
				damagedHP(((PlayerAttackedEvent) e).HP);
				break;
			case 76:
				damagedHP(((PlayerRingoutEvent) e).HP);
				break;

			// street game chat
			case 90:
				Object[] o = ((BasicAmpedEvent) e).args;
				showChat(player, (ChatMessage) o[0]);
				break;
			default:
				super.processAmpedEvent(e);
				break;
			}
		}

		private void damagedHP(int _hp) {
			changeGauge(hp, _hp);
		}

		@Override
		public void disappear() {
			// Removing itself first keeps smalltabs limited to live tabs, so tabIndexOf and camera
			// cycling never reach a tab that has disappeared.
			smalltabs.remove(this);
			super.disappear();
		}
	}

	public void showChat(PlayerViewModel m, ChatMessage msg) {

		// Team fights send group 2 to chat1 and everyone else to chat0, matching the colours set
		// by setTeam in init.
		if (teamfight) {
			if (m.getGroup() == 2) {
				chat1.show(m, msg.msg);
			} else {
				chat0.show(m, msg.msg);
			}
			return;
		}
		
		if (chat0.player == m) {
			chat0.show(m, msg.msg);
			return;
		}
		if (chat1.player == m) {
			chat1.show(m, msg.msg);
			return;
		}

		// both popups busy: reuse the older one
		if (chat0.isMethodRunning() && chat1.isMethodRunning()) {
			// The smaller showtime belongs to the earlier popup, which is the one replaced.
			if (chat0.showtime < chat1.showtime) {
				chat0.show(m, msg.msg);
			} else {
				chat1.show(m, msg.msg);
			}
		} else if (!chat0.isMethodRunning()) {
			chat0.show(m, msg.msg);
		} else {
			chat1.show(m, msg.msg);
		}
	}

//----------------------------------------------------------------------------

	class ChatPopup {
		Container cnt;
		Container chat;
		KGLCanvas face;

		public PlayerViewModel player;
		public float showtime;
		ImageFigure bg;

		/**
		 * Binds the popup's named parts once; setTeam and show rely on them.
		 */
		ChatPopup(Container c) {
			cnt = c;
			chat = (Container) findNamedComponent("chat", c);
			face = (KGLCanvas) findNamedComponent("face", c);
			bg = (ImageFigure) findNamedFigure("bg", c);
		}

		public void setTeam(int team) {

			Texture bgimg = null;

			// Any other team value changes neither the message colour nor the background.
			switch (team) {
			case 0: // single play
				chat.setColor("msg", 0xff8800ff);
				bgimg = srt.getLibrary().getImage("e:speak_battle1");
				break;
			case 1: // red team
				chat.setColor("msg", 0xff5500ff);
				bgimg = srt.getLibrary().getImage("e:speak_battle2");
				break;
			case 2: // blue team
				chat.setColor("msg", 0x335599ff);
				bgimg = srt.getLibrary().getImage("e:speak_battle3");
				break;
			}

			if (bgimg != null)
				bg.setTexture(bgimg);
		}

		public void show(PlayerViewModel m, String text) {
			player = m;
			// Cancelling both animations first lets a new message restart the popup even while it
			// is mid-show.
			cnt.cancelMethod();
			chat.cancelMethod();
			FacePreview f = new FacePreview(m);
			face.setKGL(f);
			chat.setText("msg", text);
			cnt.performMethod("show");
			// Milliseconds since the panel was created.
			showtime = System.currentTimeMillis() - chatbasetime;
		}

		/**
		 * The popup counts as busy while either its outer or its message animation runs.
		 */
		public boolean isMethodRunning() {
			return cnt.isMethodRunning() || chat.isMethodRunning();
		}
	}

	/**
	 * True when any ranked entry yields a tournament rate other than 1 for this user's rank; false
	 * without rank data. Only the offset of 20 is removed here, so a value of 21 is passed as rank
	 * 1, and a missing user gives -20.
	 */
	public boolean isShowDogfightRate(int userhash) {
		if (dogrank == null)
			return false;
		int myrank = getValue(dogrank, userhash) - 20;

		TournamentData stageData = GameSetting.getSetting().getTournament(gameid);

		for (int i = 0; i < dogrank.length; i++) {
			int r = dogrank[i][1];
			// Entries whose stored value is negative are skipped.
			if (r >= 0) {
				float rate = stageData.getRate_rank(playernum, myrank, r - 20, 4);
				if (rate != 1f) {
					return true;
				}
			}
		}
		return false;
	}

}
