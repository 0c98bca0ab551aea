/*
 * No-op AudioManager: the shared instance obj hands the same EmptySoundContext to every source,
 * its sounds do nothing, param setters return false and getters return the caller's default.
 */
package raldelin.app;

public class EmptyAudioManager extends AudioManager implements AudioConstants
{
  public final static EmptyAudioManager obj = new EmptyAudioManager();
	EmptySoundContext emptyctx = new EmptySoundContext();

	public Sound getKDJSound()
	{ return emptyctx.createSound(); }
	
	protected SoundContext createSoundContext(SoundSource srcobj, int algorithm, int bufnum)
	{ return emptyctx; }

	public boolean setParamf(int pid, float v)
	{ return false; }
	public boolean setParamv(int pid, Object v)
	{ return false; }
	public float getParamf(int pid, float default_v)
	{ return default_v; }
	public Object getParamv(int pid, Object default_v)
	{ return default_v; }
}
