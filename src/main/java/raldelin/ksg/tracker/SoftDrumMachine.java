/*
 * Drives an eight-pad on-screen drum keyboard that plays its own KSGDrumTrack, which it adds to
 * tc's mixer. reg is the same array as the track's registers. Pad state lives in reg[62] as 2 bits
 * per pad, set from keyboard keys listed in softkey or from mouse presses on the pads. When tc is
 * recording in edit mode 0, a pad press is also passed to tc.patternpanel.record in the same bit
 * layout. load refreshes the voice and mix registers from the selected track.
 */
package raldelin.ksg.tracker;

import raldelin.ksg.KSGDrumTrack;
import raldelin.ksg.SoundBank;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

/**
 * SoftDrumMachine - 8パッドのドラム鍵盤
 */
public class SoftDrumMachine extends TrackerCanvas.TCContainer {

	/**
	 * Index i in this table is pad i; processKey compares incoming key codes against it.
	 */
	static int[] softkey = {
		90, 88, 67, 86, 66, 78, 77, 44,
	};

	/**
	 * The index is the level. A pad stores level+1, so "p", "f" and "ff" become 1, 2 and 3.
	 */
	static final String[] velstr = { "p", "f", "ff" };

	TrackerCanvas tc;
	TCComponent.SelectBox velosel;
	KSGDrumTrack dr;
	short[] reg;
	/**
	 * The starting value 1 matches velosel.setValue(1) in the constructor.
	 */
	int level = 1;
	/**
	 * Copy of the low 16 bits of reg[62], read by paint to highlight pads.
	 */
	int pressed;
	int mousekey = -1;

	SoftDrumMachine (TrackerCanvas t) {
		tc = t;
		setRect(0, 456, 660, 36);
		dr = new KSGDrumTrack();
		reg = dr.reg;
		tc.mixer.addDrumTrack(dr);
		velosel = new TCComponent.SelectBox(0, 0xff9900ff);
		velosel.setList(velstr);
		velosel.setValue(1);
		add(velosel, 538, 16, 56, 16);
		label("VEL", 0xff9900ff, 538, 2);
	}

	public void paint (KWTGraphics g) {
		for (int i = 0; i < 8; i++) {
			// Example: pressed = 0x0008 gives (0x0008 >>> 2) & 3 = 2 for pad 1, so pad 1 is lit.
			boolean prs = (pressed >>> (i*2) & 3) != 0;
			g.setFill(prs ? 0xff6600ff : 0xffffffff);
			// Pads are 32 pixels wide on a 34-pixel pitch from x = 180, so the last pad ends at
			// 450; keymouse accepts x below 452.
			g.fillRect(180+34*i, 2, 32, 30, 0);
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			g.kglColor1ui(0xff);
			g.setFont(KWTManager.getLibrary().getFont(ParamPanel.getFontName(PatternPanel.numstr[i+257])), null);
			g.drawString(PatternPanel.numstr[i+257], 194+34*i, 20);
			g.kglSetEnable(3042, false);
		}
		super.paint(g);
	}

	void load () {
		// A track of type 0 hides the pads and clears all pad bits, so no pad stays held.
		setVisible(tc.trtype != 0);
		if (tc.trtype == 0) {
			reg[62] = 0;
		}

		short [] voice = SoundBank.drvoice[tc.seltrack.voiceid];
		// Only registers 0-61 are copied, which leaves the pad field in reg[62] untouched. A null
		// voice keeps the previous values.
		if (voice != null) System.arraycopy(voice, 0, reg, 0, 62);
		KSGTrackerData.PatternTrack pt = tc.seltrack;

		reg[63] = (short)(pt.trvol & 0xff);
		reg[65] = (short)(pt.efxsend & 0xff);
	}

	boolean processKey (KeyEvent e) {
		if (e.getID() == 401 || e.getID() == 402) {
			int k = e.getKeyCode();
			for (int i = 0 ; i < softkey.length; i++) {
				if (k == softkey[i]) {
					// An id of 402 counts as a release, and the other accepted id as a press; only
					// a press is recorded.
					boolean prs = (e.getID() != 402);
					key(i, prs);
					if (prs && tc.recording && tc.editmode == 0) {
						tc.patternpanel.record((level+1) << (i*2));
					}
					return true;
				}
			}
		}
		return false;
	}

	public void valueChanged (TCComponent c, int v) {
		if (c == velosel) {
			level = v;
		}
	}

	void key (int k, boolean prs) {
		if (prs) {
			// `reg[62]` holds 2 bits per pad for 8 pads. A pressed pad stores `level+1` (1..3), so
			// 0 always means not pressed. Release clears both bits of the pad.
			reg[62] |= (level+1) << (k*2);
		}
		else {
			reg[62] &= ~(3 << (k*2));
		}
		// Example: pad 7 at level 2 sets 3 << 14. The short then turns negative, and the mask
		// keeps pressed at 0xC000 rather than a sign-extended value.
		pressed = reg[62] & 0xffff;
		repaint();
	}

	/** マウスでPADを押す */
	protected boolean processMouseEvent (MouseEvent e) {
		boolean prs = (e.getModifiers() & 0x40) != 0;
		switch (e.getID()) {
		case 501:
		case 504:
			// Both ids move the held pad through keymouse, but only 501 records, so dragging
			// across pads plays them without recording.
			keymouse(e.getX(), e.getY());
			if (tc.recording && tc.editmode == 0
				&& mousekey >= 0 && e.getID() == 501)
			{
				tc.patternpanel.record((level+1) << (mousekey*2));
			}
			break;
		case 502:
			if (mousekey >= 0) {
				key(mousekey, false);
			}
			mousekey = -1;
			break;
		}
		return super.processMouseEvent(e);
	}

	void keymouse (int x, int y) {
		int k;
		if (x >= 180 && x < 452) {
			// Example: x = 250 gives (250-180)/34 = 2. The 2-pixel gap after a pad maps to that
			// pad.
			k = (x-180)/34;
		}
		else k = -1;
		// The old pad is released before the new one is pressed, so the mouse holds at most one
		// pad at a time.
		if (mousekey != k) {
			if (mousekey >= 0) {
				key(mousekey, false);
			}
			if (k >= 0) key(k, true);
			mousekey = k;
		}
	}
}
