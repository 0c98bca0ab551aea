package ga2.laf.amped2;

import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Vector2DPool;

public class PageSelect2 extends Container {
    private static final int W=348, H=26;

    private static final String[] pageLabels = new String[200];
    private static final String[] buttonLabels = {"\u0001", "\u0002", "\u0003", "\u0004"};

    private static final int[] PW;

    private static final int PX=56;

    static {
        PW = new int[11];
        PW[1] = 220;
        PW[2] = 110;
        PW[3] = 75;
        PW[4] = 53;
        PW[5] = 40;
        PW[6] = 30;
        PW[7] = 28;
        PW[8] = 26;
        PW[9] = 24;
        PW[10] = 22;

        for (int i = 0; i < pageLabels.length; i++) {
            pageLabels[i] = Integer.toString(i+1);
        }
    }

    int pw = PW[10];
    int pagenum = 30;
    int page0;
    int page;
    int wscale = 0;
    
    int selected = -1;

    Texture pageFrame = KWTManager.getLibrary().getImage("c08");
    Texture selectedT = KWTManager.getLibrary().getImage("btn_common_g");
    Texture black = KWTManager.getLibrary().getImage("btn_common_b");

    GLFont font = KWTManager.getLibrary().getFont("GA2small"); //$NON-NLS-1$
    GLFontLayout layout = new GLFontLayout();

    GLFontLayout layout100;

    public PageSelect2() {
        layout.advance = -2f;
        layout100 = new GLFontLayout();
        layout100.widthscale = 0.75f;
        layout100.advance = -2f;

        setCursor(KWTManager.getLibrary().getCursor("finger"));
    }
    
    public void setPageNum(int num)
    {
        pagenum = num;
        pw = PW[Math.min(10, num)];
        page0 = 0;
        page = 0;
        selected = -1;
        repaint();
    }
    public int getPageNum(){return pagenum;}
    public int getCurrentPage(){return page;}
    
    public void setCurrentPage(int p){setPage(p); page = p;}
    
    public boolean setPage(int p)
    {
        boolean repaint = false;
        if (p >= pagenum) {
            page = pagenum-1;
            repaint=true;
        }
        else {
            page = p;
        }
        if (pagenum > 10) {
            if (page - page0 < 3) {
                page0 = Math.max(0, page - 3);
            }
            else if (page - page0 > 6) {
                page0 = Math.min(pagenum-10, page - 6);
            }
        }
        return repaint;
    }

    public void paint(KWTGraphics g) {
        pw = PW[Math.min(10, pagenum)];
        pw+=2;

        // 3042 = GL_BLEND
        g.kglSetEnable(3042, true);
        g.kglSetBlend(1);
        g.kglColor1ui(0xffffffff);
        
        g.setFont(font, layout);

        int num = Math.min(10, pagenum);
        for (int i = 0; i < num; i++) {
            drawPage(PX + i * pw, i+page0, g);
        }

        g.setFont(font, layout);

        drawButton(2, -2, buttonLabels[0], g);
        drawButton(26 + wscale + 2, -3, buttonLabels[1], g);
        drawButton(298 + wscale + 2, -4, buttonLabels[2], g);
        drawButton(322 + wscale + 2, -5, buttonLabels[3], g);

        g.kglSetEnable(3042, false);

        super.paint(g);
    }

    void drawPage(int x, int idx, KWTGraphics g)
    {
        if (idx == 99) {
            g.setFont(font, layout100);
        }

        if (idx == page) {
            g.kglColor1ui(0xffcc00ff);
            pageFrame.draw(x, 1, pw, 24, g);
            g.kglColor1ui(0xffffffff);
            selectedT.draw(x + 1, 3, pw - 2, 20, g);
        }
        else if (idx == selected) {
            g.kglColor1ui(0xffcc00ff);
            pageFrame.draw(x, 1, pw, 24, g);
            g.kglColor1ui(0xffffffff);
            black.draw(x + 1, 2, pw - 2, 22, g);
            g.kglColor1ui(0xffffffff);
        }
        else {
            black.draw(x + 1, 2, pw - 2, 22, g);
            g.kglColor1ui(0xffffffff);
        }


        g.drawString(pageLabels[idx], x+(idx>=9?0:5), 16);
    }
    
    void drawButton(int x, int idx, String s, KWTGraphics g)
    {
        if (idx == selected) {
            g.kglColor1ui(0xffcc00ff);
            pageFrame.draw(x, 1, 24+wscale+2, 24, g);
            g.kglColor1ui(0xffffffff);
            selectedT.draw(x+2, 3, 20+wscale+2, 20, g);
            g.kglColor1ui(0xffffffff);
        }
        else {
            selectedT.draw(x+1, 2, 22+wscale+2, 22, g);
            g.kglColor1ui(0xffffffff);
        }
        

        g.drawString(s, x+5, 16);
    }

    public int getSelectedIndex(float x, float y)
    {
        if (y < 0 || y >= H)
            return -1;
        if (x < 0 || x >= W)
            return -1;
        
        int num = Math.min(10, pagenum);
        for (int i = 0; i < num; i++) {
            float px = PX + pw * i;
            if (x >= px && x < px+pw) {
                return i+page0;
            }
        }
        if (x >= 2 && x < 26) {
            return -2;
        }
        if (x >= 26 && x < 50) {
            return -3;
        }
        if (x >= 298 && x < 322) {
            return -4;
        }
        if (x >= 322 && x < 348) {
            return -5;
        }
        
        return -1;
    }
    
    protected boolean processMouseEvent(MouseEvent e)
    {
        switch (e.getID())
        {
        case 501:
            selected = getSelectedIndex(e.getX(), e.getY());
            if (selected != page) {
                int oldpage = page;
                switch (selected)
                {
                case -5:
                    page = pagenum-1;
                    break;
                case -4:
                    page = Math.min(page+1, pagenum-1);
                    break;
                case -3:
                    page = Math.max(0, page-1);
                    break;
                case -2:
                    page = 0;
                    break;
                case -1:
                    break;
                default:        
                    page = selected;
                    break;
                }
                if (oldpage != page) {
                    pageSelect(e.getModifiers());
                }
            }
            break;
        case 503:
        case 506:
        case 507:
            int sel = getSelectedIndex(e.getX(), e.getY());
            if (sel != selected) {
                selected = sel;
                playSound(0x3eb);
                repaint();
            }
            break;
            case 505:
            {
                if (e.getWheelRotation() == -1) {
                    int oldpage = page;
                    page = Math.min(page+1, pagenum-1);                
                    if (oldpage != page) {                    
                        pageSelect(e.getModifiers());
                    }
                    break;
                }
                else {
                    int oldpage = page;                
                    page = Math.max(0, page-1);                
                    if (oldpage != page) {
                        pageSelect(e.getModifiers());
                    }
                    break;
                }
            }
        }
        return super.processMouseEvent(e);
    }
    private void pageSelect(int mod)
    {
        if (10 < pagenum) {
            if (page - page0 < 3) {
                page0 = Math.max(0, page - 3);
            }
            else if (6 < page - page0) {
                page0 = Math.min(pagenum-10, page - 6);
            }
        }
        playSound(0x405);
        postActionEvent(mod);
        repaint();
    }

    protected void getControlComponents(java.util.ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm) {
        getControlButton(2, 1, result, cclip, tmpm);
        getControlButton(26 + wscale + 2, 1, result, cclip, tmpm);
        getControlButton(298 + wscale + 2, 1, result, cclip, tmpm);
        getControlButton(322 + wscale + 2, 1, result, cclip, tmpm);

        int num = Math.min(10, pagenum);

        for (int i = 0; i < num; i++) {
            getControlButton(PX + i * pw, 1, result, cclip, tmpm);
        }
        super.getControlComponents(result, cclip, tmpm);
    }
    private void getControlButton(int bx, int by, ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm)
    {
        final Vector2D v = Vector2DPool.get();
        v.set(bx, by).transform(getGlobalMatrix(tmpm.init()));
        System.err.println("target!!! : "+v+", PageSelect2");
        result.add(v);
    }
    
    public void controlL1()
    {
        int oldpage = page;                
        page = Math.max(0, page-1);                
        if (oldpage != page) {
            pageSelect(0);
        }
    }
    public void controlR1()
    {        
        int oldpage = page;        
        page = Math.min(page+1, pagenum-1);                
        if (oldpage != page) {                    
            pageSelect(0);
        }
    
    }
}
