package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.EventSceneData;
import ga2.data.QuestData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * In lounge 0 a click on one of the NPCs conf/game.conf places there starts its talk, which opens
 * the NPC's service: the introductions, the trade list ... The channel server is started from
 * server/server.conf on free ports with file databases in a temp folder; one player, given
 * medals, walks from NPC to NPC.
 */
public class NPCServiceTest extends LoungeTestBase {
	static LoungeStagePanel lobby;

	@BeforeClass
	public static void enter() throws Exception {
		// an existing player with game money and ten medals (event item 1)
		UserData ud = UserData.getTest("npctester");
		ud.items.setGameMoney(1000);
		ud.items.addItem(new UserItems.Item((byte)15, 1, 10));
		// a ring (accessory 1) worn, accessory 7, five stones (material 1) and a seed (material 2)
		// for crafting
		ud.items.addItem(new UserItems.Item((byte)5, 1, 1));
		ud.info.accs = 1;
		ud.items.addItem(new UserItems.Item((byte)5, 7, 1));
		ud.items.addItem(new UserItems.Item((byte)12, 1, 5));
		ud.items.addItem(new UserItems.Item((byte)12, 2, 1));
		// the ring's potential experience is full, and an open ticket (event item 86) is held
		ud.items.getItemAdditionalData().addPotentialExp(1, 2);
		ud.items.addItem(new UserItems.Item((byte)15, 86, 1));
		// two bingo medals (event item 42) for the bingo
		ud.items.addItem(new UserItems.Item((byte)15, 42, 2));
		store(ud);

		lobby = enterLounge("npctester");
		loop(new Until(){ public boolean done(){ return npc(101) != null && npc(115) != null; } });
	}

	static PlayerViewModel npc(int id) {
		AmpedModel[] am = client.getStageConnector().getStage().getNPCModels();
		for(int i = 0; i < am.length && am[i] != null; i++) {
			if(((PlayerViewModel)am[i]).getNPCID() == id) return (PlayerViewModel)am[i];
		}
		return null;
	}

	/** clicks the NPC where the lounge's stage shows it and waits for the service panel its talk opens */
	static Component talk(int id, final Class<?> cls) throws Exception {
		final PlayerViewModel pm = npc(id);
		assertNotNull(pm);
		final Container root = client.getKWTManager().getRootContainer();
		// a click that the NPC's motion let slip is made again, as a user does
		for(int tries = 0; tries < 3 && find(root, cls) == null; tries++) {
			clickModel(pm);
			for(int i = 0; i < 150 && find(root, cls) == null; i++) { client.step(); Thread.sleep(20); }
		}
		// the panel's dialog opens; a click reaches it once it stands still
		loop(new Until(){ public boolean done(){ Component c = find(root, cls); return c != null && c.isVisible() && !c.getParent().isMethodRunning(); } });
		return find(root, cls);
	}

	/** waits until the talk has ended */
	static void talkEnded() throws Exception {
		loop(new Until(){ public boolean done(){ return !lobby.isNpcTalking() && find(lobby, TalkPanel.class) == null; } });
	}

	@Test
	public void theGuideIntroducesTheTrader() throws Exception {
		final NPCIntroPanel intro = (NPCIntroPanel)talk(100, NPCIntroPanel.class);
		assertEquals("Trader", ((TextFigure)intro.findNamedFigure("name", intro)).getText());
		assertSame(intro.close, client.click(intro.close));
		talkEnded();
	}

	@Test
	public void theTraderTradesAWeaponForAMedal() throws Exception {
		final int weapons = client.getUserData().items.hasItems(7, 1);
		final int medals = client.getUserData().items.hasItems(15, 1);
		final NPCTradePanel trade = (NPCTradePanel)talk(101, NPCTradePanel.class);
		final NPCTradePanel.Item row = (NPCTradePanel.Item)find(trade.itemlist, NPCTradePanel.Item.class);
		assertNotNull(row);

		// the row, clicked right of its icons, opens the trade popup; its count starts at the most
		// the medals allow, one trade is enough; OK asks to confirm
		final Container root = client.getKWTManager().getRootContainer();
		Vector2D v = row.getGlobalPosition(row.bnd.w*3/4, row.bnd.h/2);
		client.click((int)v.x, (int)v.y);
		loop(new Until(){ public boolean done(){ Component c = find(root, NPCTradePanel.Item.TradeItemPopup.class); return c != null && c.isVisible() && !((Container)c).isMethodRunning(); } });
		final NPCTradePanel.Item.TradeItemPopup popup = (NPCTradePanel.Item.TradeItemPopup)find(root, NPCTradePanel.Item.TradeItemPopup.class);
		while(popup.numinput.val > 1) assertSame(popup.numinput.dec, client.click(popup.numinput.dec));
		assertSame(popup.ok, client.click(popup.ok));

		// yes trades on the server once the pointer moves on
		loop(new Until(){ public boolean done(){ Component c = find(root, "yes"); return c != null && !c.getParent().isMethodRunning(); } });
		final Component yes = find(root, "yes");
		assertSame(yes, client.click(yes));
		loop(new Until(){ int n; public boolean done(){
			raldelin.app.Console.getConsole().setMousePos(10+n++%2, 10);
			return client.getUserData().items.hasItems(7, 1) == weapons+1;
		} });
		assertEquals(medals-1, client.getUserData().items.hasItems(15, 1));

		loop(new Until(){ public boolean done(){ return find(root, NPCTradePanel.Item.TradeItemPopup.class) == null; } });
		assertSame(trade.cancel, client.click(trade.cancel));
		talkEnded();
	}

	@Test
	public void aQuestIsTakenFinishedAndRewarded() throws Exception {
		// the first click on the quest giver takes quest 0; the player holds the two medals it asks for
		clickModel(npc(103));
		loop(new Until(){ public boolean done(){ return client.getUserData().quest.getChallenging(0) != null; } });
		talkEnded();

		// the next talk finishes it: the reward panel shows, the server gives the money and a medal
		int gm = client.getUserData().items.getGameMoney();
		int medals = client.getUserData().items.hasItems(15, 1);
		TreasureGetPanel2 reward = (TreasureGetPanel2)talk(103, TreasureGetPanel2.class);
		client.click(find(reward, AmpedButton2.class));
		talkEnded();
		assertTrue(client.getUserData().quest.isMaster(0));
		assertEquals(gm+200, client.getUserData().items.getGameMoney());
		assertEquals(medals+1, client.getUserData().items.hasItems(15, 1));
	}

	@Test
	public void theMixerMixesASkillIntoTheAccessory() throws Exception {
		int gm = client.getUserData().items.getGameMoney();
		int stones = client.getUserData().items.hasItems(12, 1);
		// the first mix has no mix accessory (dlg/mix12) and sets talk flag 304; the second has one
		// (dlg/mix22), and the server takes accessory 7 picked there
		for(int round = 1; round <= 2; round++) {
			final MixSelectPanel mix = (MixSelectPanel)talk(104, MixSelectPanel.class);
			assertEquals(round == 2, mix.mixaccs != null);
			// the equipped ring is chosen; the first material slot's list gives a stone
			client.atRest(mix);
			if(round == 2) pick(mix.mixaccs, 5, 7);
			pick(mix.mix[0], 12, 1);
			assertEquals(mix.ok, client.click(mix.ok));

			// the server mixes; the result shows the skill the stone's power gives
			final Container root = client.getKWTManager().getRootContainer();
			loop(new Until(){ public boolean done(){ return find(root, MixResultPanel.class) != null; } });
			MixResultPanel result = (MixResultPanel)find(root, MixResultPanel.class);
			assertEquals("Skill", ((TextFigure)result.findNamedFigure("skill", result.res[0].cnt)).getText());
			client.atRest(result);
			assertEquals(result.buttonClose, client.click(result.buttonClose));
			talkEnded();
			loop(new Until(){ public boolean done(){ return find(root, MixSelectPanel.class) == null; } });

			client.updateUserData(client.command("get_mydata", new Integer(1)));
			assertEquals(12, client.getUserData().items.getItem(5, 1).getTuneUp(0));
			assertEquals(stones-round, client.getUserData().items.hasItems(12, 1));
			assertEquals(gm-10*round, client.getUserData().items.getGameMoney());
		}
		assertTrue(client.getUserData().talkflags.getFlag(304));
	}

	@Test
	public void theAlchemistTurnsASeedAndAStoneIntoABraceletOrFails() throws Exception {
		int gm = client.getUserData().items.getGameMoney();
		int stones = client.getUserData().items.hasItems(12, 1);
		final AlchemyPanel alchemy = (AlchemyPanel)talk(107, AlchemyPanel.class);
		// the core's list gives the seed; a click on the stone's icon charges the power it asks for
		client.atRest(alchemy);
		pick(alchemy.core, 12, 2);
		clickIcon(alchemy.icons, 12, 1);
		assertTrue(alchemy.ok.isEnabled());
		assertEquals(alchemy.ok, client.click(alchemy.ok));

		// the server's answer: the result dialog shows the bracelet, or the stone it fails back to
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, AlchemyPanel.ResultDialog.class) != null; } });
		AlchemyPanel.ResultDialog result = (AlchemyPanel.ResultDialog)find(root, AlchemyPanel.ResultDialog.class);
		client.atRest(result);
		assertEquals(result.close, client.click(result.close));
		talkEnded();

		client.updateUserData(client.command("get_mydata", new Integer(1)));
		UserItems items = client.getUserData().items;
		assertEquals(0, items.hasItems(12, 2));
		assertEquals(gm-20, items.getGameMoney());
		assertTrue(items.hasItems(5, 2) == 1 && items.hasItems(12, 1) == stones-1
			|| items.hasItems(5, 2) == 0 && items.hasItems(12, 1) == stones);
	}

	@Test
	public void thePotentialReaderOpensTheRingsPotential() throws Exception {
		int gm = client.getUserData().items.getGameMoney();
		final PotentialSelectPanel potential = (PotentialSelectPanel)talk(105, PotentialSelectPanel.class);
		// the worn ring is chosen; it has no potential skill yet, so open is offered
		client.atRest(potential);
		assertEquals(potential.open, client.click(potential.open));

		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, PotentialResultPanel.class) != null; } });
		PotentialResultPanel result = (PotentialResultPanel)find(root, PotentialResultPanel.class);
		client.atRest(result);
		assertEquals(result.buttonClose, client.click(result.buttonClose));
		talkEnded();

		client.updateUserData(client.command("get_mydata", new Integer(1)));
		UserItems items = client.getUserData().items;
		assertEquals(12, items.getItem(5, 1).getPotentialSkill());
		assertTrue(items.getItem(5, 1).getPotentialSkillPow() > 0);
		assertEquals(0, items.hasItems(15, 86));
		assertEquals(gm-10, items.getGameMoney());
	}

	@Test
	public void aVoteForTheRingReachesTheServer() throws Exception {
		final QuestionaryPanel poll = (QuestionaryPanel)talk(108, QuestionaryPanel.class);
		// the ring, the first choice, is clicked: no preview, yes to the vote for it
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return poll.scroll.getKWTManager() != null; } });
		// the pointer rests on the first icon once the panel has come in, which points at the ring
		final Vector2D v = new Vector2D();
		loop(new Until(){ public boolean done(){
			poll.scroll.getGlobalPosition(v.set(poll.choiceicon.iconw/2, poll.choiceicon.iconh/2));
			raldelin.app.Console.getConsole().setMousePos((int)v.x, (int)v.y);
			return client.getKWTManager().getMouseTarget() == poll.choiceicon && poll.choiceicon.getSelectedIndex() == 0;
		} });
		client.click((int)v.x, (int)v.y);
		clickNamed(root, "no");
		clickNamed(root, "yes");
		loop(new Until(){ public boolean done(){ return poll.ok.isEnabled(); } });

		// OK, yes, and the confirmation's OK send the vote; the server keeps it in talk value 138
		client.click(poll.ok);
		clickNamed(root, "yes");
		loop(new Until(){ public boolean done(){ return find(root, QuestionaryPanel.ConfirmationQuestionaryPanel.class) != null; } });
		QuestionaryPanel.ConfirmationQuestionaryPanel confirm = (QuestionaryPanel.ConfirmationQuestionaryPanel)find(root, QuestionaryPanel.ConfirmationQuestionaryPanel.class);
		client.clickAtRest(confirm.ok);
		// the pointer moves on, as a user's does: the event thread's wait for the closed dialog
		// ends at the next event
		loop(new Until(){ public boolean done(){ return find(root, QuestionaryPanel.ConfirmationQuestionaryPanel.class) == null; } });
		raldelin.app.Console.getConsole().setMousePos(1, 1);
		talkEnded();
		assertTrue(poll.isvote);
		client.updateUserData(client.command("get_mydata", new Integer(1)));
		assertEquals(1, client.getUserData().talkflags.getValue(138));
	}

	@Test
	public void theMedalTraderTradesAStoneForTwoMedals() throws Exception {
		final int medals = client.getUserData().items.hasItems(15, 1);
		final int stones = client.getUserData().items.hasItems(12, 1);
		final NPCMedalTradePanel trade = (NPCMedalTradePanel)talk(102, NPCMedalTradePanel.class);
		// the materials tab lists the stone; a click on it trades at once
		assertSame(trade.cat[2].cnt, client.click(trade.cat[2].cnt));
		assertEquals("Stone", trade.itemlist[0].name.getText());
		assertSame(trade.itemlist[0].cnt, client.click(trade.itemlist[0].cnt));
		loop(new Until(){ public boolean done(){
			return client.getUserData().items.hasItems(12, 1) == stones+1 && client.getUserData().items.hasItems(15, 1) == medals-2;
		} });

		// the list opens again for the next trade; closing it ends the talk
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ Component c = find(root, NPCMedalTradePanel.class); return c != null && c != trade; } });
		NPCMedalTradePanel again = (NPCMedalTradePanel)find(root, NPCMedalTradePanel.class);
		assertSame(again.cancel, client.click(again.cancel));
		talkEnded();
	}

	@Test
	public void theBingoHostPlaysACardForABingoMedal() throws Exception {
		// the bingo runs where medals are event item 42
		GameSetting.getSetting().new_medal = true;
		try {
			int gm = client.getUserData().items.getGameMoney();
			int weapons = client.getUserData().items.hasItems(7, 1);
			int medals = client.getUserData().items.hasItems(15, 42);
			final BingoTradePanel bingo = (BingoTradePanel)talk(106, BingoTradePanel.class);

			// the first card opens its confirm popup, whose OK plays it on the server
			final Container root = client.getKWTManager().getRootContainer();
			client.click(bingo.items[0].cnt);
			loop(new Until(){ public boolean done(){ Component c = find(root, BingoTradePanel.Item.ConfirmPopup.class); return c != null && c.isVisible() && !((Container)c).isMethodRunning(); } });
			final BingoTradePanel.Item.ConfirmPopup popup = (BingoTradePanel.Item.ConfirmPopup)find(root, BingoTradePanel.Item.ConfirmPopup.class);
			assertSame(popup.ok, client.click(popup.ok));

			// the draw shows; its balls come one by one, and when the prize's roulette stops the
			// prize panel shows what the server gave
			loop(new Until(){ public boolean done(){ Component c = find(root, BingoGamePanel.class); return c != null && c.isVisible(); } });
			final BingoGamePanel game = (BingoGamePanel)find(root, BingoGamePanel.class);
			// a click on the grail starts the draw (once the draw window takes the pointer)
			loop(new Until(){ public boolean done(){
				if(!"00".equals(game.grail.elenum.getText())) return true;
				try { client.click(game.grail.canvas); } catch(Exception e) { throw new RuntimeException(e); }
				return false;
			} });
			for(int i = 0; i < 4 && find(root, TreasureGetPanel2.class) == null; i++) {
				try {
					loop(new Until(){ public boolean done(){ return find(root, TreasureGetPanel2.class) != null; } });
				} catch(AssertionError later) {
				}
			}
			TreasureGetPanel2 prize = (TreasureGetPanel2)find(root, TreasureGetPanel2.class);
			Component ok = find(prize, AmpedButton2.class);
			assertSame(ok, client.click(ok));
			talkEnded();

			client.updateUserData(client.command("get_mydata", new Integer(1)));
			UserItems items = client.getUserData().items;
			assertEquals(medals-1, items.hasItems(15, 42));
			assertTrue(items.getGameMoney() == gm+100 || items.hasItems(7, 1) == weapons+1);
		} finally {
			GameSetting.getSetting().new_medal = false;
		}
	}

	@Test
	public void theMissionClerkGivesEpisodeOne() throws Exception {
		assertTrue(!client.getUserData().guardian.hasEpisode(1));
		clickModel(npc(109));
		loop(new Until(){ public boolean done(){ return client.getUserData().guardian.hasEpisode(1); } });
		talkEnded();
		client.updateUserData(client.command("get_mydata", new Integer(1)));
		assertTrue(client.getUserData().guardian.hasEpisode(1));
	}

	@Test
	public void theBlacksmithSetsASkillIntoTheRingForTwoStones() throws Exception {
		final int stones = client.getUserData().items.hasItems(12, 1);
		final BlacksmithSelectPanel smith = (BlacksmithSelectPanel)talk(115, BlacksmithSelectPanel.class);
		// the worn ring is chosen; the first tab lists skill 13, whose row sets it into slot 0
		final Component row = find(smith.itemlist, BlacksmithSelectPanel.ItemList.ListItem.class);
		client.atRest(smith);
		assertEquals(row, client.click(row));
		assertTrue(smith.ok.isEnabled());

		// OK shows what is set and for which materials; its OK sends the result to the server
		assertEquals(smith.ok, client.click(smith.ok));
		loop(new Until(){ public boolean done(){ Component c = find(BlacksmithSelectPanel.ConfirmPopup.class); return c != null && c.isVisible(); } });
		BlacksmithSelectPanel.ConfirmPopup confirm = (BlacksmithSelectPanel.ConfirmPopup)find(BlacksmithSelectPanel.ConfirmPopup.class);
		client.atRest(confirm);
		assertEquals(confirm.ok, client.click(confirm.ok));
		talkEnded();

		client.updateUserData(client.command("get_mydata", new Integer(1)));
		assertEquals(13, client.getUserData().items.getItem(5, 1).getTuneUp(0));
		assertEquals(stones-2, client.getUserData().items.hasItems(12, 1));
	}

	@Test
	public void aQuestIsBoughtFinishedAndRewarded() throws Exception {
		int gm = client.getUserData().items.getGameMoney();
		// the quest shop asks quest or episode; quest lists quest 1 for 50 game money
		final QuestBuySelectPanel select = (QuestBuySelectPanel)talk(112, QuestBuySelectPanel.class);
		client.click(select.quest);
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, QuestBuyPanel.class) != null; } });

		// the row asks to confirm; yes buys it on the server, which gives the quest for the money
		QuestBuyPanel shop = (QuestBuyPanel)find(root, QuestBuyPanel.class);
		assertEquals(shop.questlist.componentAt(0), client.click(shop.questlist.componentAt(0)));
		clickNamed(root, "yes");
		talkEnded();
		assertTrue(client.getUserData().quest.getChallenging(1) != null);
		assertEquals(gm-50, client.getUserData().items.getGameMoney());

		// a medal is held, so the next talk finishes it: the reward panel shows the 100 game money
		TreasureGetPanel2 reward = (TreasureGetPanel2)talk(112, TreasureGetPanel2.class);
		client.click(find(reward, AmpedButton2.class));
		talkEnded();
		assertTrue(client.getUserData().quest.isMaster(1));
		assertEquals(gm+50, client.getUserData().items.getGameMoney());
	}

	@Test
	public void aQuestsEventRowsLeaveTheEventsPresentAsItIs() throws Exception {
		// two event rows of a quest give event 0's first present, two medals (event item 1)
		EventSceneData e = GameSetting.getSetting().getEventScene(0);
		Object[] present = e.present;
		UserItems.Item medals = new UserItems.Item((byte)15, 1, 2);
		e.present = new Object[]{ new UserItems.Item[]{ medals } };
		try {
			QuestData q = new QuestData();
			q.arg = new int[][]{ { 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } };
			QuestBuyPanel shop = new QuestBuyPanel();
			// the prize shows four medals each time the row is hovered
			assertEquals(4, shop.getEventItem(q, null)[0].num);
			assertEquals(4, shop.getEventItem(q, null)[0].num);
			assertEquals(2, medals.num);
		} finally {
			e.present = present;
		}
	}

	@Test
	public void theDiceDealerRollsAndAMoneySpacePays() throws Exception {
		int gm = client.getUserData().items.getGameMoney();
		final DiceGameDialog dice = (DiceGameDialog)talk(113, DiceGameDialog.class);
		// a click on the dealer, found on the board's 700x700 canvas once the board shows it, rolls
		// the die
		final int[] at = new int[2];
		loop(new Until(){ public boolean done(){
			for(int i = 0; i < 4900; i++) {
				at[0] = i%70*10;
				at[1] = i/70*10;
				if(dice.findModel(at[0], at[1]) == dice.npc) return true;
			}
			return false;
		} });
		Vector2D v = dice.getGlobalPosition(at[0], at[1]);
		client.click((int)v.x, (int)v.y);

		// every space past the start pays 100 game money, which the server gives at the talk's end
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, TreasureGetPanel2.class) != null; } });
		TreasureGetPanel2 prize = (TreasureGetPanel2)find(root, TreasureGetPanel2.class);
		client.click(find(prize, AmpedButton2.class));
		talkEnded();
		loop(new Until(){ public boolean done(){ return find(root, DiceGameDialog.class) == null; } });
		client.updateUserData(client.command("get_mydata", new Integer(1)));
		assertEquals(gm+100, client.getUserData().items.getGameMoney());
	}

	/** clicks the button until its item list shows (a panel still settling may miss a click), then the item's icon there */
	static void pick(Component button, int kind, int id) throws Exception {
		final long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(!(find(ItemListPopup.class) != null && find(ItemListPopup.class).isVisible())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.click(button);
			for(int i = 0; i < 20 && find(ItemListPopup.class) == null; i++) { client.step(); Thread.sleep(10); }
		}
		final ItemListPopup popup = (ItemListPopup)find(ItemListPopup.class);
		client.atRest(popup);
		clickIcon(popup.board, kind, id);
		loop(new Until(){ public boolean done(){ return popup.getParent() == null; } });
	}

	/** a click in the middle of the item's icon on the board */
	static void clickIcon(ItemIconBoard2 board, int kind, int id) throws Exception {
		int i = 0;
		while(board.itemAt(i) == null || board.itemAt(i).kind != kind || board.itemAt(i).id != id) i++;
		for(int y = 0; y < board.bnd.h; y += 4) for(int x = 0; x < board.bnd.w; x += 4) {
			if(board.getSelectedIndex(x, y) == i && board.getSelectedIndex(x-18, y-18) == i) {
				Vector2D v = board.getGlobalPosition(x, y);
				client.click((int)v.x, (int)v.y);
				return;
			}
		}
	}

	static Component find(Container c, String name) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.componentAt(i);
			if(o != null && o.getEntry() != null && name.equals(o.getEntry().getName()) && o.isVisible()) return o;
			if(o instanceof Container) {
				Component f = find((Container)o, name);
				if(f != null) return f;
			}
		}
		return null;
	}

	/**
	 * A user's click on a model of the lounge where the stage shows it; one the panels or the NPCs
	 * before it hide is first walked up to, with a click on the free floor in front of it.
	 */
	static void clickModel(AmpedModel m) throws Exception {
		raldelin.geom.Vector3D p = pointAt(m);
		client.click((int)p.x, (int)p.y);
	}

	/** the pointer is brought over the model as clickModel does, and where it is returned */
	static raldelin.geom.Vector3D pointAt(AmpedModel m) throws Exception {
		// the controls come back once a talk has ended
		loop(new Until(){ public boolean done(){ return ((ga2.stage.ui.StagePanel)client.getStageConnector().getStagePanel()).enableEnterSelect(); } });
		raldelin.geom.Vector3D p = new raldelin.geom.Vector3D();
		for(int walk = 0; walk < 6; walk++) {
			// the camera comes to rest behind the player
			for(int still = 0; still < 25;) {
				p.set(client.getStageConnector().getCamera().eye);
				client.step();
				Thread.sleep(20);
				still = p.equals(client.getStageConnector().getCamera().eye) ? still+1 : 0;
			}
			// over its figure, or beside the NPCs that stand in front of it
			for(float h = .3f; h < 1.8f; h += .2f) for(int k = 0; k < 9; k++) {
				client.getStageConnector().getStageCanvas().project(m, p.set(0, h, 0)).x += (k%2 == 1 ? 1 : -1)*(k+1)/2*10;
				if(pointsAt(p, m)) return p;
			}
			// beside the model and before it, where the NPC columns leave the floor free
			boolean walked = false;
			for(int i = 0; i < 6 && !walked; i++) walked = walkTo(new raldelin.geom.Vector3D(m.pos.x+(i%2 == 0 ? 1 : -1)*(i < 2 ? 1 : 1.5f), 0, m.pos.z-1.5f-i/2*.75f));
			// or towards it along the floor before the rows, as far as the panels leave it in sight
			final AmpedModel pl = client.getStageConnector().getPlayer();
			for(float d = 4; d > 0 && !walked; d -= .25f) walked = walkTo(new raldelin.geom.Vector3D(pl.pos.x+Math.signum(m.pos.x-pl.pos.x)*Math.min(d, Math.abs(m.pos.x-pl.pos.x)), 0, Math.min(pl.pos.z, 1)));
		}
		throw new AssertionError("the model is nowhere to click");
	}

	/** a click on the floor at to, if the pointer reaches the floor there, and the player's walk there, or until an NPC stops it */
	static boolean walkTo(raldelin.geom.Vector3D to) throws Exception {
		final AmpedModel pl = client.getStageConnector().getPlayer();
		raldelin.geom.Vector3D p = new raldelin.geom.Vector3D();
		if(!pointsAt(client.getStageConnector().getStageCanvas().project(pl, p.set(to).sub(pl.pos)), null)) return false;
		client.click((int)p.x, (int)p.y);
		for(float x = Float.NaN, z = x; Math.abs(pl.pos.x-to.x)+Math.abs(pl.pos.z-to.z) > .5f && (x != pl.pos.x || z != pl.pos.z);) {
			x = pl.pos.x;
			z = pl.pos.z;
			for(int j = 0; j < 10; j++) { client.step(); Thread.sleep(20); }
		}
		return true;
	}

	/** whether the pointer at p is over model m on the stage (the floor, for null) */
	static boolean pointsAt(raldelin.geom.Vector3D p, AmpedModel m) throws Exception {
		raldelin.app.Console.getConsole().setMousePos((int)p.x, (int)p.y);
		for(int i = 0; i < 3; i++) { client.step(); Thread.sleep(20); }
		return client.getKWTManager().getMouseTarget() == client.getStageConnector().getStageCanvas()
			&& ((ga2.stage.PlayerController)client.getStageConnector().getController()).mousemodel == m;
	}

	/** clicks the named button of the popup that comes up */
	static void clickNamed(final Container root, final String button) throws Exception {
		loop(new Until(){ public boolean done(){ return find(root, button) != null; } });
		final Component b = find(root, button);
		client.clickAtRest(b);
		loop(new Until(){ public boolean done(){ return find(root, button) != b; } });
	}
}
