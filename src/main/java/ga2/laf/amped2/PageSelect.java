package ga2.laf.amped2;

import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.MouseEvent;

public class PageSelect extends Container {
    private static final int W=334, H=24;

    private static final String[] pageLabels = new String[200];
    private static final String[] buttonLabels = {"\u0001", "\u0002", "\u0003", "\u0004"};

    private static final int[] PW;

    private static final int PX=56;

    static {
        PW = new int[11];
        PW[1] = 220;
        PW[2] = 110;
        PW[3] = 80;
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
    int selected = -1;

    Texture pageFrame = KWTManager.getLibrary().getImage("c08");
    Texture pageBar = KWTManager.getLibrary().getImage("r02");

    GLFont font = KWTManager.getLibrary().getFont("GA2small"); //$NON-NLS-1$
    GLFontLayout layout = new GLFontLayout();

    GLFontLayout layout100;

    public PageSelect() {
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
    
    public void setCurrentPage(int p){
        page = p;
        if (pagenum > 10) {
            if (page - page0 < 3) {
                page0 = Math.max(0, page - 3);
            }
            else if (page - page0 > 6) {
                page0 = Math.min(pagenum-10, page - 6);
            }
        }
    }

    public void paint(KWTGraphics g) {


        // 3042 = GL_BLEND
        g.kglSetEnable(3042, true);
        g.kglSetBlend(1);
        g.kglColor1ui(0xffffffff);
        pageFrame.draw(0, 0, W, H, g);

        g.setFont(font, layout);

        int num = Math.min(10, pagenum);

        for (int i = 0; i < num; i++) {
            drawPage(PX + i * pw, i+page0, g);
        }

        g.setFont(font, layout);

        drawButton(2, -2, buttonLabels[0], g);
        drawButton(26, -3, buttonLabels[1], g);
        drawButton(284, -4, buttonLabels[2], g);
        drawButton(308, -5, buttonLabels[3], g);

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
            pageFrame.draw(x, 1, pw, 22, g);
            g.kglColor1ui(0xff3900ff);
            pageBar.draw(x+2, 3, pw-4, 18, g);
            g.kglColor1ui(0xffffffff);
        }
        else if (idx == selected) {
            g.kglColor1ui(0xff3900ff);
            pageBar.draw(x+1, 2, pw-2, 20, g);
            g.kglColor1ui(0xffffffff);
        }
        else {
            g.kglColor1ui(0x999999ff);
            pageBar.draw(x+1, 2, pw-2, 20, g);
            g.kglColor1ui(0xffffffb0);

        }


        g.drawString(pageLabels[idx], x+(idx>=9?0:5), 16);
    }
    
    void drawButton(int x, int idx, String s, KWTGraphics g)
    {
        if (idx == selected) {
            g.kglColor1ui(0xffcc00ff);
            pageFrame.draw(x, 1, 24, 22, g);
            g.kglColor1ui(0xff3900ff);
            pageBar.draw(x+2, 3, 20, 18, g);
            g.kglColor1ui(0xffffffff);
        }
        else {
            g.kglColor1ui(0xff3900ff);
            pageBar.draw(x+1, 2, 22, 20, g);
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
        if (x >= 284 && x < 308) {
            return -4;
        }
        if (x >= 308 && x < W) {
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

                    if (pagenum > 10) {
                        if (page - page0 < 3) {
                            page0 = Math.max(0, page - 3);
                        }
                        else if (page - page0 > 6) {
                            page0 = Math.min(pagenum-10, page - 6);
                        }
                    }
                    playSound(0x405);
                    postActionEvent(e.getModifiers());
                    repaint();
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
            
        }
        return super.processMouseEvent(e);
    }

}
