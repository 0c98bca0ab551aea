package tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import raldelin.io.Resource;
import raldelin.kwt.event.ItemEvent;

/**
 * The localizing tool on the look's localized folder: its first image picked.
 */
public class ImageLocalizingToolTest extends ToolTestBase {
	@Test
	public void listsAndShowsTheLocalizedImages() {
		startKWT();
		ImageLocalizingTool t = new ImageLocalizingTool();
		t.init();
		assertEquals("guard_sa.agi", ((Resource)t.filelist.getItemAt(0)).getName());
		t.filelist.setSelectedIndex(0);
		t.itemStateChanged(new ItemEvent(t.filelist, ItemEvent.ITEM_STATE_CHANGED, t.filelist.getItemAt(0), ItemEvent.SELECTED));
		assertEquals("guard_sa.agi", t.orgcanvas.res.getName());
	}
}
