/*
 * Holds a tracker song in memory and converts it to and from a comma-separated hexadecimal text
 * form. The song has an ordered sequence of steps, each naming a pattern and a per-track mute bit
 * mask, plus a list of track types shared by all patterns. Each pattern holds one PatternTrack per
 * track, with mix settings and per-row data. The copy methods write text that the matching paste
 * methods read back in the same token order from a StringTokenizer the caller supplies, so both
 * sides must change together. addTrack and deleteTrack keep trtype, every pattern's track array
 * and the mute masks aligned by index.
 */
package raldelin.ksg.tracker;

import java.util.Arrays;
import java.util.StringTokenizer;

import raldelin.ksg.SoundBank;

public class KSGTrackerData {
	/**
	 * One step of the song order: ptnid indexes ptn, and bit n of mutemask is set when track n is
	 * muted for this step.
	 */
	public static class SongSequence {
		int ptnid;
		int mutemask;
	}
	public String name = "";
	public int bpm = 0x2ee0;
	public int mastervol = 0xa0;					// 0-FF
	public int masterfx = 0;						// 0:off 1-4:specid
	public int seqnum;
	public int looppoint;
	public SongSequence[] seq;
	public int trnum;
	public int[] trtype;
	public int ptnnum;
	public PatternData[] ptn;
	public short[][] voice = new short[256][];
	public short[][] drvoice = new short[256][];
	
	public static class PatternTrack {
		public int voiceid;
		public int pan = 0x80;
		public int trvol = 0xcc;
		public int efxsend = 0x50;
		public int tune = 0x80;
		public int[] data;
		
		/**
		 * A track with no data array, or one whose rows are all zero, counts as empty, so
		 * copyTrack writes only its settings.
		 */
		public boolean isEmpty() {
			if (data==null) return true;
			for (int i=0;i<data.length;i++) if (data[i]!=0) return false;
			return true;
		}
		
		/**
		 * Writes TR{voiceid,pan,tune,efxsend,trvol,len,rows...} in hex; an empty track gets length
		 * 0 and no rows, which pasteTrack reads back as null data.
		 */
		public void copyTrack(StringBuffer sb) {
			sb.append("TR{");
			appendHex(voiceid, sb).append(',');
			appendHex(pan, sb).append(',');
			appendHex(tune, sb).append(',');
			appendHex(efxsend, sb).append(',');
			appendHex(trvol, sb);
			if (!isEmpty()) {
				sb.append(',');
				appendHex(data.length, sb);
				for (int i=0;i<data.length;i++)
					appendHex(data[i], sb.append(','));
			} else {
				sb.append(",0");
			}
			sb.append("}");
		}
		/**
		 * Reads fields in the order copyTrack writes them. A null data array is allocated with
		 * rows entries, while an existing one is reused as is; values past rows are still consumed
		 * from the tokenizer, so the next track stays aligned, but they are dropped.
		 */
		public void pasteTrack(StringTokenizer st, int rows) {
			String type = st.nextToken().trim();
			if (!type.equals("TR")) throw new RuntimeException("not track text : "+type);
			voiceid = readHex(st.nextToken());
			pan = readHex(st.nextToken());
			tune = readHex(st.nextToken());
			efxsend = readHex(st.nextToken());
			trvol = readHex(st.nextToken());
			int len = readHex(st.nextToken());
			if (len!=0) {
				if (data==null) data = new int[rows];
				for (int i=0;i<len;i++) {
					int d = readHex(st.nextToken());
					if (i<rows) data[i] = d;
				}
			} else {
				data = null;
			}
		}
		
		/**
		 * Writes the inclusive row range start..end, so start 4 and end 7 give a length of 4; an
		 * empty track is written as that many zeros.
		 */
		public void copyData(StringBuffer sb, int start, int end) {
			int len = end-start+1;
			sb.append("TRDAT{");
			appendHex(len, sb).append(',');
			if (isEmpty()) {
				for (int i=0;i<len;i++) sb.append(",0");
			} else {
				sb.append(',');
				for (int i=0;i<len;i++)
					appendHex(data[i+start], sb.append(','));
			}
			sb.append("}");
		}
		/**
		 * Pastes a TRDAT block starting at row offs, and rows landing at or past rows are read but
		 * discarded. A non-positive length returns before any values are read, and a null data
		 * array is created only when there is something to write.
		 */
		public void pasteData(StringTokenizer st, int rows, int offs) {
			String type = st.nextToken();
			if (!type.equals("TRDAT")) throw new RuntimeException("not track data text");
			int len = readHex(st.nextToken());
			if (len<=0) return;
			if (data==null) data = new int[rows];
			for (int i=0;i<len;i++) {
				int d = readHex(st.nextToken());
				if (i+offs<rows) data[i+offs] = d;
			}
		}
		
		/**
		 * Two tracks match when voiceid, pan, trvol and the data contents agree; tune and efxsend
		 * are not compared.
		 */
		public boolean equals(Object o) {
			if (o==this) return true;
			if (!(o instanceof PatternTrack)) return false;
			PatternTrack o2 = (PatternTrack)o;
			if (o2.voiceid!=voiceid || o2.pan!=pan || o2.trvol!=trvol) return false;
			return Arrays.equals(o2.data , data);
		}
	}
	
	public static class PatternData {
		public String name = "";
		public int rows = 32;
		public int swing;
		public PatternTrack[] ptntr;
		
		/**
		 * Fills the pattern with num fresh tracks that carry the default mix settings and no data.
		 */
		void createTracks(int num) {
			ptntr = new PatternTrack[num];
			for (int i=0;i<num;i++) ptntr[i] = new PatternTrack();
		}
		
		/**
		 * Growing widens only data arrays shorter than newrows, copying the old rows to the front.
		 * Shrinking just lowers rows and keeps the longer arrays, so rows that were cut off come
		 * back if the pattern grows again. Null data stays null.
		 */
		public void setRows(int newrows) {
			if (newrows>rows) {
				for (int i=0;i<ptntr.length;i++) {
					if (ptntr[i].data==null) continue;
					if (newrows>ptntr[i].data.length) {
						int[] oldbuf = ptntr[i].data;
						ptntr[i].data = new int[newrows];
						System.arraycopy(oldbuf, 0, ptntr[i].data, 0, oldbuf.length);
					}
				}
			}
			rows = newrows;
		}
		
		/**
		 * An empty name is written as '-' so it still produces a token; pastePattern then stores
		 * that '-' as the name.
		 */
		public void copyPattern(StringBuffer sb) {
			sb.append("PTN[");
			sb.append(name.length()==0?"-":name).append(',');
			appendHex(rows, sb).append(',');
			appendHex(swing, sb).append(',');
			appendHex(ptntr.length, sb).append(',');
			for (int i=0;i<ptntr.length;i++) {
				sb.append('\n');
				ptntr[i].copyTrack(sb);
			}
			sb.append("]");
		}
		
		/**
		 * rows is set before the tracks are read, so any data array pasteTrack has to create gets
		 * the pasted length. Tracks beyond the count in the text are left untouched.
		 */
		public void pastePattern(StringTokenizer st) {
			String type = st.nextToken().trim();
			if (!type.equals("PTN")) throw new RuntimeException("not pattern text : "+type);
			name = st.nextToken();
			rows = readHex(st.nextToken());
			swing = readHex(st.nextToken());
			PatternTrack[] tmp = new PatternTrack[readHex(st.nextToken())];
			for (int i=0;i<tmp.length;i++) {
				// Tracks past the pattern's own are read into spares, so the tokenizer stays aligned.
				(i<ptntr.length ? ptntr[i] : new PatternTrack()).pasteTrack(st, rows);
			}
		}
		
		/**
		 * Compares name, rows and swing, then each track in order with PatternTrack.equals.
		 */
		public boolean equals(Object o) {
			if (o==this) return true;
			if (!(o instanceof PatternData)) return false;
			PatternData o2 = (PatternData)o;
			if (o2.rows!=rows||o2.swing!=swing||!o2.name.equals(name)) return false;
			if (o2.ptntr.length!=ptntr.length) return false;
			for (int i=0;i<ptntr.length;i++) {
				if (!o2.ptntr[i].equals(ptntr[i])) return false;
			}
			return true;
		}
	}
	
	/**
	 * Rebuilds the sequence and pattern arrays from scratch, discarding any earlier ones.
	 * tracktype is stored itself rather than copied, and the patterns are named PTN-0, PTN-1 and
	 * so on.
	 */
	public void init(int numseq, int[] tracktype, int numpatterns) {
		seqnum = numseq;
		seq = new SongSequence[numseq];
		for (int i=0;i<numseq;i++) seq[i] = new SongSequence();
		trnum = tracktype.length;
		trtype = tracktype;
		ptnnum = numpatterns;
		ptn = new PatternData[numpatterns];
		for (int i=0;i<numpatterns;i++) {
			ptn[i] = new PatternData();
			ptn[i].name = "PTN-"+i;
			ptn[i].createTracks(trnum);
		}
	}
	public void loadVoices() {
	}
	/**
	 * Inserts a track of type trtyp at pos, in trtype and in every pattern. Mute bits below pos
	 * stay, and bits at pos and above move up one, so the new track is unmuted: pos 2 with mask
	 * 1011 keeps 11, shifts 1000 to 10000 and gives 10011.
	 */
	public void addTrack(int pos, int trtyp) {
		int[] oldtrtype = trtype;
		trtype = new int[trnum+1];
		System.arraycopy(oldtrtype, 0, trtype, 0, pos);
		System.arraycopy(oldtrtype, pos, trtype, pos+1, oldtrtype.length-pos);
		trtype[pos] = trtyp;
		int mutemask = (1<<pos)-1;
		for (int i=0;i<seqnum;i++) {
			seq[i].mutemask = (seq[i].mutemask&mutemask) | ((seq[i].mutemask&~mutemask)<<1);
		}
		for (int i=0;i<ptnnum;i++) {
			PatternData pp = ptn[i];
			PatternTrack[] oldptntr = pp.ptntr;
			pp.ptntr = new PatternTrack[trnum+1];
			System.arraycopy(oldptntr, 0, pp.ptntr, 0, pos);
			System.arraycopy(oldptntr, pos, pp.ptntr, pos+1, oldptntr.length-pos);
			pp.ptntr[pos] = new PatternTrack();
		}
		trnum++;
	}
	/**
	 * Removes track pos everywhere, and mute bits above pos move down one over the removed bit:
	 * pos 1 with mask 1101 keeps 1, takes (1101>>1)=110 without bit 0 and gives 111.
	 */
	public void deleteTrack(int pos) {
		int[] oldtrtype = trtype;
		trtype = new int[trnum-1];
		System.arraycopy(oldtrtype, 0, trtype, 0, pos);
		System.arraycopy(oldtrtype, pos+1, trtype, pos, oldtrtype.length-pos-1);
		int mutemask = (1<<pos)-1;
		for (int i=0;i<seqnum;i++) {
			seq[i].mutemask = (seq[i].mutemask&mutemask) | ((seq[i].mutemask>>1)&~mutemask);
		}
		for (int i=0;i<ptnnum;i++) {
			PatternData pp = ptn[i];
			PatternTrack[] oldptntr = pp.ptntr;
			pp.ptntr = new PatternTrack[trnum-1];
			System.arraycopy(oldptntr, 0, pp.ptntr, 0, pos);
			System.arraycopy(oldptntr, pos+1, pp.ptntr, pos, oldptntr.length-pos-1);
		}
		trnum--;
	}
	/**
	 * Writes the header, the TRTYPE list, every pattern and the SEQ pairs. It then writes one
	 * VO[i] or DR[i] line for each SoundBank voice that differs from its preset in psvoice or
	 * psdrvoice, so unchanged voices are left out.
	 */
	public void copySong(StringBuffer sb) {
		sb.append("SONG:");
		sb.append(name.length()==0?"-":name).append(',');
		appendHex(bpm, sb).append(',');
		appendHex(mastervol,sb).append(',');
		appendHex(masterfx,sb).append(',');
		appendHex(seqnum,sb).append(',');
		appendHex(looppoint,sb).append(',');
		appendHex(trnum,sb).append(',');
		appendHex(ptnnum,sb).append(",\n");
		sb.append("TRTYPE:");
		for (int i=0;i<trnum;i++) appendHex(trtype[i], sb).append(',');
		sb.append('\n');
		for (int i=0;i<ptnnum;i++) {
			ptn[i].copyPattern(sb);
			sb.append('\n');
		}
		sb.append("SEQ:");
		for (int i=0;i<seqnum;i++) {
			appendHex(seq[i].ptnid, sb).append(',');
			appendHex(seq[i].mutemask, sb).append(',');
		}
		sb.append('\n');
		for (int i=0;i<256;i++) {
			if (Arrays.equals(SoundBank.psvoice[i], SoundBank.voice[i])) continue;
			String voicetext = SoundBank.voicestr(SoundBank.voice[i]);
			sb.append("VO[");
			appendHex(i, sb).append("]").append(voicetext).append('\n');
		}
		for (int i=0;i<256;i++) {
			if (Arrays.equals(SoundBank.psdrvoice[i], SoundBank.drvoice[i])) continue;
			String drumvoicetext = SoundBank.drvoicestr(SoundBank.drvoice[i]);
			sb.append("DR[");
			appendHex(i, sb).append("]").append(drumvoicetext).append('\n');
		}
	}
	/**
	 * Mirrors copySong. init runs after the header and track types are read, which replaces every
	 * pattern and sequence step before they are filled.
	 */
	public void pasteSong(StringTokenizer st) {
		String type = st.nextToken().trim();
		if (!type.equals("SONG")) throw new RuntimeException("not song text : "+type);
		name = st.nextToken();
		bpm = readHex(st.nextToken());
		mastervol = readHex(st.nextToken());
		masterfx = readHex(st.nextToken());
		seqnum = readHex(st.nextToken());
		looppoint = readHex(st.nextToken());
		trnum = readHex(st.nextToken());
		ptnnum = readHex(st.nextToken());
		int[] track = new int[trnum];
		type = st.nextToken().trim();
		if (!type.equals("TRTYPE")) throw new RuntimeException("not trtype text : "+type);
		for (int i=0;i<trnum;i++) track[i] = readHex(st.nextToken());
		init(seqnum, track, ptnnum);
		for (int i=0;i<ptnnum;i++) {
			ptn[i].pastePattern(st);
		}
		type = st.nextToken().trim();
		if (!type.equals("SEQ")) throw new RuntimeException("not seq text : "+type);
		for (int i=0;i<seqnum;i++) {
			seq[i].ptnid = readHex(st.nextToken());
			seq[i].mutemask = readHex(st.nextToken());
		}
		// Every voice is first reset to a copy of its preset, so voices absent from the text end
		// up at their preset values.
		for (int i=0;i<256;i++) {
			SoundBank.voice[i] = SoundBank.psvoice[i].clone();
			SoundBank.drvoice[i] = SoundBank.psdrvoice[i].clone();
		}
		while (st.hasMoreTokens()) {
			// Passing a delimiter here switches the tokenizer's delimiters to newline for the
			// remaining calls, so each token is a whole line. Lines not starting with VO[ or DR[
			// are skipped.
			String t = st.nextToken("\n");
			if (t.startsWith("VO[")) {
				int len = t.indexOf(']');
				int idx = readHex(t.substring(3, len));
				SoundBank.voice[idx] = SoundBank.genvoice(t.substring(len+1));
			} else if (t.startsWith("DR[")) {
				int len = t.indexOf(']');
				int idx = readHex(t.substring(3, len));
				SoundBank.drvoice[idx] = SoundBank.gendrumset(t.substring(len+1));
			}
		}
	}
	/**
	 * Emits uppercase hex with leading zeros dropped, treating n as unsigned: 0x2ee0 gives 2EE0,
	 * -1 gives FFFFFFFF and 0 gives a single 0.
	 */
	public static StringBuffer appendHex(int n, StringBuffer sb) {
		boolean nz = false;
		for (int i=0;i<8;i++) {
			int a = (n>>>(4*(7-i)))&15;
			if (a==0) {
				if (nz) sb.append('0');
			} else {
				nz = true;
				if (a<10)
					sb.append((char)('0'+a));
				else
					sb.append((char)('A'+a-10));
			}
			nz |= a!=0;
		}
		if (!nz) sb.append('0');
		return sb;
	}
	/**
	 * Reads uppercase hex by placing each digit at its position from the right. Any other
	 * character, lowercase included, counts as 0, so A0 gives 160 and a0 gives 0.
	 */
	public static int readHex(String str) {
		int r = 0;
		for (int i=0;i<str.length();i++) {
			int c = str.charAt(i);
			if (c>='0'&&c<='9')
				c-='0';
			else if (c>='A'&&c<='F')
				c=c-'A'+10;
			else
				c = 0;
			r |= (c<<(4*(str.length()-i-1)));
		}
		return r;
	}
}
