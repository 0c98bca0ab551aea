/*
 * Playback device contract: subclasses create Sounds, release them in disposeSound, and receive
 * each play, stop, playing and param call that a Sound forwards with itself as the first argument.
 * SoundSource calls disposeContext when it reinitializes or drops its context.
 */
package raldelin.app;

/**
 *  再生装置。
 *  ContextはSoundの生成・破棄と再生操作を受け持つ。
 */
public abstract class SoundContext
{
	protected abstract void disposeContext();
	
	//
	//interfaces
	//
	protected abstract Sound createSound();
	protected abstract void disposeSound(Sound snd);
	
	protected abstract boolean play(Sound snd, boolean loop);
	protected abstract void stop(Sound snd);
	protected abstract boolean playing(Sound snd);
	
	protected abstract boolean setParamf(Sound snd, int pid, float v);
	protected abstract boolean setParamv(Sound snd, int pid, Object v);
	protected abstract float getParamf(Sound snd, int pid, float default_v);
	protected abstract Object getParamv(Sound snd, int pid, Object default_v);
}
