/*
 * Wraps one native clip built from a SoundSource's wave data, from which any number of Sounds are
 * created, each holding its own native reference. Up to bufnum playback slots are tracked in
 * located. play hands the native side the references currently in each slot and records the Sound
 * in whatever slot index comes back, and stop frees that slot. checkContext guards createSound,
 * play, stop and playing against sounds from another context and against use after disposeContext.
 */
package raldelin.app.mac;

import java.nio.ByteBuffer;

import raldelin.app.AudioConstants;
import raldelin.app.Sound;
import raldelin.app.SoundContext;
import raldelin.app.SoundSource;

public class ClipSoundContextMac extends SoundContext implements AudioConstants
{
	static native long initNative(float freq, int samplebits, int channel, ByteBuffer wave, int waveLimit, int algo, int bufnum);
	static native void disposeNative(long ref);
	static native long createSoundNative(long ref, float volume, float pan, float pitch, float mindist, float maxdist);
	static native void disposeSoundNative(long ref);
	static native int playNative(long ref, boolean loop, int rhint, int[] orgref, int bufnum);
	static native int stopNative(long ref);
	static native int playingNative(long ref);
	static native void setPanNative(long ref, float pan);
	static native void setVolumeNative(long ref, float volume);
	static native void setPitchNative(long ref, float pitch);
	static native void setMinDistanceNative(long ref, float mindist);
	static native void setMaxDistanceNative(long ref, float maxdist);
	static native void setPositionNative(long ref, float x, float y, float z);
	static native float getPanNative(long ref);
	static native float getVolumeNative(long ref);
	static native float getPitchNative(long ref);
	static native float getMinDistanceNative(long ref);
	static native float getMaxDistanceNative(long ref);
	static native void getPositionNative(long ref, float[] pos);

	SoundSource source;
	long nativeref;
	int bufnum;
	/**
	 * located[i] is the Sound last placed in slot i, or null when free; locref is scratch space
	 * that play reuses to pass those references as ints.
	 */
	Sound[] located;
	int[] locref;

	ClipSoundContextMac(SoundSource ss, int algo, int bufcount)
	{
		source = ss;
		bufnum = bufcount;
		located = new Sound[bufnum];
		locref = new int[bufnum];
		// Only bytes up to the buffer's limit are handed over as wave data.
		nativeref = initNative(
			ss.freq, ss.samplebits, ss.channel, ss.wave, ss.wave.limit(),
			algo, bufcount);
	}

	public synchronized void disposeContext()
	{
		// A second call returns here, so disposal happens once.
		if(nativeref == 0) return;
		for(int sl = 0; sl < located.length; sl++){
			// Sounds still occupying slots are stopped before the native clip they play from is
			// freed.
			if(located[sl] != null) located[sl].stop();
			located[sl] = null;
		}
		disposeNative(nativeref);
		nativeref = 0;
		// Zeroing bufnum makes the slot loops in play and stop do nothing, and zeroing nativeref
		// makes checkContext throw.
		bufnum = 0;
	}

	protected Sound createSound()
	{
		checkContext(null);

		// Source parameters seed the new sound, falling back to volume 1.0, pan 0.5, pitch 1.0 and
		// distances 1.0 to 10.0.
		float volume = source.getParamf(1000, 1.0f);
		float pan = source.getParamf(1001, 0.5f);
		float pitch = source.getParamf(1002, 1.0f);
		float mindist = source.getParamf(1004, 1.0f);
		float maxdist = source.getParamf(1005, 10.0f);

		long r = createSoundNative(nativeref,
			volume, pan, pitch,
			mindist, maxdist);
		return new Sound(this, r);
	}
	protected void disposeSound(Sound s){ disposeSoundNative(s.getReference()); }

	protected boolean play(Sound s, boolean loop)
	{
		checkContext(s);

		long ref = s.getReference();
		// Taken from source parameter 1008, default 1, truncated to int.
		int rhint = (int)source.getParamf(1008, 1);

		for(int l = 0; l < bufnum; l++){
			// Free slots are sent as 0.
			locref[l] = (located[l] == null) ? 0 : (int)(located[l].getReference());
		}
		int bufidx = playNative(ref, loop, rhint, locref, bufnum);

		// A non-negative return is the slot the sound now plays in: a return of 2 records s in
		// located[2], replacing any earlier occupant. A negative return leaves the table
		// untouched.
		if(bufidx >= 0){
			located[bufidx] = s;
			return true;
		}

		return false;
	}
	protected void stop(Sound s)
	{
		checkContext(s);

		int i = stopNative(s.getReference());
		// A negative result means nothing was stopped, so no slot is cleared; otherwise the first
		// slot holding this exact Sound is freed.
		if(i < 0) return;
		for(int l = 0; l < bufnum; l++){
			if(located[l] == s){
				located[l] = null;
				return;
			}
		}
	}
	protected synchronized boolean playing(Sound s)
	{
		checkContext(s);

		if(playingNative(s.getReference()) >= 0) return true;

		return false;
	}

	protected boolean setParamf(Sound s, int id, float v)
	{
		long ref = s.getReference();
		switch(id)
		{
			case 1000:
				setVolumeNative(ref, v);
				break;
			case 1001:
				setPanNative(ref, v);
				break;
			case 1002:
				setPitchNative(ref, v);
				break;
			case 1004:
				setMinDistanceNative(ref, v);
				break;
			case 1005:
				setMaxDistanceNative(ref, v);
				break;
			default:
				return false;
		}
		return true;
	}
	protected synchronized boolean setParamv(Sound s, int id, Object v)
	{
		long ref = s.getReference();
		switch(id)
		{
			case 1003:
			{
				// Needs a float[] with at least three coordinates; shorter arrays or other types
				// throw.
				float[] f = (float[])v;
				setPositionNative(ref, f[0], f[1], f[2]);
				return true;
			}
			default:
				return false;
		}
	}
	protected synchronized float getParamf(Sound s, int id, float def)
	{
		long ref = s.getReference();
		switch(id)
		{
			case 1000:
				return getVolumeNative(ref);
			case 1001:
				return getPanNative(ref);
			case 1002:
				return getPitchNative(ref);
			case 1004:
				return getMinDistanceNative(ref);
			case 1005:
				return getMaxDistanceNative(ref);
		}
		return def;
	}
	protected synchronized Object getParamv(Sound s, int id, Object v)
	{
		long ref = s.getReference();
		switch(id)
		{
			case 1003:
				if(!(v instanceof float[]) || ((float[])v).length < 3){
					break;
				}
				getPositionNative(ref, (float[])v);
				return v;
		}
		return null;
	}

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
