package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Container;
import raldelin.kwt.KWTInfo;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Window;

public class AmpedRootPanelTest {

	@BeforeClass
	public static void initKWT() {
		Console.getConsole();
		KWTInfo info = new KWTInfo();
		info.font("gothic").set("gothic", 12, 0, 256, 0);
		KWTManager.initKWT(info);
	}

	@Test
	public void scenesSwapThroughLayersAndWindowsStayAbove() {
		AmpedRootPanel root = new AmpedRootPanel();
		assertEquals(800f, root.bnd.w, 0);
		assertTrue(root.layerAt(7).getComponent() instanceof AcceptMenuPanel);

		Container title = new Container();
		Container lounge = new Container();
		root.exchangePanel(title, 1);
		root.exchangePanel(lounge, 1);
		assertSame(lounge, root.layerAt(1).getComponent());
		assertSame("the old scene stays below while the new one loads", title, root.layerAt(0).getComponent());
		root.removePanel(0);
		assertNull(root.layerAt(0).getComponent());

		// windows go above the layers
		Window w = new Window();
		root.add(w);
		assertNull(root.layerAt(0).getComponent());
		assertSame(w, root.componentAt(root.getComponentCount()-1));

		root.initPanel();
		assertNull(root.layerAt(1).getComponent());
		assertTrue(root.layerAt(7).getComponent() instanceof AcceptMenuPanel);
		for(int l = 0; l < root.getComponentCount(); l++) {
			assertTrue(!(root.componentAt(l) instanceof Window));
		}
	}
}
