/*
 * Draws an image as a nine-slice grid: corners keep the fixed top, left, bottom and right lengths,
 * edge slices stretch along one axis, and the center stretches along both. Each overridden setter,
 * plus setup and readExternal, only sets a dirty flag. Paint then rebuilds the nine cached source
 * and destination rectangles before drawing them. Mirroring is handled by a separate helper that
 * flips only the source rectangles. The fixed lengths are exposed as parameter PARAM_FIXEDLEN and
 * are written after the superclass data in external serialization.
 */
package raldelin.kwt;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Rect2D;
import raldelin.gfx.Attribute;
import raldelin.gfx.img.Texture;

public class StretchyImageFigure extends ImageFigure {

    public static final long serialVersionUID = 1L;

    public static final int PARAM_FIXEDLEN = 40;

    /**
     * Descriptor that getParamDescList appends after the superclass descriptors; its name array
     * uses the same top, left, bottom, right order as getParam and setParam.
     */
    static final ParamDesc fixedlendesc = new ParamDesc("FIXEDLEN", PARAM_FIXEDLEN, 22, true, true, new Object[]{new String[]{"TOP", "LEFT", "BOTTOM", "RIGHT"}, new int[]{0, 600, 0, 800, 0, 600, 0, 800}});

    /**
     * Each fixed length serves both as a source width or height in the texture and as a
     * destination size, so corner slices keep a 1:1 size.
     */
    private int fixtop = 0;
    private int fixleft = 0;
    private int fixbottom = 0;
    private int fixright = 0;
    /**
     * Starts false, so until some setter marks it, paint keeps the all-zero slice arrays and skips
     * every slice because each width is zero.
     */
    private boolean needsUpdateLayout = false;
    
    /**
     * Source rectangles per slice, indexed row by row: 0-2 top row, 3-5 middle row, 6-8 bottom
     * row, each left to right.
     */
    private float[] _ix = new float[9];
    private float[] _iy = new float[9];
    private float[] _iw = new float[9];
    private float[] _ih = new float[9];
    /**
     * Destination rectangles per slice, using the same indexing as the source arrays.
     */
    private float[] _x = new float[9];
    private float[] _y = new float[9];
    private float[] _w = new float[9];
    private float[] _h = new float[9];

    public StretchyImageFigure() {
    }

    public StretchyImageFigure(String imgname) {
        super(imgname);
    }

    public StretchyImageFigure(String imgname, KWTColor color, float ix, float iy, float iw, float ih, float x, float y, float w, float h) {
        super(imgname, color, ix, iy, iw, ih, x, y, w, h);
    }

    public StretchyImageFigure(Texture texture) {
        super(texture);
    }

    @Override
    public void setImageName(String imgname) {
        super.setImageName(imgname);
        // Only marks the layout dirty; the rectangles are recomputed on the next paint, so many
        // setter calls cost one rebuild.
        updateLayout();
    }

    @Override
    public void setRect(float x, float y, float w, float h) {
        super.setRect(x, y, w, h);
        updateLayout();
    }

    @Override
    public void setSubBounds(Rect2D r) {
        super.setSubBounds(r);
        updateLayout();
    }

    /**
     * Sets the fixed (non-stretched) border lengths.
     *
     * @param top
     * @param left
     * @param bottom
     * @param right
     */
    public void setFixedLength(int top, int left, int bottom, int right) {
        this.fixtop = top;
        this.fixleft = left;
        this.fixbottom = bottom;
        this.fixright = right;
        updateLayout();
    }

    @Override
    public void setRev(boolean revh, boolean revv) {
        super.setRev(revh, revv);
        updateLayout();
    }

    @Override
    public void translate(float x, float y) {
        // A move shifts every destination rectangle, so the cached layout has to be rebuilt.
        super.translate(x, y);
        updateLayout();
    }

    @Override
    public void setup(Library l) {
        super.setup(l);
        updateLayout();
    }

    @Override
    public void paint(KWTGraphics g) {
        // Paints with no extra offset.
        paint(0, 0, g);
    }
    
    /**
     * Draws the nine slices at their cached destinations shifted by (offix, offiy), refreshing the
     * layout first if it is dirty; nothing happens without a texture.
     */
    public void paint(float offix, float offiy, KWTGraphics g) {
        if (texture != null) {
            if (anime != null) {
                // The frame is chosen once from the current clock time, so all nine slices show
                // the same animation frame.
                int f = (int) anime.getFrame(KWTManager.getClock().getTime());
                texture.setFrame(f);
            }
            // Blending is enabled only when Attribute.setBlend reports it applies, and it is
            // switched off after the slices so later drawing is unaffected.
            boolean blend_p = Attribute.setBlend(blend, g);
            if (blend_p) {
                // 3042 = GL_BLEND
                g.kglSetEnable(3042, true);
            }
            g.setColor(color);
            _updateLayout();
            for (int i = 0; i < 9; i++) {
                // Empty slices are skipped; for example, with fixleft 0 the whole left column has
                // zero width.
                if (_w[i] == 0 || _h[i] == 0) {
                    continue;
                }
                // A slice whose source rectangle is all zero uses the draw overload that takes no
                // source rectangle.
                if ((_ix[i] == 0 && _iy[i] == 0 && _iw[i] == 0 && _ih[i] == 0)) {
                    texture.draw(offix+_x[i], offiy+_y[i], _w[i], _h[i], g);
                } else {
                    texture.draw(_ix[i], _iy[i], _iw[i], _ih[i], offix+_x[i], offiy+_y[i], _w[i], _h[i], g);
                }
            }
            if (blend_p) {
                g.kglSetEnable(3042, false);
            }
        }
    }

    /**
     * mark that the layout should be updated.
     */
    protected void updateLayout() {
        needsUpdateLayout = true;
    }

    /**
     * layout update assesses new positions of small textures in the
     * StretchyImageFigure
     *
     * {LT,*,RT,LM,*,RM,LB,*,RB}
     */
    protected void _updateLayout() {
        // Returns early so repeated paints reuse the cached rectangles.
        if (!needsUpdateLayout) {
            return;
        }
        // Unmirrored case. Example: source 0,0 64x64, destination 200x100, all fixed lengths 16.
        // Slice 4 reads source 16,16 32x32 and draws it at x+16, y+16 with size 168x68.
        float tx = x, ty = y, tw = w, th = h;
        if (revh == false && revv == false) {
            _ix[0] = ix;
            _iy[0] = iy;
            _iw[0] = fixleft;
            _ih[0] = fixtop;
            _x[0] = tx;
            _y[0] = ty;
            _w[0] = fixleft;
            _h[0] = fixtop;

            _ix[1] = ix + fixleft;
            _iy[1] = iy;
            _iw[1] = iw - (fixleft + fixright);
            _ih[1] = fixtop;
            _x[1] = tx + fixleft;
            _y[1] = ty;
            _w[1] = tw - (fixleft + fixright);
            _h[1] = fixtop;

            _ix[2] = ix + iw - fixright;
            _iy[2] = iy;
            _iw[2] = fixright;
            _ih[2] = fixtop;
            _x[2] = tx + tw - fixright;
            _y[2] = ty;
            _w[2] = fixright;
            _h[2] = fixtop;

            _ix[3] = ix;
            _iy[3] = iy + fixtop;
            _iw[3] = fixleft;
            _ih[3] = ih - (fixtop + fixbottom);
            _x[3] = tx;
            _y[3] = ty + fixtop;
            _w[3] = fixleft;
            _h[3] = th - (fixtop + fixbottom);

            _ix[4] = ix + fixleft;
            _iy[4] = iy + fixtop;
            _iw[4] = iw - (fixleft + fixright);
            _ih[4] = ih - (fixtop + fixbottom);
            _x[4] = tx + fixleft;
            _y[4] = ty + fixtop;
            _w[4] = tw - (fixleft + fixright);
            _h[4] = th - (fixtop + fixbottom);

            _ix[5] = ix + iw - fixright;
            _iy[5] = iy + fixtop;
            _iw[5] = fixright;
            _ih[5] = ih - (fixtop + fixbottom);
            _x[5] = tx + tw - fixright;
            _y[5] = ty + fixtop;
            _w[5] = fixright;
            _h[5] = th - (fixtop + fixbottom);

            _ix[6] = ix;
            _iy[6] = iy + ih - fixbottom;
            _iw[6] = fixleft;
            _ih[6] = fixbottom;
            _x[6] = tx;
            _y[6] = ty + th - fixbottom;
            _w[6] = fixleft;
            _h[6] = fixbottom;

            _ix[7] = ix + fixleft;
            _iy[7] = iy + ih - fixbottom;
            _iw[7] = iw - (fixleft + fixright);
            _ih[7] = fixbottom;
            _x[7] = tx + fixleft;
            _y[7] = ty + th - fixbottom;
            _w[7] = tw - (fixleft + fixright);
            _h[7] = fixbottom;

            _ix[8] = ix + iw - fixright;
            _iy[8] = iy + ih - fixbottom;
            _iw[8] = fixright;
            _ih[8] = fixbottom;
            _x[8] = tx + tw - fixright;
            _y[8] = ty + th - fixbottom;
            _w[8] = fixright;
            _h[8] = fixbottom;
        } else {
            // Any mirroring goes through the helper; the flag is cleared below in both branches.
            _updateLayout(revh, revv);
        }
        needsUpdateLayout = false;
    }

    /**
     * Flips the source side only: the start moves to the far edge, the width or height turns
     * negative, and the fixed lengths swap sides and turn negative. Example with revh, ix 0, iw
     * 64, both side lengths 16: srcIx 64, srcIw -64; slice 0 starts at 64 with width -16, slice 1
     * at 48 with width -32, slice 2 at 16 with width -16.
     */
    private void _updateLayout(boolean _revh, boolean _revv) {
        float tx = x, ty = y, tw = w, th = h;
        float srcIx = ix, srcIy = iy, srcIw = iw, srcIh = ih;
        float _fixleft = fixleft,
                _fixright = fixright,
                _fixtop = fixtop,
                _fixbottom = fixbottom;

        // Left and right swap because the source now runs right to left.
        if (_revh) {
            _fixleft = fixright * -1;
            _fixright = fixleft * -1;
            srcIx = ix + iw;
            srcIw = -iw;
        }
        // Top and bottom swap because the source now runs bottom to top.
        if (_revv) {
            _fixtop = fixbottom * -1;
            _fixbottom = fixtop * -1;
            srcIy = iy + ih;
            srcIh = -ih;
        }

        _ix[0] = srcIx;
        _iy[0] = srcIy;
        _iw[0] = _fixleft;
        _ih[0] = _fixtop;
        _ix[1] = srcIx + _fixleft;
        _iy[1] = srcIy;
        _iw[1] = srcIw - (_fixleft + _fixright);
        _ih[1] = _fixtop;
        _ix[2] = srcIx + (srcIw - _fixright);
        _iy[2] = srcIy;
        _iw[2] = _fixright;
        _ih[2] = _fixtop;
        _ix[3] = srcIx;
        _iy[3] = srcIy + _fixtop;
        _iw[3] = _fixleft;
        _ih[3] = srcIh - (_fixtop + _fixbottom);
        _ix[4] = srcIx + _fixleft;
        _iy[4] = srcIy + _fixtop;
        _iw[4] = srcIw - (_fixleft + _fixright);
        _ih[4] = srcIh - (_fixtop + _fixbottom);
        _ix[5] = srcIx + (srcIw - _fixright);
        _iy[5] = srcIy + _fixtop;
        _iw[5] = _fixright;
        _ih[5] = srcIh - (_fixtop + _fixbottom);
        _ix[6] = srcIx;
        _iy[6] = srcIy + srcIh - _fixbottom;
        _iw[6] = _fixleft;
        _ih[6] = _fixbottom;
        _ix[7] = srcIx + _fixleft;
        _iy[7] = srcIy + srcIh - _fixbottom;
        _iw[7] = srcIw - (_fixleft + _fixright);
        _ih[7] = _fixbottom;
        _ix[8] = srcIx + (srcIw - _fixright);
        _iy[8] = srcIy + srcIh - _fixbottom;
        _iw[8] = _fixright;
        _ih[8] = _fixbottom;

        // Destinations use the unswapped positive lengths, so the on-screen grid matches the
        // unmirrored layout.
        _x[0] = tx;
        _y[0] = ty;
        _w[0] = fixleft;
        _h[0] = fixtop;
        _x[1] = tx + fixleft;
        _y[1] = ty;
        _w[1] = tw - (fixleft + fixright);
        _h[1] = fixtop;
        _x[2] = tx + tw - fixright;
        _y[2] = ty;
        _w[2] = fixright;
        _h[2] = fixtop;
        _x[3] = tx;
        _y[3] = ty + fixtop;
        _w[3] = fixleft;
        _h[3] = th - (fixtop + fixbottom);
        _x[4] = tx + fixleft;
        _y[4] = ty + fixtop;
        _w[4] = tw - (fixleft + fixright);
        _h[4] = th - (fixtop + fixbottom);
        _x[5] = tx + tw - fixright;
        _y[5] = ty + fixtop;
        _w[5] = fixright;
        _h[5] = th - (fixtop + fixbottom);
        _x[6] = tx;
        _y[6] = ty + th - fixbottom;
        _w[6] = fixleft;
        _h[6] = fixbottom;
        _x[8] = tx + tw - fixright;
        _y[8] = ty + th - fixbottom;
        _w[8] = fixright;
        _h[8] = fixbottom;
        _x[7] = tx + fixleft;
        _y[7] = ty + th - fixbottom;
        _w[7] = tw - (fixleft + fixright);
        _h[7] = fixbottom;
    }

    @Override
    public Object getParam(int paramid) {
        switch (paramid) {
            case PARAM_FIXEDLEN:
                return new int[]{fixtop, fixleft, fixbottom, fixright};
            default:
                return super.getParam(paramid);
        }
    }

    @Override
    public void setParam(int paramid, Object obj) {
        switch (paramid) {
            case PARAM_FIXEDLEN:
                // Expects an int array of at least four values in top, left, bottom, right order;
                // setFixedLength marks the layout dirty.
                int l[] = (int[]) obj;
                setFixedLength(l[0], l[1], l[2], l[3]);
                break;
            default:
                super.setParam(paramid, obj);
                break;
        }
    }

    @Override
    public int getParamDescList(ParamDesc[] buf) {
        // buf needs room for one more descriptor after the superclass entries; the return value is
        // the new count.
        int c = super.getParamDescList(buf);
        buf[c++] = fixedlendesc;
        return c;
    }

    @Override
    public Object clone() {
        // The slice arrays are copied so a layout rebuild on the clone does not write into this
        // figure's arrays.
        StretchyImageFigure f = (StretchyImageFigure) super.clone();
        f._ix = _ix.clone();
        f._iy = _iy.clone();
        f._iw = _iw.clone();
        f._ih = _ih.clone();
        f._x = _x.clone();
        f._y = _y.clone();
        f._w = _w.clone();
        f._h = _h.clone();
        return f;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Fixed lengths follow the superclass data in top, left, bottom, right order, and
        // readExternal reads them back in that order.
        super.writeExternal(out);
        out.writeInt(fixtop);
        out.writeInt(fixleft);
        out.writeInt(fixbottom);
        out.writeInt(fixright);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        fixtop = in.readInt();
        fixleft = in.readInt();
        fixbottom = in.readInt();
        fixright = in.readInt();
        // The slice arrays are not serialized, so the layout is rebuilt on the next paint.
        updateLayout();
    }
}
