/*
 * Implements the Console for Windows by forwarding nearly every operation to static native methods
 * in a library loaded when the class initializes. Creating a window or display refreshes the
 * cached pixel-format list and display mode, so the getters reflect native state after each
 * change. Each update drains the platform event queue into postEvent. The same instance also
 * supplies the GL graphics object, the audio manager and the game controllers, keeping them in
 * fields between calls.
 */
package raldelin.app.win32;

import java.awt.dnd.DnDConstants;
import java.io.File;

import raldelin.app.AudioManager;
import raldelin.app.Console;
import raldelin.app.Controller;
import raldelin.app.DisplayMode;
import raldelin.app.EmptyAudioManager;
import raldelin.gfx.GLFunction;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLGraphicsWin;
import raldelin.gfx.PixelFormat;
import raldelin.kwt.event.Event;

/**
 * WinConsole is an implementation of raldelin.app.Console that supports
 * Windows platform. This class is also a factory for GLGraphics,
 * AudioManager and Controller.
 */
public class WinConsole extends Console
{
  private final GLGraphics g = new GLGraphicsWin();
  /**
   * This is read from native code at construction, which relies on the static initializer having
   * already loaded the library and run n_init.
   */
  private DisplayMode dispmode = n_getDisplayMode();
  /**
   * Stays null until a window, full window or display has been created successfully.
   */
  private PixelFormat[] pflist;
  private PixelFormat currentpf;
  private AudioManager audio;
  private Controller[] ctrls;

  static
  {
    String s = System.getProperty( "ktpraf.file" );
    // A system property can name a different library to load in place of the default. n_init runs
    // right after loading, before any instance can reach other native methods.
    if( s!=null ) System.loadLibrary( s ); else System.loadLibrary( "ktpraf" );
    n_init();
  }
  private static native void n_init();

  public DisplayMode[] getDisplayModeList() { return n_getDisplayModeList(); }
  public boolean isDisplayAvailable( DisplayMode d )
  {
    return n_isDisplayAvailable( d.width,d.height,d.colordepth,d.refreshrate );
  }
  public void createWindow( String title, int w, int h, int winmode )
  {
    if( !n_createWindow( title,w,h,winmode ) )
    {
      throw new RuntimeException( "createWindow failed" );
    }
    // The cached values are refreshed only on success, because a failure throws first and leaves
    // the previous values in place.
    pflist = n_getPixelFormatList();
    dispmode = n_getDisplayMode();
  }
  public void createFullWindow()
  {
    if( !n_createFullWindow() )
    {
      throw new RuntimeException( "createFullWindow failed" );
    }
    pflist = n_getPixelFormatList();
    dispmode = n_getDisplayMode();
  }
  public void createDisplay( DisplayMode d )
  {
    if( !n_createDisplay( d.width,d.height,d.colordepth,d.refreshrate ) )
    {
      throw new RuntimeException( "createDisplay failed" );
    }
    pflist = n_getPixelFormatList();
    dispmode = n_getDisplayMode();
  }
  public void disposeDisplay()
  {
    // The pixel-format list is kept as it was; only the display mode is reread.
    if( !n_disposeDisplay() ) throw new RuntimeException( "disposeDisplay failed" );
    dispmode = n_getDisplayMode();
  }
  public DisplayMode getDisplayMode() { return dispmode; }
  public void getScreenSize( int[] s )
  {
    int i = n_getScreenSize();
    // The native int packs width in the high 16 bits and height in the low 16, so 0x05000300 gives
    // 1280 and 768. The short cast sign-extends, so a half of 0xFFFF becomes -1.
    s[0] = (short)((i>>>16) & 0xffff);
    s[1] = (short)(i & 0xffff);
  }
  public int getWindowHandle() { return n_getWindowHandle(); }

  private static native DisplayMode[] n_getDisplayModeList();
  private static native boolean n_isDisplayAvailable( int width, int height, int colordepth, int refreshrate );
  private static native boolean n_createWindow( String title, int w, int h, int winmode );
  private static native boolean n_createFullWindow();
  private static native boolean n_createDisplay( int width, int height, int colordepth, int refreshrate );
  private static native boolean n_disposeDisplay();
  private static native PixelFormat[] n_getPixelFormatList();
  private static native DisplayMode n_getDisplayMode();
  private static native int n_getScreenSize();
  private static native int n_getWindowHandle();

  public void update()
  {
    n_update();

    Event e;
    while( (e=n_peekEvent())!=null ) postEvent( e );
  }
  public void yield()
  {
    // Interruption, and any other exception during the 1 ms sleep, is ignored.
    try{ Thread.sleep( 1 ); }catch( Exception e ){}
  }
  public void enableDrop( boolean b ) { n_enableDrop(b); }
  public void minimize( boolean b )   { n_minimize(b); }

  private static native void   n_update();
  private static native Event  n_peekEvent();
  private static native void n_enableDrop( boolean b );
  private static native void n_minimize( boolean b );

  public int getPlatformID() { return 0; }
  public File getCommonDirectory() { return null; }
  public int getCommandModifier() { return 2; }
  public int getDnDAction( int modif )
  {
    // Modifier 1 maps to move, 2 to copy and 3 to link. Every other value, including 0, falls back
    // to copy.
    switch( modif )
    {
    case 1: return DnDConstants.ACTION_MOVE;
    case 2: return DnDConstants.ACTION_COPY;
    case 3: return DnDConstants.ACTION_LINK;
    }
    return DnDConstants.ACTION_COPY;
  }
  public Object command( int id, Object o ) { return n_command( id,o ); }

  private static native Object n_command( int id, Object o );

  public boolean isForeProcess() { return n_isForeProcess(); }
  public void   getMousePos( int[] p )
  {
    int i = n_getMousePos();
    // This uses the same packing as getScreenSize; the short cast lets a negative coordinate such
    // as 0xFFFF, which becomes -1, come through.
    p[0] = (short)((i>>>16) & 0xffff);
    p[1] = (short)(i & 0xffff);
  }
  public void   setMousePos( int x, int y ) { n_setMousePos( x,y ); }
  public int    getModifiers() { return n_getModifiers(); }
  public boolean isKeyPressed( int key ) { return n_isKeyPressed( key ); }
  public void   setCursorVisible( boolean b ) { n_setCursorVisible(b); }
  public void   disableEvents( int[] id ) { n_disableEvents( id ); }
  public long   getTimeMillis() { return n_getTimeMillis(); }
  public void   enableScreenSaver( boolean b ) { n_enableScreenSaver(b); }

  private static native boolean n_isForeProcess();
  private static native int n_getMousePos();
  private static native void n_setMousePos( int x, int y );
  private static native int n_getModifiers();
  private static native boolean n_isKeyPressed( int key );
  private static native void n_setCursorVisible( boolean b );
  private static native void n_disableEvents( int[] id );
  private static native long n_getTimeMillis();
  private static native void n_enableScreenSaver( boolean b );

  public void enableInputMethods( boolean b ) { n_enableInputMethods(b); }
  public void setInputMethodPassiveMode( boolean floating ) { n_setInputMethodPassiveMode(floating); }
  public boolean setInputMethodActiveMode() { return n_setInputMethodActiveMode(); }
  public void setCandidateLocation( int x, int y )  { n_setCandidateLocation(x,y); }

  private static native void n_enableInputMethods( boolean b );
  private static native void n_setInputMethodPassiveMode( boolean floating );
  private static native boolean n_setInputMethodActiveMode();
  private static native void n_setCandidateLocation( int x, int y );

  public void selectInlineWeb( int idx ) { n_selectInlineWeb(idx); }
  public void setInlineWebURL( String url ) { n_setInlineWebURL(url); }
  public void showInlineWeb( int x, int y, int w, int h ) { n_showInlineWeb(x,y,w,h); }
  public void hideInlineWeb() { n_hideInlineWeb(); }
  public void setInlineWebParam( String key, String val ) { n_setInlineWebParam(key,val); }
  public String getInlineWebURL() {return n_getInlineWebURL(); }
  public String getInlineWebParam( String key ) {return n_getInlineWebParam(key); }

  private static native void n_selectInlineWeb( int idx );
  private static native void n_setInlineWebURL( String url );
  private static native void n_showInlineWeb( int x, int y, int w, int h );
  private static native void n_hideInlineWeb();
  private static native void n_setInlineWebParam( String key, String val );
  private static native String n_getInlineWebURL();
  private static native String n_getInlineWebParam( String key );

  public GLGraphics getGLGraphics() { return g; }
  public PixelFormat[] getPixelFormatList() { return pflist; }
  public void createGraphics( PixelFormat f )
  {
    n_createGraphics( f.getNativeRef() );
    // The format is remembered only after the native call returns. The GL function table is
    // initialized once, on the first call that finds it uninitialized.
    currentpf = f;

    if( !GLFunction.isInitialized() ) GLFunction.init();
  }
  public PixelFormat getCurrentPixelFormat() { return currentpf; }
  public void disposeGraphics() { n_disposeGraphics(); }
  public void swapBuffers() { n_swapBuffers(); }
  public boolean makeCurrent() { return n_makeCurrent(); }
  public void free() { n_free(); }

  private static native void n_createGraphics( long ref );
  private static native void n_disposeGraphics();
  private static native void n_swapBuffers();
  private static native boolean n_makeCurrent();
  private static native void n_free();

  public AudioManager getAudioManager()
  {
    // The manager is created on first use and cached. If construction throws, for example because
    // native audio initialization reports false, the shared empty manager is cached instead and
    // native setup is not retried.
    if( audio==null ) try{ audio = new AudioManagerWin32( this ); }
    catch( Exception e )
    {
      audio = EmptyAudioManager.obj;
    }
    return audio;
  }

  public void scanControllers()
  {
    if( ctrls!=null )
    {
      // Previously scanned controllers are disposed before the native rescan replaces the array.
      for( int l=0; l<ctrls.length; l++ ) ctrls[l].dispose();
    }
    ctrls = n_scanControllers();
  }
  public int getNumControllers() { return ctrls==null ? 0 : ctrls.length; }
  public Controller getController( int l )
  {
    // Out-of-range indices, and calls made before the first scan, return null instead of throwing.
    return l>=0 && ctrls!=null && l<ctrls.length ? ctrls[l] : null;
  }

  private static native Controller[] n_scanControllers();
}
