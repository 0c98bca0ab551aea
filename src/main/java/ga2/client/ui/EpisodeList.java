/*
 * Shows a modal panel for choosing a guardian episode. Depending on the mode, it makes a room,
 * edits or views an existing room, or only browses episode info. A static factory picks the mode,
 * and setContainer loads the layout, wires the named parts and builds the NPC strip, the episode
 * tab list, the unit requirement box and the quest category tabs. Picking an NPC refills the tab
 * list with that kind's episodes, and picking a tab sets selectedeid. OK packs the selection into
 * a GameRoomInfo in result and stores it in the static prevcat and prevepisode, which the next
 * panel reads to restore the choice. Episode ids are packed as a 30-bit id plus a flag in bit 30.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuardianData;
import ga2.data.UserData;
import ga2.data.UserGuardianData;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;
import ga2.stage.StageClient;
import ga2.stage.ui.GuardianRoomStagePanel;

import java.util.ArrayList;
import java.util.Formatter;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.CustomButton;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.util.RaldelinUtil;

/**
 * The caller reads result, selectedeid and ones after the enclosing AmpedDialog ends; every close
 * path ends that dialog.
 */
public class EpisodeList extends Container {
	/**
	 * List modes. TYPE_NAVI uses layout frame 0 like TYPE_MAKE, but it wires NPCs and tabs to
	 * action events instead of mouse listeners, and its cancel only closes for an Integer argument
	 * of 1.
	 */
	private static final int TYPE_MAKE = 0;
	private static final int TYPE_ROOM_MASTER = 1;
	private static final int TYPE_ROOM_MEMBER = 2;
	private static final int TYPE_INFO = 3;
	private static final int TYPE_NAVI = 4;
	
    /**
     * Used as maxnum in every result built here, and as the count at which the NPC strip switches
     * to overlapping layout.
     */
    public static final int MAX_PLAYERS = 4;
	/**
	 * Indexed by listtype, so it needs one entry per mode, in the order of the TYPE_ constants.
	 */
	private static final int[] oksound = {
		1004,
		1029,
		1029,
		1005,
		-1
	};
	
	/**
	 * Static so that the choice survives between panels. prevepisode holds a packed id (low 30
	 * bits the episode, bit 30 the ones flag). -1 means nothing has been chosen yet, and both
	 * values are written only when a result is produced.
	 */
	private static int prevcat = 0;
	private static int prevepisode = -1;
	
	/**
	 * One of the TYPE_ constants; it picks the layout frame, the buttons that are looked up, and
	 * how input is wired.
	 */
	int listtype;
	
	KWTStruct	srt;
	Container ok;
	Container cancel;
	RichTextFigure desc;
	Container missioncnt;
	Container balloon;
	TextFigure mission;
	TextFigure title;
	ScrollPane scroll;
	NpcScroll npcscroll;
	CustomButton left;
	CustomButton right;
	Container npc;
	Container eprank;
	Container help;
	
	boolean newquests;
	QuestCategory qcat;

	TextInput roomname;
	TextInput password;
	UnitReqBox unitReq;
	
	/**
	 * The flag stored in bit 30 of packed ids. The requirement checkboxes toggle it, but it only
	 * reaches a result while the requirement box is visible.
	 */
	public boolean ones;
	/**
	 * Seeds the viewer checkboxes. In room modes it is copied from bit 0 of the room's flags.
	 */
	boolean acceptviewer = true;
	/**
	 * Stays null after cancel, or when a room-master edit changes nothing.
	 */
	public GameRoomInfo result;
	/**
	 * Name hash of the typed password, with 0 meaning no password. In room modes it starts as the
	 * room's hash, so the "*" placeholder does not change it unless the user edits the field.
	 */
	int pwdhash;
	
	/**
	 * Episodes the user has beaten; it also serves as the list shown under the past-quest tab.
	 */
	int[] clearlist;
	
	/**
	 * Unpacked id of the highlighted tab, or 0 when no tab matched.
	 */
	public int selectedeid;
	/**
	 * Grouped mission kind of the selected NPC, after getMissionKind mapping.
	 */
	public int selectEpisodeKind;
	
	GuardianData	data;
	/**
	 * Distinct grouped kinds in ascending order, one NPC button per entry.
	 */
	int[] episodekind;
	
	UserData userdata;
	UserGuardianData ugd;
	GuardianRoomStagePanel grsp;
	
	/**
	 * Packed id of the room's current episode; setChangeResult compares it with the new selection.
	 */
	int currentepisode;
	GameRoomInfo gri;
	
	EpisodeTabList etl;

	/**
	 * Each row maps a raw episode kind to the kind it is listed under; here kind 8 is shown with
	 * kind 7.
	 */
	private static final int[][] MISSION_KIND_GROUP_INFO = {
	    { 8, 7 },
	};
	
	/**
	 * Returns the mapped kind for a listed raw kind, otherwise the input. For example, 8 gives 7
	 * and 3 gives 3.
	 */
	private static int getMissionKind(int mk){
	    for(int i = 0 ; i < MISSION_KIND_GROUP_INFO.length ; i++){
	        if(MISSION_KIND_GROUP_INFO[i][0] == mk){
	            return MISSION_KIND_GROUP_INFO[i][1];
	        }
	    }
	    return mk;
	}
	
	
	/**
	 * Rebuilds a result from the remembered choice without user input and returns whether a result
	 * was produced.
	 */
	public boolean enablePrevEpisode(int current) {
		// A stored id of 0 or any negative value other than -1 falls through to false.
		if(prevepisode > 0){
		    GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[prevepisode & 0x3fffffff];
		    // In the past-quest category with a missing or kind-0 episode, the remembered id is
		    // used only if it is still in the cleared list; otherwise the first cleared episode is
		    // used, and an empty cleared list gives false.
		    if(prevcat >= 0 && prevcat != QuestCategory.QUEST_NEW && (ep == null || ep.kind == 0)){
		        for(int l = 0 ; l < clearlist.length ; l++){
		            if(clearlist[l] == (prevepisode & 0x3fffffff)){
		                return _prevResult(current, prevepisode);
		            }
		        }
		        if(clearlist.length > 0){
		            return _prevResult(current, clearlist[0]);
		        }
		        return false;
		    }
			// If the user no longer has the episode, setChangeResult(true) forces a result from
			// the current selection.
			if(ugd.hasEpisode(prevepisode & 0x3fffffff)){
				return _prevResult(current, prevepisode);
			}else{
				return setChangeResult(true);
			}
		}else if(prevepisode == -1){
		    // Nothing chosen yet: falls back to the top episode of kind 0 in the user's list.
		    return _prevResult(current, data.getTopEpisode(0, ugd.episodelist));
		}
		return false;
	}

    
    /**
     * Sets up the room state and selection, then lets setChangeResult decide. The ones flag always
     * comes from prevepisode, even when sel is a substitute from the cleared list.
     */
    private boolean _prevResult(int current, int sel){
        currentepisode = current;
        selectedeid = sel & 0x3fffffff;
        ones = (prevepisode & 0x40000000) != 0;
        unitReq.select();
        return setChangeResult();

    }
    
    /**
     * The two-argument constructor only chooses the mode and starting kind, so the layout is built
     * here with no room panel.
     */
    public static EpisodeList getInfoPanel(int _selectMission, StageClient stage, UserData ud) {
        EpisodeList l = new EpisodeList(TYPE_INFO, _selectMission);
        l.setContainer((GuardianRoomStagePanel)null, stage, ud);
        return l;
    }
    
	/**
	 * Starts on kind 0 unless a remembered episode overrides it in the constructor.
	 */
	public static EpisodeList getMakePanel(StageClient stage, UserData ud, boolean navi){
		return new EpisodeList(navi ? TYPE_NAVI : TYPE_MAKE, stage, ud);
	}
	public static EpisodeList getRoomPanel(int _selectMission, GuardianRoomStagePanel _grsp, boolean master){
	    return new EpisodeList(master ? TYPE_ROOM_MASTER : TYPE_ROOM_MEMBER, _selectMission, _grsp);
	}
	/**
	 * The starting NPC kind is the grouped kind of the remembered episode when one is stored and
	 * still exists; otherwise it is the caller's value.
	 */
	private EpisodeList(int _eplistkind, int _selectMission){
	    listtype = _eplistkind;
		if(prevepisode > 0){
		    GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[prevepisode & 0x3fffffff];
		    if(ep != null){
		        selectEpisodeKind = getMissionKind(ep.kind);
		        return;
		    }
		}
		selectEpisodeKind = _selectMission;
	}

    /**
     * Order matters here. etl and unitReq must exist before setNPC, because selectNPC refills the
     * list and toggles the box. qcat.setContainer must come after setNPC, because choosing a
     * category calls back into npcscroll.
     */
    private void setContainer(GuardianRoomStagePanel _grsp, StageClient stage, UserData ud) {
        userdata = ud;
        grsp = _grsp;
        ugd = ud.guardian;
        clearlist = ugd.getBeatenEpisodes();
        
        data = GameSetting.getSetting().getGuardian();
        srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/episodelist.kwt");
        setStruct(srt);
        bnd.set(srt.bnd);

        // The layout frame number equals listtype, except that navi shares frame 0 with make.
        skipFrameTo(listtype == TYPE_NAVI ? 0 : listtype);
        desc = (RichTextFigure) findNamedFigure("desc", this);
        balloon = (Container) findNamedComponent("balloon", this);
        title = (TextFigure) findNamedFigure("title", this);
        missioncnt = (Container)findNamedComponent("missioncnt", this);
        mission = (TextFigure) findNamedFigure("mission", this);
        ((TextFigure)mission).reduceStrWidth();
        left = (CustomButton) findNamedComponent("left", this);
        left.addActionListener(this);
        right = (CustomButton) findNamedComponent("right", this);
        right.addActionListener(this);
        help = (CustomButton) findNamedComponent("help", this);
        help.addActionListener(this);
        scroll = (ScrollPane) findNamedComponent("scroll", this);
        eprank = (Container) findNamedComponent("eprank", this);
        // The layout's "lvl" text is a format string, filled here with the user's episode rank for
        // their current rank index.
        eprank.setText("lvl", String.format(
								eprank.getText("lvl"),
								ugd.getEpisodeRank(ud.info.getRank(true).idx)));
        eprank.setVisible(true);

        {
	        // The help button is hidden when there is no help entry for this area, for the "tw"
	        // language, or while the client is streaming.
	        HelpPanel helppanel = new HelpPanel(HelpPanel.AREA_NAME[14] + 0);
	        HelpPanel.HelpInfo hi = helppanel.getHelpInfo(HelpPanel.AREA_NAME[14] + 0);
	        if(hi == null){
	            help.setVisible(false);
	        }
	        if (GameSetting.getSetting().isLanguage("tw")) {
	        	help.setVisible(false);
	        }
	        GetAmped2 ga2 = GetAmped2.getAmped2();
	        if (ga2 != null && ga2.isStreaming) {
	        	help.setVisible(false);
	        }
        }
        
        // Scrolling moves one row per step and three rows per page, using the tab template's
        // height.
        etl = new EpisodeTabList();
        ContainerData etlcd = srt.getLibrary().getPanel("e:listitem");
        etl.setContainerData(etlcd);
        etl.addMouseListener(this);
        scroll.setIncSize((int)etlcd.bnd.h, (int)etlcd.bnd.h * 3);
        scroll.setContent(etl);
        
        // Kept hidden until selectNPC decides whether the current kind allows the requirement
        // choice.
        unitReq = new UnitReqBox();
        unitReq.setContainer();
        unitReq.setVisible(false);
        
        qcat = new QuestCategory();
        
        switch(listtype){
        case TYPE_MAKE:
        case TYPE_ROOM_MASTER:
        case TYPE_ROOM_MEMBER:
        case TYPE_NAVI:
            roomname = (TextInput) findNamedComponent("roomname", this);
            roomname.setMaxLen(16);
            password = (TextInput) findNamedComponent("password", this);
            password.addTextListener(this);
            password.setMaxLen(12);
            gri = stage.roominfo;
            // New rooms, and rooms without info, get a localized default name built from the
            // user's name. Existing rooms copy their name, password state and viewer flag.
            if(listtype == TYPE_MAKE || listtype == TYPE_NAVI || gri == null){
                String defroomname = new Formatter().format(GameSetting.getSetting().getLocalText("$menu.tourmake.roomname"), ud.info.name).toString();
	            roomname.setText(defroomname);
            }else{
	            roomname.setText(gri.name);
	            password.setText(gri.pwdhash == 0 ? "" : "*");
	            // Assigned after setText, so the room's hash stands even if the placeholder text
	            // raises a text event.
	            pwdhash = gri.pwdhash;
	            acceptviewer = (gri.flags & 1) != 0;
            }
            if(listtype == TYPE_MAKE || listtype == TYPE_NAVI){
                ok = (Container) findNamedComponent("ok", this);
                ok.addActionListener(this);
                cancel = (Container) findNamedComponent("cancel", this);
                cancel.addActionListener(this);
		        // Make and navi list the user's own episodes. etl.select() then highlights the
		        // first tab, switching NPC if the current kind has none.
		        setNPC(ugd.episodelist);
		        qcat.setContainer((Container)findNamedComponent("questcat", this), prevcat);
		        etl.select();
		        // Restores the ones flag from bit 30 of the remembered packed id, or false when
		        // there is none.
		        ones = prevepisode > 0 ? (prevepisode & 0x40000000) != 0 : false;
            }else{
		        // Room modes list the stage's episodes and try to highlight the remembered
		        // episode, or else the room's current one, scrolling to it. If that fails, they
		        // fall back to the first tab.
		        setNPC(stage.episodelist);
		        currentepisode = stage.currentepisode;
		        qcat.setContainer((Container)findNamedComponent("questcat", this), prevcat);
		        if(!etl.select((prevepisode > 0 ? prevepisode : currentepisode) & 0x3fffffff, true)){
		            etl.select();
		        }
		        ones = prevepisode > 0 ? (prevepisode & 0x40000000) != 0 : false;
            }
            break;
        case TYPE_INFO:
            ok = (Container) findNamedComponent("close", this);
            ok.addActionListener(this);
            setNPC(ugd.episodelist);
            qcat.setContainer((Container)findNamedComponent("questcat", this), prevcat);
            etl.select();
            break;
        }
        // Runs last so the checkboxes reflect the final ones and acceptviewer values;
        // entered(null) starts with the description balloon hidden.
        unitReq.select();
        entered(null);
        setModal(true);
    }

    /**
     * Mode is make or navi. When bit 0x20 of the user's restrict flags is set, OK is disabled; the
     * OK handler checks the same bit again.
     */
    private EpisodeList(int _eplistkind, StageClient stage, UserData ud) {
        this(_eplistkind, 0);
        setContainer((GuardianRoomStagePanel)null, stage, ud);
        if((ud.restrict & 0x20) != 0){
            ok.setEnabled(false);
        }
        roomname.requestFocus();
        roomname.setCursorIndex(0);
    }


    /**
     * Master mode gets editable OK/cancel. Member mode gets only a close button, and the name and
     * password fields become read-only.
     */
    private EpisodeList(int _eplistkind, int _selectMission, GuardianRoomStagePanel _grsp) {
        this(_eplistkind, _selectMission);
        setContainer(_grsp, _grsp.con.getStage(), _grsp.con.getUserData());
        if(listtype == TYPE_ROOM_MASTER){
            ok = (Container) findNamedComponent("ok", this);
            ok.addActionListener(this);
            cancel = (Container) findNamedComponent("cancel", this);
            cancel.addActionListener(this);
            roomname.requestFocus();
            roomname.setCursorIndex(0);
        }else{
            ok = (Container) findNamedComponent("close", this);
            ok.addActionListener(this);
            roomname.setEditable(false);
            password.setEditable(false);
        }
    }

    /**
     * Linear search of the cleared list; a null or empty list gives false.
     */
    public boolean isCleared(int eid){
        if(clearlist != null && clearlist.length > 0){
            for(int i = 0 ; i < clearlist.length ; i++){
                if(clearlist[i] == eid){
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    boolean setChangeResult(){
        return setChangeResult(false);
    }
    
    /**
     * Unless forced, returns false with result null when the episode, flag, password hash, name
     * and viewer flag all match the room. With no room info, that check never matches. Otherwise
     * it builds the result, packs the flag into gameid (for example, id 12 with the flag set
     * becomes 12 | 0x40000000), copies grade and scorerate from the room, and remembers the
     * choice.
     */
    boolean setChangeResult(boolean updateRoominfo){
        String name = roomname != null ? roomname.getText() : null;
        int eid = currentepisode & 0x3fffffff;
        boolean curones = (currentepisode & 0x40000000) != 0;
        boolean newones = unitReq.getOnes();
        // Only bit 0 of the flags is set from the viewer checkbox; any other room flag bits are
        // not carried over.
        int newflags = unitReq.vieweron.isSelected() ? 1 : 0;
	    if(!updateRoominfo && (eid == selectedeid && curones == newones) &&
	    	gri != null && gri.pwdhash == pwdhash &&
	    	gri.name.equals(name)&&
	    	gri.flags == newflags){
	    	result = null;
	    	return false;
	    }
	    result = new GameRoomInfo();
	    result.name = name;
	    result.pwdhash = pwdhash;
	    result.maxnum = MAX_PLAYERS;
	    result.gameid = selectedeid | (newones ? 0x40000000 : 0);
	    result.flags = newflags;
	    if(gri != null){
	        result.grade = gri.grade;
	        result.scorerate = gri.scorerate;
	    }
		prevcat = qcat.selected;
		prevepisode = result.gameid;
	    return true;
    }
    /**
     * Dispatches cancel, ok and help clicks; each close path disables and then ends the parent
     * AmpedDialog.
     */
    public void actionPerformed(ActionEvent e) {
    	Object src = e.getSource();
    	if(src == null) {
    		return;
    	}
    	if (src == cancel) {
			// In navi mode, a cancel event without an Integer argument of 1 is ignored.
			if (listtype == TYPE_NAVI) {
				if (e == null || !(e.getArgument() instanceof Integer) ||
						((Integer)e.getArgument()).intValue() != 1) {
					return;
				}
			}
	        playSound(1010);
	        // A null result tells the caller the panel was cancelled.
	        result = null;
	        ((AmpedDialog)getParent()).setEnabled(false);
	        ((AmpedDialog)getParent()).end();
	    } else if (src == ok) {
	        switch(listtype){
	        case TYPE_MAKE:
	        case TYPE_NAVI:
				/*
				 * ユーザ制限によってはOKできないようにする
		         */
				GetAmped2 ga2 = GetAmped2.getAmped2();
				// Restricted users and an empty selection (selectedeid 0) leave the panel open.
				if (ga2 != null && (ga2.getUserData().restrict & 0x20) != 0) {
					return;
				}
				if (selectedeid <= 0) {
				    return;
				}
	            // For the "kr" language, the input method's pending text is committed before the
	            // room name is read.
	            if(GameSetting.getSetting().isLanguage("kr")) {
	                roomname.decideImText();
	            }
	            playSound(oksound[listtype]);
		        // Waits for the blink animation so it finishes before the dialog closes.
		        ok.performMethodAndWait("blink");

		        // This result carries the flag in subid, not in gameid. prevepisode repacks it, so
		        // subid 1 becomes gameid | (1 << 30), that is gameid | 0x40000000.
		        result = new GameRoomInfo();
		        result.maxnum = MAX_PLAYERS;
		        result.gametype = 1;
		        result.gameid = selectedeid;
		        result.subid = unitReq.getOnes() ? 1 : 0;
		        result.name = roomname.getText();
		        result.pwdhash = pwdhash;
		        if(ga2 != null){
			        result.setGrade(ga2.getUserInfo());
		        }
	            if(unitReq.vieweron.isSelected()){
	            	result.flags |= 1;
	            }else{
	            	result.flags &= ~1;
	            }

	    		prevcat = qcat.selected;
	    		prevepisode = result.gameid | (result.subid << 30);

	            ((AmpedDialog)getParent()).setEnabled(false);
	            ((AmpedDialog)getParent()).end();
	        	break;
	        // The dialog closes either way. The OK sound and blink play only when setChangeResult
	        // found a change; otherwise the cancel sound plays and result stays null.
	        case TYPE_ROOM_MASTER:
	            if(GameSetting.getSetting().isLanguage("kr")) {
	                roomname.decideImText();
	            }
				/*
				 *　前回と違う選択の場合はOKもする。
				 */
	            if(setChangeResult()){
		            playSound(oksound[listtype]);
			        ok.performMethodAndWait("blink");
	            }else{
	                playSound(1010);
	            }
	            ((AmpedDialog)getParent()).setEnabled(false);
	            ((AmpedDialog)getParent()).end();
	            break;
	        // These modes only close; result is not set here.
	        case TYPE_ROOM_MEMBER:
	        case TYPE_INFO:
				playSound(oksound[listtype]);
	            ((AmpedDialog)getParent()).end();
	        	break;
	        }
    	} else if (src == help) {
    		// ヘルプ
    		showHelp();
    	}
    }
    /**
     * Uses web help when the client opens it. Otherwise it pops up the help entry for the current
     * mission kind, animating from the cursor toward the screen centre.
     */
    public void showHelp() {
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if (ga2 != null && ga2.gotoHelpWeb()) {
			// ブラウザでヘルプを表示した場合
		} else {
    		Vector2D cursorPos = getKWTManager().getCursorPos(new Vector2D());
    		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
    		HelpPanel mp = new HelpPanel(HelpPanel.AREA_NAME[14] + selectEpisodeKind);
    		mp.setMotion(cursorPos, new Vector2D((int) (v.x*0.5f), (int) (v.y*0.5f)), 0);
    		mp.showHelpPopup(getKWTManager());
		}
    }
	/**
	 * Rehashes on every edit, so pwdhash always matches the field; an empty field gives 0.
	 */
	public void textValueChanged(TextEvent e) {
	    Object src = e.getSource();
	    if(src == password){
	        String s = password.getText();
	        pwdhash = s.length() == 0 ? 0 : RaldelinUtil.getNameHash(s);
	    }
	}

    /**
     * Row of NPC buttons, one per entry of episodekind, placed inside the layout's npcscroll pane.
     */
    class NpcScroll extends Container {
        ContainerData npccd;
        NPC[] npcs;
        boolean overbnd;
        
        void setContainer() {
            ScrollPane scpanel = (ScrollPane) findNamedComponent("npcscroll", EpisodeList.this);
            bnd.set(scpanel.bnd);
            updateMatrix();
            npccd = srt.getLibrary().getPanel("e:npc");
            // Buttons are added last to first and each entry is named "npc" plus its kind. The
            // pane is hidden when there is only one kind.
            npcs = new NPC[episodekind.length];
            // With four or more kinds the buttons overlap and spread across the width; with fewer,
            // three fixed slots are used.
            overbnd = npcs.length >= MAX_PLAYERS;
            for(int l = npcs.length-1 ; l >= 0 ; l--){
                npcs[l] = new NPC();
                npcs[l].setContainer(l);
                add(npcs[l]);
                npcs[l].getEntry().setName("npc" + npcs[l].getKind());
            }
            scpanel.setContent(this);
            scpanel.setVisible(npcs.length > 1);
        }
        public void selectNPC(int epkind) {
            selectNPC(epkind, true);
        }
        /**
         * Applies a kind selection: updates the mission count frame, the requirement box, the
         * title, the mission text, each NPC's frame and the large npc frame, then refills the tab
         * list. Kind 0 shows the cleared list when the category tabs are enabled and the past tab
         * is chosen; every other case uses updateList.
         */
        public void selectNPC(int epkind, boolean skip) {
            // Frame 0 of the mission counter is used only for kind 0 when there are cleared
            // episodes and past quests are enabled.
            if(epkind == 0 && 
                    clearlist != null && clearlist.length != 0 &&
                    GameSetting.getSetting().pastquests){
                missioncnt.skipFrameTo(0);
            }else{
                missioncnt.skipFrameTo(1);
            }
            if(listtype == TYPE_ROOM_MASTER || listtype == TYPE_MAKE || listtype == TYPE_NAVI){
                // Only kinds 0 and 7 show the requirement box, and only in modes that can set up a
                // room.
                unitReq.setVisible(epkind == 0 || epkind == 7);
            }
            if(listtype != TYPE_MAKE && listtype != TYPE_NAVI){
                title.setText("$menu.guardian.list.title.npc"+epkind);
            }
            mission.setText("$menu.guardian.list.mission.npc"+epkind);
            mission.reduceStrWidth();
            for(int l = 0 ; l < episodekind.length ; l++){
                npcs[l].select(epkind, skip);
            }
            npc.skipFrameTo(epkind);
            selectEpisodeKind = epkind;
            if((selectEpisodeKind == 0 && qcat.isEnabled()) && !newquests){
                updateScrollList(clearlist);
            }else{
                updateList();
            }
        }

        /**
         * One NPC button. Its frames come from its kind: selected is kind*3+1, exited is one frame
         * away, entered is 0.6 away, and the direction depends on overbnd. For kind 2 that gives
         * 7, then 8 and 7.6 when overlapping, or 6 and 6.4 otherwise.
         */
        class NPC extends Container {
            int idx;
            ImageFigure image;
            TextFigure epname;

            /**
             * 重ねて並べない場合は幅の調整を一度だけ行う
             */
            private boolean fixed;
            
            void setContainer(int i){
                idx = i;
                setContainerData(npccd, srt.getLibrary());
                bnd.set(npccd.bnd);
                image = (ImageFigure) findNamedFigure("npc" + getKind(), this);
                epname = (TextFigure) findNamedFigure("epname", this);
                String key = "$menu.guardian.list.epname.npc"+getKind();
                String name = GameSetting.getSetting().getLocalText(key);
                // When getLocalText hands back the key object itself, the label is blanked instead
                // of showing the key.
                epname.setText(key == name ? "" : name);
                epname.reduceStrWidth();
                Rect2D back = NpcScroll.this.bnd;
                // Three slots: the gap is s = (back.w - 3w) / 4, and centres are s + w/2 + (w +
                // s)*i. With a width of 400 and w = 100, s is 25 and the centres are 75, 200 and
                // 325.
                if(!overbnd){
	                int s = (int)((back.w - bnd.w * 3) / 4);
	                p.x = s + bnd.w / 2 + ((bnd.w + s) * i);
                }else{
                    // Overlap: centres run evenly from s + w/2 to back.w - s - w/2. Width 400, w
                    // 100 and four NPCs give about 52, 150.7, 249.3 and 348. The divisor is at
                    // least 3 here, since this branch needs four or more NPCs.
                    int s = 2;
                    p.x = s + bnd.w / 2 + (back.w - s * 2 - bnd.w) * i / (npcs.length-1);
                }
                p.y = 2;
                updateMatrix();
                setCursor(KWTManager.getLibrary().getCursor("finger"));
                // Navi takes action events so a controller can pick NPCs; the other modes use
                // mouse listeners.
                if(listtype != TYPE_NAVI){
	                addMouseListener(this);
                }else{
        			addActionListener(this);
                }
            }
            void select(int selkind, boolean skip) {
                int kind = getKind();
                float frame;
                if(kind == selkind){
                    // Brings the selected NPC to the top so it draws above overlapping neighbours.
                    NpcScroll.this.toTop(getEntry());
                    frame = selectedFrame(kind);
                }else{
                    frame = exitedFrame(kind);
                }
                if(frame != getFrame()){
	                if(skip){
	                    skipFrameTo(frame);
	                }else{
	                    moveFrameTo(frame, 10f);
	                }
                }
            }
            public int getKind() {
                return episodekind[idx];
            }

            private float enteredFrame(int kind) {
                return selectedFrame(kind) + 0.6f * (overbnd ? 1 : -1);
            }
            private float exitedFrame(int kind) {
                return selectedFrame(kind) + 1 * (overbnd ? 1 : -1);
            }
            private float selectedFrame(int kind) {
                return kind * 3 + 1;
            }

            /**
             * Sets the width from the image. In overlap mode it is shrunk to 90% and recomputed
             * every frame; otherwise it is fixed after the first pass.
             */
            public void updateFrame() {
                if(!fixed){
                    fixed = !overbnd;
	                Rect2D r = image.getRect(new Rect2D());
	                bnd.w = r.w * (overbnd ? 0.9f : 1f);
	                bnd.x = -bnd.w / 2;
	                updateMatrix();
                }
                super.updateFrame();
            }

            /**
             * Picking the NPC that is already selected does nothing. Otherwise it switches kind,
             * animating only in overlap mode, and highlights the first tab of the new list, or id
             * 0 when the list is empty.
             */
            private void select(){
                int kind = getKind();
                if(kind != selectEpisodeKind){
                    playSound(1000);
                    selectNPC(kind, !overbnd);
                    Episode t = etl.getEpisode(0);
                    etl.select(t != null ? t.eid : 0, false);
                }
                
            }
			public void actionPerformed(ActionEvent e) {
				if ("select".equals(e.getActionCommand())) {
					select();
				}
			}
            public void mousePressed(MouseEvent e) {
                select();
            }
            public void mouseEntered(MouseEvent e) {
                int kind = getKind();
                if(kind != selectEpisodeKind){
	                moveFrameTo(enteredFrame(kind), 10f);
                }
            }
            public void mouseExited(MouseEvent e) {
                int kind = getKind();
                if(kind != selectEpisodeKind){
	                moveFrameTo(exitedFrame(kind), 10f);
                }
            }
            /**
             * Controller cursor point, offset (2, 3) in the button's own space.
             */
            public Vector2D getControlPos(Vector2D result, KWTMatrix tmpm) {
                return result.set(2, 3).transform(getGlobalMatrix(tmpm.init()));
            }

			/**
			 * Only unselected NPCs can be reached by the controller.
			 */
			@Override
			public boolean isControllerTarget() {
				if (selectEpisodeKind != getKind()) {
					return true;
				}
				return false;
			}
        }
    }
    /**
     * Collects the distinct grouped kinds by sorted insertion, skipping negative ids and ids with
     * no episode data. Raw kinds 3, 8, 1, 3 give [1, 3, 7]. It then rebuilds the strip and
     * reapplies the current kind.
     */
    public void setNPC(int[] episodelist) {
        episodekind = new int[0];
        if(episodelist != null){
	        for(int i = 0 ; i < episodelist.length ; i++){
	            if(episodelist[i] < 0){
	                continue;
	            }
	            if(data.episode[episodelist[i] & 0x3fffffff] == null){
	                continue;
	            }
	            int kind = getMissionKind(data.episode[episodelist[i] & 0x3fffffff].kind);
	            int l = 0;
	            for(; l < episodekind.length && episodekind[l] < kind ; l++){
	            }
	            if(l == episodekind.length || episodekind[l] > kind){
	                int[] old = episodekind;
	                episodekind = new int[old.length+1];
	                System.arraycopy(old, 0, episodekind, 0, l);
	                episodekind[l] = kind;
	                if(l < old.length){
	                    System.arraycopy(old, l, episodekind, l+1, old.length-l);
	                }
	            }
	        }
        }
        npc = (Container) findNamedComponent("npc", this);
        npcscroll = new NpcScroll();
        npcscroll.setContainer();
        npcscroll.selectNPC(selectEpisodeKind);
    }
    
	/**
	 * Rebuilds the tab list under the paint lock so painting never sees it half built.
	 */
	void updateScrollList(int[] eid) {
	    synchronized(KWTManager.PAINT_LOCK){
	        etl.setUpList(eid);
	    }
	}

	/**
	 * Lists the kind's story episode first, then its rare ones. Only when neither exists does it
	 * list every user episode of the selected grouped kind. Raw kind 7 entries are left out when
	 * guard missions are disabled.
	 */
	void updateList(){
	    int[] list = ugd.episodelist;
	    int sid = data.getStoryEpisode(selectEpisodeKind, list);
	    int[] rid = data.getRareEpisode(selectEpisodeKind, list);
	    if(sid == -1 && rid == null){
		    ArrayList matches = new ArrayList(list.length);
		    for(int i = 0 ; i < list.length ; i++){
		        int id = list[i];
		        if(id < 0){
		            continue;
		        }
		        GuardianData.Episode ep = data.episode[id & 0x3fffffff];
		        if(ep == null){
		            continue;
		        }
		        
		        int kind = getMissionKind(ep.kind);
		        if(kind == selectEpisodeKind){
		        	if(ep.kind == 7 && !GameSetting.getSetting().guardmissionenabled){
		        		continue;
		        	}
		            matches.add(Integer.valueOf(id));
		        }
		    }
		    int[] eid = new int[matches.size()];
		    for(int l = 0 ; l < matches.size() ; l++){
		        eid[l] = ((Integer) matches.get(l)).intValue();
		    }
		    updateScrollList(eid);
	    }else{
		    int[] eid = new int[(sid != -1 ? 1 : 0) + (rid != null ? rid.length : 0)];
		    int l = 0;
		    if(sid != -1){
		        eid[l++] = sid;
		    }
		    if(rid != null){
		        for(int i = 0 ; i < rid.length ; i++){
		            eid[l++] = rid[i];
		        }
		    }
		    updateScrollList(eid);
	    }
	}
	
	/**
	 * Shows the balloon with the hovered episode's description, and hides it when there is no tab
	 * or no episode data.
	 */
	void entered(EpisodeTab t){
	    if(t != null && t.ep != null){
		    balloon.setVisible(true);
		    desc.setText(t.ep.desc);
	    }else{
		    balloon.setVisible(false);
	    }
	}
	
	
    /**
     * Binds one episode's data to a layout container. The desc, mark, npc, stage and playernum
     * parts are each checked for null in the methods that use them.
     */
    public static class Episode extends MouseAdaptor {
        Container cnt;
        TextFigure name;
        TextFigure code;
		RichTextFigure desc;
        ImageFigure stage;
        Rank rank;
        Container mark;
        Container npc;
        Container playernum;
        TextFigure playernumtext;
        Container timelimit;
        TextFigure limit;

        public int eid;
        public int kind;
        boolean ones;
        GuardianData.Episode ep;
        UserGuardianData ugd;
        GuardianRoomStagePanel grsp;
		int listtype;

		/**
		 * Defaults to room-master mode.
		 */
		public Episode(UserGuardianData _ugd, GuardianRoomStagePanel _grsp){
		    this(TYPE_ROOM_MASTER, _ugd, _grsp);
		}

		Episode(int _eplkind, UserGuardianData _ugd, GuardianRoomStagePanel _grsp) {
		    listtype = _eplkind;
		    ugd = _ugd;
		    grsp = _grsp;
		}

		public void setContainer(Container c){
		    cnt = c;
		    name = (TextFigure) EpisodeList.findNamedFigure("name", c);
		    code = (TextFigure) EpisodeList.findNamedFigure("code", c);
			desc = (RichTextFigure)EpisodeList.findNamedFigure("desc", c);
		    rank = new Rank();
		    rank.setContainer((Container) EpisodeList.findNamedComponent("rank", c));
		    stage = (ImageFigure) EpisodeList.findNamedFigure("stage", c);
		    mark = (Container) EpisodeList.findNamedComponent("mark", c);
		    npc = (Container) EpisodeList.findNamedComponent("npc", c);
		    playernum = (Container) EpisodeList.findNamedComponent("playernum", c);
		    playernumtext = (TextFigure) EpisodeList.findNamedFigure("text", playernum);
		    timelimit = (Container) EpisodeList.findNamedComponent("timelimit", c);
		    limit = (TextFigure) EpisodeList.findNamedFigure("limit", timelimit);
		}
		/**
		 * Unpacks the flag and id. A negative value, or an id with no data, leaves the display
		 * unchanged. The rank is reset first, then set from the episode unless it uses a time
		 * gauge or is kind 6.
		 */
		public void setEpisode(int i){
		    ones = (i & 0x40000000) != 0;
		    eid = i & 0x3fffffff;
		    if(i < 0){
		        ep = null;
		        return;
		    }
		    ep = GameSetting.getSetting().getGuardian().episode[eid];
		    if(ep == null){
		        return;
		    }
		    
		    kind = getMissionKind(ep.kind);
		    name.setText(ep.name);
		    name.reduceStrWidth();
		    code.setText(ep.code);
		    if(desc != null){
		    	desc.setText(ep.desc);
		    }
		    updatePlayerNum();
		    rank.setEpisodeRank(0, 0);
		    if(ep.useTimeGauge()){
		        limit.setText(ep.timelimit + "");
		    }else if(kind != 6){
		        rank.setEpisodeRank(kind, ep.rank);
		    }
		    timelimit.setVisible(ep.useTimeGauge());
		    if(npc != null){
		        npc.skipFrameTo(kind);
		    }
		    if(stage!=null){
				stage.setImageName(ep.getBannerPath());
			}
		    // Status marks are shown only for positive ids in containers that have a mark.
		    if(eid <= 0){
		        return;
		    }
			if(mark == null){
				return;
			}
			mark.setEnabled(false);
			mark.setVisible(false);
			UserGuardianData.EpisodeInfo ei = getEpisodeInfo(eid);
			// "New" means never played but extracted. Any play replaces it with played, conquest
			// or clear, in that order of checks.
			if((ei.play == 0) && (ei.extract == 1)){
			    mark.setVisible(true);
				mark.performMethod("shownew");
			}
			if(ei.play > 0){
			    mark.setVisible(true);
			    if(ei.clear == 0){
					mark.performMethod("showplayed");
			    }else if(ei.clear_ones){
					mark.performMethod("showconquest");
			    }else{
					mark.performMethod("showclear");
			    }
			}
		}
		protected UserGuardianData.EpisodeInfo getEpisodeInfo(int eid){
			return ugd.getEpisodeInfo(eid);
		}

		public void updatePlayerNum() {
		    if(ep == null){
		        return;
		    }
		    if(playernum == null){
		        return;
		    }
			// Hidden when the episode needs one player but allows more; every other entry goes
			// through showPlayerNum.
			if(ep.mustEntry == 1 && ep.mustEntry != ep.maxEntry){
			    playernum.setVisible(false);
			}else{
			    showPlayerNum();
			}
		}
        /**
         * Uses the "only" text when the count is fixed and the "more" text otherwise. Inside a
         * room without a mark, frame 0 is shown once the room has enough players.
         */
        public void showPlayerNum() {
            playernum.setVisible(true);
            String playnum;
            if (ep.mustEntry == ep.maxEntry) {
            	playnum = new Formatter().format(GameSetting.getSetting().getLocalText("$matching.label.episode.only.playernum"), ep.mustEntry).toString();
            } else {
            	playnum = new Formatter().format(GameSetting.getSetting().getLocalText("$matching.label.episode.more.playernum"), ep.mustEntry).toString();
            }
			playernumtext.setText(playnum);
			playernumtext.reduceStrWidth();
			switch(listtype){
			case TYPE_ROOM_MASTER:
			case TYPE_ROOM_MEMBER:
	            // 部屋内にいる人数より残りが少なければ
	            if(mark != null){
		            playernum.performMethod("show");
	            }else{
		            if(ep.mustEntry == ep.maxEntry){
		                if(ep.mustEntry == grsp.getRoomPlayerNum()){
	                    playernum.skipFrameTo(0);
		                }else{
	                    playernum.performMethod("show");
		                }
		            }else{
		                // When the setting's version is negative, one player counts as enough.
		                int pnum = GameSetting.getSetting().version < 0 ? 1 : ep.mustEntry;
		                if(pnum <= grsp.getRoomPlayerNum()){
		                    playernum.skipFrameTo(0);
		                }else{
		                    playernum.performMethod("show");
		                }
		            }
	            }
				break;
			default:
	            playernum.performMethod("show");
				break;
			}
			
        }
        
		/**
		 * Five small and five large rank icons. A rank selects the container frame, and a kind
		 * below 5 selects the icon images; higher kinds keep the previous images.
		 */
		public static class Rank {
		    Container cnt;
		    ImageFigure[] sicon;
		    ImageFigure[] licon;
		    
		    int kind = -1;
		    int rank = -1;
		    
		    public void setVisible(boolean b) {
		        cnt.setVisible(b);
		    }
		    public void setContainer(Container c){
		        cnt = c;
		        sicon = new ImageFigure[5];
		        for(int l = 0 ; l < sicon.length ; l++){
		            sicon[l] = (ImageFigure) EpisodeList.findNamedFigure("s"+l, c);
		        }
		        licon = new ImageFigure[5];
		        for(int l = 0 ; l < licon.length ; l++){
		            licon[l] = (ImageFigure) EpisodeList.findNamedFigure("l"+l, c);
		        }
		    }
		    public void setEpisodeRank(int _kind, int _rank) {
		        rank = _rank;
		        cnt.skipFrameTo(_rank);
		        cnt.updateFrame();
		        kind = _kind;
		        String[] sname = {"vals", "alie", "skal", "ruin", "labs"};
		        String[] lname = {"vall", null, null, null, "labo"};
		        if(kind >= sname.length){
		            return;
		        }
		        for(int l = 0 ; l < sicon.length ; l++){
		            sicon[l].setImageName(sname[kind]);
		        }
		        // Kinds with no large name reuse their small image for the large icons.
		        boolean li = kind < lname.length && lname[kind] != null;
		        Rect2D r = new Rect2D();
		        for(int l = 0 ; l < licon.length ; l++){
		            licon[l].setImageName(li ? lname[kind] : sname[kind]);
		            licon[l].getRect(r);
		        }
		    }
		}
    }
    /**
     * Clickable row in the tab list. Navi wires it to action events; other modes use mouse events.
     */
    class EpisodeTab extends Episode implements ActionListener {
		EpisodeTab(int _eplkind, UserGuardianData _ugd, GuardianRoomStagePanel _grsp){
		    super(_eplkind, _ugd, _grsp);
		}
		public void setContainer(Container c){
		    super.setContainer(c);
		    c.setCursor(KWTManager.getLibrary().getCursor("finger"));
		    if(listtype == TYPE_NAVI){
		    	c.addActionListener(this);
		    }else{
		    	c.addMouseListener(this);
		    }
		}
		/**
		 * Builds the row in a fresh EpisodeContainer from the template, so it has the controller
		 * offset and can be targeted.
		 */
		public void setContainer(ContainerData cd, Library lib){
		    Container c = new EpisodeContainer();
		    c.setContainerData(cd, lib);
		    c.bnd.set(cd.bnd);
		    super.setContainer(c);
		    c.setCursor(KWTManager.getLibrary().getCursor("finger"));
		    if(listtype == TYPE_NAVI){
		    	c.addActionListener(this);
		    }else{
		    	c.addMouseListener(this);
		    }
		}
		/**
		 * Frame 5 draws the row highlighted and frame 0 plain.
		 */
		public void setSelected(boolean b) {
		    if(b){
		        cnt.skipFrameTo(5);
		    }else{
		        cnt.skipFrameTo(0);
		    }
		}
        /**
         * In master mode a double click confirms like OK and closes the dialog.
         */
        public void mouseClicked(MouseEvent e) {
            if(listtype == TYPE_ROOM_MASTER && e.getClickCount() == 2){
	            playSound(setChangeResult() ? oksound[listtype] : 1010);
		        cnt.performMethodAndWait("blink");
	            ((AmpedDialog)getParent()).setEnabled(false);
	            ((AmpedDialog)getParent()).end();
            }
        }
        /**
         * A single press only highlights the row; confirming is left to OK or a double click.
         */
        public void mousePressed(MouseEvent e) {
	        playSound(1000);
	        etl.select(eid, false);
        }

        public void mouseEntered(MouseEvent e) {
            playSound(1002);
            entered(this);
        }

        public void mouseExited(MouseEvent e) {
            entered(null);
        }
        public void actionPerformed(ActionEvent e) {
	        playSound(1000);
	        etl.select(eid, false);
		}
	}
    /**
     * Vertical stack of EpisodeTab rows; tablist keeps the same order as the rows.
     */
    class EpisodeTabList extends Container {
        ArrayList tablist = new ArrayList();
        ContainerData cd;
        public void setContainerData(ContainerData d) {
            cd = d;
        }
        public EpisodeTab getEpisode(int idx) {
            return idx < tablist.size() ? (EpisodeTab) tablist.get(idx) : null;
        }
        /**
         * Drops every row, then adds one per valid id with no gaps for skipped ids. It highlights
         * the first row, scrolling to it. Five ids with three valid give rows at 0, h and 2h and a
         * height of 3h. Null or empty input returns after clearing, before the height is updated.
         */
        public void setUpList(int[] eid) {
            tablist.clear();
            clear();
            if(eid == null || eid.length <= 0){
                return;
            }
            GuardianData gd = GameSetting.getSetting().getGuardian();
            int c = 0;
            for(int i = 0 ; i < eid.length ; i++){
                if(eid[i] < 0 || eid[i] >= gd.episode.length || gd.episode[eid[i]] == null){
                    continue;
                }
                EpisodeTab ntab = new EpisodeTab(listtype, ugd, grsp);
                ntab.setContainer(cd, srt.getLibrary());
                ntab.setEpisode(eid[i]);
                ((Container)ntab.cnt).p.y = ((Container)ntab.cnt).bnd.h * c;
                ntab.cnt.updateMatrix();
                add(ntab.cnt);
                ntab.cnt.getEntry().setName("episode" + c);
                tablist.add(ntab);
                if(c == 0){
                    select(ntab.eid, true);
                }
                c++;
            }
            bnd.h = cd.bnd.h * c;
            updateMatrix();
            revalidate();
        }
        /**
         * Highlights the first row. If the list is empty, it switches to each other kind in
         * ascending order until one has rows, which also changes the NPC. If none has rows,
         * selectedeid becomes 0.
         */
        public boolean select() {
            EpisodeTab t = getEpisode(0);
            int k = selectEpisodeKind;
            for(int l = 0 ; t == null && l < episodekind.length ; l++){
                if(k != episodekind[l]){
                    npcscroll.selectNPC(episodekind[l]);
                    t = getEpisode(0);
                    if(t != null){
                        break;
                    }
                }
            }
            if(t == null){
                selectedeid = 0;
                return false;
            }
            return select(t.eid, false);
        }
        public boolean select(int eid) {
            return select(eid, false);
        }
        /**
         * Highlights the matching row and un-highlights the rest; no match sets selectedeid to 0.
         * A row above the view scrolls by its negative offset; otherwise the scroll target is its
         * bottom edge.
         */
        public boolean select(int eid, boolean scrollto) {
            boolean sel = false;
            for(int l = 0 ; l < tablist.size() ; l++){
                EpisodeTab t = (EpisodeTab) tablist.get(l);
                if(t == null){
                    break;
                }
                if(t.eid != eid){
                    t.setSelected(false);
                }else{
            		sel = true;
                    t.setSelected(true);
                    selectedeid = eid;
                    if(scrollto){
	                    synchronized(KWTManager.PAINT_LOCK){
		                    Rect2D r = getVisibleRect();
		                    int moveto = 0;
		                    if(t.cnt.p.y < r.y){
		                        moveto = (int) (t.cnt.p.y - r.y);
		                    }else{
		                        moveto =  (int) (t.cnt.p.y + t.cnt.bnd.h);
		                    }
		                    scroll.scrollRectToVisible(0, moveto, 0, 0);
	                    }
                    }
                }
            }
            if(!sel){
            	selectedeid = 0;
            }
            return sel;
        }
    }
    
    /**
     * Two radio groups: reqon/reqoff set ones, and vieweron/vieweroff are read directly for flag
     * bit 0.
     */
    class UnitReqBox implements ActionListener {
        Container box;
        AmpedCheckbox2[] c = new AmpedCheckbox2[2];
        AmpedCheckbox2 vieweron;
        AmpedCheckbox2 vieweroff;
        void setContainer(){
            box = (Container) EpisodeList.findNamedComponent("reqbox", EpisodeList.this);
            CheckboxGroup g = new CheckboxGroup();
            c[0] = (AmpedCheckbox2) EpisodeList.findNamedComponent("reqon", box);
            c[0].addActionListener(this);
            c[0].setCheckboxGroup(g);
            c[1] = (AmpedCheckbox2) EpisodeList.findNamedComponent("reqoff", box);
            c[1].addActionListener(this);
            c[1].setCheckboxGroup(g);
            
            g = new CheckboxGroup();
            vieweron = (AmpedCheckbox2) EpisodeList.findNamedComponent("vieweron", box);
            vieweron.addActionListener(this);
            vieweroff = (AmpedCheckbox2) EpisodeList.findNamedComponent("vieweroff", box);
            vieweroff.addActionListener(this);
            vieweron.setCheckboxGroup(g);
            vieweroff.setCheckboxGroup(g);
        }
        void select(){
            c[ones ? 1 : 0].setSelected(true);
            if(acceptviewer){
                vieweron.setSelected(true);
            }else{
                vieweroff.setSelected(true);
            }
        }
        void setVisible(boolean b) {
            if(box != null){
                box.setVisible(b);
            }
        }
        /**
         * Gives true only while the box is visible, so kinds without the box never set the flag.
         */
        boolean getOnes(){
            if(ones && box != null && box.isVisible()){
                return true;
            }
            return false;
        }
        /**
         * Only the requirement pair changes ones; the second checkbox (reqoff) sets it true.
         */
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            for(int l = 0 ; l < 2 ; l++){
                if(src == c[l]){
                    ones = l == 1;
                    break;
                }
            }
        }
    }
    
    /**
     * New/past tabs. They are wired only when past quests are enabled and at least one episode is
     * cleared; otherwise selected stays -1.
     */
    class QuestCategory implements ActionListener {
        static final int QUEST_NEW  = 0;
        static final int QUEST_PAST = 1;
        
        Container cnt;
        AmpedCheckbox2[] c = new AmpedCheckbox2[2];
        int selected = -1;
        void setContainer(Container _cnt, int cat){
            cnt = _cnt;
            c[QUEST_NEW] = (AmpedCheckbox2) EpisodeList.findNamedComponent("newtab", _cnt);
            c[QUEST_PAST] = (AmpedCheckbox2) EpisodeList.findNamedComponent("pasttab", _cnt);
            if(isEnabled()){
	            CheckboxGroup g = new CheckboxGroup();
	            c[QUEST_NEW].addActionListener(this);
	            c[QUEST_NEW].setCheckboxGroup(g);
	            c[QUEST_PAST].addActionListener(this);
	            c[QUEST_PAST].setCheckboxGroup(g);
	            select(cat < 0 ? 0 : cat);
            }
        }
        boolean isEnabled(){
            // Requires the pastquests setting, both tab checkboxes present in the layout, and a
            // non-empty cleared list.
            if(GameSetting.getSetting().pastquests && c[0] != null && c[1] != null && clearlist != null && clearlist.length > 0){
                return true;
            }else{
                return false;
            }
        }
        /**
         * Re-selecting the current tab does nothing. Otherwise it records the tab, sets newquests,
         * reapplies the NPC kind with animation and highlights the first row.
         */
        void select(int s){
            if(s == selected){
                return;
            }
            selected = s;
            c[s].setSelected(true);
            newquests = s == QUEST_NEW;
            npcscroll.selectNPC(selectEpisodeKind, false);
            etl.select();
        }
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            for(int l = 0 ; l < 2 ; l++){
                if(src == c[l]){
                    select(l);
                    break;
                }
            }
        }
    }

    /**
     * Tab row container that the controller can always target, with its control point offset (2,
     * 2).
     */
    private class EpisodeContainer extends Container {
    	EpisodeContainer() {
    		setControlPosOffset(2, 2);
    	}

		@Override
		public boolean isControllerTarget() {
			return true;
		}
    }
}
