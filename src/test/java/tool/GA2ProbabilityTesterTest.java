package tool;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;

import org.junit.Test;

import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;

/**
 * The probability tester's tournament reward simulation, run once over the tournaments of
 * conf/game.conf.
 */
public class GA2ProbabilityTesterTest extends ToolTestBase {
	@Test
	public void writesTheRewardsOfEachTournamentStage() throws Exception {
		startKWT();
		GA2ProbabilityTester t = new GA2ProbabilityTester(){{
			kwtmanager = new KWTManager();
		}};
		t.init();
		t.createRoot();
		File dir = new File("PTestRes");
		boolean haddir = dir.exists();
		File out = new File(dir, "$tour.0.name_$tour.0.stage.0.csv");
		try {
			ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
			e.setSource(t.rootPanel.tourRewardBtn);
			t.rootPanel.actionPerformed(e);
			Scanner sc = new Scanner(new FileInputStream(out), "UTF-8");
			assertTrue(sc.nextLine().startsWith("Score : "));
			sc.close();
		} finally {
			out.delete();
			if(!haddir){
				File[] l = dir.listFiles();
				if(l != null) for(File f : l) f.delete();
				dir.delete();
			}
		}
	}
}
