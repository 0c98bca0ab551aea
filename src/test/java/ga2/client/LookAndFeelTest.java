package ga2.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ga2.data.AmpedExternalizer;
import ga2.setting.GameSetting;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.io.Externalizer;
import raldelin.kwt.KWTInfo;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.util.ResourceManager;

public class LookAndFeelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String language;
	boolean widescreen;

	@After
	public void restore() {
		GameSetting.getSetting().language = language;
		GameSetting.getSetting().usewidescreen = widescreen;
		LookAndFeel.getLAF().initLookAndFeel("kwtamped2", 0);
	}

	static void layout(File dir, String name, float w) {
		dir.mkdirs();
		KWTStruct s = new KWTStruct();
		s.bnd.w = w;
		KWTStruct.writeKWTStruct(new File(dir, name).getPath(), s, KWTStructHolder.FORMAT_SERIALIZED);
	}

	@Test
	public void layoutsComeLocalisedFirstAndMissingOnesAreNull() throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		Console.getConsole();
		KWTInfo info = new KWTInfo();
		info.font("gothic").set("gothic", 12, 0, 256, 0);
		KWTManager.initKWT(info);
		GameSetting set = GameSetting.getSetting();
		language = set.language;
		widescreen = set.usewidescreen;
		File res = tmp.newFolder("resource");
		// a look folder of its own: ResourceManager keeps every folder added for the whole run
		layout(new File(res, "laftest/kwtdocs/dlg"), "lafa.kwt", 100);
		layout(new File(res, "lang/lx/laftest/kwtdocs/dlg"), "lafa.kwt", 200);
		ResourceManager.addPath(res.getPath());

		set.language = "lx";
		LookAndFeel laf = LookAndFeel.getLAF();
		laf.initLookAndFeel("laftest", 1);
		assertEquals(200f, laf.getKWTStruct("kwtdocs/dlg/lafa.kwt").bnd.w, 0);
		set.language = "ly";
		assertEquals(100f, laf.getKWTStruct("kwtdocs/dlg/lafa.kwt").bnd.w, 0);
		assertNull("callers fall back on null", laf.getKWTStruct("kwtdocs/wipe/wipe9.kwt"));

		assertEquals(1024f, laf.getSizeDimension().x, 0);
		laf.getSizeDimension().x = 1;
		assertEquals("a copy is handed out", 1024f, laf.getSizeDimension().x, 0);
		set.usewidescreen = false;
		assertNull(LookAndFeel.getSizeDimension(2));
		set.usewidescreen = true;
		assertEquals(720f, LookAndFeel.getSizeDimension(2).y, 0);
		assertNull(LookAndFeel.getSizeDimension(3));
	}
}
