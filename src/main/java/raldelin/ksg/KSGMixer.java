/*
 * Collects melodic and drum tracks and turns them into audio one block of renderframes stereo
 * frames at a time. Each play call signals every track and sums their dry and effect-send outputs
 * into mixbuf and mixfxbuf. It then runs the send mix through the master effector, adds the two,
 * applies master volume and an arctangent soft clip, and delivers the block. JS writes 16-bit
 * little-endian PCM to a SourceDataLine, while KDJ hands float samples to a sound object from the
 * console. initBuffer must run after renderframes is final, and initDataLine must run before play
 * or startDataLine.
 */
package raldelin.ksg;

import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import raldelin.app.Console;
import raldelin.app.Sound;

/**
KSGのミキサ。
波形の出力先はミキサごとです。
*/
public abstract class KSGMixer
{
	/** 登録されているトラックです。 */
	ArrayList tr = new ArrayList();
	/** 登録されているドラムトラックです。 */
	ArrayList dr = new ArrayList();
	/** 現在のテンポです。 */
	int bpm = 12000;
	/** 波形の中間ミキシングバッファです。 */
	float[] mixbuf;
	float[] mixfxbuf;
	/** テンポラリバッファです。 */
	float[] tmpbuf,tmpbuf2,tmpbuf3;

	/** 波形の出力バッファのサイズです。 */
	int buffersize = 8192;
	/** 一回のレンダリングでレンダリングされるフレーム数*/
	int renderframes = 512;

	/** ソフトサチュレーション定数 */
	double shape = 1.3;
	/**
	 * Scales so that input 1.0 maps to 1.0; outputs stay below (pi/2)/atan(1.3), about 1.72.
	 */
	double iatanshape = 1 / Math.atan(shape);
	/** マスタの効果器 */
	Effector masterfx = new Effector();

	int availbytes = 0;
	/** マスタボリュームです。 */
	float mastervol = 1.0f;

	public float getMasterVolume() { return mastervol; }
	public void setBPM(int p) { bpm = p; }
	public void setMasterVolume(float v) { mastervol = v; }
	public void setMasterFx(short[] s) { masterfx.signal(s,0); }
	public void addTrack(KSGTrack t) { tr.add(t); }
	public void addDrumTrack(KSGDrumTrack t) { dr.add(t); }
	public void clearTracks() { tr.clear(); dr.clear(); }
	public void removeTrack(Object o) { tr.remove(o); dr.remove(o); }
	/** バッファサイズを設定します。 */
	public void setBufferSize(int buf) { buffersize = buf; }

	public void initBuffer()
	{
		mixbuf = new float[renderframes * 2 * 2];
		mixfxbuf = new float[renderframes * 2 * 2];
		tmpbuf = new float[renderframes * 2 * 2];
		tmpbuf2 = new float[renderframes * 2 * 2];
		tmpbuf3 = new float[renderframes * 2 * 2];
	}
	/** 必要な初期化を行います。 */
	public abstract void initDataLine() throws Exception;
	/** 波形データのストリーミングを開始するか、continueします。 */
	public abstract void startDataLine();
	/** 波形データのストリーミングを停止します。 */
	public abstract void stopDataLine();
	/** 現在の情報で登録された全トラックにシグナルを送ります。 */
	public void signalAll()
	{
		// Every track is signalled each block, whether or not its registers changed.
		for (int l = 0;l < tr.size();l++) ((KSGTrack)tr.get(l)).signal();
		for (int l = 0;l < dr.size();l++) ((KSGDrumTrack)dr.get(l)).signal();
	}
	/** ミキサーの処理を行います。処理が行われた場合、trueを返します。 */
	public abstract boolean play();
	static final float clamp(float v,float min,float max) { return v < min ? min : v > max ? max : v; }
	static final int clamp(int v,int min,int max) { return v < min ? min : v > max ? max : v; }
	public static void main(String[] args) throws Exception {}
	/** jsoundを用いてKSGMixerを実装したものです。 */
	public static class JS extends KSGMixer
	{
		SourceDataLine dataline;
		byte[] bbuf;
		/**
		 * buffersize here is the line buffer size in bytes, passed to open.
		 */
		public JS() { buffersize = 16384;renderframes = 512; }
		public void initBuffer()
		{
			super.initBuffer();
			// Four bytes per frame: two 16-bit channels.
			bbuf = new byte[renderframes * 2 * 2];
		}
		public void initDataLine() throws Exception
		{
			AudioFormat af = new AudioFormat(44100,16,2,true,false);
			dataline = AudioSystem.getSourceDataLine(af);
			dataline.open(af, buffersize);
		}
		public void startDataLine()
		{
			// Writes one block before starting so the line has data queued.
			dataline.write(bbuf,0,bbuf.length);
			dataline.start();
		}
		public void stopDataLine() { dataline.stop(); }
		public boolean play()
		{
			int av = dataline.available();
			// Returns false until the line has room for a full block, which ends KSGPlayer's
			// draining loop.
			if (av < renderframes * 2 * 2) return false;
			signalAll();
			Arrays.fill(mixbuf,0);
			Arrays.fill(mixfxbuf,0);
			for (int l = 0;l < tr.size();l++) {
				Arrays.fill(tmpbuf,0);
				((KSGTrack)tr.get(l)).render(renderframes,mixbuf,mixfxbuf,true,tmpbuf);
			}
			for (int l = 0;l < dr.size();l++) {
				Arrays.fill(tmpbuf,0);
				((KSGDrumTrack)dr.get(l)).render(renderframes,mixbuf,mixfxbuf,true,tmpbuf,tmpbuf2,tmpbuf3);
			}
			masterfx.apply(true,renderframes,mixfxbuf,bpm);
			for (int l = 0;l < renderframes;l++) {
				// Odd-index samples feed the first output channel and even-index samples the
				// second.
				double al = (mixbuf[l * 2+1] + mixfxbuf[l * 2+1]) * mastervol;
				double ar = (mixbuf[l * 2 ] + mixfxbuf[l * 2 ]) * mastervol;
				// Input 1.0 becomes 32760; larger peaks, up to about 56,000, are clamped below.
				al = iatanshape * Math.atan(al * shape) * 32760;
				ar = iatanshape * Math.atan(ar * shape) * 32760;
				int wl,wr;
				wl = (int)(al < Short.MIN_VALUE ? Short.MIN_VALUE : al > Short.MAX_VALUE ? Short.MAX_VALUE : al);
				wr = (int)(ar < Short.MIN_VALUE ? Short.MIN_VALUE : ar > Short.MAX_VALUE ? Short.MAX_VALUE : ar);
				// Writes little-endian, first channel then second, matching the format opened
				// above.
				bbuf[l * 4  ] = (byte)wl;
				bbuf[l * 4+1] = (byte)(wl >>> 8);
				bbuf[l * 4+2] = (byte)wr;
				bbuf[l * 4+3] = (byte)(wr >>> 8);
			}
			dataline.write(bbuf,0,bbuf.length);
			return true;
		}
	}
	public static class KDJ extends KSGMixer
	{
		Sound kdjsound;
		float[] bbuf;
		@Override public void initBuffer()
		{
			super.initBuffer();
			bbuf = new float[renderframes * 2];
		}
		@Override public void initDataLine() throws Exception
		{
			kdjsound = Console.getConsole().getAudioManager().getKDJSound();
		}
		@Override public void startDataLine() {}
		@Override public void stopDataLine() {}
		@Override public boolean play()
		{
			int av = (int)kdjsound.getParamf(1018, 0);
			// Renders only while the value read from the sound object does not exceed buffersize.
			if (av > buffersize) return false;
			signalAll();
			Arrays.fill(mixbuf,0);
			Arrays.fill(mixfxbuf,0);
			for (int l = 0;l < tr.size();l++) {
				Arrays.fill(tmpbuf,0);
				((KSGTrack)tr.get(l)).render(renderframes,mixbuf,mixfxbuf,true,tmpbuf);
			}
			for (int l = 0;l < dr.size();l++) {
				Arrays.fill(tmpbuf,0);
				((KSGDrumTrack)dr.get(l)).render(renderframes,mixbuf,mixfxbuf,true,tmpbuf,tmpbuf2,tmpbuf3);
			}
			masterfx.apply(true,renderframes,mixfxbuf,bpm);
			// Keeps the interleaved float order and skips integer scaling.
			for (int l = 0;l < renderframes * 2;l++) {
				double a = (mixbuf[l] + mixfxbuf[l]) * mastervol;
				a = iatanshape * Math.atan(a * shape);
				bbuf[l] = (float)(a);
			}
			kdjsound.setParamv(1019, bbuf);
			return true;
		}
	}
}
