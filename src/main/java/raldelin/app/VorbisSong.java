/*
 * Native Vorbis decoder handle. The constructor sets only ref, so the public freq, samplebits and
 * channel must hold the stream format before getSoundSource copies them into a new SoundSource.
 * getSoundSource then decodes a time range into a fresh direct buffer. After dispose zeroes ref,
 * getSoundSource returns null.
 */
package raldelin.app;

import java.nio.ByteBuffer;

public class VorbisSong
{
	public float freq;
	public int samplebits;
	public int channel;
	public int frames;
	long ref;
	
	public VorbisSong(byte[] data)
	{ ref = n_init(data); }
	
	public synchronized void dispose()
	{ n_dispose(ref); ref = 0; }

	public synchronized SoundSource getSoundSource(float start_second, float end_second, float volume)
	{
		if(ref == 0) return null;
		SoundSource ss = new SoundSource();
		
		ss.freq = freq;
		ss.samplebits = samplebits;
		ss.channel = channel;
		
		// E.g. 44100 Hz 16-bit stereo, 1.0 s to 2.0 s: frames 44100 to 88200, so the buffer gets
		// 44100*2*2 = 176400 bytes.
		int sf = ss.getSampleFrame(start_second), ef = ss.getSampleFrame(end_second);
		ss.wave = ByteBuffer.allocateDirect(ss.getPCMSize(ef - sf));

		n_decode(ref, sf, ef, volume, ss.wave);
		return ss;
	}

	native long n_init(byte[] data);
	native long n_dispose(long ref);
	native void n_decode(long ref, int startFrame, int endFrame, float volume, ByteBuffer dest);

}
