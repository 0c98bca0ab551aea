package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.client.LookAndFeel;
import ga2.data.UserData;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * The lounge's present button opens the present shop on its top page, whose free layout at the
 * client's default screen, 1024x768, is panel/presentshop_top_xga.
 */
public class ShopPresentPanelTest extends LoungeTestBase {
	@Test
	public void theTopPageOpensAt1024x768() throws Exception {
		// the screen size the client starts with (its settings' default)
		LookAndFeel.getLAF().initLookAndFeel("kwtamped2", 1);
		try {
			store(UserData.getTest("presentshoptester"));
			final LoungeStagePanel lobby = enterLounge("presentshoptester");
			click(Container.findNamedComponent("presentmenu", lobby));
			loop(new Until(){ public boolean done(){ return find(lobby, ShopPresentPanel.class) != null; } });
			final ShopPresentPanel panel = (ShopPresentPanel)find(lobby, ShopPresentPanel.class);
			// the page's layout stands in its place
			assertEquals(1, ((Container)Container.findNamedComponent("freelayout", panel)).getComponentCount());
			click(panel.menu_close);
			loop(new Until(){ public boolean done(){ return !panel.isVisible(); } });
		} finally {
			LookAndFeel.getLAF().initLookAndFeel("kwtamped2", 0);
		}
	}
}
