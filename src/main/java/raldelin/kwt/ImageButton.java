/*
 * Button that fills and frames its bounds, centers its icon and text as one block, and can stretch
 * its image and drawing figures to the full button height or width. The constructor installs
 * default methods into numbered slots, and finishContainerData replaces a slot whenever the
 * matching named method ("default", "enter", "press", "blink", "disable", "enable") was defined.
 * The stretch flags arrive through setParam, which reruns updateLayout; that pass places icon and
 * text, then resizes each figure entry before repainting.
 */
package raldelin.kwt;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.basic.CosmicStyle;

public class ImageButton extends Button {
    static final int PARAM_FRAME_STROKE = 25; // StrokeSet
    static final int PARAM_FRAME_FILL   = 26; // Fill
    static final int PARAM_STRETCH_DIR  = 27; // boolean[2]
    private boolean vstretch=false;
    private boolean hstretch=false;
    
    private static final ParamDesc[] paramDescs = new ParamDesc[] {
            new ParamDesc("FRAME STROKE", PARAM_FRAME_STROKE, 20, true, true),                              
            new ParamDesc("FRAME FILL", PARAM_FRAME_FILL, 10, true, true),                              
            new ParamDesc("STRETCH DIR", PARAM_STRETCH_DIR, 19, true, true, new String[] {"VERTICAL", "HORIZONTAL"}), 
    };

    final Fill fill0=new Fill(0x2f, 0x30, 0x2d, 0xff);
    final StrokeSet strokeSet;
    
    public ImageButton() {
        this.setMethod(0, new KWTMethod().skipTo(0.0f));
        this.setMethod(5, new KWTMethod().skipTo(1.0f));
        this.setMethod(3, new KWTMethod().skipTo(2.0f));
        this.setMethod(2, new KWTMethod().skipTo(3.0f));
        strokeSet = new StrokeSet(new Stroke(CosmicStyle.border, 1.0f), new Stroke());
        strokeSet.o.type=0;
    }

    protected void finishContainerData() {
        KWTMethod m;
        if ((m=getMethod("default"))!=null) { setMethod(0, m); }

        if ((m=getMethod("enter"))!=null) { setMethod(5, m); }
        if ((m=getMethod("press"))!=null) { setMethod(3, m); }

        if ((m=getMethod("blink"))!=null) { setMethod(7, m); }
        if ((m=getMethod("disable"))!=null){ setMethod(2, m); }
        if ((m=getMethod("enable"))!=null) { setMethod(1, m); }
    }

    public int getParamDescList(ParamDesc[] buf) {
        // The three descriptors go after the ones from Button; buf must have room for all of them,
        // and the returned count is the next free index.
        int c = super.getParamDescList(buf);
        for(int i=0;i<paramDescs.length;i++) {
            buf[c++] = paramDescs[i];
        }
        return c;
    }

    public void setParam(int id, Object o) {
        switch(id){
        case PARAM_FRAME_STROKE:
            strokeSet.set((StrokeSet)o);
            break;
        case PARAM_FRAME_FILL:
            this.fill0.set((Fill)o);
            break;
        case PARAM_STRETCH_DIR:
            vstretch=((boolean[])o)[0];
            hstretch=((boolean[])o)[1];

            // Layout is rerun so new stretch flags take effect at once; stroke and fill only
            // matter at the next paint.
            this.updateLayout();

            break;
        default:
            super.setParam(id, o);
        }
    }
    public Object getParam(int id) {
        switch(id){
        case PARAM_FRAME_STROKE:
            // Returns the button's own objects, so a caller changing them changes the button's
            // look.
            return strokeSet;
        case PARAM_FRAME_FILL:
            return fill0;
        case PARAM_STRETCH_DIR:
            return new boolean[] { vstretch, hstretch };
        default:
            return super.getParam(id);
        }
    }

    public void updateLayout() {
        // With no icon nothing is laid out, so figure stretching is skipped as well.
        if (icon==null) { return; }

        Vector2D tvec = new Vector2D();
        this.textFigure.getTextBounds(tvec);
        Rect2D trect = new Rect2D();
        this.icon.getRect(trect);
        float cw=tvec.x + trect.w + this.getIconTextGap();

        // Centers icon, gap and text together, truncating to whole pixels. E.g. bounds 100x30,
        // text width 40, icon 20x16, gap 4: cw=64, icon at (18,7), text starts at x=42 and spans y
        // 1 to 29.
        float x=(int)((bnd.w-cw)*0.5f);
        float y=(int)((bnd.h-trect.h)*0.5f);

        this.icon.setRect(x, y, trect.w, trect.h);
        x += trect.w + this.getIconTextGap();
        this.setTextRect(x, 1, tvec.x, bnd.h-2);

        //모든 figure entry의 크기를 조정한다
        synchronized (KWTManager.PAINT_LOCK) {
            // Runs while holding KWTManager.PAINT_LOCK, so other code synchronizing on it cannot
            // interleave with this loop.
            int cnt=getEntryCount();
            for(int i=0;i<cnt; i++) {
                Container.Entry e = entryAt(i);
                if (e instanceof Container.FigureEntry) {
                    Figure f = (Figure)e.getContainerChild();
                    e.getName();
                    if (f!=null) {
                        resizeFigure(f);
                    }
                }
            }
        }

        this.repaint();
    }

    final Rect2D r2=new Rect2D();
    private void resizeFigure(Figure f) {
        boolean noresize=false;
        f.getRect(r2);
        int bx=(int)r2.x;
        int by=(int)r2.y;
        //resize기능은 ImageFigure, DrawingFigure에만 적용된다.
        String name = f.getEntry().getName();
        // A figure entry named "noresize" keeps its size and is centered instead of stretched.
        if (name != null && name.equals("noresize")) {
            noresize =true;
        }
        if (f instanceof DrawingFigure || f instanceof ImageFigure) {
            int bh=(int)r2.h;
            int bw=(int)r2.w;
            if (vstretch) {
                if (noresize) {
                    by=0; bh=(int)r2.h;
                } else {
                    by=0; bh=(int)bnd.h;
                }
            }
            if (hstretch) { 
                if (noresize) {
                    bx=0; bw=(int)r2.w;
                } else {
                    bx=0; bw=(int)bnd.w;
                }
            }
            
            if (noresize) {
                // Centering example: bounds 100x30, a 20x10 figure at (5,5), no stretch:
                // x=50-10=40, y=5+(15-5)=15; with vstretch by is 0, so y=10. bw/2 and bh/2 are
                // integer divisions, so odd sizes round down.
                f.setRect(bnd.w/2.0f - bw/2, by+(bnd.h/2.0f - bh/2), bw, bh);
            } else { 
                f.setRect(bx, by, bw, bh);
            }
        }
    }

    public void paint(KWTGraphics g) {
        // Background fill and frame come first, then Button's own painting, and the text last so
        // it sits on top.
        g.setFill(fill0);
        g.fillRect(0,0,bnd.w, bnd.h, 2);
        g.setStroke(strokeSet.i, strokeSet.o);
        g.drawRect(0,0,bnd.w, bnd.h, 2);
        super.paint(g);
        this.drawText(g);
    }
}
