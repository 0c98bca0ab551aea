/*
 * Drives a single native media stream owned by the context. Every Sound it creates carries
 * reference 0, and all playback and parameter calls use the context's nativeref, so all those
 * Sounds control the same stream. A stream is loaded with open, either directly or through
 * setParamv id 1015; id 1016 with Integer 1 stops it, and id 1019 writes float samples into it.
 * After disposeContext, createSound and play throw.
 */
package raldelin.app.mac;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import raldelin.app.AudioConstants;
import raldelin.app.Sound;
import raldelin.app.SoundContext;

public class MediaSoundContextMac extends SoundContext implements AudioConstants
{
	static native long initNative();
	static native long initThreadNative(long ref);
	static native boolean openNative(long ref, String name);
	static native void disposeNative(long ref);
	static native boolean playNative(long ref, boolean loop);
	static native int stopNative(long ref);
	static native int playingNative(long ref);
	static native boolean taskNative(long ref);
	static native void writeStream(long ref, float[] samples, int read);
	static native void setPanNative(long ref, float pan);
	static native void setVolumeNative(long ref, float volume);
	static native void setPitchNative(long ref, float pitch);
	static native float getPanNative(long ref);
	static native float getVolumeNative(long ref);
	static native float getPitchNative(long ref);
	static native float getStreamSizeNative(long ref);

	long nativeref;

	MediaSoundContextMac()
	{
		nativeref = initNative();
	}

	protected Sound createSound()
	{
		checkContext(null);
		return new Sound(this, 0);
	}

	public synchronized boolean open(File file) throws IOException
	{
		// Only existence is checked here; the absolute path goes to native code and its success
		// flag is returned.
		if(! file.exists()) throw new FileNotFoundException(""+file);
		String name = file.getAbsolutePath();
		boolean opened = openNative(nativeref, name);
		return opened;
	}
	public synchronized boolean open(String name) throws IOException
	{
		// A null name returns false without touching the native stream.
		if(name == null) return false;
		boolean opened = openNative(nativeref, name);
		return opened;
	}

	/**
	 * Releases the native stream and resets nativeref, so checkContext reports disposal for this
	 * context afterwards.
	 */
	public synchronized void disposeContext()
	{
		if(nativeref != 0){
			disposeNative(nativeref);
			nativeref = 0;
		}
	}
	/**
	 * There is nothing to free per Sound, since Sounds hold no native reference of their own.
	 */
	protected void disposeSound(Sound s)
	{
	}

	protected synchronized boolean play(Sound s, boolean loop)
	{
		checkContext(s);
		boolean played = playNative(nativeref, loop);
		return played;
	}
	protected synchronized void stop(Sound s)
	{
		stopNative(nativeref);
	}
	protected synchronized boolean playing(Sound s)
	{
		// Any non-zero native result counts as playing.
		if(playingNative(nativeref) != 0) return true;
		return false;
	}

	protected synchronized boolean setParamf(Sound s, int id, float v)
	{
		switch(id)
		{
			case 1000:
				setVolumeNative(nativeref, v);
				break;
			case 1001:
				setPanNative(nativeref, v);
				break;
			case 1002:
				setPitchNative(nativeref, v);
				break;
			default:
				return false;
		}
		return true;
	}
	protected boolean setParamv(Sound s, int id, Object v)
	{
		switch(id)
		{
			case 1015:
				// A failure in open, including a value that is not a String, is printed and
				// reported as false.
				try{
					return open((String)v);
				}catch(Exception ex){
					ex.printStackTrace();
					return false;
				}
			case 1016:
				// Only the value 1 acts, stopping the stream; other values and types are ignored.
				if(v instanceof Integer){
					int val = ((Integer)v).intValue();
					switch(val)
					{
						case 1:
							stop(s);
							break;
					}
				}
				break;
			case 1019:
				if(v instanceof float[]){
					// The whole array length is passed as the sample count.
					writeStream(nativeref, (float[])v, ((float[])v).length);
				}
				break;
		}
		// Ids 1016 and 1019 reach here and report false even after acting, and so do unknown ids.
		return false;
	}
	protected float getParamf(Sound s, int id, float def)
	{
		switch(id)
		{
			case 1000:
				return getVolumeNative(nativeref);
			case 1001:
				return getPanNative(nativeref);
			case 1002:
				return getPitchNative(nativeref);
			case 1018:
				return getStreamSizeNative(nativeref);
		}
		return def;
	}
	protected Object getParamv(Sound s, int id, Object v) { return null; }

	private synchronized void checkContext(Sound s)
	{
		if(s != null && s.getSoundContext() != this){
			throw new IllegalArgumentException(
				"mismatch context.");
		}
		if(nativeref == 0){
			throw new IllegalStateException(
				"SoundContext already disposed.");
		}
	}
}
