package tool;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.InputEvent;
import raldelin.kwt.event.KeyEvent;

/**
 * The colour button's panel in a tool's window loop: its eyedropper, Alt held while the pointer
 * moves, then Escape.
 */
public class ColorButton2Test extends ToolTestBase {
	/** a key pressed or released, as the console posts it; then some passes of the loop */
	static void key(KWTManager m, int code, boolean down) throws Exception {
		Method post = Console.class.getDeclaredMethod("postEvent", Event.class);
		post.setAccessible(true);
		post.invoke(Console.getConsole(), new KeyEvent(down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, code, (char)0));
		for(int i = 0; i < 3; i++) { m.process(); Thread.sleep(20); }
	}

	@Test(timeout = 60000)
	public void altAndAMoveSampleTheScreenIntoThePanel() throws Exception {
		startKWT();
		KWTManager m = new KWTManager();
		m.setCanvasSize(400, 300);
		Container root = new Container();
		root.setRect(0, 0, 400, 300);
		ColorButton2 b = new ColorButton2();
		b.setRect(100, 100, 16, 16);
		root.add(b);
		m.setRootContainer(root);
		final AtomicInteger posted = new AtomicInteger();
		b.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ posted.incrementAndGet(); } });

		ColorButtonTest.input(m, 108, 108, 0);
		ColorButtonTest.input(m, 108, 108, InputEvent.BUTTON1_MASK);
		ColorButtonTest.input(m, 108, 108, 0);
		while(root.getComponentCount() < 2) { m.process(); Thread.sleep(10); }
		key(m, 18, true);
		ColorButtonTest.input(m, 80, 150, 0);
		ColorButtonTest.input(m, 82, 152, 0);
		key(m, 18, false);
		key(m, 27, true);
		// the panel closed on Escape and the sampled colour went to the button's listeners
		while(posted.get() == 0) { m.process(); Thread.sleep(10); }
		assertTrue(root.getComponentCount() == 1);
	}
}
