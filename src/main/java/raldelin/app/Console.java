package raldelin.app;

import java.io.File;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.PixelFormat;
import raldelin.kwt.event.Event;

/**
 * Platform layer: window, events, input, graphics, audio and game pads.
 * getConsole() picks the implementation for the running OS.
 */
public abstract class Console
{
	public static synchronized Console getConsole()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean isMac()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/* Display */
	public abstract DisplayMode[] getDisplayModeList();
	public abstract boolean isDisplayAvailable(DisplayMode d);
	public abstract void createWindow(String title, int w, int h, int winmode);
	public void createWindow(String title, int w, int h, boolean resizable)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public abstract void createFullWindow();
	public abstract void createDisplay(DisplayMode d);
	public abstract void disposeDisplay();
	public abstract DisplayMode getDisplayMode();
	public abstract void getScreenSize(int[] size);
	public abstract int getWindowHandle();
	public void minimize(boolean b)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/* Events and input */
	public abstract void update();
	public Event peekEvent()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	protected void postEvent(Event e)
	{
		throw new UnsupportedOperationException("not written yet");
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
	public PixelFormat getBestPixelFormat()
	{
		throw new UnsupportedOperationException("not written yet");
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
