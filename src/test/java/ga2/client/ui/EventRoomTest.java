package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ga2.stage.StageConnector;
import ga2.stage.ui.EventBattleStagePanel;

import org.junit.Test;

/**
 * The world map's event room link (conf/game.conf's link 6) opens its event, event 3's battle
 * against computer player NPC 1, with the player on the event's stage.
 */
public class EventRoomTest extends LoungeTestBase {
	@Test
	public void theEventRoomLinkOpensItsEventBattle() throws Exception {
		final WorldMapScene map = worldMap("evtester");
		WorldMapScene.Link room = map.link[6];
		assertEquals("eventroom", room.wl.linkname);
		assertSame(room.cnt, client.click(room.cnt));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() instanceof StageConnector.EventScene
				&& client.getStageConnector().getStagePanel() instanceof EventBattleStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		assertEquals(3, ((StageConnector.EventScene)client.getStageConnector()).getEventID());
	}
}
