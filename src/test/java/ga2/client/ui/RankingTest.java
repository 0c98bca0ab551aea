package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * The stadium's ranking menu (lounge 1, the world map's second link) opens the ranking list, which
 * shows the first page of the ranking database's total list.
 */
public class RankingTest extends LoungeTestBase {
	@Test
	public void theStadiumsRankingMenuListsTheTotalRanking() throws Exception {
		LoungeStagePanel lounge = enterLounge("rktester", 1);
		final Component menu = Container.findNamedComponent("rankingmenu", lounge);
		assertTrue(menu.isVisible());
		click(menu);
		loop(new Until(){ public boolean done(){ return find(RankingDialog.class) != null; } });
		final RankingDialog d = (RankingDialog)find(RankingDialog.class);
		final TextFigure score = (TextFigure)Container.findNamedFigure("score", (Container)Container.findNamedComponent("r0", d));
		loop(new Until(){ public boolean done(){ return score.getText().length() > 0; } });
		// the file ranking database's first page starts at 100000 points
		assertEquals("100,000", score.getText());
		click(Container.findNamedComponent("close", d));
		loop(new Until(){ public boolean done(){ return find(RankingDialog.class) == null; } });
	}
}
