/*
 * Draws a clickable button from layered, tinted textures whose colours and press offset come from
 * key-frame parameters. createMotion turns one colorTable row into a Motion whose keys set
 * PARAM_COLOR1–3, PARAM_ICONCOLOR and PARAM_DOWN at frames 0–4. Applying a key calls setParam,
 * which copies each value into the colour fields or down and repaints; paint then reads those
 * fields. The KWTMethod codes registered in the constructor jump between those frames.
 * setColorType swaps the motion for another row. The 502 mouse event posts an action only when its
 * point lies inside the button.
 */
package ga2.laf.amped2;

import java.util.Hashtable;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KeyFrameEventContainer;
import raldelin.kwt.Motion;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.MouseEvent;

public class AmpedButton extends KeyFrameEventContainer {

    /**
     * Three schemes of 16 entries, read four at a time (colour1, colour2, colour3, icon colour):
     * entries 0–3 for frame 0, 4–7 for frames 1 and 3, 8–11 for frame 4, and 12–15 for frame 2.
     */
    static final int colorTable[][] = {
        {
            0x000000FF,
            0xFF9933FF,
            0xFF3300FF,
            0xFFFFFFFF,
            0x000000FF,
            0xFF9933FF,
            0xFF9933FF,
            0xFFFFFFFF,
            0x000000FF,
            0xFF3300FF,
            0xFF3300FF,
            0xFFFFFFFF,
            0x0,
            0x999999FF,
            0x666666FF,
            0xCCCCCCFF
        },
        {
            0x000000FF,
            0x99CC00FF,
            0x339900FF,
            0xFFFFFFFF,
            0x000000FF,
            0x99CC00FF,
            0x99CC00FF,
            0xFFFFFFFF,
            0x000000FF,
            0x339900FF,
            0x339900FF,
            0xFFFFFFFF,
            0x0,
            0x999999FF,
            0x666666FF,
            0xCCCCCCFF
        },
        {
            0x000000FF,
            0x66CCFFFF,
            0x3366CCFF,
            0xFFFFFFFF,
            0x000000FF,
            0x66CCFFFF,
            0x66CCFFFF,
            0xFFFFFFFF,
            0x000000FF,
            0x3366CCFF,
            0x3366CCFF,
            0xFFFFFFFF,
            0x0,
            0x999999FF,
            0x666666FF,
            0xCCCCCCFF
        },};

    public static final int FRAME_DEFAULT = 0;
    public static final int FRAME_HILIGHT = 1;
    public static final int FRAME_DISABLED = 2;
    public static final int FRAME_MOUSEIN = 3;
    public static final int FRAME_BUTTON_DOWN = 4;
    public static final int PARAM_COLORTYPE = 50;
    public static final int PARAM_ICON = 51;
    public static final int PARAM_SHADOW = 52;
    public static final int PARAM_COLOR1 = 1001;
    public static final int PARAM_COLOR2 = 1002;
    public static final int PARAM_COLOR3 = 1003;
    public static final int PARAM_ICONCOLOR = 1004;
    public static final int PARAM_DOWN = 1005;

    static final ParamDesc colortypedesc = new ParamDesc("COLORTYPE", PARAM_COLORTYPE, 4, true, true);
    static final ParamDesc icondesc = new ParamDesc("ICON", PARAM_ICON, 2, true, true);
    static final ParamDesc shadowdesc = new ParamDesc("SHADOW", PARAM_SHADOW, 3, true, true);
    int colortype = 0;
    boolean shadow = true;

    //コンストラクタ。
    public AmpedButton() {
        //Method定義
        setMethod(FRAME_DEFAULT, new KWTMethod().skipTo(0));
        setMethod(FRAME_DISABLED, new KWTMethod().skipTo(2));

        setMethod(FRAME_HILIGHT, new KWTMethod().skipTo(0));
        // Method code 5 shows frame 3. Method code 3 shows frame 4, the only frame whose key sets
        // down to 1.
        setMethod(5, new KWTMethod().skipTo(3));
        setMethod(3, new KWTMethod().skipTo(4));
        {
            // Registers a method named "blink" that runs play(0, 4, 20, 3, true) and then returns
            // to frame 0.
            KWTMethod blinkmethod = new KWTMethod()
                    .play(0, 4, 20, 3, true)
                    .skipTo(0);
            Hashtable<String, KWTMethod> methods = new Hashtable<String, KWTMethod>();
            methods.put("blink", blinkmethod);
            setMethods(methods);
        }
        //Motion定義
        addMotion(createMotion(colorTable[0]), this);
        // Applies frame 0 so the fields start with scheme 0's colours.
        skipFrameTo(0);
        faceTex = KWTManager.getLibrary().getImage("c12");
        // midTex and innerTex use the same image; they differ only by the colour (color2 or
        // color3) set before drawing.
        midTex = KWTManager.getLibrary().getImage("c08");
        innerTex = KWTManager.getLibrary().getImage("c08");
        cornerTex = KWTManager.getLibrary().getImage("c16");
        shadowTex = KWTManager.getLibrary().getImage("shadow_round");
        icon = new ImageFigure();
        setCursor(KWTManager.getLibrary().getCursor("finger"));
    }


    public void setColorType(int sp) {
        colortype = sp;
        removeMotion(this);
        // Indexes past the last scheme fall back to the last one: 5 selects row 2.
        addMotion(createMotion(colorTable[Math.min(sp, colorTable.length - 1)]), this);
        // Moves to frame 10000 and then back to 0, so frame 0 of the newly added motion is entered
        // afresh and its colours reach setParam.
        setFrame(10000, true);
        setFrame(0, true);
        repaint();
    }

    public void setShadow(boolean b) {
        shadow = b;
        repaint();
    }

    public void setIcon(String name) {
        icon.setImageName(name);
    }

    Texture faceTex, midTex, innerTex, cornerTex, shadowTex;
    KWTColor color1 = new KWTColor(0xffffffff);
    KWTColor color2 = new KWTColor(0xffffffff);
    KWTColor color3 = new KWTColor(0xffffffff);
    KWTColor iconColor = new KWTColor(0xffffffff);
    float down = 0.0f;

    @Override
    public void paint(KWTGraphics kgl) {

        // 3042 = GL_BLEND
        kgl.kglSetEnable(3042, true);
        // The shadow grows by 5 pixels minus down, so a pressed button casts a smaller shadow.
        if (shadow) {
            kgl.kglSetBlend(3);

            kgl.kglColor1ui(0xffffffff);
            shadowTex.draw(0, 0, bnd.w + 5 - down, bnd.h + 5 - down, kgl);
        }
        kgl.kglSetBlend(1);
        kgl.setColor(color1);
        faceTex.draw(0, 0, bnd.w, bnd.h, kgl);
        kgl.setColor(color2);
        // Each inner layer is inset by 4 pixels per side and shifted down by down; it is skipped
        // if too small. A 20×20 button with down 1 draws mid at (4,5) size 12×11 and inner at
        // (8,9) size 4×3.
        if (bnd.w > 8 && bnd.h - down > 8) {
            midTex.draw(4, 4 + down, bnd.w - 8, bnd.h - 8 - down, kgl);
        }
        kgl.setColor(color3);
        if (bnd.w > 16 && bnd.h - down > 16) {
            innerTex.draw(8, 8 + down, bnd.w - 16, bnd.h - 16 - down, kgl);
        }
        kgl.setColor(color2);
        if (bnd.w > 8 && bnd.h - down > 8) {
            cornerTex.draw(6, 6, 10, 10, 6, 6, 10, 10, kgl);
        }
        //icon
        final Texture icont = icon.getTexture();
        if (icont != null) {
            final int iw = icont.getRectWidth(), ih = icont.getRectHeight();
            kgl.setColor(iconColor);
            // The icon is centred, then shifted down with the press.
            icont.draw((int) (((bnd.w) - iw) * 0.5f),
                    (int) (((bnd.h) - ih) * 0.5f) + down, kgl);
        }
        // Blending is switched off before super.paint.
        kgl.kglSetEnable(3042, false);
        super.paint(kgl);
    }

    static Motion createMotion(int[] colortable) {
        int i = 0;
        Motion result = new Motion();
        Stroke dmy = new Stroke(CosmicStyle.border, 1);
        Vector2D vec = new Vector2D(0, 0);
        result.setFrame(0);
        result.setTween(false);
        // The i++ walk reads entries 0–11 in order for frames 0, 3 and 4; frames 2 and 1 use fixed
        // indices.
        result.setParam(PARAM_COLOR1, new KWTColor(colortable[i++]));
        result.setParam(PARAM_COLOR2, new KWTColor(colortable[i++]));
        result.setParam(PARAM_COLOR3, new KWTColor(colortable[i++]));
        result.setParam(PARAM_ICONCOLOR, new KWTColor(colortable[i++]));
        result.setParam(PARAM_DOWN, new float[]{0});
        result.setFrame(3);
        result.setTween(false);
        result.setParam(PARAM_COLOR1, new KWTColor(colortable[i++]));
        result.setParam(PARAM_COLOR2, new KWTColor(colortable[i++]));
        result.setParam(PARAM_COLOR3, new KWTColor(colortable[i++]));
        result.setParam(PARAM_ICONCOLOR, new KWTColor(colortable[i++]));
        result.setFrame(4);
        result.setParam(PARAM_COLOR1, new KWTColor(colortable[i++]));
        result.setParam(PARAM_COLOR2, new KWTColor(colortable[i++]));
        result.setParam(PARAM_COLOR3, new KWTColor(colortable[i++]));
        result.setParam(PARAM_ICONCOLOR, new KWTColor(colortable[i++]));
        result.setParam(PARAM_DOWN, new float[]{1.0f});
        result.setFrame(2);
        result.setTween(false);
        result.setParam(PARAM_COLOR1, new KWTColor(colortable[12]));
        result.setParam(PARAM_COLOR2, new KWTColor(colortable[13]));
        result.setParam(PARAM_COLOR3, new KWTColor(colortable[14]));
        result.setParam(PARAM_ICONCOLOR, new KWTColor(colortable[15]));
        result.setFrame(1);
        result.setTween(false);
        result.setParam(PARAM_COLOR1, new KWTColor(colortable[4]));
        result.setParam(PARAM_COLOR2, new KWTColor(colortable[5]));
        result.setParam(PARAM_COLOR3, new KWTColor(colortable[6]));
        result.setParam(PARAM_ICONCOLOR, new KWTColor(colortable[7]));
        return result;
    }

    @Override
    public int getParamDescList(ParamDesc[] buf) {
        // Appends three descriptors after those written by super and returns the new count; buf
        // needs room for all of them.
        int i = super.getParamDescList(buf);
        buf[i++] = colortypedesc;
        buf[i++] = icondesc;
        buf[i++] = shadowdesc;
        return i;
    }

    @Override
    public Object getParam(int code) {
        switch (code) {
            case PARAM_COLORTYPE:
                // Values are wrapped in one-element arrays, the same shapes setParam casts back
                // from.
                return new int[]{colortype};
            case PARAM_ICON:
                return icon.getImageName();
            case PARAM_SHADOW:
                return new boolean[]{shadow};
        }
        return super.getParam(code);
    }

    @Override
    public void setParam(int code, Object param) {
        switch (code) {
            case PARAM_COLORTYPE:
                // Goes through setColorType, so the motion is rebuilt, not just the field.
                setColorType(((int[]) param)[0]);
                break;
            case PARAM_ICON:
                icon.setImageName((String) param);
                break;
            case PARAM_SHADOW:
                shadow = ((boolean[]) param)[0];
                break;
            case PARAM_COLOR1:
                // Copies into the existing KWTColor objects that paint reads.
                color1.set((KWTColor) param);
                break;
            case PARAM_COLOR2:
                color2.set((KWTColor) param);
                break;
            case PARAM_COLOR3:
                color3.set((KWTColor) param);
                break;
            case PARAM_ICONCOLOR:
                iconColor.set((KWTColor) param);
                break;
            case PARAM_DOWN:
                down = ((float[]) param)[0];
                break;
            default:
                super.setParam(code, param);
        }
        // Repaints after every code, including those handled by super.
        repaint();
    }
    //icon
    ImageFigure icon;
    private String actioncmd;

    @Override
    protected boolean processMouseEvent(MouseEvent e) {
        switch (e.getID()) {
            case 501:
                e.consume();
                break;
            case 502:
                // The action is posted only when the 502 event falls inside the button.
                if (contains(e.getX(), e.getY())) {
                    postActionEvent(actioncmd, e.getModifiers());
                }
                e.consume();
                break;
        }
        return super.processMouseEvent(e);
    }

    @Override
    public boolean isControllerTarget() {
        if (isEnabled() && isVisible()) {
            return true;
        }
        return false;
    }
}
