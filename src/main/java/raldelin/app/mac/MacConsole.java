/*
 * Implements Console on the Mac by forwarding display, window, event, input method, inline web,
 * OpenGL and controller work to native functions, which are loaded in the static initializer.
 * Calls that create a display refresh the cached pixel formats and display mode on success and
 * throw on failure. update pumps native events into postEvent. The audio manager and the
 * controller list are cached and rebuilt on demand. Quit requests from the application become an
 * ApplicationEvent posted through the same event path.
 */
package raldelin.app.mac;

import raldelin.app.AudioManager;
import raldelin.app.Console;
import raldelin.app.Controller;
import raldelin.app.DisplayMode;
import raldelin.app.EmptyAudioManager;
import raldelin.gfx.GLFunction;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLGraphicsMac;
import raldelin.gfx.PixelFormat;

public class MacConsole extends Console
{
	static{
		// Creating and packing an AWT Frame initializes the AWT toolkit before the native library
		// is loaded and n_init runs.
		java.awt.Frame dummy_lock_for_agl;
		(dummy_lock_for_agl = new java.awt.Frame()).pack();
		// When the ktpraf.file system property is set, it names the library to load in place of
		// ktpraf.
		String s = System.getProperty("ktpraf.file");
		if(s != null){
			System.loadLibrary(s);
		}else{
			System.loadLibrary("ktpraf");
		}
		n_init();
	}

	private static native void n_init();

	private final GLGraphics g = new GLGraphicsMac();
	private DisplayMode dispmode;
	private PixelFormat[] pflist;
	private PixelFormat currentpf;

	private AudioManager audio;
	private Controller[] ctrls;

	public MacConsole(){
		try{
			// Any Error thrown while registering the listener is swallowed, so the console is
			// still built, only without quit handling.
			com.apple.eawt.Application.getApplication().addApplicationListener(new AppAdapter());
		}catch(Error e){
		}
	}


	/* Display ******************/

	public DisplayMode[] getDisplayModeList(){
		return n_getDisplayModeList();
	}
	public boolean isDisplayAvailable(DisplayMode d){
		return n_isDisplayAvailable(d.width, d.height, d.colordepth, d.refreshrate);
	}
	private static native DisplayMode[] n_getDisplayModeList();
	private static native boolean n_isDisplayAvailable(
		int width, int height, int colordepth, int refreshrate);

	public void createWindow(String title, int w, int h, int winmode)
	{
		if(! n_createWindow(title, w, h, winmode)){
			throw new RuntimeException("createWindow failed");
		}
		// Cached only after a successful create; on failure the exception leaves the previous
		// pixel formats and display mode in place.
		pflist = n_getPixelFormatList();
		dispmode = n_getDisplayMode();
	}
	public void createFullWindow()
	{
		if(! n_createFullWindow()){
			throw new RuntimeException("createFullWindow failed");
		}
		pflist = n_getPixelFormatList();
		dispmode = n_getDisplayMode();
	}
	public void createDisplay(DisplayMode d)
	{
		if(! n_createDisplay(d.width, d.height, d.colordepth, d.refreshrate)){
			throw new RuntimeException("createDisplay failed");
		}
		pflist = n_getPixelFormatList();
		dispmode = n_getDisplayMode();
	}
	public void disposeDisplay()
	{
		if(! n_disposeDisplay()){
			throw new RuntimeException("disposeDisplay failed");
		}
	}
	public DisplayMode getDisplayMode(){ return dispmode; }

	public void getScreenSize(int[] size)
	{
		int i = n_getScreenSize();
		// The native value packs width in the high 16 bits and height in the low 16, so 0x05000320
		// gives 1280 and 800. The short cast sign-extends, so a half above 32767 comes out
		// negative.
		size[0] = (short)((i >>> 16) & 0xffff);
		size[1] = (short)(i & 0xffff);
	}

	public int getWindowHandle(){ return 0; }

	private static native boolean n_createWindow(String title, int w, int h, int winmode);
	private static native boolean n_createFullWindow();
	private static native boolean n_createDisplay(
		int width, int height, int colordepth, int refreshrate);
	private static native boolean n_disposeDisplay();
	private static native PixelFormat[] n_getPixelFormatList();
	private static native DisplayMode n_getDisplayMode();
	private static native int n_getScreenSize();


	/* System Event *****/

	public void update()
	{
		// Native events are gathered first, then drained one at a time until n_peekEvent returns
		// null, each going to postEvent.
		n_update();
		raldelin.kwt.event.Event e;
		while((e = n_peekEvent()) != null) postEvent(e);
	}
	public void yield(){ java.lang.Thread.yield(); }
	public void enableDrop(boolean b){ n_enableDrop(b); }

	private static native void n_update();
	private static native raldelin.kwt.event.Event n_peekEvent();
	private static native void n_enableDrop(boolean enable);


	/* Application **************/

	public int getPlatformID(){ return 1; }
	public java.io.File getCommonDirectory(){
		return null;
	}

	public int getCommandModifier(){ return 2; }

	/**
	 * Maps operation codes to the values shown; any other code falls back to 1, the same as code
	 * 2.
	 */
	public int getDnDAction(int operation)
	{
		switch(operation)
		{
			case 1:
				return 2;
			case 2:
				return 1;
			case 3:
				return 1073741824;
			default:
				return 1;
		}
	}
	public Object command(int id, Object param){ return null; }

	class AppAdapter extends com.apple.eawt.ApplicationAdapter
	{
		public void handleQuit(com.apple.eawt.ApplicationEvent e){
			// A quit request is not acted on here; it becomes an event posted to the console.
			postEvent(new raldelin.kwt.event.ApplicationEvent(2101));
		}
	}

	/* System : MouseEvent [*****/

	public boolean isForeProcess(){ return n_isForeProcess(); }
	public void getMousePos(int[] pos)
	{
		int i = n_getMousePos();
		// Uses the same packing as getScreenSize: x comes from the high 16 bits and y from the low
		// 16, each sign-extended.
		pos[0] = (short)((i >>> 16) & 0xffff);
		pos[1] = (short)(i & 0xffff);
	}
	public void setMousePos(int x, int y){ n_setMousePos(x, y); }
	public int getModifiers(){ return n_getModifiers(); }
	public boolean isKeyPressed(int key){ return n_isKeyPressed(key); }
	public void setCursorVisible(boolean b){ n_setCursorVisible(b); }
	public void disableEvents(int[] id){ n_disableEvents(id); }
	public long getTimeMillis(){ return n_getTimeMillis(); }
	public void enableScreenSaver(boolean b){ n_enableScreenSaver(b); }

	private static native boolean n_isForeProcess();
	private static native int n_getMousePos();
	private static native void n_setMousePos(int x, int y);
	private static native int n_getModifiers();
	private static native boolean n_isKeyPressed(int key);
	private static native void n_setCursorVisible(boolean visible);
	private static native void n_disableEvents(int[] id);
	private static native void n_enableScreenSaver(boolean enable);
	private static native long n_getTimeMillis();


	/* System : Inline InputMetod ***/

	public void enableInputMethods(boolean b){ n_enableInputMethods(b); }
	public void setInputMethodPassiveMode(boolean floating){ n_setInputMethodPassiveMode(floating); }
	public boolean setInputMethodActiveMode(){ return n_setInputMethodActiveMode(); }
	public void setCandidateLocation(int x, int y){ n_setCandidateLocation(x, y); }

	private static native void n_enableInputMethods(boolean enable);
	private static native void n_setInputMethodPassiveMode(boolean floating);
	private static native boolean n_setInputMethodActiveMode();
	private static native void n_setCandidateLocation(int x, int y);


	/* Inline Web ***************/

	public void selectInlineWeb(int idx){ n_selectInlineWeb(idx); }
	public void setInlineWebURL(String url){ n_setInlineWebURL(url); }
	public void setInlineWebParam(String key, String val){}
	public void showInlineWeb(int x, int y, int w, int h){ n_showInlineWeb(x, y, w, h); }
	public void hideInlineWeb(){ n_hideInlineWeb(); }
	public String getInlineWebURL(){ return null; }
	public String getInlineWebParam(String key){ return null; }

	private static native void n_selectInlineWeb(int idx);
	private static native void n_setInlineWebURL(String url);
	private static native void n_showInlineWeb(int x, int y, int w, int h);
	private static native void n_hideInlineWeb();


	/* Graphics *****************/

	public GLGraphics getGLGraphics(){ return g; }
	public PixelFormat[] getPixelFormatList(){ return pflist; }
	public void createGraphics(PixelFormat f)
	{
		// The format's native reference selects the context; GLFunction is set up only on the
		// first graphics creation.
		n_createGraphics(f.getNativeRef());
		currentpf = f;
		if(! GLFunction.isInitialized()) GLFunction.init();
	}
	public PixelFormat getCurrentPixelFormat(){ return currentpf; }
	public void disposeGraphics()
	{
		// The framebuffer is deleted while the native graphics still exist, before
		// n_disposeGraphics tears them down.
		if(g instanceof GLGraphicsMac){
			((GLGraphicsMac)g).kglDeleteFramebuffer();
		}
		n_disposeGraphics();
	}
	public void swapBuffers(){ n_swapBuffers(); }
	public boolean makeCurrent(){ return n_makeCurrent(); }
	public void free(){ n_free(); }

	private static native void n_createGraphics(long pfref);
	private static native void n_disposeGraphics();
	private static native void n_swapBuffers();
	private static native boolean n_makeCurrent();
	private static native void n_free();


	/* Audio ********************/

	public AudioManager getAudioManager()
	{
		// initAudio runs at most once, because audio becomes non-null on success or failure; a
		// failure permanently selects EmptyAudioManager.obj.
		if(audio == null){
			if(AudioManagerMac.initAudio()){
				audio = new AudioManagerMac(this);
			}else{
				audio = EmptyAudioManager.obj;
			}
		}
		return audio;
	}


	/* Controller ***************/

	public void scanControllers()
	{
		if(ctrls != null)
		{
			// Previous controllers are disposed before the native scan replaces the array.
			for(int l = 0; l < ctrls.length; l++) ctrls[l].dispose();
		}
		ctrls = n_scanControllers();
	}
	public int getNumControllers(){ return (ctrls == null) ? 0 : ctrls.length; }
	/**
	 * Negative or out-of-range indexes, or a list never scanned, give null instead of throwing.
	 */
	public Controller getController(int l){ return (l >= 0 && ctrls != null && l < ctrls.length) ? ctrls[l] : null; }

	private static native Controller[] n_scanControllers();
}
