/*
 * Holds playback settings for a sound tied to a KGLScriptModel, and play and stop do nothing at
 * this level.
 */
package raldelin.gfx;

import raldelin.app.Sound;
import raldelin.app.SoundSource;
import raldelin.geom.Vector3D;

public class KGLSound {

	public KGLSound(KGLScriptModel _kgl) {
		kgl = _kgl;
	}

	public void play(){}
	public void stop(){}

	KGLScriptModel kgl;
	public Sound snd;
	public SoundSource src;
	public boolean loop;
	public boolean follow;
	public Vector3D pos;
	float d;
	float px, py, pz;
	boolean lplay = false;
}
