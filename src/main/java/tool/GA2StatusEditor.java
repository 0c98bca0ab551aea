/*
 * Runs a desktop tool that either hosts a practice stage or joins one over the network, then lets
 * the user edit style stats and technique damage, MP and voltage in the shared game setting while
 * the stage runs. The connection dialog calls initStage, which builds a local or remote connector
 * and stores it in con; every panel depends on con, which stays null until a login succeeds. Edit
 * buttons go through GameSettingModifier, which sends event 135 to the server; gameSetting itself
 * is changed only when an event 136 reaches a connector and is passed to processModifyGameSetting.
 * Connector callbacks queue events in RootPanel, and the panel works through them on each frame
 * after the stage has updated.
 */
package tool;

import ga2.client.LookAndFeel;
import ga2.data.AccessoryData;
import ga2.data.SkillData;
import ga2.data.StyleData;
import ga2.data.TechData;
import ga2.data.UserData;
import ga2.gfx.AmpedScene;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.StagePlayerData;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.GameSettingModifierEvent;
import ga2.stage.event.PlayerScriptEvent;

import java.util.ArrayList;
import java.util.Random;

import raldelin.gfx.StaticModel;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Place;
import raldelin.kwt.TextField;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicScrollListPanel;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.event.ApplicationListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.MouseEvent;
import raldelin.net.ConnectionEngine;
import raldelin.util.AdjustableClock;
import raldelin.util.RaldelinUtil;
import raldelin.util.PropertyManager;
import raldelin.util.SoundManager;
import raldelin.util.ThreadPool;

public class GA2StatusEditor extends KWTApp implements ApplicationListener {
	/**
	 * Window size in pixels, used by both the constructor's setRect and getWidth/getHeight.
	 */
	static final int cw = 1000;
	static final int ch = 600;

	ThreadPool threadPool;
	GameSetting gameSetting;
	StageConnector con;
	RootPanel rootPanel;
	GameSettingModifier gsModifier;
	PropertyManager prop;
	String host;
	ConnectionEngine conengine = new ConnectionEngine("GA2StatusEditor");

	public GA2StatusEditor(){
		threadPool = new ThreadPool("StatusEditor", 20);

		setRect(0f, 0f, (float)cw, (float)ch);
	}

	public void init(){
		StaticModel.setDefaultModelRendererFactory(new AmpedScene.AmpedRendererFactory());

		SoundManager.init();
		gameSetting = GameSetting.getSetting();

		kwtmanager.addApplicationListener(this);

		gsModifier = new GameSettingModifier();
		prop = PropertyManager.create("statuseditor");
	}

	private boolean initStage(String _host){
		int eid;
		// The cast truncates, so npcid falls in 0..18.
		int npcid = (int)(Math.random() * 19.0);
		// the low 15 bits of the entity id carry the NPC index
		if(_host==null){
			// When hosting, every bit above the low 15 is set, so npcid 5 gives 0xffff8005.
			eid = 0xffff8000 | (npcid & 0x7fff) | 0xff000000;
		} else {
			// The shift pushes the random value's high bits out of the int, and the OR then forces
			// the top byte to 0xff. Only bits 15 to 23 stay random, and the low 15 bits still hold
			// npcid.
			eid = new Random().nextInt(Integer.MAX_VALUE) << 15 | (npcid & 0x7fff) | 0xff000000;
		}

		UserData ud = UserData.getTest();
		// Masking with 0x7fff recovers npcid from eid, so the test user takes on that NPC's info.
		ud.info.set(gameSetting.getNPCInfo(eid & 0x7fff));
		ud.info.useridhash = RaldelinUtil.getNameHash(ud.info.name);

		host = _host;
		boolean ret;
		if(host==null) ret = initServer(eid, ud);
		else        ret = initClient(eid, ud);

		if(!ret) return false;

		// The stage container is added only after a successful login, and the edit panels are
		// filled from the new connection.
		rootPanel.add(con.getContainer());
		rootPanel.updateEditPanel();

		return true;
	}

	private boolean initServer(int eid, UserData ud){
		// The server runs in this process on the shared thread pool and is bound before the local
		// connector logs in to it.
		StageServerRunner.Basic runner = new StageServerRunner.Basic(conengine);
		runner.setThreadPool(threadPool);
		StageServer ss = new StageServer(new StageClient());
		ss.setupPractice(0);
		ss.bindServer(runner);

		// Both connector subclasses first let the base class handle each event. They then queue
		// ids 55 and 111 for the next frame, apply id 136 setting edits and apply id 137 time
		// scales.
		StageConnector.Local lcon = new StageConnector.Local(){
			@Override
			public void processAmpedEvent(AmpedEvent e){
				super.processAmpedEvent(e);

				switch(e.id){
				case 55:
				case 111:
					rootPanel.addEvent(e);
					break;
				case 136:
					gsModifier.processModifyGameSetting((GameSettingModifierEvent)e);
					break;
				case 137:
					processTimeScale((BasicAmpedEvent)e);
					break;
				}
			}
		};

		lcon.updateUserData(ud);
		lcon.setContainerRect(0f, 0f, 800f, 600f);
		lcon.setStageServer(ss);
		// A failed login leaves con unset, so the dialog stays open and reports the failure.
		lcon.setLoginInfo(eid);
		boolean ret = lcon.login(true);
		if(!ret){
			return false;
		}

		con = lcon;
		return true;
	}

	private boolean initClient(int eid, UserData ud){
		StageConnector.Remote rcon = new StageConnector.Remote(conengine){
			@Override
			public void processAmpedEvent(AmpedEvent e){
				super.processAmpedEvent(e);

				switch(e.id){
				case 55:
				case 111:
					rootPanel.addEvent(e);
					break;
				case 101:
					rootPanel.updateEditPanel();
					break;
				case 136:
					gsModifier.processModifyGameSetting((GameSettingModifierEvent)e);
					break;
				case 137:
					processTimeScale((BasicAmpedEvent)e);
					break;
				}
			}
		};

		rcon.updateUserData(ud);
		rcon.setContainerRect(0f, 0f, 800f, 600f);
		// The login uses the name hash computed in initStage as the user id hash.
		rcon.setLoginInfo(eid, rcon.getUserData().info.useridhash, host, 0, "");
		try {
			// testLogin is called before the real login, so any exception it throws makes
			// initClient return false and leaves con null.
			StageConnector.Remote.testLogin(eid, rcon.getUserData().info.useridhash, host, 0, conengine);
		} catch(Exception e){
			return false;
		}
		boolean ret = rcon.login();
		if(!ret){
			return false;
		}

		con = rcon;
		return true;
	}

	/**
	 * Does something only while this process is the host. It sends an event with id 105 to every
	 * server player entry.
	 */
	public void disconnectClients(){
		if(host==null && con!=null){
			StageServer server = ((StageConnector.Local) con).getStageServer();
			int numEntries = server.getPlayerEntryNum();
			// The loop walks from the last index down, so it stays valid if handling an entry
			// removes it from the server's list.
			for(int i = numEntries - 1; i >= 0; i--){
				final StageServerPlayerEntry entry = server.playerEntryAt(i);
				entry.processAmpedEvent(
					BasicAmpedEvent.create(entry.getPlayerModel().getID(), 105)
				);
			}
		}
	}

	private void processTimeScale(BasicAmpedEvent e){
		((AdjustableClock) con.getStage().getOriginalClock()).setTimeScale((Float)e.args[0]);
	}

	protected int getWidth(){
		return cw;
	}
	protected int getHeight(){
		return ch;
	}
	protected Container createRoot(){
		rootPanel = new RootPanel();
		return rootPanel;
	}

	protected void startProc(){
	}

	public void performApplicationEvent(ApplicationEvent e){
		// Application event 2101 runs the same client disconnect as the exit buttons.
		if(e.getID() == 2101){
			disconnectClients();
		}
	}

	class GameSettingModifier {
		public static final int TECHOWNER_STYLE = 1;

		/**
		 * Unknown subids are ignored. Each subid matches the one set by the sender method of the
		 * same name.
		 */
		public void processModifyGameSetting(GameSettingModifierEvent e){
			switch(e.subid){
			case 1:
				processModifyStyleStatus(e);
				break;
			case 2:
				processModifyStyleTech(e);
				break;
			case 3:
				processModifyAccsTech(e);
				break;
			}
		}

		private void processModifyStyleStatus(GameSettingModifierEvent e){
			// Arguments are read by position in the order modifyStyleStatus packs them: index 0 is
			// the style, and 1 to 5 are STR, TEC, SPD, JMP and DEF.
			int styleIndex = (Integer)RaldelinUtil.argv(e.args, 0);
			// An out-of-range index drops the edit without any error, because it arrives as an
			// event and there is no caller to report to.
			if(styleIndex < 0 || styleIndex >= gameSetting.style.length) return;
			StyleData style = gameSetting.getStyle(styleIndex);
			if(style == null) return;
			style.STR = (Integer)RaldelinUtil.argv(e.args, 1);
			style.TEC = (Integer)RaldelinUtil.argv(e.args, 2);
			style.SPD = (Integer)RaldelinUtil.argv(e.args, 3);
			style.JMP = (Integer)RaldelinUtil.argv(e.args, 4);
			style.DEF = (Integer)RaldelinUtil.argv(e.args, 5);

			updatePlayerModel();
			rootPanel.updateStylePanel();
		}

		private void processModifyStyleTech(GameSettingModifierEvent e){
			int styleIndex = (Integer)RaldelinUtil.argv(e.args, 0);
			int techIndex = (Integer)RaldelinUtil.argv(e.args, 1);
			if(styleIndex < 0 || styleIndex >= gameSetting.style.length) return;
			StyleData style = gameSetting.getStyle(styleIndex);
			if(style == null || style.tec == null) return;
			if(techIndex < 0 || techIndex >= style.tec.length) return;
			TechData tech = style.tec[techIndex];
			if(tech == null) return;
			// Arguments 2 to 4 are written into the TechData object held by the style itself, so
			// the change shows everywhere that object is used.
			tech.damage = (Integer)RaldelinUtil.argv(e.args, 2);
			tech.mp = (Integer)RaldelinUtil.argv(e.args, 3);
			tech.usevoltage = (Integer)RaldelinUtil.argv(e.args, 4);

			updatePlayerModel();
			rootPanel.updateTechParam();
		}

		private void processModifyAccsTech(GameSettingModifierEvent e){
			int accsIndex = (Integer)RaldelinUtil.argv(e.args, 0);
			int skillIndex = (Integer)RaldelinUtil.argv(e.args, 1);
			int techIndex = (Integer)RaldelinUtil.argv(e.args, 2);
			// No bounds check is done here. A null accessory or tech from the lookups drops the
			// edit.
			AccessoryData accs = gameSetting.getAccs(accsIndex);
			if(accs == null) return;
			TechData tech = accs.getTec(skillIndex, techIndex);
			if(tech == null) return;
			tech.damage = (Integer)RaldelinUtil.argv(e.args, 3);
			tech.mp = (Integer)RaldelinUtil.argv(e.args, 4);
			tech.usevoltage = (Integer)RaldelinUtil.argv(e.args, 5);

			updatePlayerModel();
			rootPanel.updateTechParam();
		}

		/**
		 * Resets each player model's user info to its current value so the model picks up the
		 * edited setting. It then sends a script event 55 through con, whose override queues it on
		 * rootPanel, and updateFrame passes it to the stage panel as param 501.
		 */
		private void updatePlayerModel(){
			StageClient stage = con.getStage();
			int modelNum = stage.getModelNum();
			for(int i=0; i<modelNum; i++){
				AmpedModel model = stage.modelAt(i);
				if(!(model instanceof PlayerModel)) continue;
				PlayerModel pModel = (PlayerModel)model;
				pModel.setUserInfo(pModel.getUserInfo());
				con.processAmpedEvent(PlayerScriptEvent.create(pModel, 55));
			}
		}

		/**
		 * Changes nothing locally. It validates the index, packs the values into an event 135 with
		 * subid 1 and sends it.
		 */
		public void modifyStyleStatus(
			int styleIndex, int str, int tec, int spd, int jmp, int def
		) throws Exception {
			if(styleIndex < 0 || styleIndex >= gameSetting.style.length){
				throw new Exception("StyleIndexOutOfBounds");
			}

			GameSettingModifierEvent event = new GameSettingModifierEvent();
			event.id = 135;
			event.srcid = con.getPlayer().getID();
			event.subid = 1;
			event.args = new Object[] {
				Integer.valueOf(styleIndex),
				Integer.valueOf(str),
				Integer.valueOf(tec),
				Integer.valueOf(spd),
				Integer.valueOf(jmp),
				Integer.valueOf(def),
			};
			// The send holds the paint lock, so it does not run in the middle of a UI paint.
			synchronized(KWTManager.PAINT_LOCK){
				con.sendToServer(event);
			}
		}

		public void modifyStyleTech(
			int styleIndex, TechData tech, int damage, int mp, int vol
		) throws Exception {
			// The tech is found again by its states, requires and button, so the receiver gets an
			// index instead of an object reference. For example, a tech at position 3 in style.tec
			// is sent as techIndex 3.
			StyleData style = gameSetting.getStyle(styleIndex);
			int techIndex = style.techIndexOf(tech.states, tech.requires, tech.button);
			if(techIndex==-1) throw new Exception("TechNotFound");

			GameSettingModifierEvent event = new GameSettingModifierEvent();
			event.id = 135;
			event.srcid = con.getPlayer().getID();
			event.subid = 2;
			event.args = new Object[] {
				Integer.valueOf(styleIndex),
				Integer.valueOf(techIndex),
				Integer.valueOf(damage),
				Integer.valueOf(mp),
				Integer.valueOf(vol),
			};
			synchronized(KWTManager.PAINT_LOCK){
				con.sendToServer(event);
			}
		}

		public void modifyAccsTech(
			int accsIndex, int styleIndex, TechData tech, int damage, int mp, int vol
		) throws Exception {
			AccessoryData accs = gameSetting.getAccs(accsIndex);
			// If the accessory or skill lookup fails, techIndex stays -1 and the method throws
			// TechNotFound.
			SkillData skill = accs==null ? null : accs.getActiveSkill(styleIndex);
			int skillIndex = accs==null ? -1 : accs.getActiveSkillID(styleIndex);
			int techIndex = -1;
			techIndex = skill==null ? -1 : skill.techIndexOf(tech.states, tech.requires, tech.button);
			if(techIndex==-1) throw new Exception("TechNotFound");

			GameSettingModifierEvent event = new GameSettingModifierEvent();
			event.id = 135;
			event.srcid = con.getPlayer().getID();
			event.subid = 3;
			event.args = new Object[] {
				Integer.valueOf(accsIndex),
				Integer.valueOf(skillIndex),
				Integer.valueOf(techIndex),
				Integer.valueOf(damage),
				Integer.valueOf(mp),
				Integer.valueOf(vol),
			};
			synchronized(KWTManager.PAINT_LOCK){
				con.sendToServer(event);
			}
		}
	}

	class RootPanel extends Container {
		/**
		 * The layout comes from the statuseditor.kwt struct, and the sub-panels take their
		 * controls from it by name.
		 */
		KWTStruct kwtStruct;
		StatusPanel statusPanel;
		TechPanel techPanel;
		TimeControlPanel timePanel;
		ConnectionDlg connectionDlg;
		/**
		 * Events queued by connector callbacks and drained in updateFrame.
		 */
		ArrayList<AmpedEvent> events = new ArrayList<AmpedEvent>();

		public RootPanel(){
			kwtStruct = (KWTStruct) LookAndFeel.getLAF().getKWTStruct("kwtdocs/statuseditor.kwt");
			setStruct(kwtStruct);

			statusPanel = new StatusPanel((Container)findComponent("statuses"));
			techPanel = new TechPanel((Container) findComponent("tech"));
			timePanel = new TimeControlPanel((Container) findComponent("timeControl"));

			addMouseListener(this);
			addActionListener(this);
		}
		/**
		 * Skipping to frame 0 and updating once lets the connectionDlgPos marker's motion give a
		 * position, and the connection dialog is then opened there.
		 */
		protected void finishContainerData(){
			skipFrameTo(0.0f);
			super.updateFrame();

			Place pos = (Place) findComponent("connectionDlgPos")
				.getEntry().motion.getParam(0);
			connectionDlg = new ConnectionDlg(kwtStruct);
			connectionDlg.show(this, pos);
		}
		public void updateFrame(){
			// Until a connection exists, only the UI updates, which leaves the modal connection
			// dialog active.
			if(con==null){
				super.updateFrame();
				return;
			}

			try {
				// The stage updates before the queued events are handled, and the queue is cleared
				// once all of them have been dispatched.
				con.updateStage();

				for(int i=0; i<events.size(); i++){
					AmpedEvent event = (AmpedEvent) events.get(i);
					switch(event.id){
					case 55:
						con.getStagePanel().setParam(501, event);
						break;
					case 111:
						// Event 111 refreshes the edit panels only when it comes from this
						// client's own player.
						if(event.srcid == con.getPlayer().getID()){
							updateEditPanel();
						}
						break;
					}
				}
				events.clear();
			} catch(Exception e) {
				System.err.println("update err");
				e.printStackTrace();
				// Any error during the stage update ends the process after printing the trace.
				System.exit(0);
			}

			super.updateFrame();
		}

		public void addEvent(AmpedEvent e){
			events.add(e);
		}

		public void mousePressed(MouseEvent e){
			Object src = e.getSource();
			if(src instanceof Component){
				((Component) src).requestFocus();
			}
		}
		public void actionPerformed(ActionEvent e){
			// Both exit commands tell connected clients to disconnect before the process ends.
			if("exitPractice".equals(e.getActionCommand()) || "exit".equals(e.getActionCommand())){
				disconnectClients();
				System.exit(0);
			}
		}

		public void updateEditPanel(){
			if(con==null) return;
			statusPanel.setStatus(con.getUserData());
			techPanel.setTechList(con.getPlayer());
		}
		public void updateStylePanel(){
			if(con==null) return;
			statusPanel.setStatus(con.getUserData());
		}
		public void updateTechParam(){
			// Unlike the other update methods this one does not check con, because it only
			// re-reads the tech already selected.
			techPanel.updateTechParam();
		}
	}

	class StatusPanel implements ActionListener {
		TextField tfStr, tfTec, tfSpd, tfJmp, tfDef;
		FlatButton btnSetStatus;
		TextFigure tStyle;
		/**
		 * Stays -1 until setStatus runs. If the set button is pressed before that,
		 * modifyStyleStatus throws StyleIndexOutOfBounds, and the error is caught and printed as
		 * "err".
		 */
		int styleIndex = -1;

		public StatusPanel(Container statuses){
			tfStr = (TextField) statuses.findComponent("str");
			tfTec = (TextField) statuses.findComponent("tec");
			tfSpd = (TextField) statuses.findComponent("spd");
			tfJmp = (TextField) statuses.findComponent("jmp");
			tfDef = (TextField) statuses.findComponent("def");
			btnSetStatus = (FlatButton) statuses.findComponent("setStatus");
			tStyle = (TextFigure) statuses.findFigure("style");

			statuses.addActionListener(this);
		}
		/**
		 * Shows the stats of the style in the user's info, not those of an arbitrary style, and
		 * remembers its index for the set button.
		 */
		public void setStatus(UserData ud){
			styleIndex = ud.info.style;
			StyleData style = gameSetting.getStyle(styleIndex);
			tStyle.setText("No."+styleIndex+" "+style.name);
			tfStr.setText(Integer.toString(style.STR));
			tfTec.setText(Integer.toString(style.TEC));
			tfSpd.setText(Integer.toString(style.SPD));
			tfJmp.setText(Integer.toString(style.JMP));
			tfDef.setText(Integer.toString(style.DEF));
		}
		public void actionPerformed(ActionEvent e){
			Object obj = e.getSource();
			if(obj == btnSetStatus){
				// Input that is not a number throws NumberFormatException, and it is caught by the
				// same handler as the modifier's errors.
				try {
					gsModifier.modifyStyleStatus(
						styleIndex,
						Integer.parseInt(tfStr.getText()),
						Integer.parseInt(tfTec.getText()),
						Integer.parseInt(tfSpd.getText()),
						Integer.parseInt(tfJmp.getText()),
						Integer.parseInt(tfDef.getText())
					);
				} catch(Exception ex) {
					System.out.println("err");
				}
			}
		}
	}

	class TechPanel implements ActionListener, ItemListener {
		BasicScrollListPanel list;
		TextField tfDamage;
		TextField tfMP;
		TextField tfVol;
		FlatButton btnSetTech;
		StagePlayerData playerData;
		/**
		 * The entry picked in the list, or null after a reload, in which case the set button does
		 * nothing.
		 */
		StagePlayerData.Tech selectTech;

		public TechPanel(Container techCnt){
			list = (BasicScrollListPanel) techCnt.findComponent("list");
			tfDamage = (TextField) techCnt.findComponent("damage");
			tfMP     = (TextField) techCnt.findComponent("mp");
			tfVol    = (TextField) techCnt.findComponent("vol");
			btnSetTech = (FlatButton) techCnt.findComponent("setTech");

			techCnt.addActionListener(this);
			list.getListPanel().addItemListener(this);
		}

		/**
		 * List item i matches playerData.tec[i], which lets itemStateChanged index the array with
		 * the selected row directly.
		 */
		public void setTechList(PlayerModel player){
			if(player==null) return;
			playerData = (StagePlayerData) player.getStagePlayData();
			list.removeAllItems();
			for(int i=0; i<playerData.tecnum; i++){
				String itemName = playerData.tec[i].data.name;
				// Techs that come from an accessory skill get an "<accs>" prefix, and
				// actionPerformed uses the same src type check to choose which modifier to call.
				if(playerData.tec[i].src instanceof SkillData) itemName = "<accs>"+itemName;
				list.addItemAt(i, itemName);
			}
			// Rebuilding the list clears the selection and the input fields.
			setTechParam(null);
		}

		public void actionPerformed(ActionEvent e){
			Object obj = e.getSource();
			if(obj == btnSetTech){
				try {
					if(selectTech != null){
						if(selectTech.src instanceof StyleData) {
							gsModifier.modifyStyleTech(playerData.style, selectTech.data,
								Integer.parseInt(tfDamage.getText()),
								Integer.parseInt(tfMP.getText()),
								Integer.parseInt(tfVol.getText())
							);
						} else if(selectTech.src instanceof SkillData) {
							gsModifier.modifyAccsTech(playerData.accs, playerData.style, selectTech.data,
								Integer.parseInt(tfDamage.getText()),
								Integer.parseInt(tfMP.getText()),
								Integer.parseInt(tfVol.getText())
							);
						}
					}
				} catch(Exception ex) {
					System.out.println("err");
				}
			}
		}
		public void itemStateChanged(ItemEvent e){
			Object obj = e.getSource();
			if(obj == list.getListPanel()){
				int select = list.getSelectedIndex();
				// An index of -1 means no row is selected, and the current fields are left as they
				// are.
				if(select != -1){
					setTechParam(playerData.tec[select]);
				}
			}
		}

		public void setTechParam(StagePlayerData.Tech tech){
			selectTech = tech;
			if(selectTech!=null){
				tfDamage.setText(Integer.toString(selectTech.data.damage));
				tfMP.setText(Integer.toString(selectTech.data.mp));
				tfVol.setText(Integer.toString(selectTech.data.usevoltage));
			} else {
				tfDamage.setText("");
				tfMP.setText("");
				tfVol.setText("");
			}
		}
		/**
		 * Re-reads the selected tech's data after an edit event, so the fields show the values now
		 * stored.
		 */
		public void updateTechParam(){
			setTechParam(selectTech);
		}
	}

	class TimeControlPanel implements ActionListener {
		FlatButton btnSlow, btnNormal, btnStop;
		public TimeControlPanel(Container panel){
			btnSlow = (FlatButton) panel.findComponent("slow");
			btnNormal = (FlatButton) panel.findComponent("normal");
			btnStop = (FlatButton) panel.findComponent("stop");

			panel.addActionListener(this);
		}

		/**
		 * Each button sends a time scale of 0.3, 1.0 or 0.0 to the server and also applies it
		 * locally at once.
		 */
		public void actionPerformed(ActionEvent e){
			Object obj = e.getSource();
			if(obj == btnSlow){
				BasicAmpedEvent event = BasicAmpedEvent.create(
					con.getPlayer().getID(),
					137, new Float(0.3f)
				);
				con.sendToServer(event);
				processTimeScale(event);
			} else if(obj == btnNormal){
				BasicAmpedEvent event = BasicAmpedEvent.create(
					con.getPlayer().getID(),
					137, new Float(1.0f)
				);
				con.sendToServer(event);
				processTimeScale(event);
			} else if(obj == btnStop){
				BasicAmpedEvent event = BasicAmpedEvent.create(
					con.getPlayer().getID(),
					137, new Float(0.0f)
				);
				con.sendToServer(event);
				processTimeScale(event);
			}
		}
	}

	class ConnectionDlg implements ActionListener {
		Container dlg;
		TextField tfIP;
		FlatButton btnConnect;
		FlatButton btnHost;
		TextFigure message;
		public ConnectionDlg(KWTStruct struct){
			// The dialog is built from the e:connectionDlg panel in the struct's library and set
			// to modal so it blocks the editor until a connection is made.
			ContainerData cntData = (ContainerData) struct.getLibrary().getPanel("e:connectionDlg");
			dlg = cntData.createContainer(struct.getLibrary());
			dlg.setModal(true);
			dlg.addActionListener(this);

			tfIP = (TextField) dlg.findComponent("IP");
			btnConnect = (FlatButton) dlg.findComponent("connect");
			btnHost = (FlatButton) dlg.findComponent("host");
			message = (TextFigure) dlg.findFigure("message");

			// Fills in the last host that connected successfully, or localhost if none is saved.
			tfIP.setText((String)prop.get("statuseditor.hostIP", "localhost"));
			message.setText("");
		}
		public void actionPerformed(ActionEvent e){
			Object obj = e.getSource();
			if(obj == btnHost){
				// A null host makes initStage start a local server instead of connecting.
				boolean ret = initStage(null);
				if(ret){
					dlg.disappear();
				} else {
					message.setText("Initialization failed.");
				}
			} else if(obj == btnConnect){
				message.setText("Now connecting ...");
				boolean ret = initStage(tfIP.getText()+":30394");
				if(ret){
					// The address is saved only after a successful connection, so a failed attempt
					// keeps the old default.
					prop.put("statuseditor.hostIP", tfIP.getText());
					prop.save();
					dlg.disappear();
				} else {
					message.setText("Connection failed.");
				}
			}
		}
		public void show(Container parent, Place pos){
			parent.add(dlg);
			dlg.setPosition(pos.x, pos.y);
		}
	}
}
