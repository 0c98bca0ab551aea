/*
 * A dialog panel that lets the user write a message and buy a shop item as a present for another
 * user. Callers fill it through setFrom, setTo and setPresent before pressing send, and the send
 * button stays disabled until the message area holds text. Pressing send builds a MailMessage,
 * shows the sending animation and has buyPresent issue the buy_present command; on success the
 * message is added to the local mail cache and the enclosing AmpedDialog ends. A server error
 * leads to one lineup refresh and retry, an error dialog, or an inline error popup.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.MailCache;
import ga2.data.MailMessage;
import ga2.data.ShopData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextArea;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.TextEvent;

public class SendPresentPanel extends Container {
    /**
     * The layout is loaded while the field is initialised, so the constructor can apply it before
     * it looks up the named children.
     */
    KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/sendpresent2.kwt");
    Container send;
    Container cancel;
    TextArea msg;
    RichTextFigure name;
    Container sending;
    ItemIconBoard2 presentIcon;
    TextFigure presentName;

    /**
     * Sender user id, copied into MailMessage.from when sending.
     */
    int from;
    /**
     * Recipient; its useridhash becomes the mail's to field and its name is shown in the name
     * figure.
     */
    UserInfo to;
    ShopData.Item item;
    /**
     * idx is the index passed to setPresent, siid the id from item.getID(true), and num the
     * requested count.
     */
    int idx;
    int siid;
    int num;
    boolean sent;

    boolean reload;

    public SendPresentPanel () {
        super();
        setStruct(srt);
        bnd.set(srt.bnd);
        updateMatrix();

        // Children are looked up by name in the structure just applied, and each cast assumes the
        // layout gives that kind of component.
        send = (Container)findNamedComponent("send", this);
        send.addActionListener(this);
        cancel = (Container)findNamedComponent("cancel", this);
        cancel.addActionListener(this);
        msg = (TextArea)findNamedComponent("msg", this);
        msg.addTextListener(this);
        sending = (Container)findNamedComponent("sending", this);
        sending.setVisible(false);
        name = (RichTextFigure)findNamedFigure("name", this);

        presentIcon = (ItemIconBoard2)findNamedComponent("pre_icon", this);
        presentName = (TextFigure)findNamedFigure("pre_name", this);
        // Starts disabled; textValueChanged enables it once the message is non-empty.
        send.setEnabled(false);
    }

    public void setFrom (int uid) {
        from = uid;
    }

    public void setTo (UserInfo ui) {
        to = ui;
        name.setText(new StringBuilder().append(">> ").append(ui.name).toString());
    }

    public void setPresent (ShopData.Item[] _sa, int _idx , int _num) {
        // _idx must be a valid index into _sa, or this throws before any field changes.
        item = _sa[_idx];
        siid = item.getID(true);
        num = _num;
        idx = _idx;

        UserItems.Item uitem = new UserItems.Item();
        uitem.kind = item.kind;
        uitem.id = item.id;
        // The count is narrowed to short for the icon, so only values up to 32767 show as given.
        uitem.num = (short) _num;
        presentIcon.setItems(new UserItems.Item[]{ uitem });
        presentName.setText(item.getName());
    }

    void close () {
        ((AmpedDialog)getParent()).end();
    }

    public void actionPerformed (ActionEvent e) {
        Object src = e.getSource();
        if (src == send) {
            // A press with an empty message is ignored, in case the button was enabled some other
            // way.
            if (msg.getText().length() == 0) {
                return;
            }
            playSound(1004);
            send.performMethod("blink");

            GetAmped2 amped = GetAmped2.getAmped2();
            // Without a client instance the button blinks but nothing is sent.
            if (amped == null) {
                return;
            }

            MailMessage mm = new MailMessage();
            mm.from = from;
            mm.to = to.useridhash;
            mm.message = msg.getText();
            try {
                // The timestamp is set before the request, so the cached copy carries the time of
                // sending.
                mm.time = System.currentTimeMillis();
                // Visibility is changed under PAINT_LOCK so painting never sees it half changed.
                synchronized (KWTManager.PAINT_LOCK) {
                    sending.setVisible(true);
                }
                sending.performMethod("start");
                // Sleeps on the calling thread, 500 ms before the request and 300 ms after it, so
                // the sending animation has time to play.
                Thread.sleep(500);
                buyPresent(mm);
                Thread.sleep(300);
                playSound(1004);
                sending.performMethodAndWait("done");
                close();
            } catch (AmpedException ex) {
                // For error 105 with the shop lineup enabled, the lineup is reloaded and the same
                // MailMessage is bought once more; a second failure is not retried again.
                if (ex.getErrorID() == 105) {
                    GameSetting set = GameSetting.getSetting();
                    if (set.shoplineupenabled) {
                        try {
                            amped.checkShopLineup();
                            buyPresent(mm);
                            Thread.sleep(300);
                            playSound(1004);
                            sending.performMethodAndWait("done");
                            close();
                            AmpedPopupWindow.smallInfoPopup("$shop.info.updatelineup", sending, 1);
                        } catch (AmpedException ex2) {
                            sending.performMethodAndWait("err");
                            playSound(1004);
                            if (ex2.getErrorID() == 97) {
                                AmpedPopupWindow.smallInfoPopup("$shop.err.lessmoney", sending, 1);
                            }
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                            System.err.println("Mail sending failed...");
                            sending.performMethodAndWait("err");
                            playSound(1004);
                        }
                    } else {
                        // With the lineup disabled, the panel shows an error dialog, closes, and
                        // merges the shop diff into FluidSetting.
                        AmpedDialog.showErrorDialog(null, ex, getKWTManager());
                        close();
                        reload = true;
                        FluidSetting.getSetting();
                        FluidSetting.margeDiff(FluidSetting.MASK_SHOP_DIFF);
                    }
                } else {
                    // Any other server error plays the err animation and leaves the panel open;
                    // error 97 also shows the low-money popup.
                    sending.performMethodAndWait("err");
                    playSound(1004);
                    if (ex.getErrorID() == 97) {
                        AmpedPopupWindow.smallInfoPopup("$shop.err.lessmoney", sending, 1);
                    }
                }
            } catch (Exception ex) {
                // Non-server failures are logged and also leave the panel open so the user can try
                // again.
                ex.printStackTrace();
                System.err.println("Mail sending failed...");
                sending.performMethodAndWait("err");
                playSound(1004);
            }
            // Runs after every outcome, including after close(), so the indicator is always hidden
            // again.
            synchronized (KWTManager.PAINT_LOCK) {
                sending.setVisible(false);
            }
        } else if (src == cancel) {
            close();
        }
    }

    /**
     * Sends cmd with a two-element argument: the lineup version as a Long when the lineup is
     * enabled, or the shop update time as an Integer otherwise, followed by arg. Returns null when
     * there is no client instance.
     */
    private Object buycommand(String cmd, Object arg) throws ga2.data.net.AmpedException {
        Object o = null;

        GetAmped2 amped = GetAmped2.getAmped2();
        if (amped != null) {
            GameSetting set = GameSetting.getSetting();
            if (set.shoplineupenabled) {
                o = amped.command(cmd,
                        new Object[]{new Long(set.shoplineup.getVersion()), arg}, 1000000);
            } else {
                int updateTime = FluidSetting.getSetting().updateTime_shop;
                o = amped.command(cmd,
                        new Object[]{new Integer(updateTime), arg}, 1000000);
            }
        }

        return o;
    }

    private void buyPresent (MailMessage mm) throws ga2.data.net.AmpedException {
        GetAmped2 amped = GetAmped2.getAmped2();
        Object arg = null;
        if (amped != null) {
            Object o = null;
            // Kind 5 sends the array index in the third slot instead of the count; for
            // setPresent(items, 2, 3), kind 5 sends {mm, siid, 2} and any other kind sends {mm,
            // siid, 3}.
            if (item.kind == 5) {
                arg = new Object[]{mm, new Integer(siid), new Integer(idx)};
            } else {
                arg = new Object[]{mm, new Integer(siid), new Integer(num)};
            }
            o = buycommand("buy_present", arg);

            // The server reply is applied to the user data before the mail is cached, so a failing
            // command leaves the cache unchanged.
            amped.updateUserData(o);
            // メールキャッシュに新規メールを登録しておく。
            MailCache mc = amped.getMailCache();
            mc.addMessages(new MailMessage[]{mm});
            // Set only after the command and the caching both succeed.
            sent = true;
        }
    }

    public void textValueChanged (TextEvent e) {
        Object src = e.getSource();
        if (src == msg) {
            // Keeps the send button in step with the message: enabled exactly while the text is
            // non-empty.
            send.setEnabled(msg.getText().length() > 0);
        }
    }
}
