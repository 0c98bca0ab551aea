/*
 * Drives the spectator controls on a stage panel: an exit button, a re-enter button inside
 * c_viewerenter, and a viewer-count text, each found by name and each possibly absent. The
 * constructor registers the buttons' listener and help text, reads whether the current room is an
 * auto-match room, and then builds help popups through setParentStruct. actionPerformed turns an
 * exit click into an "exit" action posted to the connector's container, and a re-enter click into
 * a room re-entry request.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.ui.DuelBattlePanel;
import ga2.data.net.GameRoomInfo;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

/**
 * 観戦時にStagePanelに表示するボタンや数値を制御するクラス
 * 
 */
public class ViewerControlPanel implements ActionListener {

	StagePanel sp;
	Container viewerexit;
	Container c_viewerenter;
	Container viewerenter;
	TextFigure viewernum;
	StageConnector.Viewer con;

	/**
	 * Index 0 holds the popup for viewerenter and index 1 the one for viewerexit; the array stays
	 * null when setParentStruct returns early.
	 */
	Container[] helpcnt;
	boolean automatch;

	public ViewerControlPanel(StageConnector.Viewer c) {
		con = c;
		sp = (StagePanel) c.getStagePanel();
		c_viewerenter = (Container) Container.findNamedComponent("c_viewerenter", sp);
		if (c_viewerenter != null) viewerenter = (Container) Container.findNamedComponent("viewerenter", c_viewerenter);
		viewerexit = (Container) Container.findNamedComponent("viewerexit", sp);
		viewernum = (TextFigure) Container.findNamedFigure("viewernum", sp);
		if (viewerenter != null) viewerenter.addActionListener(this);
		if (viewerexit != null) viewerexit.addActionListener(this);
		GameSetting set = GameSetting.getSetting();
		if (viewerenter != null) viewerenter.setHelpValue(set
				.getLocalText("$topmenu.help.viewerenter"));
		if (viewerexit != null) viewerexit.setHelpValue(set
				.getLocalText("$topmenu.help.exitroom"));

		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped != null) automatch = ((GameRoomInfo) amped
				.getCurrentRoomInfo()).isAutoMatchRoom();

		// Shows frame 0 for auto-match rooms and frame 1 otherwise.
		if (c_viewerenter != null) c_viewerenter.skipFrameTo(automatch ? 0 : 1);

		setParentStruct();
	}

	public void setParentStruct() {
		// 中国語以外
		if (!GameSetting.getSetting().isLanguage("cn")) {
			if (!ClientSetting.getSetting().disp.help) {
				return;
			}
		}

		helpcnt = new Container[2];
		addHelp(viewerexit);
		// The re-enter popup is built only in rooms that are not auto-match.
		if (!automatch) {
			addHelp(viewerenter);
			setHelpVisible(true, viewerenter);
		}
		setHelpVisible(true, viewerexit);
	}

	void addHelp(Container source) {
		if (source == null) return;

		source.setSelfCreateHelp(true);
		String name = (source == viewerenter) ? "ready2" : "move";
		HelpPopup help = new HelpPopup(name, name, "", false, false);
		// 重ならないように
		Vector2D v = source.getGlobalPosition(0, 0);
		// Centres the popup horizontally on the source and places it 35 below; the "move" popup is
		// shifted 100 to the right at resolution settings 1 and 2.
		v.x -= help.bnd.w / 2 - source.bnd.w / 2;
		int x = 0;
		int reso = ClientSetting.getSetting().disp.reso;
		if (name.equals("move") && (reso == 2 || reso == 1)) {
			x += 100;
		}
		help.p.setPosition(v.x + x, v.y + 35);
		help.setMouseAccessible(false);

		if (source == viewerenter) {
			help.setBGColor(new KWTColor(217, 67, 0, 255));
			helpcnt[0] = help;
		} else {
			help.setBGColor(new KWTColor(51, 138, 0, 255));
			helpcnt[1] = help;
		}
		help.performMethod("show");
		sp.add(help);
	}

	public void setHelpVisible(boolean b, Container cnt) {
		// Returns when there is no re-enter button or when the popups were never built.
		if (viewerenter == null || helpcnt == null) return;
		int i = cnt.equals(viewerenter) ? 0 : 1;
		helpcnt[i].setVisible(b);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();

		if (src == viewerexit) {
			viewerexit.playSound(1029);
			// Waits for the blink to finish before the exit action is posted.
			viewerexit.performMethodAndWait("blink");
			ActionEvent ae = new ActionEvent(
					33024, e.getModifiers(),
					"exit");
			ae.setSource(con.getContainer());
			con.getContainer().postEvent(ae);
			DuelBattlePanel.rematchcheck_eid = 0;
		} else if (src == viewerenter) {
			GetAmped2 amped = GetAmped2.getAmped2();
			if (amped == null) return;

			GameRoomInfo gri = (GameRoomInfo) amped.getCurrentRoomInfo();

			// 再入室要求
			try {
				amped.enterGameRoomFromViewer();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setViewerNum(int n) {
		if (viewernum != null) {
			// Shows the count as plain decimal text; does nothing when the layout has no viewernum
			// figure.
			viewernum.setText(n + "");
		}
	}
}
