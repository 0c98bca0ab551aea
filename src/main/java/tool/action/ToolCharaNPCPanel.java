/*
 * Edits a list of NPC setups for a character-action tool and spawns them on the stage. Each row of
 * settingList is a ParamC, and a row's position is also its index into the parallel arrays npcdata
 * (settings) and npcmodel (stage models), whose first npcCount slots are live. Selecting a row
 * loads its data into SelectNPCDataPanel and points the shared selectdata and selectindex at it;
 * the tab subpanels and drag fields then write straight into selectdata. The set button removes
 * existing NPCs, creates one player per row with parts, group and AI, updates the server, and only
 * then writes positions and angles.
 */
package tool.action;

import ga2.data.NPCInfo;
import ga2.data.UserInfo;
import ga2.gfx.PlayerAvatorView;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageServer;
import ga2.stage.ai.AiController;
import ga2.stage.event.BasicAmpedEvent;

import java.util.Hashtable;

import raldelin.geom.Vector3D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerChild;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.FocusEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.PropertyManager;

import tool.ComponentList;
import tool.DragField;
import tool.ELabel;
import tool.action.npc.AIPackConstants;
import tool.action.npc.AiPack;
import tool.action.npc.Angle;
import tool.action.npc.ToolNPCData;
import tool.action.npc.position.PositionMethod;
import tool.action.npc.position.PositionMethodPack;

/**
 * Acts as the action listener for its own header buttons and for the remove and copy buttons of
 * every row.
 */
public class ToolCharaNPCPanel extends Container implements AIPackConstants {
	/**
	 * Fixed capacity of the parallel arrays; the constructor fills every slot.
	 */
	static final int NPC_MAX = 100;
	StageServer stageserver;
	PropertyManager pr;

	FlatButton btn_allremove;
	FlatButton btn_setting;
	FlatButton btn_stageremove;

	FlatButton btn_add;
	ComponentList settingList;

	BasicScrollPane sp;

	DrawingFigure bgbackfigure;
	DrawingFigure settingfigure;
	DrawingFigure selectfigure;

	Rectangle backrect;
	Rectangle settingrect;
	Rectangle selectrect;

	SelectNPCDataPanel panel_selectnpc;

	/**
	 * Number of rows, and of live slots at the front of npcdata and npcmodel; removeAllNPC,
	 * setPositionData and setAngleData iterate exactly this many.
	 */
	int npcCount = 0;
	ToolNPCData[] npcdata = new ToolNPCData[NPC_MAX];
	PlayerViewModel[] npcmodel = new PlayerViewModel[NPC_MAX];

	/**
	 * Shared selection: selectdata is the settings object the drag fields and subpanels edit, and
	 * selectindex picks the npcmodel slot that changeParts and NPCEditWindow act on. The two must
	 * move together, as setSettingDataToStage does for each row.
	 */
	ToolNPCData selectdata;
	int selectindex;

	/**
	 * Reference player for position methods and angles; it must be set through setPlayerViewModel
	 * before NPCs are spawned, since setAngleData and any chosen position method read it.
	 */
	AmpedModel playermodel;

	Hashtable anglemap;
	CharaActionEditor.RootPanel root;

	AiPack aipack;

	/**
	 * Last position method picked in PositionPanel, by list index and trimmed name.
	 */
	int global_position_id = 0;
	String global_position_name = "フリー";

	/**
	 * Builds the header buttons, the scrollable row list and the selection editor; the three
	 * background figures are only created here and get their sizes in updateLayout.
	 */
	ToolCharaNPCPanel(final CharaActionEditor.RootPanel _root, final StageServer ss) {
		super();
		root = _root;
		stageserver = ss;

		aipack = AiPack.getInstance();

		ELabel label = new ELabel("NPC設定");
		label.setColor(new KWTColor(255, 255, 255));
		label.setRect(8, 2, 60, 20);
		add(label);

		// Every slot gets default settings and a placeholder model up front, so a row added later
		// finds a non-null entry at its index, and the stage loop can simply overwrite the model.
		for (int i = 0; i < NPC_MAX; i++) {
			npcdata[i] = new ToolNPCData();
			npcdata[i].setUserInfo(_root.getDefaultNPCInfo());
			npcmodel[i] = new PlayerViewModel(0);
		}

		btn_stageremove = new FlatButton("ステージNPC削除");
		btn_stageremove.addActionListener(this);
		btn_stageremove.setRect(80, 5, 150, 20);
		add(btn_stageremove);

		label = new ELabel("SETTING DATA");
		label.setRect(16, 40, 90, 20);
		add(label);

		btn_setting = new FlatButton("NPCデータセット");
		btn_setting.setRect(100, 40, 50, 20);
		btn_setting.addActionListener(this);
		add(btn_setting);

		settingList = new ComponentList();
		settingList.setCellHeight(28);
		settingList.setCellMargin(1);
		settingList.setRect(0, 0, 30, 20);

		// Rows live inside this scroll pane, so the list can grow past its 150-pixel visible
		// height.
		sp = new BasicScrollPane(true, false);
		sp.setBackFill(CosmicStyle.gray2fill);
		sp.setRect(22, 88, 220, 150);
		sp.setContent(settingList);

		add(sp);

		btn_add = new FlatButton("NPC追加");
		btn_add.addActionListener(this);
		btn_add.setRect(60, 245, 65, 20);
		add(btn_add);

		btn_allremove = new FlatButton("NPCクリア");
		btn_allremove.addActionListener(this);
		btn_allremove.setRect(158, 245, 65, 20);
		add(btn_allremove);

		// セレクトデータ選択パネル。
		panel_selectnpc = new SelectNPCDataPanel();
		add(panel_selectnpc);

		bgbackfigure = new DrawingFigure();
		backrect = new Rectangle();
		bgbackfigure.setDrawingObject(backrect);
		bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
		bgbackfigure.setFill(CosmicStyle.gray2fill);

		settingfigure = new DrawingFigure();
		settingrect = new Rectangle();
		settingfigure.setDrawingObject(backrect);
		settingfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
		settingfigure.setFill(CosmicStyle.gray2fill);

		selectfigure = new DrawingFigure();
		selectrect = new Rectangle();
		selectfigure.setDrawingObject(selectrect);
		selectfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
		selectfigure.setFill(CosmicStyle.gray2fill);
	}

	@Override
	public void updateLayout() {
		// Figures follow the current bounds: the full background, the settings column 250 wide
		// starting 30 down, and the selection box from x 266 with an 8-pixel right margin. With
		// bnd.w 800 the box is 526 wide, and panel_selectnpc, inset to x 274 with a 16 margin, is
		// 510 wide.
		backrect.set(0, 0, bnd.w, bnd.h, 2);
		bgbackfigure.setDrawingObject(backrect);
		settingrect.set(8, 30, 250, bnd.h - 40, 2);
		settingfigure.setDrawingObject(settingrect);
		selectrect.set(266, 8, bnd.w - 266 - 8, bnd.h - 18, 2);
		selectfigure.setDrawingObject(selectrect);

		// Replaces the narrower rect given in the constructor.
		btn_setting.setRect(150, 40, 100, 20);
		panel_selectnpc.setRect(274, 0, bnd.w - 274 - 16, bnd.h - 16);
	}

	/**
	 * Replaces the model of one slot without touching its settings or the rows; the index must be
	 * below NPC_MAX.
	 */
	public void setNPCModel(final int _index, final PlayerViewModel _model) {
		npcmodel[_index] = _model;
	}

	/**
	 * Prepares the first entry: shows slot 0 without switching the preview model, adds a first row
	 * when the list is empty (which selects slot 0 again), then points the selection at slot 0 and
	 * attaches controller number 11 to its model.
	 */
	public void initNPC() {
		// 選択データ初期化。
		selectindex = 0;
		panel_selectnpc.setParamData(npcdata[0]);
		panel_selectnpc.setViewData(npcdata[0], false);

	    if (npcCount == 0) {
	      this.addModel(false);
	    }
	    selectdata = npcdata[0];
	    selectindex = 0;
	    PlayerModel npc = npcmodel[0];
	    AiController.setController(npc, 11);
	}

	@Override
	public void paint(final KWTGraphics g) {
		// Backgrounds are drawn before super.paint so the child components appear on top of them.
		bgbackfigure.paint(g);
		settingfigure.paint(g);
		selectfigure.paint(g);
		super.paint(g);
	}
	
	/**
	 * Dispatches the header buttons, and through isActionNPCList the remove and copy buttons
	 * inside the rows.
	 */
	public void actionPerformed(final ActionEvent e) {
		Object src = e.getSource();
		if( src == btn_setting ) {
			setSettingDataToStage();
		} else if (src == btn_allremove) {
			removeAllNPC();
			settingList.clear();
			settingList.updateLayout();
			npcCount = 0;
		} else if (src == btn_stageremove) {
			removeAllNPC();
		} else if (src == btn_add) {
			addModel();
		} else if(isActionNPCList(src)){
			actionNPCList(src);
		}
	}

	private void selectNPCList(final ParamC c) {
		selectNPCList(c, true);
	}
	
	/**
	 * Finds the row's index by scanning the list; if the row is not listed nothing changes.
	 * Otherwise that index is used directly as the npcdata slot, and setmodel decides whether the
	 * preview view switches to that slot's model.
	 */
	private void selectNPCList(final ParamC c, boolean setmodel) {
		int selectNo = -1;
		for(int i = 0; i < settingList.getEntryCount(); i++) {
			Container.Entry e = settingList.entryAt(i);
			if( c.equals(e.getContainerChild())) {
				selectNo = i;
				break;
			}
		}
		if(selectNo == -1) return;
		selectindex = selectNo;
		panel_selectnpc.setParamData(npcdata[selectNo]);
		panel_selectnpc.setViewData(npcdata[selectNo], setmodel);
	}
	
	/**
	 * True when the event source's parent is a row, as it is for the remove and copy buttons; with
	 * an empty list the loop never runs and the result is false. The source is cast to Component,
	 * so it must be one.
	 */
	private boolean isActionNPCList(final Object o) {
		for(int i = 0; i < settingList.getEntryCount(); i++) {
			Container c =((Component)o).getParent();
			if(c instanceof ParamC) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Handles a row button; the copy branch returns after its first match, so one click adds one
	 * copy.
	 */
	private void actionNPCList(final Object o) {
		for(int i = 0; i < settingList.getEntryCount(); i++) {
			Container c =((Component)o).getParent();
			if(c instanceof ParamC) {
				ParamC pc = ((ParamC)c);
				if(o.equals(pc.removeme)) {
					removeInstruction((ParamC)c);
				} else if(o.equals(pc.copy)) {
					copyInstruction((ParamC)c);
					return;
				}
			}
		}
	}

	/**
	 * Gives a new name to whichever row is focused; NPCPanel uses it after an NPC is picked.
	 */
	private void setSelectedListName(final String s) {
		for (int i = 0; i < settingList.getEntryCount(); i++) {
			Entry e = settingList.entryAt(i);
			ContainerChild child = e.getContainerChild();
			if (child instanceof ParamC) {
				ParamC param = (ParamC) e.getContainerChild();
				if (param.isFocused()) {
					param.setName(s);
				}
			}
		}
	}
	
	public void addModel() {
		addModel(true);
	}

	/**
	 * Appends a row whose settings come from the npcdata slot at the new index, already filled by
	 * the constructor or by earlier edits. The very first row is focused and selected at once.
	 */
	public void addModel(boolean setmodel) {
		ParamC pc = new ParamC();
		pc.setName("testnpc");
		pc.removeme.addActionListener(this);
		pc.copy.addActionListener(this);
		settingList.addList(pc, pc.getHeight());
		settingList.revalidate();
		npcCount++;

		if( npcCount == 1 ) {
			pc.setFocused(true);
			selectNPCList(pc, setmodel);
		}

		// ＮＯを再設定する。
		for (int i = 0; i < settingList.getEntryCount(); i++) {
			Entry e = settingList.entryAt(i);
			if (e.getContainerChild() instanceof ParamC) {
				ParamC param = (ParamC) e.getContainerChild();
				param.setNo(i);
			}
		}
	}

	/**
	 * Sends the stage an event with code 71 for each live NPC and kills its model. npcCount is
	 * left unchanged, so callers that also clear the rows reset it themselves.
	 */
	public void removeAllNPC() {
		for (int i = 0; i < npcCount; i++) {
			AmpedModel npc = npcmodel[i];
			stageserver.getStage().sendEvent(BasicAmpedEvent.create(npc.getID(), 71));
			npc.kill();
		}
	}
	
	/**
	 * Toggles the stage: when the first NPC is alive all are removed, otherwise every row is
	 * spawned again; with no rows nothing happens.
	 */
	public void swapNPCs() {
		if( npcCount <= 0 ) return;
		if(npcmodel[0].isAlive()){
			removeAllNPC();
		}else{
			setSettingDataToStage();
		}
	}

	/**
	 * Compares entries by identity and returns the last match, or -1 when the row is no longer in
	 * the list.
	 */
	private int getSettingListIndex(final ParamC pc) {
		int index = -1;
		for (int i = 0; i < settingList.getEntryCount(); i++) {
			Entry e = settingList.entryAt(i);
			if (pc.getEntry() == e) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Removes a row and its slot. With 4 rows and index 1, slots 1 and 2 take the contents of
	 * slots 2 and 3, and the old slot 1 pair moves to slot 3, so those objects stay in the pool
	 * past npcCount.
	 */
	private void removeInstruction(final ParamC pc) {
		int index = getSettingListIndex(pc);
		if (index == -1)
			return;

		PlayerViewModel removedmodel = npcmodel[index];
		ToolNPCData removeddata = npcdata[index];
		// 以降のデータを前に詰める。
		for (int i = index; i < npcCount - 1; i++) {
			npcmodel[i] = npcmodel[i + 1];
			npcdata[i] = npcdata[i + 1];
		}
		npcmodel[npcCount - 1] = removedmodel;
		npcdata[npcCount - 1] = removeddata;

		settingList.remove(pc.getEntry());
		// ＮＯを再設定する。
		for (int i = index; i < settingList.getEntryCount(); i++) {
			Entry e = settingList.entryAt(i);
			if (e.getContainerChild() instanceof ParamC) {
				((ParamC) e.getContainerChild()).setNo(i);
			}
		}
		// 再レイアウト。
		settingList.updateLayout();
		npcCount--;
	}

	/**
	 * Inserts a copy after the row. With 3 rows and index 0, setindex is 1: the loop moves slot 2
	 * to 3 and slot 1 to 2, then slot 1 gets a clone of slot 0's settings. If the clone is not a
	 * ToolNPCData, slot 1 keeps the reference it held before the shift.
	 */
	private void copyInstruction(final ParamC pc) {
		int index = getSettingListIndex(pc);
		if (index == -1)
			return;

		// 以降のデータを後ろへ移動
		int setindex = index + 1;
		// Shifts from the end backwards so no slot is overwritten before it has been copied;
		// npcCount must be below NPC_MAX for slot npcCount to exist.
		for (int i = npcCount; i > setindex; i--) {
			npcmodel[i] = npcmodel[i - 1];
			npcdata[i] = npcdata[i - 1];
		}

		Object obj = npcdata[index].clone();
		if( obj != null && obj instanceof ToolNPCData ) {
			npcdata[setindex] = (ToolNPCData)obj;
		}

		// ＮＯを再設定する。
		for (int i = setindex; i < settingList.getEntryCount(); i++) {
			Entry e = settingList.entryAt(i);
			if (e.getContainerChild() instanceof ParamC) {
				ParamC param = (ParamC) e.getContainerChild();
				param.setNo(i + 1);
			}
		}

		// The new row takes the source row's name and the number setindex.
		ParamC p = new ParamC();
		p.setName(pc.name.getText());
		p.setNo(setindex);
		p.removeme.addActionListener(this);
		p.copy.addActionListener(this);
		settingList.insertList(p, p.getHeight(), index);
		settingList.revalidate();
		npcCount++;
	}

	public void setPlayerViewModel(final AmpedModel am) { 
		playermodel = am; 
	}
	
	private void setSettingDataToStage() {
		// Runs under the paint lock so drawing never sees the arrays or the preview half rebuilt.
		synchronized(KWTManager.PAINT_LOCK) {
			removeAllNPC();
	
			// Counted up again as each row is spawned, so the later steps see only NPCs that
			// exist.
			npcCount = 0;
			for (int i = 0; i < settingList.getComponentCount(); i++) {
				// selectdata and selectindex move to each row before setViewData, because
				// changeParts applies parts to npcmodel[selectindex]; after the loop both point at
				// the last row.
				selectdata = npcdata[i];
				PlayerModel npc = stageserver.getStage().createPlayer(root.getDefaultNPCInfo(), null);
				npcmodel[i] = (PlayerViewModel) npc;
				selectindex = i;
				panel_selectnpc.setParamData(selectdata);
				// The one-argument form also switches the preview to each new model in turn,
				// leaving the last NPC shown.
				panel_selectnpc.setViewData(selectdata);
				npcCount++;
				npc.setGroup(selectdata.getGroup());
				stageserver.notifyModelAdded(npc);
	
				setAiToNPC(i,npcdata[i]);
			}
	
			// Positions and angles are written only after the server update, once every new model
			// has been announced.
			stageserver.update();
	
			setPositionData();
			setAngleData();
		}
	}

	/**
	 * A method chosen in PositionPanel places all NPCs together from the player's position, each
	 * slot index and the total count; with no method chosen each NPC uses its own stored position.
	 * Nothing is done when no NPC is live.
	 */
	private void setPositionData() {

		if (npcCount == 0)
			return;

		PositionMethod method = panel_selectnpc.panel_position.getMethod();
		if (method != null) {
			for (int i = 0; i < npcCount; i++) {
				Vector3D position = method.getPosition(playermodel.pos, i, npcCount);
				npcmodel[i].pos.x = position.x;
				npcmodel[i].pos.y = position.y;
				npcmodel[i].pos.z = position.z;
			}
		} else {
			setFreePosition();
		}
	}

	private void setFreePosition() {
		for (int i = 0; i < npcCount; i++) {
			AmpedModel npc = npcmodel[i];
			// Slots are filled in the constructor, so this guard only matters after setNPCModel
			// stores null.
			if (npc != null) {
				Vector3D pos = npcdata[i].getPosition();
				npc.pos.x = pos.x;
				npc.pos.y = pos.y;
				npc.pos.z = pos.z;
			}

		}
	}

	/**
	 * Each NPC's stored angle id is applied relative to the player through AnglePanel's Angle.
	 */
	private void setAngleData() {
		for (int i = 0; i < npcCount; i++) {
			AmpedModel npc = npcmodel[i];
			panel_selectnpc.panel_angle.setAngle(npcdata[i].getAngleID(), playermodel, npc);
		}
	}

	/**
	 * With a game NPC id, a controller is built from that NPC's info and started. Otherwise the AI
	 * chosen by id comes from the pack and the three slider values are scaled by 5 and truncated,
	 * so 0.5 gives 2 and 1.0 gives 5; the controller is assigned even when the pack returns null.
	 */
	private void setAiToNPC(int id,ToolNPCData data){

		if( data.npcid!=0 ){
			NPCInfo ni = GameSetting.getSetting().getNPCInfo(data.npcid);
			AiController con = AiController.createController(npcmodel[id], ni);
			con.startController();
		}else{
			AiController con = aipack.getAi(npcmodel[id], data.getAiID() );
			if( con != null ){
				con.setParameter( (int)(data.getJudgment() * 5), (int)(data.getCourage() * 5), (int)(data.getReflex() * 5) );
			}
			npcmodel[id].setController(con);
		}
	}

	public void setPropertyManager(final PropertyManager pr ) {
		this.pr = pr;
	}

	/**
	 * One row of the list: read-only number and name fields plus remove and copy buttons, whose
	 * events are handled by the outer panel.
	 */
	class ParamC extends Container {
		KWTMethod.Instruction[] instruction;
		Fill dgray = new Fill(20, 20, 20, 255);
		Fill white = new Fill(200, 200, 200, 255);

		BasicTextField no;
		BasicTextField name;
		
		BasicButton removeme;
		BasicButton copy;
		
		int current = 0;
		boolean foucus = false;

		ParamC() {
			super();
			no = new BasicTextField();
			no.setEditable(false);
			no.setRect(8, 4, 30, 17);
			// Focus listeners on the read-only fields are how a click on a row selects it.
			no.addFocusListener(this);
			add(no);

			name = new BasicTextField();
			name.setEditable(false);
			name.setRect(42, 4, 70, 17);
			name.addFocusListener(this);
			add(name);

			removeme = new BasicButton("-");
			removeme.setRect(120, 4, 20, 20);
			add(removeme);

			copy = new BasicButton("COPY");
			copy.setRect(144, 4, 60, 20);
			add(copy);
		}
		public void setName(final String name) {
			this.name.setText(name);
		}

		public void setNo(final int _no) {
			no.setText(Integer.toString(_no));
		}

		/**
		 * Fixed 24-pixel height used when the row is added to the list.
		 */
		public int getHeight() {
			return 24;
		}
		
		public void setFocused(final boolean b) {
			super.setFocused(b);
		}

		/**
		 * Only the handled case acts, yet every focus event is reported as handled by returning
		 * true.
		 */
		protected boolean processFocusEvent(FocusEvent e) {
			switch (e.getID()) {
			// フォーカス取得。
			case 12288:
				focusGained(e);
				break;
			}
			return true;
		}

		/**
		 * Clears focus on all rows first so only this row is highlighted, then selects its slot
		 * and switches the preview to its model.
		 */
		public void focusGained(final FocusEvent e) {
			lostAllFoucus();
			setFocused(true);
			selectNPCList(this);
			
		}

		
		private void lostAllFoucus() {
			for (int i = 0; i < settingList.getComponentCount(); i++) {
				ContainerChild c = settingList.entryAt(i).getContainerChild();
				if (c instanceof ParamC) {
					ParamC param = (ParamC) c;
					param.setFocused(false);
				}
			}
		}
		
		public void paint(final KWTGraphics g) {
			// The highlight leaves 2 pixels at the top and bottom; the 1-pixel separator is drawn
			// at y = bnd.h, on the bottom edge.
			if (isFocused()) {
				g.setFill(white);
				g.fillRect(0, 2, bnd.w, bnd.h - 4, 0);
			}
			g.setFill(dgray);
			g.fillRect(0, bnd.h, bnd.w, 1, 0);
			super.paint(g);
		}
	}

	/**
	 * Editor for the selected NPC: name, group, angle, position and AI fields, a tab bar over four
	 * setting subpanels, and read-only part names on the right. Edits are written into the shared
	 * selectdata.
	 */
	class SelectNPCDataPanel extends Container {
		private BasicTextField name;
		private BasicTextField angle;
		private BasicTextField position;
		private BasicTextField ai;
		private BasicTextField style;
		private BasicTextField head;
		private BasicTextField face;
		private BasicTextField body;
		private BasicTextField accessory;
		private BasicTextField item;
		private BasicTextField skill1;
		private BasicTextField skill2;
		private BasicTextField skill3;
		private BasicTextField vehicle;

		DragField x, y, z;
		DragField judgment, courage, reflex;
		DragField group;

		ELabel label;

		ToggleButton tab_npc;
		ToggleButton tab_angle;
		ToggleButton tab_position;
		ToggleButton tab_action;

		FlatButton btn_edit;

		NPCPanel panel_npc;
		AnglePanel panel_angle;
		PositionPanel panel_position;
		AiPanel panel_ai;

		SelectNPCDataPanel() {
			super();
			label = new ELabel("NPC名");
			label.setRect(0, 12, 200, 20);
			add(label);
			name = new BasicTextField();
			name.setRect(50, 12, 70, 20);
			add(name);

			label = new ELabel("グループ");
			label.setRect(130, 12, 60, 20);
			add(label);

			group = new DragField(true);
			group.setValue(1);
			group.setFixParam(0.05f, 10, 0, 20);
			group.setRect(190, 12, 53, 17);
			group.addActionListener(this);
			add(group);

			label = new ELabel("ANGLE");
			label.setRect(0, 36, 200, 20);
			add(label);
			angle = new BasicTextField();
			angle.setRect(50, 36, 120, 20);
			add(angle);

			label = new ELabel("POS");
			label.setRect(0, 64, 200, 20);
			add(label);
			position = new BasicTextField();
			position.setRect(50, 60, 120, 20);
			add(position);

			x = new DragField(false);
			x.setValue(0);
			x.setFixParam(0.05f, 10, -100, 100);
			x.setRect(50, 84, 53, 17);
			x.addActionListener(this);
			add(x);

			y = new DragField(false);
			y.setValue(0);
			y.setFixParam(0.05f, 10, -100, 100);
			y.setRect(111, 84, 53, 17);
			y.addActionListener(this);
			add(y);

			z = new DragField(false);
			z.setValue(0);
			z.setFixParam(0.05f, 10, -100, 100);
			z.setRect(172, 84, 53, 17);
			z.addActionListener(this);
			add(z);

			label = new ELabel("AI:");
			label.setRect(0, 105, 200, 20);
			add(label);
			ai = new BasicTextField();
			ai.setRect(50, 105, 120, 20);
			add(ai);

			judgment = new DragField(false);
			judgment.setValue(1);
			judgment.setFixParam(0.01f, 100, 0, 1.0f);
			judgment.setRect(50, 129, 53, 17);
			judgment.addActionListener(this);
			add(judgment);
			courage = new DragField(false);
			courage.setValue(1);
			courage.setFixParam(0.01f, 100, 0, 1.0f);
			courage.setRect(111, 129, 53, 17);
			courage.addActionListener(this);
			add(courage);
			reflex = new DragField(false);
			reflex.setValue(1);
			reflex.setFixParam(0.01f, 100, 0, 1.0f);
			reflex.setRect(172, 129, 53, 17);
			reflex.addActionListener(this);
			add(reflex);

			// ここからコントロールパネル。
			CheckboxGroup lg = new CheckboxGroup();

			// The four tabs share one CheckboxGroup so only one stays selected; actionPerformed
			// shows the matching subpanel.
			tab_npc = new ToggleButton("NPC", lg);
			tab_npc.setSelected(true);
			tab_npc.setRect(0, 150, 55, 20);
			tab_npc.addActionListener(this);
			add(tab_npc);

			tab_angle = new ToggleButton("ANGLE", lg);
			tab_angle.setRect(55, 150, 55, 20);
			tab_angle.addActionListener(this);
			add(tab_angle);

			tab_position = new ToggleButton("POS", lg);
			tab_position.setRect(110, 150, 55, 20);
			tab_position.addActionListener(this);
			add(tab_position);

			tab_action = new ToggleButton("AI", lg);
			tab_action.setRect(165, 150, 55, 20);
			tab_action.addActionListener(this);
			add(tab_action);

			panel_npc = new NPCPanel();
			panel_npc.setVisible(true);
			add(panel_npc);

			panel_angle = new AnglePanel();
			panel_angle.setVisible(false);
			add(panel_angle);

			panel_position = new PositionPanel();
			panel_position.setVisible(false);
			add(panel_position);

			panel_ai = new AiPanel();
			panel_ai.setVisible(false);
			add(panel_ai);

			btn_edit = new FlatButton("パーツ編集");
			btn_edit.setRect(363, 20, 70, 20);
			btn_edit.addActionListener(this);
			add(btn_edit);

			label = new ELabel("スタイル");
			label.setRect(243, 46, 60, 20);
			add(label);
			style = new BasicTextField("");
			style.setRect(312, 46, 128, 20);
			style.setEditable(false);
			add(style);

			label = new ELabel("頭");
			label.setRect(243, 72, 60, 20);
			add(label);
			head = new BasicTextField("");
			head.setRect(312, 72, 128, 20);
			head.setEditable(false);
			add(head);

			label = new ELabel("顔");
			label.setRect(243, 98, 60, 20);
			add(label);
			face = new BasicTextField("");
			face.setRect(312, 98, 128, 20);
			face.setEditable(false);
			add(face);

			label = new ELabel("体");
			label.setRect(243, 124, 60, 20);
			add(label);
			body = new BasicTextField("");
			body.setRect(312, 124, 128, 20);
			body.setEditable(false);
			add(body);

			label = new ELabel("アクセサリ");
			label.setRect(243, 150, 60, 20);
			add(label);
			accessory = new BasicTextField("");
			accessory.setRect(312, 150, 128, 20);
			accessory.setEditable(false);
			add(accessory);

			label = new ELabel("スキル");
			label.setRect(243, 176, 60, 20);
			add(label);
			skill1 = new BasicTextField("");
			skill1.setRect(312, 176, 128, 20);
			skill1.setEditable(false);
			add(skill1);

			skill2 = new BasicTextField("");
			skill2.setRect(312, 202, 128, 20);
			skill2.setEditable(false);
			add(skill2);

			label = new ELabel("アイテム");
			label.setRect(243, 228, 60, 20);
			add(label);
			item = new BasicTextField("");
			item.setRect(312, 228, 128, 20);
			item.setEditable(false);
			add(item);

			label = new ELabel("乗り物");
			label.setRect(243, 254, 60, 20);
			add(label);
			vehicle = new BasicTextField("");
			vehicle.setRect(312, 254, 128, 20);
			vehicle.setEditable(false);
			add(vehicle);
		}

		/**
		 * Tabs show exactly one of the four subpanels; each drag field writes its value into
		 * selectdata as soon as it changes, with the group truncated to int.
		 */
		public void actionPerformed(final ActionEvent e) {
			Object src = e.getSource();
			if (src == tab_npc) {
				panel_npc.setVisible(true);
				panel_angle.setVisible(false);
				panel_position.setVisible(false);
				panel_ai.setVisible(false);
			} else if (src == tab_angle) {
				panel_npc.setVisible(false);
				panel_angle.setVisible(true);
				panel_position.setVisible(false);
				panel_ai.setVisible(false);
			} else if (src == tab_position) {
				panel_npc.setVisible(false);
				panel_angle.setVisible(false);
				panel_position.setVisible(true);
				panel_ai.setVisible(false);
			} else if (src == tab_action) {
				panel_npc.setVisible(false);
				panel_angle.setVisible(false);
				panel_position.setVisible(false);
				panel_ai.setVisible(true);
			} else if(src == btn_edit) {
				// The window edits selectdata and the model in slot selectindex, so both must
				// refer to the same row.
				NPCEditWindow editwindow = new NPCEditWindow(root, selectdata);
				editwindow.show(this.getKWTManager());
			} else if( src == x ) {
				selectdata.setPositionX(x.getValue());
			} else if( src == y ) {
				selectdata.setPositionY(y.getValue());
			} else if( src == z ) {
				selectdata.setPositionZ(z.getValue());
			} else if( src == judgment ) {
				selectdata.setJudgment(judgment.getValue());
			} else if( src == courage ) {
				selectdata.setCourage(courage.getValue());
			} else if( src == reflex ) {
				selectdata.setReflex(reflex.getValue());
			} else if( src == group ) {
				selectdata.setGroup((int)group.getValue());
			}
		}

		/**
		 * Loads a settings object into the name, position, angle, AI and group fields.
		 */
		private void setParamData(final ToolNPCData data) {
			name.setText(data.getName());
			position.setText(data.getPositionName());
			x.setValue(data.getPosition().x);
			y.setValue(data.getPosition().y);
			z.setValue(data.getPosition().z);
			angle.setText(data.getAngleName());
			ai.setText(data.getAiName());
			group.setValue(data.getGroup());
			
			// selectdataも更新しておく。
			selectdata = data;
		}

		private void setViewData(final ToolPlayerData data) {
			setViewData(data, true);
		}

		/**
		 * Builds the UserInfo to show: the game NPC's info when the data carries a nonzero npc id,
		 * otherwise the style, head, face and body ids narrowed to short. The text fields are
		 * refreshed from data and the parts go to the selected slot's model.
		 */
		private void setViewData(final ToolPlayerData data, boolean setmodel) {
			UserInfo i = new UserInfo();;
			// npc用id。
			if( data instanceof ToolNPCData && ((ToolNPCData)data).npcid != 0 ){
				int npcid = ((ToolNPCData)data).npcid;
				i = GameSetting.getSetting().getNPCInfo( npcid );
			}else{		
				i = new UserInfo();
				i.style = (short)data.style_id;
				i.head = (short)data.head_id;
				i.face = (short)data.face_id;
				i.body = (short)data.body_id;
			}
			name.setText(data.getName());
			style.setText(data.getStyleName());
			head.setText(data.getHeadName());
			face.setText(data.getFaceName());
			body.setText(data.getBodyName());
			item.setText(data.getItemName());
			changeParts(i, setmodel);
		}

		/**
		 * Applies parts to npcmodel[selectindex], so callers set selectindex first. The GL
		 * runnable registers the model that slot held when it was queued, so each NPC set in one
		 * pass gets its own model registered.
		 */
		private void changeParts(final UserInfo _info, boolean setmodel) {
			synchronized(KWTManager.PAINT_LOCK) {
				final PlayerViewModel model = npcmodel[selectindex];
				GLRegistry.registerProc(new GLRunnable() {
					public void run(GLGraphics g) {
						model.getScriptModel().register(g);
					}
				});
	
				PlayerViewModel playermodel = npcmodel[selectindex];
	
				try {
					// A failure while applying parts is printed and ignored, so the preview step
					// below still runs.
					playermodel.setUserInfo(_info);
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				if (setmodel) {
					root.npcview.getKGLScriptModel().setModel(
							npcmodel[selectindex].getScriptModel().getModel());
				}
			}
		}

		/**
		 * Replaces the preview's model with a new PlayerAvatorView and queues registration of the
		 * preview script model on the GL side.
		 */
		private void changePartsOnlyPreview(final UserInfo i) {
			synchronized(KWTManager.PAINT_LOCK) {
				GLRegistry.registerProc(new GLRunnable() {
					public void run(GLGraphics g) {
						root.npcview.getKGLScriptModel().register(g);
					}
				});
	
				PlayerAvatorView playerview = new PlayerAvatorView();
				KGLScriptModel model = root.npcview.getKGLScriptModel();
				model.setModel(playerview);
			}
		}
		/**
		 * All four subpanels share one rect, so visibility alone decides which is shown.
		 */
		public void updateLayout() {
			panel_npc.setRect(0, 170, 228, 100);
			panel_angle.setRect(0, 170, 228, 100);
			panel_position.setRect(0, 170, 228, 100);
			panel_ai.setRect(0, 170, 228, 100);
		}
	}

	/**
	 * Lists "testnpc" first, then every defined game NPC from setting index 1200 up; npcid maps
	 * each list position to its setting index, with -1 for the first entry.
	 */
	class NPCPanel extends SettingPanel {
		int npcid[];
		int idNum;
		NPCPanel() {
			super();
			init();
		}

		private void init() {
			listpanel.addItem("testnpc");

			GameSetting setting = GameSetting.getSetting();

			if (setting != null) {
				// One longer than setting.npc, so testnpc plus the game entries always fit. If no
				// setting exists npcid stays null and only testnpc is listed.
				npcid = new int[setting.npc.length + 1];
				npcid[0] = -1;
				idNum = 1;
				for (int i = 1200; i < setting.npc.length; i++) {
					if( setting.npc[i]!=null ){
						listpanel.addItem(setting.npc[i].name);
						npcid[idNum] = i;
						idNum++;
					}
				}
			}
		}

		/**
		 * Applies the picked NPC to selectdata. The first entry reuses selectdata's default info
		 * and leaves its npc id as it was; other entries take info and id from the game setting.
		 * Part names are then refreshed and the focused row is renamed.
		 */
		public void actionEventListItem(final String s) {
			// NPC選択時。
			GameSetting setting = GameSetting.getSetting();
			if (setting != null) {
				UserInfo i;
				int index = listpanel.getSelectedIndex();
				
				if(index == 0) {
					// 先頭(testnpc)はデフォルトのNPC情報を使う。
					i = selectdata.getDefaultNPCInfo();
				} else {
					int id = npcid[index];
					i = setting.getNPCInfo(id);
					selectdata.setUserInfo(i);
					selectdata.setNPCID(id);
				}

				if (i != null) {
					// NPC用UserInfoを設定する。
					selectdata.setUserInfo(i);
					updateUserEquipName(i);
					setSelectedListName(s);
				}
			}
		}

		/**
		 * Looks up each part's display name; a part not found in the setting gets an empty name.
		 * It ends by refreshing the view, which also switches the preview to the selected model.
		 */
		private void updateUserEquipName(final UserInfo _info) {
			GameSetting setting = GameSetting.getSetting();
			if (setting != null) {
				if (setting.getStyle(_info.style) != null) {
					selectdata.setStyleName(setting.getStyle(_info.style).name);
				} else {
					selectdata.setStyleName("");
				}

				if (setting.getBody(_info.body) != null) {
					selectdata.setBodyName(setting.getBody(_info.body).name);
				} else {
					selectdata.setBodyName("");
				}

				if (setting.getHead(_info.head) != null) {
					selectdata.setHeadName(setting.getHead(_info.head).name);
				} else {
					selectdata.setHeadName("");
				}
				if (setting.getFace(_info.face) != null) {
					selectdata.setFaceName(setting.getFace(_info.face).name);
				} else {
					selectdata.setFaceName("");
				}

				panel_selectnpc.setViewData(selectdata);
			}
		}
	}

	/**
	 * Lists the available angle names; a list position is used directly as the angle id.
	 */
	class AnglePanel extends SettingPanel {
		Angle npc_angle = new Angle();

		AnglePanel() {
			super();
			init();
		}

		private void init() {
			for (int i = 0; i < npc_angle.anglename.size(); i++) {
				listpanel.addItem(npc_angle.anglename.get(i));
			}
		}

		public void setAngle(final int id, final AmpedModel player	, final AmpedModel npc) {
			npc_angle.setAngle(id, player, npc);
		}

		/**
		 * The list index becomes the angle id and the trimmed text its name.
		 */
		public void actionEventListItem(final String s) {
			panel_selectnpc.angle.setText(s);
			selectdata.setAngleID(listpanel.getSelectedIndex());
			selectdata.setAngleName(s.trim());
		}
	}

	/**
	 * Chooser for the position method. method holds the current one, or null when the entry has
	 * none, in which case setPositionData falls back to stored positions.
	 */
	class PositionPanel extends SettingPanel {
		PositionMethodPack pack = new PositionMethodPack();
		PositionMethod method = null;

		int paramCount;

		PositionPanel() {
			super();
			init();
		}

		private void init() {
			for (int i = 0; i < pack.methodname.size(); i++) {
				listpanel.addItem(pack.methodname.get(i).toString());
			}
		}

		/**
		 * Shows as many parameter fields as the method takes and hands it all three field values.
		 * The choice is written into every live NPC's settings, not only the selection, and into
		 * the global position fields, since one method places all NPCs together.
		 */
		public void actionEventListItem(final String s) {
			method = pack.getPositionMethod(listpanel.getSelectedIndex());
			pack.getPositionMethod(selectListNo);
			for (int i = 0; i < param.length; i++) {
				param[i].setVisible(false);
			}

			if (method != null) {
				paramCount = pack.getPositionMethod(listpanel
						.getSelectedIndex()).getParamCount();
				for (int i = 0; i < method.getParamCount(); i++) {
					param[i].setVisible(true);
				}
				method.setParam(new float[] { param[0].getValue(),
						param[1].getValue(), param[2].getValue() });
			} else {
				paramCount = 0;
			}
			panel_selectnpc.position.setText(s);

			for (int i = 0; i < npcCount; i++) {
				npcdata[i].setPositionID(listpanel.getSelectedIndex());
				npcdata[i].setPositionName(s.trim());
			}

			global_position_id = listpanel.getSelectedIndex();
			global_position_name = s.trim();
		}

		public PositionMethod getMethod() {
			return method;
		}

		/**
		 * After the base handling, a change in a parameter field sends the values of the visible
		 * fields, in order, to the current method; with 2 fields visible a length-2 array is sent.
		 */
		public void actionPerformed(final ActionEvent e) {
			super.actionPerformed(e);
			Object src = e.getSource();
			if (src == param[0] || src == param[1] || src == param[2]) {
				int count = 0;
				for (int i = 0; i < param.length; i++) {
					if (param[i].isVisible())
						count++;
				}

				float param[] = new float[count];
				for (int i = 0; i < count; i++) {
					param[i] = this.param[i].getValue();
				}
				method = pack.getPositionMethod(listpanel.getSelectedIndex());
				method.setParam(param);
			}
		}
	}

	/**
	 * Lists the AI names from the pack; a list position is used directly as the AI id.
	 */
	class AiPanel extends SettingPanel {
		AiPanel() {
			super();
			init();
		}

		private void init() {
			String[] name = aipack.getAiNameList();
			for (int i = 0; i < name.length; i++) {
				listpanel.addItem(name[i]);
			}
		}

		public void actionEventListItem(final String s) {
			selectdata.setAiID(listpanel.getSelectedIndex());
			selectdata.setAiName(s.trim());
			panel_selectnpc.ai.setText(s);
		}
	}

	/**
	 * Base for the four subpanels: a scrollable list, three parameter fields hidden until a
	 * subclass shows them, and a SET button. Subclasses react by overriding actionEventListItem.
	 */
	class SettingPanel extends Container {
		BasicListPanel listpanel;
		BasicScrollPane sp;

		FlatButton btn_set;
		DragField param[] = new DragField[3];

		DrawingFigure panel_bgbackfigure;
		Rectangle panel_backrect;

		int selectListNo = -1;

		SettingPanel() {
			super();

			listpanel = new BasicListPanel() {
				// Posts an action event as soon as a mouse event with code 500 has at least one
				// click, marks it consumed, and still passes it to the list's own handling.
				protected boolean processMouseEvent(MouseEvent e) {
					switch (e.getID()) {
					// クリックで選択を通知する。
					case 500:
						if (e.getClickCount() >= 1) {
							postActionEvent(e.getModifiers());
						}

						e.consume();
						break;
					}
					return super.processMouseEvent(e);
				}
			};

			listpanel.addActionListener(this);
			sp = new BasicScrollPane(true, false);
			sp.setRect(8, 8, 128, 128);
			sp.setContent(listpanel);
			add(sp);

			btn_set = new FlatButton("SET");
			btn_set.setRect(144, 110, 50, 20);
			btn_set.addActionListener(this);
			add(btn_set);

			param[0] = new DragField(false);
			param[0].setVisible(false);
			param[0].setValue(0);
			param[0].setFixParam(0.01f, 100, -50, 50);
			param[0].setRect(144, 8, 53, 17);
			param[0].addActionListener(this);
			add(param[0]);

			param[1] = new DragField(false);
			param[1].setVisible(false);
			param[1].setValue(0);
			param[1].setFixParam(0.01f, 100, -50, 50);
			param[1].setRect(144, 29, 53, 17);
			param[1].addActionListener(this);
			add(param[1]);

			param[2] = new DragField(false);
			param[2].setVisible(false);
			param[2].setValue(0);
			param[2].setFixParam(0.01f, 100, -50, 50);
			param[2].setRect(144, 50, 53, 17);
			param[2].addActionListener(this);
			add(param[2]);

			panel_bgbackfigure = new DrawingFigure();
			panel_backrect = new Rectangle();
			panel_bgbackfigure.setDrawingObject(panel_backrect);
			panel_bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
			panel_bgbackfigure.setFill(CosmicStyle.gray2fill);
		}

		/**
		 * Controls are anchored to the right edge. For the 228 by 100 rect SelectNPCDataPanel
		 * assigns, the list is 150 by 82, the parameter fields start at x 170 and SET sits at y
		 * 70.
		 */
		public void updateLayout() {
			sp.setRect(8, 8, bnd.w - 78, bnd.h - 18);
			param[0].setRect(bnd.w - 58, 8, 53, 20);
			param[1].setRect(bnd.w - 58, 29, 53, 20);
			param[2].setRect(bnd.w - 58, 50, 53, 20);
			btn_set.setRect(bnd.w - 58, bnd.h - 30, 50, 20);

			panel_backrect.set(0, 0, bnd.w, bnd.h, 2);
			panel_bgbackfigure.setDrawingObject(panel_backrect);
		}

		public void paint(final KWTGraphics g) {
			panel_bgbackfigure.paint(g);
			super.paint(g);
		}

		/**
		 * A list click and SET both apply the selected item; nothing happens when no item is
		 * selected. selectListNo is updated after the subclass handler, so during the handler it
		 * still holds the previous index.
		 */
		public void actionPerformed(final ActionEvent e) {
			Object o = e.getSource();
			if (o == listpanel || o == btn_set) {
					Object listobj = listpanel.getSelectedItem();
					if (listobj != null) {
						actionEventListItem(listobj.toString());
						selectListNo = listpanel.getSelectedIndex();
					}
			}
		}

		public void actionEventListItem(final String s) {
		}
	}

	/**
	 * Window that edits the selected NPC's parts next to a live preview of its model.
	 */
	class NPCEditWindow extends Window {

	    TextFigure titleFigure;

	    FlatButton ok;
	    FlatButton cancel;
	    
	    Fill backfill = new Fill(160, 160, 160, 255);
	    Stroke dialogframei = new Stroke(2, new KWTColor(150, 150, 150), 2, 1);
	    Stroke dialogframeo = new Stroke(1, new KWTColor(0, 0, 0), 1, 1);

	    boolean b_end;

	    ToolCharaEditPanel editpanel;
	    ToolCharaEditPreview preview;
		CharaActionEditor.RootPanel root;

	    /**
	     * Placed at 8,230 with size 1012 by 380. The edit panel and the preview both use
	     * npcmodel[selectindex], so the selection must be set before the window opens.
	     */
	    public NPCEditWindow(final CharaActionEditor.RootPanel _root, final ToolNPCData data) {
	        super();
			root = _root;
	        float x = 8, y = 230, w = 1012, h = 380;

	        String titleMessage = "NPC EDIT";
	        setRect(x, y, w, h);

	        if (titleMessage != null && titleMessage.length() > 0) {
	            titleFigure = new TextFigure(titleMessage);
	            titleFigure.setRect(110, 12, 200, 40);
	            titleFigure.setColor(CosmicStyle.black);
	            titleFigure.setFont(KWTManager.getLibrary().getFont("C21wide"));
	            addFigure(titleFigure);
	            setRect(x, y, w, h);
	        }

	        editpanel = new ToolCharaEditPanel(root, true, null);
	        editpanel.setStagePlayerModel(npcmodel[selectindex]);
	        editpanel.updatePlayerData();
	        editpanel.updateParts();
	        editpanel.setNPCData(data);
	        editpanel.setRect(0, 20, bnd.w - 10, bnd.h - 40);
	        add(editpanel);

	        preview = new ToolCharaEditPreview(false);
	        preview.setPreviewModel(npcmodel[selectindex]);
	        preview.getKGLScriptModel().setModel(npcmodel[selectindex].getScriptModel().getModel());
	        add(preview);

	        String okMsg     = "OK";
	        String cancelMsg = "CANCEL";

	        ok = new FlatButton(okMsg);
	        ok.setRect(18, bnd.h - 40, 84, 22);

	        cancel = new FlatButton(cancelMsg);
	        cancel.setRect(118, bnd.h - 40, 84, 22);

	        add(ok);
	        add(cancel);

	        ok.addActionListener(this);
	        cancel.addActionListener(this);

	        updateLayout();
	    }

	    /**
	     * OK reads the edited data and pushes it through setViewData, which applies the parts to
	     * the selected model and the preview; cancel only closes.
	     */
	    public void actionPerformed(final ActionEvent e) {
	        if (e.getSource() == ok) {
	        	ToolPlayerData d = editpanel.getSettingPlayerData();
	        	panel_selectnpc.setViewData(d);
	            end();
	        } else if (e.getSource() == cancel) {
	            end();
	        }
	    }

	    public void paint(final KWTGraphics g) {
	        g.setFill(backfill);
	        g.fillRect(0, 0, bnd.w, bnd.h, 4);
	        g.setStroke(dialogframei, dialogframeo);
	        g.drawRect(0, 0, bnd.w, bnd.h, 4);
	        super.paint(g);
	    }
	    
	    public void updateLayout() {
	    	// preview is null until the constructor assigns it, so the guard covers any layout
	    	// call made before then.
	    	if(preview != null) {
	    		// The width reduces to 313 whatever the window width: 1012 - (1012 - 580 + 243 +
	    		// 8) - 16 = 313; with w 1012 and h 380 the preview sits at x 694, y 19.
	    		preview.setRect(bnd.w - 318, bnd.h - 361, bnd.w - (bnd.w - 580 + 243 + 8) - 16, 258);
	    	}
	    	
	    	super.updateLayout();
		}
	    
	    public void updateFrame() {
	    	if(preview != null) {
	    		// Advances the preview's own stage every frame, before the window's frame work.
	    		preview.updateStage();
	    	}
	    	super.updateFrame();
	    }
	}
}
