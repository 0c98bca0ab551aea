package ga2.client;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ga2.setting.GameSetting;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.InputEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.net.ConnectionEngine;

/**
 * A logged-out client whose window loop a test runs one pass at a time, so stage connections,
 * layout methods and the KWT frame updates go on as in appmain. The channel entry needs the
 * (disabled) anti-cheat guard appmain installs, the stage connection its UDP engine, the lobby the entrance.
 */
public class LobbyClient extends LoggedOutClient {
	public LobbyClient() throws Exception {
		Method m = GetAmped2.class.getDeclaredMethod("initGameGuard");
		m.setAccessible(true);
		m.invoke(this);
		conengine = new ConnectionEngine("test");
		entrance = GameSetting.getSetting().entrance[0];
	}

	/** how long a test waits for a screen's state: long enough for a busy machine */
	public static final long WAIT = 120000;

	public interface Until {
		boolean done();
	}

	public void step() {
		process();
	}

	/** steps the window loop until the condition holds, for at most WAIT */
	public void loop(Until u) throws Exception {
		long end = System.currentTimeMillis()+WAIT;
		while(!u.done()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			step();
			Thread.sleep(10);
		}
	}

	/**
	 * A left click in the middle of c as the window gives it: the console's pointer and button,
	 * which the KWT manager polls. Returns what the pointer was over (c itself unless something
	 * covers it); the press goes to that.
	 */
	public Component click(Component c) throws Exception {
		Vector2D v = c.getGlobalPosition(c.bnd.w/2, c.bnd.h/2);
		Console cons = Console.getConsole();
		Field buttons = cons.getClass().getDeclaredField("buttons");
		buttons.setAccessible(true);
		cons.setMousePos((int)v.x, (int)v.y);
		// as a user waits for a sliding panel to come under the pointer, for at most a second
		for(int i = 0; i < 3 || (i < 50 && kwt.getMouseTarget() != c); i++) { step(); Thread.sleep(20); }
		Component hit = kwt.getMouseTarget();
		buttons.setInt(cons, InputEvent.BUTTON1_MASK);
		for(int i = 0; i < 3; i++) { step(); Thread.sleep(20); }
		buttons.setInt(cons, 0);
		for(int i = 0; i < 3; i++) { step(); Thread.sleep(20); }
		return hit;
	}

	/**
	 * Steps the window loop until c has stood still on the screen for ten passes, as a user waits
	 * for a window that flies in or sways, for at most WAIT.
	 */
	public void atRest(Component c) throws Exception {
		Vector2D at = null;
		long end = System.currentTimeMillis()+WAIT;
		for(int still = 0; still < 10; ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			step();
			Thread.sleep(10);
			Vector2D v = c.getGlobalPosition(c.bnd.w, c.bnd.h);
			still = at != null && v.x == at.x && v.y == at.y ? still+1 : 0;
			at = v;
		}
	}

	/** a user's click on c once it stands still: what the pointer is over, c or a part of it, takes the press */
	public void clickAtRest(Component c) throws Exception {
		atRest(c);
		Component hit = click(c);
		while(hit != null && hit != c) hit = hit.getParent();
		assertSame(c, hit);
	}

	/** a key pressed (down) or released on the window, as the console takes it: held for its polls, and its key event */
	public void key(int code, boolean down) throws Exception {
		Console cons = Console.getConsole();
		Field keys = cons.getClass().getDeclaredField("keys");
		keys.setAccessible(true);
		((boolean[])keys.get(cons))[code] = down;
		Method post = Console.class.getDeclaredMethod("postEvent", Event.class);
		post.setAccessible(true);
		post.invoke(cons, new KeyEvent(down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, code, (char)0));
		for(int i = 0; i < 3; i++) { step(); Thread.sleep(20); }
	}

	/** letters and digits typed one key after another: each key held, its typed character, then let go */
	public void type(String s) throws Exception {
		Method post = Console.class.getDeclaredMethod("postEvent", Event.class);
		post.setAccessible(true);
		for(int i = 0; i < s.length(); i++) {
			key(Character.toUpperCase(s.charAt(i)), true);
			post.invoke(Console.getConsole(), new KeyEvent(KeyEvent.KEY_TYPED, 0, 0, s.charAt(i)));
			key(Character.toUpperCase(s.charAt(i)), false);
		}
	}

	/** a left click at x, y of the window, once the pointer has rested there a moment */
	public void click(int x, int y) throws Exception {
		Console cons = Console.getConsole();
		Field buttons = cons.getClass().getDeclaredField("buttons");
		buttons.setAccessible(true);
		cons.setMousePos(x, y);
		for(int i = 0; i < 3; i++) { step(); Thread.sleep(20); }
		buttons.setInt(cons, InputEvent.BUTTON1_MASK);
		for(int i = 0; i < 3; i++) { step(); Thread.sleep(20); }
		buttons.setInt(cons, 0);
		for(int i = 0; i < 3; i++) { step(); Thread.sleep(20); }
	}
}
