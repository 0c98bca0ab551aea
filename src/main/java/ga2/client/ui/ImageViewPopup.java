/*
 * Popup that shows an image centred on the screen, optionally cropped to a UV rectangle and
 * scaled, with a translucent backdrop when built from a GLImage. setScale places the popup around
 * the screen centre plus an offset, and setOffset and mouse presses with modifier bit 0x40 both go
 * through it. checkEnd closes the popup on event 16385, or on event 501 carrying modifier bit
 * 0x80. viewFurniture picks a furniture image: custom pictures for functions 1 to 6 at 4x, falling
 * back to the model texture, or the model's first texture cropped to its UV bounds for function
 * 100.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.MyRoomData;
import ga2.data.MyRoomFurniture;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.ItemViewModel;

import raldelin.data.ModelData;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.KGLModel;
import raldelin.gfx.StaticModel;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.InputEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class ImageViewPopup extends AmpedPopupWindow {

    ImageFigure image;
    /**
     * Image size after cropping and the constructor scale; setScale multiplies these again.
     */
    float imgw, imgh;
    Vector2D dimsize;
    Fill backfill;
    float scale;
    /**
     * Screen centre, truncated to whole pixels; the popup is always centred on this plus offset.
     */
    Vector2D pos;
    Vector2D offset;

    public ImageViewPopup(ImageFigure img) {
        // An ImageFigure popup gets no crop, scale 1 and no backdrop.
        setup(img, null, 1, null);
    }

    public ImageViewPopup(GLImage img) {
        this(img, null, 1);
    }

    public ImageViewPopup(GLImage img, Rect2D uv, float scale) {
        Texture tex = new GLImageTexture(img);
        // The wrapping texture is registered with GLRegistry before the figure that draws it is
        // created.
        GLRegistry.register(tex);
        setup(new ImageFigure(tex), uv, scale,
                new Fill(0.1f, 0.1f, 0.15f, 0.8f));
    }

    private void setup(ImageFigure img, Rect2D uv, float scale, Fill back) {
        image = img;
        addFigure(img);

        Rect2D r = img.getSubBounds(new Rect2D());
        if (uv != null) {
            // UV values are fractions of the current sub-bounds, truncated to ints, e.g. 256x128
            // with uv (0.5, 0, 0.5, 1) gives (128, 0, 128, 128).
            r.set((int) (r.w * uv.x), (int) (r.h * uv.y),
                    (int) (r.w * uv.w), (int) (r.h * uv.h));
            img.setSubBounds(r);
        }
        imgw = r.w * scale;
        imgh = r.h * scale;

        dimsize = LookAndFeel.getLAF().getSizeDimension();
        pos = new Vector2D((int) (dimsize.x * 0.5f), (int) (dimsize.y * 0.5f));
        offset = new Vector2D();

        backfill = back;

        // Sets the initial rectangle; the zoom toggle later switches between 1 and 2.
        setScale(1);

        addMouseListener(this);
        addActionListener(this);
    }

    @Override
    public void paint(KWTGraphics g) {
        if (backfill != null) {
            // 3042 = GL_BLEND
            g.kglSetEnable(3042, true);
            g.kglSetBlend(1);
            g.setFill(backfill);
            // The backdrop is the screen size plus 250 in each direction, offset by minus the
            // popup position p.
            float pad = 250;
            g.fillRect(-p.x + (bnd.w - pad) * 0.5f,
                    -p.y + (bnd.h - pad) * 0.5f,
                    dimsize.x + pad, dimsize.y + pad, 0);
            // Blending is switched off again before the image and children are painted.
            g.kglSetEnable(3042, false);
        }
        super.paint(g);
    }

    public void setOffset(int x, int y) {
        offset.set(x, y);
        // Reapplies the current scale so the rectangle moves to the new offset without resizing.
        setScale(scale);
    }

    public void setScale(float s) {
        scale = s;
        float w = imgw * s;
        float h = imgh * s;
        float px = w * 0.5f;
        float py = h * 0.5f;
        // E.g. imgw 200, imgh 100, s 2 and pos (400, 300) with no offset give rect (200, 200, 400,
        // 200), with the half sizes (200, 100) as the last two arguments.
        setRect((int) (pos.x - px + offset.x),
                (int) (pos.y - py + offset.y), (int) w, (int) h, (int) px, (int) py);
    }

    public void updateLayout() {
        // The image is stretched to the popup bounds on every layout, so scale changes resize it.
        image.setRect(0, 0, bnd.w, bnd.h);
        super.updateLayout();
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("close".equals(cmd)) {
            e.consume();
            end();
        }
    }

    public void mouseEntered(MouseEvent e) {
        setCursor(KWTManager.getLibrary().getCursor("finger"));
    }

    public void mouseExited(MouseEvent e) {
        setCursor(null);
    }

    public void mousePressed(MouseEvent e) {
        if ((e.getModifiers() & 0x40) != 0) {
            // Any scale other than 1 returns to 1, so repeated presses toggle between 1 and 2.
            setScale(scale != 1 ? 1 : 2);
        }
    }

    protected boolean checkEnd(Event e) {
        switch (e.getID()) {
            // Event 501 ends the popup only when modifier bit 0x80 is set.
            case 501:
                if ((((InputEvent) e).getModifiers() & 0x80) != 0) {
                    return true;
                }
                return false;
            case 16385:
                return true;
            default:
                return false;
        }
    }

    public void show2(KWTManager m) {
        // Motion runs from the current cursor position to the centred position.
        setMotion(m.getCursorPos(new Vector2D()), new Vector2D(pos).add(offset));
        show(m);
    }

    public void show3(KWTManager m) {
        Vector2D v = new Vector2D(pos).add(offset);
        // Start and end are the same, so the popup appears in place.
        setMotion(v, v);
        show(m);
    }

    public static ImageViewPopup viewFurniture(MyRoomData data,
            ItemViewModel i, MyRoomFurniture f) {
        GLImage img = null;
        Rect2D r = null;
        // Function 100 keeps scale 1; functions 1 to 6 use 4.
        float scale = 1;

        // 画像選択
        switch (f.func) {
            // Any function value outside 1 to 6 and 100 leaves img null, so no popup is made.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // 画像が登録されているアイテム
                scale = 4;
                if (f.func == 1) {
                    // Functions 1 and 2 read UCC slots 1 and 2, and 3 to 6 read the picture stored
                    // under the furniture's ID; each is uncompressed into a GLImage.
                    img = (GLImage) RaldelinUtil.uncompress((byte[]) data.getUCC(1));
                } else if (f.func == 2) {
                    img = (GLImage) RaldelinUtil.uncompress((byte[]) data.getUCC(2));
                } else {
                    img = (GLImage) RaldelinUtil.uncompress((byte[]) data.getPicture(f.getID()));
                }

                if (img == null) {
                    // カスタム画像無しならばモデルのテクスチャ
                    KGLModel m = i.getScriptModel().getModel();
                    if (m instanceof StaticModel) {
                        // Fallback uses texture 1 of the first model data; a model that is not a
                        // StaticModel leaves img null, so null is returned.
                        Texture tex = ((StaticModel) m).getModelData(0).getTextures()[1];
                        img = tex.getGLImage();
                    }
                }
                break;
            case 100:
                KGLModel m = i.getScriptModel().getModel();
                if (m instanceof StaticModel) {
                    Texture tex = ((StaticModel) m).getModelData(0).getTextures()[0];
                    img = tex.getGLImage();

                    // UVを取得
                    ModelData.Point[] p = ((StaticModel) m).getModelData(0).pts;
                    // Minimums start at 1 and maximums at 0, so any UV in 0..1 replaces them; with
                    // no points the rect comes out as (1, 1, -1, -1).
                    float x0 = 1, y0 = 1;
                    float x1 = 0, y1 = 0;
                    for (int l = 0; l < p.length; l++) {
                        x0 = Math.min(p[l].u, x0);
                        y0 = Math.min(p[l].v, y0);
                        x1 = Math.max(p[l].u, x1);
                        y1 = Math.max(p[l].v, y1);
                    }

                    // V is flipped, e.g. u from 0.25 to 0.75 and v from 0.5 to 1.0 give (0.25, 0,
                    // 0.5, 0.5).
                    r = new Rect2D(x0, 1 - y1, x1 - x0, y1 - y0);
                }
                break;
        }

        // 画像があればポップアップを作成
        return img != null ? new ImageViewPopup(img, r, scale) : null;
    }
}
