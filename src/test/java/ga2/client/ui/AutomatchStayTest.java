package ga2.client.ui;

import static org.junit.Assert.assertFalse;

import ga2.client.LobbyClient;
import ga2.data.net.GameRoomInfo;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.task.TournamentTaskChain;
import ga2.stage.ui.GameSetPanel;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.TextFigure;

/**
 * The automatch of AutomatchTest, where the client stays on the round's results and clicks nothing
 * while the other two go back to the stadium. The room sends the client to the stadium too, with
 * the move-lobby popup, and starts no second round.
 */
public class AutomatchStayTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		AutomatchTest.start();
	}

	@AfterClass
	public static void logoutThird() throws Exception {
		AutomatchTest.logoutThird();
	}

	@Test
	public void aPlayerWhoStaysOnTheResultsIsSentToTheStadium() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		GameRoomInfo room = AutomatchTest.enterAndGoIn();
		final StageServer ss = stageServer(room);
		final StageConnector roomcon = client.getStageConnector();
		loop(new Until(){ public boolean done(){ AutomatchTest.third.step(); return find(roomcon.getStagePanel(), GameSetPanel.class) != null; } });

		// the other two click through their result pages, whose end takes them to the stadium (in
		// one process the pages' end reaches the first client)
		goHome(other);
		goHome(AutomatchTest.third);
		final String text = GameSetting.getSetting().getLocalText("$automatch.confirm.movelobby");
		loop(new Until(){ boolean over; public boolean done(){
			AutomatchTest.third.step();
			over |= ss.getTask() instanceof TournamentTaskChain.TournamentMatchingTask;
			assertFalse("a second round started", over && ss.getTask() instanceof TournamentTaskChain.TournamentStageTask);
			if(client.getStageConnector() == null || !(client.getStageConnector().getStagePanel() instanceof LoungeStagePanel)) return false;
			Component p = LoungeTestBase.exact(root, PopupWindow.class);
			return p != null && p.isVisible() && text.equals(((TextFigure)Container.findNamedFigure("text", (Container)p)).getText());
		} });
	}

	/** c leaves the room for its home lounge as the last result page's next does */
	static void goHome(final LobbyClient c) {
		new Thread(){ public void run(){
			try {
				c.connectHomeLounge(true);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		} }.start();
	}
}
