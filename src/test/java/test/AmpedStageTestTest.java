package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;

import java.net.DatagramSocket;

import org.junit.Assume;
import org.junit.Test;

import raldelin.app.Console;

/**
 * test.AmpedStageTest on the shipped lounge stage, started without -chara.
 */
public class AmpedStageTestTest {
	@Test
	public void playsTheStageAsItsDefaultNPC() throws Exception {
		// its local stage server binds the stage servers' fixed UDP port, and ends the process
		// when it is taken
		try {
			new DatagramSocket(30394).close();
		} catch(Exception e) {
			Assume.assumeNoException(e);
		}
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		AmpedStageTest t = new AmpedStageTest();
		assertTrue(t.arguments(new String[]{"-stage", "stage/lounge0/lounge0.sd2"}));
		t.init();
		t.con.updateStage();
		assertEquals("$npc.23.name", t.con.getPlayer().getUserInfo().name);
	}
}
