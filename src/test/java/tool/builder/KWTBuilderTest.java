package tool.builder;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.gfx.font.BufferedFont;
import raldelin.io.Resource;
import raldelin.kwt.ContainerAccessorForBuilder;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTInfo;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ResourceLibrary;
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
		info.font("gothic").set("Sans", 12, 0, BufferedFont.BUFFER_SMALL, 6406);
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
}
