/*
 * A dialog for entering a serial code, built from one of two layouts chosen by
 * GameSetting.serialfreeinputenabled. Free input uses one 16-character field, while the split form
 * uses a 4-character field and an 8-character field. OK joins the fields, upper-cases the result
 * into serialcode and ends the window; cancel ends it with serialcode still null, so after the
 * dialog ends callers can read serialcode to tell the two apart.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextArea;
import raldelin.kwt.TextFilter;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;

public class SerialInputDialog extends Container {
    TextArea code1;
    TextArea code2;
    Container ok;
    Container cancel;

    public String serialcode;

    public SerialInputDialog () {
        GameSetting set = GameSetting.getSetting();
        boolean fi = set.serialfreeinputenabled;
        KWTStruct srt = LookAndFeel.getLAF().getKWTStruct(
                fi ?
                    "kwtdocs/dlg/serialinput2_free.kwt" :
                    "kwtdocs/dlg/serialinput2.kwt"
                );

        setStruct(srt);
        bnd.set(srt.bnd);

        code1 = (TextArea)findNamedComponent("code1", this);
        code1.setMaxLen(fi ? 16 : 4);
        code1.setTextFilter(new TextFilter.SerialCode());
        code1.setTabGroup(DEFAULT_TAB_GROUP);
        code1.addKeyListener(this);
        // code2 exists only in the split layout; it stays null otherwise, and actionPerformed uses
        // that to choose how to build the code.
        if (! fi) {
            code2 = (TextArea)findNamedComponent("code2", this);
            code2.setMaxLen(8);
            code2.setTabGroup(DEFAULT_TAB_GROUP);
            code2.setTextFilter(new TextFilter.SerialCode());
            code2.addKeyListener(this);
        }
        ok = (Container)findNamedComponent("ok", this);
        ok.addActionListener(this);
        cancel = (Container)findNamedComponent("cancel", this);
        cancel.addActionListener(this);
    }

    public void actionPerformed (ActionEvent e) {
        Object src = e.getSource();
        if (src == cancel) {
            close();
        } else if (src == ok) {
            playSound(1004);
            // Waits for the blink to finish before reading the fields and closing.
            ok.performMethodAndWait("blink");
            if (code2 != null) {
                // The fields are joined and then upper-cased, so "ab12" and "cd34ef56" give
                // "AB12CD34EF56".
                serialcode = (new StringBuilder())
                            .append(code1.getText())
                            .append(code2.getText())
                                .toString().toUpperCase();
            } else {
                serialcode = code1.getText().toUpperCase();
            }
            close();
        }
    }

    void close () {
        ((Window)getParent()).end();
    }

}
