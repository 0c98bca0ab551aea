/*
 * The in-game version of the settings panel, shown inside an AmpedDialog and opened on tab 1. It
 * keeps an optional StageConnector so that the loopback voice test can leave the stage's voice
 * chat while testing and rejoin it afterwards. Closing finishes the current sub-panel, saves the
 * client settings under bin/cache and ends the dialog.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.client.VoiceChatManager;
import ga2.laf.amped2.AmpedDialog;
import ga2.stage.StageConnector;

import java.io.File;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;

public class SettingDialog extends SettingPanel {
    KWTStruct srt;

    Container close;

    StageConnector con;

    public SettingDialog () {
        srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/settingdialog2.kwt");
        Container c = srt.createContainer(srt.getLibrary());
        setContainer(c);

        close = (Container)Container.findNamedComponent("close", cnt);
        close.addActionListener(this);

        // The tab and the panel are set together so the highlighted tab matches the panel that is
        // shown.
        tab.setSelectedIndex(1);
        setPanel(1);
    }

    public void setStageConnector (StageConnector _con) {
        con = _con;
    }

    void close () {
        ((AmpedDialog)cnt.getParent()).end();
    }

    protected void beginLoopBackMode () {
        VoiceChatManager vcm = VoiceChatManager.getInstance();
        // Does nothing if loopback is already running. The chat type is read before
        // beginLoopBackMode and set again afterwards, so the test keeps the user's chosen type.
        if (! vcm.isLoopBackMode()) {
            int t = vcm.getType();
            if (con != null) {
                con.leaveVoiceChat();
            }
            vcm.beginLoopBackMode();
            vcm.setVoiceChatType(t);
        }
    }

    protected void endLoopBackMode () {
        // Rejoins voice chat only when loopback was active; with no connector, only the loopback
        // ends.
        if (VoiceChatManager.getInstance().isLoopBackMode()) {
            VoiceChatManager.getInstance().endLoopBackMode();
            if (con != null) {
                con.enterVoiceChat(0);
            }
        }
    }

    public void actionPerformed (ActionEvent e) {
        Object src = e.getSource();

        if (src == close) {
            finish();
        } else if (src == tab) {
            if (e.getActionCommand().equals("changetab")) {
                setPanel(tab.getSelectedIndex());
            }
        }
    }

    public void finish () {
        if (current != null) {
            current.finish();
        }
        try {
            // This local shadows the current field. The cache directory is created if missing so
            // save has somewhere to write, and a failure is only printed, so the dialog still
            // closes.
            File current = new File("bin/cache");
            if (! current.isDirectory()) {
                current.mkdir();
            }
            cs.save("bin/cache/clientsetting");
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }
}
