package ga2.data;

import static org.junit.Assert.*;

import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.ai.CtrManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

import raldelin.io.Externalizer;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.util.ResourceManager;

public class ConductDefineTest {
	@Test
	public void anHPAboveCheckStaysOneThroughTheSettingFile() throws Exception {
		// packed as bin/gs.kxr packs it, then read back
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ExternalizerOutputStream eos = new ExternalizerOutputStream(baos, false);
		eos.writeObject(new ConductDefine().checkHP(0.5f, true));
		eos.close();
		ConductDefine.Condition c = (ConductDefine.Condition)new ExternalizerInputStream(new ByteArrayInputStream(baos.toByteArray()), false).readObject();

		// an NPC of 100 HP at full health (1000) is above half
		PlayerModel npc = npc();
		CtrManager ai = new CtrManager(npc);
		ai.npcInfo = new NPCInfo();
		ai.npcInfo.HP = 100;
		npc.HP = 1000;
		assertTrue(c.check(ai));
	}

	@Test
	public void aNotAttackTargetCheckWithoutTargetIsFalse() throws Exception {
		// an NPC that has picked no target yet
		assertFalse(new ConductDefine().checkNotAttackTarget().check(new CtrManager(npc())));
	}

	/** NPC 1 of conf/game.conf, as a stage sets it up */
	static PlayerModel npc() throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		ResourceManager.addPath("resource");
		GameSetting.initSetting(new File("conf/game.conf"));
		PlayerModel npc = new PlayerModel(0);
		npc.setUserInfo(GameSetting.getSetting().getNPCInfo(1), null, false, true);
		return npc;
	}
}
