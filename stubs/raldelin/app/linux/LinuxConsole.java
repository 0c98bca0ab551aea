/*
 * Stands in for the native platform console (WinConsole/MacConsole and their ktpraf library)
 * on Linux, where no native console exists.
 */
package raldelin.app.linux;

import java.io.File;

import raldelin.app.AudioManager;
import raldelin.app.Console;
import raldelin.app.Controller;
import raldelin.app.DisplayMode;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.PixelFormat;

public class LinuxConsole extends Console
{
	public LinuxConsole()
	{
	}

	public DisplayMode[] getDisplayModeList()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isDisplayAvailable(DisplayMode d)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void createWindow(String title, int w, int h, int winmode)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void createFullWindow()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void createDisplay(DisplayMode d)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void disposeDisplay()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public DisplayMode getDisplayMode()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void getScreenSize(int[] size)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public int getWindowHandle()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void update()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void yield()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void enableDrop(boolean b)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public int getPlatformID()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public File getCommonDirectory()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public int getCommandModifier()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public int getDnDAction(int modif)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public Object command(int id, Object o)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isForeProcess()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void getMousePos(int[] p)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void setMousePos(int x, int y)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public int getModifiers()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isKeyPressed(int key)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void setCursorVisible(boolean b)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void disableEvents(int[] id)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public long getTimeMillis()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void enableScreenSaver(boolean b)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void enableInputMethods(boolean b)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void setInputMethodPassiveMode(boolean floating)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean setInputMethodActiveMode()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void setCandidateLocation(int x, int y)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void selectInlineWeb(int idx)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void setInlineWebURL(String url)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void showInlineWeb(int x, int y, int w, int h)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void hideInlineWeb()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void setInlineWebParam(String key, String val)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public String getInlineWebURL()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public String getInlineWebParam(String key)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public GLGraphics getGLGraphics()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public PixelFormat[] getPixelFormatList()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void createGraphics(PixelFormat f)
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public PixelFormat getCurrentPixelFormat()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void disposeGraphics()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void swapBuffers()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean makeCurrent()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void free()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public AudioManager getAudioManager()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public void scanControllers()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public int getNumControllers()
	{
		throw new UnsupportedOperationException("not written yet");
	}
	public Controller getController(int l)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
