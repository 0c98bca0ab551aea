/*
 * Holds a bitmap font as one or more glyph sheets, each covering an inclusive character range,
 * plus per-character width overrides. Lookups scan the sheets in order and fall back to a sheet's
 * standard width. writeExternal and readExternal share one binary layout, and readExternal ends
 * with updateParams, which fills the grid fields that getX and getY need and the font-wide maxima.
 */
package raldelin.gfx.font;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.gfx.img.ArrayGLImage;
import raldelin.util.Inttable;

public class BitmapFontData implements Externalizable {

    private static final long serialVersionUID = 1;

    public int bmnum;
    public Bitmap[] bitmap;
    public Inttable widthmap;
    public int fontsize;
    public float height;
    public float ascent;
    public float descent;
    public float lsb;

    int maxw;
    int maxasc, maxdesc;

    GLFont font;

    /**
     * Width comes from the override table first, then from the stdw of the sheet containing c, and
     * otherwise from the first sheet, so at least one sheet must exist.
     */
    public int getChrWidth(int c) {
        Integer width = (Integer) widthmap.get(c);
        if (width != null) { return width.intValue(); }
        Bitmap bm = getChrBitmap(c);
        if (bm != null) { return bm.stdw; }
        return bitmap[0].stdw;
    }

    /**
     * With overlapping ranges the earliest sheet wins; null means no sheet covers c.
     */
    public Bitmap getChrBitmap(int c) {
        for (int l = 0; l < bmnum; l++) {
            if (c >= bitmap[l].beginchr &&
                c <= bitmap[l].endchr) {
                return bitmap[l];
            }
        }
        return null;
    }

    public int lastChar() {
        int lc = 0;
        for (int l = 0; l < bmnum; l++) {
            lc = Math.max(lc, bitmap[l].endchr);
        }
        return lc;
    }

    public GLFont getFont() {
        if (font == null) {
            font = new SingleBitmapFont(this);
        }
        return font;
    }

    /**
     * Layout: size as short, four floats, sheet count as short, each sheet, then an int entry
     * count and, per override, a char key and a one-byte width, so widths keep only their low 8
     * bits.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeShort(fontsize);
        out.writeFloat(height);
        out.writeFloat(ascent);
        out.writeFloat(descent);
        out.writeFloat(lsb);

        out.writeShort(bmnum);
        for (int l = 0; l < bmnum; l++) {
            bitmap[l].writeExternal(out);
        }
        int[] keys = new int[widthmap.size()];
        // The returned count bounds the loop, so only the first c slots of keys are written.
        int c = widthmap.keys(keys);
        out.writeInt(c);
        for (int l = 0; l < c; l++) {
            out.writeChar(keys[l]);
            out.writeByte(((Integer) widthmap.get(keys[l])).intValue());
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fontsize = in.readShort();
        height = in.readFloat();
        ascent = in.readFloat();
        descent = in.readFloat();
        lsb = in.readFloat();
        bmnum = in.readShort();
        bitmap = new Bitmap[bmnum];
        for (int l = 0; l < bmnum; l++) {
            bitmap[l] = new Bitmap();
            bitmap[l].readExternal(in);
        }
        widthmap = new Inttable();
        int c = in.readInt();
        for (int l = 0; l < c; l++) {
            int key = in.readChar();
            // Masking undoes sign extension: a stored 200 reads back as byte -56 and becomes 200
            // again.
            Integer v = new Integer(in.readByte() & 0xff);
            widthmap.put(key, v);
        }
        // Until this runs the sheets' chrsforline is zero, so getX and getY would divide by zero.
        updateParams();
    }

    public void updateParams() {
        maxw = 0;
        maxasc = maxdesc = 0;
        for (int l = 0; l < bmnum; l++) {
            bitmap[l].updateParams();
            maxw = Math.max(maxw, bitmap[l].chrw);
            maxasc = Math.max(maxasc, bitmap[l].ascent);
            maxdesc = Math.max(maxdesc, bitmap[l].descent);
        }
    }

    public String toString() {
        String s = "";
        s += "size:"+fontsize+" height:"+height+" lsb:"+lsb+"\n";
        s += "bitmaps:"+bmnum+"\n";
        for (int l = 0; l < bmnum; l++) {
            s += "----------------- bmp["+l+"]\n";
            s += bitmap[l].toString();
        }
        return s;
    }

    /**
     * One glyph sheet: characters beginchr..endchr laid out row by row in cells of chrw by chrh
     * pixels.
     */
    public static class Bitmap extends ArrayGLImage {
        public int beginchr;
        public int endchr;
        public int baseline;
        public int chrw;
        public int chrh;
        public int stdw;
        public int ascent;
        public int descent;

        int chrsforline;
        float iw, ih;

        /**
         * Normalized x of the cell's left edge; e.g. beginchr 32, chrw 8 and width 128 give 16 per
         * row, c 50 is index 18, column 2, so x is 16/128 = 0.125.
         */
        public float getX(int c) {
            return (c - beginchr) % chrsforline * chrw * iw;
        }

        /**
         * The row comes from integer division and is measured down from 1; with the same sheet,
         * chrh 16 and height 64, c 50 is row 1, so y is 0.75.
         */
        public float getY(int c) {
            return 1 - (c - beginchr) / chrsforline * chrh * ih;
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            out.writeChar((char) beginchr);
            out.writeChar((char) endchr);
            out.writeShort((short) chrw);
            out.writeShort((short) chrh);
            out.writeShort((short) baseline);
            out.writeShort((short) stdw);
            out.writeShort((short) ascent);
            out.writeShort((short) descent);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            beginchr = (char) in.readChar();
            endchr = (char) in.readChar();
            chrw = in.readShort();
            chrh = in.readShort();
            baseline = in.readShort();
            stdw = in.readShort();
            ascent = in.readShort();
            descent = in.readShort();
        }

        public void updateParams() {
            // chrw must be nonzero, and width and height must already be set.
            chrsforline = width / chrw;
            iw = 1.0f / width;
            ih = 1.0f / height;
        }
    }

}
