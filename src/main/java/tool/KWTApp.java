package tool;

import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;

/**
 * Base of the KWT tools: opens the Console window, starts KWT and runs the event loop.
 * Subclasses override the hooks; the class to start is the first program argument.
 */
public abstract class KWTApp extends Container
{
	public static Resource res;

	protected KWTManager kwtmanager;
	protected boolean kxrres, kxrgs, fullscreen;

	public KWTApp()
	{
	}

	protected boolean arguments(String[] args)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	protected String getTitle()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	protected int getWidth()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	protected int getHeight()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	protected boolean isResizable()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void init()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	protected Container createRoot()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	protected void startProc()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void main(String[] args)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
