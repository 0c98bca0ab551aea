/*
 * Builds the guild room stage screen from a KWT layout, wires its top-menu buttons, and decorates
 * the room's layout slots with goods models. The constructor loads the stage data and room before
 * placeLayouts runs, which clears the room's slots and attaches one goods model per encoded entry.
 * Menu clicks go through actionPerformed to sounds, blinks, menu selections or dialogs. A matching
 * event with id 121 and subid 81 redraws a single slot through the same removeLayout and addLayout
 * pair.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.VoiceChatManager;
import ga2.client.ui.DestinationBoard;
import ga2.client.ui.SettingDialog;
import ga2.client.ui.StageMenuHandler;
import ga2.client.ui.TopPanel;
import ga2.data.GuildData;
import ga2.data.GuildSetting;
import ga2.gfx.Camerawork;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.StagePartsViewModel;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;

import raldelin.data.ScriptModelData;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.ResourceManager;

/**
 * ギルドルーム StagePanel
 */
public class GuildRoomStagePanel extends StagePanel
{
	KWTStruct srt;
	GuildData.Stage data;
	GuildSetting gset;
	GuildSetting.Room room;

	Container exit;
	Container destboard;
	Container bbsmenu;
	Container infomenu;
	Container layoutmenu;
	Container playermenu;
	Container settingmenu;

	/**
	 * Stays true until the first updateFrame call, which shows the help popups once and then
	 * clears it.
	 */
	boolean first = true;
	private SettingDialog settingdialog;

	public GuildRoomStagePanel(StageConnector conn, float width, float height)
	{
		super(conn);
		setRect(0, 0, width, height);

		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_guildroom2.kwt");
		setStruct(srt);
		placeStageCanvas(con.getStageCanvas());

		gset = GameSetting.getSetting().guild;
		// The stage's data source must be a GuildData.Stage or this cast throws
		// ClassCastException; data and room are both needed by placeLayouts at the end of the
		// constructor.
		data = (GuildData.Stage)conn.getStage().getStageDataSource();
		room = data.getRoom();

		init();

		toppanel = (TopPanel)findNamedComponent("toppanel", this);
		toppanel.setTopMenuType(0);
		toppanel.setGetAmped2(GetAmped2.getAmped2());
		toppanel.setStageConnector(conn);
		toppanel.performMethod("showTop");

		Container m = (Container)findNamedComponent("stageandmenu", this);
		GameSetting set = GameSetting.getSetting();

		bbsmenu = findMenu("guildbbsmenu", "$topmenu.help.guildbbs", "", "guildbbsmenu");
		infomenu = findMenu("infomenu", "$topmenu.help.guildinfo", "", "guild");
		layoutmenu = findMenu("layoutmenu", "$topmenu.help.guildlayout", "", "guildroomedit");

		stagemenu = new StageMenuHandler(this, m);
		playermenu = findMenu("playermenu", "$topmenu.help.chara", "", "chara");
		exit = findMenu("exit", "$topmenu.help.exitlobby", "", "moveworldmap"); //ロビーへ移動
		destboard = findMenu("destboard", "$topmenu.help.destboard", "", "move"); //移動
		settingmenu = findMenu("settingmenu", "$topmenu.help.setting", "", "setting");

	    // In any language other than kr or cn, a seven-entry flag array with only its first entry
	    // true is passed to setAlwaysHelpList.
	    boolean allhelp = set.isLanguage("kr")||
	    				  set.isLanguage("cn");
		if(!allhelp)
		{
			boolean[] zs = new boolean[7];

			zs[0] = true;

			setAlwaysHelpList(zs);
		}

		// The layout editor button is shown only to members whose auth is 3; with no client
		// instance its visibility is left as the struct defines it.
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if(ga2!=null)
			layoutmenu.setVisible(ga2.getGuildMember().auth==3);

		if(!set.destselection)
			destboard.setVisible(false);
		if(!set.worldmapenabled)
			exit.setVisible(false);

		placeLayouts();

	    StagePanel.CheckExpiredItemThread thread = new StagePanel.CheckExpiredItemThread(this, 1000);
	    thread.start();
	}

	void init()
	{
	}

	void placeLayouts()
	{
		short[] lo = data.layout;
		// With no layout array the method returns before clearing anything; otherwise every slot
		// of the room is cleared first so goods from an earlier layout do not stay attached, then
		// each encoded entry is added.
		if(lo==null) return;

		for(int l=0;l<room.layout.length;l++)
		{
			removeLayout(l);
		}

		for(int l=0;l<lo.length;l++)
		{
			addLayout(lo[l]);
		}
	}

	void removeLayout(int lid)
	{
		// Detaches every model connected to the slot's parts model; slot indexes at or beyond the
		// room's slot count are ignored.
		if(lid>=room.layout.length) return;//パーツがない
		GuildSetting.Layout gl = room.layout[lid];

		StagePartsViewModel m = (StagePartsViewModel)con.getStage().getStageParts(gl.parts);
		m.getScriptModel().clearConnections();//物とか剥がす
	}

	void addLayout(int lo)
	{
		// Each entry packs the slot index in the low 7 bits and the goods index plus one in bits 7
		// to 15; for example 0x0185 gives lid 5 and gid (0x180>>>7)-1 = 2, while zero upper bits
		// give gid -1 and leave the slot empty.
		int lid = lo&0x7F;
		int gid = ((lo&0xFF80)>>>7)-1;
		if(gid<0) return;//don't draw
		if(lid>=room.layout.length) return;//パーツがない

		GuildSetting.Layout gl = room.layout[lid];
		GuildSetting.Goods g = gset.goods[gid];

		StagePartsViewModel m = (StagePartsViewModel)con.getStage().getStageParts(gl.parts);
		KGLScriptModel pkgl = m.getScriptModel();
		ScriptModelData d = (ScriptModelData)ResourceManager.getContent(g.path);
		// A new script model is built from the goods resource, connected to the slot's parts
		// model, and its start script is run.
		KGLScriptModel kgl = new KGLScriptModel();
		kgl.setData(d);
		pkgl.addConnection(kgl);

		kgl.startScript("start");
	}

	public void updateFrame()
	{
		super.updateFrame();
		// Runs on the first frame only: help is shown and the top panel receives the parent struct
		// while the paint lock is held.
		if(first)
		{
			synchronized(KWTManager.PAINT_LOCK)
			{
				showHelp();
				toppanel.setParentStruct(srt);
			}
			first = false;
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// The superclass handles the event first; each known menu button then plays sound 1029 and
		// blinks before its action, and the setting button delegates to settingmenu so an open
		// dialog is not opened twice.
		super.actionPerformed(e);

		Object src = e.getSource();
		if(src==exit)
		{
			playSound(1029);
			// The exit button waits for its blink to finish, closes the stage menu, then posts an
			// "exit" action event with id 33024 and the original modifiers to the connector's
			// container.
			exit.performMethodAndWait("blink");
			stagemenu.closeCheck();

			ActionEvent ae = new ActionEvent(33024, e.getModifiers(), "exit");//EXIT
			ae.setSource(con.getContainer());
			con.getContainer().postEvent(ae);
		}
		else if(src==bbsmenu)
		{
			playSound(1029);
			bbsmenu.performMethod("blink");
			selectMenu(52);
		}
		else if(src==infomenu)
		{
			playSound(1029);
			infomenu.performMethod("blink");
			selectMenu(50);
		}
		else if(src==layoutmenu)
		{
			playSound(1029);
			layoutmenu.performMethod("blink");
			selectMenu(51);
		}
		else if(src==playermenu)
		{
			playSound(1029);
			playermenu.performMethod("blink");
			selectMenu(0);
		}
		else if(src==destboard)
		{
			playSound(1029);
			destboard.performMethod("blink");
			showDestBoard();
		}
		else if(src==settingmenu)
		{
			settingmenu();
		}
	}

	/**
	 * Reports true without doing any work.
	 */
	public boolean closeStageMenu(){ return true; }

	public void mouseEntered(MouseEvent e)
	{
		Object src = e.getSource();
		// Help is toggled only for the seven menu buttons; events from other sources are ignored.
		if(src==exit||src==bbsmenu||src==infomenu||src==layoutmenu||src==playermenu||src==destboard||src==settingmenu)
		{
			showHelp(true, (Container)src);
		}
	}

	public void mouseExited(MouseEvent e)
	{
		Object src = e.getSource();
		if(src==exit||src==bbsmenu||src==infomenu||src==layoutmenu||src==playermenu||src==destboard||src==settingmenu)
		{
			showHelp(false, (Container)src);
		}
	}

	protected void processAmpedEvent(int channelid,//アムエベ
									   AmpedEvent e)
	{
		// Ids 167 and 90 show balloon chat, 167 with the extra true flag, and 121 is handled as a
		// guild room matching event; every event, handled or not, is then passed to the
		// superclass.
		switch(e.id)
		{
			case 167:
					showBalloonChat((BasicAmpedEvent)e, true);
				break;
			case 90:
					showBalloonChat((BasicAmpedEvent)e);
				break;
			case 121:
					processGuildRoom((MatchingEvent)e);
				break;
			default:
				break;
		}

		super.processAmpedEvent(channelid, e);
	}

	void processGuildRoom(MatchingEvent e)
	{
		switch(e.subid)
		{
			// Subid 81 redraws one slot: the low 7 bits of argi name the slot to clear, and
			// addLayout then decodes the full argi.
			case 81:
				removeLayout(e.argi&0x7F);
				addLayout(e.argi);
				break;
		}
	}

	protected boolean processActionEvent(ActionEvent e)
	{
		// Model clicks are checked before the superclass sees the action event.
		modelClick(e);
		return super.processActionEvent(e);
	}

	protected boolean processKeyEvent(KeyEvent e)
	{
		manualZoom(e);
		return super.processKeyEvent(e);
	}

	void manualZoom(KeyEvent e)
	{
		GameSetting set = GameSetting.getSetting();

		Camerawork cam = con.getCamerawork();

		// Zoom keys do nothing unless manual zoom is enabled in the settings and the camera is a
		// lobby camera.
		if(!set.manualzoom) return;
		if(!(cam instanceof Camerawork.Lobby)) return;

		Camerawork.Lobby lc = (Camerawork.Lobby)cam;

		int key = e.getKeyCode();
		// Event id 401 with key 33 or 34 starts zooming with factor 0.8 or 1.8; id 402 with either
		// key stops it.
		if(e.getID()==401)
		{
			if(key==33)
				lc.manualZoom(0.8f);
			else if(key==34)
				lc.manualZoom(1.8f);
		}
		else if(e.getID()==402)
		{
			if(key==33||key==34)
				lc.stopManualZoom();
		}
	}

	void showDestBoard()
	{
		// The player mark is 1 while the destination board is open and is reset to 0 after
		// showAmpedDialog returns; selectMenu(-1) is called before opening.
		setPlayerMark(1);

		DestinationBoard d = new DestinationBoard();
		d.setStageConnector(con);
		d.setMarkMyroom(isVisitNpc());
		d.start();

		selectMenu(-1);

		AmpedDialog.showAmpedDialog(d, getKWTManager());

		setPlayerMark(0);
	}

	// show setting dialog.
	private void settingmenu()
	{
		// settingdialog is non-null only while showSetting has the dialog open, so a second click
		// in that time is ignored.
		if(settingdialog!=null) return;//already exist
		playSound(1029);
		settingmenu.performMethod("blink");
		showSetting();
	}

	// waiting for dialog ends.
	void showSetting()
	{
		// check current vc type
		int vcmode = -1;
		// vcmode stays -1 when voice chat is off before the dialog, so any type read afterwards
		// counts as a change.
		if(con.isVoiceChatEnabled())
			vcmode = VoiceChatManager.getInstance().getType();

		setPlayerMark(1);
		// show setting dialog
		settingdialog = new SettingDialog();
		settingdialog.setStageConnector(con);

		selectMenu(-1);

		AmpedDialog.showAmpedDialog(settingdialog.getContainer(), getKWTManager());

		setPlayerMark(0);
		//選択後のこと
		settingdialog = null;

		// voiceChatTypeChanged is called only when voice chat is enabled after the dialog and its
		// type differs from the one read before.
		if(con.isVoiceChatEnabled())
		{
			int m = VoiceChatManager.getInstance().getType();
			if(vcmode!=m)
				voiceChatTypeChanged(m);
		}
	}
}
