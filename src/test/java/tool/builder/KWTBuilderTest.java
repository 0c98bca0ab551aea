package tool.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.font.BufferedFont;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerAccessorForBuilder;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTInfo;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.ResourceManager;
import raldelin.util.SoundManager;

/**
 * The builder's window content and the kwttool library every tool adds, from the shipped
 * resource tree.
 */
public class KWTBuilderTest {
	@Before
	public void initLibrary() throws Exception {
		// the console comes first, as in KWTBuilder.oniMain; it loads the host library
		Console.getConsole();
		ResourceManager.addPath("resource");
		// the platform font the game settings name; every text falls back to it
		KWTInfo info = new KWTInfo();
		info.font("gothic").set("Sans", 12, 0, BufferedFont.BUFFER_SMALL, GLConstants.GL_ALPHA);
		KWTManager.initKWT(info);
		// as KWTBuilder.initKWT and KWTApp add it
		Resource r = ResourceManager.getRoot().getResource("kwttool");
		r.setUserData(98, "");
		((ResourceLibrary)KWTManager.getLibrary()).addResource(r);
		((ResourceLibrary)KWTManager.getLibrary()).refresh();
		KWTBuilder.basiclib = (ResourceLibrary)KWTManager.getLibrary();
		KWTBuilder.pbackfill = new Fill(new KWTColor(124, 119, 103));
		ContainerAccessorForBuilder.setBuilderMode(true);
	}

	@After
	public void leaveBuilderMode() {
		ContainerAccessorForBuilder.setBuilderMode(false);
		// a preview sets the struct's own library, as a sheet's canvas does in the builder
		KWTManager.clearTemporaryLib();
	}

	@Test
	public void builderWindowBuildsWithEverySound() {
		// exits the process when one sound of the table is missing
		SoundManager.init();
		KWTBuilder b = new KWTBuilder();
		b.kwtmanager = new KWTManager();
		b.root = b.new RootPanel();
		assertNotNull(SoundManager.getSoundSource(1108));
		assertNotNull(KWTBuilder.getImage("framecircle"));
	}

	@Test
	public void kwttoolSuppliesWhatEveryToolLooksUp() {
		ResourceLibrary lib = (ResourceLibrary)KWTManager.getLibrary();
		for (String n : new String[]{"canvasrot", "canvasscale", "canvasmove"}) assertNotNull(n, lib.getImage(n));
		for (String n : new String[]{"spoit", "arrow_window", "cur_defcursor"}) assertNotNull(n, lib.getCursor(n));
		assertNotNull(lib.getFont("C21wide"));
		assertNotNull(lib.getFont("C21small"));
		for (String n : new String[]{"bg_check2", "eye", "lock"}) {
			assertNotNull(n, ResourceManager.getContent("/kwttool/images/" + n + ".agi"));
		}
	}

	private static void press(EditMethodPanel p, Object button) {
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0, "");
		e.setSource(button);
		p.actionPerformed(e);
	}

	@Test
	public void theMethodLeftAfterDeletingOneOfTwoNewOnesStaysListed() {
		EditMethodPanel p = new EditMethodPanel(new Container());
		p.edit(null);
		p.methodName.setText("open");
		press(p, p.btn_addmethod);
		p.methodName.setText("close");
		press(p, p.btn_addmethod);
		p.listPanel.setSelectedItem("close");
		press(p, p.btn_deletemethod);
		assertEquals(1, p.listPanel.getItemSize());
		assertEquals("open", p.listPanel.getItemAt(0));
	}

	@Test
	public void aMethodWhoseEveryRowIsRemovedIsSavedEmpty() {
		Container target = new Container();
		EditMethodPanel p = new EditMethodPanel(target);
		p.edit(null);
		p.methodName.setText("open");
		press(p, p.btn_addmethod);
		press(p, ((EditMethodPanel.ParamC)p.methodlist.componentAt(0)).removeme);
		p.saveContainerMethods();
		assertEquals(0, target.getMethod("open").getNum());
	}

	@Test
	public void aRowAddedOnAContainerWithoutMethodsIsNotSavedUnderTheLastOnesName() {
		EditMethodPanel p = new EditMethodPanel(new Container());
		p.edit(null);
		p.methodName.setText("open");
		press(p, p.btn_addmethod);
		p.saveContainerMethods();
		Container other = new Container();
		p.setTarget(other);
		p.edit(other.getMethods());
		p.updateEditList();
		press(p, p.btn_addcompoent);
		p.saveContainerMethods();
		assertNull(other.getMethod("open"));
	}

	@Test
	public void allPlayWithoutFullScreenShowsThePreview() {
		Container parent = new Container();
		parent.setRect(0, 0, 800, 600);
		EditMethodPanel p = new EditMethodPanel(new Container());
		parent.add(p);
		p.setCanvasPreViewRect(new Rect2D(0, 0, 400, 300));
		p.edit(null);
		p.methodName.setText("open");
		press(p, p.btn_addmethod);
		press(p, p.btn_allplay);
		// the preview holds the played copy only; the BACK button belongs to full screen
		assertEquals(2, parent.getEntryCount());
		assertEquals(1, p.base.getEntryCount());
	}
}
