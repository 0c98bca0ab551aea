/*
 * Drives a single native player that every Sound from this context shares: Sounds are created with
 * reference 0, and the calls act on the context's own nativeref rather than on the Sound. Ids 1000
 * to 1002 set and read volume, pan and pitch. Ids 1015, 1016 and 1019 set a song file, a trick
 * value and stream data, while 1018 reads the stream size.
 */
package raldelin.app.win32;

import raldelin.app.AudioConstants;
import raldelin.app.Sound;
import raldelin.app.SoundContext;

public class KDJSoundContextWin32 extends SoundContext implements AudioConstants
{
  long nativeref;

  KDJSoundContextWin32()  { nativeref=n_init(); }

  protected Sound createSound()
  {
    checkContext(null);
    // No native per-sound object exists, which is also why disposeSound has nothing to release.
    return new Sound( this,0L );
  }
  /**
   * Releases the native player and resets nativeref, so checkContext reports disposal afterwards.
   */
  public synchronized void disposeContext()
  {
    if( nativeref==0L ) return;
    n_dispose( nativeref );
    nativeref = 0L;
  }
  protected void disposeSound( Sound s )
  {
  }

  protected boolean play( Sound s, boolean loop )
  {
    checkContext(s);
    return n_play( nativeref, loop );
  }
  /**
   * stop and playing act on the shared player without calling checkContext, so they reach native
   * code whichever Sound is passed.
   */
  protected void stop( Sound s )
  {
    n_stop( nativeref );
  }
  protected boolean playing( Sound s )
  {
    if( n_playing( nativeref ) >= 0 ) return true;
    return false;
  }

  protected boolean setParamf( Sound s, int id, float v )
  {
    switch( id )
    {
      case 1000:   n_setVolume( nativeref, v ); break;
      case 1001:   n_setPan( nativeref, v ); break;
      case 1002:   n_setPitch( nativeref, v ); break;
    }
    // Returns true for every id, including ones that match no case.
    return true;
  }
  protected boolean setParamv( Sound s, int id, Object v )
  {
    switch( id )
    {
      case 1015:
        // Only a String is accepted as the song file name; any other value returns false without a
        // native call.
        return setKDJSong( v );
      case 1016:
        // Accepts any Number, truncated by intValue, so 3.7 becomes 3.
        n_setKDJTrick( nativeref, ((Number)v).intValue() );
        return true;
      case 1019:
        // The object is passed to native code without conversion.
        n_writeStream( nativeref, v );
        return true;
    }
    return false;
  }
  private boolean setKDJSong( Object v )
  {
    if( v instanceof String ) return n_setKDJSongFile( nativeref, (String)v );
    return false;
  }

  protected synchronized float getParamf( Sound s, int id, float def )
  {
    switch( id )
    {
      case 1000:   return n_getVolume( nativeref );
      case 1001:   return n_getPan( nativeref );
      case 1002:   return n_getPitch( nativeref );
      case 1018:   return n_getStreamSize( nativeref );
    }
    return def;
  }
  protected synchronized Object getParamv( Sound s, int id, Object v )
  {
    // No vector parameters are supported, so the given object is never filled.
    return null;
  }

  private synchronized void checkContext( Sound s )
  {
    if( s!=null && s.getSoundContext()!=this ) throw new IllegalArgumentException( "mismatch context." );
    if( nativeref==0L ) throw new IllegalStateException( "SoundContext already disposed." );
  }

  static native long n_init();
  static native void n_dispose( long ref );
  static native boolean n_play( long ref, boolean loop );
  static native int   n_stop( long ref );
  static native int   n_playing( long ref );
  static native void n_setPan( long ref, float v );
  static native void n_setVolume( long ref, float v );
  static native void n_setPitch( long ref, float v );
  static native boolean n_setKDJSongFile( long ref, String name );
  static native void n_setKDJTrick( long ref, int v );
  static native void n_writeStream( long ref, Object obj );
  static native float n_getPan( long ref );
  static native float n_getVolume( long ref );
  static native float n_getPitch( long ref );
  static native float n_getStreamSize( long ref );
}
