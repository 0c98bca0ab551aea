package tool;

import static org.junit.Assert.assertEquals;

import ga2.client.LobbyClient;
import ga2.gfx.PlayerAvatorView;
import ga2.setting.GameSetting;

import org.junit.Test;

import raldelin.kwt.event.KeyEvent;
import raldelin.util.ResourceManager;

/**
 * The body viewer on the shipped test body and stage, then two test heads typed into its head field
 * one after another, each shown on the player.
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
		for(String h : new String[]{ "h0/mdl/head.kmd", "h1/mdl/head.kmd" }) {
			final Object head = ResourceManager.getContent("/testhead/"+h);
			v.headres.field.setText(h);
			v.headres.field.postEvent(new KeyEvent(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, '\n'));
			window.loop(new LobbyClient.Until(){ public boolean done(){
				return ((PlayerAvatorView)v.con.getPlayer().getPlayerViewKGL().getModel()).getHead().getModelData(0) == head; } });
		}
	}
}
