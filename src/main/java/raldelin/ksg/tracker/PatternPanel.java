/*
 * Edits one tracker pattern in a grid that shows 24 rows and up to five tracks. paint draws the
 * row tints, the frame and the row numbers, then hands off to one Edit column per visible track:
 * an InstEdit for track type 0 and a DrumEdit otherwise. Keys and the mouse move a cursor (selrow,
 * subsel) and an inclusive row range (regstart..regend). Delete, transpose, velooffset and
 * legatoswitch then rewrite the packed ints in the selected column's ptntr.data. Each undo step
 * stores the whole pattern as text from copyPattern and parses it back with pastePattern. load
 * must run before any input, because it builds the columns and seledit.
 */
package raldelin.ksg.tracker;

import ga2.setting.GameSetting;

import java.util.Arrays;
import java.util.StringTokenizer;

import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

public class PatternPanel extends TrackerCanvas.TCContainer{
	TrackerCanvas tc;
	/**
	 * 24 rows at 14 px each fill 336 px, which fits the 360-px column below its 20-px header.
	 */
	int viewrows = 24;
	/**
	 * Index of the first pattern row shown; viewtr is the index of the first track shown.
	 */
	int viewpos;
	int viewtr;
	Edit[] edit = new Edit[5];

	/**
	 * subsel picks a field inside an instrument cell: 0 is the note, 1 is bits 8-15 and 2 is bits
	 * 16-21.
	 */
	int selrow;
	int subsel;

	Edit seledit;

	/**
	 * The range may run in either direction; every user of it orders the ends with min and max
	 * first.
	 */
	int regstart = 0;
	int regend = 0;

	/**
	 * Holds up to 32 pattern snapshots. undocurs points at the current one, and -1 means none yet.
	 */
	String[] undostr = new String[32];
	int undocurs = -1;

	KSGTrackerData.PatternData lastptn;

	static String[] numstr;
	static String[] timenumstr;
	static String[] notestr;
	static int[] drcol = {0, 0x999999ff, 0xccccccff, 0xffffffff };
	static String[] trstr;

	PatternPanel(TrackerCanvas c){
		tc = c;
		setRect(134, 50, 512, 364);
	}

	/**
	 * Rebuilds the columns on every call so that a new viewtr or track type takes effect.
	 * seledit's index only stays in 0..4 if load has first scrolled viewtr so that seltrackidx is
	 * visible.
	 */
	void makeEdits() {
		int[] trtype = tc.data.trtype;
		for(int l = 0; l < edit.length; l++) {
			remove(edit[l]);
			if(l >= tc.data.trnum) break;
			if(trtype[l + viewtr] == 0)
				edit[l] = new InstEdit();
			else
				edit[l] = new DrumEdit();
			// The first 20 px hold the row numbers, so column l starts at 20 + l*96, which matches
			// the separators paint draws at 116, 212, 308 and 404.
			edit[l].setRect(20 + l * 96, 0, 96, 360);
			edit[l].tridx = viewtr + l;
			edit[l].ptntr = tc.selpattern.ptntr[viewtr + l];
			add(edit[l]);
		}
		seledit = edit[tc.seltrackidx - viewtr];
	}

	@Override
	public void paint(KWTGraphics g) {
		synchronized(tc) {

			// The playing row is marked only while the player is at this sequence position.
			int playrow = -1;
			if(tc.player.playing &&
			tc.player.seqidx == tc.position)
				playrow = tc.player.rowidx;

			// row backgrounds
			g.kglSetEnable(g.GL_BLEND, true);
			g.kglSetBlend(1);
			for(int l = 0; l < viewrows; l++) {
				int c = 0;
				// The + binds before the &, so this is (viewpos+l) mod 4: rows 0, 4, 8 get a blue
				// tint and rows 2, 6 a grey one.
				int y = viewpos + l & 3;
				if(y == 0) c = 0x00336680;
				if(y == 2) c = 0x33333380;
				if(viewpos + l == playrow)
					c = 0xcc6600ff;
				if(c == 0) continue;
				g.setFill(c);
				g.fillRect(2, 20 + l * 14, 498, 14, 0);
			}
			g.kglSetEnable(g.GL_BLEND, false);

			// frame
			g.setStroke(TCComponent.borders, null);
			g.drawRect(2, 0, 498, 20, 0);
			g.drawRect(2, 0, 498, 360, 0);
			g.drawRect(20, 0, 480, 360, 0);
			g.drawRect(116, 0, 384, 360, 0);
			g.drawRect(212, 0, 288, 360, 0);
			g.drawRect(308, 0, 192, 360, 0);
			g.drawRect(404, 0, 96, 360, 0);

			// row numbers
			g.kglSetEnable(g.GL_BLEND, true);
			g.kglSetBlend(1);
			for(int l = 0; l < viewrows; l++) {
				if(viewpos + l >= tc.selpattern.rows) break;
				// Colours change in blocks of 8: rows 8-15 of every 16 are drawn in the first
				// colour.
				g.kglColor1ui((viewpos + l & 15) >= 8 ? 0xffcc00ff : 0xccff33ff);
				g.setFont(KWTManager.getLibrary().getFont(ParamPanel.getFontName(timenumstr[viewpos + l])), null);
				// Three-digit row numbers start 3 px further left to fit the 18-px gutter;
				// timenumstr only covers rows 0-255.
				g.drawString(timenumstr[viewpos + l], viewpos + l >= 100 ? 3 : 6, 32 + l * 14);
			}
			g.kglSetEnable(g.GL_BLEND, false);

			super.paint(g);
		}
	}

	void load() {
		load(true);
	}

	void load(boolean clearundo) {
		setVisible(tc.editmode == 0);

		// First keeps five columns inside trnum, then scrolls the least needed to show the
		// selected track. For example, with trnum 8, viewtr 0 and seltrackidx 6, viewtr becomes 2
		// and tracks 2-6 are shown.
		if(tc.data.trnum < 5)
			viewtr = 0;
		else if(tc.data.trnum < viewtr + 5)
			viewtr = tc.data.trnum - 5;

		if(tc.seltrackidx < viewtr)
			viewtr = tc.seltrackidx;
		else if(tc.seltrackidx >=viewtr + 5)
			viewtr = tc.seltrackidx - 4;

		makeEdits();

		// Clamps selrow again in case the newly loaded pattern has fewer rows.
		moveRow(selrow);

		if(clearundo) {
			// The freshly loaded state becomes snapshot 0, which undo never goes back past.
			undocurs = -1;
			pushUndo();
		}
	}

	boolean pressed(KeyEvent e) {
		switch(e.getKeyCode()) {
		case KeyEvent.VK_A:
			if(e.isControlDown() && !e.isShiftDown() && !e.isAltDown()) {
				regstart = 0;
				regend = tc.selpattern.rows - 1;
				repaint();
				e.consume();
			}
			break;
		case KeyEvent.VK_C:
			if(e.isControlDown() && !e.isShiftDown() && !e.isAltDown()) {
				tc.copyTrackData(tc.seltrack, Math.min(regstart, regend), Math.max(regstart, regend));
				tc.commonpanel.copy.blink();
				e.consume();
			}
			break;

		case KeyEvent.VK_BACK_SPACE:
		case KeyEvent.VK_DELETE:
			seledit.delete();
			break;

		case KeyEvent.VK_UP:
			// Up from row 0 wraps to the last row; Down below wraps through the modulo.
			moveRow(selrow == 0 ? tc.selpattern.rows - 1 : selrow - 1);
			// With Shift the range grows from regstart; without it the range collapses onto the
			// cursor.
			regend = selrow;
			if(!e.isShiftDown())
				regstart = regend;
			break;
		case KeyEvent.VK_DOWN:
			moveRow((selrow + 1) % (tc.selpattern.rows));
			regend = selrow;
			if(!e.isShiftDown())
				regstart = regend;
			break;
		case KeyEvent.VK_LEFT:
			seledit.move(-1);
			if(!e.isShiftDown())
				regstart = regend;
			break;
		case KeyEvent.VK_RIGHT:
			seledit.move(1);
			if(!e.isShiftDown())
				regstart = regend;
			break;

		case KeyEvent.VK_ADD:
			seledit.valchange(e.isShiftDown() ? 10 : 1); break;
		case KeyEvent.VK_SUBTRACT:
			seledit.valchange(e.isShiftDown() ? -10 : -1); break;

		case KeyEvent.VK_CIRCUMFLEX:
			if(seledit instanceof InstEdit)
				legatoswitch();
			break;
		}

		// Returns false on every path; only Ctrl+A and Ctrl+C mark the event consumed.
		return false;
	}

	/**
	 * Clamps the row, then scrolls as little as possible. For example, viewpos 0 with selrow 30
	 * gives viewpos 30-24+1 = 7.
	 */
	void moveRow(int i) {
		selrow = i;
		if(selrow < 0) selrow = 0;
		if(selrow >= tc.selpattern.rows) selrow = tc.selpattern.rows - 1;

		if(tc.selpattern.rows < viewrows)
			viewpos = 0;
		else if(selrow < viewpos)
			viewpos = selrow;
		else if(selrow >= viewpos + viewrows)
			viewpos = selrow - viewrows + 1;
		repaint();
	}

	void moveTrack(int i) {
		int tr = i;
		// Going past the left edge lands on field 0 and past the right edge on field 2, so the
		// cursor stops at the outermost field.
		if(tr < 0) {tr = 0; subsel = 0;}
		else if(tr >= tc.data.trnum) {tr = tc.data.trnum - 1; subsel = 2;}
		tc.moveTrack(tr, false);
	}

	/**
	 * Packs the note into the low byte, v into bits 8+ and arp into bits 16+; a negative v or arp
	 * leaves that field 0. For example, note 60, v 100, arp 3 gives 60 + 25600 + 196608 = 222268.
	 * An undo snapshot is taken only when inc is true.
	 */
	void record(int note, int v, int arp, boolean inc) {
		if(seledit.ptntr.data == null)
			seledit.ptntr.data = new int[tc.selpattern.rows];
		int d = note & 0xff;
		if(v >= 0) d |= v << 8;
		if(arp >= 0) d |= arp << 16;
		seledit.ptntr.data[selrow] = d;
		if(inc) {
			moveRow((selrow + tc.commonpanel.notespd) % tc.selpattern.rows);
			regstart = regend = selrow;
			pushUndo();
		}
		repaint();
	}

	void record(int dk) {
		if(seledit.ptntr.data == null)
			seledit.ptntr.data = new int[tc.selpattern.rows];
		int d = seledit.ptntr.data[selrow];
		for(int l = 0; l < 8; l++) {

		}
		// ORing into the cell merges lane bits, so a lane already at level 1 that receives level 2
		// ends at 3.
		seledit.ptntr.data[selrow] |= dk;
		moveRow((selrow + tc.commonpanel.notespd) % tc.selpattern.rows);
		pushUndo();
		repaint();
	}

	void transpose(int i) {
		// Acts only on instrument tracks. Empty cells and note 127 are skipped, and bit 7 and the
		// upper fields are kept. For example, note 105 + 10 clamps to 107, the top entry that
		// notestr names. Like the other range edits, this takes no undo snapshot.
		if(regstart < 0 || tc.trtype != 0 || seledit.ptntr.data == null) return;
		int rmin = Math.min(regstart, regend);
		int rmax = Math.max(regstart, regend);

		synchronized(tc) {
			for(int l = rmin; l <= rmax; l++) {
				int d = seledit.ptntr.data[l];
				if((d & 0xff) == 0 || (d & 0x7f) == 127) continue;
				int n = (d & 0x7f) + i;
				n = n < 1 ? 1 : n > 107 ? 107 : n;
				seledit.ptntr.data[l] = d & ~0x7f | n;
			}
			repaint();
		}
	}

	void legatoswitch() {
		if(regstart < 0 || tc.trtype != 0 || seledit.ptntr.data == null) return;
		int rmin = Math.min(regstart, regend);
		int rmax = Math.max(regstart, regend);

		synchronized(tc) {
			for(int l = rmin; l <= rmax; l++) {
				int d = seledit.ptntr.data[l];
				if((d & 0xff) == 0 || (d & 0x7f) == 127) continue;
				// Bit 7 is the legato flag that InstEdit draws as "^".
				seledit.ptntr.data[l] ^= 0x80;
			}
			repaint();
		}
	}

	void velooffset(int i) {
		if(regstart < 0 || tc.trtype != 0 || seledit.ptntr.data == null) return;
		int rmin = Math.min(regstart, regend);
		int rmax = Math.max(regstart, regend);

		synchronized(tc) {
			for(int l = rmin; l <= rmax; l++) {
				int d = seledit.ptntr.data[l];
				int v = (d >>> 8 & 0xff) + i;
				// The value in bits 8-15 is clamped to 0..255, so 250 + 10 stores 255.
				v = v < 0 ? 0 : v > 255 ? 255 : v;
				if((d & 0xff) == 0 || (d & 0x7f) == 127) continue;
				seledit.ptntr.data[l] = d & ~0xff00 | v << 8;
			}
			repaint();
		}
	}

	void pushUndo() {
		// When the buffer is full, the oldest snapshot is dropped and the rest move down, so the
		// new one lands at index 31.
		if(undocurs >= undostr.length - 1) {
			System.arraycopy(undostr, 1, undostr, 0, undostr.length - 1);
			undocurs = undostr.length - 2;
		}
		StringBuffer sb = new StringBuffer();
		tc.selpattern.copyPattern(sb);
		undostr[++undocurs] = sb.toString();
		// Clearing every later slot throws away the redo history once a new edit is made.
		Arrays.fill(undostr, undocurs + 1, undostr.length, null);
		repaint();
	}

	void undo() {
		// Index 0 is the base state, so undo stops there.
		if(undocurs <= 0) return;
		KSGTrackerData.PatternData pd = new KSGTrackerData.PatternData();
		// The snapshot is parsed into fresh tracks that then replace the pattern's own, so
		// seltrack and the columns must be pointed at the new objects.
		pd.ptntr = new KSGTrackerData.PatternTrack[tc.data.trnum];
		for(int l = 0; l < tc.data.trnum; l++)
			pd.ptntr[l] = new KSGTrackerData.PatternTrack();
		StringTokenizer st = new StringTokenizer(undostr[--undocurs], "{}[],");
		pd.pastePattern(st);
		KSGTrackerData.PatternData p = tc.selpattern;
		p.ptntr = pd.ptntr;
		tc.seltrack = p.ptntr[tc.seltrackidx];
		makeEdits();
		moveRow(selrow);
		repaint();
	}

	void redo() {
		// Redo is possible only while a newer snapshot still follows the cursor.
		if(undocurs >= undostr.length - 1 || undostr[undocurs + 1] == null) return;
		KSGTrackerData.PatternData pd = new KSGTrackerData.PatternData();
		pd.ptntr = new KSGTrackerData.PatternTrack[tc.data.trnum];
		for(int l = 0; l < tc.data.trnum; l++)
			pd.ptntr[l] = new KSGTrackerData.PatternTrack();
		StringTokenizer st = new StringTokenizer(undostr[++undocurs], "{}[],");
		pd.pastePattern(st);
		KSGTrackerData.PatternData p = tc.selpattern;
		p.ptntr = pd.ptntr;
		tc.seltrack = p.ptntr[tc.seltrackidx];
		makeEdits();
		moveRow(selrow);
	}

	/*========================================================================*/

	class Edit extends TrackerCanvas.TCContainer{
		int tridx;
		KSGTrackerData.PatternTrack ptntr;

		@Override
		public void paint(KWTGraphics g) {

			// Highlights the header of the selected track.
			if(tc.seltrackidx == tridx) {
				g.setFill(0xcc3300ff);
				g.fillRect(2, 2, 93, 16, 0);
			}

			g.setFill(0x33333300 | 255);
			g.fillRect(2, 2, 16, 16, 0);
			g.setStroke(TCComponent.borders, null);
			g.drawRect(2, 2, 16, 16, 0);

			// track label
			g.kglSetBlend(1);
			g.kglSetEnable(g.GL_BLEND, true);
			g.kglColor1ui(0xffffffff);
			g.setFont(KWTManager.getLibrary().getFont(ParamPanel.getFontName(trstr[tridx])), null);
			g.drawString(trstr[tridx], 22, 14);

			// mute mark
			GameSetting set = GameSetting.getSetting();
			KSGTrackerData.SongSequence s = tc.data.seq[tc.position];
			// Bit tridx of the current sequence entry's mutemask marks this track as muted.
			if((s.mutemask & 1 << tridx) != 0) {
				g.kglColor1ui(0xffffffff);
				g.drawString(set.getLocalText("$myroom.kdjp.label.m"), 7, 14);
			}

			g.kglSetEnable(g.GL_BLEND, false);
		}

		void drawVLine(int x, KWTGraphics g) {
			g.setFill(0x33333300 | 255);
			g.fillRect(x, 20, 1, 336, 0);
		}

		void move(int i) {};
		void delete() {};
		void valchange(int i) {};

		@Override
		void mousepressed(MouseEvent e) {
			// The 16-px square at the top left of the header is the mute toggle. The player
			// reloads under the tc lock so that playback picks up the new mask.
			if(e.getX() >= 2 && e.getX() < 18 && e.getY() >= 2 && e.getY() < 18){
				// mute button
				synchronized(tc) {
					KSGTrackerData.SongSequence s = tc.data.seq[tc.position];
					s.mutemask ^= 1 << tridx;
					if(tc.player.playing)
						tc.player.reloadPattern();
				}
				repaint();
				return;
			}

			int y = e.getY() - 20;
			// Dividing y by 14 gives the row; y = 336 points one row past the view and moveRow
			// clamps it.
			if(y >= 0 && y <= viewrows * 14) {
				moveRow(viewpos + y / 14);
				subsel = e.getX() % 96;
				// Cut points 49 and 73 match the separators drawn at 48 and 72.
				subsel = subsel < 49 ? 0 : subsel < 73 ? 1 : 2;
				moveTrack(tridx);
				regend = selrow;
				if(!e.isShiftDown())
					regstart = regend;
			}
			else if(y >= -20 && y < 0) {
				subsel = e.getX() % 96;
				subsel = subsel < 49 ? 0 : subsel < 73 ? 1 : 2;
				moveTrack(tridx);
			}

			// start dragging
			edit[tridx - viewtr].requestDrag();
		}

		@Override
		void mousedragged(MouseEvent e) {
			int y = e.getY() - 20; // y inside the pattern rows
			subsel = e.getX();
			subsel = subsel < 49 ? 0 : subsel < 73 ? 1 : 2;
			// Integer division truncates toward zero, so a drag a few pixels above the rows (for
			// example y = -5) still maps to viewpos.
			int r = viewpos + y / 14;
			if(r < 0) r = 0;
			else if(r >= tc.selpattern.rows) r = tc.selpattern.rows - 1;

			moveRow(r);
			regend = r;
			repaint();
		}

		@Override
		void mousewheel(MouseEvent e) {
			int i = - e.getWheelRotation();
			if(e.isShiftDown()) {
				// shift: move the column instead of scrolling
				move(i);
			}
			else {
				// Ctrl scrolls 8 rows at a time.
				i *= e.isControlDown() ? 8 : 1;
				viewpos += i;
				if(viewpos < 0) viewpos = 0;
				if(viewpos > tc.selpattern.rows - viewrows)
					viewpos = tc.selpattern.rows - viewrows;
				// When the pattern is shorter than the window, the upper clamp above makes viewpos
				// negative; moveRow then resets it to 0.
				moveRow(selrow + i);
				regend = selrow;
				if(!e.isShiftDown())
					regstart = regend;
			}
		}
	}

	class InstEdit extends Edit{
		@Override
		public void paint(KWTGraphics g) {
			if(tc.seltrackidx == tridx) {
				int rmin = Math.min(regstart, regend);
				int rmax = Math.max(regstart, regend);

				// selection range background
				g.setFill(0xcc330030);
				g.kglSetEnable(g.GL_BLEND, true);
				g.kglSetBlend(1);
				// Only rows that are both in the range and on screen are tinted.
				for(int l = 0; l < viewrows; l++) {
					int r = l + viewpos;
					if(r < rmin || r > rmax) continue;
					g.fillRect(1, l * 14 + 21, 95, 14, 0);
				}
				g.kglSetEnable(g.GL_BLEND, false);

				// cursor cell background
				int y = (selrow - viewpos) * 14 + 21;
				g.setFill(0xcc3300ff);
				// The three boxes line up with the separators at 48 and 72.
				switch(subsel) {
				case 0: g.fillRect(1, y, 47, 14, 0); break;
				case 1: g.fillRect(49, y, 23, 14, 0); break;
				case 2: g.fillRect(73, y, 23, 14, 0); break;
				}
			}

			drawVLine(48, g);
			drawVLine(72, g);

			if(ptntr.data != null) for(int l = 0; l < viewrows; l++) {
				int r = l + viewpos;
				if(r < 0 || r >= tc.selpattern.rows) continue;
				int d = ptntr.data[r];

				g.kglSetBlend(1);
				g.kglSetEnable(g.GL_BLEND, true);
				g.kglColor1ui(0xffffffff);
				if((d & 0xff) != 0x00) {
					// Notes 108-126 have no name, so such a cell is logged, cleared and skipped;
					// 127 is drawn as "-- -".
					if((d & 0x7f) != 127 && (d & 0x7f) >= 108) {
						System.out.println("err " + (d & 0x7f));
						ptntr.data[r] = 0;
						continue;
					}
					g.setFont(KWTManager.getLibrary().getFont(ParamPanel.getFontName(notestr[d & 0x7f])), null);
					g.drawString(notestr[d & 0x7f], 8, 31 + l * 14);
					if((d & 0x80) != 0) // legato
						g.drawString("^", 40, 31 + l * 14);
					// numstr is offset by 256, so index 256+v yields the text of v; the third
					// field is masked to 0..63.
					g.drawString(numstr[256 + (d >>> 8 & 0xff)], 52, 31 + l * 14);
					g.drawString(numstr[256 + (d >>> 16 & 0x3f)], 76, 31 + l * 14);
				}
				g.kglSetEnable(g.GL_BLEND, false);
			}

			super.paint(g);
			return;
		}

		@Override
		void move(int i) {
			subsel += i;
			// Stepping past the last field moves on to the next track's first field, and the
			// reverse going left.
			if(subsel > 2) {
				subsel = 0;
				moveTrack(tc.seltrackidx + 1);
			}
			if(subsel < 0) {
				subsel = 2;
				moveTrack(tc.seltrackidx - 1);
			}
			repaint();
		}

		@Override
		void delete() {
			// Clears whole cells across the range.
			if(regstart < 0 || seledit.ptntr.data == null) return;
			int rmin = Math.min(regstart, regend);
			int rmax = Math.max(regstart, regend);
			for(int l = rmin; l <= rmax; l++)
				seledit.ptntr.data[l] = 0;
			repaint();
		}

		@Override
		void valchange(int i) {
			// Field 2 has no value change.
			switch(subsel) {
			case 0:
				transpose(i);
				break;
			case 1:
				velooffset(i);
				break;
			}
		}

	}

	class DrumEdit extends Edit{
		@Override
		public void paint(KWTGraphics g) {
			if(tc.seltrackidx == tridx) {
				int rmin = Math.min(regstart, regend);
				int rmax = Math.max(regstart, regend);

				// selection range background
				g.setFill(0xcc330030);
				g.kglSetEnable(g.GL_BLEND, true);
				g.kglSetBlend(1);
				for(int l = 0; l < viewrows; l++) {
					int r = l + viewpos;
					if(r < rmin || r > rmax) continue;
					g.fillRect(1, l * 14 + 21, 95, 14, 0);
				}
				g.kglSetEnable(g.GL_BLEND, false);

				// cursor row background
				int y = (selrow - viewpos) * 14 + 21;
				g.setFill(0xcc3300ff);
				g.fillRect(1, y, 94, 14, 0);
			}

			// Draws seven separators that split the cell into eight 12-px lanes.
			for(int l = 1; l < 8; l++)
				drawVLine(12 * l, g);

			if(ptntr.data != null) {
				g.setFill(0xffffffff);
				for(int l = 0;
				l < viewrows && l + viewpos < ptntr.data.length && l + viewpos < tc.selpattern.rows;
				l++){
					int d = ptntr.data[l + viewpos];
					if(d == 0) continue;
					for(int j = 0; j < 8; j++) {
						// Lane j keeps a level 0-3 in bits 2j..2j+1. The square is 4+2v px wide
						// and centred, so level 3 draws 10 px at offset 0 and level 1 draws 6 px
						// at offset 2.
						int v = d >>> j * 2 & 3;
						if(v == 0) continue;
						g.fillRect(2 + j * 12 + (3 - v), 22 + l * 14 + (3 - v), 4 + 2 * v, 4 + 2 * v, 8);
					}
				}
			}

			super.paint(g);
			return;
		}

		@Override
		void move(int i) {
			// Drum cells have no fields, so left and right change tracks directly.
			moveTrack(tc.seltrackidx + i);
			repaint();
		}

		@Override
		void delete() {
			if(regstart < 0 || seledit.ptntr.data == null) return;
			int rmin = Math.min(regstart, regend);
			int rmax = Math.max(regstart, regend);
			for(int l = rmin; l <= rmax; l++)
				seledit.ptntr.data[l] = 0;
			repaint();
		}

		@Override
		void mousepressed(MouseEvent e) {
			// Read before super changes the selection, so a click on an unselected column only
			// selects it.
			boolean b = tc.seltrackidx == tridx;
			int r = e.getY() - 20; // y inside the pattern rows
			int i = e.getX() / 12;
			super.mousepressed(e);
			if(!b) return;
			if(tc.recording && r >= 0) {
				// Lane i is x/12; for example, lane 2 at level 1 gives 2 << 4 = 32.
				int dk = (tc.softdm.level + 1) << i * 2;
				if(seledit.ptntr.data == null)
					seledit.ptntr.data = new int[tc.selpattern.rows];
				int olddk = seledit.ptntr.data[selrow] & ((3) << i * 2);
				seledit.ptntr.data[selrow] &= ~olddk;
				// Otherwise the new level replaces the old one in that lane.
				if(dk != olddk) // same level again clears the hit
					seledit.ptntr.data[selrow] |= dk;
			}
		}
	}

	static {
		timenumstr = new String[256];
		// Row labels are zero-padded to two digits, for example "07".
		for(int l = 0; l < 256; l++)
			timenumstr[l] = l < 10 ? "0" + l : l + "";
		numstr = new String[512];
		// Index l holds the text of l-256, which covers -256..255.
		for(int l = 0; l < 512; l++)
			numstr[l] = (l - 256) + "";
		GameSetting set = GameSetting.getSetting();

		notestr = new String[128];
		// Entries 0-107 get a name and octave, 12 per octave; 127 is the "-- -" marker; every
		// other entry stays "err".
		Arrays.fill(notestr, "err");
		for(int l = 0; l < 9; l++) {
			notestr[l * 12 + 0] = "C  " + l;
			notestr[l * 12 + 1] = "C# " + l;
			notestr[l * 12 + 2] = "D  " + l;
			notestr[l * 12 + 3] = "D# " + l;
			notestr[l * 12 + 4] = "E  " + l;
			notestr[l * 12 + 5] = "F  " + l;
			notestr[l * 12 + 6] = "F# " + l;
			notestr[l * 12 + 7] = "G  " + l;
			notestr[l * 12 + 8] = "G# " + l;
			notestr[l * 12 + 9] = "A  " + l;
			notestr[l * 12 +10] = "A# " + l;
			notestr[l * 12 +11] = "B  " + l;
		}
		notestr[127] = "-- -";
		trstr = new String[64];
		for(int l = 0; l < trstr.length; l++)
			trstr[l] = set.getLocalText("$myroom.kdjp.label.tr") + String.format("(%02d)", l + 1);
	}
}
