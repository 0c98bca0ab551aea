package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.net.PartyInfo;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.NewPracticeStagePanel;
import ga2.stage.ui.PracticeStagePanel;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * In lounge 0 the party tab's training button takes the party to the practice stage; the practice
 * screen's first NPC button calls in the computer player of NPC set 0, which comes at the player
 * and hits it, and Exit returns to the lounge. With practiceextensionenabled the practice screen
 * is the other one, whose NPC button picks NPC 1 in its select window and whose set button calls it.
 */
public class PracticeTest extends LoungeTestBase {
	@Test
	public void thePartyTrainsOnThePracticeStage() throws Exception {
		enterLounge("practester");
		PartyInfo made = (PartyInfo)client.command("make_party", new Object[]{new Integer(client.getUserInfo().entryid), "practice", new Byte((byte)4)});
		client.changePartyInfo(made);
		Container practice = train(PracticeStagePanel.class);

		// the first NPC button calls in NPC 1, which hits the player
		click(Container.findNamedComponent("npc_0", practice));
		fight();
		exit(practice);

		GameSetting.getSetting().practiceextensionenabled = true;
		try {
			practice = train(NewPracticeStagePanel.class);
			// the first NPC place opens the NPC select, whose first face picks NPC 1; set calls it in
			click(Container.findNamedComponent("npc_1", practice));
			loop(new Until(){ public boolean done(){ Component w = find(NewPracticeStagePanel.NpcSelectWindow.class); return w != null && w.isVisible(); } });
			click(Container.findNamedComponent("face0", (Container)find(NewPracticeStagePanel.NpcSelectWindow.class)));
			click(Container.findNamedComponent("npc_0", practice));
			fight();
			exit(practice);
		} finally {
			GameSetting.getSetting().practiceextensionenabled = false;
		}
	}

	/**
	 * the lounge's chat log button shows the player list, whose party tab shows the party; its
	 * training button, until the practice screen of class cls is ready
	 */
	static Container train(final Class<?> cls) throws Exception {
		TopPanel top = ((LoungeStagePanel)client.getStageConnector().getStagePanel()).toppanel;
		click(top.chat.showlog);
		click(top.playerlist.tab.componentAt(3));
		click(top.playerlist.partyinfo.partytraining);
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& cls.isInstance(client.getStageConnector().getStagePanel())
				&& client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getGameState() == 2;
		} });
		return (Container)client.getStageConnector().getStagePanel();
	}

	/** NPC 1 comes in and hits the player */
	static void fight() throws Exception {
		final PlayerModel me = client.getStageConnector().getPlayer();
		final int hp = me.HP;
		loop(new Until(){ public boolean done(){ return npc(client.getStageConnector().getStage(), 1) != null && me.HP < hp; } });
	}

	/** Exit leaves the practice stage for the lounge */
	static void exit(Container practice) throws Exception {
		click(Container.findNamedComponent("exit", practice));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getGameState() == 2;
		} });
		assertEquals(0, client.getLoungeID());
	}

	static PlayerModel npc(Stage s, int id) {
		for(int i = 0; i < s.getModelNum(); i++) {
			if(s.modelAt(i) instanceof PlayerModel && ((PlayerModel)s.modelAt(i)).getNPCID() == id) return (PlayerModel)s.modelAt(i);
		}
		return null;
	}
}
