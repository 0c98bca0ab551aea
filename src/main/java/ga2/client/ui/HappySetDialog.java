/*
 * Modal shop window that shows one happy set: its price, the player's real money and four bags of
 * up to five items each. Clicking a bag first checks the money locally and checks that every item
 * in it can still be obtained. It then asks for confirmation and sends the "happyset" command with
 * the set and bag IDs. On success it refreshes user data, sets ret to 1 and closes. The shared buy
 * flag blocks further clicks from the confirmation onward and is cleared again if the purchase
 * fails. Hovering switches a bag between frames 0 and 1.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ShopData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class HappySetDialog extends Window {

    /**
     * Index into the shop's happyset array; it is also sent to the server on purchase.
     */
    int hsetid;
    ShopData.HappySet hset;
    KWTStruct srt;
    HappyBag[] bag;
    Container back;
    Container money;
    /**
     * Stays 0 unless a purchase succeeds, when it becomes 1.
     */
    public int ret;

    /**
     * Set once the user confirms a purchase, and cleared only when the purchase fails; while set,
     * bag clicks are ignored and hover highlighting is suppressed.
     */
    boolean buy = false;

    public HappySetDialog(int hid) {
        hsetid = hid;
        hset = FluidSetting.getSetting().shop.happyset[hid];
        srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/shop/happyset2.kwt");
        setStruct(srt);
        bnd.set(srt.bnd);

        Container rm = (Container) findNamedComponent("rm", this);
        Container price = (Container) findNamedComponent("price", this);

        money = rm;
        price.setText("rmprice", RaldelinUtil.getScoreString(hset.price));
        price.skipFrameTo(1);

        // 中身
        bag = new HappyBag[4];
        // Exactly four bags are built, so hset.bag must have at least four entries and the struct
        // must name containers bag0 to bag3.
        for (int l = 0; l < 4; l++) {
            bag[l] = new HappyBag();
            Container bc = (Container) findNamedComponent("bag" + l, this);
            bag[l].setContainer(bc, l, hset.bag[l]);
        }

        back = (Container) findNamedComponent("back", this);
        back.addActionListener(this);

        setModal(true);
        setMoney();

        startmethod = "show";
        endmethod = "hide";
    }

    void setMoney() {
        UserData ud = GetAmped2.getAmped2().getUserData();
        money.setText("price", RaldelinUtil.getScoreString(ud.items.getRealMoney()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == back) {
            end();
        }
    }

    class HappyBag extends MouseAdaptor {

        int id;
        Container cnt;
        BagItem[] item;

        void setContainer(Container c, int bagId, UserItems.Item[] items) {
            id = bagId;
            cnt = c;
            item = new BagItem[5];
            // Each bag has five item slots; slots past items.length are hidden and their item
            // entry stays null, which mousePressed skips, and items beyond five are not shown.
            for (int l = 0; l < 5; l++) {
                Container ic = (Container) findNamedComponent("i" + l, c);
                if (l >= items.length) {
                    ic.setVisible(false);
                } else {
                    item[l] = new BagItem();
                    item[l].setContainer(ic, items[l]);
                }
            }
            cnt.addMouseListener(this);
            cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (buy) {
                return;
            }

            playSound(1029);
            cnt.performMethod("blink");

            GameSetting set = GameSetting.getSetting();
            UserData ud = GetAmped2.getAmped2().getUserData();

            // Local check only; the server can still refuse with error 97.
            if (hset.price > ud.items.getRealMoney()) {
                // お金足りない
                AmpedPopupWindow.smallInfoPopup("$shop.err.lessmoney", cnt, 1);
                return;
            }

            for (int l = 0; l < item.length; l++) {
                // Each shown item is checked through the first item in its icon; one item that
                // cannot be obtained blocks the whole bag.
                if (item[l] != null && ud.items.isGetable(item[l].icon.itemAt(0)) == false) {
                    // 既所有
                    AmpedPopupWindow.smallInfoPopup("$happyset.err.alreadyown", cnt, 1);
                    return;
                }
            }

            String s = String.format(
                    set.getLocalText("$happyset.confirm.buy"),
                    set.getLocalText("$happyset.bag" + id));
            if (buy == false) {
                // Only a "yes" answer proceeds; buy is set before the request so further presses
                // are ignored while it runs.
                Object ret = AmpedPopupWindow.smallConfiemPopup(s, cnt, 1);
                if ("yes".equals(ret)) {
                    buy = true;
                } else {
                    return;
                }
            } else {
                return;
            }

            // 購入
            GetAmped2 amped = GetAmped2.getAmped2();
            try {
                // Sends the set ID and the clicked bag ID; the reply is passed on to
                // updateUserData.
                Object[] o = (Object[]) amped.command(
                        "happyset", new int[]{hsetid, id}, 10000000);
                amped.updateUserData(o);
                // 買えた
                playSound(1015);
                ret = 1;
                RMChargeDialog.check(true);
                end();

            } catch (AmpedException ex) {
                ex.printStackTrace();
                String errs = "ERROR";
                // Server errors 97 and 98 reuse the messages of the local checks, and any other ID
                // shows "ERROR"; buy is then cleared so the user can try again.
                switch (ex.getErrorID()) {
                    case 97:
                        errs = "$shop.err.lessmoney";
                        break;
                    case 98:
                        errs = "$happyset.err.alreadyown";
                        break;
                }
                buy = false;
                AmpedPopupWindow.smallInfoPopup(errs, cnt, 1);
            } catch (Exception ex) {
                buy = false;
                AmpedPopupWindow.smallInfoPopup("ERROR", cnt, 1);
                return;
            }


        }

        @Override
        public void mouseEntered(MouseEvent e) {
            if (buy) {
                // During a purchase, hovering never highlights and only returns a highlighted bag
                // to frame 0; otherwise frame 1 marks the bag under the cursor.
                if (cnt.getFrame() == 1) {
                    cnt.skipFrameTo(0);
                }
            } else {
                cnt.skipFrameTo(1);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (buy) {
                if (cnt.getFrame() == 1) {
                    cnt.skipFrameTo(0);
                }
            } else {
                cnt.skipFrameTo(0);
            }
        }
    }

    class BagItem {

        Container cnt;
        ItemIconBoard2 icon;
        TextFigure name;

        void setContainer(Container c, UserItems.Item uii) {
            cnt = c;

            icon = (ItemIconBoard2) findNamedComponent("icon", c);
            name = (TextFigure) findNamedFigure("name", c);

            // Each icon board shows just this one item.
            icon.setItems(new UserItems.Item[]{uii});

            name.setText(uii.getAmpedItem().getName());
            name.reduceStrWidth();
        }
    }
}
