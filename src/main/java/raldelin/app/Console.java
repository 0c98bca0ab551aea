package raldelin.app;

import java.io.File;
import java.util.LinkedList;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.PixelFormat;
import raldelin.kwt.event.Event;

/**
 * Platform layer: window, events, input, graphics, audio and game pads.
 * getConsole() picks the implementation for the running OS.
 */
public abstract class Console
{
	private static Console console;
	private final LinkedList events = new LinkedList();

	/**
	 * The class is loaded by name, so a platform never links the other platforms' consoles.
	 */
	public static synchronized Console getConsole()
	{
		if(console==null)
		{
			String os = System.getProperty("os.name");
			String cls;
			if(os.startsWith("Windows")) cls = "raldelin.app.win32.WinConsole";
			else if(isMac()) cls = "raldelin.app.mac.MacConsole";
			else cls = "raldelin.app.linux.LinuxConsole";
			try
			{
				console = (Console)Class.forName(cls).newInstance();
			}
			catch(ReflectiveOperationException e)
			{
				throw new RuntimeException("console "+cls+" not available", e);
			}
		}
		return console;
	}

	public static boolean isMac()
	{
		return System.getProperty("os.name").startsWith("Mac");
	}

	/* Display */
	public abstract DisplayMode[] getDisplayModeList();
	public abstract boolean isDisplayAvailable(DisplayMode d);
	public abstract void createWindow(String title, int w, int h, int winmode);
	public void createWindow(String title, int w, int h, boolean resizable)
	{
		createWindow(title,w,h,resizable ? 1 : 0);
	}
	public abstract void createFullWindow();
	public abstract void createDisplay(DisplayMode d);
	public abstract void disposeDisplay();
	public abstract DisplayMode getDisplayMode();
	public abstract void getScreenSize(int[] size);
	public abstract int getWindowHandle();
	public void minimize(boolean b)
	{
	}

	/* Events and input */
	public abstract void update();
	/**
	 * Takes the oldest event that update() or a platform listener has posted; null when none.
	 */
	public Event peekEvent()
	{
		synchronized(events)
		{
			return events.isEmpty() ? null : (Event)events.removeFirst();
		}
	}
	protected void postEvent(Event e)
	{
		synchronized(events)
		{
			events.addLast(e);
		}
	}
	public abstract void yield();
	public abstract void enableDrop(boolean b);
	public abstract int getPlatformID();
	public abstract File getCommonDirectory();
	public abstract int getCommandModifier();
	public abstract int getDnDAction(int modif);
	public abstract Object command(int id, Object o);
	public abstract boolean isForeProcess();
	public abstract void getMousePos(int[] p);
	public abstract void setMousePos(int x, int y);
	public abstract int getModifiers();
	public abstract boolean isKeyPressed(int key);
	public abstract void setCursorVisible(boolean b);
	public abstract void disableEvents(int[] id);
	public abstract long getTimeMillis();
	public abstract void enableScreenSaver(boolean b);
	public abstract void enableInputMethods(boolean b);
	public abstract void setInputMethodPassiveMode(boolean floating);
	public abstract boolean setInputMethodActiveMode();
	public abstract void setCandidateLocation(int x, int y);

	/* Inline web browser */
	public abstract void selectInlineWeb(int idx);
	public abstract void setInlineWebURL(String url);
	public abstract void showInlineWeb(int x, int y, int w, int h);
	public abstract void hideInlineWeb();
	public abstract void setInlineWebParam(String key, String val);
	public abstract String getInlineWebURL();
	public abstract String getInlineWebParam(String key);

	/* Graphics */
	public abstract GLGraphics getGLGraphics();
	public abstract PixelFormat[] getPixelFormatList();
	/**
	 * Prefers a depth buffer, the display's pixel depth, 8 or more stencil bits and no alpha; the
	 * first of equal scores wins. Null when the list is empty.
	 */
	public PixelFormat getBestPixelFormat()
	{
		PixelFormat[] pf = getPixelFormatList();
		if(pf.length==0) return null;
		int pix = getDisplayMode().colordepth;
		int best = 0, max = 0;
		for(int i=0; i<pf.length; i++)
		{
			int point = 0;
			if(pf[i].getDepthBits()>0)
			{
				point = 100;
				if(pf[i].getPixelBits()==pix) point += 80;
				if(pf[i].getStencilBits()<8) point -= 30;
				if(pf[i].getAlphaBits()>0) point -= 20;
			}
			if(point>max)
			{
				max = point;
				best = i;
			}
		}
		return pf[best];
	}
	public abstract void createGraphics(PixelFormat f);
	public abstract PixelFormat getCurrentPixelFormat();
	public abstract void disposeGraphics();
	public abstract void swapBuffers();
	public abstract boolean makeCurrent();
	public abstract void free();

	/* Audio */
	public abstract AudioManager getAudioManager();

	/* Pads */
	public abstract void scanControllers();
	public abstract int getNumControllers();
	public abstract Controller getController(int l);
}
