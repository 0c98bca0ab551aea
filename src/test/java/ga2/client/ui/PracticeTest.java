package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.net.PartyInfo;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.PracticeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.Selectable;

/**
 * In lounge 0 the party tab's training button takes the party to the practice stage; the practice
 * screen's first NPC button calls in the computer player of NPC set 0, which comes at the player
 * and hits it, and Exit returns to the lounge.
 */
public class PracticeTest extends LoungeTestBase {
	@Test
	public void thePartyTrainsOnThePracticeStage() throws Exception {
		final LoungeStagePanel lobby = enterLounge("practester");
		PartyInfo made = (PartyInfo)client.command("make_party", new Object[]{new Integer(client.getUserInfo().entryid), "practice", new Byte((byte)4)});
		client.changePartyInfo(made);

		// the chat log button shows the player list, whose party tab shows the party
		final TopPanel.ChatHandler chat = lobby.toppanel.chat;
		final TopPanel.PlayerListHandler pl = lobby.toppanel.playerlist;
		run(new Runnable(){ public void run(){
			((Selectable)chat.showlog).setSelected(true);
			chat.actionPerformed(action(chat.showlog));
			// the lounge's placeholder layout names no tabs yet (its layouts are #14's)
			if(pl.tab.getSelectedIndex() < 0) pl.tab.setItemsString("stage,friend,all,party");
			pl.tab.setSelectedIndex(3);
			pl.actionPerformed(action(pl.tab));
		} });
		final Container training = pl.partyinfo.partytraining;
		Thread press = new Thread(){ public void run(){ pl.partyinfo.actionPerformed(action(training)); } };
		press.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof PracticeStagePanel
				&& client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getGameState() == 2;
		} });
		press.join(20000);
		PracticeStagePanel practice = (PracticeStagePanel)client.getStageConnector().getStagePanel();

		// the first NPC button calls in NPC 1, which hits the player
		final PlayerModel me = client.getStageConnector().getPlayer();
		final int hp = me.HP;
		click(Container.findNamedComponent("npc_0", practice));
		loop(new Until(){ public boolean done(){ return npc(client.getStageConnector().getStage(), 1) != null && me.HP < hp; } });

		// Exit leaves the practice stage for the lounge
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
