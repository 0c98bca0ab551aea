/*
 * Builds an on-screen keyboard from a layout document, with one key control per character of a
 * four-row table that has a lower and an upper string per row, plus caps, shift, backspace and
 * enter keys taken from named containers. Pressing a character key posts a key event carrying its
 * character, and backspace or enter posts one carrying a numeric code, each with this keyboard as
 * source. Caps and shift toggle shared flags that decide which of the two key sets is visible. A
 * held key repeats through updateFrame after a delay.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;

import java.util.ArrayList;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Place;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextFilter;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.ServerTime;

public class SoftwareKeyboard extends Container {
	private static final int KEYSET_LOWER = 0;
	private static final int KEYSET_UPPER = 1;
	/**
	 * Each row has a lower string and an upper string, and column j of both sits at the same
	 * place, so the two sets overlap and only one is shown. A zero character gives a blank key.
	 */
	private static final String[][] keymap = {
		{"1234567890-^\\", "!\"#$%&'()\0=~|"},
		{"qwertyuiop@[",       "QWERTYUIOP`{"},
		{"asdfghjkl;:]",       "ASDFGHJKL+*}"},
		{"zxcvbnm,./\\",       "ZXCVBNM<>?_"}
	};
	KWTStruct srt;
	ContainerData keycd;
	Place[] keyplace;
	
	TextFilter filter;
	/**
	 * keyset[0] collects the lower-set key containers and keyset[1] the upper-set ones; its length
	 * is the number of strings per row, which is two.
	 */
	ArrayList[] keyset;
	
	CodeKey bskey, enterkey;
	CapsKey capskey;
	ShiftKey shiftkey;
	boolean caps, shift;

	public SoftwareKeyboard() {
		this(null);
	}

	public SoftwareKeyboard(TextFilter f) {
		filter = f;
		
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/softwarekeyboard.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		setVisible(false);
		
		keyset = new ArrayList[keymap[0].length];
		for (int l = 0; l < keyset.length; ++l) {
			keyset[l] = new ArrayList();
		}

		super.updateFrame();
		keyplace = new Place[keymap.length];
		for (int l = 0; l < keyplace.length; ++l) {
			// The left edge and top of each row come from parameter 0 of the motion of the
			// component named row0 to row3, which must be a Place or the cast fails.
			Component row = findNamedComponent("row"+l, this);
			Place plc = (Place) row.getEntry().motion.getParam(0);
			keyplace[l] = plc;
		}
		// The template panel e:key gives every character key its look, and its width is the step
		// between columns.
		keycd = srt.getLibrary().getPanel("e:key");
		
		placeKey(filter);
	}
	
	void visibleKeySet() {
		synchronized (KWTManager.PAINT_LOCK) {
			// The upper set shows when exactly one of caps and shift is on, so with both on the
			// lower set is back.
			int set = caps ^ shift ? KEYSET_UPPER : KEYSET_LOWER;
			for (int l = 0; l < keyset.length; ++l) {
				boolean v = l == set;
				for (int k = 0; k < keyset[l].size(); ++k) {
					((Container) keyset[l].get(k)).setVisible(v);
				}
			}
		}
	}
	
	/**
	 * Keys are created row by row, and every character key is added to both the keys container and
	 * its case set before visibleKeySet hides the other set.
	 */
	private void placeKey(TextFilter filter) {
		Container keys = (Container) findNamedComponent("keys", this);

		enterkey = new CodeKey(10);
		enterkey.setContainer((Container) findNamedComponent("enter", keys));

		bskey = new CodeKey(8);
		bskey.setContainer((Container) findNamedComponent("backspace", keys));

		capskey = new CapsKey();
		capskey.setContainer((Container) findNamedComponent("caps", keys));

		shiftkey = new ShiftKey();
		shiftkey.setContainer((Container) findNamedComponent("shift", keys));

		// Row 2 starts with caps and row 3 with shift, while row 0 ends with backspace and row 1
		// with enter; a null entry adds no extra key to that row.
		Key[] left = {null, null, capskey, shiftkey};
		Key[] right = {bskey, enterkey};
		
		for (int l = 0; l < keymap.length; ++l) {
			// Removing the existing control and adding it again puts it among the children of keys
			// at this point of the row.
			if (l < left.length && left[l] != null) {
				keys.remove(left[l].cnt);
				keys.add(left[l].cnt);
			}

			for (int k = 0; k < keymap[l].length; ++k) {
				for (int j = 0; j < keymap[l][k].length(); ++j) {
					char c = keymap[l][k].charAt(j);
					Key key;
					
					// A zero character, or one the filter rejects, becomes an inert blank key so
					// the grid keeps its gaps.
					if (c == 0 || filter != null && !filter.accept(c)) {
						NullKey nk = new NullKey();
						nk.setContainer(l, j);
						key = nk;
					} else {
						CharaKey ck = new CharaKey(c);
						ck.setContainer(l, j);
						key = ck;
					}
					
					// k is the case index, so the key joins the lower or the upper set.
					keyset[k].add(key.cnt);
					keys.add(key.cnt);
				}
			}
			
			if (l < right.length && right[l] != null) {
				keys.remove(right[l].cnt);
				keys.add(right[l].cnt);
			}
		}
		
		visibleKeySet();
	}
	
	/**
	 * pressedkey and next are shared repeat state: the key held down and the server time of its
	 * next repeat, with zero when nothing repeats.
	 */
	private Key pressedkey = null;
	private long next = 0;
	
	public void updateFrame() {
		// A held repeating key is pressed again once next has passed, first 500 ms after
		// Key.mousePressed and then every 30 ms. Example: pressed at 1000, it repeats on the first
		// frame after 1500 and then about 30 ms after each repeat.
		if (pressedkey!=null && pressedkey.turb) {
			long time = ServerTime.getTime();
			if (next != 0 && next < time && pressedkey != null) {
				pressedkey.mousePressed(null);
				next = time + 30;
			}
		}

		super.updateFrame();
	}
	
	/**
	 * Base of all keys: its container shows frame 1 while pressed and frame 0 when released, and
	 * turb marks keys that may auto-repeat.
	 */
	abstract class Key extends MouseAdaptor {
		Container cnt;
		boolean pressed;
		boolean turb = true;
		
		public void mousePressed(MouseEvent e) {
			// A repeat call from updateFrame arrives while pressed is already true, so it does not
			// reset the delay.
			if (!pressed) {
				cnt.skipFrameTo(1);
				pressed = true;
				pressedkey = this;
				next = ServerTime.getTime() + 500;
			}
		}
		
		public void mouseReleased(MouseEvent e) {
			if (pressed) {
				cnt.skipFrameTo(0);
				pressed = false;
				pressedkey = null;
				next = 0;
				
				// Releasing any key that keeps this method ends a one-shot shift and switches the
				// key set back.
				if (shift) {
					shift = false;
					shiftkey.cnt.skipFrameTo(0);
					visibleKeySet();
				}
			}
		}
		
		/**
		 * Leaving the key counts as a release, so dragging off it stops any repeat.
		 */
		public void mouseExited(MouseEvent e) {
			mouseReleased(e);
		}
	}

	/**
	 * Blank key: it registers no listener, and pressing or releasing it does nothing.
	 */
	class NullKey extends Key {
		void setContainer(int row, int col) {
			cnt = new Container();
			cnt.setContainerData(keycd, srt.getLibrary());
			cnt.bnd.set(keycd.bnd);
			// Each column moves one key width to the right: with a width of 40 and a row x of 20,
			// column 3 lands at x 140.
			cnt.bnd.x = keyplace[row].x + col * keycd.bnd.w;
			cnt.bnd.y = keyplace[row].y;
			cnt.updateMatrix();
			
			((TextFigure) findNamedFigure("label", cnt)).setText("");
		}
		
		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}
	}
	
	class CharaKey extends Key {
		char character;
		TextFigure label;
		
		CharaKey(char c) {
			character = c;
		}
		
		void setContainer(int row, int col) {
			cnt = new Container();
			cnt.setContainerData(keycd, srt.getLibrary());
			cnt.bnd.set(keycd.bnd);
			cnt.bnd.x = keyplace[row].x + col * keycd.bnd.w;
			cnt.bnd.y = keyplace[row].y;
			cnt.updateMatrix();
			
			label = (TextFigure) findNamedFigure("label", cnt);
			label.setText(String.valueOf(character));
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		
		/**
		 * Every call, repeats included, posts a new event with the character, while the base call
		 * changes state only on the first press.
		 */
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			
			KeyEvent ke = new KeyEvent(400, 0, 0, character);
			ke.setSource(SoftwareKeyboard.this);
			KWTManager.getEventQueue().postEvent(ke);
		}
	}

	/**
	 * Caps stays latched and toggles on each press; turb is false and pressedkey is cleared, so it
	 * never repeats, and release or exit does nothing.
	 */
	class CapsKey extends Key {
		CapsKey() {
			turb = false;
		}
		
		void setContainer(Container c) {
			cnt = c;
			
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		
		public void mousePressed(MouseEvent e) {
			if (caps) {
				cnt.skipFrameTo(0);
				caps = false;
			} else {
				cnt.skipFrameTo(1);
				caps = true;
			}
			pressedkey = null;
			next = 0;
			
			visibleKeySet();
		}

		public void mouseReleased(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
	}

	/**
	 * Shift toggles on each press and is cleared again when the next character or code key is
	 * released.
	 */
	class ShiftKey extends Key {
		ShiftKey() {
			turb = false;
		}
		
		void setContainer(Container c) {
			cnt = c;
			
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		
		public void mousePressed(MouseEvent e) {
			if (shift) {
				cnt.skipFrameTo(0);
				shift = false;
			} else {
				cnt.skipFrameTo(1);
				shift = true;
			}
			pressedkey = null;
			next = 0;
			
			visibleKeySet();
		}

		public void mouseReleased(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
	}

	class CodeKey extends Key {
		int code, shiftcode;
		
		/**
		 * The one-argument form, used here for backspace with 8 and enter with 10, makes both
		 * codes equal; shiftcode is sent while shift is on.
		 */
		CodeKey(int c) {
			code = c;
			shiftcode = c;
		}
		
		CodeKey(int c, int s) {
			code = c;
			shiftcode = s;
		}
		
		void setContainer(Container c) {
			cnt = c;
			
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			
			// The event carries the code and a zero character.
			KeyEvent ke = new KeyEvent(401, 0, shift ? shiftcode : code, '\0');
			ke.setSource(SoftwareKeyboard.this);
			KWTManager.getEventQueue().postEvent(ke);
		}
	}
}
