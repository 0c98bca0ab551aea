package test;

import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.stage.ui.CaptureTool;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;

/**
 * test.AmpedStageTest -capture: the capture tool (capturetool) over the practice stage; its
 * screenshot button writes the shot's images into ScreenShots/.
 */
public class AmpedStageTestCaptureTest {
	@Test
	public void theScreenshotButtonWritesTheShot() throws Exception {
		// its local stage server binds the stage servers' fixed UDP port
		try {
			new DatagramSocket(30394).close();
		} catch(Exception e) {
			Assume.assumeNoException(e);
		}
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		final AmpedStageTest t = new AmpedStageTest();
		assertTrue(t.arguments(new String[]{"-capture", "-stage", "stage/lounge0/lounge0.sd2"}));
		KWTManager m = new KWTManager();
		m.setCanvasSize(t.getWidth(), t.getHeight());
		t.init();
		t.setRect(0, 0, t.getWidth(), t.getHeight());
		m.setRootContainer(t);
		final CaptureTool tool = (CaptureTool)find(t, CaptureTool.class);

		File dir = new File("ScreenShots");
		List<String> before = dir.isDirectory() ? Arrays.asList(dir.list()) : new ArrayList<String>();
		final ActionEvent press = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		press.setSource(Container.findNamedComponent("ss", tool));
		// the shot is taken while the window loop draws the stage
		Thread shot = new Thread(){ public void run(){ tool.actionPerformed(press); } };
		shot.start();
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(shot.isAlive()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			m.process();
			Thread.sleep(10);
		}
		List<String> made = new ArrayList<String>(Arrays.asList(dir.list()));
		made.removeAll(before);
		for(String f : made) new File(dir, f).delete();
		if(before.isEmpty()) dir.delete();
		assertTrue(made.toString(), made.size() == 3);
	}

	static Component find(Container c, Class<?> cls) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.componentAt(i);
			if(cls.isInstance(o)) return o;
			if(o instanceof Container) {
				Component f = find((Container)o, cls);
				if(f != null) return f;
			}
		}
		return null;
	}
}
