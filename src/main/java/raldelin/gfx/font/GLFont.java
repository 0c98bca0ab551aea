/*
 * Base font: subclasses supply glyphs, metrics and drawing, while this class derives layout-scaled
 * metrics, string widths and line wrapping from glyph advances. Wrapping walks characters summing
 * scaled advances plus layout.advance and, on overflow, asks operation_linebreak where to break;
 * when the game setting asks to avoid splitting words, that moves the break back to just after the
 * last space in the line.
 */
package raldelin.gfx.font;

import ga2.setting.GameSetting;

import raldelin.gfx.GLGraphics;
import raldelin.util.RaldelinUtil;

public abstract class GLFont {

    String name = "";

    public void setName(String s) { name = s; }
    public String getName() { return name; }

    public abstract int getSize();

    public void draw(String s, float x, float y, GLGraphics g) { draw(s, 0, s.length(), x, y, g); }
    public abstract void draw(String s, int st, int en, float x, float y, GLGraphics g);
    public void draw(String s, float x, float y, GLFontLayout layout, GLGraphics g) {
        draw(s, 0, s.length(), x, y, layout, g);
    }
    public abstract void draw(String s, int st, int en, float x, float y, GLFontLayout layout, GLGraphics g);
    public abstract FontCharacter getCharacter(char c);

    public abstract void preCache(int start, int end);
    public abstract void preCache(String s);
    public abstract float getAscent();
    public float getAscent(GLFontLayout layout) {
        if (layout == null) { return getAscent(); }
        else { return getAscent() * layout.heightscale; }
    }

    public abstract float getDescent();
    public float getDescent(GLFontLayout layout) {
        if (layout == null) { return getDescent(); }
        else { return getDescent() * layout.heightscale; }
    }

    public abstract float getHeight();
    public float getHeight(GLFontLayout layout) {
        // Scaled height is truncated to a whole number, unlike ascent and descent; e.g. 15 at
        // scale 1.3 gives 19.
        if (layout == null) { return getHeight(); }
        else { return (int) (getHeight() * layout.heightscale); }
    }
    /**
     * Without a layout no extra spacing is added; with one, layout.linespace is added before
     * truncation.
     */
    public float getLineSpace(GLFontLayout layout) {
        if (layout == null) { return getHeight(); }
        else { return (int) (getHeight() * layout.heightscale + layout.linespace); }
    }

    public float getStringWidth(String s) { return getStringWidth(s, 0, s.length()); }
    /**
     * Plain sum of advances; newlines count like any other character.
     */
    public float getStringWidth(String s, int start, int end) {
        float w = 0;
        for (int l = start; l < end; l++) { w += getCharacter(s.charAt(l)).getAdvance(); }
        return w;
    }

    public float getStringWidth(String s, GLFontLayout layout) {
        return getStringWidth(s, 0, s.length(), layout);
    }

    /**
     * layout.advance is added between characters but not after the last; e.g. three width-10
     * glyphs with advance 2 give 34.
     */
    public float getStringWidth(String s, int start, int end, GLFontLayout layout) {
        if (layout == null) { return getStringWidth(s, start, end); }
        float fscale = layout.widthscale;
        float w = 0;
        float back = 0;
        for (int l = start; l < end; l++) {
            FontCharacter c = getCharacter(s.charAt(l));
            w += back + c.getAdvance() * fscale;
            back = layout.advance;
        }
        return w;
    }

    /**
     * Finds the last space at or before l and proposes the index just after it, taking it only if
     * that lies beyond the line start l0; e.g. "ab cd" overflowing at 4 with l0 0 breaks at 3.
     */
    private int operation_linebreak(String s, int l, int l0) {
        GameSetting set = GameSetting.getSetting();
        if (set.linebreakavoidwordchange) {
            int idx_sp = s.lastIndexOf(' ', l);
            if (idx_sp != -1) { idx_sp++; }
            int idx = idx_sp;
            if (idx != -1 && idx >= l0) {
                if (idx > l0) {
                    set.println("sidx:"+l+", shift:"+idx);
                    l = idx;
                }
            }
        }
        return l;
    }

    public int getWrapIndex(String s, int start, int end, float width) {
        return getWrapIndex(s, start, end, width, null, false);
    }

    /**
     * Returns where the next line starts: the overflowing character's index or the shifted word
     * start, or the index after a newline when retcheck is set; -1 means the range fits.
     */
    public int getWrapIndex(String s, int start, int end, float width, GLFontLayout layout, boolean retcheck) {
        float fscale = 1, offs = 0;
        if (layout != null) { fscale = layout.widthscale; offs = layout.advance; }
        float w = 0;
        int l0 = start;
        for (int l = start; l < end; l++) {
            char c = s.charAt(l);
            if (retcheck && c == '\n')  { return l+1; }

            w += getCharacter(c).getAdvance() * fscale;
            if (w > width) {
                l = operation_linebreak(s, l, l0);
                return l;
            }

            w += offs;
        }
        return -1;
    }

    /**
     * Same walk as countLine, but collects the start index of every line after the first; null
     * means the range fits on one line.
     */
    public int[] countLine_(String s, int start, int end, float width, GLFontLayout layout, boolean retcheck) {
        int[] widx = null;
        int li = 1;
        float w = 0;
        float fscale = 1, offs = 0;
        if (layout != null) { fscale = layout.widthscale; offs = layout.advance; }
        int l0 = start;
        for (int l = start; l < end; l++) {
            char c = s.charAt(l);

            if (retcheck && c == '\n') { li++; w = 0; l0 = l+1; widx = RaldelinUtil.addArray(widx, l+1); continue; }

            float cw = getCharacter(c).getAdvance() * fscale;
            w += cw;
            if (w > width) {
                int brk = operation_linebreak(s, l, l0);
                // If the break stays at l, the overflowing character opens the new line and its
                // width carries over; otherwise the loop resumes at brk with width 0. E.g. width
                // 25 and three width-10 glyphs: the third overflows and starts line two with w 10.
                w = (brk == l) ? cw : 0;
                if (brk != l) { l = brk - 1; }
                li++;
                l0 = brk;
                widx = RaldelinUtil.addArray(widx, brk);
            } else {
                w += offs;
            }
        }
        return widx;
    }

    /**
     * Counts lines, at least 1, with the same break rules as countLine_.
     */
    public int countLine(String s, int start, int end, float width, GLFontLayout layout, boolean retcheck) {
        int li = 1;
        float w = 0;
        float fscale = 1, offs = 0;
        if (layout != null) { fscale = layout.widthscale; offs = layout.advance; }
        int l0 = start;
        for (int l = start; l < end; l++) {
            char c = s.charAt(l);

            if (retcheck && c == '\n') { li++; w = 0; l0 = l+1; continue; }

            float cw = getCharacter(c).getAdvance() * fscale;
            w += cw;
            if (w > width) {
                int brk = operation_linebreak(s, l, l0);
                w = (brk == l) ? cw : 0;
                if (brk != l) { l = brk - 1; }
                li++;
                l0 = brk;
            } else {
                w += offs;
            }
        }
        return li;
    }

}
