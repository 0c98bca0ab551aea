package tool;

import ga2.client.GetAmped2;

import java.net.DatagramSocket;

import org.junit.Assume;

import raldelin.app.Console;
import raldelin.io.Resource;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ResourceLibrary;
import raldelin.util.ResourceManager;

/**
 * The start tool.KWTApp gives a tool before its init: the repository's settings and looks, and
 * the tools' library.
 */
class ToolTestBase {
	/**
	 * The viewers' stage server runner binds the stage servers' fixed UDP port 30394 and ends the
	 * process when it is taken.
	 */
	static void assumeStagePortFree() {
		try {
			new DatagramSocket(30394).close();
		} catch(Exception e) {
			Assume.assumeNoException(e);
		}
	}

	static void startKWT() {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		KWTApp.res = ResourceManager.getRoot();
		Resource r = KWTApp.res.getResource("kwttool");
		r.setUserData(98, "");
		((ResourceLibrary)KWTManager.getBaseLibrary()).addResource(r);
		((ResourceLibrary)KWTManager.getBaseLibrary()).refresh();
	}
}
