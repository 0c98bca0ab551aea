/*
 * Bridges global audio settings to native functions and supplies sound contexts. Clip sources get
 * a ClipSoundContextMac, while media playback goes through one lazily created MediaSoundContextMac
 * and its single Sound. Parameter ids are routed by switch to matching native setters and getters,
 * and the set methods report whether the id was handled.
 */
package raldelin.app.mac;

import java.io.File;
import java.io.IOException;

import raldelin.app.AudioConstants;
import raldelin.app.AudioManager;
import raldelin.app.Sound;
import raldelin.app.SoundContext;
import raldelin.app.SoundSource;

public class AudioManagerMac extends AudioManager implements AudioConstants
{
	static native boolean initAudio();
	static native void setPanNative(float pan);
	static native void setVolumeNative(float volume);
	static native void setListenerNative(
		float x, float y, float z,
		float fx, float fy, float fz,
		float ux, float uy, float uz);
	static native void setSpeakerNative(int speaker);
	static native void setDistanceFactorNative(float factor);
	static native float getPanNative();
	static native float getVolumeNative();
	static native void getListenerNative(float[] listener);
	static native int getSpeakerNative();
	static native float getDistanceFactorNative();
	static native void commitNative();

	MacConsole console;
	MediaSoundContextMac mscontext;
	Sound mediasound;

	public AudioManagerMac(MacConsole mc){ console = mc; }

	/**
	 * Creates the shared context and Sound on first use. Each later call reopens that same
	 * context, so every Sound returned is one instance that now points at the newest file. A
	 * missing file makes open throw, which is logged and turns into null.
	 */
	public synchronized Sound getKDJSound(File f)
	{
		if(mscontext == null){
			mscontext = new MediaSoundContextMac();
			// Reference 0 is enough because the media context drives its own native stream rather
			// than per-sound references.
			mediasound = new Sound(mscontext, 0);
		}
		try{
			mscontext.open(f);
		}catch(IOException e){
			System.err.println("media loading failed : "+e);
			return null;
		}
		return mediasound;
	}
	public synchronized Sound getKDJSound(){
		if(mscontext == null){
			mscontext = new MediaSoundContextMac();
			mediasound = new Sound(mscontext, 0);
		}
		return mediasound;
	}

	protected SoundContext createSoundContext(SoundSource ss, int algo, int bufnum)
	{
		ClipSoundContextMac csc = new ClipSoundContextMac(ss, algo, bufnum);
		return csc;
	}

	public synchronized boolean setParamf(int id, float v)
	{
		switch(id)
		{
			case 1000:
				setVolumeNative(v);
				break;
			case 1001:
				setPanNative(v);
				break;
			case 1007:
				// The value arrives as a float and is truncated, so 2.9 becomes 2.
				setSpeakerNative((int)v);
				break;
			case 1009:
				setDistanceFactorNative(v);
				break;
			default:
				return false;
		}
		return true;
	}
	public synchronized boolean setParamv(int id, Object v)
	{
		switch(id)
		{
			case 1006:
			{
				// Needs a float[] of at least nine values, in the parameter order of
				// setListenerNative; a shorter array or another type throws instead of returning
				// false.
				float[] f = (float[])v;
				setListenerNative(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]);
				return true;
			}
			default:
				return false;
		}
	}
	public float getParamf(int id, float def)
	{
		switch(id)
		{
			case 1000:
				return getVolumeNative();
			case 1001:
				return getPanNative();
			case 1007:
				return getSpeakerNative();
			case 1009:
				return getDistanceFactorNative();
		}
		return def;
	}
	public Object getParamv(int id, Object v)
	{
		switch(id)
		{
			case 1006:
				// Anything but a float[] of length nine or more yields null; otherwise native code
				// fills the caller's array and that same array is returned.
				if(!(v instanceof float[]) || ((float[])v).length < 9){
					break;
				}
				getListenerNative((float[])v);
				return v;
		}
		return null;
	}

	public synchronized void commit(){ commitNative(); }
}
