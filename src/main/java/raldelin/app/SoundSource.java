/*
 * PCM format plus wave bytes for one sound, and owner of the SoundContext that plays it. A caller
 * fills freq, samplebits, channel and wave, may store algorithm and buffer count in params, then
 * calls initContext, which asks the console's AudioManager for a context. createSound throws until
 * that has happened. Serialization writes only the format fields and wave bytes, not flags, params
 * or the context. Static helpers build 16-bit mono waves and convert between seconds, frames, byte
 * sizes and beats.
 */
package raldelin.app;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;

import raldelin.util.Inttable;

/**
 *  再生に必要な情報。波パターン。
 *  使いたいPCMのデータで作ってください。
 *
 *  ついでに下の方にBasicなWaveも生成。
 */
public class SoundSource implements Externalizable
{
	public final static long serialVersionUID = 1;
	
	private SoundContext context;
	//param
	public float freq;
	public int samplebits, channel;
	//flags..
	public final static int FLAG_SEEKABLE = 0x01;
	public byte flags;
	public ByteBuffer wave;
	
	/**
	 * Keyed by AudioConstants PARAM_* ids; numeric params are stored as Float so getParamf can
	 * read them back.
	 */
	Inttable params = new Inttable(); //(algorithm i, bufnum i)
	
	/**
	 * The copy gets the same wave buffer object, not a copy of its bytes, and no params or
	 * context, so it must be initialized on its own before it can create sounds.
	 */
	public SoundSource getSharedSoundSource()
	{
		SoundSource ss = new SoundSource();
		//param
		ss.freq = freq; ss.samplebits = samplebits; ss.channel = channel;
		ss.wave = wave; ss.flags = flags;
		return ss;
	}
	
	public synchronized void initContext(int algorithm, int bufnum)
	{
		// Checked before the old context is released, so a bad bufnum leaves the current context
		// in place.
		if(bufnum <= 0)
			throw new ArrayIndexOutOfBoundsException("bufnum <= 0");
		// The old context is released before the mono check, so a failed 3D request leaves the
		// source uninitialized.
		if(context != null)
			{ context.disposeContext(); context = null; }
		if(channel != 1 && algorithm != 0)
			throw new UnsupportedOperationException("3D-Sound must be mono channel.");

		context = Console.getConsole().getAudioManager().createSoundContext(this, algorithm, bufnum);
	}
	//paramsに設定されたアルゴリズムとバッファ数で初期化
	public void initContext()
	{
		// Defaults are algorithm 0 (ALGORITHM_NORMAL) and one buffer; entries that are not Float
		// fall back to these, and the cast truncates, e.g. 2.9f gives 2.
		initContext((int)getParamf(AudioConstants.PARAM_3DALGORITHM, 0), (int)getParamf(AudioConstants.PARAM_BUFFER_NUM, 1));
	}
	
	public synchronized boolean isInitialized()
		{ if(context != null) return true; else return false; }
	public synchronized void  disposeContext()
	{ if(context != null){ context.disposeContext(); context = null; } }
	
	/**
	 * Always reports true; the value is boxed so that getParamf recognizes it.
	 */
	public boolean setParamf(int id, float val)
	{ params.put(id, new Float(val)); return true; }
	public boolean setParamv(int id, Object val)
	{ params.put(id, val); return true; }
	/**
	 * Only Float entries count; a value stored through setParamv as another type returns
	 * default_v.
	 */
	public float getParamf(int id, float default_v)
	{
		Object o = params.get(id);
		if(o instanceof Float) return ((Float)o).floatValue();
		else return default_v;
	}
	public Object getParamv(int id)
		{ return params.get(id); }
	/**
	 * Merges into the current table, replacing entries with the same id.
	 */
	public void setParams(Inttable i)
		{ params.putAll(i); }
	
	public Sound createSound()
	{
		if(context == null) throw new IllegalStateException("context not initialized.");
		return context.createSound();
	}

	/*
	 *  SE送信用便利素材
	 */
	public int getPCMLength()
	{ return wave.capacity() / channel / (samplebits / 8); }
	/**
	 * Bytes needed for framenum frames, e.g. 22050 frames of 16-bit stereo gives 22050*2*2 =
	 * 88200; getPCMLength above does the reverse from wave's capacity.
	 */
	public int getPCMSize(int framenum)
	{ return framenum * channel * (samplebits / 8); }
	/**
	 * Frames per beat: at 120 bpm and freq 44100, 60/120*44100 = 22050.
	 */
	public double getBeatPCMLength(float bpm)
	{ return 60.0 / bpm * freq; }
	/**
	 * Inverse of the beat length: 88200 frames at 120 bpm and 44100 Hz gives 88200/22050 = 4
	 * beats.
	 */
	public double getBeatCount(int length, double bpm)
	{ return length / (60.0 / bpm * freq); }
	/**
	 * Truncates toward zero, e.g. 1.5 s at 22050 Hz gives frame 33075.
	 */
	public int getSampleFrame(float second)
	{ return (int)(second * freq); }

	/**
	 * Stream layout: float freq, byte samplebits, byte channel, int byte count, then the bytes;
	 * readExternal must read in this order.
	 */
	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		out.writeFloat(freq);
		// writeByte keeps only the low 8 bits, which holds for values such as 16 bits and 1 or 2
		// channels.
		out.writeByte(samplebits);
		out.writeByte(channel);
		byte[] b = new byte[wave.limit()];
		// Copies from position 0 up to limit; afterwards wave's position is left at its limit.
		wave.position(0);
		wave.get(b);
		out.writeInt(b.length);
		out.write(b);
	}

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		freq = in.readFloat();
		// readByte is signed, so only values up to 127 round-trip.
		samplebits = in.readByte();
		channel = in.readByte();
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		//put後は終端にいるので先頭へ戻す
		wave = ByteBuffer.allocateDirect(b.length).put(b);
		wave.position(0);
	}
	
	/**
	 * Releases the context when the source is collected, as Sound does for its instance.
	 */
	protected void finalize() throws Throwable
	{ disposeContext(); }
	
	
	//
	//basic fixed-wave..
	//
	//
	public static SoundSource getSinWave(float pitch, float second)
	{
		SoundSource ss = new SoundSource();
		ss.freq = 22050;
		ss.samplebits = 16; ss.channel = 1;
		
		// Two bytes per 16-bit mono sample, e.g. 0.5 s gives 22050 bytes, which the loop fills as
		// 11025 samples.
		byte[] data = new byte[(int)(22050 *2 * second)];
		for(int i = 0; i < data.length / 2; i++)
		{
			// Amplitude 30000 stays below the short maximum even at the sine's peak.
			short w = (short)(30000.0 * Math.sin(2.0 * Math.PI * pitch * i / 22050.0)); //short up to 32767
			// Little-endian order: low byte first.
			data[2*i + 0] = (byte)(w & 0xff); //lower
			data[2*i + 1] = (byte)((w >> 8) & 0xff); //higher
		}
		ss.wave = ByteBuffer.allocateDirect(data.length).put(data);
		ss.wave.position(0);
		return ss;
	}
	
	public static SoundSource getTriWave(float pitch, float second)
	{
		SoundSource ss = new SoundSource();
		ss.freq = 22050;
		ss.samplebits = 16; ss.channel = 1;
		
		byte[] data = new byte[(int)(22050 *2 * second)];
		for(int i = 0; i < data.length / 2; i++)
		{
			// Phase within the current cycle, in the range 0 to below 1.
			double ip = (pitch * i / 22050.0) % 1.0;
			// Rises from -1 at phase 0 to 1 at 0.5, then falls back toward -1; e.g. phase 0.25 and
			// 0.75 both give 0.
			double v = ip < 0.5? -1.0 + 4 * ip: 3.0 - 4 * ip;
			
			short w = (short)(30000.0 * v); //short up to 32767
			data[2*i + 0] = (byte)(w & 0xff); //lower
			data[2*i + 1] = (byte)((w >> 8) & 0xff); //higher
		}
		ss.wave = ByteBuffer.allocateDirect(data.length).put(data);
		ss.wave.position(0);
		return ss;
	}
	
	//矩形波を4段のローパスフィルタに通したもの。
	public static SoundSource getPulseWave(float pitch, float second)
	{
		float tone_freq = 0.3f,
		res = 1.0f,
		b0 = 0.0f,
		b1 = 0.0f,
		b2 = 0.0f,
		b3 = 0.0f,
		b4 = 0.0f,
		t1 = 0.0f,
		t2 = 0.0f, p, f, q;

		// With tone_freq 0.3: q = 0.7, p = 0.3 + 0.8*0.3*0.7 = 0.468, f = 2*0.468 - 1 = -0.064,
		// and the final q = 1 + 0.5*0.7*(0.3 + 5.6*0.49) ≈ 2.065.
		q = 1.0f - tone_freq;
		p = tone_freq + 0.8f * tone_freq * q;
		f = p + p - 1.0f;
		q = res * (1.0f + 0.5f * q * (1.0f - q + 5.6f * q * q));
		
		SoundSource ss = new SoundSource();
		ss.freq = 22050;
		ss.samplebits = 16; ss.channel = 1;
		
		float intmp1;
		byte[] data = new byte[(int)(22050 *2 * second)];
		for(int i = 0; i < data.length / 2; i++)
		{
			double ip = (pitch * i / 22050.0) % 1.0;
			
			// Square input: -1 in the first half of each cycle, 1 in the second.
			intmp1 = ip < 0.5? -1: 1;
			// Feeds back q times the last output stage before filtering.
			intmp1-= q * b4;

			t1 = b1;
			b1 = (intmp1 + b0) * p - b1 * f; // first 12db section
			t2 = b2;
			b2 = (b1 + t1) * p - b2 * f; // second 12db section
			t1 = b3;
			b3 = (b2 + t2) * p - b3 * f; // third 12db section
			b4 = (b3 + t1) * p - b4 * f; // fourth 12db section
			// Subtracts b4 cubed over 6 to soften peaks before scaling.
			b4 -= b4 * b4 * b4 * 0.166667f; // clipping
			// Keeps this sample's input for the first stage of the next sample.
			b0 = intmp1;
			
			short w = (short)(b4 * 30000.0f); //short up to 32767
			data[2*i + 0] = (byte)(w & 0xff); //lower
			data[2*i + 1] = (byte)((w >> 8) & 0xff); //higher
		}
		ss.wave = ByteBuffer.allocateDirect(data.length).put(data);
		ss.wave.position(0);
		return ss;
	}
	
	//pitchは使わない
	public static SoundSource getNoiseWave(float pitch, float second)
	{
		SoundSource ss = new SoundSource();
		ss.freq = 44100;
		ss.samplebits = 16; ss.channel = 1;

		//17bitの線形帰還シフトレジスタでnoise
		int X = 0x0000;
		
		int bframe = 0;
		// This wave uses 44100 Hz, so it needs twice the bytes per second of the other helpers.
		byte[] data = new byte[(int)(44100 *2 * second)];
		for(int i = 0; i < data.length / 2; i++)
		{
			//16サンプルごとにレジスタを進める
			if((i & 15) == 0)
			{
				// Java binds ^ tighter than |, so the new low bit is bit16 XOR bit13 XOR 1, masked
				// to 17 bits; starting from 0 the register goes 0, 1, 3, 7, so an all-zero start
				// still produces output.
				X = ((X << 1)| ((X >>> 16) & 1) ^ ((X >>> 13) & 1) ^ 1) & 0x1ffff;
			}
			
			// The low register bit picks the level: 0 gives -30000 and 1 gives 30000, held for 16
			// samples each.
			short w = (short)(30000 *((X & 1) *2 - 1)); //short up to 32767
			data[bframe + 0] = (byte)(w & 0xff); //lower
			data[bframe + 1] = (byte)((w >> 8) & 0xff); //higher
			
			bframe += 2;
		}
		ss.wave = ByteBuffer.allocateDirect(data.length).put(data);
		ss.wave.position(0);
		return ss;
	}
}
