package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.UserData;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.setting.GameSetting;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Container;
import raldelin.kwt.TextField;

/**
 * The start screens built from the layouts shipped under resource/, set up the way the client's
 * main class does before its company logo.
 */
public class TitleSceneTest {

	/** The running client the scenes reach through the static getter, as after its start-up. */
	static class Client extends GetAmped2 {
		Client() {
			ga2_2 = this;
			userdata = UserData.getEmpty();
		}
	}

	static Client client;

	@BeforeClass
	public static void startClient() {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		client = new Client();
	}

	@After
	public void restore() {
		GameSetting set = GameSetting.getSetting();
		set.savelogintype = 0;
		set.softwarekeyboard = false;
		set.arcademodeenabled = false;
		set.lanplayenabled = false;
		client.maintenance = false;
		LookAndFeel.getLAF().initLookAndFeel("kwtamped2", 0);
	}

	@Test
	public void logoThenTitleAtEveryScreenSize() throws Exception {
		CompanyLogoScene logo = new CompanyLogoScene();
		assertNotNull("the scene waits for it before the title", logo.cnt.getMethod("hide"));

		float[] widths = {800, 1024, 1280};
		for(int size = 0; size < widths.length; size++) {
			LookAndFeel.getLAF().initLookAndFeel("kwtamped2", size);
			TitleScene title = new TitleScene();
			assertEquals(widths[size], title.cnt.bnd.w, 0);
			assertTrue(title.login.isEnabled());
			assertTrue(title.password.isEnabled());
			assertNull("no saved login by default", Container.findNamedComponent("c_savelogin", title.cnt));
			assertNull(Container.findNamedComponent("c_maintenance", title.cnt));
		}
	}

	@Test
	public void optionalPartsOfTheTitle() {
		GameSetting set = GameSetting.getSetting();
		set.savelogintype = 1;
		set.softwarekeyboard = true;
		set.arcademodeenabled = true;
		set.lanplayenabled = true;
		client.maintenance = true;
		TitleScene title = new TitleScene();
		assertTrue(title.savelogin instanceof AmpedCheckbox2);
		assertNotNull(title.kbpanel);
		assertTrue(title.lanplay.getParent().isVisible());
		assertTrue(title.arcadeplay.isVisible());
		assertFalse(title.setting.isVisible());
		assertFalse("no login during maintenance", title.login.isEnabled());
		assertFalse(((TextField)title.userid).isEnabled());
	}
}
