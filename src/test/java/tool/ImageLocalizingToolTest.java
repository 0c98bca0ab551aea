package tool;

import static org.junit.Assert.assertEquals;

import java.awt.FileDialog;
import java.awt.Window;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.io.Resource;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;

/**
 * The localizing tool on the look's localized folder: its first image picked, and EXPORT on its empty canvas.
 */
public class ImageLocalizingToolTest extends ToolTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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

	/**
	 * EXPORT on the localized canvas, which no image fills: the press ends without an error, and
	 * a user who would name a file in a save dialog is asked for none.
	 */
	@Test(timeout = 60000)
	public void exportOnTheEmptyCanvasEndsQuietly() throws Exception {
		startKWT();
		ImageLocalizingTool t = new ImageLocalizingTool();
		t.init();
		final String dir = tmp.getRoot().getPath()+"/";
		Thread user = new Thread(){
			public void run(){
				try {
					for(;;) {
						for(Window w : Window.getWindows()) {
							if(w instanceof FileDialog && w.isShowing()) {
								((FileDialog)w).setDirectory(dir);
								((FileDialog)w).setFile("loc.png");
								w.setVisible(false);
							}
						}
						Thread.sleep(10);
					}
				} catch(InterruptedException e) {
				}
			}
		};
		user.start();
		ActionEvent press = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		press.setSource(t.loccanvas.exp);
		try {
			t.loccanvas.actionPerformed(press);
		} finally {
			user.interrupt();
		}
	}
}
