package tool;

import ga2.client.GetAmped2;

import raldelin.app.Console;
import raldelin.app.DisplayMode;
import raldelin.gfx.PixelFormat;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ResourceLibrary;
import raldelin.util.ResourceManager;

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
		for(int l=0;l<args.length;l++){
			if(args[l].equals("-kxrres")) kxrres = true;
			else if(args[l].equals("-kxrgs")) kxrgs = true;
			else if(args[l].equals("-fullscreen")) fullscreen = true;
		}
		return true;
	}

	protected String getTitle()
	{
		return getClass().getName();
	}

	protected int getWidth()
	{
		return 640;
	}

	protected int getHeight()
	{
		return 480;
	}

	protected boolean isResizable()
	{
		return false;
	}

	public void init()
	{
	}

	protected Container createRoot()
	{
		return this;
	}

	protected void startProc()
	{
	}

	/**
	 * Same order as KWTBuilder.oniMain: the window and GL context come before initKWT, and the
	 * manager exists before init and createRoot, which may use it. Never returns.
	 */
	void launch(String[] args)
	{
		Console cons = Console.getConsole();
		if(!arguments(args)) System.exit(1);

		int w = getWidth();
		int h = getHeight();
		if(fullscreen) cons.createDisplay(new DisplayMode(w, h, -1, -1));
		else cons.createWindow(getTitle(), w, h, isResizable() ? 1 : 0);
		cons.setCursorVisible(false);
		PixelFormat pf = cons.getBestPixelFormat();
		cons.createGraphics(pf);
		cons.disableEvents(new int[]{
			503,
			501,
			502,
			504
		});
		cons.makeCurrent();

		GetAmped2.initKWT(kxrres, kxrgs);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();

		// A tool whose constructor made a canvas (AGIViewer) has set a temporary library over the
		// base library that did not exist yet.
		KWTManager.clearTemporaryLib();

		// The tool library (images, cursors, fonts of ELabel) joins the KWT library when present.
		try{
			res = ResourceManager.getRoot();
			Resource r = res.getResource("kwttool");
			if(r != null){
				r.setUserData(98, "");
				((ResourceLibrary)KWTManager.getBaseLibrary()).addResource(r);
				((ResourceLibrary)KWTManager.getBaseLibrary()).refresh();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		kwtmanager = new KWTManager();
		kwtmanager.setCanvasSize(w, h);

		init();
		Container root = createRoot();
		root.setRect(0, 0, w, h);
		kwtmanager.setRootContainer(root);
		startProc();

		for(;;){
			kwtmanager.process();
			cons.yield();
		}
	}

	/**
	 * tool.KWTApp &lt;tool class&gt; [tool args]
	 */
	public static void main(String[] args)
	{
		if(args.length == 0){
			System.err.println("usage: tool.KWTApp <tool class> [args]");
			System.exit(1);
		}
		Console.getConsole();
		KWTApp app = null;
		try{
			app = (KWTApp)Class.forName(args[0]).newInstance();
		}
		catch(Exception e){
			e.printStackTrace();
			System.err.println(args[0]+" is not a KWTApp tool");
			System.exit(1);
		}
		String[] a = new String[args.length-1];
		System.arraycopy(args, 1, a, 0, a.length);
		try{
			app.launch(a);
		}
		catch(Throwable e){
			e.printStackTrace();
			System.err.println(args[0]+" terminated...");
			System.exit(1);
		}
	}
}
