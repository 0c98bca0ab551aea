/*
 * Abstract audio backend: a subclass builds the SoundContext for a SoundSource, which
 * SoundSource.initContext requests with the chosen algorithm and buffer count, and it holds global
 * params keyed by AudioConstants ids.
 */
package raldelin.app;

/**
 *  音響デバイスの管理、マスターボリュームなどの制御、3Dゲージ出力状況への対応。
 *
 *  多くの状態管理はmemberへ保持し、外部にゲッターで見せるようにする。
 *  同じものを保持されても、より行儀の悪い状態に干渉されたときに面倒だから。
 */
public abstract class AudioManager 
{
	//internal:
	abstract protected SoundContext createSoundContext(SoundSource srcobj, int algorithm, int bufnum);

	public abstract Sound getKDJSound();
	
	public abstract boolean setParamf(int pid, float v);
	public abstract boolean setParamv(int pid, Object v);
	public abstract float getParamf(int pid, float default_v);
	public abstract Object getParamv(int pid, Object default_v);

}
