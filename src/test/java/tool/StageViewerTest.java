package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import raldelin.kwt.event.ActionEvent;

/**
 * The stage viewer on the shipped test stage, then the stage typed into its field.
 */
public class StageViewerTest extends ToolTestBase {
	@Test
	public void showsTheTestStageWithAPlayer() {
		assumeStagePortFree();
		startKWT();
		StageViewer v = new StageViewer();
		v.init();
		v.updateFrame();
		assertEquals(1, v.con.getStage().getStageData().partsnum);
		assertNotNull(v.con.getPlayer());

		v.res.setText("/teststage/train/train.mot");
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(v.res);
		v.actionPerformed(e);
		v.updateFrame();
		assertNotNull(v.con.getPlayer());
	}
}
