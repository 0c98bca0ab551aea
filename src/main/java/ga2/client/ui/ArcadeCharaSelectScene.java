/*
 * Shows a window where the player picks one of four arcade characters and one of two guard modes.
 * The window builds a CharaSelect panel. That panel fills a Chara helper for each slot from the
 * current arcade mode's NPC list, and each Chara drives a StatusHandler for its gauges and skill
 * label. Hovering a slot stores its index on the GetAmped2 instance and highlights it; pressing it
 * saves the client settings and closes the window, as does a "timeup" action from the panel. The
 * guard choice is written to the client settings' guardmode, which setInfo reads back to preselect
 * a guard.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ArcadeData;
import ga2.data.SkillData;
import ga2.data.StyleData;
import ga2.data.TechData;
import ga2.data.UserData;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.StagePlayerData;

import java.io.File;

import raldelin.gfx.img.Texture;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class ArcadeCharaSelectScene extends Window implements ActionListener {
    KWTStruct srt = LookAndFeel.getLAF().getKWTStruct(
            "kwtdocs/arcademodeselect.kwt");

    CharaSelect charaselect;

    /**
     * Becomes true in close and is never reset in this class.
     */
    public boolean isEnd;

    public ArcadeCharaSelectScene() {
        setStruct(srt);
        bnd.set(srt.bnd);

        charaselect = new CharaSelect();
        add(charaselect);
        charaselect.addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == charaselect) {
            if ("timeup".equals(e.getActionCommand())) close();
        }
    }

    public void close() {
        isEnd = true;
        end();
    }

    /**
     * Creates bin/cache when it is not a directory, then writes the client settings there, which
     * keeps the guard mode chosen in this window; any exception is printed and not rethrown.
     */
    void saveClientSetting() {
        try {
            File current = new File("bin/cache");
            if (!current.isDirectory()) {
                current.mkdir();
            }
            ClientSetting.getSetting().save("bin/cache/clientsetting");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns every slot except select to frame 0, but only slots sitting exactly on frame 1, the
     * highlight, so slots that setInfo put on frame 2 or 3 keep their state.
     */
    private void reset(int select) {
        for (int i = 0; i < charaselect.chara.length; i++)
            if (i != select && charaselect.chara[i].cnt.getFrame() == 1.0f) {
                charaselect.chara[i].cnt.skipFrameTo(0);
            }
    }

    /**
     * Built from the "e:charaselect" layout, which must hold children named chara0 to chara3,
     * guard0 and guard1 for the lookups below.
     */
    class CharaSelect extends Container implements ActionListener {
        final int CHARANUM = 4;

        Chara[] chara;
        Container[] guard;

        TextFigure name;
        RichTextFigure desc;

        CharaSelect() {
            ContainerData cd = srt.getLibrary().getPanel("e:charaselect");
            setContainerData(cd, srt.getLibrary());

            bnd.set(cd.bnd);

            chara = new Chara[CHARANUM];

            for (int i = 0; i < chara.length; i++) {
                chara[i] = new Chara();
                chara[i].setContainer((Container) Container.findNamedComponent("chara"
                        + i, this), i);
            }

            // Both guard buttons share one CheckboxGroup so they act as a single choice, and each
            // reports to this panel's actionPerformed.
            CheckboxGroup g = new CheckboxGroup();
            guard = new Container[2];
            for (int i = 0; i < guard.length; i++) {
                guard[i] = new Container();
                guard[i] = (Container) Container.findNamedComponent("guard" + i,
                        this);
                guard[i].addActionListener(this);
                ((Selectable)guard[i]).setCheckboxGroup(g);
            }

            name = (TextFigure) Container.findNamedFigure("guardname", this);
            desc = (RichTextFigure) Container.findNamedFigure("desc", this);

            GetAmped2 ga2 = GetAmped2.getAmped2();
            // setInfo runs before the highlight below, so the player's current slot ends on frame
            // 1 even after setInfo moved it to 0, 2 or 3.
            setInfo(ga2.getArcadeCahra());
            chara[ga2.getPlayerindex()].cnt.skipFrameTo(1.0f);

            performMethod("show");
        }

        /**
         * Finds the guard that fired by identity; its index picks both the localized text keys and
         * the stored guard mode, e.g. guard1 uses "$arcadeselect.guard1.name" and stores 1.
         */
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            for (int i = 0; i < guard.length; i++) {
                if (src == guard[i]) {
                    GameSetting set = GameSetting.getSetting();
                    name.setText(set.getLocalText(
                            "$arcadeselect.guard" + i + ".name"));
                    name.reduceStrWidth();
                    desc.setText(set.getLocalText(
                            "$arcadeselect.guard" + i + ".desc"));
                    ClientSetting.getSetting().ctr.guardmode = i;
                    return;
                }
            }
        }

        /**
         * charalist needs at least four entries, one per slot.
         */
        public void setInfo(int[] charalist) {
            // With a null list nothing is filled, not even the guard selection or its texts.
            if (charalist == null) return;
            for (int i = 0; i < chara.length; i++) {
                chara[i].setInfo();
                // 0 maps to frame 0, negative to frame 2 and positive to frame 3; e.g. {0, -1, 5,
                // 0} gives frames 0, 2, 3, 0, and only slots 0 and 3 stay enabled.
                chara[i].cnt.skipFrameTo(charalist[i] == 0 ? 0 : charalist[i] < 0 ? 2 : 3);
                chara[i].cnt.setEnabled(charalist[i] == 0);
            }
            // guardmode indexes the two-element guard array, so it must be 0 or 1.
            int guardmode = ClientSetting.getSetting().ctr.guardmode;
            ((Selectable)guard[guardmode]).setSelected(true);
            GameSetting set = GameSetting.getSetting();
            name.setText(set.getLocalText(
                    "$arcadeselect.guard" + guardmode + ".name"));
            name.reduceStrWidth();
            desc.setText(set.getLocalText(
                    "$arcadeselect.guard" + guardmode + ".desc"));
        }

        /**
         * Only the four character containers count as controller targets; the guard buttons do
         * not.
         */
        public boolean isControllerTarget(Component child) {
            for (int i = 0; i < chara.length; i++)
                if (chara[i].cnt == child) return true;
            return false;
        }
    }

    /**
     * One character slot: holds the slot's widgets and acts as the mouse listener on its
     * container.
     */
    class Chara extends MouseAdaptor {
        UserData ud;
        int index;
        Container cnt;
        TextFigure name;
        TextFigure stylename, accsname;
        TextFigure l_accs, l_style;

        CharaPreviewPanel preview;

        StatusHandler status;

        ImageFigure image;

        /**
         * Must run before setInfo, since setInfo writes into the figures, preview and status
         * looked up here.
         */
        public void setContainer(Container c, int _id) {
            index = _id;
            cnt = c;
            cnt.addMouseListener(this);
            cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
            image = (ImageFigure) Container.findNamedFigure("image", cnt);

            name = (TextFigure) Container.findNamedFigure("name", cnt);
            stylename = (TextFigure) Container.findNamedFigure("stylename", cnt);
            accsname = (TextFigure) Container.findNamedFigure("accsname", cnt);

            l_accs = (TextFigure) Container.findNamedFigure("l_accs", cnt);
            l_style = (TextFigure) Container.findNamedFigure("l_style", cnt);

            l_accs.reduceStrWidth();
            l_style.reduceStrWidth();

            preview = (CharaPreviewPanel) Container.findNamedComponent("preview", cnt);
            status = new StatusHandler();
            status.setContainer((Container) Container.findNamedComponent("status", cnt));
        }

        /**
         * Reads this slot's NPC id from the arcade data of the current arcade mode, builds its
         * user data, then fills name, preview, gauges, style and accessory text.
         */
        public void setInfo() {
            GameSetting set = GameSetting.getSetting();
            GetAmped2 ga2 = GetAmped2.getAmped2();
            ArcadeData adata = set.getArcade(ga2.getArcadeMode());
            ud = getUserData(adata.playerid[index]);
            name.setText(ud.info.name);
            preview.resetPlayer();
            preview.setNPCID(adata.playerid[index]);
            status.updateStatus(preview.getPlayer(), ud);
            StyleData sd = set.getStyle(ud.info.style);
            // The level name comes from the gauge value halved; e.g. a gauge of 5 picks lvname[2].
            int exp = ud.rec.getStyleExp(sd.group);
            int g = sd.getLevelGauge(exp);
            stylename.setText(sd.name + " / " + sd.getGroup().lvname[g / 2]);
            stylename.reduceStrWidth();
            // Accessory id 0 means none and shows empty text.
            accsname.setText(ud.info.accs == 0 ? "" : set.getAccs(ud.info.accs).name);
            accsname.reduceStrWidth();

            // E.g. arcade mode 1, slot 2 loads arcade_chara_1_2.agi.
            image.setImageName("res:/kwtamped2/common/images/arcade_chara_"+ga2.getArcadeMode()+"_"+index+".agi");
        }

        /**
         * Settings are saved before close so the guard mode picked here is kept.
         */
        public void mousePressed(MouseEvent e) {
            saveClientSetting();
            GetAmped2.getAmped2().setArcadeCahra(index);
            close();
        }

        /**
         * Hovering alone stores this slot as the chosen character, so closing through the "timeup"
         * action leaves the last hovered slot chosen.
         */
        public void mouseEntered(MouseEvent e) {
            GetAmped2.getAmped2().setArcadeCahra(index);
            reset(index);
            cnt.skipFrameTo(1);
        }

        public void mouseExited(MouseEvent e) {
        }

        /**
         * Starts from UserData.getTest(), replaces its info with the NPC's info, then sets
         * useridhash from the NPC name.
         */
        private UserData getUserData(int npcid) {
            UserData ud = UserData.getTest();
            ud.info = GameSetting.getSetting().getNPCInfo(npcid);
            ud.info.useridhash = RaldelinUtil.getNameHash(ud.info.name);
            return ud;
        }

    }

    /**
     * Fills a slot's status area: five stat gauges and one skill label.
     */
    class StatusHandler {
        /**
         * Child names of the gauges, in the index order updateStatus writes: 0 STR, 1 TEC, 2 SPD,
         * 3 JMP, 4 DEF.
         */
        String[] gname = { "str", "tec", "spd", "jmp", "def" };

        Container cnt;

        Gauge[] gauge;

        IconLabel skills;

        void setContainer(Container c) {
            cnt = c;

            gauge = new Gauge[5];
            for (int l = 0; l < gauge.length; l++) {
                gauge[l] = new Gauge();
                gauge[l]
                        .setContainer((Container) Container.findNamedComponent(
                                gname[l], c));
            }

            skills = new IconLabel();
            skills.setContainer((Container) Container.findNamedComponent("s0", c));
        }

        /**
         * Values come from the preview player's stage data, so preview must already hold the NPC
         * set through setNPCID.
         */
        void updateStatus(PlayerViewModel player, UserData ud) {
            StagePlayerData psd = player.getStagePlayData();

            GameSetting set = GameSetting.getSetting();

            // An accessory id of 0 clears the skill label; otherwise the label shows that
            // accessory's active skill for the player's style.
            if (psd.accs != 0)
                skills.set(psd.style, set.getAccs(psd.accs)
                        .getActiveSkill(psd.style), psd.accs, ud);
            else
                skills.reset();

            // STR and DEF are scaled down to fit the gauge range
            gauge[0].set((int) (psd.STR * 0.4));
            gauge[1].set((int) (psd.TEC));
            gauge[2].set((int) (psd.SPD));
            gauge[3].set((int) (psd.JMP));
            gauge[4].set((int) (psd.DEF * 0.4));
        }

        class Gauge {
            Container cnt;

            void setContainer(Container c) {
                cnt = c;
            }

            /**
             * Frame target is the value times 0.1; e.g. STR 50 scales to 20 and moves the gauge to
             * frame 2.0.
             */
            void set(int i) {
                cnt.moveFrameTo(i * 0.1f, 8.0f);
            }
        }

        class IconLabel {
            Container cnt;

            TextFigure label;

            ImageFigure icon;

            /**
             * The icon is created here and inserted at index 0 of the container's figures.
             */
            void setContainer(Container c) {
                cnt = c;
                label = (TextFigure) Container.findNamedFigure("label", c);

                icon = new ImageFigure();
                icon.setBlend(1);
                cnt.insertFigure(icon, 0);
            }

            public void set(TechData td) {
                if (td != null) {
                    label.setText(td.name);
                    label.reduceStrWidth();
                    Texture t = td.getIcon(0);
                    if (t != null) {
                        icon.setTexture(t);
                        // Centers the texture on the point (10, 8); e.g. a 16 by 12 icon gets the
                        // rect (2, 2, 16, 12).
                        icon.setRect(10 - t.getRectWidth() * 0.5f, 8 - t
                                .getRectHeight() * 0.5f, t.getRectWidth(), t
                                .getRectHeight());
                    } else {
                        icon.setTexture(null);
                    }
                } else {
                    reset();
                }
            }

            /**
             * Shows an accessory skill with a fixed image and color. When the skill's level
             * exceeds the player's level in that style, the container goes to frame 1 with a
             * shortage help text; otherwise it goes to frame 0 with the skill and accessory id as
             * help value.
             */
            public void set(int sid, SkillData sd, int accsid, UserData ud) {
                if (sd != null) {
                    label.setText(sd.name);
                    label.reduceStrWidth();
                    label.setColor(new KWTColor(0xFF6600FF));
                    icon.setImageName("skill_accs");
                    icon.setColor(KWTColor.white);
                    icon.setRect(0, -1, 20, 18);
                    icon.setup(srt.getLibrary());
                    StyleData style = GameSetting.getSetting().getStyle(sid);
                    if (sd.skilllevel > style.getLevel(ud.rec
                            .getStyleExp(style.group))) {
                        cnt.skipFrameTo(1);
                        cnt
                                .setHelpValue(GameSetting
                                        .getSetting()
                                        .getLocalText(
                                                "$menu.playerequip.help.stylelvshortages"));
                    } else {
                        cnt.skipFrameTo(0);
                        cnt.setHelpValue(new Object[] { sd, accsid });
                    }
                    cnt.setCursor(KWTManager.getLibrary()
                            .getCursor("finger"));
                    cnt.repaint();
                } else {
                    reset();
                }
            }

            /**
             * Clears text, icon, help value and cursor and returns to frame 0; used whenever there
             * is no skill to show.
             */
            void reset() {
                label.setText("");
                icon.setTexture(null);
                cnt.setHelpValue(null);
                cnt.setCursor(null);
                cnt.skipFrameTo(0);
            }
        }
    }
}
