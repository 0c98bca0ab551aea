/*
 * Caches the glyphs of a font in one texture of bufw by bufh pixels, split into horizontal strips
 * that AllocTable instances manage. getCharacter creates glyphs lazily through createChar; a glyph
 * gets a strip slot and has its pixels uploaded by createCache only when prepare runs. Each draw
 * makes sure the texture exists, prepares every glyph of the range and then emits four textured
 * vertices per glyph in one begin/end block. When no strip has room, strips are wiped in
 * round-robin order and their glyphs upload again on next use.
 */
package raldelin.gfx.font;

import java.util.ArrayList;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.Registerable;
import raldelin.gfx.img.GLImage;
import raldelin.util.Inttable;

public abstract class BufferedFont extends GLFont implements Registerable {

    public static final int BUFFER_SMALL = 0;
    public static final int BUFFER_MIDDLE = 1;
    public static final int BUFFER_BIG = 2;
    public static final int BUFFER_HUGE = 3;

    public static final int BUFFER_DEFAULT = BUFFER_MIDDLE;

    int canvasw, canvash;
    int fontsize;

    static int format = 0x80E1;
    static int type = 0x8367;

    /**
     * Texture handle; 0 means no texture exists.
     */
    int id;
    int bufw, bufh;
    /**
     * Set by unregister and consumed by the next resident call.
     */
    boolean needssetup;
    int texbytes;

    AllocTable[] tables;
    /**
     * Index of the strip to wipe next when every strip is full.
     */
    int clearcurs = 0;

    boolean needsinit;

    int intrformat;

    float height;
    float avascent, avdescent, leadingoffs;
    final Inttable chars = new Inttable();

    float ascoffset, dscoffset, advoffset;

    /**
     * Height and ascent are added to on every call, while descent and the three offsets are
     * replaced only by nonzero arguments; e.g. two calls with h 2 raise height by 4.
     */
    public void setOffsets(float h, float asc, float dsc, float adv) {
        height += h;
        avascent += asc;
        if (dsc != 0) { avdescent = dsc; }
        if (asc != 0) { ascoffset = asc; }
        if (dsc != 0) { dscoffset = dsc; }
        if (adv != 0) { advoffset = adv; }
    }

    public void preCache(int start, int end) {
        for (int l = start; l < end; l++) { getCharacter((char) l); }
    }

    public void preCache(String s) {
        int len = s.length();
        for (int l = 0; l < len; l++) { getCharacter((char) s.charAt(l)); }
    }

    public int getSize() { return fontsize; }

    /**
     * Glyphs are prepared in a separate loop so that slot allocation and uploads finish before the
     * vertex block opens; newlines are prepared but never drawn.
     */
    public void draw(String s, int st, int en, float x, float y, GLGraphics g) {
        if (!resident(g)) { setUpBuffer(g); }
        float x0 = x;
        g.kglSetBlend(1);
        g.kglBindTexture(id);
        for (int l = st; l < en; l++) {
            ((BufferedCharacter) getCharacter((char) s.charAt(l))).prepare(g, false);
        }
        g.kglBegin(7);
        for (int l = st; l < en; l++) {
            char c = (char) s.charAt(l);
            if (c == '\n') {
                x = x0; y += height+leadingoffs;
            } else {
                BufferedCharacter bc = (BufferedCharacter) getCharacter(c);
                bc.draw(x, y, g, false);
                x += bc.getAdvance();
            }
        }
        g.kglEnd();
    }

    public void draw(String s, int st, int en, float x, float y, GLFontLayout layout, GLGraphics g) {
        if (!resident(g)) { setUpBuffer(g); }
        float x0 = x;
        g.kglSetBlend(1);
        g.kglBindTexture(id);
        float wsc = layout.widthscale;
        float hsc = layout.heightscale;
        float ita = layout.italicangle;
        for (int l = st; l < en; l++) {
            ((BufferedCharacter) getCharacter((char) s.charAt(l))).prepare(g, false);
        }
        g.kglBegin(7);
        for (int l = st; l < en; l++) {
            char c = (char) s.charAt(l);
            if (c == '\n') {
                x = x0; y += (height+leadingoffs) * hsc;
            } else {
                BufferedCharacter bc = (BufferedCharacter) getCharacter(c);
                bc.draw(x, y, wsc, hsc, ita, g, false);
                // layout.advance is added after every glyph, including the last one.
                x += bc.getAdvance() * wsc + layout.advance;
            }
        }
        g.kglEnd();
    }

    /**
     * Synchronized together with clearCharacters, so concurrent lookups create and store each
     * character once; a new glyph has no texture slot until prepared.
     */
    public synchronized FontCharacter getCharacter(char c) {
        if (needsinit) { initFont(); }
        FontCharacter chr = (FontCharacter) chars.get(c);
        if (chr != null) { return chr; }
        chr = createChar(c);
        chars.put(c, chr);
        return chr;
    }

    abstract void initFont();
    abstract BufferedCharacter createChar(char c);
    synchronized void clearCharacters() { chars.clear(); }

    public float getAscent() { return avascent; }
    public float getDescent() { return avdescent; }

    public float getHeight() { return height + leadingoffs; }

    /**
     * True only when a texture exists and no unregister is pending; the pending flag is cleared on
     * every call, a texture still present while flagged is deleted, and callers answer false with
     * setUpBuffer.
     */
    boolean resident(GLGraphics g) {
        boolean wasSetup = needssetup;
        needssetup = false;
        if (id == 0) { return false; }
        if (wasSetup) {
            g.kglDeleteTexture(id);
            id = 0;
            return false;
        }
        return true;
    }

    /**
     * Creates the texture, fills it with a zeroed bufw*bufh byte buffer, wipes every strip,
     * estimates memory from the bit count GLImage.getPixelBits gives for a queried state, and
     * registers with GLRegistry; e.g. 8 bits at 512 by 256 gives 131072 bytes.
     */
    void setUpBuffer(GLGraphics g) {
        g.kglCheckError();
        int[] state = new int[1];

        id = g.kglCreateTexture();
        g.kglUnpackMode(0, 0, 0, 1);

        byte[] pixels = new byte[bufw*bufh];
        g.kglTexImage2D(id, 3553, 0, intrformat, bufw, bufh,
                        0, 6406, 5121, pixels);

        // The new texture is blank, so every glyph loses its slot and uploads again when next
        // prepared.
        if (tables != null) {
            for (int l = 0; l < tables.length; l++) { tables[l].init(bufw); }
        }

        state[0] = g.kglGetTextureStageState(4099);
        texbytes = GLImage.getPixelBits(state[0]) * bufw*bufh / 8;

        GLRegistry.addRegisterable(this);
        g.kglCheckError();
    }

    /**
     * First fit across the strips in order; if none fits, the strip at clearcurs is wiped and used
     * and the cursor moves on, so a glyph must be narrower than bufw for the wiped strip to take
     * it.
     */
    void allocChar(BufferedCharacter c, GLGraphics g) {
        boolean allocated = false;
        for (int l = 0; l < tables.length; l++) {
            if (tables[l].alloc(c)) { allocated = true; break; }
        }
        if (!allocated) {
            tables[clearcurs].init(bufw);
            tables[clearcurs].alloc(c);
            clearcurs = (clearcurs+1) % tables.length;
        }
        g.kglUnpackMode(0, 0, 0, 1);
        // createCache runs after allocPos has set table and allocpos for this glyph.
        c.createCache(g);
    }

    public boolean register(GLGraphics g) {
        setUpBuffer(g);
        return true;
    }

    /**
     * Deletes the texture when a context is given; needssetup plus id 0 make the next draw rebuild
     * it.
     */
    public void unregister(GLGraphics g) {
        needssetup = true;
        if (g != null && id != 0) {
            g.kglDeleteTexture(id);
        }
        id = 0;
    }

    public void extract(GLGraphics g) {}

    public int getUsingVRAM() { return texbytes; }

    /**
     * A cached glyph: metrics, cell size, texture coordinates and its strip slot, where table null
     * means no slot.
     */
    abstract class BufferedCharacter extends FontCharacter {
        char chr;
        int cx, cy, cwidth, cheight;
        float u1, u2, v1, v2;
        int x1, x2, y1, y2;
        float ascent, descent, advance, lsb;
        AllocTable table;
        int allocpos = 0;
        BufferedCharacter(char c) { chr = c; }

        public float getAscent() { return ascent; }
        public float getDescent() { return descent; }
        public float getLSB() { return lsb; }
        public float getAdvance() { return advance + advoffset; }

        public void draw(float x, float y, GLGraphics g) { draw(x, y, g, true); }
        public void draw(float x, float y, GLFontLayout layout, GLGraphics g) {
            draw(x, y, layout.widthscale, layout.heightscale, layout.italicangle, g, true);
        }

        void prepare(GLGraphics g, boolean checkreg) {
            if (descent > 1000) { descent = 0; }
            // With checkreg the font's texture is bound here, so a new glyph is copied into it.
            if (checkreg) {
                if (!resident(g)) { setUpBuffer(g); }
                g.kglBindTexture(id);
            }

            // Only glyphs without a slot allocate and recompute coordinates; e.g. allocpos 40,
            // cwidth 10 and bufw 256 give u1 0.15625 and u2 0.1953125, while x spans lsb to
            // lsb+cwidth and y spans cy to cy+cheight.
            if (table == null) {
                allocChar(this, g);
                u1 = (float) allocpos / bufw;
                u2 = (float) (allocpos + cwidth) / bufw;
                v1 = (float) table.y / bufh;
                v2 = (float) (table.y + cheight) / bufh;
                x1 = (int) lsb;
                x2 = (int) (lsb + cwidth);
                y1 = cy;
                y2 = cy + cheight;
            }
        }

        /**
         * With checkreg false the caller must already have bound the texture, prepared the glyph
         * and opened the vertex block; zero-width glyphs emit nothing and the pen position is
         * truncated to whole pixels.
         */
        void draw(float x, float y, GLGraphics g, boolean checkreg) {
            if (checkreg) { prepare(g, true); }
            if (cwidth == 0) { return; }

            float _x = (int) x;
            float _y = (int) y;
            float _x1 = x1;
            float _x2 = x2;
            float _y1 = y1;
            float _y2 = y2;
            if (checkreg) { g.kglBegin(7); }

            g.kglTexCoord2f(u1, v1);
            g.kglVertex2f(_x1+_x, _y1+_y);

            g.kglTexCoord2f(u1, v2);
            g.kglVertex2f(_x1+_x, _y2+_y);

            g.kglTexCoord2f(u2, v2);
            g.kglVertex2f(_x2+_x, _y2+_y);

            g.kglTexCoord2f(u2, v1);
            g.kglVertex2f(_x2+_x, _y1+_y);

            if (checkreg) { g.kglEnd(); }
        }

        /**
         * Slants by shifting the top edge right by ita*ascent and the whole glyph left by
         * ita*descent; e.g. ita 0.2, ascent 10 and descent 3 move the top vertices 2 right and the
         * base x 0.6 left before truncation.
         */
        void draw(float x, float y, float wsc, float hsc, float ita, GLGraphics g, boolean checkreg) {
            if (checkreg) { prepare(g, true); }
            if (cwidth == 0) { return; }

            int _ita = (int) (ita*ascent);
            float _x = (int) (x-ita*descent);
            float _y = (int) y;
            float _x1 = x1*wsc;
            float _x2 = x2*wsc;
            float _y1 = y1*hsc;
            float _y2 = y2*hsc;
            if (checkreg) { g.kglBegin(7); }

            g.kglTexCoord2f(u1, v1);
            g.kglVertex2f(_x1+_x+_ita, _y1+_y);

            g.kglTexCoord2f(u1, v2);
            g.kglVertex2f(_x1+_x, _y2+_y);

            g.kglTexCoord2f(u2, v2);
            g.kglVertex2f(_x2+_x, _y2+_y);

            g.kglTexCoord2f(u2, v1);
            g.kglVertex2f(_x2+_x+_ita, _y1+_y);

            if (checkreg) { g.kglEnd(); }
        }

        abstract void createCache(GLGraphics g);

        void allocPos(AllocTable t, int pos) {
            table = t;
            allocpos = pos;
        }

        /**
         * Leaves a one-pixel gap after the glyph.
         */
        int nextPos() {
            return allocpos + cwidth + 1;
        }

        void freePos() {
            if (table != null) { table.free(this); }
        }
    }

    /**
     * One horizontal strip at row y; pos holds its glyphs ordered by allocpos, because alloc
     * inserts into gaps in order or appends.
     */
    static class AllocTable {
        ArrayList pos = new ArrayList();
        int y;
        int bufw;
        AllocTable(int h, int bufw) { init(bufw); y = h; }
        /**
         * Resets the strip; each glyph in it gets table null, so it allocates again when next
         * prepared.
         */
        void init(int w) { dispose(); bufw = w; }
        void dispose() { while (pos.size() > 0) { BufferedCharacter p; p = (BufferedCharacter) pos.remove(0); p.table = null; } }

        /**
         * First fit: after each glyph, tries the gap before the following one, otherwise appends
         * after the last if it ends strictly inside bufw; e.g. glyphs at 0 with width 10 and at 30
         * place a width-10 glyph at 11, since 21 < 30, and an empty strip places at 0.
         */
        boolean alloc(BufferedCharacter chr) {
            int len = chr.cwidth;
            int size = pos.size();
            int next = 0;

            for (int l = 0; l < size; l++) {
                next = ((BufferedCharacter) pos.get(l)).nextPos();
                BufferedCharacter pos2;
                if (l == size-1) { pos2 = null; }
                else { pos2 = (BufferedCharacter) pos.get(l+1); }

                if (pos2 != null && next + len < pos2.allocpos) {
                    chr.allocPos(this, next);
                    insert(chr, l+1);
                    return true;
                }
            }
            if (next + len < bufw) {
                chr.allocPos(this, next);
                pos.add(chr);
                return true;
            }
            return false;
        }

        void free(BufferedCharacter chr) { pos.remove(pos.indexOf(chr)); }
        void insert(BufferedCharacter chr, int idx) { pos.add(idx, chr); }
    }
}
