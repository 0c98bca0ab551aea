/*
 * Builds the dialog for creating or editing a tournament room, where the user picks a tournament
 * panel, a stage from a grid of previews, a room name, an optional password, a player count, and
 * viewer and voice-chat options. The outer container holds the shared selection state in tourid
 * and stageid, and the inner Tournament, StageSelect, StageList and Stage classes read and write
 * those fields directly. Picking a tournament resets stageid to 0, rebuilds the stage grid and
 * sets a new range on the player counter. setRoomInfo fills the same fields from an existing room.
 * Create packs the choices into a GameRoomInfo left in result, while cancel leaves result null,
 * and both then end the parent dialog.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.TournamentData;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.NumberCounter;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;

public class TournamentMakeDialog extends Container {
	KWTStruct srt;
	TournamentData tourlist[];
	Tournament tour[];
	StageSelect stageselect;
	TextInput roomname;
	TextInput password;
	/**
	 * Hash of the typed password, or 0 when the field is empty; setRoomInfo copies the room's hash
	 * and shows only a "*" placeholder in the field.
	 */
	int pwdhash;
	AmpedCheckbox2 formula;
	Container create;
	Container cancel;
	/**
	 * tourid indexes tourlist and names the chosen tournament, and in a training room it holds 3
	 * or 4 rather than a panel index; stageid indexes stageselect.stage.
	 */
	int tourid, stageid;
	NumberCounter num;
	Container viewerpanel;
	AmpedCheckbox2 vieweron;
	AmpedCheckbox2 vieweroff;
	Container vchatpanel;
	AmpedCheckbox2 vchatall;
	AmpedCheckbox2 vchatteam;
	
	/**
	 * Set only by setRoomInfo; it switches how panel indices map to tournament ids in _tour,
	 * Tournament.isSelected and getTourID.
	 */
	boolean traininggat;
	/**
	 * When true, create does nothing and cancel acts only for an event whose argument is the
	 * Integer 1.
	 */
	boolean navimode;

	/**
	 * Stays null until create is pressed; cancel sets it back to null.
	 */
	public GameRoomInfo result;
	
	public TournamentMakeDialog(StageConnector con, boolean changeable, boolean isMatchingRoom) {
		this(con, changeable, isMatchingRoom, false);
	}
	
	public TournamentMakeDialog(StageConnector con, boolean changeable, boolean isMatchingRoom, boolean navi) {
		this(con, changeable, isMatchingRoom, navi, "kwtdocs/dlg/tourmake2.kwt", new int[] {0, 1});
	}
	
	/**
	 * ids are the tournament ids of the panels "tour0", "tour1", ... outside a training room; in a
	 * training room the first two panels stand for ids 3 and 4.
	 */
	protected TournamentMakeDialog(StageConnector con, boolean changeable, boolean isMatchingRoom, boolean navi, String layout, int[] ids) {
		super();
		srt = LookAndFeel.getLAF().getKWTStruct(layout);
		setStruct(srt);
		bnd.set(srt.bnd);
		if (isMatchingRoom) {
			String title = GameSetting.getSetting().getLocalText("$menu.tourmake.title2");
			((TextFigure)findNamedFigure("title", this)).setText(title);
		}
		navimode = navi;

		// tourid starts at 0, so panel 0 is left selected and the other panels are shown deselected.
		tour = new Tournament[ids.length];
		// Panel "tourN" gets ids[N], so with the default {0, 1} tour0 has id 0 and tour1 has id 1.
		for (int l = 0; l < ids.length; ++l) {
			tour[l] = new Tournament();
			tour[l].id = ids[l];
			tour[l].setContainer((Container)findNamedComponent("tour"+l, this));
		}
		for (int l = 1; l < tour.length; ++l) tour[l].setSelected(false);
		stageselect = new StageSelect();
		stageselect.setContainer((Container)findNamedComponent("stageselect", this));
		roomname = (TextInput)findNamedComponent("roomname", this);
		roomname.setMaxLen(16);
		password = (TextInput)findNamedComponent("password", this);
		password.addTextListener(this);
		password.setMaxLen(12);
		// The password stays usable when the rank limit is -1, when the user's rank index reaches
		// the limit, or for GMs and GM assistants; the empty branch covers these cases.
		if (GameSetting.getSetting().tourkeyroomrank == -1 || con.getUserData().info.getRank(true).idx >= GameSetting.getSetting().tourkeyroomrank || con.getUserData().info.isGM() || con.getUserData().info.isGMAssistant()) {
		} else {
			//비번에 해당하는 최소 계급 미달이면 비번 입력 못하게 막는다.
			password.setVisible(false);
			password.setEnabled(false);
		}
		cancel = (Container)findNamedComponent("cancel", this);
		cancel.addActionListener(this);
		create = (Container)findNamedComponent("create", this);
		create.addActionListener(this);
		tourlist = GameSetting.getSetting().tour;
		// At this point tourid and stageid are both 0, so the grid is built for the first
		// tournament with its first stage selected.
		stageselect.updateList();
		
		String defroomname = GameSetting.getSetting().getLocalText("$menu.tourmake.roomname", con.getUserData().info.name);
		roomname.setText(defroomname);
		
		// Bit 5 of the user's restrict mask blocks room creation; actionPerformed checks the same
		// bit again before building a result.
		if ((con.getUserData().restrict&(1<<5))!=0) create.setEnabled(false);
		//계급전
		formula = (AmpedCheckbox2)findNamedComponent("formula", this);
		if (con.getUserData().info.isGM() || con.getUserData().info.isGMAssistant()) {
		} else {
			formula.setVisible(false);
		}
		num = new NumberCounter();
		num.setContainer((Container)findNamedComponent("num", this), 8);
		num.inc.addActionListener(this);
		num.dec.addActionListener(this);
		// The counter starts with the range and maximum player count of tournament 0, matching the
		// panel left selected.
		num.setRange(tourlist[tourid]);
		num.setValue(tourlist[tourid].maxplayers);
		viewerpanel = (Container)findNamedComponent("viewerpanel", this);
		vieweron = (AmpedCheckbox2)findNamedComponent("vieweron", this);
		vieweroff = (AmpedCheckbox2)findNamedComponent("vieweroff", this);
		// Viewer options appear only when observers are enabled and not limited to GMs, with
		// "viewer on" as the default choice.
		if (!GameSetting.getSetting().observerenabled || GameSetting.getSetting().observergmonly) {
			viewerpanel.setVisible(false);
		} else {
			CheckboxGroup vg = new CheckboxGroup();
			vieweron.setCheckboxGroup(vg);
			vieweroff.setCheckboxGroup(vg);
			vieweron.setSelected(true);
		}
		vchatpanel = (Container)findNamedComponent("voicechatpanel", this);
		vchatall = (AmpedCheckbox2)findNamedComponent("vchatall", vchatpanel);
		vchatteam = (AmpedCheckbox2)findNamedComponent("vchatteam", vchatpanel);
		if (!GameSetting.getSetting().voicechatenabled) {
			vchatpanel.setVisible(false);
		} else {
			CheckboxGroup vg = new CheckboxGroup();
			vchatall.setCheckboxGroup(vg);
			vchatteam.setCheckboxGroup(vg);
			vchatall.setSelected(true);
			// The voice-chat panel starts disabled because panel 0 is selected;
			// Tournament.mousePressed enables it only for panels with an odd id.
			vchatpanel.setEnabled(false);
		}
		
		// A non-changeable dialog can only be viewed, and cancel is the one control left active.
		if (!changeable) {
			for (int l = 0; l < tour.length; ++l) tour[l].cnt.setEnabled(false);
			stageselect.cnt.setEnabled(false);
			roomname.setEnabled(false);
			password.setEnabled(false);
			num.cnt.setEnabled(false);
			create.setEnabled(false);
			viewerpanel.setEnabled(false);
			vchatpanel.setEnabled(false);
		}
		
		//랜플레이
		GameSetting set = GameSetting.getSetting();
		GetAmped2 amped = GetAmped2.getAmped2();
		// LAN play locks the name, password and player count and hides the viewer and voice-chat
		// panels.
		if (amped != null && amped.isLanPlay() && set.lanplayenabled) {
			roomname.setEnabled(false);
			password.setEnabled(false);
			num.cnt.setEnabled(false);
			viewerpanel.setVisible(false);
			vchatpanel.setVisible(false);
		}
		
		if (set.isLanguage("kr")) {
			for (int l = 0; l < tour.length; ++l) {
				// For Korean, even panels hide "label_inv" and odd panels hide "label_team".
				findNamedFigure(l%2 == 0 ? "label_inv" : "label_team", tour[l].cnt).setVisible(false);
			}
		}
		
		performMethod("show");
	}
	
	/**
	 * Maps a tournament id to its panel: outside a training room the id is the array index, and
	 * inside one id 3 gives tour[0] while any other id, such as 4, gives tour[1].
	 */
	public Tournament _tour(int tourId) {
		if (!traininggat) {
			return tour[tourId];
		} else {
			return tour[tourId == 3 ? 0: 1];
		}
	}
	
	public void setRoomInfo(GameRoomInfo info) {
		// traininggat must be set before _tour is called below, because it decides which panel the
		// room's gameid maps to.
		traininggat = info.isTrainingRoom();
		if (traininggat) {
			roomname.setEnabled(false);
			password.setEnabled(false);
			num.cnt.setEnabled(false);
			viewerpanel.setVisible(false);
			vchatpanel.setVisible(false);
		}
		roomname.setText(info.name);
		password.setText(info.pwdhash == 0 ? "" : "*");
		pwdhash = info.pwdhash;
		tourid = info.gameid;
		for (int l = 0; l < tour.length; ++l) tour[l].setSelected(false);
		_tour(tourid).setSelected(true);
		num.setRange(tourlist[tourid]);
		num.setValue(info.maxnum);
		// stageid is reset to 0 before the grid is rebuilt, so that updateList deselects and
		// selects an existing slot before select(info.subid) picks the room's own stage.
		stageid = 0;
		stageselect.updateList();
		stageselect.select(info.subid);
		//계급전
		if (info.grade == GameSetting.getSetting().getFormulaRank().idx) {
			formula.setSelected(true);
		}
		// Once a room is loaded, the formula checkbox can no longer be toggled with the mouse.
		formula.setMouseAccessible(false);
		//관전자
		if ((info.flags & 1) != 0) vieweron.setSelected(true);
		else vieweroff.setSelected(true);
		//보이스채팅
		if ((info.flags & 2) != 0) {vchatpanel.setEnabled(true); vchatteam.setSelected(true);}
		else {vchatpanel.setEnabled(false); vchatall.setSelected(true);}
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == cancel) {
			// In navi mode, cancel only proceeds when the event argument is the Integer 1, and any
			// other argument is ignored.
			if (navimode && (e == null || !(e.getArgument() instanceof Integer) || ((Integer)e.getArgument()).intValue() != 1)) return;
			playSound(1010);
			result = null;
			close();
		} else if (src == create) {
			if (navimode) return;
			GetAmped2 amped = GetAmped2.getAmped2();
			if (amped != null) {
				if ((amped.getUserData().restrict&(1<<5))!=0) return;
			}
			if (GameSetting.getSetting().isLanguage("kr")) {
				roomname.decideImText();
			}
			playSound(1004);
			// The blink animation finishes before the result is built and the dialog is closed.
			create.performMethodAndWait("blink");
			result = new GameRoomInfo();
			result.maxnum = num.val;
			result.gameid = tourid;
			result.subid = stageid;
			result.name = roomname.getText();
			result.pwdhash = pwdhash;
			if (amped != null) {
				// The grade is set only when a GetAmped2 instance exists, and it uses the formula
				// checkbox and the training-room state.
				result.setGrade(amped.getUserInfo(), formula.isSelected(), traininggat);
			}
			if (vieweron.isSelected()) result.flags |= 1;
			else result.flags &= ~1;
			// Bit 1 is set here only for team voice chat; this step never clears it.
			if (vchatteam.isSelected()) result.flags |= 2;
			close();
		} else if (src == num.inc) {
			num.incValue();
		} else if (src == num.dec) {
			num.decValue();
		}
	}

	/**
	 * Ends the parent only when it is an AmpedDialog, and does nothing otherwise.
	 */
	void close() {
		Component p;
		p = getParent();
		if (p instanceof AmpedDialog) {
			((AmpedDialog)p).end();
		}
	}

	public void textValueChanged(TextEvent e) {
		Object src = e.getSource();
		if (src == password) {
			String s = password.getText();
			// An empty field gives 0, the same value setRoomInfo reads as "no password"; any other
			// text gives its name hash.
			pwdhash = (s.length() == 0 ? 0 : RaldelinUtil.getNameHash(s));
		}
	}

	/**
	 * One clickable tournament panel; id is the value taken from the constructor's ids array.
	 */
	class Tournament extends MouseAdaptor {
		int id;
		Container cnt;
		Tournament() {
		}
		void setContainer(Container c) {
			cnt = c;
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		void setSelected(boolean b) {
			if (b) cnt.performMethod("select");
			else cnt.performMethod("deselect");
		}
		boolean isSelected() {
			if (!traininggat) {
				if (id == tourid) return true;
				else return false;
			} else {
				// In a training room, tourid 3 selects panel 0 and any other tourid selects panel
				// 1.
				return (tourid == 3? (id == 0): (id == 1)); 
			}
		}
		int getTourID() {
			// In a training room, panel 0 stands for tournament 3 and any other panel stands for
			// tournament 4.
			return traininggat ? (id == 0 ? 3 : 4) : id;
		}
		public void mouseEntered(MouseEvent e) {
			playSound(1002);
			// The hover highlight applies only to unselected panels, so the selected panel keeps
			// its "select" look.
			if (!isSelected()) {
				cnt.performMethod("mousein");
			}

		}
		public void mouseExited(MouseEvent e) {
			if (!isSelected()) {
				cnt.performMethod("deselect");
			}
		}
		public void mousePressed(MouseEvent e) {
			if (!isSelected()) {
				playSound(1029);
				// The old panel is deselected through _tour before tourid changes, and stageid is
				// reset before updateList, because the new tournament may have fewer stages.
				_tour(tourid).setSelected(false);
				tourid = getTourID();
				setSelected(true);
				stageid = 0;
				stageselect.updateList();
				num.setRange(tourlist[tourid]);
				//보이스채팅 옵션 활성화
				vchatpanel.setEnabled(id%2 != 0);
			}
		}
	}

	class StageSelect {
		Container cnt;
		StageList list;
		ScrollPane scroll;
		TextFigure name;
		RichTextFigure desc;
		Stage stage[];

		void setContainer(Container c) {
			cnt = c;
			scroll = (ScrollPane)findNamedComponent("scroll", c);
			list = new StageList(scroll.getViewportSize(new Vector2D()));
			scroll.setContent(list);
			name = (TextFigure)findNamedFigure("name", c);
			desc = (RichTextFigure)findNamedFigure("desc", c);
		}
		/**
		 * Rebuilds the grid from the current tourid. A null stage still uses up a grid slot, since
		 * addStage returns null for it, so stage[] can hold nulls. The method then reselects
		 * stageid.
		 */
		void updateList() {
			TournamentData td = GameSetting.getSetting().getTournament(tourid);
			list.clear();
			list.curs = 0;
			stage = new Stage[td.numStage()];
			for (int l = 0; l < td.numStage(); ++l) {
				stage[l] = list.addStage(td.getStage(l));
			}
			list.revalidate();
			select(stageid);
		}
		void select(int index) {
			if (stageid >= 0) stage[stageid].setSelected(false);
			stage[index].setSelected(true);
			stageid = index;
			//정보창 갱신
			TournamentData.Stage s = stage[stageid].ts;
			name.setText(s.name);
			desc.setText(s.desc);
			// The rectangle is padded by 3 above and below to match the 3-pixel margin used in
			// addStage, so the selected cell scrolls fully into view.
			Rect2D r = new Rect2D(stage[stageid].bnd);
			r.y -= 3;
			r.h += 6;
			list.scrollRectToVisible(r);
		}
	}
	
	class StageList extends Container {
		ContainerData stagecd;
		int curs;
		Vector2D vp;
		float sw, sh;
		int cpl;
		StageList(Vector2D v) {
			vp = v;
			stagecd = srt.getLibrary().getPanel("e:stage");
			sw = stagecd.bnd.w;
			sh = stagecd.bnd.h;
			// Columns per row is the viewport width divided by the cell width, truncated; for
			// example, a viewport of 300 with cells of 96 gives 3.
			cpl = (int)(v.x / sw);
		}
		Stage addStage(TournamentData.Stage s) {
			if (s != null) {
				// The cell sits at column curs % cpl and row curs / cpl; for example, curs 4 with
				// cpl 3 gives column 1 and row 1, plus the 3-pixel margin.
				float x = (curs % cpl) * sw;
				float y = (curs / cpl) * sh;
				Stage stage = new Stage(stagecd);
				stage.setStage(curs, s);
				stage.setRect(3+x, 3+y, sw, sh);
				add(stage);
				++curs;
				return stage;
			} else {
				++curs;
				return null;
			}
		}
		public Vector2D getPreferredSize(Vector2D buf) {
			buf.x = bnd.w;
			// Height is 6 for margins plus one row per started row; for example, curs 7 with cpl 3
			// gives 6/3+1 = 3 rows, and curs 0 still gives one row because -1/3 truncates to 0.
			buf.y = 6 + ((curs-1) / cpl + 1) * sh;
			return buf;
		}
	}
	
	class Stage extends Container {
		ImageFigure preview;
		int idx;
		TournamentData.Stage ts;
		int ridx;
		int nexttime;
		Stage(ContainerData cd) {
			super();
			setContainerData(cd, srt.getLibrary());
			preview = (ImageFigure)findNamedFigure("preview", this);
			addMouseListener(this);
		}
		void setStage(int i, TournamentData.Stage s) {
			idx = i;
			ts = s;
			if (s != null) {
				preview.setVisible(true);
				preview.setImageName(s.getPreviewPath());
				setCursor(KWTManager.getLibrary().getCursor("finger"));
			} else {
				preview.setVisible(false);
				setCursor(null);
			}
			// The first preview change for a random stage happens 100 clock units after the stage
			// is set.
			nexttime = Clock.time()+100;
		}
		void setSelected(boolean b) {
			if (b) play(0, 1, 10, 1);
			else play(1, 0, 10, 1);
		}
		boolean isSelected() {
			if (idx == stageid) return true;
			return false;
		}
		public void mouseEntered(MouseEvent e) {
			if (ts == null) return;
			// Hovering reuses the selection animation, and leaving the cell undoes it unless the
			// cell is the chosen stage.
			if (!isSelected()) setSelected(true);
			playSound(1002);
		}
		public void mouseExited(MouseEvent e) {
			if (ts == null) return;
			if (!isSelected()) setSelected(false);
		}
		public void mousePressed(MouseEvent e) {
			if (ts == null) return;
			if (!isSelected()) stageselect.select(idx);
			playSound(1029);
		}
		
		/**
		 * For a stage with a randomstage list, the preview moves to the next listed stage every
		 * 100 clock units and wraps at the end; for example, with a list of 3, ridx 2 becomes 0.
		 */
		public void updateFrame() {
			super.updateFrame();
			if (ts == null) return;
			if (ts.randomstage == null) return;
			int t = Clock.time();
			if (t >= nexttime) {
				TournamentData td = GameSetting.getSetting().getTournament(tourid);
				ridx = (ridx+1)%ts.randomstage.length;
				TournamentData.Stage s = td.getStageDirect(ts.randomstage[ridx]);
				preview.setImageName(s.getPreviewPath());
				nexttime = t+100;
			}
		}		
	}
}
