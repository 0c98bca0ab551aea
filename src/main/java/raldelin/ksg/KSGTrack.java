/*
 * Runs one synthesizer track from a 48-entry register bank. signal() rebuilds the working copy
 * tmpreg from reg, lets the arpeggiator override note-on, and hands the result to the voice and
 * both effectors while deriving volume, pan, send and bpm. render() then turns the voice's mono
 * output into panned stereo, crossfades it with a short tail from the previous block, runs both
 * effectors and adds the result into the dry and effect buses. Call signal() after any register
 * change and before render(). active is set on note-on and cleared once render finds nothing
 * audible.
 */
package raldelin.ksg;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Clip;

/**
 * トラック。
 *
 */
public class KSGTrack
{
	/**
	 * Each entry packs byte or word fields; for example 0x26 holds note-on in its low byte and the
	 * level used by render in its high byte, and 0x28 holds volume low and pan high.
	 */
	public short[] reg = new short[48];
	
	/** regの作業用コピー */
	short[] tmpreg = new short[48];
	
	public boolean active;
	public Voice voice = new Voice();
	public Effector efx1 = new Effector();
	public Effector efx2 = new Effector();
	/** VOL=[0-255] / 255f */
	public float trvol;
	/** PAN=[0-255] / 255f */
	public float pan;
	/** EFXS=[0-255] / 255f */
	public float efxsend;
	public Arpeggiator arp = new Arpeggiator();
	/** ARPEGIO用BPM。 */
	public int bpm;
	public boolean arpon;
	
	/**
	 * Sets default registers; blendbuf holds 64 floats, which is 32 stereo frames.
	 */
	public KSGTrack() {
		reg[0x00] = 5;
		reg[0x01] = -0x7301;
		reg[0x02] = -0x3738;
		reg[0x04] = 5;
		reg[0x05] = 0x4040;
		reg[0x06] = -0xF38;
		reg[0x07] = 12;
		reg[0x08] = 1;
		reg[0x0D] = 255;
		reg[0x23] = 200 * 2 + 60;
		reg[0x26] = -0x100;
		reg[0x28] = 0x7FEE;
		blendbuf = new float[64];
	}
	
	/**
	 * トラックでのレジスタ変更時呼び出し。
	 */
	public void signal() {
		System.arraycopy(reg, 0, tmpreg, 0, reg.length);
		
		boolean oldarpon = arpon;
		arp.signal(reg, 0x24);
		// The arpeggiator only hears about note-on when the low byte of 0x26 changes between zero
		// and nonzero.
		arpon = (reg[0x26] & 0xFF) != 0;
		if (oldarpon != arpon) arp.note(arpon);
		// When the arpeggiator reports note-off, the low byte is cleared only in the working copy,
		// so the user's note-on in reg stays set.
		if (arp.play(tmpreg)) {
			// アーペジオでノートオフになった時
			if (voice.noteon) voice.note(false);
			
			// ノートオンを解除
			tmpreg[0x26] &= 0xFF00;
		}
		boolean non = (tmpreg[0x26] & 0xFF) != 0;
		// voice.note fires only on a change, so retriggering needs an off and then an on.
		if (voice.noteon != non) voice.note(non);
		
		voice.modulate(tmpreg);
		voice.signal(tmpreg, 0x00);
		
		efx1.signal(tmpreg, 0x1F);
		efx2.signal(tmpreg, 0x21);
		
		// With the default 0x7FEE, volume is 0xEE/255 ≈ 0.933 and pan is 0x7F/255 ≈ 0.498.
		trvol = (tmpreg[0x28] & 0xFF) / 255f;
		pan = ((tmpreg[0x28] >>> 8) & 0xFF) / 255f;
		efxsend = (tmpreg[0x29] & 0xFF) / 255f;
		
		// This only sets active; render is what clears it.
		active |= voice.noteon;
		
		// A zero tempo register means 12000; other values are read as unsigned 16-bit.
		bpm = tmpreg[0x25] == 0 ? 12000 : (tmpreg[0x25] & 0xFFFF);
	}
	
	/** ブレンド用のバッファ */
	float[] blendbuf;
	
	/**
	 * buf must hold at least max(frames*2, 64) floats and out and efxout at least frames*2;
	 * results are added, not stored. Returns false when the track is silent. When incframe is
	 * false the arpeggiator is not advanced and the track is never deactivated.
	 */
	public boolean render(int frames, float[] out, float[] efxout, boolean incframe, float[] buf) {
		// An idle track still advances its four modulators and its arpeggiator so their timing
		// keeps running.
		if (!active) {
			if (incframe) {
				voice.mod[0].cycle(frames);
				voice.mod[1].cycle(frames);
				voice.mod[2].cycle(frames);
				voice.mod[3].cycle(frames);
				arp.spendFrame(frames, bpm);
			}
			return false;
		}
		
		boolean ok = voice.render(frames, buf, incframe);
		
		// パン適用
		float lvol = (float)Math.sqrt(pan);
		// Equal-power pan, since lvol² + rvol² = 1; at pan 0.5 both gains are about 0.707.
		float rvol = (float)Math.sqrt(1 - pan);
		// Runs backwards so mono sample buf[l] is read before the stereo writes at 2l and 2l+1
		// overwrite it.
		for (int l=frames-1; l>=0; l--) {
			buf[l*2+1] = buf[l] * rvol;
			buf[l*2] = buf[l] * lvol;
		}
		
		// グリデ
		for (int l=0; l<blendbuf.length; l++) {
			// Crossfades the first 32 stereo frames from the previous tail: pair 0 weights new
			// samples by 0 and pair 31 by 31/32.
			buf[l] = blendbuf[l] + (buf[l]-blendbuf[l]) * ((l>>1)/32f);
		}
		// Renders 32 more frames without advancing the voice, panned the same way, as the start
		// point of the next block's crossfade.
		voice.render(32, blendbuf, false);
		for (int l=31; l>=0; l--) {
			blendbuf[l*2+1] = blendbuf[l] * rvol;
			blendbuf[l*2] = blendbuf[l] * lvol;
		}
		
		// Effect tails can keep the track alive after the voice stops.
		ok |= efx1.apply(ok, frames, buf, bpm);
		ok |= efx2.apply(ok, frames, buf, bpm);
		
		// エフェクトセンド適用
		float vol = ((reg[0x26] >>> 8) & 0xFF) / 255f;
		// For example, send 0.25 with trvol*vol at 0.8 gives 0.6 to out and 0.2 to efxout.
		float outGain = (1-efxsend) * (trvol * vol);
		float efxGain = efxsend * (trvol * vol);
		for (int l=frames*2-1; l>=0; l--) {
			out[l] += buf[l] * outGain;
			efxout[l] += buf[l] * efxGain;
		}
		
		// Buffers are zeroed so a later reactivation does not crossfade from stale samples.
		if (!ok && incframe) {
			Arrays.fill(buf, 0f);
			Arrays.fill(blendbuf, 0f);
			active = false;
			arp.spendFrame(frames, bpm);
			return false;
		}
		if (incframe) {
			arp.spendFrame(frames, bpm);
		}
		return true;
	}
	
	/**
	 * Renders 11 blocks of 1024 stereo frames (11520/1024 in integer division), plays them for one
	 * second and writes w.wav.
	 */
	public static void main(String[] args) throws Exception {
		KSGTrack tr = new KSGTrack();
		tr.reg[0x00] = 1;
		tr.signal();
		tr.reg[0x26] |= 1;
		tr.reg[0x27] = 12 * 0x100;
		
		final int BLOCKSIZE = 1024;
		final int BLOCKNUM = 11520 / BLOCKSIZE;
		float[] f = new float[BLOCKSIZE * 2];
		float[] buf = new float[4096];
		
		AudioFormat af = new AudioFormat(44100, 16, 2, true, false);
		ByteBuffer bb = ByteBuffer.allocate(
			BLOCKSIZE * BLOCKNUM * 2 * 2);
		bb.limit(BLOCKSIZE * BLOCKNUM * 2 * 2);
		
		for (int x=0; x<BLOCKNUM; x++) {
			tr.signal();
			// f is passed as both buses, so dry and send sum into one buffer.
			tr.render(BLOCKSIZE, f, f, true, buf);
			for (int l=0; l<BLOCKSIZE*2; l++) {
				// Low byte first, to match the little-endian AudioFormat above.
				int w = (int)(KSGMixer.clamp(f[l], -1, 1) * 32767);
				bb.put((byte)w);
				bb.put((byte)(w >>> 8));
			}
			java.util.Arrays.fill(f, 0f);
		}
		
		bb.position(0);
		byte[] wav = new byte[BLOCKSIZE * BLOCKNUM * 2 * 2];
		bb.get(wav);
		javax.sound.sampled.Line.Info lineInfo = 
			new javax.sound.sampled.Line.Info(Clip.class);
		Clip clip = (Clip)javax.sound.sampled.AudioSystem.getLine(lineInfo);
		clip.open(af, wav, 0, wav.length);
		clip.start();
		Thread.sleep(1000);
		clip.close();
		
		// Frame count: bytes divided by 2 bytes per sample and 2 channels.
		final int len = wav.length / 2 / 2;
		javax.sound.sampled.AudioInputStream ais = 
			new javax.sound.sampled.AudioInputStream(
				new java.io.ByteArrayInputStream(wav), af, len);
		javax.sound.sampled.AudioSystem.write(ais, 
			javax.sound.sampled.AudioFileFormat.Type.WAVE, 
			new java.io.File("w.wav"));
		
		System.exit(0);
	}
}
