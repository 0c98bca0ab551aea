package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;

import org.junit.Test;

import raldelin.app.Console;

/**
 * test.AmpedStageTest on the shipped lounge stage, started without -chara.
 */
public class AmpedStageTestTest {
	@Test
	public void playsTheStageAsItsDefaultNPC() {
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
