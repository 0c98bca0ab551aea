/*
 * A full-screen settings scene that uses the panel logic of SettingPanel. start shows tab 0, swaps
 * the scene's container into the root panel and plays the menu music. Back finishes the current
 * sub-panel, saves the settings to bin/cache/clientsetting and starts a new TitleScene.
 */
package ga2.client.ui;

import ga2.client.BGMManager;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;

import java.io.File;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;

public class SettingScene extends SettingPanel {
    Container back;

    public SettingScene () {
        KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/setting2.kwt");
        Container c = srt.createContainer(srt.getLibrary());
        c.updateMatrix();
        setContainer(c);

        back = (Container)Container.findNamedComponent("back", c);
        back.addActionListener(this);
    }

    public void start (GetAmped2 ga2) {
        // The panel is chosen and the root panel swapped under PAINT_LOCK, so no frame is drawn
        // with a half-built scene.
        synchronized (KWTManager.PAINT_LOCK) {
            setPanel(0);
            ga2.getRootPanel().exchangePanel(
                cnt,
                1
                );
        }
        BGMManager.playBGM("menu", false);
    }

    public void actionPerformed (ActionEvent e) {
        Object src = e.getSource();
        if (src == tab) {
            if (e.getActionCommand().equals("changetab")) {
                setPanel(tab.getSelectedIndex());
            }
        } else if (src == back) {
            if (current != null) {
                current.finish();
            }
            try {
                // The cache directory is created if missing. Save errors are only printed, and the
                // return to the title still happens.
                File current = new File("bin/cache");
                if (! current.isDirectory()) {
                    current.mkdir();
                }
                cs.save("bin/cache/clientsetting");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            cnt.playSound(1004);
            // Waits for the blink animation before switching to the title scene.
            back.performMethodAndWait("blink");
            TitleScene ts = new TitleScene();
            ts.start(GetAmped2.getAmped2(), false);
        }
    }
}
