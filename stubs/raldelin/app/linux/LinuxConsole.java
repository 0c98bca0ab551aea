/*
 * Stands in for the native platform console (WinConsole/MacConsole and their ktpraf library)
 * on Linux, where no native console exists. It opens a plain AWT window that draws nothing and
 * hands the window's mouse and keyboard input to the program as the native consoles do; the
 * GLGraphics calls go to the ktpraf stand-in library. Without a display it opens no window and
 * gets no input.
 */
package raldelin.app.linux;

import java.awt.AWTException;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import raldelin.app.AudioManager;
import raldelin.app.Console;
import raldelin.app.Controller;
import raldelin.app.DisplayMode;
import raldelin.app.EmptyAudioManager;
import raldelin.gfx.GLFunction;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLGraphicsWin;
import raldelin.gfx.PixelFormat;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.ApplicationEvent;

public class LinuxConsole extends Console
{
	/**
	 * As in WinConsole, the system property ktpraf.file overrides the library name.
	 */
	static
	{
		String s = System.getProperty("ktpraf.file");
		if(s != null) System.loadLibrary(s); else System.loadLibrary("ktpraf");
	}

	private final GLGraphics g = new GLGraphicsWin();
	private final PixelFormat[] pflist = { new PixelFormat(0, 32, 8, 8, 8, 8, 24, 8) };
	private PixelFormat currentpf;

	private Frame frame;
	private Canvas canvas;
	private Robot robot;
	private boolean drop;

	/**
	 * Written by the AWT event thread, read by the program's thread. The modifiers carry the KWT
	 * bits: shift 1, ctrl 2, meta 4, alt 8 and the buttons left 0x40, right 0x80, middle 0x100.
	 */
	private volatile int width, height;
	private volatile int mousex, mousey;
	private volatile int keymods, buttons;
	private volatile int modifiers;
	private final boolean[] keys = new boolean[0x10000];

	public LinuxConsole()
	{
	}

	/* Display */

	public DisplayMode[] getDisplayModeList()
	{
		return new DisplayMode[]{ getDisplayMode() };
	}
	public boolean isDisplayAvailable(DisplayMode d)
	{
		return true;
	}
	public void createWindow(String title, int w, int h, int winmode)
	{
		open(title, w, h, winmode == 1);
	}
	/**
	 * Full screen modes become a window of that size.
	 */
	public void createFullWindow()
	{
		if(GraphicsEnvironment.isHeadless())
		{
			open("", width, height, false);
		}
		else
		{
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			open("", d.width, d.height, false);
		}
	}
	public void createDisplay(DisplayMode d)
	{
		open("", d.width, d.height, false);
	}
	public void disposeDisplay()
	{
		if(frame != null) frame.dispose();
		frame = null;
		canvas = null;
	}
	public DisplayMode getDisplayMode()
	{
		return new DisplayMode(width, height, 32, 60);
	}
	/**
	 * The size of the window's drawing area, as the native consoles report it.
	 */
	public void getScreenSize(int[] size)
	{
		size[0] = width;
		size[1] = height;
	}
	public int getWindowHandle()
	{
		return 0;
	}
	public void minimize(boolean b)
	{
		if(frame != null) frame.setExtendedState(b ? Frame.ICONIFIED : Frame.NORMAL);
	}

	/**
	 * Like the native consoles' first resize message, a resize event follows every new window, so
	 * KWTManager takes the size from getScreenSize.
	 */
	private void open(String title, int w, int h, boolean resizable)
	{
		disposeDisplay();
		width = w;
		height = h;
		if(!GraphicsEnvironment.isHeadless())
		{
			frame = new Frame(title);
			canvas = new Canvas();
			canvas.setPreferredSize(new Dimension(w, h));
			// Tab goes to the program, which moves the KWT focus itself.
			canvas.setFocusTraversalKeysEnabled(false);
			MouseAdapter m = new MouseInput();
			canvas.addMouseListener(m);
			canvas.addMouseMotionListener(m);
			canvas.addMouseWheelListener(m);
			canvas.addKeyListener(new KeyInput());
			canvas.addComponentListener(new ComponentAdapter()
			{
				public void componentResized(ComponentEvent e)
				{
					width = e.getComponent().getWidth();
					height = e.getComponent().getHeight();
					postEvent(new ApplicationEvent(ApplicationEvent.RESIZED));
				}
			});
			new DropTarget(canvas, DnDConstants.ACTION_COPY_OR_MOVE, new DropInput(), drop);
			WindowAdapter wa = new WindowInput();
			frame.addWindowListener(wa);
			frame.addWindowFocusListener(wa);
			frame.add(canvas);
			frame.setResizable(resizable);
			frame.pack();
			frame.setVisible(true);
			canvas.requestFocus();
		}
		postEvent(new ApplicationEvent(ApplicationEvent.RESIZED));
	}

	/* Events and input */

	/**
	 * The AWT listeners post their events as they come. As the native consoles' message pump does,
	 * this takes the keys and buttons held now, which getModifiers gives until the next update: the
	 * stage's controller, which reads them before KWTManager, then sees a press no earlier than the
	 * KWTManager, which polls right after this.
	 */
	public void update()
	{
		modifiers = keymods | buttons;
	}
	/**
	 * Any exception from the sleep, including interruption, is ignored.
	 */
	public void yield()
	{
		try{ Thread.sleep(1); }catch(Exception e){}
	}
	public void enableDrop(boolean b)
	{
		drop = b;
		if(canvas != null) canvas.getDropTarget().setActive(b);
	}
	public int getPlatformID()
	{
		return 2;
	}
	public File getCommonDirectory()
	{
		return null;
	}
	public int getCommandModifier()
	{
		return raldelin.kwt.event.InputEvent.CTRL_MASK;
	}
	/**
	 * Modifier 1 maps to move, 2 to copy and 3 to link, as on Windows. Any other value maps to copy.
	 */
	public int getDnDAction(int modif)
	{
		switch(modif)
		{
		case 1: return DnDConstants.ACTION_MOVE;
		case 2: return DnDConstants.ACTION_COPY;
		case 3: return DnDConstants.ACTION_LINK;
		}
		return DnDConstants.ACTION_COPY;
	}
	public Object command(int id, Object o)
	{
		return null;
	}
	public boolean isForeProcess()
	{
		return frame != null && frame.isActive();
	}
	public void getMousePos(int[] p)
	{
		p[0] = mousex;
		p[1] = mousey;
	}
	/**
	 * Moves the pointer too when a window is shown, as callers that recentre it expect.
	 */
	public void setMousePos(int x, int y)
	{
		mousex = x;
		mousey = y;
		if(canvas == null || !canvas.isShowing()) return;
		try
		{
			if(robot == null) robot = new Robot();
			Point p = canvas.getLocationOnScreen();
			robot.mouseMove(p.x + x, p.y + y);
		}
		catch(AWTException e)
		{
		}
	}
	public int getModifiers()
	{
		return modifiers;
	}
	/**
	 * Key codes are the java.awt.event.KeyEvent values, as in the KWT key events.
	 */
	public boolean isKeyPressed(int key)
	{
		return key >= 0 && key < keys.length && keys[key];
	}
	public void setCursorVisible(boolean b)
	{
		if(canvas == null) return;
		canvas.setCursor(b ? Cursor.getDefaultCursor() : Toolkit.getDefaultToolkit().createCustomCursor(
			new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "none"));
	}
	/**
	 * Callers disable only press, release, move and drag (501-504), which this console never
	 * posts: KWTManager makes them from getMousePos and getModifiers.
	 */
	public void disableEvents(int[] id)
	{
	}
	/**
	 * Epoch milliseconds, so event times are never behind the program's clock.
	 */
	public long getTimeMillis()
	{
		return System.currentTimeMillis();
	}
	public void enableScreenSaver(boolean b)
	{
	}

	/* There is no input method: typed text arrives as key typed events. */
	public void enableInputMethods(boolean b)
	{
	}
	public void setInputMethodPassiveMode(boolean floating)
	{
	}
	public boolean setInputMethodActiveMode()
	{
		return false;
	}
	public void setCandidateLocation(int x, int y)
	{
	}

	/* There is no inline web browser. */
	public void selectInlineWeb(int idx)
	{
	}
	public void setInlineWebURL(String url)
	{
	}
	public void showInlineWeb(int x, int y, int w, int h)
	{
	}
	public void hideInlineWeb()
	{
	}
	public void setInlineWebParam(String key, String val)
	{
	}
	public String getInlineWebURL()
	{
		return null;
	}
	public String getInlineWebParam(String key)
	{
		return null;
	}

	/* Graphics */

	public GLGraphics getGLGraphics()
	{
		return g;
	}
	public PixelFormat[] getPixelFormatList()
	{
		return pflist;
	}
	public void createGraphics(PixelFormat f)
	{
		currentpf = f;
		if(!GLFunction.isInitialized()) GLFunction.init();
	}
	public PixelFormat getCurrentPixelFormat()
	{
		return currentpf;
	}
	public void disposeGraphics()
	{
	}
	public void swapBuffers()
	{
	}
	public boolean makeCurrent()
	{
		return true;
	}
	public void free()
	{
	}

	/* Audio and pads */

	public AudioManager getAudioManager()
	{
		return EmptyAudioManager.obj;
	}
	public void scanControllers()
	{
	}
	public int getNumControllers()
	{
		return 0;
	}
	public Controller getController(int l)
	{
		return null;
	}

	/* AWT input */

	private static int keyBits(int ex)
	{
		int b = 0;
		if((ex & InputEvent.SHIFT_DOWN_MASK) != 0) b |= raldelin.kwt.event.InputEvent.SHIFT_MASK;
		if((ex & InputEvent.CTRL_DOWN_MASK) != 0) b |= raldelin.kwt.event.InputEvent.CTRL_MASK;
		if((ex & InputEvent.META_DOWN_MASK) != 0) b |= raldelin.kwt.event.InputEvent.META_MASK;
		if((ex & InputEvent.ALT_DOWN_MASK) != 0) b |= raldelin.kwt.event.InputEvent.ALT_MASK;
		return b;
	}

	private static int buttonBit(int button)
	{
		switch(button)
		{
		case MouseEvent.BUTTON1: return raldelin.kwt.event.InputEvent.BUTTON1_MASK;
		case MouseEvent.BUTTON3: return raldelin.kwt.event.InputEvent.BUTTON2_MASK;
		case MouseEvent.BUTTON2: return raldelin.kwt.event.InputEvent.BUTTON3_MASK;
		}
		return 0;
	}

	/**
	 * Position and buttons are only kept for KWTManager to poll. Only clicks, the wheel and
	 * entering or leaving the window are posted.
	 */
	class MouseInput extends MouseAdapter
	{
		void track(MouseEvent e)
		{
			int ex = e.getModifiersEx();
			mousex = e.getX();
			mousey = e.getY();
			keymods = keyBits(ex);
			buttons = ((ex & InputEvent.BUTTON1_DOWN_MASK) != 0 ? raldelin.kwt.event.InputEvent.BUTTON1_MASK : 0)
				| ((ex & InputEvent.BUTTON3_DOWN_MASK) != 0 ? raldelin.kwt.event.InputEvent.BUTTON2_MASK : 0)
				| ((ex & InputEvent.BUTTON2_DOWN_MASK) != 0 ? raldelin.kwt.event.InputEvent.BUTTON3_MASK : 0);
		}
		void post(MouseEvent e, int id, int clicks, int wheel)
		{
			track(e);
			postEvent(new raldelin.kwt.event.MouseEvent(id, keymods | buttons | buttonBit(e.getButton()),
				e.getX(), e.getY(), clicks, e.isPopupTrigger(), wheel));
		}
		public void mousePressed(MouseEvent e){ track(e); }
		public void mouseReleased(MouseEvent e){ track(e); }
		public void mouseMoved(MouseEvent e){ track(e); }
		public void mouseDragged(MouseEvent e){ track(e); }
		public void mouseClicked(MouseEvent e){ post(e, raldelin.kwt.event.MouseEvent.MOUSE_CLICKED, e.getClickCount(), 0); }
		// KWT counts the wheel turned up as positive, AWT as negative.
		public void mouseWheelMoved(MouseWheelEvent e){ post(e, raldelin.kwt.event.MouseEvent.MOUSE_WHEEL, 0, -e.getWheelRotation()); }
		public void mouseEntered(MouseEvent e){ post(e, raldelin.kwt.event.MouseEvent.MOUSE_ENTERED, 0, 0); }
		public void mouseExited(MouseEvent e){ post(e, raldelin.kwt.event.MouseEvent.MOUSE_EXITED, 0, 0); }
	}

	class KeyInput extends KeyAdapter
	{
		void post(KeyEvent e, int id, boolean down)
		{
			int k = e.getKeyCode();
			if(id != raldelin.kwt.event.KeyEvent.KEY_TYPED && k >= 0 && k < keys.length) keys[k] = down;
			keymods = keyBits(e.getModifiersEx());
			char c = e.getKeyChar();
			postEvent(new raldelin.kwt.event.KeyEvent(id, keymods | buttons, k, c == KeyEvent.CHAR_UNDEFINED ? 0 : c));
		}
		public void keyPressed(KeyEvent e){ post(e, raldelin.kwt.event.KeyEvent.KEY_PRESSED, true); }
		public void keyReleased(KeyEvent e){ post(e, raldelin.kwt.event.KeyEvent.KEY_RELEASED, false); }
		public void keyTyped(KeyEvent e){ post(e, raldelin.kwt.event.KeyEvent.KEY_TYPED, false); }
	}

	class WindowInput extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			postEvent(new ApplicationEvent(ApplicationEvent.QUIT_REQUESTED));
		}
		public void windowGainedFocus(WindowEvent e)
		{
			postEvent(new ApplicationEvent(ApplicationEvent.ACTIVATED));
		}
		/**
		 * Keys and buttons released outside the window never report, so they count as released.
		 */
		public void windowLostFocus(WindowEvent e)
		{
			java.util.Arrays.fill(keys, false);
			keymods = 0;
			buttons = 0;
			postEvent(new ApplicationEvent(ApplicationEvent.DEACTIVATED));
		}
	}

	/**
	 * Dropped files reach the program at the drop: the drag enters (3000) and drops (3003) there,
	 * both carrying the File[].
	 */
	class DropInput extends DropTargetAdapter
	{
		public void dragOver(DropTargetDragEvent e)
		{
			mousex = e.getLocation().x;
			mousey = e.getLocation().y;
		}
		public void drop(DropTargetDropEvent e)
		{
			e.acceptDrop(DnDConstants.ACTION_COPY);
			File[] f = files(e.getTransferable());
			if(f != null)
			{
				Point p = e.getLocation();
				postEvent(new DropTargetEvent(DropTargetEvent.DRAG_ENTER, e.getDropAction(), p.x, p.y, f));
				postEvent(new DropTargetEvent(DropTargetEvent.DROP, e.getDropAction(), p.x, p.y, f));
			}
			e.dropComplete(f != null);
		}
		File[] files(Transferable t)
		{
			try
			{
				List l = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
				return (File[])l.toArray(new File[l.size()]);
			}
			catch(Exception e)
			{
				return null;
			}
		}
	}
}
