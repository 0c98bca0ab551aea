package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ga2.client.LobbyClient;
import ga2.gfx.PlayerAvatorView;
import ga2.setting.GameSetting;

import org.junit.Test;

import raldelin.kwt.event.KeyEvent;
import raldelin.util.ResourceManager;

/**
 * The body viewer on the shipped test body and stage, then a test head typed into its head field.
 */
public class BodyViewerTest extends ToolTestBase {
	@Test
	public void putsTheFirstTestBodyAndThePickedHeadOnThePlayer() throws Exception {
		assumeStagePortFree();
		startKWT();
		LobbyClient window = new LobbyClient();
		final BodyViewer v = new BodyViewer();
		v.init();
		v.setRect(0, 0, v.getWidth(), v.getHeight());
		window.getKWTManager().setRootContainer(v);
		window.step();
		assertEquals(BodyViewer.BODYID0, v.con.getPlayer().getUserInfo().body);
		assertEquals("/testbody/mtest/mtest", GameSetting.getSetting().getBody(BodyViewer.BODYID0).texture);

		window.clickAtRest(v.headres.field);
		v.headres.field.setText("h0/mdl/head.kmd");
		v.headres.field.postEvent(new KeyEvent(401, 0, 10, (char)10));
		window.loop(new LobbyClient.Until(){ public boolean done(){ return v.con.getPlayer().getUserInfo().head == BodyViewer.HEADID0; } });
		PlayerAvatorView view = (PlayerAvatorView)v.con.getPlayer().getPlayerViewKGL().getModel();
		assertSame(ResourceManager.getResource("/testhead/h0/mdl/head.kmd").getContent(), view.getHead().getModelData(0));
	}
}
