/*
 * Builds and runs the lounge stage's menu layer. The constructor loads a layout, picks a menu
 * panel by stage mode, binds every menu button and sets each one's visibility from the settings.
 * Clicks, hovers and hotkeys all lead to the same show* methods. Each of these hides the top panel
 * and menu, opens a dialog or panel, then restores them, and showKeyPressMenu turns the key that
 * closed a dialog into the next menu. updateFrame runs every frame: it retires the roten menu when
 * its ticket runs out and applies deferred auto-match marks. The global shop is a single
 * GlobalShop held under glshoplock, opened during an NPC talk, filled by an asynchronous server
 * reply and closed by lounge events or by the user.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SDOAClient;
import ga2.client.ui.AutoMatchEntryDialog;
import ga2.client.ui.AutoMatchEntryInfoWindow;
import ga2.client.ui.DestinationBoard;
import ga2.client.ui.DuelBattlePanel;
import ga2.client.ui.GuildBattleEntryDialog;
import ga2.client.ui.GuildBattleEntryInfoWindow;
import ga2.client.ui.ItemListPopup;
import ga2.client.ui.RMChargeDialog;
import ga2.client.ui.RankingDialog;
import ga2.client.ui.RotenBuyPanel;
import ga2.client.ui.RotenChoosePanel;
import ga2.client.ui.RotenStatusPanel;
import ga2.client.ui.SettingDialog;
import ga2.client.ui.ShopBuyPanel;
import ga2.client.ui.ShopPanelBase;
import ga2.client.ui.ShopPresentPanel;
import ga2.client.ui.ShopSellPanel;
import ga2.client.ui.SkinBBSConsentWindow;
import ga2.client.ui.StageMenuHandler;
import ga2.client.ui.TalkPanel;
import ga2.client.ui.TopPanel;
import ga2.client.ui.WorldMapScene;
import ga2.data.EventItem;
import ga2.data.GlobalShopData;
import ga2.data.LoungeData;
import ga2.data.NPCInfo;
import ga2.data.RankData;
import ga2.data.ShoppingData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserTalkFlags;
import ga2.data.WorldMapData;
import ga2.data.net.AmpedException;
import ga2.data.net.AutoMatchInfo;
import ga2.data.net.ChatMessage;
import ga2.data.net.LoungeInfo;
import ga2.data.net.RotenInfo;
import ga2.gfx.Camerawork;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.TournamentReward;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.LoungeEvent;
import ga2.stage.event.PlayerEmotionEvent;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.event.ApplicationListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.ServerTime;

public class LoungeStagePanel extends StagePanel
{
	/**
	 * Layout loaded in the constructor; on the first frame it is also handed to the top panel as
	 * its parent struct.
	 */
	KWTStruct srt;
	Container exit, destboard;
	/**
	 * Holder of the mode-specific menu panel; shop, roten and duel screens hide it and closing
	 * them shows it again.
	 */
	public Container menucnt;
	Container skinbbsmenu;
	Container rotenmenu;
	Container chbbsmenu;
	Container gatmenu, automatchrejectmenu, automatchreadymenu, automatchmenu;
	Container playbackmenu;
	Container mfmenu;
	Container shopmenu;
	Container playermenu;
	Container rankingmenu;
	Container duelmenu;
	Container settingmenu;
	Container sbbsdisablehelp;
	Container buymenu;
	Container sellmenu;
	Container presentmenu;
	Container rmchargemenu;
	ShoppingData shopping;

	/**
	 * Set when the duel list is opened so updateFrame's automatic opening is not posted again
	 * every frame; nothing in this class clears it.
	 */
	boolean isShownDuelPlayerList = false;
	/**
	 * True until the first updateFrame has shown help and started the menu effect under the paint
	 * lock.
	 */
	boolean first = true;
	Container shoppanel;
	NavigationButton navibutton;
	public AutoMatchEntryInfoWindow ameiw;
	/**
	 * Player mark waiting to be applied by updateFrame once showreentrymarktime has passed; 0
	 * means nothing is pending.
	 */
	int showreentrymark = 0;
	long showreentrymarktime;

	/**
	 * The layout must be set and the stage canvas placed before any findNamedComponent lookup,
	 * because every menu button is found by name inside that layout.
	 */
	public LoungeStagePanel(StageConnector c, float cw, float ch)
	{
		super(c);
		setRect(0,0, cw, ch);
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_lounge2.kwt");
		setStruct(srt);

		placeStageCanvas(con.getStageCanvas());

		init();

		GetAmped2 ga2 = GetAmped2.getAmped2();
		toppanel = (TopPanel)findNamedComponent("toppanel", this);
		toppanel.setTopMenuType(0);
		toppanel.setGetAmped2(ga2);
		toppanel.setStageConnector(c);
		toppanel.performMethod("showTop");

		Container m = (Container)findNamedComponent("stageandmenu", this);

		navibutton = new NavigationButton((Container)findNamedComponent("navigation", this));

		GameSetting set = GameSetting.getSetting();
		// Stage modes not listed in the switch keep this default square menu panel.
		String menuset = "e:menu_square";
		switch(c.getStage().getStageMode())
		{
		case 11:
			menuset = "e:menu_shop";
			break;
		case 12:
			// The auto-match variant needs both the global setting and the current channel to
			// allow auto-match; otherwise the plain tournament menu is used.
			if (set.automatchenabled && ga2.getCurrentChannel().automatch_enable)
			{
				menuset = "e:menu_gat_automatch";
			}
			else
			{
				menuset = "e:menu_gat";
			}
			break;
		case 13:
			menuset = "e:menu_mf";
			break;
		case 17:
			menuset = "e:menu_valshark";
			break;
		}
		// The chosen panel data is instantiated as a fresh container and placed at the bounds
		// stored in the library.
		ContainerData mscd = srt.getLibrary().getPanel(menuset);

		Container msc = new Container();
		msc.setContainerData(mscd, srt.getLibrary());

		msc.bnd.set(mscd.bnd);
		msc.updateMatrix();
		msc.setMouseAccessible(false);

		if (toppanel == null)
		{
			add(msc);
		}
		else
		{
			// With a top panel present, the menu is inserted at the fever entry's position in the
			// top panel rather than added to this panel.
			toppanel.insert(msc, toppanel.fever.getEntry());
		}
		menucnt = msc;

		FluidSetting fs = FluidSetting.getSetting();
		stagemenu = new StageMenuHandler(this, m);

		// Several buttons share a hotkey label (F3, F4, F6) because a stage mode shows only some
		// of them, and showKeyPressMenu tries each candidate in turn.
		settingmenu = findMenu("settingmenu", "$topmenu.help.setting", "[F8]", "setting");

		skinbbsmenu = findMenu("skinbbsmenu", "$topmenu.help.skinbbs", "[F6]", "bbsskin");
		rotenmenu = findMenu("rotenmenu", "$topmenu.help.roten", "[F4]", "roten", true);
		chbbsmenu = findMenu("chbbsmenu", "$topmenu.help.channelbbs", "[F3]", "bbssquare");
		if (chbbsmenu != null)
		{
			chbbsmenu.setVisible(set.chbbsenabled);
		}

		gatmenu = findMenu("gatmenu", "$topmenu.help.tourlist", "[F3]", "stadium");
		automatchrejectmenu = findMenu("automatch_reject", "$topmenu.help.automatch.reject", "", "automatchreject");
		automatchreadymenu = findMenu("automatch_ready", "$topmenu.help.automatch.ready", "", "automatchready");
		playbackmenu = findMenu("playbackmenu", "$topmenu.help.playback", "[F5]", "replay");

		mfmenu = findMenu("mfmenu", "$topmenu.help.tourlist", "[F3]", "megaforce");
		shopmenu = findMenu("shopmenu", "$topmenu.help.shop", "", "");
		playermenu = findMenu("playermenu", "$topmenu.help.chara", "[F7]", "chara");
		rankingmenu = findMenu("rankingmenu", "$topmenu.help.ranking", "[F6]", "ranking");
		duelmenu = findMenu("duelmenu", "$topmenu.help.duel", "[F4]", "duel");

		buymenu = findMenu("buymenu", "$topmenu.help.buy", "[F3]", "marketbuy");
		sellmenu = findMenu("sellmenu", "$topmenu.help.sell", "[F4]", "marketsell");
		presentmenu = findMenu("presentmenu", "$topmenu.help.present", "[F5]", "present");
		rmchargemenu = findMenu("rmchargemenu", "$topmenu.help.rmcharge", "", "cresent");
		if (rmchargemenu != null)
		{
			// The charge button stays visible when there is no client instance; with one, it
			// appears only if the entrance data carries an rmcharge value.
			rmchargemenu.setVisible(ga2 == null || ga2.entrance.rmcharge != null);
		}

		exit = findMenu("exit", "$topmenu.help.exitlobby", "[ESC]", "moveworldmap");

		// The destination board shows an [ESC] label only when the world map is off, matching
		// showKeyPressMenu, where ESC opens the board in that case instead of exiting.
		destboard = findMenu("destboard", "$topmenu.help.destboard", set.worldmapenabled?"":"[ESC]", "move");

		// Korean and Chinese clients set no always-shown help list. Other languages get a per-mode
		// array with one true slot; for example mode 12 builds 11 slots with index 1 true, and
		// mode 17 leaves the list null so nothing is set.
		boolean allhelp = set.isLanguage("kr") || set.isLanguage("cn");
		if (!allhelp)
		{
			boolean[] list = null;
			switch(c.getStage().getStageMode())
			{
			case 11:
				list = new boolean[9]; list[3] = true; break;
			case 12:
				list = new boolean[11]; list[1] = true; break;
			case 13:
				list = new boolean[7]; list[1] = true; break;
			case 17:
				break;
			default:
				list = new boolean[8]; list[2] = true;break;
			}
			if (list != null) setAlwaysHelpList(list);
		}
		toppanel.performMethod("showRadio");
		setRotenMenue();

		// Each button is hidden when its feature flag is off; destselection swaps the shop button
		// for the destination board.
		if (presentmenu != null) if (!fs.presentenabled) presentmenu.setVisible(false);
		if (skinbbsmenu != null) if (!set.skinbbsenabled) skinbbsmenu.setVisible(false);
		if (duelmenu != null) if (!set.duelenabled) duelmenu.setVisible(false);

		if (destboard != null) if (!set.destselection) destboard.setVisible(false);
		if (shopmenu != null) if (set.destselection) shopmenu.setVisible(false);
		if (exit != null) if (!set.worldmapenabled) exit.setVisible(false);

		// The reject button starts hidden; updateAutomatchButton is the only place that swaps it
		// with the ready button.
		if (automatchrejectmenu != null) automatchrejectmenu.setVisible(false);
		if (buymenu != null) buymenu.actioninterval = 1500;
		if (sellmenu != null) sellmenu.actioninterval = 1500;

		sbbsdisablehelp = (Container)findNamedComponent("sbbsdisablehelp", this);
		skinBBSUsableCheck();

		// Only in mode 11 with destination selection: Korean clients fetch the RM value directly,
		// others schedule a check with 1000.
		if (c.getStage().getStageMode() == 11)
		{
			if (set.destselection)
			{
				if (set.isLanguage("kr"))
				{
					RMChargeDialog.getRM();
				}
				else
				{
					RMChargeDialog.check(1000);
				}
			}
		}
		if (c.getStage().getStageMode() == 11)
		{
			GetAmped2.getAmped2().invokeGetDiff_FluidSetting(FluidSetting.MASK_GET_DIFF_SHOP);
		}

		CheckExpiredItemThread thread = new CheckExpiredItemThread(this, 1500);
		thread.start();

		// Restores auto-match state when arriving in the lobby. A tournament reward flagged as
		// auto-match only marks the entry, while reentryautomatch and isAutomatchMovelobby also
		// re-enter with the saved condition. Passing reentry=true defers the player mark by 2000
		// through updateFrame.
		if (ga2 != null)
		{
			ga2.resetBattleFlag();
			if (automatchreadymenu != null)
			{
				if ((ga2.gamereward instanceof TournamentReward) && ((TournamentReward)ga2.gamereward).automatch)
				{
					updateAutomatchButton(true, true);
				}
				else if (ga2.reentryautomatch)
				{
					updateAutomatchButton(true, true);
					readyAutoMatch(false);
				}
				else if (ga2.isAutomatchMovelobby)
				{
					updateAutomatchButton(true, true);
					readyAutoMatch(false);
				}
			}
		}
	}



	/**
	 * Shows a pending game reward once, then clears it so a later frame cannot show it again.
	 */
	void showAutomatchReward()
	{
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if (ga2 == null || ga2.gamereward == null)
		{
			return;
		}
		else
		{
			ga2.getStageConnector().showGameReward(ga2.gamereward);
			ga2.gamereward = null;
		}
	}

	/**
	 * Clears the move-lobby flag and the reward before starting the thread, so a second
	 * updateFrame cannot trigger this twice. The popup and re-entry run on a new thread, so the
	 * caller returns without waiting for them.
	 */
	void showAutomatchMovelobby(final Container c)
	{
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if (ga2 == null || ga2.isAutomatchMovelobby == false)
		{
			return;
		}
		else
		{
			ga2.isAutomatchMovelobby = false;
			ga2.gamereward = null;
			new Thread()
			{
				public void run()
				{
					AmpedPopupWindow.smallInfoPopup(GameSetting.getSetting().getLocalText("$automatch.confirm.movelobby"), c, 0);
					readyAutoMatch(false);
				}
			}.start();
		}
	}

	/**
	 * The disabled-help hint appears only when the skin BBS feature is on but this user may not
	 * use it. Its text names the required rank, or an empty name when the rank is unknown. The
	 * button's enabled state follows usability only while the feature is on.
	 */
	public void skinBBSUsableCheck()
	{
		GameSetting set = GameSetting.getSetting();
		boolean sbbsusable = set.isUsableSkinBBS(con.getUserData());
		if (sbbsdisablehelp != null)
		{
			boolean helpenabled = !sbbsusable && set.skinbbsenabled;
			sbbsdisablehelp.setVisible(helpenabled);
			if (helpenabled)
			{
				RankData.Rank r = set.getRank(set.skinbbs_usablerank);
				sbbsdisablehelp.setHelpValue(set.getLocalText("$topmenu.help.skinbbs.disabled", r!=null?r.name:""));
				sbbsdisablehelp.setCursor(KWTManager.getLibrary().getCursor("finger"));
			}
		}

		if (skinbbsmenu != null)
		{
			if (set.skinbbsenabled)
			{
				skinbbsmenu.setEnabled(sbbsusable);
			}
		}
	}

	/**
	 * A remaining time of -1 means an indefinite ticket and a positive value means time is left;
	 * either way the menu is shown and a shop diff is requested. Only a finite ticket sets
	 * needrotencheck, because only that kind can expire while the panel is up.
	 */
	public void setRotenMenue()
	{
		if (rotenmenu != null)
		{
			FluidSetting fs = FluidSetting.getSetting();
			if (fs.rotenenabled)
			{
				long remainingTime = getRotenRemainingTime(con.getUserData());
				needrotencheck = remainingTime > 0;

				boolean rotenenable = remainingTime == -1 || remainingTime > 0;
				rotenmenu.setVisible(rotenenable);
				if (rotenenable)
				{
					GetAmped2.getAmped2().invokeGetDiff_FluidSetting(FluidSetting.MASK_ROTEN_SHOP_DIFF);
				}
			}
			else
			{
				needrotencheck = false;
				rotenmenu.setVisible(false);
			}
		}
	}

	/**
	 * Scans the user's item list 15 and returns -1 as soon as any roten ticket is indefinite.
	 * Otherwise it returns the largest remaining time, for example 8000 for tickets with 3000 and
	 * 8000 left, and 0 when there are no items.
	 */
	private long getRotenRemainingTime(UserData ud)
	{
		UserItems.Item[] i = ud.items.getList(15);
		if (i == null || i.length < 1)
		{
			return 0;
		}

		long ret = 0;
		long time = ServerTime.getTime();
		for(int l = 0;l < i.length; l++)
		{
			// The event item is dereferenced without a null check, so every item in list 15 is
			// expected to have event item data.
			EventItem ei = GameSetting.getSetting().getEventItem(i[l].id);
			if (ei.arg instanceof EventItem.RotenTicketData)
			{
				if (((EventItem.RotenTicketData)ei.arg).indefinite)
				{
					return -1;
				}
				ret = Math.max(ret, ud.items.getRotenTicketRemain(i[l].id, time));
			}
		}
		return ret;
	}

	/**
	 * True only while the best ticket is finite; updateFrame then polls for its expiry.
	 */
	private boolean needrotencheck;
	/**
	 * Server time at or after which updateFrame recomputes the ticket's remaining time.
	 */
	private long rotenchecktime;
	/**
	 * Setting dialog currently open; while it is non-null, settingmenu ignores further requests.
	 */
	private SettingDialog d;

	void init()
	{
	}

	/**
	 * Per-frame work: roten expiry polling, first-frame setup, automatic duel list, talk state
	 * cleanup and deferred auto-match marks, in that order around the superclass update.
	 */
	public void updateFrame()
	{
		if (needrotencheck && rotenmenu != null && rotenmenu.isVisible())
		{
			long cur = ServerTime.getTime();
			if (rotenchecktime < cur)
			{
				long remainingTime = getRotenRemainingTime(con.getUserData());

				// The recheck interval shrinks as expiry nears: with 60000 remaining, the next
				// check comes 31000 later, and near the end the checks come about every 1000.
				rotenchecktime = cur + 1000 + remainingTime / 2;

				if (remainingTime <= 0)
				{
					rotenmenu.setVisible(false);
					// The help entry is found by the button's index in menucntlist and used in
					// helpcnt, so it is hidden only when help is displayed and both lists have the
					// same size.
					if (ClientSetting.getSetting().disp.help == false || helpcnt.size() != menucntlist.size())
					{
						// no measures
					}
					else
					{
						int i = menucntlist.indexOf(rotenmenu);
						Container h = (Container)helpcnt.get(i);
						h.setVisible(false);
					}
				}
			}
		}
		super.updateFrame();
		if (first)
		{
			// First-frame setup happens under the paint lock so help, parent struct and menu
			// effect appear together in one paint.
			synchronized (KWTManager.PAINT_LOCK)
			{
				showHelp();
				toppanel.setParentStruct(srt);
				startMenuEffect();
			}
			first = false;
		}
		if (duelmenu != null)
		{
			if (duelmenu.isVisible())
			{
				if (isShownDuelPlayerList == false)
				{
					// Opens the duel list automatically when the client has a duel entry pending
					// (isDuelEntry above -1); the duel button resets it to -1 before opening
					// manually.
					if (GetAmped2.getAmped2() != null && GetAmped2.getAmped2().isDuelEntry > -1)
					{
						showDuelPlayerList();
					}
				}
			}
		}
		// A talk panel whose entry is gone has been removed, so the NPC talk state is reset to
		// match.
		if (this.talkingpanel != null && this.talkingpanel.getEntry() == null)
		{
			this.talking = false;
			this.opencancel = false;
			this.talkingnpc = -1;
			this.talkingpanel = null;
		}
		// Waits until the deferred time has passed and the shutter is open, so the mark and
		// follow-up popups appear on a visible stage. A move-lobby notice takes priority over
		// showing the reward.
		if (showreentrymark != 0 && showreentrymarktime < ServerTime.getTime() && !ShutterManager.getManager().isClosed())
		{
			setPlayerMark(showreentrymark, true);
			showreentrymark = 0;

			if (GetAmped2.getAmped2().isAutomatchMovelobby)
			{
				showAutomatchMovelobby(this);
			}
			else {
				showAutomatchReward();
			}
		}
	}

	/**
	 * Returns false only when the user declines to stop trying items on. Client option 30, when it
	 * is Boolean true, clears the whole cart; otherwise only the try-on state is cleared, under
	 * the paint lock.
	 */
	private boolean selectPlayerMenue()
	{
		if (shopping != null && shopping.isTrying())
		{
			String s = AmpedPopupWindow.smallConfiemPopup("$shop.confirm.quittry", playermenu, 2);
			if ("yes".equals(s) == false) return false;

			Object o = ClientSetting.getSetting().map.get(30);
			boolean nocart = o instanceof Boolean ? ((Boolean)o).booleanValue() : false;
			synchronized (KWTManager.PAINT_LOCK)
			{
				if (nocart) shopping.clearCart();
				else shopping.clearTrying();
			}
		}
		return true;
	}

	/**
	 * Drives the navigation button around menu changes. Opening a menu from none frames it out and
	 * stops the effect, and reselecting the current menu frames it in. Closing (-1) frames it in
	 * only when navigation is not immediate, and switching between two menus leaves it alone.
	 */
	public void selectMenu(int menuid)
	{
		if (menuid != -1 || currentmenuid != -1 && !GameSetting.getSetting().isNavigationImmediate())
		{
			if (menuid == currentmenuid || menuid == -1)
			{
				navibutton.frameIn();
				startMenuEffect();
			}
			else if (currentmenuid == -1)
			{
				navibutton.frameOut();
				stopMenuEffect();
			}
		}
		super.selectMenu(menuid);
	}

	/**
	 * Every event first lets a pending RM charge run. Each button then plays the click sound and
	 * blinks before opening its screen.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (RMChargeDialog.isRMCharge()) RMChargeDialog.charge();
		Object src = e.getSource();
		if (src == exit)
		{
			// Leaving with items in the cart asks for confirmation first; declining abandons the
			// exit.
			if (shopping != null && shopping.getCartItemsNum() > 0)
			{
				String s = AmpedPopupWindow.smallConfiemPopup("$shop.confirm.exit", exit, 2);
				if ("yes".equals(s) == false) return;
			}
			playSound(1029);

			// The blink is awaited before the exit action is posted to the stage container with
			// event id 33024 and command "exit".
			exit.performMethodAndWait("blink");
			stagemenu.closeCheck();
			e = new ActionEvent(33024, e.getModifiers(), "exit");
			e.setSource(con.getContainer());

			con.getContainer().postEvent(e);
		}
		else if (src == playermenu)
		{
			if (selectPlayerMenue())
			{
				playSound(1029);
				playermenu.performMethod("blink");
				selectMenu(0);
			}
		}
		else if (src == gatmenu)
		{
			playSound(1029);
			gatmenu.performMethod("blink");
			// The "navi" command opens an alternate menu id, 16 instead of 10; the mf button does
			// the same with 22 and 20.
			if ("navi".equals(e.getActionCommand()))
			{
				selectMenu(16);
			}
			else
			{
				selectMenu(10);
			}
		}
		else if (src == automatchrejectmenu)
		{
			rejectAutoMatch(true);
		}
		else if (src == automatchreadymenu)
		{
			readyAutoMatch(true);
		}
		else if (src == playbackmenu)
		{
			playSound(1029);
			playbackmenu.performMethod("blink");
			selectMenu(15);
		}

		else if (src == chbbsmenu)
		{
			playSound(1029);
			chbbsmenu.performMethod("blink");
			selectMenu(60);
		}
		else if (src == skinbbsmenu)
		{
			// Talk flag 133 records consent to the skin BBS. Streaming clients count as consenting
			// without the dialog, and consent is saved through write_mydata. The flag is read
			// again afterwards, so the board opens only once the user data really holds the flag.
			if (con.getUserData().talkflags.getFlag(133) == false)
			{
				boolean agreement = false;
				GetAmped2 ga2 = GetAmped2.getAmped2();
				if (ga2.isStreaming)
				{
					agreement = true;
				}
				else
				{
					SkinBBSConsentWindow scw = new SkinBBSConsentWindow();

					AmpedDialog.showAmpedDialog(scw, getKWTManager());
					agreement = scw.agreement;
				}
				if (agreement)
				{
					UserTalkFlags t = con.getUserData().talkflags.clone();
					t.setFlag(133, true);
					try
					{
						ga2.updateUserData(ga2.command("write_mydata", t));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}

			if (con.getUserData().talkflags.getFlag(133) == true)
			{
				playSound(1029);
				skinbbsmenu.performMethod("blink");
				selectMenu(61);
			}
		}
		else if (src == rotenmenu)
		{
			playSound(1029);
			rotenmenu.performMethod("blink");
			showRotenChoose();
		}

		else if (src == mfmenu)
		{
			playSound(1029);
			mfmenu.performMethod("blink");
			if ("navi".equals(e.getActionCommand()))
			{
				selectMenu(22);
			}
			else
			{
				selectMenu(20);
			}
		}

		else if (src == buymenu)
		{
			playSound(1029);
			buymenu.performMethod("blink");
			showShopBuy();
		}
		else if (src == sellmenu)
		{
			playSound(1029);
			sellmenu.performMethod("blink");
			showShopSell();
		}
		else if (src == presentmenu)
		{
			playSound(1029);
			presentmenu.performMethod("blink");
			showShopPresent();
		}

		else if (src == rankingmenu)
		{
			playSound(1029);
			rankingmenu.performMethod("blink");
			showRanking();
		}

		else if (src == shopmenu)
		{
			playSound(1029);
			String s = AmpedPopupWindow.smallConfiemPopup("$menu.confirm.goshop", shopmenu, 2);
			if ("yes".equals(s))
			{
				stagemenu.closeCheck();
				connectShop();
			}
		}
		else if (src == settingmenu)
		{
			settingmenu();
		}
		else if (src == rmchargemenu)
		{
			playSound(1029);
			rmchargemenu.performMethod("blink");
			showRMChargeWeb();
		}
		else if (src == duelmenu)
		{
			playSound(1029);
			duelmenu.performMethod("blink");
			GetAmped2 ga2 = GetAmped2.getAmped2();
			// Resetting isDuelEntry to -1 keeps updateFrame from also opening the list
			// automatically.
			ga2.isDuelEntry = -1;
			showDuelPlayerList();
		}
		else if (src == destboard)
		{
			// Leaving for the destination board while entered in auto-match needs confirmation and
			// withdraws the entry.
			if (confiemAutoMatchExit(destboard, 2) == false) return;
			playSound(1029);
			destboard.performMethod("blink");
			showDestBoard();
		}
	}

	/**
	 * Asks only while an auto-match entry exists, which is when the reject button is visible. A
	 * yes withdraws without a second popup; a no returns false so the caller aborts.
	 */
	public boolean confiemAutoMatchExit(Component c, int layout)
	{
		if (automatchrejectmenu != null && automatchrejectmenu.isVisible())
		{
			String s = AmpedPopupWindow.smallConfiemPopup("$automatch.entry.confirm", c, layout);
			if ("yes".equals(s) == false) return false;
			rejectAutoMatch(false);
		}
		return true;
	}

	/**
	 * Hovering any menu button shows its help; mouseExited hides it for the same set of buttons.
	 */
	public void mouseEntered(MouseEvent e)
	{
		if (RMChargeDialog.isRMCharge()) RMChargeDialog.charge();
		Object src = e.getSource();
		if (src == exit || src == playermenu || src == gatmenu || src == playbackmenu
				|| src == chbbsmenu || src == skinbbsmenu || src == rotenmenu
				|| src == mfmenu || src == buymenu || src == sellmenu || src == presentmenu
				|| src == rankingmenu || src == shopmenu || src == settingmenu
				|| src == rmchargemenu || src == duelmenu
				|| src == destboard || src == automatchrejectmenu || src == automatchreadymenu)
		{
			showHelp(true, (Container)src);
		}
	}

	public void mouseExited(MouseEvent e)
	{
		if (RMChargeDialog.isRMCharge()) RMChargeDialog.charge();
		Object src = e.getSource();
		if (src == exit || src == playermenu || src == gatmenu || src == playbackmenu
				|| src == chbbsmenu || src == skinbbsmenu || src == rotenmenu
				|| src == mfmenu || src == buymenu || src == sellmenu || src == presentmenu || src == rankingmenu
				|| src == shopmenu || src == settingmenu || src == rmchargemenu || src == duelmenu
				|| src == destboard || src == automatchrejectmenu || src == automatchreadymenu)
		{
			showHelp(false, (Container)src);
		}
	}
	
	/**
	 * Returns at once while a setting dialog is open, so repeated clicks or F8 presses cannot
	 * stack dialogs.
	 */
	private void settingmenu()
	{
		if (d != null) return;


		playSound(1029);

		settingmenu.performMethod("blink");

		showSetting();
	}

	protected boolean processKeyEvent(KeyEvent e)
	{
		if (RMChargeDialog.isRMCharge()) RMChargeDialog.charge();
		// Hotkeys count only when none of the 0xc0 modifier bits are held. Korean clients dispatch
		// them here while the menu is visible. For any hotkey, queued key events are then flushed
		// so held or repeated keys do not pile up behind a dialog.
		if ((getKWTManager().getModifires() & 0xc0) == 0)
		{
			GameSetting set = GameSetting.getSetting();
			if (set.isLanguage("kr") && e.getID() == 401 && menucnt.isVisible())
			{
				if (hotKeyPressed(e.getKeyCode()))
				{
					showKeyPressMenu(e.getKeyCode());
				}
			}

			if (hotKeyPressed(e.getKeyCode()))
			{
				KWTManager.getEventQueue().flushEvents(new Class[]{KeyEvent.class});
			}
		}
		// Zoom keys are checked for every key event, whatever the modifiers.
		manualZoom(e);
		return super.processKeyEvent(e);
	}
	
	public boolean hotKeyPressed(int id)
	{
		// F1 .. F8
		if (112 <= id && id <= 119)
		{
			return true;
		}
		// ESC
		else if (id == 27)
		{
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Dialogs return the hotkey that closed them, and this method is called with that key, so
	 * pressing another hotkey inside a dialog moves straight to that menu. A negative key, as
	 * returned when a dialog closes normally, does nothing.
	 */
	public void showKeyPressMenu(int key)
	{
		if (key < 0) return;
		KWTManager.getEventQueue().flushEvents(new Class[]{KeyEvent.class});
		switch(key)
		{
		case 27:
		{
			// ESC with no menu open exits to the world map when it is enabled, or else opens the
			// destination board; with a menu open it closes the menu.
			if (currentmenuid == -1)
			{
				if (GameSetting.getSetting().worldmapenabled)
				{
					playSound(1029);
					exit.performMethodAndWait("blink");
					stagemenu.closeCheck();
					ActionEvent e = new ActionEvent(33024, 0, "exit");
					e.setSource(con.getContainer());

					con.getContainer().postEvent(e);
				}
				else if (executable(destboard))
				{
					playSound(1029);
					destboard.performMethod("blink");
					showDestBoard();
				}
			}
			else
			{
				selectMenu(-1);
			}
		}
		break;
		case 112:
			if (executable(toppanel))
			{
				// F1 and F2 chain on whatever key the top panel's help or mail window was closed
				// with.
				showKeyPressMenu(toppanel.showHelp());
			}
			break;
		case 113:
			if (executable(toppanel))
			{
				showKeyPressMenu(toppanel.showMail());
			}
			break;
		case 114:
		{
			// F3 goes to the first executable button of tournament, megaforce, channel BBS and
			// buy; F4 to F6 follow the same first-match order.
			if (executable(gatmenu))
			{
				playSound(1029);
				gatmenu.performMethod("blink");
				selectMenu(10);
			}
			else if (executable(mfmenu))
			{
				playSound(1029);
				mfmenu.performMethod("blink");
				selectMenu(20);
			}
			else if (executable(chbbsmenu))
			{
				playSound(1029);
				chbbsmenu.performMethod("blink");
				selectMenu(60);
			}
			else if (executable(buymenu))
			{
				playSound(1029);
				buymenu.performMethod("blink");
				showShopBuy();
			}
		}
		break;
		case 115:
		{
			if (executable(rotenmenu))
			{
				playSound(1029);
				rotenmenu.performMethod("blink");
				showRotenChoose();
			}
			else if (executable(sellmenu))
			{
				playSound(1029);
				sellmenu.performMethod("blink");
				showShopSell();
			}
			else if (executable(duelmenu))
			{
				playSound(1029);
				duelmenu.performMethod("blink");
				GetAmped2 ga2 = GetAmped2.getAmped2();
				ga2.isDuelEntry = -1;
				showDuelPlayerList();
			}
		}
		break;
		case 116:
		{
			if (executable(presentmenu))
			{
				playSound(1029);
				presentmenu.performMethod("blink");
				showShopPresent();
			}
			else if (executable(playbackmenu))
			{
				playSound(1029);
				playbackmenu.performMethod("blink");
				selectMenu(15);
			}
		}
		break;
		case 117:
			if (executable(rankingmenu))
			{
				playSound(1029);
				rankingmenu.performMethod("blink");
				showRanking();
			}
			else if (GameSetting.getSetting().isUsableSkinBBS(con.getUserData()))
			{
				if (executable(skinbbsmenu))
				{
					playSound(1029);
					skinbbsmenu.performMethod("blink");
					selectMenu(61);
				}
			}
			break;
		case 118:
			if (executable(playermenu))
			{
				if (selectPlayerMenue())
				{
					playSound(1029);
					playermenu.performMethod("blink");
					selectMenu(0);
				}
			}
			break;
		case 119:
			if (executable(settingmenu))
			{
				settingmenu();
			}
			break;
		}
	}
	
	/**
	 * Works only when manual zoom is enabled and the camera is the lobby camera. Pressing page up
	 * zooms with 0.8 and page down with 1.8; the other event id, on either key, stops the zoom.
	 */
	void manualZoom(KeyEvent e)
	{
		GameSetting set = GameSetting.getSetting();
		Camerawork c = con.getCamerawork();
		if (set.manualzoom == false) return;

		if (c instanceof Camerawork.Lobby == false) return;
		Camerawork.Lobby lc = (Camerawork.Lobby)c;

		int key = e.getKeyCode();
		// 33 / 34: page up / page down
		if (e.getID() == 401)
		{
			if (key == 33)
			{
				lc.manualZoom(0.8f);
			}
			else if (key == 34)
			{
				lc.manualZoom(1.8f);
			}
		}
		else if (e.getID() == 402)
		{
			if (key == 33 || key == 34)
			{
				lc.stopManualZoom();
			}
		}
	}
	
	/**
	 * Moves to the shop through world-map link 3. If that link has an autoset flag not yet set,
	 * the flag is written first. A missing link or link type 0 connects to lounge 3 and installs
	 * the room-exit listener; type 1 connects to the linked event. Any failure reopens the
	 * shutter.
	 */
	void connectShop()
	{
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if (ga2 == null)
		{
			return;
		}
		try
		{
			// A 300 pause before looking up the link and connecting.
			Thread.sleep(300);
			WorldMapData.Link wl = GameSetting.getSetting().worldmap.getLink(3, ga2.getUserData());
			if (wl != null && wl.autoset != 0)
			{
				UserData ud = ga2.getUserData();
				if (ud.talkflags.getFlag(wl.autoset) == false)
				{
					UserTalkFlags t = ud.talkflags.clone();
					t.setFlag(wl.autoset, true);
					ga2.command("write_mydata", t);
				}
			}

			if (wl == null || wl.linktype == 0)
			{
				LoungeInfo i = ga2.getLounge(3);
				ga2.connectLounge(i, 3, true);
				ga2.getStageConnector().getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
			}
			else if (wl.linktype == 1)
			{
				ga2.connectEvent(wl.linkid);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ShutterManager.getManager().open();
		}
	}

	/**
	 * Handles balloon chat (ids 90 and 167) and roten chat (id 119) here, forwarding roten chat
	 * only while a roten status or buy panel can take it; every event is then passed to the
	 * superclass.
	 */
	protected void processAmpedEvent(int pid, AmpedEvent e)
	{
		switch(e.id)
		{
		case 90:
			showBalloonChat((BasicAmpedEvent)e);
			break;
		case 119:
		{
			if (this.getRotenChat() != null)
			{
				ChatMessage mes = (ChatMessage)((BasicAmpedEvent)e).args[0];
				getRotenChat().addMessage(mes);
			}
		}
		break;
		case 167:
			showBalloonChat((BasicAmpedEvent)e, true);
			break;
		}
		
		super.processAmpedEvent(pid, e);
	}
	
	/**
	 * The superclass runs first; navigation and the dice game talk are skipped when there is no
	 * connector.
	 */
	protected void gameready()
	{
		super.gameready();
		if (con == null) return;

		if (GameSetting.getSetting().navigation)
		{
			loungeNavigation();
		}

		dicegameTalk();
	}

	/**
	 * Uses the first navigation entry whose flag is set. Immediate mode starts the NPC talk at
	 * once; otherwise the navigation button is shown and the talk waits for a click.
	 */
	private void loungeNavigation()
	{
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if (ga2 == null)
		{
			return;
		}

		GameSetting set = GameSetting.getSetting();
		Object o = set.getLounge(ga2.getLoungeID());
		if (o instanceof LoungeData)
		{
			LoungeData.Navigation[] navigation = ((LoungeData)o).navigation;
			if (navigation == null) return;
			UserTalkFlags f = ga2.getUserData().talkflags;

			for(LoungeData.Navigation navi : navigation)
			{
				if (navi != null && f.getFlag(navi.flagid, navi.flagkey))
				{
					if (set.isNavigationImmediate())
					{
						talkNPC(navi.npcid, -1, navi.method);
					}
					else
					{
						navibutton.show(navi);
					}
					return;
				}
			}
		}
	}

	private void dicegameTalk()
	{
		// Only in stage mode 3 does a positive talk value 428 start a talk with NPC 503.
		if (con.getStage().getStageMode() != 3)  return;
		UserTalkFlags t = con.getUserData().talkflags;
		if (t != null && t.getValue(428) > 0)
		{
			talkNPC(503);
		}
	}
	
	protected boolean processActionEvent(ActionEvent e)
	{
		// The model click is handled before the superclass sees the action event.
		modelClick(e);
		return super.processActionEvent(e);
	}

	protected void processLoungeEvent(LoungeEvent e)
	{
		// Sub-ids 1 and 2 belong to the global shop; other lounge events are ignored.
		switch(e.subid)
		{
		case 1:
		case 2:
			processGlobalShop(e);
			break;
		}
	}

	/**
	 * Ignored unless the user has talk flag 456 at key 1 and the vender exists. A close event
	 * (sub-id 2) arriving during a talk with the vender's NPC interrupts it once. Otherwise an
	 * open shop gets the event first, and only unconsumed events play the NPC's open or close
	 * emotion.
	 */
	protected void processGlobalShop(LoungeEvent e)
	{
		UserTalkFlags t = con.getUserData().talkflags;
		if (t == null || t.getFlag(456, 1) == false) return;
		GlobalShopData.GlobalVender v = GameSetting.getSetting().globalshop.getVender(e.argi);
		if (v == null) return;

		if (talking && talkingnpc == v.npcid)
		{
			switch(e.subid)
			{
			case 2:
				if (opencancel == false)
				{
					// opencancel makes the interrupt run only once per talk and also stops
					// openGlobalShop from opening a shop afterwards.
					opencancel = true;
					boolean talk = false;
					synchronized (glshoplock)
					{
						if (globalshop != null)
						{
							talk = true;
							globalshop.cancel();
							globalshop = null;
						}
					}
					// The finish handler is replaced, so the interrupted talk ends in
					// TalkInterruptHandler instead of opening the shop.
					talkingpanel.nextLoungeEmotion(0, null, true);
					talkingpanel.setFinishHandler(new TalkInterruptHandler(e.argi, talk), true);
				}
				break;
			}
		}
		else
		{
			boolean b = updateGlobalShop(e);
			if (b) return;

			AmpedModel m = stage.getNPCModel(v.npcid);
			if (m instanceof PlayerViewModel)
			{
				// Emotion 0 stands for none; emotion() skips it, so sub-ids other than 1 and 2
				// play nothing.
				int emoid = 0;
				switch(e.subid)
				{
				case 1:
					emoid = v.openemotion;
					break;
				case 2:
					emoid = v.closeemotion;
					break;
				}
				emotion((PlayerModel)m, emoid);
			}
		}
	}

	/**
	 * Skips a null model or emotion 0 and applies the emotion under the paint lock.
	 */
	private void emotion(PlayerModel pm, int emoid)
	{
		if (pm != null && emoid != 0)
		{
			synchronized (KWTManager.PAINT_LOCK)
			{
				pm.processEmotion(PlayerEmotionEvent.create(pm, emoid));
			}
		}
	}

	/**
	 * Runs when an interrupted vender talk finishes. If a pending shop was cancelled, the NPC
	 * plays "interruptopen"; otherwise the close emotion plays only when the stage reports the
	 * shop as not opened.
	 */
	private class TalkInterruptHandler implements Runnable
	{
		final int venderid;
		final boolean talk;

		TalkInterruptHandler(int venderid, boolean talk)
		{
			this.venderid = venderid;
			this.talk = talk;
		}

		public void run()
		{
			GlobalShopData.GlobalVender v = GameSetting.getSetting().globalshop.getVender(venderid);
			if (v == null) return;
			if (talk)
			{
				talkNPC(v.npcid, 0, "interruptopen");
			}
			else
			{
				if (stage.isGlobalShopOpened(venderid) == false)
				{
					AmpedModel m = stage.getNPCModel(v.npcid);
					if (m instanceof PlayerViewModel)
					{
						emotion((PlayerModel)m, v.closeemotion);
					}
				}
			}
		}
	}

	
	
	/**
	 * Player mark 1 is shown while the ranking dialog is open; the closing key is chained only
	 * while a player still exists.
	 */
	void showRanking()
	{
		setPlayerMark(1);
		RankingDialog d = new RankingDialog();
		selectMenu(-1);
		int key = AmpedDialog.showAmpedDialogHotKeyEnabled(d, getKWTManager(), 117);
		setPlayerMark(0);
		if (con.getPlayer() != null) showKeyPressMenu(key);
	}
	
	/**
	 * The flag is set before posting, so updateFrame cannot post a second one. The dialog runs
	 * from a zero-delay timer event on the KWT event queue instead of on the caller's stack.
	 */
	void showDuelPlayerList()
	{
		isShownDuelPlayerList = true;
		KWTManager.getEventQueue().postEvent(new TimerEvent(0, null)
		{
			public void timerInvoked(TimerEvent e)
			{
				toppanel.performMethod("hideTop");
				menucnt.setVisible(false);
				showHelp(false);
				// Mark 7 is used when auto-match is enabled, otherwise mark 1.
				setPlayerMark(GameSetting.getSetting().automatchenabled ? 7 : 1);
				dbp = new DuelBattlePanel();
				dbp.setConnectionData(con);
				
				selectMenu(-1);
				int key = AmpedDialog.showAmpedDialogHotKeyEnabled(dbp, -8.0f, -60.0f, getKWTManager(), 115);

				// When a hotkey closed the panel (key other than -1), the panel gets its closing
				// call before the next menu opens.
				if (key != -1) dbp.closing();
				setPlayerMark(0);
				
				dbp = null;
				
				toppanel.performMethod("showTop");

				menucnt.setVisible(true);
				showHelp(true);
				
				showKeyPressMenu(key);
			}
		});
	}
	
	void showSetting()
	{
		setPlayerMark(1);
		d = new SettingDialog();
		d.setStageConnector(con);
		selectMenu(-1);
		// d stays set for exactly the time the dialog is open, which is what settingmenu checks.
		int key = AmpedDialog.showAmpedDialogHotKeyEnabled(d.getContainer(), getKWTManager(), 119);
		setPlayerMark(0);
		d = null;
		showKeyPressMenu(key);
	}
	
	void showDestBoard()
	{
		setPlayerMark(1);
		DestinationBoard db = new DestinationBoard();
		db.setStageConnector(con);
		// The board marks the player's room depending on whether this is an NPC visit.
		db.setMarkMyroom(isVisitNpc());
		db.start();
		selectMenu(-1);
		int key = AmpedDialog.showAmpedDialogHotKeyEnabled(db, getKWTManager(), 27);
		setPlayerMark(0);
		showKeyPressMenu(key);
	}

	/**
	 * On a channel without auto-match, checkAutomatchDisable shows a notice and moves lounges
	 * instead. Otherwise the withdrawal is confirmed when showpopup is true, then the entry is
	 * rejected and the buttons reset.
	 */
	public void rejectAutoMatch(boolean showpopup)
	{
		if (checkAutomatchDisable(automatchrejectmenu)) return;

		playSound(1029);

		if (showpopup)
		{
			if ("yes".equals(AmpedPopupWindow.smallConfiemPopup("$automatch.entry.confirm", automatchrejectmenu, 2)) == false)
			{
				return;
			}
		}
		AutoMatchEntryDialog.rejectEntry();
		updateAutomatchButton(false, false);
	}

	/**
	 * The popup animates from the mouse position to the screen centre, half of the size dimension,
	 * and returns the name of the action chosen.
	 */
	public String selectMatchPopup() {
		KWTManager m = getKWTManager();
		AmpedPopupWindow p = new AmpedPopupWindow(
				LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/select_match.kwt")
				);
		Vector2D cpos = new Vector2D();
		cpos.set(LookAndFeel.getLAF().getSizeDimension());
		cpos.scale(0.5f);
		p.setMotion(
			/* start */m.getMousePosition(null, new Vector2D()), /* destination */cpos
		);
		p.show(m);
		return p.getActionName();
	}

	/**
	 * With showpopup, a guild member on a channel that allows guild battles first chooses a match
	 * type. An action such as "select1" yields 1 and opens the guild battle dialog, "select0" the
	 * normal dialog, and any other action sets -1 and opens none. Without a popup the saved
	 * condition is reused. The buttons change only when doEntry accepts the condition.
	 */
	public void readyAutoMatch(boolean showpopup)
	{
		if (checkAutomatchDisable(automatchreadymenu)) return;
		AutoMatchInfo.ConditionLike select = null;
		if (showpopup)
		{
			playSound(1029);
			selectMenu(-1);			
			
			GameSetting gs = GameSetting.getSetting();
			UserData ud = con.getUserData();
			int select_num = 0;
			gs.println("guildid = " + ud.info.guild + ", guildbattle_enable:"+ GetAmped2.getAmped2().getCurrentChannel().guildbattle_enable);
			if(ud.info.guild != 0 && GetAmped2.getAmped2().getCurrentChannel().guildbattle_enable){
				String action = selectMatchPopup();
				if(action.startsWith("select")){
					String num = action.substring("select".length());
					gs.println("action:"+action+", num:"+num);
					select_num = Integer.valueOf(num);
				}else
					select_num = -1;
			}
			AutoMatchEntryDialog ated = null;
			if(select_num == 0)
				ated = new AutoMatchEntryDialog();
			else if(select_num == 1)
				ated = new GuildBattleEntryDialog();
			if(ated != null){
				AmpedDialog.showAmpedDialog(ated, getKWTManager());
				select = ated.getSelect();
			}
				
			
		}
		else
		{
			select =  AutoMatchEntryDialog.loadClientSetting();
		}
		if ((select != null) && AutoMatchEntryDialog.doEntry(select))
		{
			updateAutomatchButton(true, false);
		}
	}

	/**
	 * Swaps the ready and reject buttons and disables tournament, duel and playback while entered.
	 * The entry kind picks the info window and mark: 5 for "automatch", 11 for "guildbattle", 0
	 * for anything else. With reentry the mark is applied by updateFrame 2000 later; otherwise at
	 * once, and 0 when leaving.
	 */
	private void updateAutomatchButton(boolean entry, boolean reentry)
	{
		automatchreadymenu.setVisible(!entry);
		automatchrejectmenu.setVisible(entry);
		gatmenu.setEnabled(!entry);
		duelmenu.setEnabled(!entry);
		playbackmenu.setEnabled(!entry);
		// Stored on the client so the next lobby panel's constructor re-enters auto-match.
		GetAmped2.getAmped2().reentryautomatch = entry;
		int mark = 0;
		if (entry)
		{
			String kind = AutoMatchEntryDialog.getEntryKind();
			if ("automatch".equals(kind))
			{
				ameiw = AutoMatchEntryInfoWindow.create();
				mark = 5;
			}
			else if ("guildbattle".equals(kind))
			{
				ameiw = GuildBattleEntryInfoWindow.create_2();
				mark = 11;
			}
			if (ameiw != null)
			{
				AutoMatchEntryInfoWindow.show(ameiw, this);
				ameiw.performMethod("show");
			}
		}
		else
		{
			if (ameiw != null)
			{
				ameiw.performMethod("hide");
			}
		}

		if (reentry)
		{
			showreentrymark = mark;
			showreentrymarktime = ServerTime.getTime() + 2000;
		}
		else
		{
			setPlayerMark(entry ? mark : 0, true);
		}
	}

	/**
	 * Returns false when the current channel allows auto-match. Otherwise it shows a notice,
	 * connects to lounge 1 and returns true so the caller stops.
	 */
	private boolean checkAutomatchDisable(Container c)
	{
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if (ga2.getCurrentChannel().automatch_enable) return false;
		GameSetting gs = GameSetting.getSetting();
		AmpedPopupWindow.smallInfoPopup(gs.getLocalText("$automatch.confirm.disable"), c, 2);
		try
		{
			int linkid = 1;
			ga2.connectLounge(ga2.getLounge(linkid), linkid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	public boolean closeStageMenu(){
		return true;
	}
	
	/**
	 * A roten status or buy panel being open means no try-on was in progress, so the try-on update
	 * is skipped. Both references are cleared and the UI hidden by showShopPanel is restored. With
	 * tracking on, event 169 is sent with a null argument, the counterpart of the "shop" sent on
	 * opening.
	 */
	public void closeShop()
	{
		boolean roten = rsp != null || rbp != null;
		rsp = null;
		rbp = null;
		toppanel.performMethod("showTop");

		menucnt.setVisible(true);

		synchronized (KWTManager.PAINT_LOCK)
		{
			if (!roten)
			{
				updateTrying();
			}
			setPlayerMark(0);
		}
		showHelp(true);
		enableControll(true);
		skinBBSUsableCheck();
		if (GameSetting.getSetting().isLanguage("kr"))
		{
			toppanel.showFever(true);
		}
		if (GameSetting.getSetting().ganlclienttracking)
		{
			con.sendToServer(BasicAmpedEvent.create(-1, 169, null));
		}
	}

	/**
	 * Created on first use and shared by the buy and present panels, so the cart and try-on state
	 * last across openings.
	 */
	public ShoppingData getShopping()
	{
		if (shopping == null)
		{
			shopping = new ShoppingData();
			shopping.setLoungeStagePanel(this);
		}
		return shopping;
	}
	
	/**
	 * Sends event 112 with the try-on appearance while trying, and without an argument otherwise.
	 */
	public void updateTrying()
	{
		if (shopping != null && shopping.isTrying())
		{
			UserInfo ui = shopping.getTryOnUserInfo(con.getUserData().info, false);
			con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(), 112, ui));
		}
		else
		{
			con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(), 112));
		}
	}
	
	/**
	 * Disables control, closes menus and sets mark 2 before the panel initialises. Only buy and
	 * present check the SDOA balance. Korean clients also refresh RM and hide the fever display,
	 * which closeShop shows again.
	 */
	private void showShopPanel(ShopPanelBase sp, boolean sdoacheckbalance)
	{
		enableControll(false);
		selectMenu(-1);		
		
		setPlayerMark(2);
		if (sdoacheckbalance && GameSetting.getSetting().sdoa)
		{
			SDOAClient.checkBalance();
		}
		if (GameSetting.getSetting().isLanguage("kr"))
		{
			RMChargeDialog.getRM();
			toppanel.showFever(false);
		}
		
		sp.setUserData(con.getUserData());
		sp.init();
		
		toppanel.performMethod("hideTop");
		menucnt.setVisible(false);
		showHelp(false);
		sp.show(this, toppanel.getEntry());
		if (GameSetting.getSetting().ganlclienttracking)
		{
			con.sendToServer(BasicAmpedEvent.create(-1, 169, "shop"));
		}
	}
	
	public void showShopBuy()
	{
		showShopPanel(new ShopBuyPanel(getShopping()), true);
	}
	
	public void showShopPresent()
	{
		showShopPanel(new ShopPresentPanel(getShopping()), true);
	}


	public void showShopSell()
	{
		showShopPanel(new ShopSellPanel(), false);
	}

	public RotenBuyPanel rbp;
	/**
	 * Refuses when the player collides within 3.0. Only roten tickets are offered, and with none
	 * it returns before control is disabled. Each entry in item parameter 9 whose time has passed
	 * takes one off that ticket's icon count. A selection opens the chooser only while the ticket
	 * is indefinite or has time left; otherwise control comes back.
	 */
	public void showRotenChoose()
	{
		if (con.getStage().checkPlayerCollision(con.getPlayer(), 3.0f))
		{
			AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.notenoughspace", this, 1);
			return;
		}

		UserItems.Item[] list = con.getUserData().items.getList(15);
		ArrayList a = new ArrayList();
		for(int l = 0;l < list.length;l++)
		{
			if (list[l].isRotenTicket())
			{
				a.add(list[l]);
			}
		}
		list = (UserItems.Item[])a.toArray(new UserItems.Item[a.size()]);
		if (list.length == 0) return;

		FluidSetting.margeDiff(FluidSetting.MASK_ROTEN_SHOP_DIFF);
		// The controller is flushed and disabled so the player cannot move while the ticket popup
		// is open.
		con.getController().flush();
		con.getController().setEnabled(false);
		ItemListPopup ilp = new ItemListPopup(4, 1, list);
		Inttable t = (Inttable)con.getUserData().items.getParam(9);
		if (t != null)
		{
			long time = ServerTime.getTime();
			ItemIconBoard2 board = ilp.getIconBoard();
			Inttable.Iterator itr = t.iterator();
			while(itr.next())
			{
				if (((Number)itr.value()).longValue() <= time)
				{
					board.reduce(15, itr.key(), 1);
				}
			}
		}

		ilp.addActionListener(this);
		Vector2D v = rotenmenu.getGlobalPosition(
				new Vector2D((((Container)rotenmenu).bnd.w - ilp.bnd.w)/2, ((Container)rotenmenu).bnd.h)
				);
		ilp.setPosition((int)v.x, (int)v.y);
		ilp.show(getKWTManager());

		GameSetting set = GameSetting.getSetting();
		UserItems.Item sel = ilp.getSelected();
		if (sel != null && (((EventItem.RotenTicketData)set.getEventItem(sel.id).arg).indefinite || con.getUserData().items.getRotenTicketRemain(sel.id, ServerTime.getTime()) > 0))
		{
			showRotenChoose(sel.id, null);
		}
		else
		{
			con.getController().setEnabled(true);
		}
	}
	
	public RotenStatusPanel rsp;
	/**
	 * Clears any old status panel, stops the player's emotion and hides the top panel and menu
	 * before showing the chooser.
	 */
	public void showRotenChoose(int tid, RotenChoosePanel.RotenStatus rs)
	{
		this.enableControll(false, true, false);

		rsp = null;

		PlayerController c = (PlayerController)con.getController();
		c.setEmotion(-1);

		selectMenu(-1);
		
		setPlayerMark(2);

		RotenChoosePanel rcp = new RotenChoosePanel();
		rcp.setData(con, tid, rs);

		this.toppanel.performMethod("hideTop");
		menucnt.setVisible(false);
		showHelp(false);
		rcp.show(getKWTManager());
	}

	/**
	 * The status panel is kept in rsp so roten chat can reach it; when roten is disabled it is
	 * closed right after showing.
	 */
	public void showRotenStatus(RotenInfo ri, RotenChoosePanel.RotenStatus rs)
	{
		enableControll(false, true, false);

		RotenStatusPanel tp = new RotenStatusPanel();
		tp.setData(con, ri, rs);
		tp.show(getKWTManager());
		rsp = tp;
		if (!FluidSetting.getSetting().rotenenabled)
		{
			rsp.close();
		}
	}

	public void showRotenBuy(UserInfo host, RotenInfo ri)
	{
		enableControll(false);

		RotenBuyPanel tp = new RotenBuyPanel.Lounge();
		tp.setData(con, host, ri);

		setPlayerMark(2);

		rbp = tp;

		tp.show(this, getEntry());
	}
	
	/**
	 * The status panel's chat wins over the buy panel's; with neither open the result is null and
	 * roten chat is dropped.
	 */
	public RotenChatLog getRotenChat()
	{
		RotenChatLog chat = null;
		if (rsp != null) chat = rsp.getRotenChat();
		else if (rbp != null) chat = rbp.getRotenChat();
		return chat;
	}

	/**
	 * US and SDOA clients go straight to the web; others get the RMChargeProc dialog, which offers
	 * the web link.
	 */
	public void showRMChargeWeb()
	{
		selectMenu(-1);
		GameSetting set = GameSetting.getSetting();
		if (set.isLanguage("us"))
		{
			(new RMChargeProc()).gotoWeb();
		}
		else if (set.sdoa)
		{
			(new RMChargeProc()).gotoWeb();
		}
		else
		{
			(new RMChargeProc()).start(getKWTManager());
		}
	}

	/**
	 * Applies only to player characters (negative NPC id) when a top panel exists. Clicking a
	 * character with an open roten enters it, and clicking one's own roten triggers errorLogout. A
	 * reply for another host is an error. Other clicks fall through to the superclass.
	 */
	public void charaClick(PlayerViewModel p, Vector2D v, boolean byKey)
	{
		if (p.getNPCID() < 0 && toppanel != null)
		{
			UserInfo ui = null;
			boolean rotenopen = false;
			if (con != null && con.getStage() != null)
			{
				PlayerModel pm = con.getStage().getPlayerForEntryID(p.getEntryID());
				if (pm != null)
				{
					ui = pm.getUserInfo();
					rotenopen = pm.rotenopen;
				}
			}

			if (rotenopen)
			{
				GetAmped2 ga2 = GetAmped2.getAmped2();
				if (ui.useridhash == ga2.getUserInfo().useridhash)
				{
					ga2.errorLogout(new Exception());
					return;
				}
				try
				{
					enableControll(false);
					RotenInfo ri = (RotenInfo)ga2.command("enter_roten", Integer.valueOf(ui.entryid));
					if (ri == null || ri.host != ui.entryid)
					{
						throw new AmpedException(130);
					}
					showRotenBuy(ui, ri);
				}
				catch (AmpedException ex)
				{
					int err = ex.getErrorID();
					// The error text key uses the low byte in hex: 130 becomes 0x82, giving
					// "$error.amped.82".
					String msg = GameSetting.getSetting().getLocalText("$error.amped."+Integer.toHexString(err&0xff));
					AmpedPopupWindow.smallInfoPopup(msg, this, 1);
					enableControll(true);
					return;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					enableControll(true);
				}
				return;
			}
		}

		super.charaClick(p, v, byKey);
	}
	
	private int talkingnpc = -1;
	private TalkPanel talkingpanel;
	/**
	 * Records which NPC and panel the talk belongs to and drops any previous shop reference, so
	 * processGlobalShop can match close events to this talk.
	 */
	protected void talking(NPCInfo ni, PlayerViewModel pm, TalkPanel panel)
	{
		this.opencancel = false;
		this.talkingnpc = pm.getNPCID();
		this.talkingpanel = panel;
		this.talking = true;
		globalshop = null;
	}

	private boolean talking, opencancel;
	public boolean isNpcTalking()
	{
		return talking;
	}

	/**
	 * The container starts hidden. show stores the navigation and slides it in, frameIn and
	 * frameOut follow menu changes, and a confirmed click hides it and starts the stored NPC talk.
	 */
	class NavigationButton extends MouseAdaptor
	{
		private LoungeData.Navigation navigation;
		private final Container cnt;
		private final Component button;
		public NavigationButton(Container cnt)
		{
			this.cnt = cnt;
			cnt.setVisible(false);
			button = cnt.findComponent("navibutton");
			button.addMouseListener(this);
			button.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		public void show(LoungeData.Navigation navigation)
		{
			this.navigation = navigation;
			cnt.setVisible(true);
			cnt.performMethod("show");
		}
		public void hide()
		{
			if (cnt.isVisible())
			{
				cnt.performMethod("hide");
			}
		}
		public void frameIn()
		{
			cnt.performMethod("show2");
		}

		public void frameOut()
		{
			if (cnt.isVisible())
			{
				cnt.performMethod("hide2");
			}
		}
		public void startNavigation()
		{
			hide();
			if (navigation != null)
			{
				talkNPC(navigation.npcid, -1, navigation.method);
			}
		}
		public void mousePressed(MouseEvent e)
		{
			if (RMChargeDialog.isRMCharge()) RMChargeDialog.charge();
			if (e.getSource() == button)
			{
				if ("yes".equals(AmpedPopupWindow.smallConfiemPopup("$navigation.button.confirm", button, 1)))
				{
					startNavigation();
				}
			}
		}
	}

	/**
	 * RM charge prompt dialog. Its application listener is registered only while showAmpedDialog
	 * runs: event 2102 triggers an RM check with 400 and 2101 is consumed.
	 */
	public static class RMChargeProc extends Container implements ApplicationListener
	{
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/rmchargecheck2.kwt");
		boolean rmchecked;
		Container web, close;
		
		public RMChargeProc()
		{
			setStruct(srt);
			bnd.set(srt.bnd);
			
			web = (Container)findNamedComponent("web", this);
			web.addActionListener(this);
			close = (Container)findNamedComponent("close", this);
			close.addActionListener(this);
		}
		
		public void start(KWTManager m)
		{
			m.addApplicationListener(this);
			AmpedDialog.showAmpedDialog(this, m);
			m.removeApplicationListener(this);
		}
		
		void close()
		{
			((Window)getParent()).end();
		}
		
		public void actionPerformed(ActionEvent e)
		{
			if (RMChargeDialog.isRMCharge()) RMChargeDialog.charge();
			Object src = e.getSource();
			if (src == web)
			{
				playSound(1004);
				web.performMethodAndWait("blink");
				gotoWeb();
			}
			else if (src == close)
			{
				close();
			}
		}
		
		/**
		 * Portal users get rmcharge2nd when it is present. Each "&" is wrapped in double quotes
		 * before the address is handed to the client.
		 */
		public void gotoWeb()
		{
			try
			{
				GetAmped2 ga2 = GetAmped2.getAmped2();
				String s;
				if (ga2 != null)
				{
					s = ga2.entrance.rmcharge; 
					if(ga2.entrance.rmcharge2nd != null && ga2.isPortslUser()){
						s = ga2.entrance.rmcharge2nd;
					}
				}
				else
				{
					s = "http://www.google.com";
				}
				s = s.replace("&", "\"&\"");
				ga2.gotoWeb(s);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		public void performApplicationEvent(ApplicationEvent e)
		{
			switch(e.getID())
			{
			case 2101:
				e.consume();
				break;
			case 2102:
				e.consume();
				System.out.println("ACTIVATED. RM CHECK");
				RMChargeDialog.check(400);
				break;
			}
		}
	}

	/**
	 * Same dialog flow as RMChargeProc, but the web button opens the gacha charge address.
	 */
	public static class GachaRMChargeProc extends Container implements ApplicationListener
	{
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/gacharmchargecheck.kwt");
		boolean rmchecked;
		Container web, close;
		
		public GachaRMChargeProc()
		{
			setStruct(srt);
			bnd.set(srt.bnd);
			
			web = (Container)findNamedComponent("web", this);
			web.addActionListener(this);
			close = (Container)findNamedComponent("close", this);
			close.addActionListener(this);
		}
		
		public void start(KWTManager m)
		{
			m.addApplicationListener(this);
			AmpedDialog.showAmpedDialog(this, m);
			m.removeApplicationListener(this);
		}
		
		void close()
		{
			((Window)getParent()).end();
		}
		
		public void actionPerformed(ActionEvent e)
		{
			if (RMChargeDialog.isRMCharge()) RMChargeDialog.charge();
			Object src = e.getSource();
			if (src == web)
			{
				playSound(1004);
				web.performMethodAndWait("blink");
				gotoWeb();
			}
			else if (src == close)
			{
				close();
			}
		}
		
		public void performApplicationEvent(ApplicationEvent e)
		{
			switch(e.getID())
			{
			case 2101:
				e.consume();
				break;
			case 2102:
				e.consume();
				System.out.println("ACTIVATED. RM CHECK");
				RMChargeDialog.check(400);
				break;
			}
		}
		
		public void gotoWeb()
		{
			try
			{
				String url = getGachaRMChargeURL();
				if (GetAmped2.getAmped2() != null && url != null)
				{
					GetAmped2.getAmped2().gotoWeb(url);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns the localized address only when a client exists and the gacha charge price
		 * restriction is non-zero; otherwise null, and gotoWeb opens nothing.
		 */
		public static String getGachaRMChargeURL()
		{
			if (GetAmped2.getAmped2() != null && GameSetting.getSetting().restrictiongacharmchargeprice != 0)
			{
				return GameSetting.getSetting().getLocalText("$gacha.rmchargeweb.url");
			}
			return null;
		}
	}

	/**
	 * Payment dialog with four buttons named c0 to c3. A button's index and the user's id hash go
	 * to the "buildorderurl" command, and the result is shown in the SDOA payment dialog.
	 */
	public static class QuanQuanProc extends Container implements ApplicationListener
	{
		KWTStruct srt;
		boolean rmchecked;
		Container close;
		Container[] c = new Container[4];
		
		public QuanQuanProc()
		{
			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/quanquan.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);
			
			close = (Container)findNamedComponent("close", this);
			close.addActionListener(this);
			
			for (int l=0;l<4;l++)
			{
				c[l] = (Container)findNamedComponent("c"+l, this);
				c[l].addActionListener(this);
			}
		}
		
		public void start(KWTManager m)
		{
			m.addApplicationListener(this);
			AmpedDialog.showAmpedDialog(this, m);
			m.removeApplicationListener(this);
		}
		
		void close()
		{
			((Window)getParent()).end();
		}
		
		public void actionPerformed(ActionEvent e)
		{
			if (RMChargeDialog.isRMCharge()) RMChargeDialog.charge();
			Object src = e.getSource();
			if (src == close)
			{
				close();
			}
			else
			{
				for (int l=0;l<4;l++)
				{
					if (src == c[l])
					{
						final int id = l;
						// The order request runs as a GL procedure, and any failure is shown in an
						// error dialog.
						GLRegistry.registerProc(new GLRunnable(){
							public void run(GLGraphics g)
							{
								try
								{
									GetAmped2 ga2 = GetAmped2.getAmped2();
									String url = (String)GetAmped2.getAmped2().command("buildorderurl", new int[]{ga2.getUserInfo().useridhash, id});
									System.out.println("URL "+url);
									SDOAClient.showPaymentDialog(url);
								}
								catch (Exception e)
								{
									AmpedDialog.showErrorDialog("", e, getKWTManager());
								}
							}
						});
					}
				}
			}
		}
		
		public void performApplicationEvent(ApplicationEvent e)
		{
			switch(e.getID())
			{
			case 2101:
				e.consume();
				break;
			case 2102:
				e.consume();
				System.out.println("ACTIVATED. RM CHECK");
				RMChargeDialog.check(400);
				break;
			}
		}
	}

	/**
	 * Guards the globalshop reference; at most one shop exists at a time, and only exit() clears
	 * it.
	 */
	private final Object glshoplock = new Object();
	private GlobalShop globalshop;

	/**
	 * Does nothing after a close interrupt. The shop is opened before it is published, all inside
	 * the lock, so a second call while one exists is ignored.
	 */
	public void openGlobalShop(TalkPanel tp, PlayerViewModel pm, int venderid)
	{
		if (opencancel) return;

		synchronized (glshoplock)
		{
			if (globalshop == null)
			{
				GlobalShop glshop = new GlobalShop(pm);
				glshop.open(tp, venderid);
				globalshop = glshop;
			}
		}
	}

	/**
	 * Returns true when the open shop consumes the event. Any SoldInfo is consumed but applied
	 * only for the shop's vender; a lounge event is consumed only for the same vender. A close
	 * event (sub-id 2) marks the shop closed once and either notifies the buy panel or plays the
	 * "close_event" talk.
	 */
	public boolean updateGlobalShop(Object arg)
	{
		synchronized (glshoplock)
		{
			if (globalshop != null)
			{
				if (arg instanceof GlobalShopData.SoldInfo)
				{
					GlobalShopData.SoldInfo si = (GlobalShopData.SoldInfo)arg;
					if (si.venderid == globalshop.venderid)
					{
						globalshop.updateSold(si);
					}
					return true;
				}
				else if (arg instanceof LoungeEvent)
				{
					LoungeEvent e = (LoungeEvent)arg;
					if (e.argi == globalshop.venderid)
					{
						if (globalshop.closed == false)
						{
							switch(e.subid)
							{
							case 2:
								globalshop.closed = true;

								if (globalshop.rbp != null)
								{
									globalshop.rbp.notifyCloseEvent();
								}
								else
								{
									globalshop.talkClose("close_event");
								}
								break;
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sends glshop_leave only if the shop was not already closed and the caller asks for it, then
	 * closes the roten side.
	 */
	public void closeGlobalShop(boolean sendleave)
	{
		synchronized (glshoplock)
		{
			if (globalshop != null)
			{
				if (globalshop.closed == false && sendleave)
				{
					globalshop.sendLeave();
				}
				globalshop.closed = true;
				globalshop.closeRoten();
			}
		}
	}

	/**
	 * Closes without any leave message or closing talk, stopping the current talk and forcing the
	 * buy panel shut.
	 */
	public void forceCloseGlobalShop()
	{
		synchronized (glshoplock)
		{
			if (globalshop != null)
			{
				globalshop.closed = true;
				globalshop.forceCloseRoten();
			}
		}
	}

	/**
	 * One vender shop visit. open sends glshop_enter, and reply 224 stores the shop contents. When
	 * the opening talk finishes, OpenShopHandler waits for them and shows the buy panel or a
	 * failure talk. Closing goes through a closing talk, whose CloseShopHandler calls exit to
	 * release the reference.
	 */
	class GlobalShop
	{		
		final PlayerViewModel host;
		TalkPanel talk;
		int venderid;
		private RotenBuyPanel.Global rbp;

		private final Object infolock = new Object();
		RotenInfo rinfo;

		/**
		 * Volatile because the reply handler and event code set them while OpenShopHandler polls
		 * them on another thread.
		 */
		volatile boolean closed;
		volatile boolean openfailed;
		volatile boolean opencancel;

		GlobalShop(PlayerViewModel pm)
		{
			host = pm;
		}

		/**
		 * The finish handler is installed before the request, so the wait for contents starts when
		 * the opening talk ends. A failure to send marks the open as failed at once.
		 */
		void open(TalkPanel talk, int venderid)
		{
			this.talk = talk;
			this.venderid = venderid;
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if (ga2 != null)
			{
				if (talk != null)
				{
					talk.setFinishHandler(new OpenShopHandler());
				}
				try
				{
					ga2.onewayCommande(new GlobalShopOnewayHandler(), "glshop_enter", venderid);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					openfailed = true;
				}
			}
		}

		/**
		 * Makes a waiting OpenShopHandler return without any UI and detaches it from the talk.
		 */
		void cancel()
		{
			opencancel = true;
			if (talk != null)
			{
				talk.setFinishHandler(null);
			}
		}

		void sendLeave()
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if (ga2 != null)
			{
				ga2.onewayCommand(null, "glshop_leave", venderid);
			}
		}

		/**
		 * Keeps the first contents received; later replies are ignored.
		 */
		void setRotenInfo(RotenInfo ri)
		{
			synchronized (infolock)
			{
				if (rinfo == null)
				{
					rinfo = ri;
				}
			}
		}

		/**
		 * Does nothing until contents have arrived. Control is disabled and mark 2 is set before
		 * the panel is shown.
		 */
		void showBuyPanel()
		{
			synchronized (infolock)
			{
				if (rinfo != null)
				{
					enableControll(false);
					LoungeStagePanel.this.setPlayerMark(2);
					RotenBuyPanel.Global p = new RotenBuyPanel.Global(venderid);
					p.setData(con, null, rinfo.clone());
					rbp = p;
					p.show(LoungeStagePanel.this, getEntry());
				}
			}
		}

		/**
		 * Sold-out updates apply only once the buy panel exists; earlier ones are dropped.
		 */
		void updateSold(GlobalShopData.SoldInfo si)
		{
			if (rinfo != null && rbp != null)
			{
				rinfo.soldout(si.uidhash, si.idx, si.num);
				rbp.updateSoldOut(si.uidhash, si.idx, si.num);
			}
		}

		/**
		 * Each field is cleared before its panel is stopped, so a nested close sees null and does
		 * not stop it twice.
		 */
		void forceCloseRoten()
		{
			if (talk != null)
			{
				TalkPanel t = talk;
				talk = null;
				t.setFinishHandler(null);
				t.stopTalk();
			}
			if (rbp != null)
			{
				RotenBuyPanel p = rbp;
				rbp = null;
				p.forceClose();
			}
		}

		/**
		 * With a buy panel open, its chosen closing talk plays and exit follows from that talk;
		 * with none, the mark is reset and the shop released at once.
		 */
		void closeRoten()
		{
			if (rbp != null)
			{
				String method = rbp.getCloseTalk();
				rbp = null;
				talkClose(method);
			}
			else
			{
				LoungeStagePanel.this.setPlayerMark(0);
				exit();
			}
		}

		/**
		 * Control stays disabled during the closing talk; its CloseShopHandler re-enables it
		 * through exit. The panel is added and started under the paint lock.
		 */
		void talkClose(String method)
		{
			LoungeStagePanel.this.setPlayerMark(0);
			enableControll(false);
			TalkPanel tp = new TalkPanel(con);
			talk = tp;
			tp.setMethod(method);
			tp.setFinishHandler(new CloseShopHandler(), true);
			synchronized (KWTManager.PAINT_LOCK)
			{
				add(tp);
				tp.startTalk(host);
			}
		
		}

		/**
		 * Releases the shop reference under the lock so a new shop can open, then gives control
		 * back.
		 */
		void exit()
		{
			synchronized (glshoplock)
			{
				globalshop = null;
			}
			enableControll(true);
		}

		private class GlobalShopOnewayHandler implements Terminal.OnewayHandler
		{
			/**
			 * Any AmpedException reply marks the open as failed; only command 224 carries the shop
			 * contents.
			 */
			public void handleOnewayReturn(int cmd, Object o)
			{
				if (o instanceof AmpedException)
				{
					openfailed = true;
				}
				else if (cmd == 224)
				{
					setRotenInfo((RotenInfo)o);
				}
			}
		}

		private class OpenShopHandler implements Runnable
		{
			/**
			 * Polls every 500 for up to 5000, at most 10 checks. It stops early on failure, cancel
			 * or arrival of contents, and an interrupted sleep also ends the wait. A cancel ends
			 * quietly; missing contents play "open_failed", whose end releases the shop.
			 */
			public void run()
			{
				talk = null;
				int w = 0;
				try
				{
					// wait up to 5 seconds for the shop contents
					while(
						!openfailed &&
						!opencancel &&
						rinfo == null &&
						w < 5000)
					{
						Thread.sleep(500);
						w += 500;
					}
				}
				catch (Exception e){}

				if (opencancel) return;

				if (openfailed || rinfo == null)
				{
					TalkPanel tp = new TalkPanel(con);
					tp.setMethod("open_failed");
					tp.setFinishHandler(new CloseShopHandler());
					synchronized (KWTManager.PAINT_LOCK)
					{
						add(tp);
						tp.startTalk(host);
					}
				}
				else
				{
					synchronized (glshoplock)
					{
						showBuyPanel();
					}
				}
			}
		}

		private class CloseShopHandler implements Runnable
		{
			/**
			 * Clears the talk reference and releases the shop after the closing or failure talk
			 * ends.
			 */
			public void run()
			{
				talk = null;
				exit();
			}
		}
	}

}
