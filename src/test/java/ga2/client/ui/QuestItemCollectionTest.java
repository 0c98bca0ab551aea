package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.server.data.ServerSetting;
import ga2.server.db.LocalMariaDB;
import ga2.server.db.UserDatabaseMySQL;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.ui.LoungeStagePanel;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.util.RaldelinUtil;

/**
 * NPC 114's item collection on the channel server started from server/server_mysql.conf, whose
 * user database keeps the players' total: the first talk takes quest 2, the next one takes two
 * stones in the collection list (dlg/questitemlist2), and once the total reaches the target a
 * talk finishes the quest for its reward; the quest ranking (dlg/questranking2) then shows the
 * quest's event, its total and the player's place. Skipped when no MariaDB with server/mysql's schema
 * answers.
 */
public class QuestItemCollectionTest extends LoungeTestBase {
	@BeforeClass
	public static void start() throws Exception {
		conf = "server/server_mysql.conf";
		LocalMariaDB.connect().close();
		LoungeTestBase.start();
	}

	@Test
	public void stonesCollectedByAllFinishTheQuest() throws Exception {
		Connection db = LocalMariaDB.connect();
		String id = "collect" + Long.toString(System.nanoTime() % 1000000000L, 36);
		int uid = RaldelinUtil.getNameHash(id);
		try {
			// an account with two stones (material 1), made in the MySQL user database
			UserData ud = UserData.getTest(id);
			ud.password = "";
			ud.items.addItem(new UserItems.Item((byte)12, 1, 2));
			ServerSetting sset = LocalMariaDB.serverSetting();
			new UserDatabaseMySQL(sset, sset.userdb[0], null, false).newUserData(ud, -1);
			// quest event 0 started on 2000/01/01: its total is kept under quest 2's key of that day
			PreparedStatement start = db.prepareStatement("INSERT into collaboquesttotal (questkey,questid,num) values (2000101,2,0)");
			start.executeUpdate();
			final LoungeStagePanel lobby = enterLounge(id);
			loop(new Until(){ public boolean done(){ return npc(114) != null; } });
			int gm = client.getUserData().items.getGameMoney();

			// the first talk takes the quest
			NPCServiceTest.clickModel(npc(114));
			loop(new Until(){ public boolean done(){ return client.getUserData().quest.getChallenging(2) != null; } });
			loop(new Until(){ public boolean done(){ return !lobby.isNpcTalking(); } });

			// the next opens the collection list; a click on the stone row's icon opens the count popup
			NPCServiceTest.clickModel(npc(114));
			loop(new Until(){ public boolean done(){ return find(QuestItemCollectionPanel.class) != null; } });
			QuestItemCollectionPanel.Item row = null;
			for(int i = 0; i < QuestItemCollectionPanel.itemlist.getComponentCount(); i++)
				if(QuestItemCollectionPanel.itemlist.componentAt(i) instanceof QuestItemCollectionPanel.Item)
					row = (QuestItemCollectionPanel.Item)QuestItemCollectionPanel.itemlist.componentAt(i);
			client.clickAtRest(row.icon);
			loop(new Until(){ public boolean done(){ return find(QuestItemCollectionPanel.ItemGiveNumPanel.class) != null; } });
			final QuestItemCollectionPanel.ItemGiveNumPanel give = (QuestItemCollectionPanel.ItemGiveNumPanel)find(QuestItemCollectionPanel.ItemGiveNumPanel.class);
			client.clickAtRest(give.num.inc);
			loop(new Until(){ public boolean done(){ return give.num.val == 2; } });
			client.clickAtRest(give.ok);
			loop(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(12, 1) == 0; } });
			final QuestItemCollectionPanel list = (QuestItemCollectionPanel)find(QuestItemCollectionPanel.class);
			client.clickAtRest(list.close);
			loop(new Until(){ public boolean done(){ return !lobby.isNpcTalking(); } });

			// the players' total is two: the next talk finishes the quest and shows its reward
			NPCServiceTest.clickModel(npc(114));
			loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) != null; } });
			TreasureGetPanel2 reward = (TreasureGetPanel2)find(TreasureGetPanel2.class);
			client.clickAtRest(find(reward, AmpedButton2.class));
			loop(new Until(){ public boolean done(){ return client.getUserData().quest.isMaster(2); } });
			assertEquals(gm+100, client.getUserData().items.getGameMoney());

			// a click on the quest board (a questevent0 item) opens the quest ranking: the event, whose
			// row lists its quest with the players' two stones, whose row the server's ranking with
			// the player's two
			NPCServiceTest.clickModel(board());
			loop(new Until(){ public boolean done(){ return find(QuestRankingDialog.class) != null; } });
			final QuestRankingDialog events = (QuestRankingDialog)find(QuestRankingDialog.class);
			client.clickAtRest(events.eventlist.componentAt(0));
			loop(new Until(){ public boolean done(){ return find(QuestRankingDialog.QuestListPanel.class) != null; } });
			final QuestRankingDialog.Item quest = (QuestRankingDialog.Item)events.qlp.questlist.componentAt(1);
			assertEquals("2", quest.totalNum.getText());
			client.clickAtRest(quest);
			loop(new Until(){ public boolean done(){ return find(QuestRankingDialog.RankingDialog.class) != null; } });
			final QuestRankingDialog.RankingDialog rank = (QuestRankingDialog.RankingDialog)find(QuestRankingDialog.RankingDialog.class);
			assertEquals("2", rank.item[0].score.getText());
			client.clickAtRest(rank.close);
			loop(new Until(){ public boolean done(){ return find(QuestRankingDialog.RankingDialog.class) == null; } });
			client.clickAtRest(events.qlp.close);
			loop(new Until(){ public boolean done(){ return find(QuestRankingDialog.QuestListPanel.class) == null; } });
			client.clickAtRest(events.close);
			loop(new Until(){ public boolean done(){ return find(QuestRankingDialog.class) == null; } });
		} finally {
			PreparedStatement p = db.prepareStatement("DELETE from collaboquesttotal where questkey=2000101");
			p.executeUpdate();
			p = db.prepareStatement("DELETE from collaboquestranking where questkey=2000101");
			p.executeUpdate();
			LocalMariaDB.deleteUser(db, uid);
			db.close();
		}
	}

	static PlayerViewModel npc(int id) {
		AmpedModel[] am = client.getStageConnector().getStage().getNPCModels();
		for(int i = 0; i < am.length && am[i] != null; i++) {
			if(((PlayerViewModel)am[i]).getNPCID() == id) return (PlayerViewModel)am[i];
		}
		return null;
	}

	/** the quest board, the stage item whose click opens the quest ranking */
	static AmpedModel board() {
		for(int i = 0; i < client.getStageConnector().getStage().getModelNum(); i++) {
			AmpedModel m = client.getStageConnector().getStage().modelAt(i);
			if("questevent0".equals(m.getParam("clickevent"))) return m;
		}
		return null;
	}
}
