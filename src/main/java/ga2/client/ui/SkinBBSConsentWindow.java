/*
 * Shows a consent dialog whose ok button is enabled only while the check box is selected; ok sets
 * agreement, and ok, cancel or close all end the window. An inline web view of the consent URL is
 * placed over the figure named web a few frames after display, except for language cn on an
 * os.name containing Windows 7, where the URL is opened through gotoWeb at once and the figure
 * hidden. The window must sit inside an AmpedDialog, which end() closes.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;

import raldelin.app.Console;
import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;

public class SkinBBSConsentWindow extends Container
{
    KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/skinbbsconsent.kwt");
    Figure web;
    TextFigure t_check;
    Container ok, cancel, check, close;
    public boolean agreement;
    /**
     * Set once the consent page has been opened either way, so updateFrame never opens the inline
     * view again.
     */
    boolean webopened;
    /**
     * Frames counted while waiting to open the inline view.
     */
    int __cnt;

    public SkinBBSConsentWindow()
    {
        setStruct(srt);
        bnd.set(srt.bnd);

        web = findNamedFigure("web", this);

        ok = (Container)findNamedComponent("ok", this);
        ok.addActionListener(this);
        cancel = (Container)findNamedComponent("cancel", this);
        cancel.addActionListener(this);

        check = (Container)findNamedComponent("check", this);
        check.addActionListener(this);
        close = (Container)findNamedComponent("close", this);
        close.addActionListener(this);

        t_check = (TextFigure)findNamedFigure("t_check", this);

        ok.setEnabled(false);
        close.setVisible(false);

        if(GameSetting.getSetting().isLanguage("cn")) {
            String osname = System.getProperty("os.name");
            if(osname != null && osname.indexOf("Windows 7") != -1) {
                webopened = true;
                web.setVisible(false);
                GetAmped2.getAmped2().gotoWeb(GameSetting.getSetting().getLocalText("$menu.skinbbs.consent.url")); 
            }
        }
    }
    public void updateFrame()
    {
        super.updateFrame();
        // The count only advances while the window is attached and no method runs; the view opens
        // on the fourth such frame.
        if(getKWTManager() != null && !webopened && !isMethodRunning()) {
            // open the inline web view a few frames after the window is shown
            if(++__cnt > 3) {
                webopened = true;
                showWeb();
            }
        }
    }
    protected boolean checkEnd(Event e)
    {
        switch(e.getID()) {
            case 16385:
                return true;
        }
        return false;
    }
    void showWeb()
    {
        // Position and size are computed inside the registered GL procedure from the web figure's
        // rect turned into global coordinates, so the inline view covers that figure.
        GLRegistry.registerProc(new GLRunnable() {
            public void run(GLGraphics g)
            {
                Rect2D r = web.getRect(new Rect2D());
                Matrix m = getGlobalMatrix(new KWTMatrix()).setInto(new Matrix());
                r.transform(m);
                Console con = Console.getConsole();
                String url = GameSetting.getSetting().getLocalText("$menu.skinbbs.consent.url");
                con.setInlineWebURL(url);
                con.showInlineWeb((int)r.x, (int)r.y, (int)r.w, (int)r.h);
                SkinBBSConsentWindow.this.getKWTManager().setCursorMode(1);
            }
        });
    }
    void closeWeb()
    {
        // Hides the inline view and returns the cursor mode to 0, undoing what showWeb set.
        GLRegistry.registerProc(new GLRunnable() {
            public void run(GLGraphics g)
            {
                Console con = Console.getConsole();
                con.hideInlineWeb();
                SkinBBSConsentWindow.this.getKWTManager().setCursorMode(0);
            }
        });
    }
    /**
     * Assumes the parent is an AmpedDialog and ends it, which removes this window.
     */
    void close()
    {
        AmpedDialog dlg = (AmpedDialog)getParent();
        dlg.end();
    }
    public void end()
    {
        closeWeb();
        close();
    }
    public void actionPerformed(ActionEvent e)
    {
        final Object src = e.getSource();
        if(src == check) {
            // ok follows the check box on every click, so unchecking disables it again.
            ok.setEnabled(((AmpedCheckbox2)check).isSelected());
        } else if(src == cancel) {
            playSound(1008);
            cancel.performMethodAndWait("blink");
            end();
        } else if(src == ok) {
            agreement = true;
            playSound(1004);
            ok.performMethodAndWait("blink");
            end();
        } else if(src == close) {
            playSound(1004);
            close.performMethodAndWait("blink");
            end();
        }
    }
    /**
     * Turns the dialog into a read-only terms view: the check box, its label, ok and cancel are
     * hidden and only close remains, so agreement stays false.
     */
    public void setTermsLayout()
    {
        check.setVisible(false);
        t_check.setText("");
        cancel.setVisible(false);
        ok.setVisible(false);
        close.setVisible(true);
    }
}
