/*
 * Finds out whether the server has real-money charge results for the user and shows them.
 * check(int) runs on the thread pool after a delay. When newrmchargeenabled is set, it only asks
 * the server and stores the answer in isrmcharge; charge() later performs the charge through
 * RMChargeStartDialog. Otherwise the older check(boolean) fetches and applies the result at once.
 * Both paths write the new balances into the user data under udlock and then show RMChargeDialog
 * and CoinBonusDialog. The static flags checking, isrmcharge and showcharge are shared between the
 * pool thread and callers, and getRM refreshes only the real-money value.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.UserData;
import ga2.data.UserTalkFlags;
import ga2.data.net.RMChargeInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;

import raldelin.data.ScriptModelData;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class RMChargeDialog extends Container {

	/**
	 * checking is true from the start of check(int) until its background task ends. isrmcharge
	 * records that a charge is pending, and showcharge marks that charge() is running.
	 */
	static boolean checking;
	static boolean isrmcharge;
	static boolean showcharge;

	public static boolean isChecking() {
		return checking;
	}

	public static boolean isRMCharge() {
		// Both conditions are required, so a pending result is ignored when the new flow is
		// switched off.
		if (isrmcharge && GameSetting.getSetting().newrmchargeenabled) return true;
		return false;
	}

	public static void check(final int delay) {

		// Once a charge is known to be pending, no further background check is started.
		if (isRMCharge()) return;

		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped == null || GameSetting.getSetting().sdoa) return;


		// checking is set before the task is submitted. The task clears it at the end even after
		// an exception, because the catch swallows it. delay is passed to Thread.sleep, so it is
		// in milliseconds.
		checking = true;
		amped.getThreadPool().start(new Runnable() {
			public void run() {
				try {
					Thread.sleep(delay);
					if (GameSetting.getSetting().newrmchargeenabled) {
						isrmcharge = checkOnly(false);
					}
					else {
						check(false);
					}
				}
				catch (Exception e) {
				}
				checking = false;
			}
		});

	}

	/**
	 * Returns false for every failed precondition and for any exception; it returns true only when
	 * the server answers Boolean true.
	 */
	static boolean checkOnly(boolean coincheck) {

		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped == null || GameSetting.getSetting().sdoa) return false;

		UserTalkFlags flags = (amped.getUserData() == null) ? null : amped.getUserData().talkflags;
		if (flags == null || !flags.getFlag(11)) return false;

		if (amped.getConnectionState() <= 0) {
			System.out.println("not connected at check rmcharge");
			return false;
		}

		try {
			// The coincheck flag is sent as a single int, 1 or 0.
			Boolean ret = (Boolean)amped.command("rmcharge_check", new int[]{ coincheck ? 1 : 0 }, 300000);
			return ret.booleanValue();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("check_rmcharge error. ignored : "+e);
		}
		return false;

	}

	/**
	 * showcharge stops a second call from opening the dialogs while one is running. Both flags are
	 * cleared when the try is left, whether by completing, an earlier return or an exception.
	 */
	public static void charge() {

		// Does nothing unless an earlier checkOnly call set isrmcharge.
		if (!isrmcharge) return;
		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped == null || GameSetting.getSetting().sdoa) return;

		if (showcharge) return;
		showcharge = true;

		try {
			UserTalkFlags flags = (amped.getUserData() == null) ? null : amped.getUserData().talkflags;
			if (flags == null || !flags.getFlag(11)) return;

			if (amped.getConnectionState() <= 0) {
				System.out.println("not connected at check rmcharge");
				return;
			}

			boolean coincheck = false;

			// charge() always passes false to the start dialog.
			RMChargeStartDialog sd = new RMChargeStartDialog(coincheck);
			sd.playSound(1032);
			AmpedDialog.showAmpedDialog(sd, amped.getRootPanel().getKWTManager());

			// info is set by the start dialog's request; it stays null when the request failed or
			// the dialog was closed without it.
			RMChargeInfo info = sd.info;
			if (info == null) return;
			if (info.rmgain > 0 || info.vipgain > 0) {

				synchronized (amped.udlock) {
					UserData ud = amped.getUserData();
					if (ud != null) {
						ud.items.setRealMoney(info.rm, true);
						ud.items.setVIPPoint(info.vippoint);
						ud.items.setVIPLevel(info.viplv);
						// Param 17 is set only when the setting is nonzero and the server also
						// flags the gacha price restriction.
						if (GameSetting.getSetting().restrictiongacharmchargeprice != 0 && info.restrictiongachaprice) {
							ud.items.putParam(17, true);
						}
						amped.updateUserData(ud.items);
					}
				}

				RMChargeDialog d = new RMChargeDialog(info, false);
				d.playSound(1032);
				AmpedDialog.showAmpedDialog(d, amped.getRootPanel().getKWTManager());
			}
			// The coin dialog does not depend on the money gain; when both apply it follows the
			// money dialog.
			if (info.coinget > 0) {
				CoinBonusDialog d = new CoinBonusDialog(info);
				d.playSound(1032);
				AmpedDialog.showAmpedDialog(d, amped.getRootPanel().getKWTManager());
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("check_rmcharge error. ignored : "+e);
		}
		finally {
			isrmcharge = false;
			showcharge = false;
		}
	}

	/**
	 * Same result handling as charge(), but the "rmcharge" command is sent directly, without the
	 * start dialog and without the showcharge guard.
	 */
	static void check(boolean coincheck) {

		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped == null || GameSetting.getSetting().sdoa) return;

		try {
			UserTalkFlags flags = (amped.getUserData() == null) ? null : amped.getUserData().talkflags;
			if (flags == null || !flags.getFlag(11)) return;

			if (amped.getConnectionState() <= 0) {
				System.out.println("not connected at check rmcharge");
				return;
			}

			RMChargeInfo info = (RMChargeInfo)amped.command("rmcharge", new int[]{ coincheck ? 1 : 0 }, 300000);
			if (info == null) return;

			if (info.rmgain > 0 || info.vipgain > 0) {

				synchronized (amped.udlock) {
					UserData ud = amped.getUserData();
					if (ud != null) {
						ud.items.setRealMoney(info.rm, true);
						ud.items.setVIPPoint(info.vippoint);
						ud.items.setVIPLevel(info.viplv);
						if (GameSetting.getSetting().restrictiongacharmchargeprice != 0 && info.restrictiongachaprice) {
							ud.items.putParam(17, true);
						}
						amped.updateUserData(ud.items);
					}
				}

				RMChargeDialog d = new RMChargeDialog(info, false);
				d.playSound(1032);
				AmpedDialog.showAmpedDialog(d, amped.getRootPanel().getKWTManager());
			}
			if (info.coinget > 0) {
				CoinBonusDialog d = new CoinBonusDialog(info);
				d.playSound(1032);
				AmpedDialog.showAmpedDialog(d, amped.getRootPanel().getKWTManager());
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("check_rmcharge error. ignored : "+e);
		}
	}

	KWTStruct srt;
	Container close;

	/**
	 * When err is true, the error message replaces the normal info text, and the numbers are shown
	 * either way.
	 */
	public RMChargeDialog(RMChargeInfo info, boolean err) {

		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/rmcharge2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

		setText("rmgain", RaldelinUtil.getScoreString(info.rmgain));
		setText("rm", RaldelinUtil.getScoreString(info.rm));
		// With new_medal set, all VIP fields are blank. viplv is blank in both branches.
		if (GameSetting.getSetting().new_medal) {
			setText("viptotal", "");
			setText("vipptgain", "");
			setText("vippt", "");
			setText("viplv", "");
		}
		else {
			setText("vipptgain", RaldelinUtil.getScoreString(info.vipgain));
			setText("vippt", RaldelinUtil.getScoreString(info.vippoint));
			setText("viplv", "");
		}
		if (err) {
			setText("info", GameSetting.getSetting().getLocalText("$rmcharge.err"));
		}
		else {
			setText("info", GameSetting.getSetting().getLocalText("$rmcharge.info"));
		}

		close = (Container)findNamedComponent("close",this);
		close.addActionListener(this);

	}

	/**
	 * The parent must be a Window; the cast is not checked.
	 */
	void close() {

		((Window)getParent()).end();

	}

	public void actionPerformed(ActionEvent e) {

		Object src = e.getSource();
		if (src == close) {
			close();
		}

	}

	static class CoinBonusDialog extends Container {

		KWTStruct srt;
		Container close;
		KGLCanvas kgl;

		public CoinBonusDialog(RMChargeInfo info) {
			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/coinbonus.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);
			setText("num", ""+info.coinget);
			// When coinstock is 0 the fullstock text is cleared; otherwise it is filled with the
			// localized message and the stock count.
			if (info.coinstock == 0) setText("fullstock", "");
			else setText("fullstock", GameSetting.getSetting().getLocalText("$coinbonus.fullstock", ""+info.coinstock));


			kgl = (KGLCanvas)findNamedComponent("medal", this);
			GameSetting set = GameSetting.getSetting();
			// The medal model is loaded from the path held by an event item, and the item's index
			// depends on new_medal.
			ScriptModelData smd = (ScriptModelData)ResourceManager.getContent((String)set.getEventItem(set.new_medal ? 42 : 1).arg);
			kgl.updateMatrix();
			kgl.setScriptModelData(smd);
			kgl.startScript("start");


			close = (Container)findNamedComponent("close",this);
			close.addActionListener(this);

		}

		void close() {

			((Window)getParent()).end();

		}

		public void actionPerformed(ActionEvent e) {

			Object src = e.getSource();
			if (src == close) {
				close();
			}

		}


	}

	/**
	 * Unlike the other entry points, this does not check sdoa. It sends "getrm" and writes the
	 * returned value as the real-money balance.
	 */
	public static void getRM() {
		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped == null) return;

		try {
			UserTalkFlags flags = (amped.getUserData() == null) ? null : amped.getUserData().talkflags;
			if (flags == null || !flags.getFlag(11)) return;

			if (amped.getConnectionState() <= 0) {
				System.out.println("not connected at getRM");
				return;
			}

			Integer result = (Integer)amped.command("getrm", null, 300000);
			if (! (result instanceof Integer)) return;
			// A result of -1 leaves the stored balance unchanged.
			if (result.intValue() != -1) {
				synchronized (amped.udlock) {
					UserData ud = amped.getUserData();
					if (ud != null) {
						ud.items.setRealMoney(result.intValue(), true);
						amped.updateUserData(ud.items);
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("getrm error. ignored : "+ex);
		}
	}
}
