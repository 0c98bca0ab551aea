package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import ga2.client.GetAmped2;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.io.Resource;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

/**
 * The drum machine on its layout: the voices listed, a key played, and the voice copied.
 */
public class KSGDrumMachineTest {
	@Test
	public void playsAKeyAndCopiesTheVoice() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		// the tools' library, as tool.KWTApp adds it
		Resource r = ResourceManager.getRoot().getResource("kwttool");
		r.setUserData(98, "");
		((ResourceLibrary)KWTManager.getBaseLibrary()).addResource(r);
		((ResourceLibrary)KWTManager.getBaseLibrary()).refresh();
		KSGDrumMachine d = new KSGDrumMachine();
		d.init();
		assertTrue(d.voicelist.getItemSize() > 0);
		assertEquals("WAV0", d.hit[0].wav.getItemAt(0));

		d.processKeyEvent(new KeyEvent(401, 0, 'X', 'x'));
		assertEquals(3<<2, d.reg[62]);
		d.processKeyEvent(new KeyEvent(402, 0, 'X', 'x'));
		assertEquals(0, d.reg[62]);

		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(d.copyvoice);
		d.actionPerformed(e);
		assertEquals(RaldelinUtil.getBinHex(d.getBytes(62)).replace("\\", "\\\\"),
			Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		d.mixer.stopDataLine();
	}
}
