package ga2.client;

import ga2.client.ui.AmpedRootPanel;
import ga2.data.UserData;
import ga2.laf.amped2.ShutterManager;

import raldelin.app.Console;
import raldelin.kwt.KWTManager;
import raldelin.net.ConnectionEngine;
import raldelin.util.ThreadPool;

/**
 * MAIN as appmain leaves it before its first scene (KWT, layouts, root panel, engines, pool),
 * without the window loop. The scenes reach it through the static getter.
 */
public class LoggedOutClient extends GetAmped2 {
	public LoggedOutClient() {
		ga2_2 = this;
		userdata = UserData.getEmpty();
		cons = Console.getConsole();
		pool = new ThreadPool("test", 4);
		tcpconengine = new ConnectionEngine("test.TCP");
		kwt = new KWTManager();
		root = new AmpedRootPanel();
		kwt.setRootContainer(root);
		ShutterManager.getManager().setKWTManager(kwt);
	}
}
