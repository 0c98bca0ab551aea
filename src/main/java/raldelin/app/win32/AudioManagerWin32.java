/*
 * Wraps a native Windows audio engine behind the AudioManager interface. Construction runs native
 * initialization and throws a RuntimeException if it reports false. Global parameters are routed
 * by integer id to static native setters and getters. Clip contexts are built per SoundSource,
 * while one shared context-and-Sound pair is created on first demand and reused afterwards.
 */
package raldelin.app.win32;

import raldelin.app.AudioConstants;
import raldelin.app.AudioManager;
import raldelin.app.Sound;
import raldelin.app.SoundContext;
import raldelin.app.SoundSource;

/**
 * AudioManager for Windows.
 * 
 * This class is used by WinConsole for implementation of AudioManager
 * functions. It's simply a wrapper for ktpraf native implementation.
 * 
 * This class is also a factory for Sound and SoundContext.
 */
public class AudioManagerWin32 extends AudioManager implements AudioConstants
{
  WinConsole cons;
  KDJSoundContextWin32 kdjcontext;
  Sound kdjsound;

  /**
   * create manager instance with specified console.
   * @param console owning console
   */
  public AudioManagerWin32( WinConsole console )
  {
    if( !initNative() ) throw new RuntimeException( "AudioManager initialization error" );
    cons = console;
  }
  /**
   * The pair is created once under the lock, and every later call returns the same Sound. Its
   * reference is 0 because the shared context does its work on its own native player.
   */
  public synchronized Sound getKDJSound()
  {
    if( kdjcontext==null )
    {
      kdjcontext = new KDJSoundContextWin32();
      kdjsound = new Sound( kdjcontext, 0L );
    }
    return kdjsound;
  }

  protected SoundContext createSoundContext( SoundSource source, int algo, int bufnum )
  {
    ClipSoundContextWin32 csc = new ClipSoundContextWin32( source, algo, bufnum );
    return csc;
  }

  /**
   * Returns false for any id it doesn't route, so the caller can tell the setting wasn't applied.
   * For id 1007 the float is truncated to an int, so 2.9f sets 2.
   */
  public synchronized boolean setParamf( int id, float v )
  {
    switch( id )
    {
      case 1000:   setVolumeNative( v ); break;
      case 1001:   setPanNative( v ); break;
      case 1007:   setSpeakerNative( (int)v ); break;
      default: return false;
    }
    return true;
  }
  public synchronized boolean setParamv( int id, Object v )
  {
    switch( id )
    {
      case 1006:
      {
        float[] f=(float[])v;
        // The array must hold at least nine floats, passed as three x/y/z triples in the order the
        // native parameter names give: p, then f, then u.
        setListenerNative( f[0],f[1],f[2],f[3],f[4],f[5],f[6],f[7],f[8] );
        return true;
      }
      default: return false;
    }
  }
  public float getParamf( int id, float def )
  {
    switch( id )
    {
      case 1000:   return getVolumeNative();
      case 1001:   return getPanNative();
      case 1007:   return (float)getSpeakerNative();
      default: return def;
    }
  }
  public Object getParamv( int id, Object v )
  {
    switch( id )
    {
      case 1006:
      {
        // Only a float[] of nine or more elements is filled in place and returned; anything else
        // breaks out of the switch to the null result.
        if( !(v instanceof float[]) || ((float[])v).length<9 ) break;
        getListenerNative( (float[])v );
        return v;
      }
    }
    return null;
  }
  public synchronized void commit()
  {
    commitNative();
  }

  static native boolean initNative();
  static native void setPanNative( float v );
  static native void setVolumeNative( float v );
  static native void setListenerNative( float px,float py,float pz, float fx,float fy,float fz, float ux,float uy,float uz );
  static native void setSpeakerNative( int v );
  static native float getPanNative();
  static native float getVolumeNative();
  static native void getListenerNative( float[] d );
  static native int getSpeakerNative();
  static native void commitNative();
}
