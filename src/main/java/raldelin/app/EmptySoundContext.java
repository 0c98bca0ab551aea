/*
 * Dummy SoundContext for running without an audio device: its Sounds carry reference 0, play and
 * playing return false, stop and disposal do nothing, param setters return false and getters echo
 * the given default.
 */
package raldelin.app;

/**
 *  何も無い、サウンドがないときっぽいダミー
 */
class EmptySoundContext extends SoundContext
{
	protected void disposeContext(){}
	public Sound createSound()
	{ return new Sound(this, 0); }
	protected void disposeSound(Sound snd){}
	
	protected boolean play(Sound snd, boolean repeat)
	{ return false; }
	protected void stop(Sound snd){}
	protected boolean playing(Sound snd)
	{ return false; }
	
	protected boolean setParamf(Sound snd, int pid, float v)
	{ return false; }
	protected boolean setParamv(Sound snd, int pid, Object v)
	{ return false; }
	protected float getParamf(Sound snd, int pid, float default_v)
	{ return default_v; }
	protected Object getParamv(Sound snd, int pid, Object default_v)
	{ return default_v; }
}
