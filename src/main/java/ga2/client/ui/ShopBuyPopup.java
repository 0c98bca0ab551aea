/*
 * The base for shop purchase popups: it runs one purchase flow and leaves the item-specific steps
 * to subclasses. doBuy calls preProccess and then buyProccess; on success it marks the popup
 * bought, calls buySuccessed, ends the popup and calls RMChargeDialog.check. Server errors go to
 * catchBuyException, which may reload the shop lineup and retry once with firstTry false, and
 * endcount lets doBuy tell whether that handling already ended the popup. buycommand wraps a
 * client command with either the lineup version or the shop update time.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.SDOAClient;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;

public abstract class ShopBuyPopup extends AmpedPopupWindow {
    protected Container ok;

    /**
     * Once set it is never cleared, so any later doBuy call does nothing.
     */
    private boolean buyed = false;
    public final boolean isBuyed () {
        return buyed;
    }
    protected final void buyed () {
        buyed = true;
    }

    /**
     * Stored so that a lineup retry reuses the same coupon.
     */
    protected int couponitemid;

    /**
     * Incremented by each end() call; doBuy compares it before and after catchBuyException.
     */
    private int endcount = 0;

    public ShopBuyPopup () {
        super();
    }

    public ShopBuyPopup (KWTStruct srt) {
        super(srt);
    }

    public ShopBuyPopup (ContainerData cd, Library lib) {
        super(cd, lib);
    }

    public abstract void close ();

    public void end () {
        endcount++;
        setEnabled(false);
        // The SDOA balance check runs only after a successful purchase and only when sdoa is on.
        if (isBuyed() && GameSetting.getSetting().sdoa) {
            SDOAClient.checkBalance();
        }
        super.end();
    }

    /**
     * The first element of the argument is the lineup version as a Long when the lineup is
     * enabled, or the shop update time as an Integer otherwise. Returns null when there is no
     * client instance.
     */
    protected final static Object buycommand(String cmd, Object arg) throws ga2.data.net.AmpedException {
        Object o = null;

        GetAmped2 amped = GetAmped2.getAmped2();
        if (amped != null) {
            GameSetting set = GameSetting.getSetting();
            if (set.shoplineupenabled) {
                o = amped.command(cmd,
                        new Object[]{new Long(set.shoplineup.getVersion()), arg},
                            1000000);

            } else {
                int updateTime = FluidSetting.getSetting().updateTime_shop;
                o = amped.command(cmd,
                        new Object[]{new Integer(updateTime), arg},
                            1000000);
            }
        }

        return o;
    }

    protected final void doBuy (boolean firstTry) {
        doBuy(firstTry, 0);
    }

    protected final void doBuy (boolean firstTry, int couponid) {
        couponitemid = couponid;

        if (! isBuyed()) {
            // If preProccess returns false, doBuy returns without ending the popup.
            if (preProccess(firstTry)) {
                boolean continuebuy = false;
                try {
                    if (buyProccess()) {
                        buyed();
                        buySuccessed();
                        end();
                        RMChargeDialog.check(true);
                        return;
                    }
                } catch (AmpedException ex) {
                    // Error 38 with the argument "guildmake" shows the duplicate-name popup and
                    // keeps the popup open so the user can change the name.
                    if (ex.getErrorID() == 38 && ex.getArgument() instanceof String &&
                        "guildmake".equals((String) ex.getArgument())) {
                            AmpedPopupWindow.smallInfoPopup("$shop.err.dupguildname", ok, 1);
                            continuebuy = true;
                    } else {
                        // If catchBuyException ended the popup, for example through a retry,
                        // endcount changes and doBuy skips its own end(); after a plain message
                        // popup endcount stays the same and the popup ends below.
                        int ends = endcount;
                        catchBuyException(firstTry, ex);
                        continuebuy = endcount != ends;
                    }
					// In the Korean language setting, each failure also calls
					// RMChargeDialog.getRM() and buyFault.
					if(GameSetting.getSetting().isLanguage("kr")){
						RMChargeDialog.getRM();
						buyFault();
					}
                } catch (Exception e) {
                    e.printStackTrace();
                    AmpedPopupWindow.smallInfoPopup(e.getMessage(), ok, 1);
					if(GameSetting.getSetting().isLanguage("kr")){
						RMChargeDialog.getRM();
						buyFault();
					}
                }
                // buyProccess returning false also reaches here with continuebuy false, so the
                // popup ends.
                if (! continuebuy) {
                    end();
                }
            }
        }
    }

    /**
     * 購入処理を行うまえに必要な処理を書いてください。
     * <b>このメソッドと buyProccess メソッドは区別されている</b>ので注意してください。
     * ret false で購入処理を即中断します。 buyFault など呼ぶ必要があるときは呼んで下さい 
     */
    protected abstract boolean preProccess (boolean firstTry);

    /**
     * ここに購入コマンドを発行するメソッドをおいてください。
     * ret false で購入処理を即中断します。 buyFault など呼ぶ必要があるときは呼んで下さい 
     */
    protected abstract boolean buyProccess () throws AmpedException;

    protected void catchBuyException (boolean firstTry, AmpedException ex) {
        if (ex.getErrorID() == 97) { // insufficient money
            AmpedPopupWindow.smallInfoPopup("$shop.err.lessmoney", ok, 1);
        } else if (ex.getErrorID() == 105) {
            // shop（ロビーコマンド）のバージョン違い
            GameSetting set = GameSetting.getSetting();
            if (set.shoplineupenabled) {
                GetAmped2 amped = GetAmped2.getAmped2();
                    // The retry happens only on the first try and with a client present.
                    // updatedShopLineupData runs only when checkShopLineup returns true, but the
                    // retry happens either way.
                    if (firstTry && amped != null) {
                        // 一度だけの再実行を試行
                        if (amped.checkShopLineup()) {
                            updatedShopLineupData();
                        }
                        AmpedPopupWindow.smallInfoPopup("$shop.info.updatelineup", ok, 1);
                        doBuy(false, couponitemid);
                    } else {
                        AmpedPopupWindow.smallInfoPopup("$shop.err.differentversion", ok, 1);
                    }
                    // Returns without ending: a retry ends the popup through its own doBuy, and
                    // endcount shows the change to the caller.
                    return;
            } else {
                // With the lineup disabled, the popup shows an error dialog, ends, closes and
                // merges the shop diff.
                AmpedDialog.showErrorDialog(null, ex, getKWTManager());
                end();
                close();
                FluidSetting.margeDiff(FluidSetting.MASK_SHOP_DIFF);
            }
        } else {
            ex.printStackTrace();
            GameSetting set = GameSetting.getSetting();
            // Only the low byte of the error id selects the text; for id 0x1A5 the key is
            // "$error.amped.a5".
            String msg = set.getLocalText(
                "$error.amped." + Integer.toHexString(ex.getErrorID() & 0xFF)
                );
            AmpedPopupWindow.smallInfoPopup(msg, ok, 1);
        }
    }

    /** 購入処理エラー時、初期化に入っているshoplineupの処理をします。 */
    protected abstract void updatedShopLineupData ();

    /** 購入処理成功時、 ButtonChain をよぶ等必要ならここでしてください。 */
    protected abstract void buySuccessed ();

    /** 購入処理が失敗時に、 ButtonChain の制約をなくす等必要ならばここで行ってください。 */
    protected abstract void buyFault ();

// Event Override
    protected boolean checkEnd (Event e) {
        // Escape and event id 16385 end the popup; other keys and other events keep it open.
        switch (e.getID()) {
            case 401: // key pressed
                switch (((KeyEvent)e).getKeyCode()) {
                    case 27: // escape
                        return true;

                    default: return false;
                }

            case 16385:
                return true;
        }

        return false;
    }
}
