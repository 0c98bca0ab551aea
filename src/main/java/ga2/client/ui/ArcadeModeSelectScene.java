/*
 * Shows the arcade mode menu: three mode buttons, a back button and a tutorial button, built from
 * the "e:modeselect" layout. start swaps the scene's container into the root panel under the paint
 * lock. It must run before the buttons are used, because it sets the ga2 field that back and the
 * mode buttons rely on. Hovering a mode makes it the current selection and updates the name and
 * description; pressing one closes the shutter and connects to that arcade mode.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

public class ArcadeModeSelectScene implements ActionListener {
    GetAmped2 ga2;

    KWTStruct srt = LookAndFeel.getLAF().getKWTStruct(
            "kwtdocs/arcademodeselect.kwt");

    Container cnt;

    ModeSelect modeselect;

    public ArcadeModeSelectScene() {
        Container c = srt.createContainer(srt.getLibrary());
        setContainer(c);

        modeselect = new ModeSelect();
        cnt.add(modeselect);
    }

    public void setContainer(Container c) {
        cnt = c;
    }

    public void start(GetAmped2 ga2) {
        this.ga2 = ga2;
        synchronized(KWTManager.PAINT_LOCK) {
            this.ga2.getRootPanel().exchangePanel(cnt, 1);
        }
    }

    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Unlike the character screen, any non-zero frame is returned to 0 here.
     */
    private void reset(int select) {
        for (int i = 0; i < modeselect.mode.length; i++)
            if (i != select && modeselect.mode[i].cnt.getFrame() != 0.0f) {
                modeselect.mode[i].cnt.skipFrameTo(0);
            }
    }

    class ModeSelect extends Container implements ActionListener {
        private final int MODENUM = 3;

        /**
         * Mode 1 is selected and highlighted when the panel opens.
         */
        int selectmode = 1;

        Container back;

        Mode[] mode;
        Container tutorial;

        TextFigure name;

        RichTextFigure desc;

        ModeSelect() {

            ContainerData cd = srt.getLibrary().getPanel("e:modeselect");
            setContainerData(cd, srt.getLibrary());

            bnd.set(cd.bnd);

            back = (Container) Container.findNamedComponent("back", this);
            back.addActionListener(this);
            
            tutorial = (Container) Container.findNamedComponent("tutorial", this);
            tutorial.addActionListener(this);

            mode = new Mode[MODENUM];

            for (int i = 0; i < mode.length; i++) {
                mode[i] = new Mode();
                mode[i].setContainer((Container) Container.findNamedComponent(
                        "mode" + i, this), i);
            }

            name = (TextFigure) Container.findNamedFigure("name", this);
            desc = (RichTextFigure) Container.findNamedFigure("desc", this);
            mode[selectmode].cnt.skipFrameTo(1.0f);
            GameSetting set = GameSetting.getSetting();
            name.setText(set.getLocalText("$arcadeselect.mode" + selectmode + ".name"));
            name.reduceStrWidth();
            desc.setText(set.getLocalText("$arcadeselect.mode" + selectmode + ".desc"));
        }

        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            // Back waits for the blink animation to finish before the title scene takes over.
            if (src == back) {
                ArcadeModeSelectScene.this.cnt.playSound(1004);
                back.performMethodAndWait("blink");
                TitleScene ts = new TitleScene();
                ts.start(ga2, false);
            } else if (src == tutorial) {
                OnePlayDialog c = new OnePlayDialog();
                AmpedDialog.showAmpedDialog(c, ArcadeModeSelectScene.this.cnt.getKWTManager());
            }
        }

        class Mode extends MouseAdaptor {

            int index;

            Container cnt;

            public void setContainer(Container c, int _id) {
                index = _id;
                cnt = c;
                cnt.addMouseListener(this);
                cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
            }

            /**
             * selectmode is set first because startArcadeMode reads it.
             */
            public void mousePressed(MouseEvent e) {
                selectmode = index;
                startArcadeMode();
            }

            /**
             * Hovering alone changes the selection, so the name and description always follow the
             * last hovered mode.
             */
            public void mouseEntered(MouseEvent e) {
                selectmode = index;
                ArcadeModeSelectScene.this.reset(selectmode);
                cnt.skipFrameTo(1);
                GameSetting set = GameSetting.getSetting();
                name.setText(set.getLocalText("$arcadeselect.mode" + index + ".name"));
                name.reduceStrWidth();
                desc.setText(set.getLocalText("$arcadeselect.mode" + index + ".desc"));
            }

            public void mouseExited(MouseEvent e) {

            }

            /**
             * Blocks the calling thread for about 500 ms after the sound, then until the shutter
             * has closed, then for the connect call; an interrupted sleep is ignored.
             */
            private void startArcadeMode() {
                cnt.playSound(1004);
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {

                }
                ShutterManager.getManager().prepare();
                ShutterManager.getManager().closeAndWait();
                try {
                    // The shutter is fully closed before connecting. A failed connect is printed
                    // and the shutter opens again.
                    ga2.connectArcade(selectmode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ShutterManager.getManager().open();
                }
            }
        }

        /**
         * Only the three mode containers count as controller targets; back and tutorial are
         * excluded.
         */
        public boolean isControllerTarget(Component child) {
            for (int i = 0; i < mode.length; i++)
                if (mode[i].cnt == child) return true;
            return false;
        }

    }

}
