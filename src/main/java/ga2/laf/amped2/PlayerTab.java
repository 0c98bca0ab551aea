/*
 * Drives the on-screen status tab for one player: setPlayerViewModel binds it to a
 * PlayerViewModel, picks gauge maxima by stage mode and sets the name, face and guard icon. After
 * that, processAmpedEvent sends game events on to the HP, MP, voltage, hit-count, chat and escape
 * handlers. Each updateFrame refits the face canvas, refreshes the ring-out indicator, copies HP
 * from a referenced item and polls the connection state. Apart from that, changePosition and
 * updateMove run a small state machine that slides the tab in, moves it between slots, bounces it
 * while escaping or flings it out. finishContainerData must run first because every other method
 * uses the child components it looks up by name.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.client.ui.VoiceChatIcon;
import ga2.data.TechData;
import ga2.data.net.ChatMessage;
import ga2.gfx.FacePreview;
import ga2.gfx.PlayerView;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackEvent;
import ga2.stage.event.PlayerAttackHitEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerRingoutEvent;
import ga2.stage.ui.DogfightStagePanel;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.gfx.KGLModel;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerChild;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.TextFigure;
import raldelin.util.Clock;

public class PlayerTab extends Container {
	/** コンボおよびタイトルの表示タイプ１ */
	static final int COMBO_TYPE_1 = 6;
	/** コンボおよびタイトルの表示タイプ２ */
	static final int COMBO_TYPE_2 = 10;

	/**
	 * pid keeps -1 and eid keeps 0 until setPlayerViewModel copies them from the model;
	 * updateConnectState finds the stage player by eid.
	 */
	int pid = -1, eid;

	/** プレイヤー */
	public PlayerViewModel player;

	/*==========================================================*/
	/*
	 * GUIコンポーネント
	 */

	private TextFigure name;

	/**
	 * Character number label; setVisibleNo shows it only when the language setting matches "kr" or
	 * "ja", but it can always be hidden.
	 */
	private TextFigure no;

	/**
	 * Found by name in finishContainerData; the gauge helpers act only on HPGauge1 or HPGauge2 and
	 * ignore any other component type.
	 */
	private Component hpGauge;
	private Component mpGauge;

	private KGLCanvas kglcanvas;

	/**
	 * Set only when the "dead" component is a Container; showDead and hideDead run its "start" and
	 * "end" methods.
	 */
	private Container deadcnt;
	private FacePreview face;
	private CharaPreviewPanel duelpreview;

	/** ガード種類表示 */
	private ImageFigure gtype;

	/** 接続状態 */
	private TextFigure state;

	/** 接続状態アイコン */
	private ImageFigure stateicon;

	/** 吹き出しのコンテナ */
	Container chat;

	/** Pアイコンのコンテナ 自分自身の場合のみ表示 */
	ContainerChild picon;

	/** Pテクスチャ */
	ImageFigure ptex;

	/** リングアウトゲージインジケータ */
	Container ringout;

	/** リングアウト中 */
	boolean ringoutshown;

	/** リード */
	Container lead;

	/**
	 * Set once showLead has played the preview emotion for the lead indicator, so that emotion is
	 * not repeated until the flag is cleared.
	 */
	boolean leadshown;

	/*==========================================================*/
	/*
	 * 更新変数
	 */

	/** コンボ・タイトル表示のオフセット */
	public int combooffset = 0;

	/** ボルテージレベル */
	private int vollv = 0;

	/** ゲーム内HP */
	private int hp;

	/** ゲームモード */
	private int stagemode = 0;

	/** ヒット数 */
	private Container hitscnt;

	/** ボルテージ */
	private Container voltage;

	/** ボイスチャットアイコン */
	private VoiceChatIcon vcicon;

	/**
	 * Last state applied by setState, starting at 0 so the default state is not redrawn;
	 * connectchecktime is the Clock time after which the next poll may run.
	 */
	private int connectstate = 0;
	private int connectchecktime = 0;

	/** デバッグモード */
	private boolean debug;

	/**
	 * Wall-clock millis of the last debug setHP; updateFrame clears sumdmg 5000 ms after it.
	 */
	private long lastdmgtime;

	private int sumdmg;

	/**
	 * Created only by setDebugMode(true), so these are touched only while debug is set.
	 */
	private TextFigure hptext, dmgtext, sumtext;

	/*==========================================================*/
	/*
	 * 移動
	 */

	public int type;

	/**
	 * Movement states for updateMove; isOut depends on M_OUT, M_OUT_MOVE and M_END being the
	 * largest values, so any new state must be numbered below M_OUT.
	 */
	static final int M_WAIT = 0;

	/**
	 * One-frame state that sets the upward launch velocity and then switches to M_IN_MOVE.
	 */
	static final int M_IN = 1;

	/** 一般移動中 */
	static final int M_IN_MOVE = 2;

	/** 移動中 */
	static final int M_CHANGE = 5;

	/**
	 * One-frame state that seeds a hop; M_ESCAPE_MOVE then bounces until changePosition changes
	 * the mode.
	 */
	static final int M_ESCAPE = 6;

	static final int M_ESCAPE_MOVE = 7;

	/**
	 * One-frame launch that falls through into M_OUT_MOVE; M_END has no case, so the tab stays
	 * where it stopped.
	 */
	static final int M_OUT = 8;

	static final int M_OUT_MOVE = 9;

	static final int M_END = 10;

	private int mode = M_WAIT;

	/**
	 * Slot number from the last changePosition; negative values mean the tab is leaving.
	 */
	private int pno = -1;

	/**
	 * Sum of t since the last changePosition; M_IN_MOVE and M_OUT_MOVE end at 1 and M_CHANGE ends
	 * at 3.
	 */
	private float changeTime;

	/**
	 * target is the destination, local the animated base position, ofs the escape bounce offset
	 * added to local, and add a velocity per unit of t that also marks whether the tab has been
	 * placed.
	 */
	private Vector2D target;

	private Vector2D local;

	/** リングアウト/死亡の移動 */
	private Vector2D ofs, add;

	/** 通常移動 */
	public boolean isInit() {
		// True only before the first non-negative changePosition, because that call is what
		// creates add.
		if (mode == M_WAIT && add == null)
			return true;

		return false;
	}

	public boolean isIn() {
		if (mode == M_IN)
			return true;
		return false;
	}

	public boolean isOut() {
		if (mode >= M_OUT)
			return true;
		return false;
	}

	public boolean isEnd() {
		if (mode == M_END)
			return true;
		return false;
	}

	/**
	 * Needs target to exist, so a non-negative changePosition must come first; a change in the
	 * slot or in the target x counts as a change.
	 */
	public boolean isChange(int pno_, float x_) {
		if (pno != pno_)
			return true;
		if (target.x != x_)
			return true;
		return false;
	}

	boolean isplayer = false;

	private PlayerView oldpv;

	/**
	 * A recognised gauge's own death state comes before the model's isDead.
	 */
	public boolean isDead() {
		if (player == null)
			return false;

		if (hpGauge instanceof HPGauge1)
			return ((HPGauge1) hpGauge).isDead();
		if (hpGauge instanceof HPGauge2)
			return ((HPGauge2) hpGauge).isDead();
		else
			return player.isDead();
	}

	/**
	 * プレイヤータブの移動を開始します。
	 * 
	 * @param pno_
	 * @param x
	 *            移動後のターゲットx座標
	 * @param y
	 *            移動後のターゲットy座標
	 */
	public void changePosition(int pno_, float x, float y) {
		// 負の数が渡されたら無条件に退場モード
		// 切断表示用
		if (pno_ < 0) {
			// Repeating the same negative slot does not restart the exit, so a disconnect can be
			// reported every frame.
			if (pno != pno_) {
				changeTime = 0;
				pno = pno_;
				mode = M_OUT;
			}

			return;
		}

		changeTime = 0;
		pno = pno_;
		// The first placement creates the vectors and enters from outside with M_IN; later calls
		// move from the current spot with M_CHANGE.
		if (add == null) {
			target = new Vector2D();
			local = new Vector2D();
			ofs = new Vector2D(0, 0);
			add = new Vector2D();

			// 待機
			mode = M_IN;
		}
		else
			// 移動
			mode = M_CHANGE;

		// インにはない加速度を加算する
		add.x = x - p.x;
		// add becomes the displacement from the current panel position p to the target, e.g.
		// p=(0,300) and target=(10,50) give add=(10,-250); M_IN then builds its vertical launch on
		// add.y.
		add.y = y - p.y;

		target.x = x;
		target.y = y;
		// The animation starts from where the panel currently is.
		local.x = p.x;
		local.y = p.y;
	}

	/**
	 * 位置を更新します
	 */
	public void updateMove(float t) {
		changeTime += t;
		switch (mode) {
		// インポイントにワープしたあと移動開始
		case M_IN:
			// Makes add.y more negative by 400 plus a random amount, and by another 700 when the
			// target y is under 100, so the tab is thrown upward before gravity brings it down to
			// the target.
			add.y -= 400 + KMath.rndf(200);

			if (target.y < 100)
				add.y -= 700;

			mode = M_IN_MOVE;
			break;
		case M_IN_MOVE: {
			// x closes 10% of the remaining gap on each call, while y moves by add.y*t and gains a
			// fixed 30 or 50 of downward speed per call whatever t is.
			local.x += (target.x - local.x) * 0.1f;
			local.y += add.y * t;
			add.y += target.y > 100 ? 30 : 50;

			// Clamps only while falling (add.y > 0), so the upward part of the arc can pass above
			// the target.
			if (add.y > 0 && local.y >= target.y)
				local.y = target.y;

			if (changeTime >= 1) {
				local.x = target.x;
				local.y = target.y;
				mode = M_WAIT;
			}
			break;
		}
		case M_CHANGE: {
			// Both axes close 10% of the remaining gap per call, e.g. 100 away becomes 90 and then
			// 81, and snap to the target at changeTime 3.
			local.x += (target.x - local.x) * 0.1f;
			local.y += (target.y - local.y) * 0.1f;

			if (changeTime >= 3) {
				local.x = target.x;
				local.y = target.y;
				mode = M_WAIT;
			}
			break;
		}
		case M_ESCAPE: {
			add.x = KMath.rndc(30);
			add.y = -(100 + KMath.rndf(50));
			mode = M_ESCAPE_MOVE;
			break;
		}
		case M_ESCAPE_MOVE: {
			ofs.x += add.x * t;
			ofs.y += add.y * t;

			add.y += 20;

			// Each landing on ofs.y 0 starts a new hop whose horizontal speed points back toward
			// ofs.x 0, which keeps the bouncing near the slot.
			if (ofs.y >= 0) {
				ofs.y = 0;
				add.x = KMath.rndf(30);
				if (ofs.x > 0)
					add.x = -add.x;
				add.y = -(100 + KMath.rndf(50));
			}
			break;
		}
		case M_OUT: {
			// リリース
			add.x = 100 + KMath.rndf(200);
			add.y = -250 - KMath.rndf(150);
			mode = M_OUT_MOVE;
		}
		case M_OUT_MOVE:
			local.x += add.x * t;
			local.y += add.y * t;

			add.y += 25;

			if (changeTime >= 1f)
				mode = M_END;

			break;
		}
		// Before the first placement local and ofs are null, so the position is left alone.
		if (isInit())
			return;

		p.setPosition(local.x + ofs.x, local.y + ofs.y);
		// Recomputes the matrix so the children and setHitCount's getMatrix transform use the new
		// position.
		updateMatrix();
	}

	/*==========================================================*/

	protected void finishContainerData() {
		// 特定の名前を持つコンポーネントの保持

		name = (TextFigure) findFigure("name");

		// HPゲージ
		hpGauge = findComponent("hp");
		mpGauge = findComponent("mp");
		// An HPGauge2 used for MP is switched to wrapping.
		if (mpGauge instanceof HPGauge2) {
			((HPGauge2) mpGauge).setWrapGauge(true);
		}

		// ブルームKGLキャンバス
		kglcanvas = (KGLCanvas) findComponent("face");

		// キャラクタ番号
		no = (TextFigure) findFigure("no");

		// ボルテージ
		Component c;
		if ((c = findComponent("voltage")) != null)
			voltage = (Container) c;

		if ((c = findComponent("dead")) instanceof Container)
			deadcnt = (Container) c;

		// ガード種類図
		gtype = (ImageFigure) findNamedFigure("gtype", this);

		// 吹き出し
		chat = (Container) findNamedComponent("chat", this);
		// The speech bubble stays hidden until showChat runs.
		if (chat != null)
			chat.setVisible(false);

		// Pアイコン
		Entry pe = findNamedEntry("p", this);
		if (pe != null) {
			picon = pe.getContainerChild();
			// The P icon stays hidden until setMyPlayer(true).
			picon.setVisible(false);
		}

		// リングアウトインジケーター
		ringout = (Container) findNamedComponent("ringout", this);
		if (ringout != null)
			ringout.setVisible(false);
		// リード
		lead = (Container) findNamedComponent("lead", this);
		// デュエルプレビュー
		duelpreview = (CharaPreviewPanel) findNamedComponent("preview", this);
		if (duelpreview != null) {
			duelpreview.setVisible(false);
		}

		// ボイスチャットアイコン
		vcicon = new VoiceChatIcon();
		// Always created here, so setMyPlayer and the voice-chat methods rely on
		// finishContainerData having run.
		vcicon.setContainer((Container) findComponent("vcicon"));

		// 接続状態
		state = (TextFigure) findFigure("state");
		if (state != null)
			state.setText("");
		stateicon = (ImageFigure) findNamedFigure("stateicon", this);
	}

	public void setDebugMode(boolean enable) {
		// Acts only when the flag changes, so enabling twice does not add duplicate labels; the
		// labels show HP across the top and the last damage and its running sum below.
		if (debug != enable) {
			if (enable) {
				hptext = new TextFigure("", "GA2small");
				hptext.setAlignment(2);
				hptext.setRect(50, 20, 109, 12);
				addFigure(hptext);

				dmgtext = new TextFigure("", "GA2small");
				dmgtext.setAlignment(2);
				dmgtext.setRect(50, 34, 54, 12);
				addFigure(dmgtext);

				sumtext = new TextFigure("", "GA2small");
				sumtext.setAlignment(2);
				sumtext.setRect(105, 34, 54, 12);
				addFigure(sumtext);

				debug = true;
			}
			else {
				debug = false;

				removeFigure(hptext);
				removeFigure(dmgtext);
				removeFigure(sumtext);
			}
		}
	}

	/*==========================================================*/

	public void setVisibleNo(boolean visible) {
		if (no == null)
			return;

		// 同じなら処理から外す
		if (visible == no.isVisible())
			return;

		// 特殊処理
		if (visible == true) {
			// Only showing is gated by language; hiding always goes through.
			GameSetting s = GameSetting.getSetting();
			if (s.isLanguage("kr", "ja") == false)
				return;
		}

		no.setVisible(visible);
	}

	public void setTextNo(String _no) {
		if (no == null)
			return;

		no.setText(_no);
	}

	public void setTextNo(int _no) {
		// E.g. 3 becomes "[3]".
		setTextNo(String.format("[%d]", _no));
	}

	/*==========================================================*/

	public TextFigure getNameFigure() {
		return name;
	}

	public void changeNameFigure(String name_) {
		name.setText(name_);
	}

	/*==========================================================*/

	private void setFace(PlayerViewModel p) {
		// A new FacePreview is always stored, even when stage mode 18 with a preview panel shows
		// the player there instead of on the canvas, so getFacePreview and updateFrame still have
		// a model.
		face = new FacePreview(p);

		if (stagemode == 18 && duelpreview != null) {
			duelpreview.setUserInfo(p.getUserInfo());
			duelpreview.updatePlayer();
			duelpreview.performEmotion(-5);
			duelpreview.setVisible(true);
		}
		else {
			kglcanvas.setKGL(face);
		}
	}

	/**
	 * ガード種類表示を設定します
	 * 
	 * @param mode
	 */
	void setGuard(int mode) {
		if (gtype == null || player == null)
			return;

		// Modes 1 and 27 map to 0, mode 18 maps to 1, and others leave -1, which clears the image
		// with null; e.g. mode 1 with guardmode 0 gives "$kwtamped2/guard_sa.agi", and mode 18
		// with guardmode 1 gives "$kwtamped2/guard_m.agi".
		int i = -1;
		switch (mode) {
		case 1:
		case 27:
			i = 0;
			break;
		case 18:
			i = 1;
			break;
		}

		String name = null;
		if (i != -1)
			name = "$kwtamped2/guard_" + (i == 0 ? "s" : "") + (player.guardmode == 0 ? "a" : "m") + ".agi";
		gtype.setImageName(name);
	}

	/**
	 * 接続状態を設定します
	 */
	public void setState(int newState) {
		if (player == null || state == null || stateicon == null)
			return;
		// Repeating the same state does not redraw the label or icon.
		if (connectstate == newState)
			return;

		connectstate = newState;
		// Only -1 and 4 get a label and icon; any other state clears both.
		switch (newState) {
		// 切断
		case -1:
			state.setText("$forceexit.connect.disconnect");
			stateicon.setImageName("$kwtamped2/con_discon.agi");
			break;
		case 4:
			state.setText("$forceexit.connect.enforce");
			stateicon.setImageName("$kwtamped2/con_force.agi");
			break;
		default:
			state.setText("");
			stateicon.setImageName("");
			break;
		}
	}

	/*==========================================================*/

	protected void setGaugeMax(Component c, int v) {
		if (c instanceof HPGauge1)
			c.setParam(401, new int[] { v });
		else if (c instanceof HPGauge2)
			c.setParam(401, new int[] { v });
	}

	protected void setGauge(Component c, int v) {
		setGauge(c, v, false);
	}

	protected void setVisibleMPGauge(boolean visible) {
		if (mpGauge != null)
			mpGauge.setVisible(visible);
	}

	protected void setGauge(Component c, int v, boolean abs) {
		if (c instanceof HPGauge1)
			c.setParam(abs ? 399 : 400, new int[] { Math.max(0, v) });
		else if (c instanceof HPGauge2)
			c.setParam(399, new int[] { Math.max(0, v * 10) });
	}

	protected void changeGauge(Component c, int v) {
		if (c instanceof HPGauge1)
			c.setParam(400, new int[] { Math.max(0, v) });
		else if (c instanceof HPGauge2)
			c.setParam(400, new int[] { Math.max(0, v * 10) });
	}

	/**
	 * プレイヤーをモデルに関連付けます。
	 * 
	 * @param mode
	 */
	public void setPlayerViewModel(int mode, PlayerViewModel p) {
		// Stored first because setFace, setGuard and setHitCount read stagemode.
		stagemode = mode;

		player = p;

		// 取得
		pid = p.getID();
		eid = p.getEntryID();

		// 名前
		name.setText(p.getName());

		// ＭＰ設定
		switch (mode) {
		// ＭＰありタイプ
		case 0:
		case 1:
		case 4:
		case 18:
		case 19:
		case 20:
		case 26:
		case 27:
			// Modes in neither group keep the gauge maxima their layout defines.
			setGaugeMax(hpGauge, 500);
			setGaugeMax(mpGauge, 100);
			setGauge(mpGauge, p.MP);
			break;

		// アーケードタイプ
		case 5:
		case 7:
		case 10:
			setArcadePlayerTab(p);
			break;
		}

		//ボルテージ
		if (p.getVoltageLevel() > 0)
			setVoltageLevel(p.getVoltageLevel());

		//ＨＰゲージ
		hp = p.HP;

		// hp was just copied from the model, so the setHP below sees zero damage and binding does
		// not shake the face.
		setMyPlayer(p.isMyPlayer());

		setHP(p.HP);

		setFace(p);

		// ガード種類表示
		setGuard(mode);
	}

	public void setMyPlayer(boolean b) {
		isplayer = b;

		if (picon != null)
			picon.setVisible(b);

		vcicon.setMyIcon(b);
	}

	public boolean isMyPlayer() {
		return isplayer;
	}

	private void setArcadePlayerTab(PlayerViewModel p) {
		// ＨＰ
		setGauge(hpGauge, p.HP);

		// ＭＰ/ＶＯＬ
		setGaugeMax(mpGauge, 100);
		setGauge(mpGauge, p.MP);
	}

	public int getID() {
		return pid;
	}

	public int getEntryID() {
		return eid;
	}

	public KGLModel getFacePreview() {
		return face;
	}

	@Override
	public void updateFrame() {
		// Refits the canvas when the face's PlayerView object differs from last frame's; oldpv is
		// null on the first frame, so no fit happens then.
		if (kglcanvas != null && oldpv != null && oldpv != face.getPlayerView())
			kglcanvas.fit(face.getModelBounds(new Rect3D(), new Matrix()));

		if (face != null)
			oldpv = face.getPlayerView();

		updateRingoutGauge();

		updateReferenceGauge();

		int t = Clock.time();
		// At most one poll per 1000 Clock units while the setting is on, e.g. a poll at 5000
		// allows the next one after 6000.
		if (GameSetting.getSetting().disconnectinfoenabled) {
			if (t > connectchecktime) {
				updateConnectState();
				connectchecktime = t + 1000;
			}
		}

		if (debug) {
			if (sumdmg > 0 && (lastdmgtime + 5000) < System.currentTimeMillis()) {
				sumdmg = 0;
				sumtext.setText("0");
			}
		}

		// Runs last so the children animate with the state updated above.
		super.updateFrame();
	}

	/**
	 * リングアウトゲージの表示を更新します。
	 */
	@SuppressWarnings("deprecation")
	void updateRingoutGauge() {
		if (ringout == null || player == null)
			return;

		// A gauge under 1 shows the indicator, plays frames 0 to 6 and skips to frame 7 - v, e.g.
		// v=0.25 gives 6.75; once v reaches 1 it plays back from 6 to 0 and hides; the preview
		// emotion fires only when the indicator appears.
		float v = player.getRingoutGauge();
		if (ringoutshown) {
			if (v >= 1f) {
				ringout.performMethod(new KWTMethod().play(6, 0, 30.f, 1, true).setVisible(false));
				ringoutshown = false;
			}
			else
				ringout.performMethod(new KWTMethod().skipTo(7 - v));
		}
		else {
			if (v < 1f) {
				ringout.performMethod(new KWTMethod().setVisible(true).play(0, 6, 30.f, 1, true).skipTo(7 - v));
				ringoutshown = true;

				if (duelpreview != null)
					duelpreview.performEmotion(-467);
			}
		}
	}

	/**
	 * リファレンスになっているプレイヤーからＨＰを取得します。
	 * 
	 */
	void updateReferenceGauge() {
		if (player == null || player.stageEntry == null)
			return;

		// The entry's "ref" option names another stage entry; if that is an ItemModel, the
		// player's HP follows the item HP times 10, e.g. 12 becomes 120, and setHP runs only when
		// the value changes.
		String rname = player.stageEntry.getOptionParam("ref");
		if (rname == null)
			return;

		AmpedModel am = player.getStage().getEntryAmpedModel(rname);
		if (am instanceof ItemModel) {
			ItemModel im = (ItemModel) am;
			if (im.HP * 10 != player.HP) {
				player.HP = im.HP * 10;
				setHP(player.HP);
			}
		}
	}

	/**
	 * プレイヤーの接続状態を更新します
	 */
	void updateConnectState() {
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if (ga2 == null)
			return;

		StageConnector c = ga2.getStageConnector();
		if (c == null || c.getStage() == null)
			return;

		// Each missing link (client, connector or stage) just skips the poll; the player is looked
		// up by entry ID rather than player ID.
		PlayerModel p = c.getStage().getPlayerForEntryID(eid);
		if (p != null && p instanceof PlayerViewModel)
			setState(((PlayerViewModel) p).getConnectState());
	}

	/*==========================================================*/
	/*
	 * イベント
	 */

	/**
	 * イベントを処理します。
	 * 
	 * @param e
	 */
	public void processAmpedEvent(AmpedEvent e) {
		// Each id is cast to a fixed event class, so an event whose id does not match its class
		// throws ClassCastException.
		switch (e.id) {
		case 34:
		case 51:
			setHP(((BasicAmpedEvent) e).argi);
			break;

		case 42:
		case 166:
			setHP(((PlayerAttackedEvent) e).HP);
			break;

		case 76:
			setHP(((PlayerRingoutEvent) e).HP);
			setRingout(true);
			break;

		// プレイヤー攻撃
		case 40:
		case 176:

			attack((PlayerAttackEvent) e);
			break;

		case 35:
			setGauge(mpGauge, player.MP);
			break;

		// ヒット数
		case 45:
			setHitCount(((PlayerAttackHitEvent) e).hits, ((PlayerAttackHitEvent) e).combotime);
			break;

		// メガミ復帰
		case 55:
			// Revival updates hp and the gauges directly instead of through setHP, so there is no
			// shake and no death check; it also clears the debug counters, hides the death display
			// and restores an NPC name.
			hp = player.HP;
			if (hpGauge != null) {
				int t = Math.max(player.HP, 0);

				setGauge(hpGauge, t);
			}

			setGauge(mpGauge, player.MP);

			if (debug) {
				sumdmg = 0;
				hptext.setText(hp + "");
				dmgtext.setText("0");
				sumtext.setText("0");
			}

			hideDead();

			int npcid = player.getNPCID();
			if (npcid >= 0)
				changeNameFigure(GameSetting.getSetting().getNPCInfo(npcid).name);
			break;

		// ボルテージ
		case 75:
			setVoltageLevel(((BasicAmpedEvent) e).argi);
			break;

		case 90: {
			// The chat message is expected in args[0].
			Object[] o = ((BasicAmpedEvent) e).args;
			showChat((ChatMessage) o[0]);
			break;
		}

		// エスケープ開始
		case 98:
			setEscape();
			break;

		// 逃亡
		case 114:
		case 115:
			if (player.getStage() != null) {
			}
			break;

		// メガミ穴
		case 116:
			setFace(player);

			// Sets both gauges with abs set, so HPGauge1 gets param 399 here instead of 400.
			setGauge(hpGauge, player.HP, true);
			setGauge(mpGauge, player.MP, true);
			break;
		}
	}

	/**
	 * HPをセットします
	 * 
	 * @param _hp
	 */
	@SuppressWarnings("deprecation")
	public void setHP(int _hp) {
		// The gauge gets the clamped value, but hp keeps the raw one, so damage is measured from
		// the previous raw HP, e.g. 300 to 250 is 50 damage and shakes the face, while healing
		// gives negative damage and no shake.
		changeGauge(hpGauge, Math.max(_hp, 0));

		int damage = hp - _hp;
		hp = _hp;

		if (damage > 0)
			performMethod("faceVibration");

		// Only an HPGauge1 tab shows death and drops the voltage to -1 here.
		if (hpGauge instanceof HPGauge1 && hp <= 0) {
			showDead();
			setVoltageLevel(-1);
		}

		// デバッグ表示用数値更新
		if (debug) {
			lastdmgtime = System.currentTimeMillis();

			// Healing lowers the sum; the values are shown negated, so damage appears as negative
			// numbers.
			sumdmg += damage;
			hptext.setText(hp + "");
			dmgtext.setText((-damage) + "");
			sumtext.setText((-sumdmg) + "");
		}
	}

	/**
	 * 現在のHPを取得します
	 */
	public int getHP() {
		return hp;
	}

	/**
	 * リングアウトします
	 * 
	 * @param b
	 */
	public void setRingout(boolean b) {

	}

	/**
	 * 逃走します
	 */
	private void setEscape() {

		// Only the mode changes; the next updateMove uses ofs and add, so the tab must already
		// have been placed.
		mode = M_ESCAPE;
	}

	private void showDead() {
		if (deadcnt != null) {
			deadcnt.performMethod("start");
		}
	}

	void hideDead() {
		if (deadcnt != null)
			deadcnt.performMethod("end");
	}

	public void attack(PlayerAttackEvent e) {
		// An atkid outside the player's technique table is ignored; otherwise both gauges are
		// refreshed from the model.
		if (e.atkid < 0 || e.atkid >= player.getStagePlayData().tec.length)
			return;

		TechData td = player.getStagePlayData().tec[e.atkid].data;
		if (td != null) {
			int requires = td.requires;
		}
		changeGauge(hpGauge, player.HP);
		changeGauge(mpGauge, player.MP);

		if (debug)
			hptext.setText(player.HP + "");
	}

	public void setVoltageLevel(int lv) {
		// A rise also spawns a "volup" panel at the voltage container's position, added to this
		// tab.
		if (lv > vollv) {
			if (voltage != null) {
				ContainerData cd = KWTManager.getLibrary().getPanel("volup");
				if (cd != null) {
					Container c = cd.createContainer(KWTManager.getLibrary());
					c.p.setPosition(voltage.p.x, voltage.p.y);
					c.updateMatrix();
					add(c);
					c.performMethod("show");
				}
			}
		}

		if (voltage != null) {
			// Any running animation is cancelled before the new one so they do not overlap; e.g.
			// going from 1 to 3 plays "upVoltage3" and sound 317, and -1 always plays
			// "downVoltage0".
			if (lv == -1) {
				voltage.cancelMethod();
				voltage.performMethod("downVoltage0");
			}
			// アップ
			else if (vollv < lv) {
				voltage.cancelMethod();
				voltage.performMethod("upVoltage" + lv);
				if (lv == 3)
					playSound(317);
			}
			// ダウン
			else if (vollv > lv) {
				voltage.cancelMethod();
				voltage.performMethod("downVoltage" + lv);
			}
		}
		// Stored even without a voltage container, so later comparisons still use the latest
		// level.
		vollv = lv;
	}

	/**
	 * ヒット数
	 * 
	 * @param count
	 * @param combotime
	 */
	public void setHitCount(int count, int combotime) {
		if (count <= 1)
			return;

		// Counts 2 to 5 use hits_1 at (20+combooffset,10), 6 to 9 use hits_2 at
		// (20+combooffset,-5), and 10 or more use hits_3 at (5+combooffset,-25); e.g. 7 shows "7"
		// and plays "show_hit2".
		int type = 1;
		Vector2D v;
		Container p = KWTManager.getLibrary().getPanel("hits1").createContainer(KWTManager.getLibrary());

		if (count >= 2 && count < 6) {
			TextFigure f = (TextFigure) findNamedFigure("hits_1", p);
			f.setText(Integer.toString(count));
			// Converted by this tab's matrix because the popup is added to the parent, not to this
			// tab.
			v = new Vector2D(20 + combooffset, 10).transform(getMatrix());
			type = 1;
		}
		else if (count >= 6 && count < 10) {
			TextFigure f = (TextFigure) findNamedFigure("hits_2", p);
			f.setText(Integer.toString(count));
			v = new Vector2D(20 + combooffset, -5).transform(getMatrix());
			type = 2;
		}
		else {
			TextFigure f = (TextFigure) findNamedFigure("hits_3", p);
			f.setText(Integer.toString(count));
			v = new Vector2D(5 + combooffset, -25).transform(getMatrix());
			type = 3;
		}

		// The previous popup is sent away before the new one appears.
		if (hitscnt != null)
			hitscnt.disappear();

		Container cnt = getParent();
		// Without a parent the popup is never shown and hitscnt keeps its old reference.
		if (cnt != null) {
			p.p.setPosition(v.x, v.y);
			p.updateMatrix();

			// In stage mode 27 the popup is inserted at the stage panel's rank-up canvas entry
			// instead of being appended.
			if (stagemode == 27) {
				cnt.insert(p, ((DogfightStagePanel) GetAmped2.getAmped2().getStageConnector().getStagePanel())
						.getRankupCanvasEntry(0));
			}
			else {
				cnt.add(p);
			}
			p.performMethod("show_hit" + type);
			p.updateFrame();

			hitscnt = p;
		}
	}

	public void showChat(ChatMessage msg) {
		if (chat != null) {
			chat.setText("msg", msg.msg);
			// Cancelling first makes "show" restart even while a bubble is already showing.
			chat.cancelMethod();
			chat.performMethod("show");
		}
	}

	public void showLead(int l) {
		if (lead != null) {
			// Under 100 the indicator resets to frame 0; otherwise it moves over 10 to frame
			// l/80+1, e.g. 250 gives frame 4, and the preview emotion plays when it leaves frame
			// 0.
			int lframe = l / 80;
			if (l < 100) {
				lead.skipFrameTo(0);
				leadshown = false;
			}
			else if (lframe > 0) {
				if (lead.getFrame() == 0)
					duelpreview.performEmotion(-466);
				lead.moveFrameTo(lframe + 1, 10);
			}
			else if (lframe == 0) {
				lead.skipFrameTo(0);
				leadshown = false;
			}
			else if (lframe < 0) {
				if (lead.getFrame() == 0 && !leadshown) {
					leadshown = true;
					duelpreview.performEmotion(4);
				}
				lead.skipFrameTo(0);
			}
		}
	}

	public void setVoiceChatState(int s) {
		// Both voice-chat methods delegate to vcicon, which exists once finishContainerData has
		// run.
		vcicon.setState(s);
	}

	public int getVoiceChatState() {
		return vcicon.getState();
	}

}
