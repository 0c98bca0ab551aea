package tool;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.InputEvent;

/**
 * The colour button in a tool's window loop: its eyedropper, an Alt press on it dragged over the
 * screen and let go.
 */
public class ColorButtonTest extends ToolTestBase {
	/** the pointer at x, y with the keys and buttons mods held, as the console gives them; then some passes of the loop */
	static void input(KWTManager m, int x, int y, int mods) throws Exception {
		Console cons = Console.getConsole();
		Field keymods = cons.getClass().getDeclaredField("keymods");
		Field buttons = cons.getClass().getDeclaredField("buttons");
		keymods.setAccessible(true);
		buttons.setAccessible(true);
		cons.setMousePos(x, y);
		keymods.setInt(cons, mods & 0x3f);
		buttons.setInt(cons, mods & ~0x3f);
		for(int i = 0; i < 3; i++) { m.process(); Thread.sleep(20); }
	}

	@Test(timeout = 60000)
	public void anAltDragSamplesTheScreenAndEndsAtTheRelease() throws Exception {
		startKWT();
		KWTManager m = new KWTManager();
		m.setCanvasSize(200, 100);
		Container root = new Container();
		root.setRect(0, 0, 200, 100);
		ColorButton b = new ColorButton();
		b.setRect(10, 10, 16, 16);
		root.add(b);
		m.setRootContainer(root);
		final AtomicInteger posted = new AtomicInteger();
		b.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){ posted.incrementAndGet(); } });

		input(m, 18, 18, 0);
		input(m, 18, 18, InputEvent.ALT_MASK|InputEvent.BUTTON1_MASK);
		// the picker, over the whole window, takes the drag
		while(root.getComponentCount() < 2) { m.process(); Thread.sleep(10); }
		input(m, 100, 50, InputEvent.ALT_MASK|InputEvent.BUTTON1_MASK);
		input(m, 110, 60, InputEvent.ALT_MASK|InputEvent.BUTTON1_MASK);
		input(m, 110, 60, 0);
		while(posted.get() == 0) { m.process(); Thread.sleep(10); }
		// the picker is gone again
		assertTrue(root.getComponentCount() == 1);
	}
}
