/*
 * Provides a zoomable paint surface for a texture: the pixels live in an ARGB BufferedImage (img),
 * and each edit is uploaded into the bound GL texture. A stroke runs in order: preparePaint copies
 * img into base and clears overlay, the current tool draws on overlay through getGraphics and
 * widens the dirty rectangle with addDirty, and drawImage rebuilds img from base plus the dirty
 * part of overlay plus any floating clip. Mouse events are turned into image coordinates before
 * they reach the editor's current tool. Whole-image snapshots kept in per-buffer undo lists let
 * processUndo and processRedo move back and forth through the edits.
 */
package ga2.client.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Vector;

import raldelin.data.ModelData;
import raldelin.data.ModelFace;
import raldelin.geom.KMath;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.StaticModel;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.JpegGLImage;
import raldelin.gfx.img.PixelSample;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.MouseEvent;

public class ImageCanvas extends Component {
    /**
     * Snapshots kept per undo list; when a push would go past this, the oldest entry is dropped.
     */
    static final int UNDO_NUM = 20;
    /**
     * Zoom percentages; zoomi indexes this table and zoom holds the chosen value.
     */
    static final int[] zooms = {100, 200, 300, 400, 600, 800, 1200, 1600};
    ImageEditor editor;
    Container cnt;
    BufferedImage clip, work;
    /**
     * Cursor into each undo list, indexed by bufid; it points at the entry matching the current
     * image.
     */
    int[] undocurs = new int[8];
    Vector[] undobuf;
    int bufid = 0;
    Texture tex;
    BufferedImage img;
    GLImage orgimg;
    Graphics2D imgg; // editor image
    BufferedImage base, overlay;
    Graphics2D baseg, overlayg;
    /**
     * Meshes whose UV triangles drawUV outlines over the texture when drawuv is set.
     */
    StaticModel[] uvmodel;

    /**
     * Dirty rectangle in image pixels, with the end values exclusive; it counts as empty when x1
     * >= x2 or y1 >= y2, which is how preparePaint and clearOverlay reset it.
     */
    int dirtx1, dirty1, dirtx2, dirty2;

    /**
     * Index into ps, not a width in pixels.
     */
    int pensize = 0;
    /**
     * ARGB; the alpha byte is applied as the overlay's composite opacity in drawImage, because new
     * Color(int) drops it.
     */
    int color = 0xFFFFFFFF;
    boolean aa = false;
    boolean cpaint, mirror, drawuv, drawgrid;

    boolean selmoving;
    int selx, sely, selw, selh;
    boolean firstmove;
    int pressx, pressy;
    int oldx, oldy;

    /**
     * View offset in texture pixels, added before scaling by zoom/100, so the screen position is
     * (image + cx) * zoom / 100.
     */
    int cx, cy;
    int zoom = 200;
    int zoomi = 1;

    boolean isoriginal;

    private int uvcolor;

    private int gridcolor;

    ImageCanvas(ImageEditor ed) {
        this(ed, 1);
    }

    /**
     * bufnum sets how many separate undo histories exist; bufid picks the one in use.
     */
    ImageCanvas(ImageEditor ed, int bufnum) {
        editor = ed;
        undobuf = new Vector[bufnum];
        for (int l = 0; l < undobuf.length; l++)
            undobuf[l] = new Vector();
    }

    void setContainer(Container c) {
        cnt = c;
        // Fills the whole container.
        bnd.set(0, 0, c.bnd.w, c.bnd.h);
        cnt.add(this);
    }

    public void setUVModel(StaticModel[] m) {
        uvmodel = m;
    }

    /**
     * Copies gi into img and makes base and overlay the same size. setPenSize has to run after
     * overlayg exists. With first, the history restarts with this image as its only entry.
     */
    public void setImage(final Texture t, final GLImage gi, GLImage ogi, boolean first) {
        ArrayGLImage agi;
        if (gi instanceof ArrayGLImage) agi = (ArrayGLImage)gi;
        else if (gi instanceof JpegGLImage) agi = ((JpegGLImage)gi).toArrayGLImage();
        else agi = ((CLUGLImage)gi).toArrayGLImage();

        // img is replaced, so imgg must be fetched again from the new image.
        img = toBufferedImage(gi);
        imgg = (Graphics2D)img.getGraphics();
        orgimg = ogi;
        isoriginal = gi == ogi;

        int[] pix = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
        int num = gi.getWidth() * gi.getHeight();
        PixelSample ps = agi.getPixelSample();
        // Rotates each RGBA sample into ARGB, e.g. 0x11223344 becomes 0x44112233.
        for (int l = 0; l < num; l++) {
            int p = ps.next();
            pix[l] = (p >>> 8) | (p << 24); // 0xAARRGGBB
        }

        base = new BufferedImage(gi.getWidth(), gi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        baseg = (Graphics2D)base.getGraphics();

        overlay = new BufferedImage(gi.getWidth(), gi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        overlayg = (Graphics2D)overlay.getGraphics();
        // Opaque pen colour; the alpha of color is applied later in drawImage.
        overlayg.setColor(new Color(color));

        tex = t;
        setPenSize(pensize);

        if (first) {
            resetUndoBuffer();
            pushUndoBuffer();
        }

        updateTexture(img);
        // Re-clamps or re-centres the view for the new texture size at the current zoom level.
        setZoom(zoomi);
    }

    /**
     * Converts any of the three GLImage kinds into a new ARGB image, expanding JPEG and
     * colour-lookup images through toArrayGLImage first.
     */
    public static BufferedImage toBufferedImage(GLImage gi) {
        ArrayGLImage agi;
        if (gi instanceof ArrayGLImage) agi = (ArrayGLImage)gi;
        else if (gi instanceof JpegGLImage) agi = ((JpegGLImage)gi).toArrayGLImage();
        else agi = ((CLUGLImage)gi).toArrayGLImage();

        BufferedImage bi = new BufferedImage(gi.getWidth(), gi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int[] pix = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
        int num = gi.getWidth() * gi.getHeight();
        PixelSample ps = agi.getPixelSample();
        for (int l = 0; l < num; l++) {
            int p = ps.next();
            pix[l] = (p >>> 8) | (p << 24); // 0xAARRGGBB
        }
        return bi;
    }

    public boolean isOriginal() {
        return isoriginal;
    }

    /**
     * Queues a GL procedure that uploads the whole image into tex; the runnable holds the image
     * itself and reads its pixel array only when it runs.
     */
    void updateTexture(final BufferedImage image) {
        GLRegistry.registerProc(new GLRunnable() {
            @Override
            public void run(GLGraphics g) {
                tex.bind(g);
                int[] data = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
                g.kglUnpackMode(0, 0, 0, 1);
                // GL_TEXTURE_2D, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV
                g.kglTexSubImage2D(3553, 0, 0, 0, image.getWidth(), image.getHeight(), 32993, 33639, data);
            }
        });
    }

    /**
     * Redraws the original pixels over img with Src, so alpha is replaced rather than blended. It
     * also clears the selection and records the result as a new undo step.
     */
    void reset() {
        BufferedImage orig = toBufferedImage(orgimg);
        imgg.setComposite(AlphaComposite.Src);
        imgg.drawImage(orig, 0, 0, null);
        isoriginal = true;

        selh = 0;
        selw = 0;
        sely = 0;
        selx = 0;

        pushUndoBuffer();
        updateTexture(img);
    }

    /**
     * Fills the canvas black, then draws the texture clipped to its on-screen rectangle, with the
     * UV, grid and selection overlays in texture space. The current tool paints on top, unscaled.
     */
    @Override
    public void paint(KWTGraphics g) {
        if (tex == null) return;

        g.setFill(0);
        g.fillRect(0, 0, bnd.w, bnd.h, 0);

        g.kglColor1ui(0xFFFFFFFF);

        g.pushClip();
        // The clip is the texture's screen rectangle (getCX/getCY of 0 and of the size), clamped
        // to the component so that overlays cannot spill outside the image.
        float clipx = KMath.clamp(getCX(0), 0, bnd.w);
        float clipw = KMath.clamp(getCX(tex.getWidth()), 0, bnd.w) - clipx;
        float clipy = KMath.clamp(getCY(0), 0, bnd.h);
        float cliph = KMath.clamp(getCY(tex.getHeight()), 0, bnd.h) - clipy;
        g.setClip(clipx, clipy, clipw, cliph);

        g.kglPushMatrix();
        // Scaling comes before translating, so cx and cy are in texture pixels.
        g.kglScale(zoom * 0.01f, zoom * 0.01f, 1);
        g.kglTranslate(cx, cy, 0);
        tex.bind(g);

        // nearest filtering while drawing the pixels, linear afterwards
        g.kglTextureStageState(10240, 9728);
        g.kglTextureStageState(10241, 9728);
        tex.draw(0, 0, g);
        tex.bind(g);
        g.kglTextureStageState(10240, 9729);
        g.kglTextureStageState(10241, 9729);

        // UVs are in the 0..1 range, so scaling by the texture size maps them onto pixels.
        if (drawuv && uvmodel != null) {
            g.kglPushMatrix();
            g.kglScale(tex.getWidth(), tex.getHeight(), 1);
            for (int l = 0; l < uvmodel.length; l++)
                drawUV(uvmodel[l], g);
            g.kglPopMatrix();
        }
        if (drawgrid)
            drawGrid(g);
        drawRange(g);

        g.kglPopMatrix();
        g.popClip();

        if (editor.currenttool != null)
            editor.currenttool.paint(g);

        super.paint(g);
    }

    public void setUVColor(int color) {
        uvcolor = color;
    }

    public void setGridColor(int color) {
        gridcolor = color;
    }

    /**
     * Draws every face of model data 0 as triangles, using the uv of each point and flipping v to
     * match the texture's vertical orientation.
     */
    void drawUV(StaticModel m, KWTGraphics g) {
        ModelData md = m.getModelData(0); // default

        g.kglSetEnable(3042, true);
        g.kglSetBlend(1);
        // Keeps the RGB bytes of uvcolor and sets the low byte to 0xAA.
        g.kglColor1ui((uvcolor & 0xFFFFFF00) | 0xAA);
        g.kglFillMode(6913);
        g.kglBindTexture(0);
        // Each face holds num triangles, so it emits num*3 indices.
        g.kglBegin(4);
        for (int l = 0; l < md.facenum; l++) {
            ModelFace f = md.face[l];
            for (int j = 0; j < f.num * 3; j++) {
                ModelData.Point p = md.pts[f.idx[j]];
                g.kglVertex2f(p.u, 1 - p.v);
            }
        }
        g.kglEnd();
        g.kglFillMode(6914);
        g.kglSetEnable(3042, false);
    }

    /**
     * Draws vertical lines at every even column and brighter main lines every 10 pixels, with
     * horizontal lines following the same pattern. Main lines are phased so that one passes
     * through the centre: for width 64, 32 % 10 = 2, so main columns fall at 2, 12, 22, 32 … 62.
     */
    void drawGrid(KWTGraphics g) {
        // Both colours keep the RGB of gridcolor and replace the low byte with a fixed value, 0x50
        // for main lines and 0x20 for minor ones.
        int maingridcolor = (0xFFFFFF00 & gridcolor) | 0x50;
        int subgridcolor = (0xFFFFFF00 & gridcolor) | 0x20;
        g.kglSetEnable(3042, true);
        g.kglSetBlend(1);
        g.kglFillMode(6913);
        g.kglBindTexture(0);
        g.kglBegin(1);
        int mainspace = 10;
        int subspace = 2;
        for (int l = 0; l < tex.getWidth(); l++) {
            if (l % mainspace == (tex.getWidth() / 2) % mainspace) {
                g.kglColor1ui(maingridcolor);
                g.kglVertex2f(l, 0);
                g.kglVertex2f(l, tex.getHeight());
            }
            else if (l % subspace == 0) {
                g.kglColor1ui(subgridcolor);
                g.kglVertex2f(l, 0);
                g.kglVertex2f(l, tex.getHeight());
            }
        }
        for (int l = 0; l < tex.getHeight(); l++) {
            if (l % subspace == 0) {
                g.kglColor1ui(subgridcolor);
                g.kglVertex2f(0, l);
                g.kglVertex2f(tex.getWidth(), l);
            }
            // Unlike the column loop, this check is not an else branch, so a row that is both even
            // and a main row is drawn twice.
            if (l % mainspace == (tex.getHeight() / 2) % mainspace) {
                g.kglColor1ui(maingridcolor);
                g.kglVertex2f(0, l);
                g.kglVertex2f(tex.getWidth(), l);
            }
        }
        g.kglEnd();
        g.kglFillMode(6914);
        g.kglSetEnable(3042, false);
    }

    /**
     * Shades the selection; an empty width or height draws nothing.
     */
    void drawRange(KWTGraphics g) {
        if (selw <= 0 || selh <= 0) return;
        g.kglSetEnable(3042, true);
        g.kglBindTexture(0);
        g.kglSetBlend(2);
        g.setFill(0x808080FF);
        // sel* use the BufferedImage's top-down rows, so the rectangle is flipped, e.g. height 64,
        // sely 10, selh 5 gives y = 49.
        g.fillRect(selx, tex.getHeight() - sely - selh, selw, selh, 0);
        g.kglSetEnable(3042, false);
    }

    /**
     * Hands each event to the current tool under PAINT_LOCK as a clone repositioned into image
     * coordinates. While the tool runs, oldx and oldy still hold the previous event's position,
     * except on a press, where they equal the press point.
     */
    @Override
    protected boolean processMouseEvent(MouseEvent e) {
        if (tex == null) return super.processMouseEvent(e);

        int x = getX(e.getX());
        int y = getY(e.getY());

        switch (e.getID()) {
            case 501: // pressed
                oldx = pressx = x;
                oldy = pressy = y;
                break;

            case 505: // wheel
                zoom(e.getX(), e.getY(), e.getWheelRotation());
                break;
        }

        synchronized (KWTManager.PAINT_LOCK) {
            if (editor.currenttool != null) {
                e = (MouseEvent)e.clone();
                e.setPos(x, y);
                editor.currenttool.processMouseEvent(this, e);
                setCursor(editor.currenttool.getCursor());
            }
        }

        oldx = x;
        oldy = y;
        e.consume();
        editor.updateInfo();

        return super.processMouseEvent(e);
    }

    /**
     * Steps the zoom level by the wheel amount and re-anchors cx and cy so that the image pixel
     * under the cursor stays under it. Example: width 400, cx 0, zoom 200→300, mouse x 100,
     * texture 256 wide. The point is image x 50; the new cw is 133 and mcx is (100-150)*100/300-1
     * = -17, so cx = -17, and getX(100) = 33+17 = 50 again.
     */
    void zoom(int x, int y, int wheel) {
        synchronized (KWTManager.PAINT_LOCK) {
            int mcx = getX(x);
            int mcy = getY(y);

            int old = zoomi;
            zoomi = KMath.clamp(zoomi + wheel, 0, zooms.length-1);
            // Already at the first or last level; nothing to do.
            if (old == zoomi) return;
            setZoom(zoomi);

            int cw = (int)bnd.w * 100 / zoom;
            int ch = (int)bnd.h * 100 / zoom;
            mcx = (x - mcx * zoom / 100) * 100 / zoom - 1;
            mcy = (y - (tex.getHeight() - mcy) * zoom / 100) * 100 / zoom;

            // cx stays within [cw/2 - width, cw/2], and a texture narrower than the view keeps the
            // centring from setZoom.
            if (cw / 2 <= mcx) cx = cw / 2;
            else if (cw / 2 - tex.getWidth() >= mcx) cx = cw / 2 - tex.getWidth();
            else if (tex.getWidth() > cw) cx = mcx;

            if (ch / 2 <= mcy) cy = ch / 2;
            else if (ch / 2 - tex.getHeight() >= mcy) cy = ch / 2 - tex.getHeight();
            else if (tex.getHeight() > ch) cy = mcy;
        }
    }

    /**
     * Pans from a start offset by a screen delta converted to texture pixels. Each axis is updated
     * only if the result keeps an image edge at or past the view's centre line; otherwise that
     * axis keeps its value.
     */
    void move(int cx, int cy, float dx, float dy) {
        synchronized (KWTManager.PAINT_LOCK) {
            int cw = (int)bnd.w * 100 / zoom;
            int ch = (int)bnd.h * 100 / zoom;
            int ix = cx + (int)dx * 100 / zoom;
            int iy = cy + (int)dy * 100 / zoom;

            if (cw / 2 >= ix && cw / 2 - tex.getWidth() <= ix) this.cx = ix;
            if (ch / 2 >= iy && ch / 2 - tex.getHeight() <= iy) this.cy = iy;

            repaint();
        }
    }

    /**
     * A texture that fits is centred, e.g. width 400 at zoom 200 gives cw 200, so a 64-wide
     * texture gets cx = 68. A larger texture is clamped so that no gap shows at either edge.
     */
    void setZoom(int level) {
        zoomi = level;
        zoom = zooms[level];

        // Before any image is set, only the level is recorded.
        if (tex == null) return;

        int cw = (int)bnd.w * 100 / zoom;
        int ch = (int)bnd.h * 100 / zoom;
        if (tex.getWidth() <= cw) cx = (cw - tex.getWidth()) / 2;
        else
            cx = KMath.clamp(cx, -tex.getWidth() + cw, 0);
        if (tex.getHeight() <= ch) cy = (ch - tex.getHeight()) / 2;
        else
            cy = KMath.clamp(cy, -tex.getHeight() + ch, 0);

        repaint();
    }

    /**
     * Screen to image column, e.g. zoom 200 and cx 10 map x 50 to 15.
     */
    int getX(int x) {
        return (x * 100 / zoom) - cx;
    }

    /**
     * Screen to image row with the vertical axis flipped, e.g. height 64, cy 0, zoom 200 map y 50
     * to 63 - 25 = 38.
     */
    int getY(int y) {
        return (tex.getHeight() - 1) - ((y * 100 / zoom) - cy);
    }

    /**
     * Image to screen, the inverse of getX without the flip.
     */
    int getCX(int x) {
        return (x + cx) * zoom / 100;
    }

    int getCY(int y) {
        return (y + cy) * zoom / 100;
    }

    /**
     * Starts a stroke: base freezes the current pixels, so drawImage can redraw from it each time
     * the tool moves, and the overlay and dirty rectangle are emptied.
     */
    void preparePaint() {
        baseg.setComposite(AlphaComposite.Src);
        baseg.drawImage(img, 0, 0, null);

        overlayg.setComposite(AlphaComposite.Clear);
        overlayg.fillRect(0, 0, overlay.getWidth(), overlay.getHeight());
        overlayg.setComposite(AlphaComposite.SrcOver);

        dirtx1 = overlay.getWidth();
        dirty1 = overlay.getHeight();
        dirty2 = dirtx2 = 0;
    }

    /**
     * Widens the dirty rectangle around (x, y) by the pen width plus one, e.g. pen index 2 (3 px)
     * at (10, 10) adds 6..14, clamped to the image.
     */
    void addDirty(int x, int y) {
        dirtx1 = Math.min(dirtx1, x - ps[pensize] - 1);
        dirty1 = Math.min(dirty1, y - ps[pensize] - 1);
        dirtx2 = Math.max(dirtx2, x + ps[pensize] + 1);
        dirty2 = Math.max(dirty2, y + ps[pensize] + 1);

        dirtx1 = KMath.clamp(dirtx1, 0, overlay.getWidth());
        dirty1 = KMath.clamp(dirty1, 0, overlay.getHeight());
        dirtx2 = KMath.clamp(dirtx2, 0, overlay.getWidth());
        dirty2 = KMath.clamp(dirty2, 0, overlay.getHeight());
    }

    /**
     * Rebuilds img from base, so repeated calls during one stroke do not pile up overlay opacity.
     * It then blends the dirty part of the overlay, by colour-paint or by normal alpha, stamps the
     * floating clip and uploads.
     */
    void drawImage() {
        imgg.setComposite(AlphaComposite.Src);
        imgg.drawImage(base, 0, 0, null);

        if (dirtx1 < dirtx2 && dirty1 < dirty2) {
            if (cpaint)
                uvdraw(img, overlay);
            else {
                // The pen colour's alpha becomes the opacity of the whole overlay, so overlapping
                // segments of one stroke do not darken.
                imgg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (color >>> 24) / 255f));
                imgg.drawImage(overlay, dirtx1, dirty1, dirtx2, dirty2, dirtx1, dirty1, dirtx2, dirty2, null);

                if (mirror) {
                    int hw = img.getWidth() / 2;
                    // Destination x corners are reflected about the centre (2*hw - x), and since
                    // dx1 > dx2 drawImage flips the copy, e.g. width 64 and dirty x 10..20 is
                    // written at 54..44.
                    imgg.drawImage(overlay, hw - dirtx1 + hw, dirty1, hw - dirtx2 + hw, dirty2, dirtx1, dirty1, dirtx2, dirty2, null);
                }
            }
        }

        if (clip != null)
            imgg.drawImage(clip, selx, sely, null);

        updateTexture(img);
        isoriginal = false;
    }

    /**
     * Repaints only the dirty rectangle of dst, keeping each pixel's luminance and taking its
     * chroma from src. The result is blended by src's alpha and written back as opaque.
     */
    private void uvdraw(BufferedImage dst, BufferedImage src) {
        int[] spix1 = ((DataBufferInt)dst.getRaster().getDataBuffer()).getData();
        int[] spix2 = ((DataBufferInt)src.getRaster().getDataBuffer()).getData();
        int[] dpix = ((DataBufferInt)dst.getRaster().getDataBuffer()).getData();
        int w = src.getWidth();
        int over = 0;
        for (int py = dirty1; py < dirty2; py++) {
            int i = py * w + dirtx1;
            for (int px = dirtx1; px < dirtx2; px++) {
                int s1 = spix1[i];
                int s2 = spix2[i];

                // Channels of the existing image pixel, which keep their luminance.
                float r = (s1 >>> 16) & 0xFF;
                float g = (s1 >>> 8) & 0xFF;
                float b = (s1 >>> 0) & 0xFF;

                // luminance from the image, chroma from the overlay
                float y = 0.299f * r + 0.587f * g + 0.114f * b;
                // u and v come from the overlay's colour and use the same weights as y.
                float u = -0.169f * ((s2 >>> 16) & 0xFF) - 0.331f * ((s2 >>> 8) & 0xFF) + 0.5f * (s2 & 0xFF);
                float v = 0.5f * ((s2 >>> 16) & 0xFF) - 0.419f * ((s2 >>> 8) & 0xFF) - 0.081f * (s2 & 0xFF);

                u -= 0.5f;
                v -= 0.5f;

                // YUV to RGB
                float sr = 1 * y + 1.402f * v;
                float sg = 1 * y - 0.344f * u - 0.714f * v;
                float sb = 1 * y + 1.772f * u;

                // push out-of-range channels into the others, at most 100 rounds
                int c = 0;
                // When a channel leaves 0..255, the excess is clamped off and half of it is shared
                // between the other two, scaled by the luminance weights, so brightness is roughly
                // kept. The loop stops after at most 100 rounds.
                while (sr > 255 || sg > 255 || sb > 255 ||
                        sr < 0 || sg < 0 || sb < 0) {
                    if (++c >= 100) break;

                    float dr = 0;
                    if (sr > 255) {
                        dr = sr - 255;
                        sr = 255;
                    }
                    if (sr < 0) {
                        dr = sr;
                        sr = 0;
                    }
                    if (dr != 0) {
                        dr *= 0.299f;
                        sg += dr / 0.587f / 2;
                        sb += dr / 0.114f / 2;
                    }

                    float dg = 0;
                    if (sg > 255) {
                        dg = sg - 255;
                        sg = 255;
                    }
                    if (sg < 0) {
                        dg = sg;
                        sg = 0;
                    }
                    if (dg != 0) {
                        dg *= 0.587f;
                        sr += dg / 0.299f / 2;
                        sb += dg / 0.114f / 2;
                    }

                    float db = 0;
                    if (sb > 255) {
                        db = sb - 255;
                        sb = 255;
                    }
                    if (sb < 0) {
                        db = sb;
                        sb = 0;
                    }
                    if (db != 0) {
                        db *= 0.114f;
                        sr += db / 0.299f / 2;
                        sg += db / 0.587f / 2;
                    }
                }
                if (c > 0) over++;

                // Overlay alpha 0 leaves the pixel as it was; 255 takes the recoloured value
                // fully.
                float a = (s2 >>> 24) / 255f;
                dpix[i] = 0xff000000 | (clip(r + (sr - r) * a) << 16 & 0xff0000) |
                        (clip(g + (sg - g) * a) << 8 & 0xff00)  |
                        (clip(b + (sb - b) * a) & 0xff)  ;
                i++;
            }
        }
    }

    /**
     * Clamps to 0..255 and truncates toward zero.
     */
    private static final int clip(float c) {
        return (int)(c < 0 ? 0 : (c > 255 ? 255 : c));
    }

    /**
     * The overlay context tools draw strokes into; it uses the pen colour, stroke and hints set
     * below.
     */
    Graphics2D getGraphics() {
        return overlayg;
    }

    /**
     * Clears only the dirty area, then marks it empty again.
     */
    void clearOverlay() {
        overlayg.setComposite(AlphaComposite.Clear);
        overlayg.fillRect(dirtx1, dirty1, dirtx2 - dirtx1, dirty2 - dirty1);
        overlayg.setComposite(AlphaComposite.SrcOver);

        dirtx1 = overlay.getWidth();
        dirty1 = overlay.getHeight();
        dirty2 = dirtx2 = 0;
    }

    /**
     * ARGB of an edited image pixel; coordinates must lie inside the image.
     */
    public int colorAt(int x, int y) {
        return img.getRGB(x, y);
    }

    /**
     * Stroke widths in pixels for pen indices 0..4; addDirty also uses them as the margin.
     */
    static int[] ps = {1, 2, 3, 4, 6};

    void setPenSize(int p) {
        pensize = p;
        // Cap 2 and join 1 are BasicStroke's square cap and round join.
        BasicStroke s = new BasicStroke(ps[p], 2, 1);
        overlayg.setStroke(s);
    }

    void setColor(int c) {
        color = c;
        // May run before setImage, when there is no overlay yet; setImage applies color later.
        if (overlayg != null)
            overlayg.setColor(new Color(c));
    }

    void setSmooth(boolean b) {
        aa = b;
        if (b){
            RenderingHints h = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            h.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            overlayg.addRenderingHints(h);
        }
        else {
            RenderingHints h = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            overlayg.addRenderingHints(h);
        }
    }

    void setColorPaint(boolean b) {
        cpaint = b;
    }

    void setMirror(boolean b) {
        mirror = b;
    }

    void setDrawUV(boolean b) {
        drawuv = b;
        repaint();
    }

    void setDrawGrid(boolean b) {
        drawgrid = b;
        repaint();
    }

    /**
     * Scanline flood fill that turns the 4-connected area exactly matching the seed's ARGB into
     * color. It returns false for an out-of-range seed or when the seed already has that colour,
     * which also keeps the loop from revisiting painted pixels endlessly.
     */
    public final boolean fill(int x, int y) {
      int w = img.getWidth();
      int h = img.getHeight();
      if (x < 0 || x >= w || y < 0 || y >= h) return false;
      int c = color;

      int col = img.getRGB(x, y);
      if (c == col) return false;

      // ring buffer of scanline seeds
      int[] bufx = new int[h];
      // Ring buffer sized to the image height; i reads, end writes, and the fill ends when they
      // meet.
      int[] bufy = new int[h];

      int i = 0;
      int end = 1;
      bufx[i] = x;
      bufy[i] = y;

      do {
        int lx = bufx[i];
        int rx = lx;
        int uy = bufy[i];
        int dy = uy;

        if (++i == h) {
          i = 0;
        }

        // A seed already painted by an earlier run is skipped.
        if (img.getRGB(lx, uy) != c) {
            // Extends right and then left over pixels matching the original colour, and paints the
            // whole run.
            while (rx < w - 1 && img.getRGB(rx + 1, uy) == col) {
              ++rx;
            }

            while (lx > 0 && img.getRGB(lx - 1, uy) == col) {
              --lx;
            }

            for(int l = lx; l <= rx; ++l) {
              img.setRGB(l, uy, c);
            }

            // Adds seeds from the row above and the row below that touch the run just painted.
            if (--uy >= 0) {
              end = scanline(lx, rx, uy, col, bufx, bufy, end);
            }

            if (++dy < h) {
              end = scanline(lx, rx, dy, col, bufx, bufy, end);
            }
        }
      }
      while(i != end);

      updateTexture(img);
      isoriginal = false;
      cnt.repaint();

      return true;
    }

    /**
     * Scans columns lx..rx of row y and adds one seed per run matching col, at the run's rightmost
     * pixel, returning the advanced end index.
     */
    final int scanline(int lx, int rx, int y, int col, int[] bufx, int[] bufy, int end) {
      while (lx <= rx) {
        while (lx < rx && img.getRGB(lx, y) != col) {
          ++lx;
        }

        // Reached rx without a match, so this row has no further runs.
        if (img.getRGB(lx, y) != col) {
          return end;
        }

        while (lx <= rx && img.getRGB(lx, y) == col) {
          ++lx;
        }

        bufx[end] = lx - 1;
        bufy[end] = y;
        end++;

        // Wraps like the read index in fill.
        if (end >= img.getHeight()) {
          end = 0;
        }
      }

      return end;
    }

    /**
     * Both edges are inclusive, so a width of 10 accepts 11 columns.
     */
    boolean insideRange(int x, int y) {
        if (x >= selx && x <= selx + selw &&
                y >= sely && y <= sely + selh)
            return true;
        return false;
    }

    /**
     * Normalises two corners into an origin and a non-negative size.
     */
    void setRange(int x0, int y0, int x1, int y1) {
        selx = Math.min(x0, x1);
        selw = Math.abs(x0 - x1);
        sely = Math.min(y0, y1);
        selh = Math.abs(y0 - y1);
    }

    /**
     * Copies the selected pixels into a floating clip that drawImage stamps at selx, sely; the
     * source pixels stay in img. Does nothing for an empty selection.
     */
    void clipRange() {
        if (selw > 0 && selh > 0) {
            work = new BufferedImage(selw, selh, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D)work.getGraphics();
            g.setComposite(AlphaComposite.Src);
            // Drawing at the negative origin puts the selection's top-left at 0,0 of work.
            g.drawImage(img, -selx, -sely, null);
            g.dispose();

            clip = work;
            preparePaint();
        }
    }

    /**
     * A clip already floating takes precedence over src; the selection size becomes that of the
     * clip.
     */
    void pasteClip(BufferedImage src) {
        if (clip != null) src = clip;
        selw = src.getWidth();
        selh = src.getHeight();
        clip = src;
        preparePaint();
    }

    /**
     * direction true mirrors the clip left to right, false top to bottom; the result replaces
     * clip.
     */
    void pasteClipReverse(BufferedImage src, boolean direction) {
        if (clip != null) src = clip;
        BufferedImage ri = new BufferedImage(selw, selh, BufferedImage.TYPE_INT_ARGB);
        for (int n = 0; n < src.getHeight(); n++)
            for (int m = 0; m < src.getWidth(); m++)
                if (direction)
                    ri.setRGB(m, n, src.getRGB(src.getWidth() - m - 1, n));
                else
                    ri.setRGB(m, n, src.getRGB(m, src.getHeight() - n - 1));
        src = ri;

        selw = src.getWidth();
        selh = src.getHeight();
        clip = src;
    }

    /**
     * Later drawImage calls stop stamping the clip.
     */
    void removeClip() {
        clip = null;
    }

    /**
     * Empties the active history; a push should follow so that the cursor has an entry.
     */
    void resetUndoBuffer() {
        undobuf[bufid].clear();
        undocurs[bufid] = 0;
    }

    /**
     * Adds a snapshot of the pixels and selection after the cursor. Pushing after an undo discards
     * the redo entries, and a full list drops its oldest entry first.
     */
    void pushUndoBuffer() {
        if (undocurs[bufid] >= UNDO_NUM) {
            undocurs[bufid]--;
            undobuf[bufid].remove(0);
        }

        while (undocurs[bufid] + 1 < undobuf[bufid].size())
            undobuf[bufid].remove(undocurs[bufid] + 1); // trash redos

        // Copies the int pixel array into a new image, so later edits do not change the snapshot.
        BufferedImage snap = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
        System.arraycopy(((DataBufferInt)img.getRaster().getDataBuffer()).getData(), 0,
                ((DataBufferInt)snap.getRaster().getDataBuffer()).getData(), 0, img.getWidth() * img.getHeight());

        UndoData ud = new UndoData();
        ud.image = snap;
        ud.isoriginal = isoriginal;
        ud.selx = selx;
        ud.sely = sely;
        ud.selw = selw;
        ud.selh = selh;
        undobuf[bufid].add(ud);

        // The cursor always lands on the new last entry.
        undocurs[bufid] = undobuf[bufid].size() - 1;
        editor.toolpanel.updateEnables();
        if(editor.edit != null) editor.edit.checkCount();
    }

    /**
     * Steps the cursor back and restores that entry; entry 0 is the oldest state, so nothing
     * happens there. The tool panel refreshes either way.
     */
    void processUndo() {
        if (undocurs[bufid] <= 0) {
            editor.toolpanel.updateEnables();
            return;
        }

        UndoData ud = (UndoData)undobuf[bufid].get(--undocurs[bufid]);
        _setUndoData(ud);
        editor.toolpanel.updateEnables();
    }

    /**
     * Steps forward only while entries exist past the cursor.
     */
    void processRedo() {
        if (undocurs[bufid] + 1 >= undobuf[bufid].size()) {
            editor.toolpanel.updateEnables();
            return;
        }

        UndoData ud = (UndoData)undobuf[bufid].get(++undocurs[bufid]);
        _setUndoData(ud);
        editor.toolpanel.updateEnables();
    }

    /**
     * Restores pixels with Src, so transparent areas in the snapshot replace rather than blend,
     * then restores the selection and uploads.
     */
    private void _setUndoData(UndoData ud) {
        imgg.setComposite(AlphaComposite.Src);
        imgg.drawImage(ud.image, 0, 0, null);
        isoriginal = ud.isoriginal;

        selx = ud.selx;
        sely = ud.sely;
        selw = ud.selw;
        selh = ud.selh;

        updateTexture(img);
    }

    /**
     * One undo entry: a pixel copy plus the original flag and selection rectangle at push time.
     */
    static class UndoData {
        BufferedImage image;
        boolean isoriginal;
        int selx, sely, selw, selh;
    }
}
