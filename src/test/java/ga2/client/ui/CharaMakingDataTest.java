package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import ga2.data.AmpedExternalizer;
import ga2.data.AmpedStageData;
import ga2.data.EventSceneData;
import ga2.data.StageConstants;
import ga2.setting.GameSetting;
import raldelin.io.Externalizer;
import raldelin.util.ResourceManager;

/**
 * Character making as the channel entry starts it: event 0's stage, the five candidates of each
 * listed style and the screen's layout are there for CharaMakingPanel.
 */
public class CharaMakingDataTest {
	@Test
	public void eventZeroCarriesStageCandidatesAndLayout() throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		ResourceManager.addPath("resource");
		GameSetting.initSetting(new File("conf/game.conf"));
		GameSetting set = GameSetting.getSetting();
		EventSceneData ev = set.getEventScene(0);
		assertNotNull("event 0", ev);
		assertNotNull(ev.talk.getKMethod("main"));
		AmpedStageData sd = (AmpedStageData)ResourceManager.getContent(ev.stage);
		assertTrue(sd.objs.size() >= 5);
		assertNotNull(sd.scm.kclass.getKMethod("main"));
		int[] styles = { 0 };
		for (int s : styles) {
			for (int l = 0; l < 5; l++) assertNotNull(set.getNPCInfo(5000 + 10 * s + l));
		}
		assertTrue(new File("resource/kwtamped2/kwtdocs/charamake2.kwt").isFile());
		assertEquals(StageConstants.STAGEMODE_EVENTSCENE, ev.stagemode);
	}
}
