/*
 * A modal shop popup that plays up to three preview actions for an accessory, a weapon or a card
 * skill on a character model. Each setup method applies the item to a clone of the given UserInfo
 * and hands the item's preview TechData to setupPreview, which resolves each entry's script and
 * entry method and shows only the buttons that have a method. A click starts that script unless a
 * preview is still playing; updateFrame sees when the player has no running frame, sends it an
 * action event and clears the previewing flag. The shutter opens once after OPEN_TIME frames.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.AccessoryData;
import ga2.data.MaterialData;
import ga2.data.SkillData;
import ga2.data.TechData;
import ga2.data.UserInfo;
import ga2.data.WeaponData;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.Vector3D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;
import raldelin.scp.KMethod;
import raldelin.scp.RaldelinScript;

public class ShopActPreviewPopup extends AmpedPopupWindow {
    static final int PREVIEW_NUM = 3;
    static final int OPEN_TIME = 20;
    static final int ITEM_ACCS = 1;
    static final int ITEM_WEAPON = 2;
    static final int ITEM_CARD = 3;

    ActionPreviewPanel preview;
    /**
     * button, script and method are parallel arrays: slot i of each belongs to preview button i.
     */
    Container[] button = new Container[PREVIEW_NUM];
    RaldelinScript[] script = new RaldelinScript[PREVIEW_NUM];
    KMethod[] method = new KMethod[PREVIEW_NUM];
    int itemType;
    short weaponID;
    /**
     * Counts frames up to OPEN_TIME and then stops, so the shutter opens exactly once.
     */
    int shutterTimer;
    /**
     * Set by a button click so that checkEnd keeps the popup open for that click.
     */
    boolean clickedButton;
    /**
     * True from the start of a preview script until updateFrame sees it finish; clicks in between
     * start nothing new.
     */
    boolean previewing;

    TechData tech[];

    public ShopActPreviewPopup () {
        KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/shop/popup_action_preview2.kwt");
        setStruct(srt);
        bnd.set(srt.bnd);
        updateMatrix();
        setModal(true);
        addMouseListener(this);

        for (int i = 0; i < PREVIEW_NUM; i++) {
            button[i] = (Container)findComponent("act_" + i);
            button[i].addActionListener(this);
        }

        preview = new ActionPreviewPanel();
        Container previewCnt = (Container)findComponent("preview");
        previewCnt.add(preview);
        // The preview fills the placeholder container named preview.
        preview.setRect(0, 0, previewCnt.bnd.w, previewCnt.bnd.h);
        float[] pos = new float[] {1, 0, 0};
        preview.setPosition(pos);
        preview.setCameraScale(1.5f);
        preview.setDir(126.05071f);

    }

    public void updateFrame () {
        if (shutterTimer < OPEN_TIME) {
            shutterTimer++;
            if (shutterTimer == OPEN_TIME) {
                Container cnt = (Container)findComponent("shutter");
                cnt.performMethod("open");
            }
        }

        if (previewing) {
            PlayerViewModel pvm = preview.getPlayer();
            // A null running frame means the script has ended; the player then gets the event
            // created here, and a new preview may start.
            if (pvm.getRunningKFrame() == null) {
                pvm.getPlayerAction().processPlayerActionEvent(
                    PlayerActionEvent.create1(pvm, 10, 0)
                    );
                previewing = false;
            }
        }

        super.updateFrame();
    }

    public void actionPerformed (ActionEvent e) {
        Object src = e.getSource();
        for (int i = 0; i < PREVIEW_NUM; i++) {
            if (src == button[i]) {
                PlayerViewModel pvm = preview.getPlayer();
                // A click during a running preview only sets clickedButton.
                if (! previewing) {
                    preview.setPlayerPosition(new Vector3D(0, 0, 0));
                    preview.setDir(126.05071f);
                    // A nonzero accsvanish is passed inverted, so every bit except those in
                    // accsvanish is given to accsVisibleMode.
                    if (tech[i].accsvanish != 0) {
                        pvm.accsVisibleMode(~tech[i].accsvanish);
                    }
                    pvm.setupScript(script[i]);
                    pvm.startScript(script[i], method[i], 0);
                    if (itemType == ITEM_WEAPON) {
                        // The weapon id is applied only for weapon previews.
                        pvm.attackingwpid = weaponID;
                    }
                    previewing = true;
                }
                clickedButton = true;
                return;
            }
        }
    }

    protected boolean checkEnd (Event e) {
        // Returns false once after each button click, which also clears the flag, and true for any
        // other event, which ends the popup.
        if (clickedButton) {
            clickedButton = false;
            return false;
        } else {
            return true;
        }
    }

    public void setupAccsPreview (UserInfo _ui, short accsID, int skillIndex) {
        itemType = ITEM_ACCS;
        // The item is written into the object returned by clone(), not into _ui.
        UserInfo ui = (UserInfo)_ui.clone();
        ui.accs = accsID;
        preview.setUserInfo(ui);
        // Accessory previews hide accessory effects, while weapon and card previews show them.
        preview.setShowAccsEffects(false);

        AccessoryData accs = GameSetting.getSetting().getAccs(accsID);
        setupPreview(accs.skill[skillIndex].previewTec);
    }

    public void setupWeaponPreview (UserInfo _ui, short _weaponID) {
        itemType = ITEM_WEAPON;
        weaponID = _weaponID;
        UserInfo ui = (UserInfo)_ui.clone();
        ui.weapon = weaponID;
        preview.setUserInfo(ui);
        preview.setShowAccsEffects(true);

        WeaponData weapon = GameSetting.getSetting().getWeapon(weaponID);
        setupPreview(weapon.previewTec);
    }

    public void setupCardTecPreview (UserInfo _ui, short cardID) {
        itemType = ITEM_CARD;
        MaterialData md = GameSetting.getSetting().getMaterial(cardID);
        UserInfo ui = (UserInfo)_ui.clone();
        // Card skill types 0, 1 and 2 fill skill1, skill2 and skill3; any other value leaves the
        // cloned skills as they are.
        switch (md.cardskilltype) {
            case 0: ui.skill1 = (short)md.cardskill;
                    break;
            case 1: ui.skill2 = (short)md.cardskill;
                    break;
            case 2: ui.skill3 = (short)md.cardskill;
                    break;
        }
        preview.setUserInfo(ui);
        preview.setShowAccsEffects(true);
        SkillData sd = GameSetting.getSetting().getSkill(md.cardskill);
        setupPreview(sd.previewTec);
    }

    private void setupPreview (TechData[] techData) {
        this.tech = techData;
        // Only the first PREVIEW_NUM entries are used: five entries use three, and two entries
        // leave button 2 hidden by the last loop.
        int num = Math.min(techData.length, PREVIEW_NUM);
        for (int i = 0; i < num; i++) {
            if (techData[i] != null) {
                script[i] = techData[i].getScriptModelData().getScript();
                // The entry method is looked up by the first name in the tech's scp array.
                method[i] = script[i].getKClass().getKMethod(techData[i].scp[0]);
            }
        }
        // 有効なスクリプトだけをボタンに登録する
        for (int i = 0; i < num; i++) {
            button[i].setVisible(method[i] != null);
        }
        for (int i = num; i < PREVIEW_NUM; i++) {
            button[i].setVisible(false);
        }
    }

    class ActionPreviewPanel extends CharaPreviewPanel {
        ActionPreviewPanel() {
            super(100, 200, 10, false, true);
        }

        /**
         * Empty on purpose, so drags over the preview do nothing.
         */
        public void mouseDragged (MouseEvent e) {
            /* no operation */
        }
    }
}
