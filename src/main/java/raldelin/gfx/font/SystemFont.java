package raldelin.gfx.font;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.Registerable;

/**
 * Font rendered by native system font routines into a texture cache.
 */
public class SystemFont extends BufferedFont implements Registerable {
	/**
	 * True when the native call returns nonzero.
	 */
	public static boolean activateFont(String fontfile) {
		if(n_activateFont(fontfile) != 0) return true;
		else return false;
	}
	
	public SystemFont(String fontname, int fsize, int flags) {
		this(fontname, fsize, flags, 1, 6406);
	}
	
	/**
	 * @param fontname The name of the font
	 * @param fsize The pixel size of the font
	 * @param flags Any combination of...<br>
	 *                 FLAG_BOLD (Create bold font)<br>
	 *                 FLAG_AA (Enable antialias)<br>
	 * @param cachesize maps to following predefined texture size...<br>
	 *                0 - 128x256<br>
	 *                1 - 128x512 (default)<br>
	 *                2 - 256x512<br>
	 *                3 - 512x512<br>
	 * @param _intrformat internal texture format of the cache
	 */
	public SystemFont(String fontname, int fsize, int flags, int cachesize, int _intrformat) {
		// Any unknown cachesize falls back to 128x512, the same as 1.
		switch(cachesize) {
			case 0: bufw = 128; bufh = 256; break;
			case 1: bufw = 128; bufh = 512; break;
			case 2: bufw = 256; bufh = 512; break;
			case 3: bufw = 512; bufh = 512; break;
			default: bufw = 128; bufh = 512; break;
		}
		intrformat = _intrformat;
		// Defers building the cache rows to initFont. setFormat sets it too, so a format change
		// rebuilds the cache.
		needsinit = true;
		fontsize = fsize;
		nativeref = n_init(fontname, fsize, flags);
	}
	
	/**
	 * @param fontname The name of the font
	 * @param fsize The pixel size of the font
	 * @param flags Any combination of...<br>
	 *                 FLAG_BOLD (Create bold font)<br>
	 *                 FLAG_AA (Enable antialias)<br>
	 * @param cachesize maps to following predefined texture size...<br>
	 *                0 - 128x256<br>
	 *                1 - 128x512 (default)<br>
	 *                2 - 256x512<br>
	 *                3 - 512x512<br>
	 * @param _intrformat internal texture format of the cache
	 * @param _leadingoffs line space represented in 0~1
	 */
	public SystemFont(String fontname, int fsize, int flags, int cachesize, int _intrformat, float _leadingoffs) {
		this(fontname, fsize, flags, cachesize, _intrformat); 
		// Set after delegating, so it overrides whatever the shorter constructor left.
		leadingoffs = _leadingoffs;
	}
	
	public void setAltFont(String fontname, int fsize, int flags, int xoffs, int yoffs) {
		n_setAltFont(nativeref, fontname, fsize, flags, xoffs, yoffs);
	}
	
	public void setFormat(int _intrformat) {
		intrformat = _intrformat;
		needsinit = true;
	}
	
	void initFont() {
		margin = 1;
		// Old rows are disposed and characters cleared, so no glyph keeps a position in a
		// discarded table.
		if(tables != null) {
			for(int i = 0; i < tables.length; i++)
				tables[i].dispose();
			tables = null;
		}
		clearCharacters();
		// Rows are canvash+1 pixels tall, leaving a one-pixel gap. For example, bufh 512 with
		// canvash 15 gives 32 rows, and any remainder goes unused.
		int linenum = bufh / (canvash + 1);
		tables = new AllocTable[linenum];
		for(int i = 0; i < linenum; i++)
			tables[i] = new AllocTable(i * (canvash + 1), bufw);

		needssetup = true;
		needsinit = false;
	}
	
	BufferedCharacter createChar(char c) {
		return new SystemFontCharacter(c);
	}
	
	public class SystemFontCharacter extends BufferedFont.BufferedCharacter {
		/** used by C */
		public boolean usealt;

		SystemFontCharacter(char c) {
			super(c);
			// Native font state is per instance, so calls hold this font's lock.
			synchronized(SystemFont.this) {
				n_initCharacter(SystemFont.this.nativeref, c, this);
			}
		}

		void createCache(GLGraphics g) {
			g.kglUnpackMode(0, 0, 0, 4);
			synchronized(SystemFont.this) {
				n_createCache(SystemFont.this.nativeref, chr, allocpos, table.y,
					cwidth, cheight, ascent, descent, lsb, usealt);
			}
		}
	}
	
	public float getAscent() {
		return avascent;
	}
	
	public float getDescent() {
		return avdescent;
	}

	static native long n_activateFont(String fontfile);
	native long n_init(String fontname, int fsize, int flags);
	synchronized native void n_setAltFont(long ref, String fontname, int fsize, int flags, int xoffs, int yoffs);
	synchronized native void n_initCharacter(long ref, char c, SystemFontCharacter ch);
	synchronized native void n_createCache(long ref, char c, int allocx, int ally, int cw, int ch, float asc, float desc, float lsb, boolean usealt);

	int margin;
	/**
	 * Set once from n_init and passed to every native call.
	 */
	final long nativeref;

	/** style */
	public static final int FLAG_BOLD = 0x001;
	public static final int FLAG_AA = 0x020;
	
	static {
		// These are static, so this runs once at class load and affects every user of these
		// fields.
		format = 32993;
		type = 33639;
	}
}
