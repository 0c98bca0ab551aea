/*
 * Adds, for the training stage, per-player panels that log recent attack-button presses and label
 * them with technique names and damage. A panel is created for each PlayerViewModel present at
 * construction and for each one announced later by event, up to four slots, and is dropped on
 * another event. hisPanelMap maps a player id to its slot, and hp keeps each player's last known
 * HP for damage figures. processAmpedEvent feeds every event to the panels before the parent
 * handles it, and updateFrame advances every panel before the parent frame. Each panel holds a
 * fixed ring of InputHistory rows that slide from a start place toward an end place as new entries
 * arrive.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.data.TechData;
import ga2.gfx.FacePreview;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerAttackedEvent;

import java.util.HashMap;

import raldelin.geom.Rect2D;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Place;
import raldelin.kwt.TextFigure;

public class TrainingStagePanel extends ArcadeStagePanel {

    /**
     * Slot count; addHistoryPanel places slot N at the component named "input_history_N", so N
     * runs from 0 to 3.
     */
    static final int MAX_HIS_PANEL_NUM = 4;

    public TrainingStagePanel(StageConnector c, float cw, float ch) {
	super(c, cw, ch);
	// Runs after the parent constructor because it reads stage and adds containers to this panel.
	InitHistoryPanel();
    }

    public void updateFrame() {
	updateHistoryPanels();
	super.updateFrame();
    }

    protected void processAmpedEvent(int pid, AmpedEvent e) {
	processAmpedEventHisPane(pid, e);
	super.processAmpedEvent(pid, e);
    }

    /**
     * A null entry is a free slot that addHistoryPanel can reuse.
     */
    private InputHistoryPanel[] historyPanel = new InputHistoryPanel[MAX_HIS_PANEL_NUM];
    // id,historyPanel index
    private HashMap<Integer, Integer> hisPanelMap = new HashMap<Integer, Integer>(
	    5, 1.0f);
    /**
     * Player id to last recorded HP; setDamage reads it as the "before" value, so damage is the
     * drop since the previous record.
     */
    private HashMap<Integer, Integer> hp = new HashMap<Integer, Integer>(5,
	    1.0f);

    private void InitHistoryPanel() {
	int num = stage.getModelNum();
	for (int l = 0; l < num; l++) {
	    AmpedModel m = stage.modelAt(l);
	    if (m instanceof PlayerViewModel) {
		addHistoryPanel((PlayerViewModel) m);
	    }
	}
    }

    private void addHistoryPanel(PlayerViewModel model) {
	int i;
	// Finds the first free slot; when all four are taken, i ends at MAX_HIS_PANEL_NUM and the
	// player gets no panel.
	for (i = 0; i < MAX_HIS_PANEL_NUM && historyPanel[i] != null; i++);
	if (i != MAX_HIS_PANEL_NUM) {
	    // Slots 0 and 2 are left-aligned and slots 1 and 3 right-aligned; every panel keeps six
	    // rows.
	    if (i == 0 || i == 2) {
		historyPanel[i] = new InputHistoryPanel(model, 6,
			InputHistoryPanel.LEFT);
	    } else {
		historyPanel[i] = new InputHistoryPanel(model, 6,
			InputHistoryPanel.RIGHT);
	    }
	    Container panel = historyPanel[i].getContainer();
	    add(panel);
	    // The slot position comes from the first motion parameter of the named layout component.
	    Place pos = (Place) (findComponent("input_history_" + i).getEntry().motion
		    .getParam(0));
	    panel.setPosition(pos.x, pos.y);
	    hisPanelMap.put(model.getID(), i);
	    // Seeds the HP record so that the first hit on this player already has a "before" value.
	    hp.put(model.getID(), model.HP);
	}
    }

    private void removeHistoryPanel(int id) {
	// Only detaches the container and frees the slot; the map entries are cleared by the caller.
	Integer index = hisPanelMap.get(id);
	if (index != null) {
	    remove(historyPanel[index].getContainer());
	    historyPanel[index] = null;
	}
    }

    private void updateHistoryPanels() {
	for (int i = 0; i < MAX_HIS_PANEL_NUM; i++) {
	    if (historyPanel[i] != null)
		historyPanel[i].updateFrame();
	}
    }

    protected void processAmpedEventHisPane(int pid, AmpedEvent e) {

	switch (e.id) {

	// The name goes to the panel of the player who raised the event (srcid).
	case 40:
	case 176:

	    // 技名の表示
	    Integer index = hisPanelMap.get(e.srcid);
	    if (index != null) {
		historyPanel[index].setTechName(e);
	    }
	    break;

	// The damage row is looked up in the attacker's panel. setDamage must run before the HP update
	// it falls through to, or it would read the new HP and find no drop.
	case 42:
	case 166:
	    Integer i_index = hisPanelMap
		    .get(((PlayerAttackedEvent) e).attacker);
	    if (i_index != null) {
		historyPanel[i_index].setDamage(e);
	    }
	    // 続けてHPの記録を更新する
	case 55:
	case 76:

	    // Stores srcid's current HP from the stage model; sources that are not PlayerViewModel are
	    // ignored.
	    Integer id = e.srcid;

	    AmpedModel model = stage.getModel(id);
	    if (model instanceof PlayerViewModel) {
		hp.put(id, ((PlayerViewModel) model).HP);
	    }

	    break;
	case 70:
	    AmpedModel m = stage.getModel(e.srcid);
	    if (m instanceof PlayerViewModel) {
		addHistoryPanel((PlayerViewModel) m);
	    }
	    break;
	case 71:
	    removeHistoryPanel(e.srcid);
	    hp.remove(Integer.valueOf(e.srcid));
	    hisPanelMap.remove(Integer.valueOf(e.srcid));
	    break;
	}
    }

    /**
     * One player's panel: name, face preview and a ring of historyLen rows, newest at nextHistory
     * - 1.
     */
    class InputHistoryPanel {
	static final int LEFT = 0;// 左寄せ
	static final int RIGHT = 1;// 右寄せ
	public int alignment; // 左寄せor右寄せ

	public int playerID;

	private KWTStruct inputHistorySrt;
	private Container historyPanel;
	private TextFigure playerName;
	private KGLCanvas faceCanvas;
	private FacePreview face;

	private InputHistory[] history; // ログ領域
	private int historyLen; // ログ領域の大きさ
	// どのログに動的技名を付けるかを決めたり、表示したり、スライドさせたりするのに必要な変数
	private int nextHistory; // 次のログ位置
	private int prevHistory; // １つ前のログ位置
	/**
	 * Last polled button value; a row is added only when it changes to a nonzero value, so a held
	 * button is logged once.
	 */
	private int pressedButton;

	public InputHistoryPanel(PlayerViewModel model, int _historyLen,
		int _alignment) {
	    playerID = model.getID();
	    alignment = _alignment;

	    inputHistorySrt = LookAndFeel
		    .getLAF()
		    .getKWTStruct("kwtdocs/training_action_history.kwt");
	    // Builds the panel from the shared layout file and settles it at frame 0 before its named
	    // parts are looked up.
	    historyPanel = ((KWTStruct) inputHistorySrt).createContainer(
		    inputHistorySrt.getLibrary());
	    historyPanel.skipFrameTo(0.0f);
	    historyPanel.updateFrame();

	    // playerName
	    playerName = (TextFigure) findNamedFigure("player_name", historyPanel);
	    playerName.setText(model.getName());

	    // face
	    face = new FacePreview(model);
	    faceCanvas = (KGLCanvas) findNamedComponent("face", historyPanel);
	    faceCanvas.setKGL(face);

	    // パネルの作成
	    historyLen = _historyLen;
	    // Rows are built last because each InputHistory constructor adds itself to historyPanel
	    // and reads historyLen and alignment.
	    history = new InputHistory[historyLen];
	    for (int i = 0; i < historyLen; i++) {
		history[i] = new InputHistory();
	    }
	}

	/**
	 * Only the panel of the player returned by con.getPlayer() polls a device; rows for other
	 * players come from technique events in setTechName.
	 */
	public void updateFrame() {
	    PlayerViewModel viewModel = con.getPlayer();
	    if (viewModel != null) {
		if (con.getPlayer().getID() == playerID) {
		    PlayerModel model = (PlayerModel) stage.getModel(playerID);
		    if (model != null && model.ctr instanceof PlayerController) {
			PlayerController controller = (PlayerController) model.ctr;
			PlayerController.Device dev = controller.getDevice();
			int button = dev.getPressed();
			if (button != pressedButton) {
			    pressedButton = button;
			    if (pressedButton != 0) {
				addHistory(pressedButton);
			    }
			}
		    }
		}
	    }
	    for (int i = 0; i < historyLen; i++) {
		history[i].update();
	    }

	}

	/**
	 * setHistory returns false for values without bit 4, 8 or 0x40, and then nothing slides and
	 * the ring does not advance. Otherwise every other row slides one step and nextHistory wraps;
	 * with six rows, writing row 5 moves next to 0, so the oldest row is reused next.
	 */
	private void addHistory(int button) {
	    boolean added = history[nextHistory].setHistory(button);
	    if (added) {
		for (int i = 0; i < historyLen; i++) {
		    if (i != nextHistory) {
			history[i].slide();
		    }
		}
		prevHistory = nextHistory;
		nextHistory = (nextHistory + 1) % historyLen;
	    }
	}

	/**
	 * Maps techData.button 1, 2 and 5 to the bit values 4, 8 and 64 that setHistory stores; any
	 * other value gives 0.
	 */
	private void setTechName(AmpedEvent e) {
	    PlayerModel model = (PlayerModel) stage.getModel(e.srcid);
	    TechData techData = model.getCurrentTech().data;
	    int button;
	    switch (techData.button) {
	    case 1:
		button = 4;
		break;
	    case 2:
		button = 8;
		break;
	    case 5:
		button = 64;
		break;
	    default:
		button = 0;
	    }

	    // For the local player, walks back from the newest row and labels the latest row holding
	    // the same button value; with nextHistory 2 it checks rows 1, 0, 5, 4, 3, 2. For other
	    // players, a row is first added from the technique itself and then labeled through
	    // prevHistory.
	    if (con.getPlayer().getID() == playerID) {
		int i = nextHistory;
		do {
		    i = (i - 1 + historyLen) % historyLen;
		    if (history[i].getButton() == button) {
			history[i].setTechName(techData.name);
			return;
		    }
		} while (i != nextHistory);
	    } else {
		if (button != 0) {
		    addHistory(button);
		    history[prevHistory].setTechName(techData.name);
		}
	    }
	}

	/**
	 * Damage is the recorded HP of srcid minus the event's HP; for example 100 recorded and 85 in
	 * the event shows "15!!" on the newest row with a name. When no HP is recorded or the drop is
	 * not positive, nothing changes.
	 */
	private void setDamage(AmpedEvent e) {
	    PlayerAttackedEvent attackEvent = (PlayerAttackedEvent) e;
	    Integer prevHP = hp.get(attackEvent.srcid);
	    if (prevHP != null) {
		int damage = prevHP - attackEvent.HP;
		if (damage > 0) {
		    int i = nextHistory;
		    do {
			i = (i - 1 + historyLen) % historyLen;
			if (history[i].isTechNameSet()) {
			    history[i].setDamage(damage);
			    return;
			}
		    } while (i != nextHistory);
		}
	    }
	}

	public Container getContainer() {
	    return historyPanel;
	}

	/**
	 * One logged press: an icon container and a tech-name sub-container that move one slot per
	 * slide.
	 */
	class InputHistory {
	    /**
	     * Frames taken by one slide step.
	     */
	    static final int MOVE_TIME = 20;

	    /* 表示 */
	    private Container history;
	    /* 動的に追加されたコンテナ */
	    private Container tech;
	    private TextFigure techName;
	    private DrawingFigure techRect;
	    private TextFigure damage;

	    /* 動き */
	    private Place startPos;
	    private Place endPos;
	    private float moveSpeedX;
	    private float moveSpeedY;
	    private int moveTimer;
	    private boolean moving;

	    /* 数値 */
	    private int order;
	    private int button;
	    private Place techNamePos;
	    private boolean techNameSet;

	    public InputHistory() {
		/* コンテナ生成と初期設定 */
		ContainerData hisCntData = inputHistorySrt.getLibrary().getPanel(
			"e:history");
		history = hisCntData.createContainer(inputHistorySrt
			.getLibrary());
		historyPanel.add(history);
		history.skipFrameTo(0.0f);
		history.updateFrame();
		history.setVisible(false);
		ContainerData techCntData = inputHistorySrt.getLibrary()
			.getPanel("e:tech");
		tech = techCntData.createContainer(inputHistorySrt.getLibrary());
		history.add(tech);

		techName = (TextFigure) findNamedFigure("name", tech);
		techRect = (DrawingFigure) findNamedFigure("back", tech);
		damage = (TextFigure) findNamedFigure("damage", tech);
		// 寄せ方向によって技名の基準位置を切り替える
		if (alignment == RIGHT) {
		    techNamePos = (Place) (findNamedComponent("tech_name_L",
			    history).getEntry().motion.getParam(0));
		} else {
		    techNamePos = (Place) (findNamedComponent("tech_name_R",
			    history).getEntry().motion.getParam(0));
		}

		/* 位置と動き */
		startPos = (Place) (findNamedComponent("start_pos", historyPanel)
			.getEntry().motion.getParam(0));
		endPos = (Place) (findNamedComponent("end_pos", historyPanel)
			.getEntry().motion.getParam(0));
		// Per-frame speed covers one slot spacing in MOVE_TIME frames; for example, start x 0, end
		// x 120 and six rows give 20 per step and 1 per frame.
		moveSpeedX = (float) (endPos.x - startPos.x) / historyLen
			/ MOVE_TIME;
		moveSpeedY = (float) (endPos.y - startPos.y) / historyLen
			/ MOVE_TIME;
	    }

	    /**
	     * Steps by the speed each frame, then after MOVE_TIME frames snaps to the exact spot for
	     * order, so float steps do not drift.
	     */
	    public void update() {
		if (moving) {
		    history.setPosition(history.p.x + moveSpeedX, history.p.y
			    + moveSpeedY);
		    moveTimer++;
		    if (moveTimer >= MOVE_TIME) {
			history.setPosition(
				startPos.x + (endPos.x - startPos.x)
					/ historyLen
					* order,
				startPos.y + (endPos.y - startPos.y)
					/ historyLen
					* order);
			moveTimer = 0;
			moving = false;
		    }
		}
	    }

	    public boolean setHistory(int _button) {
		// 0x4c combines the bits 4, 8 and 0x40; when several are set, the first matching check
		// picks the animation.
		if ((_button & 0x4c) != 0) {
		    if ((_button & 4) != 0) {
			history.performMethod("weak");
		    } else if ((_button & 8) != 0) {
			history.performMethod("strong");
		    } else if ((_button & 0x40) != 0) {
			history.performMethod("weak_strong");
		    }

		    // A reused row is reset to the start place, drawn on top, and has the name and damage
		    // of its previous use hidden.
		    history.setPosition(startPos.x, startPos.y);
		    history.setVisible(true);
		    tech.setVisible(false);
		    damage.setVisible(false);
		    historyPanel.toTop(history.getEntry());

		    button = _button;
		    order = 0;
		    moveTimer = 0;
		    moving = false;
		    techNameSet = false;
		    return true;
		} else {
		    return false;
		}
	    }

	    /**
	     * The background is widened to the text width plus 20. A right-aligned row is shifted left
	     * by that width so it ends at the anchor.
	     */
	    public void setTechName(String name) {
		techName.setText(name);

		Rect2D rect = new Rect2D();
		techRect.getRect(rect);
		rect.w = techName.strwidth() + 20;
		techRect.setRect(rect.x, rect.y, rect.w, rect.h);

		// techNamePosを LEFT揃えに加工.必要があれば
		if (alignment == LEFT) {
		    tech.setPosition(techNamePos.x, techNamePos.y);
		} else {
		    tech.setPosition(techNamePos.x - rect.w, techNamePos.y);
		}
		tech.setVisible(true);
		techNameSet = true;
	    }

	    /**
	     * The damage text overlaps the background's outer edge by 10: past its right edge for left
	     * alignment, before its left edge otherwise.
	     */
	    public void setDamage(int _damage) {
		damage.setText(_damage + "!!");
		Rect2D techRec = new Rect2D();
		Rect2D damageRec = new Rect2D();
		techRect.getRect(techRec);
		damage.getRect(damageRec);
		if (alignment == LEFT) {
		    damage
			    .setRect(techRec.x + techRec.w - 10, damageRec.y,
				    damageRec.w, damageRec.h);
		} else {
		    // ダメージ表示の右端をtechRectの左端周辺に
		    damage.setRect(techRec.x - damage.strwidth() + 10,
			    damageRec.y, damageRec.w, damageRec.h);
		}

		damage.setVisible(true);
	    }

	    /**
	     * A row still moving is snapped to its current slot first, so back-to-back slides do not
	     * lose a partial step. On reaching the last slot (historyLen - 1) it plays the fade-out
	     * for its button and hides its name.
	     */
	    public void slide() {
		if (moving) {
		    history.setPosition(
			    startPos.x
				    + (endPos.x - startPos.x) / historyLen
				    * order,
			    startPos.y
				    + (endPos.y - startPos.y) / historyLen
				    * order);
		}
		order++;
		moveTimer = 0;
		moving = true;
		if (order == historyLen - 1) {
		    if ((button & 4) != 0) {
			history.performMethod("weakFadeout");
		    } else if ((button & 8) != 0) {
			history.performMethod("strongFadeout");
		    } else if ((button & 0x40) != 0) {
			history.performMethod("weak_strongFadeout");
		    }
		    tech.setVisible(false);
		}
	    }

	    public boolean isTechNameSet() {
		return techNameSet;
	    }

	    public int getButton() {
		return button;
	    }

	}
    }

}
