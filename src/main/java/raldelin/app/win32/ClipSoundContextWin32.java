/*
 * Wraps one native clip built from a SoundSource's wave data and hands out Sounds that each play
 * it through one of a fixed number of native buffers. The located array mirrors which Sound
 * currently occupies each buffer index: play records the slot it obtained, and stop clears the
 * slot that the native stop reports. Operations that run checkContext reject Sounds from another
 * context, and they reject any call made after disposeContext has zeroed nativeref.
 */
package raldelin.app.win32;

import java.nio.ByteBuffer;

import raldelin.app.AudioConstants;
import raldelin.app.Sound;
import raldelin.app.SoundContext;
import raldelin.app.SoundSource;

/**
 * clip SoundContext for Windows.
 * 
 * This class is used by AudioManagerWin32 for implementation of SoundContext
 * functions. It's simply a wrapper for ktpraf native implementation.
 * 
 * this class is also a factory for Sound.
 */
public class ClipSoundContextWin32 extends SoundContext implements AudioConstants
{
  SoundSource source;
  long nativeref;
  int bufnum;
  Sound[] located; // located[idx]:buffer[idx] for sound

  ClipSoundContextWin32( SoundSource ss, int algo, int bn )
  {
    source = ss;
    bufnum = bn;
    located = new Sound[ bufnum ];
    // The whole wave buffer up to its limit is handed to native code as the clip data. bufnum
    // fixes both the native buffer count and the size of located.
    nativeref = initNative( source.freq, source.samplebits, source.channel, source.wave, source.wave.limit(), source.flags, algo, bn );
  }

  public synchronized void disposeContext()
  {
    // Disposal is idempotent: a second call sees nativeref 0 and returns without touching native
    // code.
    if( nativeref==0L ) return;
    disposeNative( nativeref );
    nativeref = 0L;
    for( int l=0; l<located.length; l++ ) located[l] = null;
    bufnum = 0;
  }

  protected Sound createSound()
  {
    checkContext(null);
    // Initial per-sound settings come from the source, with these defaults when it has no value:
    // volume 1, pan 0.5, pitch 1, min distance 1, max distance 10.
    float volume  = source.getParamf( 1000, 1 );
    float pan     = source.getParamf( 1001, 0.5f );
    float pitch   = source.getParamf( 1002, 1 );
    float mindist = source.getParamf( 1004, 1 );
    float maxdist = source.getParamf( 1005, 10 );
    long r = createSoundNative( nativeref, volume,pan,pitch, mindist,maxdist );
    return new Sound( this,r );
  }
  protected synchronized void disposeSound( Sound s )
  {
    // playing() runs checkContext, so a Sound from another context, or a context already disposed,
    // throws there before the native release.
    if( playing(s) ) throw new IllegalStateException( "can't finalize playing sound..." );
    disposeSoundNative( s.getReference() );
  }

  protected synchronized boolean play( Sound s, boolean loop )
  {
    checkContext(s);
    // get buffer idx to be used.
    long ref = s.getReference();
    // A non-negative index means the sound already holds a buffer, so it is restarted there
    // without taking another slot or changing located.
    int bufidx = playingNative( ref );
    if( bufidx >= 0 ) return playNative( ref, bufidx, loop );

    // Otherwise a free buffer is requested, using the source's id 1008 value (default 1) as the
    // hint. For example, if native returns 2 and the play succeeds, located[2] becomes this Sound.
    // A result of -1, or a failed play, leaves located untouched and returns false.
    int rhint = (int)source.getParamf( 1008, 1 );
    bufidx = getFreeBufferIndexNative( nativeref, rhint );
    if( bufidx >= 0 && playNative( ref, bufidx, loop ) )
    {
      located[bufidx] = s;
      return true;
    }
    return false;
  }
  protected synchronized void stop( Sound s )
  {
    checkContext(s);
    // stopNative reports the buffer index the sound was released from. A negative value means it
    // held none, and then no slot is cleared.
    int i=stopNative( s.getReference() );
    if( i>=0 ) located[i] = null;
  }
  protected synchronized boolean playing( Sound s )
  {
    checkContext(s);
    if( playingNative( s.getReference() ) >= 0 ) return true;
    return false;
  }

  protected boolean setParamf( Sound s, int id, float v )
  {
    long ref = s.getReference();
    switch( id )
    {
      case 1000:   setVolumeNative( ref, v ); break;
      case 1001:   setPanNative( ref, v ); break;
      case 1002:   setPitchNative( ref, v ); break;
      case 1004:   setMinDistanceNative( ref, v ); break;
      case 1005:   setMaxDistanceNative( ref, v ); break;
      default: return false;
    }
    return true;
  }
  protected synchronized boolean setParamv( Sound s, int id, Object v )
  {
    long ref = s.getReference();
    switch( id )
    {
      case 1003:
      {
        float[] f=(float[])v;
        setPositionNative( ref,f[0],f[1],f[2] );
        break;
      }
      case 1012:
      {
        // Only the first element of the int[] is used as the new cursor.
        setCursorNative( ref,((int[])v)[0] );
        break;
      }
      default: return false;
    }
    return true;
  }
  protected synchronized float getParamf( Sound s, int id, float def )
  {
    long ref = s.getReference();
    switch( id )
    {
      case 1000:   return getVolumeNative( ref );
      case 1001:   return getPanNative( ref );
      case 1002:   return getPitchNative( ref );
      case 1004:   return getMinDistanceNative( ref );
      case 1005:   return getMaxDistanceNative( ref );
    }
    return def;
  }
  protected synchronized Object getParamv( Sound s, int id, Object v )
  {
    long ref = s.getReference();
    switch( id )
    {
      case 1003:
      {
        if( v instanceof float[] && ((float[])v).length>=3 )
        {
          getPositionNative( ref,(float[])v );
          return v;
        }
      }
      // falls through to the cursor case
      case 1012:
      {
        // A value that is not an int[] with at least one element yields null.
        if( !(v instanceof int[]) || ((int[])v).length<1 ) break;
        ((int[])v)[0] = getCursorNative( ref );
        return v;
      }
    }
    return null;
  }

  private synchronized void checkContext( Sound s )
  {
    // Ownership is checked before disposal. Passing null, as createSound does, skips the ownership
    // test.
    if( s!=null && s.getSoundContext()!=this ) throw new IllegalArgumentException( "mismatch context." );
    if( nativeref==0L ) throw new IllegalStateException( "SoundContext already disposed." );
  }

  static native long initNative( float freq, int bits, int channel, ByteBuffer dat, int bytes, byte flags, int algo, int bufnum );
  static native void disposeNative( long ref );
  static native long createSoundNative( long ref, float volume,float pan,float pitch, float mindist,float maxdist );
  static native void disposeSoundNative( long ref );
  static native boolean playNative( long ref, int bufidx, boolean loop );
  static native int   stopNative( long ref );
  static native int   playingNative( long ref );

  static native int   getFreeBufferIndexNative( long ref, int rhint );

  static native void setPanNative( long ref, float v );
  static native void setVolumeNative( long ref, float v );
  static native void setPitchNative( long ref, float v );
  static native void setCursorNative( long ref, int v );
  static native void setMinDistanceNative( long ref, float v );
  static native void setMaxDistanceNative( long ref, float v );
  static native void setPositionNative( long ref, float x, float y, float z );
  static native float getPanNative( long ref );
  static native float getVolumeNative( long ref );
  static native float getPitchNative( long ref );
  static native float getMinDistanceNative( long ref );
  static native float getMaxDistanceNative( long ref );
  static native void getPositionNative( long ref, float[] d );
  static native int getCursorNative( long ref );
}
