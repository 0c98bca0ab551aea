/*
 * Holds eight drum voices plus a filter pair, four modulators and two effectors, all configured
 * from one register array. signal copies reg into tmpreg and lets the modulators alter that copy.
 * It then pushes the copy out: five registers per voice from 0, track settings from 40, a note-on
 * word at 62, volume at 63 and effect send at 65. render mixes the active voices into two stereo
 * effect groups and splits the result into dry and send outputs.
 */
package raldelin.ksg;

import java.util.Arrays;

public class KSGDrumTrack
{
	/** 音色+ノートパラメタ */
	public short[] reg = new short[17 * 4];
	/**
	 * Working copy that the modulators alter; between calls it keeps the last note-on word for
	 * edge detection.
	 */
	short[] tmpreg = new short[17 * 4];
	/** エンベロープが終了していない場合以外はfalseを返します。 */
	public boolean active;
	/** トラックのドラムボイスです。 */
	public DrumVoice[] dr = new DrumVoice[8];
	/** トラックのVCFです。 */
	public VCF trvcfl,trvcfr;
	/** トラックのモジュレータです。 */
	public Modulator mod1,mod2,mod3,mod4;
	/** トラックのエフェクタ1と2です。*/
	public Effector efx1,efx2;
	public float trvol;
	public float efxsend;
	public int bpm;
	public KSGDrumTrack()
	{
		for (int l = 0;l < 8;l++) dr[l] = new DrumVoice(l);
		trvcfl = new VCF();
		trvcfr = new VCF();
		mod1 = new Modulator();
		mod2 = new Modulator();
		mod3 = new Modulator();
		mod4 = new Modulator();
		efx1 = new Effector();
		efx2 = new Effector();
		for (int l = 0;l < 8;l++) {
			// Seeds the first three registers of each voice's five-register slot.
			reg[0 + l * 5] = -192;
			reg[1 + l * 5] = -32640;
			reg[2 + l * 5] = 32;
		}
		reg[63] = 255;
	}
	/** 内部のパラメータをレジスタに従って再設定します。 */
	public void signal()
	{
		int oldnoteon = tmpreg[62] & 65535;
		System.arraycopy(reg,0,tmpreg,0,reg.length);
		modnote(mod1,oldnoteon,tmpreg[62] & 65535);
		modnote(mod2,oldnoteon,tmpreg[62] & 65535);
		modnote(mod3,oldnoteon,tmpreg[62] & 65535);
		modnote(mod4,oldnoteon,tmpreg[62] & 65535);
		mod1.modulateDrumTrack(tmpreg);
		mod2.modulateDrumTrack(tmpreg);
		mod3.modulateDrumTrack(tmpreg);
		mod4.modulateDrumTrack(tmpreg);
		for (int l = 0;l < 8;l++) {
			// When a voice's signal returns true and its mute group is nonzero, the other voices
			// are muted for that group.
			if (dr[l].signal(tmpreg, l * 5) && dr[l].mutegroup != 0) mutegroup(dr[l].mutegroup,l);
		}
		trvcfl.signal(tmpreg, 8 * 5);
		trvcfr.signal(tmpreg, 8 * 5);
		mod1.signal(tmpreg[8 * 5 + 2],tmpreg[8 * 5 + 3],tmpreg[8 * 5 + 4],tmpreg[8 * 5 + 5]);
		mod2.signal(tmpreg[8 * 5 + 6],tmpreg[8 * 5 + 7],tmpreg[8 * 5 + 8],tmpreg[8 * 5 + 9]);
		mod3.signal(tmpreg[8 * 5 + 10],tmpreg[8 * 5 + 11],tmpreg[8 * 5 + 12],tmpreg[8 * 5 + 13]);
		mod4.signal(tmpreg[8 * 5 + 14],tmpreg[8 * 5 + 15],tmpreg[8 * 5 + 16],tmpreg[8 * 5 + 17]);
		efx1.signal(tmpreg, 8 * 5 + 18);
		efx2.signal(tmpreg, 8 * 5 + 20);
		active |= tmpreg[62] != 0;
		trvol = (tmpreg[63] & 255) / 255.0f;
		efxsend = (tmpreg[65] & 255) / 255.0f;
		bpm = tmpreg[64] == 0 ? 12000 : tmpreg[37] & 65535;
	}
	private void modnote(Modulator m,int old,int n)
	{
		// Only destinations 1 to 40 map to a voice, and each voice owns two bits of the note-on
		// word. For example, dst 12 gives voice 2 and bits 4-5; the modulator retriggers only when
		// those bits go from zero to nonzero.
		if (m.dst == 0 || 8 * 5 < m.dst) return;
		int d = (m.dst - 1) / 5 * 2;
		if (((old >>> d) & 3) == 0 && ((n >>> d) & 3) != 0) m.note(true);
	}
	private void mutegroup(int g,int i)
	{
		for (int l = 0;l < 8;l++) if (l != i) dr[l].mute(g);
	}
	/**
	 * このトラックの波形を作成し、outとefxoutに加算します。bufは使用後にクリア(0で埋める)されます。
	 * @return まだ鳴っているドラムボイスが無い場合falseを返します。
	 */
	public boolean render(int frames,float[] out,float[] efxout,boolean incframe,float[] buf,float[] buf2,float[] buf3)
	{
		if (incframe) {
			mod1.cycle(frames);
			mod2.cycle(frames);
			mod3.cycle(frames);
			mod4.cycle(frames);
		}
		if (!active) {
			if (incframe)
				for (int l = 0;l < 8;l++) dr[l].noise.skip(frames);
			return false;
		}
		Arrays.fill(buf2,0);
		Arrays.fill(buf3,0);
		active = false;
		for (int l = 0;l < dr.length;l++) {
			boolean a = dr[l].render(frames,buf,incframe);
			if (a) {
				// Equal-power pan: pan 0.5 gives about 0.707 to each side.
				float lvol = (float)Math.sqrt(dr[l].pan) * trvol;
				float rvol = (float)Math.sqrt(1 - dr[l].pan) * trvol;
				float[] o = dr[l].efxgroup == 0 ? buf2 : buf3;
				for (int j = 0;j < frames;j++) {
					o[j * 2] += buf[j] * lvol;
					o[j * 2 + 1] += buf[j] * rvol;
					buf[j] = 0;
				}
				active = true;
			}
		}
		// Effector output can keep the track active after all its voices have stopped.
		active |= efx1.apply(active,frames,buf2,bpm);
		active |= efx2.apply(active,frames,buf3,bpm);
		for (int l = 0;l < frames * 2;l++) buf2[l] += buf3[l];
		float a = 1 - efxsend;
		// For example, efxsend 0.25 puts 75% into out and 25% into efxout.
		for (int l = frames * 2 - 1;l >= 0;l--) {
			out[l] += buf2[l] * a;
			efxout[l] += buf2[l] * efxsend;
		}
		return active;
	}
}
