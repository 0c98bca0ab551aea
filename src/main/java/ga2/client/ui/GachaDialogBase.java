/*
 * Runs a modal gacha (prize draw) dialog: it shows a machine's prizes, prices and the player's
 * balance, takes single, multi, ticket, free or coupon purchases, sends them to the server and
 * hands each drawn item to a subclass animation. The constructor loads the layout and picks the
 * normal or dynamic setup by prize type; later setup code looks up named components in that
 * layout. Button clicks go through actionPerformed, which runs balance checks and confirmation
 * popups and then calls performGacha. performGacha talks to the server, or draws locally when no
 * client instance exists, then updates the balance, animations, presents, mail notice and
 * announcements. The cached balances, the free flag, navi mode and the played flag are shared by
 * these steps, and buttons stay disabled while a draw runs.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GachaData;
import ga2.data.GachaPresentData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.BuyGachaInfo;
import ga2.data.net.NoticeGachaInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.LoungeStagePanel;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import raldelin.app.VecMovie;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.VectorFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

public abstract class GachaDialogBase extends Window{
	/**
	 * ud stays null when no client instance exists; setStageConnector then fills it from the
	 * connector. A null gd falls back to GachaData.get(gashaId, false).
	 */
	protected GachaDialogBase(String str, GachaData gd, int gashaId, int index, int masterGashaId){
		super();
		GetAmped2 ga = GetAmped2.getAmped2();
		if (ga != null) {
			ud = ga.getUserData();
		}
		this.gachaid   = gashaId;
		this.gachano   = index;
		this.machineid = masterGashaId;
		this.data      = gd;

		if (this.data == null) {
			this.data = GachaData.get(gashaId, false);
		}

		// The struct has to be applied before the setup methods run, because they find their
		// buttons and panels by name inside it.
		this.srt = LookAndFeel.getLAF().getKWTStruct(str);
		this.setStruct(srt);
		bnd.set(srt.bnd);
		this.tooltip = (Container) this.findNamedComponent("tooltip", this);

		// Prize types 0 and 2 share the ranked layout and type 1 uses the dynamic list; any other
		// value skips setup, which leaves money, exit and the try buttons null.
		switch (data.prizetype) {
		case 0:
			setNormalGacha();
			break;
		case 1:
			setDynamicGacha();
			break;
		case 2:
			setNormalGacha();
			break;
		}
		setModal(true);
		startmethod = "show";
		endmethod   = "hide";
	}

	/**
	 * gachaid, gachano and machineid are sent with each purchase; machineid also keys the
	 * prize-count request.
	 */
	int gachaid;
	int gachano;
	int machineid;
	/**
	 * Cached balances shown in the money panel. performGacha lowers them locally right after a
	 * draw, and updateMoney then replaces them with the values in ud.
	 */
	int gameMoney;
	int realMoney;
	int ticketnum;

	GachaData data;
	KWTStruct srt;
	StageConnector con;
	/**
	 * Set only by setFreeMark, and true only when both the local data and the server agree the
	 * next try is free.
	 */
	boolean freeGacha = false;

	Container money;
	Container try1;
	Container try5;
	Container exit;
	Container back;
	Container next;
	Container prizelist;
	BannerPanel[] banner;
	/**
	 * Indexed by prize rank 0 to 4 in the normal layout; setDynamicGacha replaces it with two
	 * boards it builds itself.
	 */
	ItemIconBoard2[] prize= new ItemIconBoard2[5];
	TextFigure[]count = new TextFigure[5];

	UserData ud;
	/**
	 * In navi mode the single button works only with ticket 48 or a "navi" command, the multi
	 * button stays disabled, and exit needs the "navi" command.
	 */
	boolean navimode;
	/**
	 * Set after the first completed performGacha; in navi mode it blocks any further single try.
	 */
	boolean playgacha;

	/**
	 * The local isFree result only decides whether the server is asked with "is_free_gacha"; a
	 * non-Boolean reply or an AmpedException leaves the flag false.
	 */
	void setFreeMark() {
		freeGacha = data.isFree();
		if (freeGacha) {
			freeGacha = false;
			try {
				Object o = GetAmped2.getAmped2().command("is_free_gacha",
						Integer.valueOf(gachaid), 300000);
				if (o instanceof Boolean) {
					Boolean isFree = (Boolean)o;
					freeGacha = isFree.booleanValue();
				}
			}catch(AmpedException e) {
			}
		}
		// An animating free mark is cancelled and sent its "end" method instead of being hidden at
		// once, so the hide runs through the layout's animation.
		Container c_free = (Container)findNamedComponent("c_free",this);
		if (freeGacha) {
			c_free.enabled();
			c_free.setVisible(true);
			c_free.performMethod("start");
		}else
		if (c_free != null) {
			if (c_free.isAnimating()) {
				c_free.cancelMethod();
				c_free.performMethod("end");
			}else {
				c_free.disabled();
				c_free.setVisible(false);
			}
		}
	}

	void setNormalGacha() {
		GameSetting set = GameSetting.getSetting();

		setFreeMark();

		try1 = (Container)findNamedComponent("try1",this);
		try1.addActionListener(this);
		Container tryoff;
		// A machine with six plays uses the "try6" button as the multi button and hides "try5";
		// every other count does the reverse, so the try5 field always holds the visible one.
		if (data.maxplaynum == 6) {
			tryoff = (Container)findNamedComponent("try5", this);
			try5   = (Container)findNamedComponent("try6", this);
		}else {
			tryoff = (Container)findNamedComponent("try6", this);
			try5   = (Container)findNamedComponent("try5", this);
		}
		tryoff.setVisible(false);

		try5.addActionListener(this);
		exit = (Container)findNamedComponent("exit", this);
		exit.addActionListener(this);

		// Help texts for the try and exit buttons are set only for the "cn" language.
		if(set.isLanguage("cn")){
			try1.setHelpValue(set.getLocalText("$shop.help.gacha1"));
			try5.setHelpValue(set.getLocalText("$shop.help.gacha5"));
			exit.setHelpValue(set.getLocalText("$shop.help.gachaexit"));
		}

		back = (Container)findNamedComponent("b_back", this);
		next = (Container)findNamedComponent("b_next", this);
		// When moving between machines is off, back and next are hidden and get no listener, so
		// they never reach actionPerformed.
		if (set.gachamachinemoveenabled) {
			back.addActionListener(this);
			next.addActionListener(this);

			back.setHelpValue(set.getLocalText("$shop.help.back"));
			next.setHelpValue(set.getLocalText("$shop.help.next"));
		}else {
			back.setVisible(false);
			next.setVisible(false);
		}

		Container rm     = (Container) findNamedComponent("rm",     this);
		Container gm     = (Container) findNamedComponent("gm",     this);
		Container ticket = (Container) findNamedComponent("ticket", this);

		Container price1 = (Container) findNamedComponent("price1", this);
		Container price5 = (Container) findNamedComponent("price5", this);

		// Money type 0 is game money, 1 real money and 2 tickets. Only the matching balance panel
		// stays visible, and the price panels are moved to frame 0, 1 or 2 to show that currency.
		switch (data.moneytype) {
		case 0:
			money = gm;
			rm.setVisible(false);
			ticket.setVisible(false);
			price1.setText("gmprice", RaldelinUtil.getScoreString(data.price1));
			price5.setText("gmprice", RaldelinUtil.getScoreString(data.price5));
			break;
		case 1:
			money = rm;
			gm.setVisible(false);
			ticket.setVisible(false);
			price1.setText("rmprice", RaldelinUtil.getScoreString(data.price1));
			price1.skipFrameTo(1f);
			price5.setText("rmprice", RaldelinUtil.getScoreString(data.price5));
			price5.skipFrameTo(1f);
			break;
		case 2:
			money = ticket;
			gm.setVisible(false);
			rm.setVisible(false);
			price1.setText("ticketprice", RaldelinUtil.getScoreString(data.price1));
			price1.skipFrameTo(2f);
			price5.setText("ticketprice", RaldelinUtil.getScoreString(data.price5));
			price5.skipFrameTo(2f);
			break;
		}

		TextFigure maxnum = (TextFigure) findNamedFigure("maxnum", this);
		maxnum.setText(set.getLocalText("$gacha.label.gacha5", Integer.valueOf(data.maxplaynum)));

		// Subclasses can return another container to hold the rank and prize components; the
		// default searches this dialog.
		prizelist = this.initPrizeContainer();
		int showcount = set.showgachaprizecount;
		final int MAX = 5;
		// Ranks are walked from 4 down to 0, and a rank missing from the layout is skipped.
		for (int l = MAX - 1; prizelist != null && l >= 0; l--) {
			Container rank = (Container) findNamedComponent("rank" + l, prizelist);
			if (rank == null) continue;

			if (set.announcegacha) {
				count[l] = (TextFigure) findNamedFigure("count", rank);
				count[l].reduceStrWidth();

				// With announcing on, showcount decides which rank rows show. For example,
				// showcount 2 gives l >= 3, so only ranks 3 and 4 show; a negative value hides all
				// of them and 5 or more shows all.
				if (showcount < 0) { // no set
					rank.setVisible(false);
				}else
				if (showcount >= MAX) {
					rank.setVisible(true);
				}
				else {
					rank.setVisible(l >= MAX - showcount);
				}

			}else {
				rank.setVisible(false);
		    }
			prize[l] = (ItemIconBoard2) findNamedComponent("prize" + l, prizelist);
			prize[l].setBalloonHelp(true);
			// Secret items are swapped for clones with kind 15 and id 0, so the board shows a
			// placeholder while the original Item objects stay untouched.
			GachaData.Item[] i = data.getRankItems(l);
			if (i != null && i.length > 0) {
				for (int j = 0; j < i.length; j++) {
					if (i[j] != null && i[j].secret) {
						GachaData.Item copy = (GachaData.Item)i[j].clone();
						copy.kind = 15;
						copy.id = 0;
						i[j] = copy;
					}
				}
				prize[l].setGachaItems(i);
				prize[l].privatelyCheck();
			}
		}

		// The counts arrive asynchronously through GachaPrizeCountHandler, which writes them into
		// the count texts found above.
		if (set.announcegacha) {
			GetAmped2.getAmped2().onewayCommand(new GachaPrizeCountHandler(), "get_gachaprizecount",
					new Object[] {machineid});
		}

		// Two banners are built. Layout size 0 reads URLs from banner entry 0, any other size from
		// entry 1; a failing banner is logged and left without a figure.
		if (data.banner != null) {
			banner = new BannerPanel[2];
			for (int i = 0; i < banner.length; i++) {
				banner[i] = new BannerPanel();
				banner[i].setContainer((Container) findNamedComponent("banner" + i, this));
				banner[i].cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
				banner[i].cnt.addMouseListener(this);

				try {
					banner[i].setEventInfo(LookAndFeel.getLAF().getSize() == 0 ?
							data.banner[0].bannerurl[i] : data.banner[1].bannerurl[i], 200, 40);

					Figure f = banner[i].getFigure();
					if (f != null) {
						f.setRect(0, 0, banner[i].cnt.bnd.w, banner[i].cnt.bnd.h);
						banner[i].cnt.addFigure(f);
					}
				}
				catch (Exception ex) {
					System.out.println("GachaBanner loading caused exception :");
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The dynamic layout only wires exit and a single price panel; try1 and try5 stay null, which
	 * is why setEnabledButtons checks them.
	 */
	void setDynamicGacha() {
		exit = (Container)findNamedComponent("exit", this);
		exit.addActionListener(this);

		Container rm     = (Container) findNamedComponent("rm",     this);
		Container gm     = (Container) findNamedComponent("gm",     this);
		Container ticket = (Container) findNamedComponent("ticket", this);
		Container price1 = (Container) findNamedComponent("price1", this);

		switch (data.moneytype) {
		case 0:
			money = gm;
			rm.setVisible(false);
			ticket.setVisible(false);
			price1.setText("gmprice", RaldelinUtil.getScoreString(data.price1));
			break;
		case 1:
			money = rm;
			gm.setVisible(false);
			ticket.setVisible(false);
			price1.setText("rmprice", RaldelinUtil.getScoreString(data.price1));
			price1.skipFrameTo(1f);
			break;
		case 2:
			money = ticket;
			gm.setVisible(false);
			rm.setVisible(false);
			price1.setText("ticketprice", RaldelinUtil.getScoreString(data.price1));
			price1.skipFrameTo(2f);
			break;
		}
		// The first board, 5 by 1, lists the item at (i, 0) for every item index. The second
		// board, 4 by 1, starts empty.
		prize = new ItemIconBoard2[2];
		prize[0] = new ItemIconBoard2();
		prize[0].setCapacity(5, 1);
		prize[0].setBalloonHelp(true);
		prize[0].addMouseListener(this);
		int length = data.getItemLength();
		GachaData.Item[] list = new GachaData.Item[length];
		for (int i = 0; i < length; i++){
			list[i] = new GachaData.Item();
			list[i] = data.getItem(i, 0);
		}
		prize[0].setGachaItems(list);
		prize[1] = new ItemIconBoard2();
		prize[1].setCapacity(4, 1);
		prize[1].setBalloonHelp(true);
		prize[1].addMouseListener(this);
	}


	protected Container initPrizeContainer() {
		return this;
	}

	/**
	 * The user data comes from the client instance when it exists, otherwise from the given
	 * connector.
	 */
	public void setStageConnector(StageConnector c){
		this.con = c;

		GetAmped2 ga = GetAmped2.getAmped2();
		if (ga != null) {
			ud = ga.getUserData();
		}else{
			ud = con.getUserData();
		}
	}
	/**
	 * The entry is named "gachadlg" and the balance and got-item hook are refreshed before the
	 * window's own start runs.
	 */
	@Override
	public void start(){
		this.getEntry().setName("gachadlg");
		this.updateMoney();
		showGetGacha();
		super.start();
	}
	/**
	 * performGacha calls showAnimation once per drawn item, with playIndex counting down to 0 and
	 * the full index table; after the last item it calls stopGachaEffect.
	 */
	abstract void showAnimation(GachaData.Item item, int playIndex, int[][] indexes);
	abstract void stopGachaEffect();
	void showGetGacha(){}
	/**
	 * Tickets are counted as items of kind 15, id 51, and the count is clamped so that a negative
	 * result shows as 0.
	 */
	protected void updateMoney(){
		this.gameMoney = ud.items.getGameMoney();
		this.realMoney = ud.items.getRealMoney();
		this.ticketnum = Math.max(0,ud.items.hasItems(15, 51));
		setMoney();
	}

	/**
	 * Writes the cached balance of the dialog's currency into the visible money panel; an unknown
	 * money type writes nothing.
	 */
	void setMoney() {
		switch (data.moneytype) {
		case 0:
			money.setText("price", RaldelinUtil.getScoreString(gameMoney));
			break;
		case 1:
			money.setText("price", RaldelinUtil.getScoreString(realMoney));
			break;
		case 2:
			money.setText("price", RaldelinUtil.getScoreString(ticketnum));
			break;
		}
	}
	
	int getMoney() {
		switch (data.moneytype) {
		case 0:
			return gameMoney;
		case 1:
			return realMoney;
		case 2:
			return ticketnum;
		}
		return 0;
	}
	/**
	 * The num of -1 is only used by buy types 3 and 4.
	 */
	boolean moneyCheck(int buytype) {
		return moneyCheck(buytype, -1);
	}
	/**
	 * Buy type 0 costs price1, 1 costs price5, and 3 or 4 cost price1 times num (price1 300 and
	 * num 4 give 1200); any other type fails. The check reads the live balances in ud, not the
	 * cached fields.
	 */
	boolean moneyCheck(int buytype, int num) {
		int price;
		switch(buytype) {
		case 0:
			price = data.price1;
			break;
		case 1:
			price = data.price5;
			break;
		case 3:
		case 4:
			price = data.price1 * num;
			break;
		default:
			return false;
		}
		switch (data.moneytype) {
		case 0:
			if (ud.items.getGameMoney() >= price) {
				return true;
			}
			return false;
		case 1:
			if (ud.items.getRealMoney() >= price) {
				return true;
			}
			return false;
		case 2:
			return ticketCheck(51, price);
		}
		return false;
	}
	/**
	 * Counts items of kind 15 with the given id; num 0 always passes.
	 */
	boolean ticketCheck(int id, int num){
		if(ud.items.hasItems(15, id) >= num){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Turning navi mode on or off re-enables the buttons, which also reruns the free check.
	 */
	public void setNavimode(boolean b){
		this.navimode = b;
		this.setEnabledButtons(true);
	}

	/**
	 * True only for an event whose argument is the Integer 1.
	 */
	public boolean isPostActionEvent(ActionEvent e){
		if(e == null)return false;
		if(!(e.getArgument() instanceof Integer))return false;
		if(((Integer)e.getArgument()).intValue() != 1)return false;
		return true;
	}

	/**
	 * Events are dispatched by source button; cmd is only checked for "navi" in navi mode.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		String cmd = e.getActionCommand();
		boolean typeticket = data.moneytype == 2;
		if (src == try1) {
		    // Ticket id 48 pays for one single try; the ticket currency itself is id 51.
		    final int ticketid = 48;
		    boolean hasticket = ticketCheck(ticketid, 1);

			// In navi mode the single try needs ticket 48 or a "navi" command, runs at most once
			// before playgacha is set, and always uses the ticket path.
			if (navimode) {
				if (!playgacha && (hasticket || "navi".equals(cmd))) {
					if ("yes".equals(AmpedPopupWindow.smallConfiemPopup("$shop.confirm.ticket.gacha1", try1, 1))) {
						playSound(1029);
						performGacha(2, ticketid, 1, 0);
					}
				}
				return;
			}
			playSound(1029);
			// Because of short-circuit evaluation, the ticket confirmation pops up only when the
			// try is not free and a ticket is owned.
			boolean useticket = (!freeGacha && hasticket) 
					&& "yes".equals(AmpedPopupWindow.smallConfiemPopup("$shop.confirm.ticket.gacha1", 
							try1, 1));

			// The balance check is skipped for free tries and for tries paid with ticket 48.
			if (!freeGacha && !useticket && !moneyCheck(0)) {
				String s = typeticket ? "$shop.err.lessticket" : "$shop.err.lessmoney";
				AmpedPopupWindow.smallInfoPopup(s, try1, 1);
				return;
			}

		    // Disabled while popups and the draw run, to stop repeated clicks; it is re-enabled
		    // after the branch or before each early return.
		    try1.setEnabled(false);

		    if (freeGacha) {
		      if ("yes".equals(AmpedPopupWindow.smallConfiemPopup("$shop.confirm.gacha1.free", try1, 1))) {
		        performGacha(5);
		      }
		    } else {
              if (useticket) {
                performGacha(2, ticketid, 1, 0);
              } else {
  		          // With the real-money charge restriction on, a real-money machine whose user has
  		          // no true flag in param 17 starts the charge process instead of drawing, as long
  		          // as a charge URL exists.
  		          if (GameSetting.getSetting().restrictiongacharmchargeprice != 0) {                
                    String url = LoungeStagePanel.GachaRMChargeProc.getGachaRMChargeURL();
                    Object o = ud.items.getParam(17);
                    boolean isrmcharge = o == null ? false : ((Boolean)o).booleanValue();
                    if (url != null && data.moneytype == 1 && !isrmcharge) {
                      (new LoungeStagePanel.GachaRMChargeProc()).start(this.getKWTManager());
                      try1.setEnabled(true);
                      return;
                    }
                }
                // Reached when the player owns ticket 48 but declined it, so the "noticket"
                // confirmation is shown, with the ".win" suffix for game money.
                if (!typeticket && hasticket) {
                    if (GameSetting.getSetting().shopcouponenabled) {
                        if ("yes".equals(AmpedPopupWindow.smallConfiemPopup(
                                "$shop.confirm.noticket.gacha1" + (data.moneytype == 0 ? ".win" : ""), try1, 1))) {
                            // couponid stays 0 when the user has no coupon; the panel gets the
                            // price in its currency slot, and a ticket machine passes 0 for both.
                            int couponid = 0;
                            if (ud.items.hasShopCoupon()) {
                                int gm = 0, rm = 0;
                                if (data.moneytype == 0) {
                                    gm = data.price1;
                                } else if (data.moneytype == 1) {
                                    rm = data.price1;
                                }
                                ShopCouponSelectPanel couponpanel = new ShopCouponSelectPanel(ud.items, gm, rm);
                                AmpedDialog.showAmpedDialog(couponpanel, 0, 0, this.getKWTManager());
                                couponid = couponpanel.getCouponID();
                            }
                            performGacha(0, -1, -1, couponid);
                        }
                    }
                    else {
                        if ("yes".equals(AmpedPopupWindow.smallConfiemPopup(
                            "$shop.confirm.noticket.gacha1" + (data.moneytype == 0 ? ".win" : ""), try1, 1))) {
                            performGacha(0);
                        }
                    }
                }
                else {
                    if (GameSetting.getSetting().shopcouponenabled) {
                        if ("yes".equals(AmpedPopupWindow.smallConfiemPopup("$shop.confirm.gacha1", try1, 1))) {
                            int couponid = 0;
                            if (ud.items.hasShopCoupon()) {
                                int gm = 0, rm = 0;
                                if (data.moneytype == 0) {
                                    gm = data.price1;
                                } else if (data.moneytype == 1) {
                                    rm = data.price1;
                                }
                                ShopCouponSelectPanel couponpanel = new ShopCouponSelectPanel(ud.items, gm, rm);
                                AmpedDialog.showAmpedDialog(couponpanel, 0, 0, this.getKWTManager());
                                couponid = couponpanel.getCouponID();
                            }
                            performGacha(0, -1, -1, couponid);
                        }
                    }
                    else {
                        if ("yes".equals(AmpedPopupWindow.smallConfiemPopup("$shop.confirm.gacha1", try1, 1))){
                            performGacha(0);
                        }
                    }
                }
              }
			}
			try1.setEnabled(true);
		} else if (src == try5) {
			// The multi button does nothing in navi mode.
			if (navimode) {
				return;
			}
			playSound(1029);
			if (!moneyCheck(1)) {
				String s = typeticket ? "$shop.err.lessticket" : "$shop.err.lessmoney";
				AmpedPopupWindow.smallInfoPopup(s, try5, 1);
				return;
			}

			try5.setEnabled(false);

			// The same charge restriction as for the single try applies to the multi try.
			if (GameSetting.getSetting().restrictiongacharmchargeprice != 0) {
				String url = LoungeStagePanel.GachaRMChargeProc.getGachaRMChargeURL();
				Object o = ud.items.getParam(17);
				boolean isrmcharge = o == null ? false : ((Boolean)o).booleanValue();
				if (url != null && data.moneytype == 1
						&& !isrmcharge) {
					(new LoungeStagePanel.GachaRMChargeProc()).start(this.getKWTManager());
					try5.setEnabled(true);
					return;
				}
			}

			// The confirmation text is filled in with the machine's play count.
			String t = GameSetting.getSetting().getLocalText("$shop.confirm.gacha5", Integer.valueOf((data.maxplaynum)));
			if ("yes".equals(AmpedPopupWindow.smallConfiemPopup(t, try5, 1))) {
				if (GameSetting.getSetting().shopcouponenabled) {
					int couponid = 0;
					if (ud.items.hasShopCoupon()) {
						int gm = 0, rm = 0;
						if (data.moneytype == 0) {
							gm = data.price5;
						}
						else if (data.moneytype == 1) {
							rm = data.price5;
						}
						ShopCouponSelectPanel couponpanel = new ShopCouponSelectPanel(ud.items, gm, rm);
						AmpedDialog.showAmpedDialog(couponpanel, 0, 0, this.getKWTManager());
						couponid = couponpanel.getCouponID();
					}
					performGacha(1, -1, -1, couponid);
				}
				else {
					performGacha(1);
				}
			}
			try5.setEnabled(true);
		}else if (src == exit) {
			// After closing, the lounge panel, if it is the current stage panel, reinitialises its
			// gacha info.
			if (navimode && !"navi".equals(cmd)) return;
			this.setEnabledButtons(false);

			this.close();
			Container c = GetAmped2.getAmped2().getStageConnector().getStagePanel();
			if (c != null && c instanceof LoungeStagePanel) {
				((LoungeStagePanel) c).initGachaInfo();
			}
		}else if (src == back || src == next) {
			// The lounge is asked for the previous or next machine relative to this one. Its three
			// values go to showGachaDialog in order, and a null result opens nothing.
			this.setEnabledButtons(false);
			this.close();

			Container c = GetAmped2.getAmped2().getStageConnector().getStagePanel();
			if (c != null && c instanceof LoungeStagePanel) {
				int[] info = ((LoungeStagePanel) c).getGachaInfo(src == next, gachaid, gachano);
				if (info != null) {
					((LoungeStagePanel) c).showGachaDialog(info[0], info[1], info[2]);
				}
			}
		}
	}

	/**
	 * Enabling reruns setFreeMark, which may query the server. The multi button stays disabled in
	 * navi mode, and exit is assumed set because both setups assign it.
	 */
	void setEnabledButtons(boolean b) {
		if (b) {
			setFreeMark();
		}
		if (try1 != null) {
			try1.setEnabled(b);
		}
		if (try5 != null) {
			try5.setEnabled(b && !navimode);
		}
		exit.setEnabled(b);
	}

	/**
	 * The real-money charge check runs only outside navi mode.
	 */
	void close(){
		if(!navimode) RMChargeDialog.check(true);
		this.end();
	}

	/**
	 * Uses no ticket, no play count and no coupon.
	 */
	final void performGacha(int type) {
		performGacha(type, -1, -1, 0);
	}
	/**
	 * Type 0 is a single paid try, 1 a multi try, 2 a ticket single try, 3 a plural try costing
	 * price1 per play, 4 a ticket multi try, and 5 is passed for free tries. Returns false when
	 * the server call fails, true otherwise.
	 */
	boolean performGacha(int type, int ticket, int playnum, int couponid){
		setEnabledButtons(false);
		hideToolTip();
		GameSetting set = GameSetting.getSetting();
		// The prize counts are refreshed before each draw.
		if (set.announcegacha) {
			GetAmped2.getAmped2().onewayCommand(new GachaPrizeCountHandler(), "get_gachaprizecount",
					new Object[] {machineid});
		}
		int[][] idx;
		int[][] present = null;
		long performedtime;
		GetAmped2 ga = GetAmped2.getAmped2();
   boolean mailed = false;
		if (ga != null) {
      // The lineup version is 0 when lineups are disabled.
      long lineupversion = (set.gachalineupenabled) ? 
        set.gachalineup.getVersion() : 0;
			// The request is the pair of the gacha update time and this purchase info, and it is
			// reused unchanged if it has to be sent again.
			BuyGachaInfo bgi = new BuyGachaInfo(gachaid, gachano, machineid, type, ticket, lineupversion, data.items_update_time, playnum, couponid);
			Object[] bgo = new Object[2];
			bgo[0] = FluidSetting.getSetting().updateTime_gacha;
			bgo[1] = bgi;
			Object result;
			try {
				set.println("performGacha item_update_time:" + data.items_update_time);
				result = ga.command("gacha", bgo, 300000);
			}catch(AmpedException ex) {
				// Error 107 shows the error and closes the dialog without re-enabling it.
				if (ex.getErrorID() == 107){
					AmpedDialog.showErrorDialog(null, ex, this.getKWTManager());
					close();
					return false;
				}
				// Errors other than 106 re-enable the buttons; for "kr" the charge state is
				// reloaded and the balance refreshed.
				if (ex.getErrorID() != 106) { //専用のエラーでなければ
					ex.printStackTrace();
					AmpedDialog.showErrorDialog(null, ex, this.getKWTManager());
					setEnabledButtons(true);
					if(GameSetting.getSetting().isLanguage("kr")) {
						RMChargeDialog.getRM(); // 韓国の場合課金処理を実行
						updateMoney();   // お金を更新
					}
					return false;
				}
				// For error 106 with lineups on, the lineup is checked and the same request is
				// sent once more; if that fails, the first error is the one shown.
				if (set.gachalineupenabled) {
					ga.checkGachaLineup();
					try{
						result = ga.command("gacha", bgo, 300000);  // 同じコマンドを再実行
					} catch(Exception retryEx) {
						retryEx.printStackTrace();
						AmpedDialog.showErrorDialog(null, ex, this.getKWTManager());
						setEnabledButtons(true);
						if(GameSetting.getSetting().isLanguage("kr")) {
							RMChargeDialog.getRM(); // 韓国の場合課金処理を実行
							updateMoney();   // お金を更新
						}
						return false;
					}
				} else {
					// Without lineups, error 106 closes the dialog and merges the gacha diff mask
					// into the fluid settings.
					AmpedDialog.showErrorDialog(null, ex, this.getKWTManager());
					close();
					FluidSetting.margeDiff(FluidSetting.MASK_GACHA_DIFF);
					return false;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				AmpedDialog.showErrorDialog(null, ex, this.getKWTManager());
				setEnabledButtons(true);
				if(GameSetting.getSetting().isLanguage("kr")) {
					RMChargeDialog.getRM(); // 韓国の場合課金処理を実行
					updateMoney();   // お金を更新
				}
				return false;
			}

			// The reply holds the drawn (first, second) index pairs, the draw time as a Long and a
			// user data update. Later Integer parts update the talk flags and an int[][] part
			// lists presents.
			idx = (int[][]) RaldelinUtil.argv(result, 0);
			performedtime = ((Long) (RaldelinUtil.argv(result, 1))).longValue();
			ga.updateUserData(RaldelinUtil.argv(result, 2));
			for (int i = 3; i < RaldelinUtil.argc(result); i++) {
				Object part = RaldelinUtil.argv(result, i);
				if (part instanceof Integer) {
					Integer now = (Integer)part;
					ga.updateUserData(GachaData.getUpDateTalkFlag(now));
				}else
				if (part instanceof int[][]) {
					present = (int[][]) part;
				}
			}
			// The first drawn item that cannot be received by gacha at the draw time but can be
			// received by mail sets mailed and ends the scan.
			for (int i = 0; i < idx.length; i++) {
				GachaData.Item item = data.getItem(idx[i][0], idx[i][1]);
				if (!GachaData.isGachaGetable(ud.items, item, performedtime, false) &&
						GachaData.isMailGetable(ud.items, item, false)) {
					mailed = true;
					break;
				}
			}
		}else {
			// Without a client instance the draw is made locally: types 0 and 2 draw once, 1 draws
			// maxplaynum times, and 3 or 4 draw playnum plus bonus times (playnum 10 with a bonus
			// of 1 gives 11). Other types draw nothing.
			int num = 0;
			switch (type) {
			case 0:
			case 2: //ITEM GACHA
				num = 1;
				break;
			case 1:
				num = data.maxplaynum;
				break;
			case 3: //PLURAL GACHA
			case 4: //6GACHA ITEM_GACHA
			{
				int bonus = 0;
				if (playnum > 0) bonus = data.getBonus(playnum);
				num = playnum + bonus;
			}
				break;
			default:
				break;
			}
			idx = new int[num][];
			performedtime = System.currentTimeMillis();
			for (int l = 0; l < num; l++) {
				idx[l] = data.performGacha(ud.items, performedtime);
			}
		}

		ArrayList noticeitem = new ArrayList();
		// The local deduction is only for display, and updateMoney later replaces it. Free tries
		// and ticket types 2 and 4 cost nothing here.
		if (!freeGacha && type != 2 && type != 4) {
			int cost = (type == 0 ? data.price1 : data.price5);
            if (set.shopcouponenabled && couponid > 0) {
                float couponrate = 1.0f;
                // Coupon arg[0] is a percent off: 20 gives a rate of 0.8, so a cost of 500 becomes
                // 400.
                couponrate = (100 - ((int[])set.getEventItem(couponid).arg)[0]) / 100.0f;
                cost = (int)(cost * couponrate);
            }
            // Plural tries are charged playnum times price1, replacing any coupon result.
            if (type == 3) {
                cost = playnum * data.price1;
            }
			switch (data.moneytype) {
			case 0:
				gameMoney -= cost;
				break;
			case 1:
				realMoney -= cost;
				break;
			case 2:
				ticketnum -= cost;
				break;
			}
			setMoney();
		}

		// Items with a rank at or above announcerank are collected once each for the announcement.
		for (int l = 0; l < idx.length; l++) {
			GachaData.Item item = data.getItem(idx[l][0], idx[l][1]);
			if (set.announcegacha) {
				int rank = data.announcerank;
				if (item.rank >= rank && !noticeitem.contains(item)) {
					noticeitem.add(item);
				}
			}
			// The first drawn item gets the highest play index and the last gets 0.
			showAnimation(item, idx.length - 1 - l, idx);			
		}

		stopGachaEffect();

		// Present pairs index into the fluid setting's present tables, and any item not receivable
		// by gacha sets the mail notice.
		if (present != null) {
			UserItems.Item[] items = new UserItems.Item[present.length];
			for (int i = 0; i < present.length; i++) {
				GachaData.Item item = FluidSetting.getSetting().gacha_present[present[i][0]].items[present[i][1]];

				if (!GachaData.isGachaItemGetable(ud.items, item, performedtime)) {
					mailed = true;
				}
				items[i] = item;
			}

			TreasureGetPanel2 t = new TreasureGetPanel2();
			int rest = GachaPresentData.GachaPresentUserData.getRestCount(ud.items, gachaid);
			t.setup(0, 0, items, 2, rest);
			AmpedDialog.showAmpedDialog(t, this.getKWTManager());
		}
		// Set even when no item was drawn.
		playgacha = true;
		if (mailed) {
			AmpedPopupWindow.confiemPopupCountdown("$gacha.mail.notice", 3, this.getKWTManager(), true);
		}
		updateMoney();
		showGetGacha();
		// Announcements are sent one-way with no reply handler, one entry per collected item.
		if (noticeitem.size() > 0) {
			NoticeGachaInfo[] info = new NoticeGachaInfo[noticeitem.size()];
			for (int l = 0; l < noticeitem.size(); l++) {
				info[l] = new NoticeGachaInfo();
				info[l].playername = ud.info.name;
				info[l].itemkind   = ((GachaData.Item) noticeitem.get(l)).kind;
				info[l].itemid     = ((GachaData.Item) noticeitem.get(l)).id;
			}
			GetAmped2.getAmped2().onewayCommand(null, "notice_gacha", info);
		}
		this.setEnabledButtons(true);
		return true;
	}

	/**
	 * A click on a banner opens that banner's link, taken from the link list chosen by layout
	 * size; null lists and null or empty URLs do nothing.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (data.banner != null) {
			Object src = e.getSource();
			for (int i = 0; i < banner.length; i++) {
				if (src == banner[i].cnt) {
					int idx = LookAndFeel.getLAF().getSize() == 0 ? 0 : 1;
					if (data.banner[idx].linkurl != null) {
						String url = data.banner[idx].linkurl[i];
						if (url != null && !url.equals("")) {
							GetAmped2.getAmped2().gotoWeb(url);
							return;
						}
					}
				}
			}		
		}
	}

	/**
	 * The flag makes show and hide run their animation only when the state actually changes.
	 */
	public void showToolTip() {
		if (!showingtooltip) {
			showingtooltip = true;
			tooltip.performMethod("show");
		}
	}
	public void hideToolTip() {
		if (showingtooltip) {
			showingtooltip = false;
			tooltip.performMethod("hide");
		}
	}
	private volatile boolean showingtooltip;
	Container tooltip;
	/**
	 * On event ID 501 over a prize board, the selected slot, or else the hovered slot, decides: a
	 * plural item opens a popup centred on the screen, anything else previews the hovered item.
	 * Every event is still passed to the superclass.
	 */
	@Override
	protected boolean processMouseEvent(MouseEvent e){
		Object src = e.getSource();
		switch(e.getID()){
		case 501:
			for (int i = 0; i < prize.length; i++) {
				if (src == prize[i]) {
					int idx = prize[i].getSelectedIndex() != -1 ? 
							prize[i].getSelectedIndex() : prize[i].getMouseOverIndex();
					if (idx != -1 && prize[i].isPluralGachaItems(idx)) {
						// 複数景品アイテムの場合
						GachaPluralItemPopup gpi = new GachaPluralItemPopup(this.getKWTManager(), 
								prize[i].gachaItemAt(idx).pluralitem);
						Vector2D pos = LookAndFeel.getLAF().getSizeDimension();
						gpi.p.setPosition(pos.x * 0.5f, pos.y * 0.5f);
						gpi.show(this.getKWTManager());
					} else {
						ShopItemPopup.previewItem(prize[i].getMouseOveredItem(), this.getKWTManager());
					}
					break;
				}
			}
			break;
		}
		return super.processMouseEvent(e);
	}

	/**
	 * Holds a banner's target container and its loaded content, either a vector movie or a
	 * texture.
	 */
	public class BannerPanel {
		public Container cnt; // is kwt file component.
		Object img;
		int w, h;

		/**
		 * @param c バナーを表示するコンポーネント
		 */
		public void setContainer(Container c) {
			cnt = c;
		}
		/**
		 * バナー情報のセット
		 * @param bannerurl バナーの画像のurl
		 * @param width 表示サイズ
		 * @param height 表示サイズ
		 */
		public void setEventInfo(String bannerurl, int width, int height) {
			// A .swf is read in full into a buffer sized by the content length, and only the bytes
			// actually read are passed on. Its image size is fixed at 200 by 40; w and h are only
			// used in getFigure.
			w = width;
			h = height;
			try {
				URL url = new URL(bannerurl);
				if (bannerurl.endsWith(".swf")) {
					URLConnection connection = url.openConnection();
					InputStream in = null;
					in = connection.getInputStream();
					int size = connection.getContentLength();
					byte[] b = new byte[size];
					int total = 0;
					for (; total < size;) {
						int readSize = in.read(b, total, size - total);
						if (readSize == -1) {
							break;
						}
						total += readSize;
					}
					VecMovie mov = new VecMovie();
					mov.setImageSize(200, 40);
					mov.setData(b, 0, total);
					img = mov;
				}else {
					// Other images are decoded, redrawn into an RGB image without alpha, and
					// registered as a texture before use.
					BufferedImage src = ImageIO.read(url);
					BufferedImage bi = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics g = bi.getGraphics();
					g.drawImage(src, 0, 0, null);
					g.dispose();

					ArrayGLImage agi = ArrayGLImage.fromBufferedImage(bi, 6407, 5121);
					Texture t = new GLImageTexture(agi);
					GLRegistry.registerAndWait(t); //登録
					img = t;
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * 読み込んだバナーを元にFigureを生成する。
		 */
		public Figure getFigure() {
			// Movies play automatically at the stored size; textures are flipped vertically.
			if (img instanceof VecMovie) {
				VectorFigure f = new VectorFigure((VecMovie)img, 0, 0, w, h);
				f.setAutoAnime(true);
				return f;
			}else
			if (img instanceof Texture) {
				ImageFigure f = new ImageFigure((Texture) img);
				f.setRev(false, true);
				return f;
			}
			return null;
		}
	}



	private class GachaPrizeCountHandler implements Terminal.OnewayHandler{
		/**
		 * Replies that are not an int[] of at least five entries are ignored. Each non-null rank
		 * text then shows its entry, so ranks never looked up keep their text.
		 */
		@Override
		public void handleOnewayReturn(int cmd, Object o) {
			if (o == null || !(o instanceof int[])) return;
			int[] ranks = (int[])o;
			if (ranks == null || ranks.length < 5) return;
			for (int l = 0; l < 5; l++) {
				if (count[l] != null) {
					int num = (ranks == null) ? 0 : ranks[l];
					count[l].setText(num + "");
				}
			}
		}
	}


	/**
	 * Popup that lists the present items of one gacha and, when any are left, how many presents
	 * remain.
	 */
	public static class GachaPresentItemPanel extends AmpedPopupWindow{

		/**
		 * The panel appears at the screen centre with its motion ending 60 units higher, clipped
		 * to the screen size.
		 */
		public GachaPresentItemPanel(UserItems items, final int gachaid){
            super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/chooseitempopup.kwt"));
            gpd = GachaPresentData.get(gachaid);

            //option記入
            TextFigure desc = (TextFigure) findNamedFigure("desc", this);
            desc.setText("$gacha.label.present.items");

            Vector2D v = LookAndFeel.getLAF().getSizeDimension();
            Vector2D v0 = new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f));
            this.setMotion(v0, clipPosition(new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)-60), v));

            //size決定. compornentを構造体から切り離して自分でsizeを定める.
            final int maxx = 5;
            // Columns are capped at 5 and rows are rounded up: 7 items give 5 by 2, 3 items give 3
            // by 1, 10 items give 5 by 2.
            int capx;
            if( gpd.items.length >= maxx ){
                capx = maxx;
            }else{
                capx = gpd.items.length % maxx;
            }
            int capy = gpd.items.length / maxx +1;
            if( gpd.items.length % maxx == 0 ){ capy--; }

            //アイテムボードの位置決め
            this.icon = (ItemIconBoard2)this.findNamedComponent( "itemlist", this );
            fback = findNamedFigure("backpanel", this);
            // The back panel is 224 wide and grows 40 per row. The bounds grow 40 per extra row
            // and are re-centred by setting y to minus half the height.
            fback.setRect(0,0, 224, 50+(40*capy));
            bnd.h += 40*(capy-1);
            bnd.y = bnd.h/2f * -1;

            //アイテムボードのcapa変更.
            icon.setCapacity(capx,capy);
            ((ItemIconBoard2)icon).bnd.w = 40*capx +7;
            ((ItemIconBoard2)icon).bnd.h = 40*capy +7;
            ((ItemIconBoard2)icon).p.x = (int)((this.bnd.w - ((ItemIconBoard2)this.icon).bnd.w) / 2f);
            ((ItemIconBoard2)icon).p.y = 33;
            icon.updateMatrix();


            this.icon.setItems(gpd.items);
            icon.setBalloonHelp(true);
			//残っているプレゼント回数(0じゃないならセットする)
	        int more = GachaPresentData.GachaPresentUserData.getRestCount(items, gachaid);
			// The remaining-count text goes 44 below the board's top, in red with wrapping, and
			// the panel grows by 32 and the back panel by 16.
			if (more > 0) {
		        //残り回数表示.下のアイテムボードの下に表示.
		        GameSetting gs = GameSetting.getSetting();
		        String str = gs.getLocalText("$gacha.label.present.get_number", Integer.valueOf(more));
		        TextFigure t = new TextFigure(str);
		        t.setTextStyle(new TextStyle("serif", new GLFontLayout(), null), KWTManager.getLibrary());
				t.setColor(KWTColor.red2);
				t.setAlignment(1);
				t.setRect(0, ((ItemIconBoard2)icon).p.y + 44, 216, 50 );
				t.setWrapText(true);
				this.addFigure(t);
				fback.setRect(0,0, 224, 50+(40*capy)+16);
				bnd.h += 32;
				bnd.y = bnd.h/2f * -1;
			}
		}

		ItemIconBoard2 icon;
		GachaPresentData gpd;
		Figure fback;
	}

}
