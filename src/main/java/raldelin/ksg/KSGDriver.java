/*
 * Runs a compact bytecode song program, with one interpreter state per melodic or drum track, and
 * writes its results straight into each track's register array. create parses the header, builds
 * and registers the track objects, and points each TrackState at its start address. Each play call
 * adds dclk to a thousandths accumulator and passes whole elapsed parts to every
 * TrackState.process, which executes opcodes until a wait is pending. Register writes mark the
 * state dirty, and the next wait forwards them through signal. Tempo opcodes change dclk for later
 * calls and are copied into every track's tempo register.
 */
package raldelin.ksg;

/** KSGドライバ */
public class KSGDriver
{
	public static final int PPQ = 96;
	/**
	 * KSGPlayer calls play once per this many milliseconds of wall time, and this factor scales
	 * dclk to match.
	 */
	public static final int CLOCKTIME = 8;

	public static final int OP_NOOP = 0,OP_WAIT = 1,OP_WWAIT = 2,OP_JUMP = 3,OP_CALL = 4,OP_RETURN = 5;
	public static final int OP_LOOPSTART = 6,OP_LOOPEND = 7,OP_WSET = 8,OP_LSET = 9,OP_HSET = 10,OP_SETVOICE = 11;
	public static final int OP_COPYVOICE = 12,OP_SETDRUMVOICE = 13,OP_COPYDRUMVOICE = 14;
	public static final int OP_BPM = 15,OP_STOP = 16,OP_GROOVE = 17;
	public static final int OP_REST = 18,OP_ABSREST = 19,OP_NOTE = 20,OP_ABSNOTE = 21;
	public static final int OP_NOTELEHGTH = 22, OP_OCTAVE = 23, OP_SUBOCTAVE = 24, OP_GATETIME = 25;

	byte[] code;
	int bpm = 12000;
	/**
	 * Thousandths of a part added per play call; integer division truncates at each step. With bpm
	 * 12000: 12000/120=100, *96=9600, *2=19200, /100=192, *8=1536.
	 */
	int dclk = (bpm / 120 * PPQ * 2 / 100 * CLOCKTIME);
	int lastclk;
	TrackState[] trstate;
	TrackState[] drstate;
	int etcpc;
	int infopc;
	/** 内部状態を初期化しないインスタンスを生成します。 */
	private KSGDriver() {}
	/** 新しいKSGドライバを作成します。トラックを生成し、ミキサに登録します。 */
	public static KSGDriver create(byte[] code,KSGMixer mixer)
	{
		KSGDriver d = new KSGDriver();
		d.code = code;
		// Header bytes 8 and 9 are the track and drum track counts. Start addresses are big-endian
		// words from offset 10: tracks first, then drum tracks, then etcpc and infopc.
		int trnum = code[8] & 255;
		int drnum = code[9] & 255;
		d.trstate = new TrackState[trnum];
		d.drstate = new TrackState[drnum];
		for (int l = 0;l < trnum;l++) {
			KSGTrack tr = new KSGTrack();
			mixer.addTrack(tr);
			// Track l starts at the big-endian word at offset 10+2l.
			d.trstate[l] = d.new TrackState(tr,getushort(code,10 + 2 * l));
		}
		for (int l = 0;l < drnum;l++) {
			KSGDrumTrack dr = new KSGDrumTrack();
			mixer.addDrumTrack(dr);
			d.drstate[l] = d.new TrackState(dr,getushort(code,10 + 2 * (l + trnum)));
		}
		d.etcpc = getushort(code,10 + 2 * (trnum + drnum));
		d.infopc = getushort(code,10 + 2 * (trnum + drnum) + 2);
		return d;
	}
	/** シングルトラックKSGドライバを作成します。 */
	public static KSGDriver createSingleTrack(byte[] c)
	{
		KSGDriver d = new KSGDriver();
		d.code = c;
		KSGTrack tr = new KSGTrack();
		// This track is not added to any mixer, and there are no drum tracks.
		d.trstate = new TrackState[] { d.new TrackState(tr,0) };
		d.drstate = new TrackState[0];
		return d;
	}
	private static int getushort(byte[] code,int pos)
	{
		return (code[pos] & 255) << 8 | code[pos + 1] & 255;
	}
	/** 1CLK分だけ進めます。 */
	public boolean play()
	{
		int clk = lastclk + dclk;
		int dp = clk / 1000;
		// With dclk 1536, the first call gives dp 1 and keeps 536; the next reaches 2072, giving
		// dp 2 and keeping 72.
		if (dp == 0) {
			lastclk = clk;
			return true;
		}
		// OP_BPM inside process() changes bpm. The old value detects this, so register 37 of every
		// track and register 64 of every drum track get the new tempo.
		int _bpm = bpm;
		// Melodic tracks run before drum tracks, so an OP_BPM in either is caught by the check
		// below in the same call.
		for (int l = 0;l < trstate.length;l++) trstate[l].process(dp);
		for (int l = 0;l < drstate.length;l++) drstate[l].process(dp);
		if (bpm != _bpm) {
			for (int l = 0;l < trstate.length;l++) {
				trstate[l].reg[37] = (short)bpm;
				trstate[l].regchanged = true;
			}
			for (int l = 0;l < drstate.length;l++) {
				drstate[l].reg[64] = (short)bpm;
				drstate[l].regchanged = true;
			}
		}
		lastclk = clk % 1000;
		return true;
	}
	public void setBPM(int v)
	{
		bpm = v;
		dclk = (bpm / 120 * PPQ * 2 / 100 * CLOCKTIME);
	}
	/** KSGトラック状態 */
	class TrackState
	{
		int pc0,pc,waitparts;
		/**
		 * Loop and call stacks hold at most 10 nested entries each; loopcurs and callcurs index
		 * the next free slot.
		 */
		int[] loop = new int[10];
		int[] call = new int[10];
		int loopcurs,callcurs;
		boolean regchanged;
		int octave,notelen,gatetime,gateparts;
		short[] reg;
		Object trobj;
		TrackState(Object tr,int c)
		{
			trobj = tr;
			// reg is the track's own array, not a copy, so opcode writes land in the track
			// directly.
			reg = tr instanceof KSGTrack ? ((KSGTrack)tr).reg : ((KSGDrumTrack)tr).reg;
			pc = c;
			pc0 = c;
			octave = 4;
			notelen = 96;
			gatetime = 80;
		}
		void process(int dp)
		{
			waitparts -= dp;
			// When the gate countdown crosses zero, the low byte of register 38 is cleared, the
			// high byte is kept, and the change is forwarded at once.
			if (gateparts > 0 && (gateparts -= dp) <= 0) {
				reg[38] &= 65280;
				regchanged = true;
				signal();
			}
			while (pc >= 0 && waitparts <= 0) next();
		}
		void next()
		{
			switch (code[pc++]) {
			case OP_NOOP:break;
			case OP_WAIT:waitparts += code[pc++] & 255;signal();break;
			case OP_WWAIT:waitparts += (code[pc++] & 255) << 8 | code[pc++] & 255;signal();break;
			// Java evaluates operands left to right, so the first byte read is the high byte of
			// the target.
			case OP_JUMP:pc = (code[pc++] & 255) << 8 | code[pc++] & 255;break;
			case OP_CALL:
				// The return address skips the two operand bytes that are still to be read.
				call[callcurs++] = pc + 2;
				pc = (code[pc++] & 255) << 8 | code[pc++] & 255;
				break;
			case OP_RETURN:pc = call[--callcurs];break;
			// Packs the address of the count byte into the low 16 bits and the count into the high
			// 16 bits; pc is read before the increment.
			case OP_LOOPSTART: loop[loopcurs++] = pc & 65535 | (code[pc++] & 255) << 16;break;
			case OP_LOOPEND:
				int c = loop[loopcurs - 1];
				// A nonzero count is decremented and execution resumes just after the count byte,
				// so the body runs count+1 times. For example, count 2 repeats twice, and the
				// third OP_LOOPEND pops the entry.
				if (c >>> 16 != 0) {
					loop[loopcurs - 1] = c & 65535 | c - 65536 & ~65535;
					pc = (c & 65535) + 1;
					break;
				}
				loopcurs--;
				break;
			case OP_WSET: reg[code[pc++] & 255] = (short)((code[pc++] & 255) << 8 | code[pc ++] & 255);regchanged = true;break;
			case OP_LSET: { int r = code[pc ++ ] & 255;reg[r] = (short)(reg[r] & 65280 | code[pc ++] & 255);regchanged = true;break; }
			case OP_HSET: { int r = code[pc ++ ] & 255;reg[r] = (short)(reg[r] & 255 | (code[pc ++] & 255) << 8);regchanged = true;break; }
			case OP_SETVOICE: System.arraycopy(SoundBank.voice[code[pc ++ ] & 255],0,reg,0,36);break;
			case OP_COPYVOICE: copyreg((code[pc ++ ] & 255) << 8 | code[pc ++ ] & 255,18,0);break;
			case OP_SETDRUMVOICE: System.arraycopy(SoundBank.drvoice[code[pc ++ ] & 255],0,reg,0,62);break;
			case OP_BPM:setBPM((code[pc ++ ] & 255) << 8 | code[pc ++ ] & 255);break;
			case OP_STOP:waitparts = 1;pc = -1;break;
			default:break;
			}
		}
		boolean len(int parts,int gate)
		{
			gateparts = waitparts + parts * gate / 100;
			waitparts += parts;
			if (gateparts > 0) return true;
			return false;
		}
		/** シグナルを送信し、設定し直された音色レジスタを出力先のトラックに送ります。 */
		void signal()
		{
			if (regchanged) {
				if (trobj instanceof KSGTrack)
					((KSGTrack)trobj).signal();
				else if (trobj instanceof KSGDrumTrack)
					((KSGDrumTrack)trobj).signal();
				regchanged = false;
			}
		}
		void copyreg(int offs,int size,int regoffs)
		{
			for (int l = 0;l < size;l++) reg[l + regoffs] = (short)((code[offs + l * 2] & 255) << 8 | code[offs + l * 2 + 1] & 255);
		}
	}
}
