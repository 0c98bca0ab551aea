package tool;

import static org.junit.Assert.assertEquals;

import ga2.setting.GameSetting;

import org.junit.Test;

/**
 * The body viewer on the shipped test body and stage.
 */
public class BodyViewerTest extends ToolTestBase {
	@Test
	public void putsTheFirstTestBodyOnThePlayer() {
		assumeStagePortFree();
		startKWT();
		BodyViewer v = new BodyViewer();
		v.init();
		v.updateFrame();
		assertEquals(BodyViewer.BODYID0, v.con.getPlayer().getUserInfo().body);
		assertEquals("/testbody/mtest/mtest", GameSetting.getSetting().getBody(BodyViewer.BODYID0).texture);
	}
}
