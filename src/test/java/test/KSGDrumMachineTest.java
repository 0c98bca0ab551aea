package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.ksg.SoundBank;
import raldelin.io.Resource;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.Slider;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

/**
 * The drum machine on its layout: the voices listed, a key played, and the voice copied.
 */
public class KSGDrumMachineTest {
	static void startKWT() {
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
	}

	@Test
	public void playsAKeyAndCopiesTheVoice() throws Exception {
		startKWT();
		KSGDrumMachine d = new KSGDrumMachine();
		d.init();
		assertTrue(d.voicelist.getItemSize() > 0);
		assertEquals("WAV0", d.hit[0].wav.getItemAt(0));

		d.processKeyEvent(new KeyEvent(KeyEvent.KEY_PRESSED, 0, 'X', 'x'));
		assertEquals(3<<2, d.reg[62]);
		d.processKeyEvent(new KeyEvent(KeyEvent.KEY_RELEASED, 0, 'X', 'x'));
		assertEquals(0, d.reg[62]);

		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(d.copyvoice);
		d.actionPerformed(e);
		assertEquals(RaldelinUtil.getBinHex(d.getBytes(62)).replace("\\", "\\\\"),
			Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		d.mixer.stopDataLine();
	}

	/**
	 * A kit clicked in the voice list loads its voice registers, which the drum track plays.
	 */
	@Test
	public void aKitPickedInTheVoiceListLoadsItsVoiceRegisters() throws Exception {
		startKWT();
		LobbyClient window = new LobbyClient();
		final KSGDrumMachine d = new KSGDrumMachine();
		d.init();
		window.getKWTManager().setRootContainer(d);
		window.step();
		final short[] kit = Arrays.copyOf(SoundBank.drvoice[1], 62);
		assertFalse(Arrays.equals(kit, Arrays.copyOf(d.reg, 62)));

		Rect2D row = d.voicelist.getItemRect(1);
		Vector2D at = d.voicelist.getGlobalPosition(row.x+row.w/2, row.y+row.h/2);
		window.click((int)at.x, (int)at.y);
		window.loop(new LobbyClient.Until(){ public boolean done(){ return Arrays.equals(kit, Arrays.copyOf(d.reg, 62)); } });
		assertEquals(1, d.voicelist.getSelectedIndex());
		assertSame(d.reg, d.dr.reg);
		d.mixer.stopDataLine();
	}

	/**
	 * Each control writes the register the drum track reads: effect 1 at 58-59, effect 2 at 60-61,
	 * modulator n at 42+4n, a hit's tune in the low and its pan in the high byte of its second
	 * register; register 62 keeps only the key bits. The eighth key is the comma key.
	 */
	@Test
	public void controlsWriteTheRegistersTheDrumTrackReads() throws Exception {
		startKWT();
		LobbyClient window = new LobbyClient();
		final KSGDrumMachine d = new KSGDrumMachine();
		d.init();
		window.getKWTManager().setRootContainer(d);
		window.step();
		final short[] before = d.reg.clone();
		Slider[] s = { d.efx1.p3, d.efx2.p3, d.mod.d, d.hit[0].pan };
		for (int l = 0; l < s.length; l++) {
			Vector2D at = s[l].getGlobalPosition(s[l].bnd.w*3/4, s[l].bnd.h*3/4);
			window.click((int)at.x, (int)at.y);
		}
		assertEquals(d.efx1.p3.getValue(), d.reg[59] >>> 8 & 255);
		assertEquals(d.efx2.p3.getValue(), d.reg[61] >>> 8 & 255);
		assertEquals(d.mod.d.getValue(), d.reg[45] >>> 8 & 255);
		assertEquals(d.hit[0].pan.getValue(), d.reg[1] >>> 8 & 255);
		assertEquals(before[1] & 255, d.reg[1] & 255);
		assertEquals(0, d.reg[62]);

		d.processKeyEvent(new KeyEvent(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_COMMA, ','));
		assertEquals((short)(3<<14), d.reg[62]);
		d.mixer.stopDataLine();
	}
}
