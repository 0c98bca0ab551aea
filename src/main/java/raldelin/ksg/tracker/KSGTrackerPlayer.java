/*
 * Plays a KSGTrackerData song by creating one mixer track per song track and writing voice, mix
 * and note values into their reg arrays. start builds the tracks and plays the first row; play is
 * then called repeatedly and advances a clock in row parts, 24 per row. At 18 parts it looks ahead
 * to the next row so that notes can be released early, and at 24 it moves to the next row,
 * switching pattern or sequence step when a pattern ends. reloadPattern reapplies voice and mix
 * settings during playback, and stop removes the tracks.
 */
package raldelin.ksg.tracker;

import ga2.setting.GameSetting;

import raldelin.ksg.KSGDrumTrack;
import raldelin.ksg.KSGMixer;
import raldelin.ksg.KSGTrack;
import raldelin.ksg.SoundBank;

public class KSGTrackerPlayer {

	KSGTrackerData data;
	KSGMixer mixer;
	Object[] tracks;
	
	public static final int PPQ = 96;
	public static final int CLOCKFRAME = 512;
	
	public static final String[] masterfxname;
	public static final short[][] masterfx;
	
	/**
	 * Packs four bytes into two shorts, with a and c in the low bytes and b and d in the high
	 * bytes; masterfx[0], all zeros, pairs with the off label.
	 */
	private static short[] fxParams(int a, int b, int c, int d) {
		return new short[]{(short)(a|b<<8), (short)(c|d<<8)};
	}
	static {
		GameSetting setting = GameSetting.getSetting();
		String room = setting.getLocalText("$myroom.kdjp.label.room");
		String hall = setting.getLocalText("$myroom.kdjp.label.hall");
		masterfxname = new String[]{
				setting.getLocalText("$myroom.kdjp.label.off"),
				room+"1", room+"2", hall+"1", hall+"2"
		};
		masterfx = new short[5][];
		masterfx[0] = fxParams(0,0,0,0);
		masterfx[1] = fxParams(1,220,110,150);
		masterfx[2] = fxParams(1,220,150,220);
		masterfx[3] = fxParams(1,220,170,90);
		masterfx[4] = fxParams(1,220,200,40);
	}

	public KSGTrackerPlayer(KSGTrackerData d, KSGMixer m) {
		data = d;
		mixer = m;
		// data.masterfx must be 0-4, since it indexes masterfx directly.
		mixer.setMasterFx(masterfx[data.masterfx]);
	}

	public void setBPMRate(int r) {
		bpmrate = r;
	}
	/**
	 * Restarts from sequence step sp and row rp. setupTracks must run before switchPattern, which
	 * indexes tracks. The reset clears reg[38]'s low byte on melodic tracks and reg[62] on drum
	 * tracks, and the first row plays at once.
	 */
	public void start(int sp, int rp, boolean single, boolean loop) {
		if (playing) stop();
		setupTracks();
		playing = true;
		seqidx = sp;
		rowidx = rp;
		rowparts = 0;
		lastclock = 0;
		singleseq = single;
		this.loop = loop;
		KSGTrackerData.SongSequence sseq = data.seq[seqidx];
		KSGTrackerData.PatternData ptn = data.ptn[sseq.ptnid];
		switchPattern(sseq,ptn,true);
		playPattern(ptn, rowidx);
	}
	/**
	 * Track type 0 makes a melodic KSGTrack and any other value makes a KSGDrumTrack; tracks[i]
	 * keeps the same index as song track i.
	 */
	void setupTracks() {
		tracks = new Object[data.trnum];
		for (int i=0;i<data.trnum;i++) {
			switch (data.trtype[i]) {
			case 0:
				KSGTrack track = new KSGTrack();
				mixer.addTrack(track);
				tracks[i] = track;
				break;
			default:
				KSGDrumTrack dtrack = new KSGDrumTrack();
				mixer.addDrumTrack(dtrack);
				tracks[i] = dtrack;
				break;
			}
		}
	}
	public void stop() {
		if (!playing) return;
		for (int i=0;i<tracks.length;i++) mixer.removeTrack(tracks[i]);
		tracks = null;
		playing = false;
	}
	public int getPlayPosition() {
		return 0;
	}
	public void setPlayPosition(int p) {
	}
	int bpmrate = 100;
	int mute;
	boolean singleseq;
	boolean playing;
	int lastclock;
	boolean loop;
	public int seqidx;
	public int rowidx;
	int rowparts;
	
	/**
	 * Adds one call's worth of time to lastclock and turns it into row parts by dividing by det.
	 * At bpm 12000 with bpmrate 100, 12000/120 = 100 gives FRAME growth of 100*192*512/100 =
	 * 98304; with no swing det is 44100, so p = 2 parts and 10104 is carried to the next call.
	 * bpm/120 truncates, so 12050 acts like 12000.
	 */
	public void play() {
		if (!playing) return;
		KSGTrackerData.SongSequence sseq = data.seq[seqidx];
		KSGTrackerData.PatternData ptn = data.ptn[sseq.ptnid];
		int bpm = data.bpm*bpmrate/100; 
		int FRAME = lastclock + (bpm/120*(PPQ*2))*CLOCKFRAME/100;
		// Swing lengthens even rows and shortens odd ones: swing 255 gives det 64100 on even rows
		// and 24100 on odd rows.
		int det = 44100 + ptn.swing*20000/255*(((rowidx&1)==0)?1:-1);
		int p = FRAME/det;
		// Something happens only once p>0
		
		if (p==0) {
			// no row part passed yet, just accumulate the clock
			lastclock = FRAME;
			return;
		}
		mixer.setBPM(bpm);
		FRAME %= det;
		lastclock = FRAME;
		rowparts += p;
		// Prepare. Do when parts&&lastparts crosses 18.
		// Estimate next line and set settings
		
		if (rowparts>=18 && (rowparts-p)<18) {
			// prepare settings
			int nextline, nextptnid;
			KSGTrackerData.PatternData nextptn = ptn; 
			nextline = rowidx + 1;
			if (nextline>=ptn.rows) {
				nextline = 0;
				if (singleseq) {
					if (!loop) nextline = -1;
				} else if (seqidx+1>=data.seqnum) {
					if (data.looppoint<0) {
						nextline = -1;
					} else {
						nextptnid = data.seq[data.looppoint].ptnid;
						nextptn = data.ptn[nextptnid];
					}
				} else {
					nextptnid = data.seq[seqidx+1].ptnid;
					nextptn = data.ptn[nextptnid];
				}
			}
			preparePattern(nextptn, nextline);
		}

		// Advances by rowparts/24 rows and keeps the remainder after the modulo. On reaching the
		// pattern end it applies the same step and loop rules as the look-ahead, then resets the
		// new pattern's tracks.
		if (rowparts>=24) {
			// Apply trackdata/fxdata
			rowidx += rowparts/24;
			if (rowidx>=ptn.rows) {
				// go to next pattern/seq if possible
				if (singleseq) {
					if (!loop) {
						stop();
						return;
					}
				} else {
					seqidx ++;
					if (seqidx>=data.seqnum) {
						// Song end
						if (data.looppoint<0) {
							stop();
							return;
						}
						seqidx = data.looppoint;
					}
				}
				ptn = data.ptn[data.seq[seqidx].ptnid];
				rowidx = 0;
				switchPattern(data.seq[seqidx], ptn, true);
			}
			rowparts%=24;
			playPattern(ptn, rowidx);
		}
	}

	/**
	 * Needs tracks created by start, since switchPattern indexes them.
	 */
	public void reloadPattern() {
		KSGTrackerData.SongSequence sseq = data.seq[seqidx];
		KSGTrackerData.PatternData ptn = data.ptn[sseq.ptnid];
		switchPattern(sseq,ptn,false);
	}
	/**
	 * Loads each track's voice registers and mix from the pattern. A set mute bit writes volume 0,
	 * and on melodic tracks pan goes to the high byte of reg[40]. A null SoundBank entry leaves
	 * the previous voice registers in place. With doreset false, as reloadPattern passes, the note
	 * state is kept, so a sounding note carries on with the new settings.
	 */
	private void switchPattern(KSGTrackerData.SongSequence se, KSGTrackerData.PatternData pa,boolean doreset) {
		for (int a=0;a<data.trnum;a++) {
			KSGTrackerData.PatternTrack p = pa.ptntr[a];
			boolean mut = (1<<a & se.mutemask) != 0;
			if (tracks[a] instanceof KSGTrack) {
				KSGTrack trk = (KSGTrack)tracks[a];
				short[] voice = SoundBank.voice[p.voiceid];
				if (voice!=null) System.arraycopy(voice, 0, trk.reg, 0, 36);
				trk.reg[40] = (short)((mut?0:(p.trvol&255))|(p.pan<<8));
				trk.reg[41] = (short)(p.efxsend&255);
				if (doreset) trk.reg[38] &= 0xff00;
				trk.signal();
			}else {
				KSGDrumTrack drtrk = (KSGDrumTrack)tracks[a];
				short[] voice = SoundBank.drvoice[p.voiceid];
				if (voice!=null) System.arraycopy(voice, 0, drtrk.reg, 0, 62);
				if (doreset) drtrk.reg[62] = 0;
				drtrk.reg[63] = (short)(mut?0:(p.trvol&255));
				drtrk.reg[65] = (short)(p.efxsend&255);
				drtrk.signal();
			}
		}
	}
	/**
	 * A melodic row value with a zero low byte changes nothing, and note 127 clears reg[38]'s low
	 * byte. Any other note sets bit 0 of reg[38], puts note*96 in reg[39], bits 8-15 in reg[38]'s
	 * high byte and bits 16 and up in reg[36]: 0x2A0340 gives note 64, 3 in the high byte and 0x2A
	 * in reg[36]. Drum tracks copy the whole row value into reg[62].
	 */
	private void playPattern(KSGTrackerData.PatternData pa, int rowidx) {
		for (int a=0;a<data.trnum;a++) {
			KSGTrackerData.PatternTrack p = pa.ptntr[a];
			if (tracks[a] instanceof KSGTrack) {
				KSGTrack trk = (KSGTrack)tracks[a];
				trk.reg[37] = (short)(data.bpm*bpmrate/100);
				int cmd = p.data==null?0:p.data[rowidx];
				if ((cmd&0xff)!=0) {
					// A Note
					int note = cmd&127;
					if (note==127) {
						trk.reg[38] &= 0xff00;
					} else {
						// A note
						trk.reg[38] |= 0x01;
						trk.reg[39] = (short)(note*PPQ);
						trk.reg[38] = (short)((trk.reg[38]&255)|(((cmd>>>8)&255)<<8));
						trk.reg[36] = (short)(cmd>>>16);
					}
				}
			}else {
				KSGDrumTrack drtrk = (KSGDrumTrack)tracks[a];
				drtrk.reg[64] = (short)(data.bpm*bpmrate/100);
				drtrk.reg[62] = (short)(p.data==null?0:p.data[rowidx]);
			}
		}
	}
	/**
	 * Releases a melodic note ahead of the next row when that row starts a new note without bit 7
	 * set, so the next note is struck afresh. nextrowidx -1 becomes 255, which is note 127 and
	 * releases nothing. Drum tracks clear reg[62] and signal when the next row is empty or the
	 * register still holds a value.
	 */
	private void preparePattern(KSGTrackerData.PatternData pa, int nextrowidx) {
		for (int a=0;a<data.trnum;a++) {
			KSGTrackerData.PatternTrack p = pa.ptntr[a];
			if (tracks[a] instanceof KSGTrack) {
				KSGTrack trk = (KSGTrack)tracks[a];
				int cmd = nextrowidx<0?255: p.data==null?0:p.data[nextrowidx];
				if ((cmd&0xff)!=0) {
					boolean legato = 0!=(cmd&128);
					int note = cmd&127;
					if (note!=127&&!legato) {
						trk.reg[38] &= 0xff00;
						trk.signal();
					}
				}
			}else {
				KSGDrumTrack drtrk = (KSGDrumTrack)tracks[a];
				drtrk.reg[64] = (short)(data.bpm*bpmrate/100);
				int voice = nextrowidx<0?0: p.data==null?0:p.data[nextrowidx];
				if (voice==0||drtrk.reg[62]!=0) {
					drtrk.reg[62] = 0;
					drtrk.signal();
				}
			}
		}
	}
}
