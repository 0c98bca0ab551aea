/*
 * Shows a modal shop popup for one item, or for a group of variants of it, and runs its cart,
 * try-on, present and purchase actions. Builder picks a nested subclass from the item's category,
 * kind and, for kind 10, the ETC function. The constructor then loads a KWT layout built from
 * getKWTName and getVersion, binds named parts in setContainer and fills them through
 * updatedShopItem and updatePrice. Callers then attach a user with setShopPanel or setStagePanel,
 * which sets ud, destinfo, destitems and shopping and refreshes the quantity cap, the style board
 * and the state-driven button layout in updateState. OK leads to addToCart, doBuy or doBuyPresent,
 * and subclasses override the preProccess, buyProccess and buySuccessed hooks to send their own
 * server command arguments.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SkinManager;
import ga2.data.AccessoryData;
import ga2.data.AmpedItem;
import ga2.data.ChatFilter;
import ga2.data.ETCItem;
import ga2.data.MaterialData;
import ga2.data.MyRoomStage;
import ga2.data.NPCItem;
import ga2.data.PlayerSkinCipherData;
import ga2.data.PlayerSkinData;
import ga2.data.RankData;
import ga2.data.ShopAutoSetItemPackData;
import ga2.data.ShopConstants;
import ga2.data.ShopData;
import ga2.data.ShopItemPackData;
import ga2.data.ShoppingData;
import ga2.data.SkillData;
import ga2.data.StyleData;
import ga2.data.TechData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserRecords;
import ga2.data.VoiceSet;
import ga2.data.WeaponData;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedFileDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.AmpedScrollPane;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.NumberCounter;
import ga2.laf.amped2.ShopItemPreview;
import ga2.laf.amped2.ShopItemTab;
import ga2.laf.amped2.TournamentRewardPanel;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.StagePanel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import raldelin.app.Sound;
import raldelin.app.SoundSource;
import raldelin.geom.KMath;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.Resource;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.ExtResourceFilter;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextFilter;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * shop item popup
 */
public abstract class ShopItemPopup
	extends ShopBuyPopup
	implements ShopConstants
{
	/**
	 * Base name of the layout; the constructor turns it into
	 * "kwtdocs/shop/popup_<name><version>.kwt", so it must not depend on fields that are set only
	 * after first() has run.
	 */
	protected abstract String getKWTName();
	/**
	 * A version above 1 is appended to the layout name, e.g. "basic" at version 2 loads
	 * "popup_basic2.kwt"; subclasses that return 1 load the unsuffixed "popup_<name>.kwt".
	 */
	protected int getVersion(){ return 2; }

	/**
	 * Shop panel the popup was opened from. It stays null after setStagePanel or the UserData form
	 * of setShopPanel, and item state and lineup refreshes then go through the item and shopping
	 * directly.
	 */
	ShopBuyPanelBase shoppanel;
	LoungeStagePanel loungepanel;
	/**
	 * ud is the acting user; destinfo and destitems describe who receives the item. They come from
	 * the shop panel's destination user, and in the other attach paths they equal ud's own info
	 * and items.
	 */
	UserData ud;
	UserItems destitems;
	UserInfo destinfo;
	/**
	 * Cart and try-on data. It can stay null after setStagePanel with a non-lounge panel, so every
	 * use checks it first.
	 */
	ShoppingData shopping;
	/**
	 * sa holds the variants shown together and idx the selected one; si and ai are recomputed from
	 * sa[idx] in the constructor and in each setShopItem call.
	 */
	ShopData.Item[] sa;
	int idx;
	/**
	 * Purchase quantity. updatePrice overwrites it from the number counter whenever a counter
	 * exists, so with a counter the field only mirrors the counter.
	 */
	int num;
	ShopData.Item si;
	AmpedItem ai;
	/**
	 * Last value from getItemState. It drives the switch in updateState and also the frame and
	 * rank choice in setLimitation and the try-on toggle.
	 */
	int state;
	/**
	 * With nocart true, OK buys at once instead of adding to the cart, and in the trying state OK
	 * replaces the remove button.
	 */
	boolean nocart = false;
	/**
	 * In present mode OK sends the item to destinfo through SendPresentPanel, and try-on is
	 * neither shown nor enabled.
	 */
	boolean present;
	boolean buyshop;

	/**
	 * Order matters: si and ai are set and first() runs before the layout loads, because
	 * getKWTName may read them, and setContainer binds parts before updatedShopItem and
	 * updatePrice fill them. Subclass fields assigned during this constructor (Avator.slot,
	 * AvatorList.list) keep their values only because they have no initializer, since Java runs
	 * subclass initializers after the super constructor returns.
	 */
	protected ShopItemPopup(ShopData.Item[] _si, int _idx, int _num, boolean _nocart)
	{
		sa = _si;
		idx = _idx;
		// An out-of-range index throws here; Builder.build rejects such indexes before it
		// constructs a popup.
		si = _si[_idx];
		// ai is null for an item the settings do not know; Builder returns null in that case, so
		// popups built through it always have ai.
		ai = GameSetting.getSetting().getAmpedItem(si.kind, si.id);
		num = _num;
		nocart = _nocart;
		first(_si, _idx, _num, _nocart);
		// For example, version 2 and name "style" give "popup_style2.kwt", and version 1 with
		// "voice" gives "popup_voice.kwt".
		int v = getVersion();
		setStruct(LookAndFeel.getLAF().getKWTStruct(
			String.format("kwtdocs/shop/popup_%s%s.kwt", getKWTName(), v>1?String.valueOf(v):"")));
		setContainer();
		updatedShopItem();
		updatePrice();
	}
	/**
	 * Hook that runs before the layout is chosen, so a subclass can compute flags that its
	 * getKWTName reads; the base does nothing.
	 */
	protected void first(ShopData.Item[] _si, int _idx, int _num, boolean _nocart){}

	public void show2(KWTManager m)
	{
		// With no manager nothing is shown. Otherwise the popup animates from the mouse position
		// to the centre of the look-and-feel screen size, e.g. 800x600 gives (400,300).
		if(m==null) return;
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		setMotion(
			m.getMousePosition(null, new Vector2D()),
			new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)));
		show(m);
	}

	/**
	 * Copies the layout's bounds onto this popup, rebuilds its matrix and marks it modal. ItemPack
	 * replaces this method with its own version.
	 */
	@Override
	public void setStruct(KWTStruct srt)
	{
		super.setStruct(srt);
		bnd.set(srt.bnd);
		updateMatrix();
		setModal(true);
	}

	/**
	 * Binds the named parts of the loaded layout. "ok" is required because it is used without a
	 * null check; all other parts are looked up optionally and are null-checked where they are
	 * used.
	 */
	protected void setContainer()
	{
		name = (TextFigure)findNamedFigure("name", this);
		desc = (RichTextFigure)findNamedFigure("desc", this);
		icon1 = (ItemIconBoard2)findNamedComponent("icon1", this);
		// The icon boards only display the item, so they are disabled.
		if(icon1!=null) icon1.setEnabled(false);
		icon2 = (ItemIconBoard2)findNamedComponent("icon2", this);
		if(icon2!=null) icon2.setEnabled(false);
		ok = (Container)findNamedComponent("ok", this);
		ok.addActionListener(this);
		rem = (Container)findNamedComponent("rem", this);
		if(rem!=null) rem.addActionListener(this);
		tryon = (Container)findNamedComponent("tryon", this);
		if(tryon!=null) tryon.addActionListener(this);
		preview = (ShopItemPreview)findNamedComponent("preview", this);
		back1 = (DrawingFigure)findNamedFigure("back1", this);
		back2 = (DrawingFigure)findNamedFigure("back2", this);
		price = (Container)findNamedComponent("price", this);
		equipable = (ItemIconBoard2)findNamedComponent("equipable", this);
		if(GameSetting.getSetting().isLanguage("cn") && equipable!=null) equipable.setBalloonHelp(true);
		// A "num" part becomes a NumberCounter starting at num. Its text field takes at most three
		// digits, matching the cap of 999 in setMaxNum, and shows "0" as its default text.
		Container _c = (Container)findNamedComponent("num", this);
		if(_c!=null)
		{
			numinput = new NumberCounter();
			numinput.setContainer(_c, num);
			numinput.inc.addActionListener(this);
			numinput.dec.addActionListener(this);
			numinput.setValue(num);
			TextInput ti = numinput.getTextArea();
			if(ti!=null)
			{
				ti.setDefStr("0");
				// Cursor index 3 is the end of a full three-character field.
				ti.setCursorIndex(3);
				ti.setMaxLen(3);
			}
		}
		limitation = (Container)findNamedComponent("limitation", this);
		prev = (Container)findNamedComponent("prev", this);
		// The prev/next arrows start hidden; only setShopPanel can show them, through its _switch
		// argument.
		if(prev!=null)
		{
			prev.setVisible(false);
			prev.addActionListener(this);
		}
		next = (Container)findNamedComponent("next", this);
		if(next!=null)
		{
			next.setVisible(false);
			next.addActionListener(this);
		}
		charapreview = (CharaPreviewPanel)findNamedComponent("charapreview", this);
		if(charapreview!=null)
			charapreview.getStage().setStageMode(9);
		// roupe drives the zoom of the character preview: clicks toggle between 1.0 and 1.5 and
		// drags scale it continuously. The preview itself also gets the mouse listener so clicks
		// and the wheel on it zoom too; nothing is wired unless both parts exist.
		roupe = (Container)findNamedComponent("roupe", this);
		if(roupe!=null && charapreview!=null)
		{
			roupe.addMouseListener(this);
			roupe.addActionListener(this);
			charapreview.addMouseListener(this);
		}
	}

	/**
	 * Refreshes the name, description and icons from si and ai. The constructor and setShopItem
	 * call it, and subclasses extend it with kind-specific parts.
	 */
	protected void updatedShopItem()
	{
		if(name!=null)
		{
			name.setText(si.getName());
			name.reduceStrWidth();
		}
		if(desc!=null)
		{
			String text = ai.getDesc();
			if(ai instanceof ETCItem)
			{
				ETCItem ei = (ETCItem)ai;
				// For an ETC item with function 21 whose arg is an int array, the description is a
				// format string filled with the first element, e.g. "limit %d" with arg {5}
				// becomes "limit 5".
				if(ei.func==21 && ei.arg instanceof int[])
				{
					int[] limit = (int[])ei.arg;
					text = String.format(text, limit[0]);
				}
			}
			desc.setText(text);
		}
		// The icons show a terminable item built from the shop entry, so the stack size and usable
		// days appear on the icon.
		UserItems.TerminableItem uii = new UserItems.TerminableItem(si.kind,si.id);
		uii.num = si.num;
		uii.usableDays = si.usableDays;
		if(icon1!=null) icon1.setItems(new UserItems.Item[]{uii});
		if(icon2!=null) icon2.setItems(new UserItems.Item[]{uii});
	}

	/**
	 * Switches to another variant in the same array and keeps that array.
	 */
	protected void setShopItem(int _idx, int _num)
	{
		setShopItem(sa, _idx, _num);
	}
	/**
	 * Replaces the variant array and selection, resets the quantity to _num and repeats every
	 * refresh that depends on si: text and icons, preview, quantity cap, price, style board and
	 * button state.
	 */
	protected void setShopItem(ShopData.Item[] _si, int _idx, int _num)
	{
		sa = _si;
		idx = _idx;
		num = _num;
		si = _si[_idx];
		ai = GameSetting.getSetting().getAmpedItem(si.kind, si.id);
// The refreshes run while the paint lock is held, so painting that takes the same lock does not
// run while the parts are half-updated.
synchronized(KWTManager.PAINT_LOCK)
{
		updatedShopItem();
		if(preview!=null)
			preview.setShopItem(si);
		setMaxNum();
		updatePrice();
		setEquipableStyles();
		updateState();
}
	}

	/**
	 * Uses the shop panel's state logic when a panel is attached. Otherwise the item computes its
	 * state from destitems, the acting user's rank index and the cart, which needs ud to be set
	 * first.
	 */
	int getItemState(ShopData.Item i)
	{
		int ret = 0;
		if(shoppanel!=null)
			ret = shoppanel.getItemState(i, true);
		else
			ret = i.getState(destitems, ud.info.getRank(true).idx, shopping, true);
		return ret;
	}

	/**
	 * Typed changes in the counter are polled each frame, so the price follows keyboard entry as
	 * well as the inc/dec buttons.
	 */
	@Override
	public void updateFrame()
	{
		if(numinput!=null && numinput.getUpdated())
			updatePrice();
		super.updateFrame();
	}

	/**
	 * Total for the current quantity as computed by the shop item; ETC overrides it for one
	 * function.
	 */
	public int getPrice()
	{
		return si.getPrice(num);
	}

	/**
	 * num is pulled from the counter first so that getPrice uses the latest value, and OK is
	 * disabled at quantity 0.
	 */
	public void updatePrice()
	{
		if(numinput!=null)
		{
			num = numinput.val;
			ok.setEnabled(numinput.val>0);
		}
		if(price!=null)
		{
			String s = RaldelinUtil.getScoreString(getPrice());
			// Money types 0, 1 and 2 write the formatted total into the "gmprice", "rmprice" or
			// "vipprice" slot and show frame 0, 1 or 2; any other type leaves the part unchanged.
			switch(si.getMoneyType())
			{
			case 0:
				price.setText("gmprice", s);
				price.skipFrameTo(0);
				break;
			case 1:
				price.setText("rmprice", s);
				price.skipFrameTo(1);
				break;
			case 2:
				price.setText("vipprice", s);
				price.skipFrameTo(2);
				break;
			}
		}
	}

	/**
	 * Applies only to stackable kinds, and only after a destination and a counter exist. The cap
	 * is the smaller of 999 and the destination's remaining room, counted with the cart when cart
	 * data exists.
	 */
	public void setMaxNum()
	{
		if(destitems==null || numinput==null || !UserItems.hasNumber(si.kind)) return;
		int max;
		// For example, a margin of 1200 caps the counter at 999, and a margin of 4 caps it at 4,
		// while the minimum stays 0.
		if(shopping!=null)
			max = Math.min(999, shopping.getMargin(si, destitems));
		else
			max = Math.min(999, destitems.getMargin(si.kind, si.id));
		numinput.setMaxNum(max);
		numinput.setMinNum(0);
	}

	/**
	 * Builds one board slot per usable style, in style order. Wearable styles get an item of kind
	 * 0 whose id is the style index, and the rest get null so the slot stays empty.
	 */
	public void setEquipableStyles()
	{
		if(equipable==null) return;
		StyleData[] sd = GameSetting.getSetting().style;
		ArrayList list = new ArrayList(sd.length);
		for(int n=0; n<sd.length; n++)
		{
			// Null and private styles add no slot at all, so a board position can differ from the
			// style index when such styles come earlier.
			if(sd[n]==null||sd[n].isPrivately())
				continue;
			if(sd[n].isWearable(ai))
				list.add(new UserItems.Item((byte)0, n));
			else
				list.add(null);
		}
		UserItems.Item[] s = (UserItems.Item[])list.toArray(new UserItems.Item[list.size()]);
		equipable.setItems( s );
		// Runs only once a destination is known. A wearable style slot gets state 3 when the
		// destination lacks that style item; the index passed to setState is the board position.
		if(destitems!=null)
			for(int n=0; n<s.length; n++)
				if(s[n]!=null && !destitems.hasItem(s[n].kind,s[n].id))
					equipable.setState(n, 3); // not own
	}

	/**
	 * Takes the destination user, items and cart from the shop panel, then runs the same refresh
	 * sequence as the other attach methods. _switch shows the prev/next arrows for walking the
	 * panel's lineup. It must run before updateState is used, because updateState reads ud.
	 */
	public void setShopPanel(ShopBuyPanelBase s, boolean _present, boolean _switch)
	{
		present = _present;
		shoppanel = s;
		ud = s.ud;
		destinfo = s.getDestUserInfo();
		destitems = s.getDestUserItems();
		shopping = s.getShoppingData();
		updatedDestUser();
		setMaxNum();
		updatePrice();
		setEquipableStyles();
		updateState();
		if(prev!=null) prev.setVisible(_switch);
		if(next!=null) next.setVisible(_switch);
	}
	/**
	 * Without a panel the acting user is also the destination, and a fresh, empty ShoppingData is
	 * used. Cart and try-on states therefore start empty and are not shared with any shop.
	 */
	public void setShopPanel(UserData _ud, boolean _present, boolean _switch)
	{
		present = _present;
		shoppanel = null;
		ud = _ud;
		destinfo = ud.info;
		destitems = ud.items;
		shopping = new ShoppingData();
		updatedDestUser();
		setMaxNum();
		updatePrice();
		setEquipableStyles();
		updateState();
		if(prev!=null) prev.setVisible(_switch);
		if(next!=null) next.setVisible(_switch);
	}
	/**
	 * The stage connection's user is both buyer and destination. Only a lounge panel supplies a
	 * cart, and otherwise shopping keeps its previous value. Unlike setShopPanel, this method does
	 * not call updatePrice and leaves prev/next hidden.
	 */
	public void setStagePanel(StagePanel p)
	{
		if(p instanceof LoungeStagePanel)
		{
			loungepanel = (LoungeStagePanel)p;
			shopping = loungepanel.getShopping();
		}
		ud = p.con.getUserData();
		destinfo = ud.info;
		destitems = ud.items;
		updatedDestUser();
		setMaxNum();
		setEquipableStyles();
		updateState();
	}
	/**
	 * Points the previews at the destination user so the item is shown on that character.
	 */
	protected void updatedDestUser()
	{
		if(preview!=null)
		{
			preview.setUserInfo(destinfo);
			preview.setShopItem(si);
			preview.roll(true);
		}
		if(charapreview!=null)
		{
			// For kind 25 the character preview shows the NPC id from getNPCItem(si.id) instead of
			// the user.
			if(si.kind == 25)
			{
				NPCItem npc = GameSetting.getSetting().getNPCItem(si.id);
				charapreview.setNPCID(npc.npcid);
			}
			else
			{
				charapreview.setUserInfo(destinfo);
			}
		}
	}

	/**
	 * Sets visibility and enabled flags from state. tv shows try-on only outside present mode with
	 * a shop or lounge panel attached, and te enables it for kind 5 or when the user's skin is 0.
	 * For example, state 3 with a counter at 2 gives OK visible and enabled, remove shown, and
	 * price and counter visible.
	 */
	public void updateState()
	{
		state = getItemState(si);
		// tv and te are only visibility and enabled flags; setSoldout repeats the tv condition and
		// always passes false for enabled.
		boolean tv = !present && (shoppanel!=null || loungepanel!=null);
		boolean te = !present && (si.kind==5 || ud.info.skin==0);
		switch(state)
		{
		// normal
		case 0:
			// OK is always visible here; it is disabled only when a counter exists and reads 0.
			setVE(ok, true, (numinput==null||numinput.val>0));
			setVE(rem, false);
			setVE(tryon, tv, te);
			setVE(price, true);
			if(numinput!=null)
				setVE(numinput.cnt, true);
			setVE(limitation, false);
			break;

		// unavailable
		case 1:
		case 2:
		case 7:
		case 8:
		case 9:
			setSoldout();
			break;

		// in cart
		case 3:
			// OK appears only with a counter and is enabled above quantity 0, and the remove
			// button is offered.
			setVE(ok, numinput!=null, (numinput!=null&&numinput.val>0));
			setVE(rem, true);
			setVE(tryon, tv, te);
			setVE(price, true);
			if(numinput!=null)
				setVE(numinput.cnt, true);
			setVE(limitation, false);
			break;

		// trying
		case 4:
			// With nocart, OK buys the tried-on item directly; otherwise remove replaces it.
			setVE(ok, nocart);
			setVE(rem, !nocart);
			setVE(tryon, tv, te);
			setVE(price, true);
			if(numinput!=null)
				setVE(numinput.cnt, true);
			setVE(limitation, false);
			break;

		// limitation
		case 5:
		case 6:
			setLimitation();
			break;
		}
	}
	/**
	 * Uses one flag for both visible and enabled.
	 */
	private void setVE(Container c, boolean visible)
	{
		setVE(c, visible, visible);
	}
	/**
	 * A null part is skipped, so callers can pass parts that the layout does not contain.
	 */
	private void setVE(Container c, boolean visible, boolean enable)
	{
		if(c==null) return;
		c.setVisible(visible);
		c.setEnabled(enable);
	}
	/**
	 * Freezes the counter at 1, refreshes the price for one unit and disables the counter. OK and,
	 * where allowed, try-on are shown but disabled.
	 */
	public void setSoldout()
	{
		if(numinput!=null)
		{
			numinput.setMaxNum(1);
			numinput.setValue(1);
			updatePrice();
			setVE(numinput.cnt, true, false);
		}
		setVE(ok, true, false);
		setVE(rem, false);
		setVE(tryon, !present&&(shoppanel!=null||loungepanel!=null), false);
		setVE(limitation, false);
	}
	/**
	 * Hides every action and shows the rank requirement: the rank's small icon and name and a
	 * localized message.
	 */
	public void setLimitation()
	{
		setVE(ok, false);
		setVE(rem, false);
		setVE(tryon, false);
		setVE(price, true);
		if(numinput!=null)
			setVE(numinput.cnt, false);
		setVE(limitation, true);
		if(limitation!=null)
		{
			int r;
			// State 6 uses frame 1, si.presentrank and a message naming the destination user;
			// state 5 uses frame 0 and si.reqrank.
			if(state==6)
			{
				limitation.skipFrameTo(1);
				r = si.presentrank;
			}
			else
			{
				limitation.skipFrameTo(0);
				r = si.reqrank;
			}
			Texture tex = null;
			String rankname = "";
			RankData.Rank rank = GameSetting.getSetting().getRank(r);
			tex = rank.getSmallIconTex();
			rankname = rank.getName();
			limitation.setTexture("rank", tex);
			if(state==6)
			{
				limitation.setText("text", GameSetting.getSetting().getLocalText("$shop.label.presentlimitation", destinfo.name, rankname));
			}
			else
			{
				limitation.setText("text", GameSetting.getSetting().getLocalText("$shop.label.limitation", rankname));
			}
		}
	}
	/**
	 * Info-only mode used by showItemInfo: OK, remove, try-on, price and counter are all hidden.
	 */
	public void setShowInfo()
	{
		setVE(ok, false);
		setVE(rem, false);
		setVE(tryon, false);
		setVE(price, false);
		if(numinput!=null)
			setVE(numinput.cnt, false);
	}
	/**
	 * Mode for a pack member's preview. Actions are hidden, and the price shows only when the item
	 * carries a positive price; ItemPack copies the lineup price into the clone before building.
	 */
	public void setupPackitemPreview()
	{
		setVE(ok, false);
		setVE(rem, false);
		setVE(tryon, false);
		setVE(price, si.getPrice()>0);
		if(numinput!=null)
			setVE(numinput.cnt, false);
	}

	/**
	 * When the counter is enabled, focus goes to its text field so a quantity can be typed at
	 * once.
	 */
	@Override
	protected Component focusComponent()
	{
		return (numinput!=null&&numinput.cnt.isEnabled())?numinput.getTextArea():super.focusComponent();
	}

	/**
	 * Before showing, OK's parameter 51 is set to the present or buy button image; in cart mode
	 * the layout's own image stays.
	 */
	@Override
	public void start()
	{
		if(present)
		{
			ok.setParam(51, "$kwtamped2/btn_present.agi");
		}
		else if(nocart)
		{
			ok.setParam(51, "$kwtamped2/btn_buy.agi");
		}
		super.start();
	}

	//
	// C. events
	//
	protected void performedOK(ActionEvent e)
	{
		// Three routes: present mode goes to doBuyPresent, nocart buys directly, and otherwise the
		// item goes into the cart and the popup closes.
		e.consume();
		if(present)
		{
			doBuyPresent();
		}
		else if(nocart)
		{
			// With coupons enabled and at least one coupon held, a selection dialog gets the total
			// in its game-money or real-money slot; other money types pass 0 for both.
			if(GameSetting.getSetting().shopcouponenabled)
			{
				ShopCouponSelectPanel couponpanel;
				int couponid = 0;
				if( destitems.hasShopCoupon() )
				{
					int gm = 0;
					int rm = 0;
					if(si.getMoneyType() == 0)
						gm = getPrice();
					else if(si.getMoneyType() == 1)
						rm = getPrice();
					couponpanel = new ShopCouponSelectPanel(ud.items, gm, rm);
					AmpedDialog.showAmpedDialog(couponpanel, 0f, 0f, getKWTManager());
					couponid = couponpanel.getCouponID();
				}
				// With the "kr" language the purchase goes through the confirmation popup via the
				// three-argument doBuy; the other route passes the chosen coupon id to doBuy.
				if(kr)
					doBuy(true, this, si);
				else
					doBuy(true, couponid);
			}
			else
			{
				if(kr)
					doBuy(true, this, si);
				else
					doBuy(true);
			}
		}
		else
		{
			addToCart();
			end();
		}
	}
	/**
	 * Acts on the confirmation result: "terms" opens the web terms and keeps the popup, any result
	 * other than "ok" closes the popup, and "ok" goes on to the purchase.
	 */
	protected final void doBuy(boolean firstTry, Container c, ShopData.Item si)
	{
		String action = confirmBuyPopup(c, si);
		if("terms".equals(action))
		{
			ConfirmBuyPopup.gotoWeb();
			return;
		}
		else if(!"ok".equals(action))
		{
			end();
			return;
		}
		doBuy(firstTry);
	}
	/**
	 * Without a shop panel this returns "" at once, and the caller then closes without buying. ok
	 * must be a descendant of c, because the position loop climbs parents until it reaches c.
	 */
	String confirmBuyPopup(Container c, ShopData.Item si)
	{
		if(shoppanel==null) return "";
		Container ok = (Container)findNamedComponent("ok", c);
		KWTManager m = ok.getKWTManager();
		AmpedPopupWindow p = new ConfirmBuyPopup(shoppanel.srt, si, num);

		int x, y;
		// Example: c at x 300 and 400 wide, with ok at x 20 inside a panel at x 100 inside c,
		// gives 300+20-200 = 120, plus 100 from the loop = 220.
		x = (int)(c.p.x + ok.p.x - c.bnd.w*0.5);
		y = (int)(c.p.y + ok.p.y - c.bnd.h*0.5);
		for(Container tmp = ok.getParent(); !c.equals(tmp); tmp = tmp.getParent()) { x+=(int)tmp.p.x; y+=(int)tmp.p.y; }

		// For kinds 1 to 4 the confirmation is placed 50 pixels higher.
		switch(si.kind)
		{
		case 1:
		case 2:
		case 3:
		case 4:
			y -= 50;
			break;
		}

		p.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D(x, y));
		p.show(m);
		return p.getActionName();
	}

	/**
	 * Zoom of the character preview; setPreviewScale keeps it between 0.7 and 1.5.
	 */
	float scale = 1.f;
	/**
	 * Pointer position at the last press or drag on roupe, used to compute drag deltas.
	 */
	float oldx, oldy;
	/**
	 * Clamps the factor and applies it to both axes of the character preview. Callers must check
	 * that charapreview exists; the event handlers reach it only through roupe or the preview
	 * itself.
	 */
	private void setPreviewScale(float s)
	{
		scale = KMath.clamp(s, 0.7f, 1.5f);
		((CharaPreviewPanel)charapreview).p.sx = scale;
		((CharaPreviewPanel)charapreview).p.sy = scale;
		charapreview.updateMatrix();
	}
	/**
	 * Toggles the zoom: a scale below 0.98 or above 1.4 snaps to 1.0, and anything else goes to
	 * 1.5. So 1.0 becomes 1.5, 1.5 becomes 1.0, and 0.8 becomes 1.0.
	 */
	public void mouseClicked(MouseEvent e)
	{
		Object o = e.getSource();
		if(o==roupe || o==charapreview)
		{
			setPreviewScale(scale<0.98f||1.4f<scale?1.0f:1.5f);
		}
	}
	public void mousePressed(MouseEvent e)
	{
		Object o = e.getSource();
		if(o==roupe)
		{
			oldx = e.getX();
			oldy = e.getY();
		}
	}
	/**
	 * Moving the pointer up zooms in by 0.005 per pixel, e.g. 40 pixels up adds 0.2, and the
	 * reference point moves with each drag event.
	 */
	public void mouseDragged(MouseEvent e)
	{
		Object o = e.getSource();
		if(o==roupe)
		{
			setPreviewScale(scale + (oldy-e.getY())*0.005f);
			oldx = e.getX();
			oldy = e.getY();
		}
	}
	/**
	 * Only wheel rotations of exactly -1 or 1 are handled; -1 lowers the scale by 0.05 and 1
	 * raises it by 0.05.
	 */
	public void mouseWheelMoved(MouseEvent e)
	{
		Object o = e.getSource();
		if(o==charapreview)
		{
			switch(e.getWheelRotation())
			{
			case -1:
				setPreviewScale(scale-0.05f);
				break;
			case 1:
				setPreviewScale(scale+0.05f);
				break;
			}
		}
	}

	/**
	 * Dispatches clicks from the popup's buttons. Sources are compared by identity, so subclasses
	 * handle their own parts before or after calling this method.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if(src==ok)
		{
			// OK stays disabled while performedOK runs and is re-enabled afterwards.
			ok.setEnabled(false);
			performedOK(e);
			ok.setEnabled(true);
		}
		else if(src==rem)
		{
			// The remove button blinks, and the thread waits 300 ms before the item leaves the
			// cart and the popup closes, so the blink has time to show.
			playSound(1029);
			if(rem.isVisible())
				rem.performMethod("blink");
			// An interrupt only shortens the wait; removal still happens.
			try{ Thread.sleep(300); }catch(Exception ex){}
			e.consume();
			removeFromCart();
			end();
		}
		else if(src==tryon)
		{
			performedTryOn();
		}
		else if(numinput!=null && src==numinput.inc)
		{
			e.consume();
			numinput.incValue();
			updatePrice();
		}
		else if(numinput!=null && src==numinput.dec)
		{
			e.consume();
			numinput.decValue();
			updatePrice();
		}
		else if(src==prev)
		{
			e.consume();
			performedPrev();
		}
		else if(src==next)
		{
			e.consume();
			performedNext();
		}
		else if(src==roupe && KWTManager.PS4_CONTROL)
		{
			setPreviewScale(scale<0.98f||1.4f<scale?1.0f:1.5f);
		}
	}
	/**
	 * Does nothing without cart data. In the trying state it takes the item off; otherwise it
	 * tries the item on, after a warning if the current style cannot wear it. The warning does not
	 * stop the try-on. The button state is refreshed afterwards.
	 */
	protected void performedTryOn()
	{
		if(shopping!=null)
		{
			if(state==4)
				shopping.tryoff(si);
			else
			{
				if(!StyleData.isWearable(ud.info.style, si.kind, si.id))
				{
					AmpedPopupWindow.smallInfoPopup("$shop.confirm.unwearable", this, 1);
				}
				shopping.tryon(sa, idx);
			}
			updateState();
		}
	}
	/**
	 * Lineup entry last reached with prev/next; end() asks the shop panel to move its category so
	 * that this entry is visible.
	 */
	private ShopPanelBase.ShopItemLineupBase.ItemDataBase changeto;
	/**
	 * Steps to the lineup entry before the one holding sa[0], and only with a shop panel. The
	 * entry's show index for the destination's items picks the variant, and a negative index
	 * leaves the popup unchanged although changeto is still recorded. The quantity resets to 0.
	 */
	protected void performedPrev()
	{
		if(shoppanel!=null)
		{
			ShopPanelBase.ShopItemLineupBase.ItemDataBase i = shoppanel.getPrevItems(sa[0]);
			if(i!=null)
			{
				changeto = i;
				int idx = i.showIndexOf(destitems);
				if(idx>=0)
				{
					ShopData.Item[] items = i.getItems();
					setShopItem(items, idx, 0);
				}
			}
		}
	}
	/**
	 * Same as performedPrev, but with the following lineup entry.
	 */
	protected void performedNext()
	{
		if(shoppanel!=null)
		{
			ShopPanelBase.ShopItemLineupBase.ItemDataBase i = shoppanel.getNextItems(sa[0]);
			if(i!=null)
			{
				changeto = i;
				int idx = i.showIndexOf(destitems);
				if(idx>=0)
				{
					ShopData.Item[] items = i.getItems();
					setShopItem(items, idx, 0);
				}
			}
		}
	}

	/**
	 * Disables the popup before closing and syncs the shop panel's category with any prev/next
	 * navigation.
	 */
	@Override
	public void end()
	{
		setEnabled(false);
		if(shoppanel!=null && changeto!=null)
		{
			shoppanel.changeCategoryToItemVisible(changeto);
		}
		super.end();
	}

	/**
	 * Closes the whole shop panel, not only this popup.
	 */
	public void close()
	{
		if(shoppanel!=null)
			shoppanel.close();
	}
	/**
	 * The OK button blinks, and the thread pauses 300 ms before the item is added. An interrupted
	 * pause returns without adding anything.
	 */
	void addToCart()
	{
		playSound(1029);
		ok.performMethod("blink");
		try{ Thread.sleep(300); }catch(Exception ex){ return; }
		if(shopping!=null)
		{
			// checkCart runs against the destination's items before the item is added with the
			// current quantity.
			shopping.checkCart(sa[idx], destitems);
			shopping.addToCart(sa, idx, num, false);
			playSound(1012);
		}
	}
	/**
	 * Removes the current item from the cart; without cart data nothing happens.
	 */
	void removeFromCart()
	{
		if(shopping!=null)
		{
			shopping.removeFromCart(si);
		}
	}
	/**
		C-2. doBuy
	*/
	@Override
	protected boolean preProccess(boolean firstTry)
	{
		// On the first try this plays the click sound and waits for OK's blink to finish. Subclass
		// overrides return false to stop before anything is sent.
		if(firstTry)
		{
			playSound(1029);
			ok.performMethodAndWait("blink");
		}
		return true;
	}
	/**
	 * Sends "buy" with the item id and quantity, and adds couponitemid as a third int when coupons
	 * are enabled. The reply updates the client's user data. Returns false without a client
	 * instance.
	 */
	@Override
	protected boolean buyProccess() throws AmpedException
	{
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if( ga2 != null )
		{
			// For example, id 120 and quantity 3 give {120, 3}, or {120, 3, couponitemid} with
			// coupons.
			if(GameSetting.getSetting().shopcouponenabled)
			{
				int[] sid = new int[3];
				sid[0] = si.getID();
				sid[1] = num;
				sid[2] = couponitemid;
				ga2.updateUserData(buycommand("buy", sid));
			}
			else
			{
				int[] sid = new int[2];
				sid[0] = si.getID();
				sid[1] = num;
				ga2.updateUserData(buycommand("buy", sid));
			}
			return true;
		}
		return false;
	}
	/**
	 * The shop panel refreshes its own lineup; without a panel, the cart data gets the current
	 * lineup list.
	 */
	@Override
	protected void updatedShopLineupData()
	{
		if(shoppanel!=null)
			shoppanel.updatedShopLineupData();
		else if(shopping!=null)
		{
			ShopData.Item[] s = GameSetting.getSetting().shoplineup.getShopItemList();
			shopping.updatedShopLineupData(s);
		}
	}
	/**
	 * After a purchase, if the item was being tried on, the try-on appearance becomes the user's
	 * saved data and is broadcast as event 110; the item then leaves the cart. The shop panel
	 * reloads user data and its list, and a ShopBuyPanel gets buyed set.
	 */
	@Override
	protected void buySuccessed()
	{
		playSound(1015);
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if(ga2!=null)
		{
			if(shopping!=null)
			{
				if(shopping.isTrying(si))
				{
					UserInfo tui = shopping.getTryOnUserInfo(null, ga2.getUserInfo(), si, true);
					if(tui!=null)
					{
						// A failed write is only printed, so the broadcast and the cart and panel
						// refreshes still run.
						try
						{
							ga2.updateUserData(ga2.command("write_mydata", tui));
						}
catch(AmpedException ex)
{
	ex.printStackTrace();
}
						StageConnector con = ga2.getStageConnector();
						con.sendToServer(BasicAmpedEvent.create(con.getPlayerID(), 110, ga2.getUserInfo()));
					}
				}
				removeFromCart();
			}
			if(shoppanel!=null)
			{
				shoppanel.setUserData(ga2.getUserData());
				shoppanel.updateItemList();
				if(shoppanel instanceof ShopBuyPanel)
					((ShopBuyPanel)shoppanel).buyed = true;
			}
		}
	}
	/**
	 * After a failed purchase only the shop panel is resynced with the client's user data.
	 */
	@Override
	protected void buyFault()
	{
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if(ga2!=null && shoppanel!=null)
		{
			shoppanel.setUserData(ga2.getUserData());
		}
	}
	/**
	 * Builds the present dialog from the sender's id hash, the recipient and the selected variant
	 * with the current quantity; the list popups pass quantity 0.
	 */
	protected SendPresentPanel createSendPresentPanel()
	{
		SendPresentPanel spp = new SendPresentPanel();
		spp.setFrom(ud.info.useridhash);
		spp.setTo(destinfo);
		spp.setPresent(sa, idx, num);
		return spp;
	}
	/**
	 * Sends the item as a present only with a client and a shop panel; in every other case the
	 * popup simply closes. A recipient with the sender's own id hash gets an error and the popup
	 * closes.
	 */
	public void doBuyPresent()
	{
		playSound(1029);
		ok.performMethod("blink");
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if( ga2 != null && shoppanel!=null )
		{
			if(destinfo.useridhash == ud.info.useridhash)
			{
				AmpedPopupWindow.smallInfoPopup("$shop.err.undirected", ok, 1);
				end();
				return;
			}
			SendPresentPanel spp = createSendPresentPanel();
			if(spp!=null)
			{
				AmpedDialog.showAmpedDialog(spp, getKWTManager());
				// Once sent, the item is also added to the local destitems copy (errors ignored),
				// the panel refreshes, the popup closes and RMChargeDialog.check runs. A reload
				// closes both this popup and the shop panel.
				if(spp.sent)
				{
					buyed();
					try{ destitems.addShopItem(si, num, true, null, 1f); }catch(Exception ex){}
					shoppanel.setUserData(ga2.getUserData());
					shoppanel.updateItemList();
					end();
					RMChargeDialog.check(true);
					return;
				}
				else if(spp.reload)
				{
					end();
					close();
					return;
				}
			}
		}
		// A cancelled dialog also closes the popup.
		end();
		return;
	}

	/**
	 * Shifts the previews and backgrounds right by add; showItemInfo passes 70. back1 and back2
	 * move only when both exist, and subclasses shift their extra parts too.
	 */
	public void previewPositioning(float add)
	{
		if(preview!=null)
			((ShopItemPreview)preview).bnd.x+= add;
		if(charapreview!=null)
			((CharaPreviewPanel)charapreview).bnd.x+= add;
		if(back1!=null && back2!=null)
		{
			back1.translate(add, 0);
			back2.translate(add, 0);
		}
	}

	//
	// D. components
	//
	ShopItemPreview preview;
	/**
	 * Parts bound in setContainer; each may be null when the loaded layout lacks that name, so
	 * uses are null-checked.
	 */
	CharaPreviewPanel charapreview;
	DrawingFigure back1, back2;
	TextFigure name;
	RichTextFigure desc;
	Container rem, tryon;
	ItemIconBoard2 icon1, icon2;
	Container price;
	ItemIconBoard2 equipable;
	NumberCounter numinput;
	Container limitation;
	Container prev, next;
	Container roupe;

	/**
	 * Read once per popup. In performedOK it selects the confirmation-popup purchase route.
	 */
	boolean kr = GameSetting.getSetting().isLanguage("kr");
	/**
	 * Empty hook.
	 */
	public void mixedSkillEnabled(boolean b){}

	/**
	 * Picks and constructs the popup class for the variant at idx. build returns null for a null
	 * array, an out-of-range index, or any variant that is null or unknown to the game settings.
	 */
	public static class Builder
	{
		private ShopData.Item[] sa;
		private int idx;
		private int num;
		private boolean nocart;
		private boolean keeptype;
		private boolean list;

		/**
		 * Flags default to cart mode, kind-based type choice and single view.
		 */
		public Builder(ShopData.Item[] _sa, int _idx, int _num)
		{
			sa = _sa;
			idx = _idx;
			num = _num;
			nocart = false;
			keeptype = false;
			list = false;
		}
		/**
		 * Wraps one item and uses its stack size as the quantity; a null item gives a null array,
		 * so build returns null.
		 */
		public Builder(ShopData.Item _si)
		{
			this(_si!=null?new ShopData.Item[]{_si}:null, 0, _si!=null?(int)_si.num:0);
		}

		public Builder nocart(boolean b)
		{
			nocart = b;
			return this;
		}
		/**
		 * keeptype stops bundles from being redirected to the furniture popup.
		 */
		public Builder keeptype(boolean b)
		{
			keeptype = b;
			return this;
		}
		/**
		 * list asks for the variant-list layouts of styles, avatars, accessories and NPCs.
		 */
		public Builder list(boolean b)
		{
			list = b;
			return this;
		}
		/**
		 * Check order: category 7 first, then stackable bundles, then the kind switch, so a
		 * category-7 item of a stackable kind still gets the VIP popup.
		 */
		public ShopItemPopup build()
		{
			// Rejects bad input before any popup constructor can index the array.
			if(idx<0 || sa==null || idx>=sa.length) return null;
			ShopItemPopup ret;
			ShopData.Item si = sa[idx];
			AmpedItem ai = null;
{
			// Every variant is checked, not only idx, because the list popups show them all; ai
			// keeps the selected variant's data for the kind-specific casts below.
			for(int n=0; n<sa.length; n++)
			{
				if(sa[n]==null) return null;
				AmpedItem item = GameSetting.getSetting().getAmpedItem(sa[n].kind, sa[n].id);
				if(item==null) return null;
				if(n==idx) ai = item;
			}
}
			// Category 7 gets the VIP popup unless the kind is 21 or 26, which keep their pack
			// popups.
			if(si.category==7 && si.kind != 21 && si.kind != 26)
			{
				ret = new ShopItemPopup.VIP(sa, num);
			}
			// items sold in bundles get the furniture popup unless the caller keeps the type
			else if(!keeptype && UserItems.hasNumber(si.kind) && si.num>1)
			{
				ret = new ShopItemPopup.Furniture(sa, num, nocart);
			}
			else switch(si.kind)
			{
			// Kind 0 gets the style popups; the list form shows the variants side by side.
			case 0:
				if(list)
					ret = new ShopItemPopup.StyleList(sa, idx, nocart);
				else
					ret = new ShopItemPopup.Style(sa, idx, nocart);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				if(list)
					ret = new ShopItemPopup.AvatorList(sa, idx, nocart);
				else
					ret = new ShopItemPopup.Avator(sa, idx, nocart);
				break;
			case 5:
				if(list)
					ret = new ShopItemPopup.AccessoryList(sa, idx, nocart);
				else
					ret = new ShopItemPopup.Accessory(sa, idx, nocart);
				break;
			case 7:
				ret = new ShopItemPopup.Weapon(sa, num, nocart);
				break;
			// Kind 10 is chosen by the ETC function number; any function not listed gets the
			// generic ETC popup.
			case 10:
				{
					ETCItem ei = (ETCItem)ai;
					// Functions 3, 4 and 16 share the Skin base; 1 and 5 use the text-input base.
					switch(ei.func)
					{
					case 1:
						ret = new ShopItemPopup.NameChange(sa);
						break;
					case 3:
						ret = new ShopItemPopup.Skin.Up(sa);
						break;
					case 4:
						ret = new ShopItemPopup.Skin.SP(sa);
						break;
					case 5:
						ret = new ShopItemPopup.GuildMake(sa);
						break;
					case 16:
						ret = new ShopItemPopup.Skin.EX(sa);
						break;
					case 17:
						ret = new ShopItemPopup.ScoreRankup(sa);
						break;
					case 18:
						ret = new ShopItemPopup.StyleLvUp(sa);
						break;
					default:
						ret = new ShopItemPopup.ETC(sa);
						break;
					}
				}
				break;

			case 12:
				ret = new ShopItemPopup.Material(sa, num, nocart);
				break;

			case 13:
				ret = new ShopItemPopup.Furniture(sa, num, nocart);
				break;

			case 14:
				ret = new ShopItemPopup.Room(sa, nocart);
				break;

			case 15:
			case 18:
				ret = new ShopItemPopup.Furniture(sa, num, nocart);
				break;

			case 16:
				ret = new ShopItemPopup.Voice(sa, nocart);
				break;

			case 25:
				if(list)
					ret = new ShopItemPopup.NpcList(sa, idx, nocart);
				else
					ret = new ShopItemPopup.Npc(sa, idx, nocart);
				break;

			case 21:
				ret = new ShopItemPopup.ItemPack(sa, nocart);
				break;

			// Kind 26 uses the bonus-selection popup only when the pack defines bonus picks.
			case 26:
			{
				ShopAutoSetItemPackData asd = (ShopAutoSetItemPackData)ai;
				if(asd.selectbonusnum==0) ret = new ShopItemPopup.AutoSetPack(sa);
				else									ret = new ShopItemPopup.AutoSetPackBonus(sa);
			}
				break;
			
			// Kinds not listed get the basic popup with the first variant.
			default:
				ret = new ShopItemPopup.Basic(sa, num, nocart);
				break;
			}
			return ret;
		}
	}

	/**
	 * Adds a "tech_preview" button that is visible only while getPreviewTech returns at least one
	 * tech; clicking it opens a ShopActPreviewPopup centred on this popup.
	 */
	public abstract static class TechPreview extends ShopItemPopup
	{
		protected TechPreview(ShopData.Item[] _si, int idx, int num, boolean _nocart)
		{
			super(_si, idx, num, _nocart);
		}

		/**
		 * Techs to preview for the current item; null or empty hides the button.
		 */
		protected abstract TechData[] getPreviewTech();

		/**
		 * Optional preview button; layouts without it skip every preview step.
		 */
		Container techPreview;
		@Override
		protected void setContainer()
		{
			super.setContainer();
			techPreview = (Container)findNamedComponent("tech_preview", this);
			if(techPreview!=null)
			{
				techPreview.addActionListener(this);
			}
		}

		/**
		 * Visibility is re-evaluated on each state change, so it follows variant switches.
		 */
		@Override
		public void updateState()
		{
			super.updateState();
			if(techPreview!=null)
			{
				TechData[] td = getPreviewTech();
				techPreview.setVisible(td!=null && td.length>0);
			}
		}
		/**
		 * override
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The preview button is handled here; all other sources go to the base handler.
			Object src = e.getSource();
			if(src==techPreview)
			{
				actionPreview();
				// Set after opening the preview so that the next checkEnd call keeps this popup
				// open.
				techPrePush = true;
			}
			else super.actionPerformed(e);
		}
		/**
		 * One-shot flag that skips a single checkEnd evaluation.
		 */
		boolean techPrePush;
		/**
		 * After a preview click, one call returns false. Otherwise the popup ends on event 401
		 * with key code 27 or on event 16385, and every other event keeps it open.
		 */
		@Override
		protected boolean checkEnd(Event e)
		{
			if(techPrePush)
			{
				techPrePush = false;
				return false;
			}
			switch(e.getID())
			{
			case 401:
				switch(((KeyEvent)e).getKeyCode())
				{
				case 27:
					return true;
				}
				break;
			case 16385:
				return true;
			}
			return false;
		}
		/**
		 * Builds the preview popup for the current item and destination.
		 */
		protected abstract ShopActPreviewPopup createActPreview();
		/**
		 * Opens the preview centred on this popup by moving its bounds back by half their size.
		 */
		protected void actionPreview()
		{
			ShopActPreviewPopup ap = createActPreview();
			// With buyshop set and kind 5, this popup is first moved horizontally to half the
			// width of the current display resolution.
			if(buyshop && si.kind == 5)
			{
				ClientSetting cs = ClientSetting.getSetting();
				p.x = LookAndFeel.sizedim[cs.disp.reso].x/2f;
			}
			if(ap!=null)
			{
				KWTManager m = getKWTManager();
				ap.setMotion(
					m.getMousePosition(null, new Vector2D()),
					new Vector2D((int)(p.x+bnd.x+bnd.w*0.5f), (int)(p.y+bnd.y+bnd.h*0.5f)));
				// setMotion aims at the centre point, so subtracting half the preview's size
				// centres it there.
				ap.bnd.x -= (int)(ap.bnd.w*0.5f);
				ap.bnd.y -= (int)(ap.bnd.h*0.5f);
				ap.show(m);
			}
		}
		/**
		 * Also shifts the preview button so it stays beside the moved previews.
		 */
		@Override
		public void previewPositioning(float add)
		{
			super.previewPositioning(add);
			if(techPreview!=null)
				((Container) techPreview).bnd.x+=add;

		}
	}

	/**
	 * Opens a kind-specific preview for an owned item and returns whether anything was shown; null
	 * and unlisted kinds return false.
	 */
	public static boolean previewItem(UserItems.Item item, KWTManager m)
	{
		if(item == null) return false;
		switch(item.kind)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 13:
			return showItemInfo(item, m);
		case 12:
			return showCardTecInfo(item.id, m);
		case 16:
			return playSampleVoice(item.id);
		default:
			return false;
		}
	}
	/**
	 * Builds a minimal shop item from an owned item and shows its popup in info mode, attached to
	 * the current stage panel and shifted 70 pixels right. Returns false when no popup could be
	 * built or no client exists.
	 */
	public static boolean showItemInfo(UserItems.Item item, KWTManager m)
	{
		// Only kind, id, stack size and, for terminable items, usable days are copied; prices stay
		// at the ShopData.Item defaults.
		ShopData.Item sitem = new ShopData.Item();
		sitem.kind = item.kind;
		sitem.id = item.id;
		sitem.num = item.num;
		if(item instanceof UserItems.TerminableItem)
			sitem.usableDays = ((UserItems.TerminableItem)item).usableDays;
		// keeptype keeps the kind-based popup even for stacks larger than 1.
		ShopItemPopup p = new Builder(sitem).keeptype(true).build();
		if(p!=null && GetAmped2.getAmped2()!=null)
		{
			p.setStagePanel((StagePanel)GetAmped2.getAmped2().getStageConnector().getStagePanel());
			p.setShowInfo();
			float add = 70;
			p.previewPositioning(add);
			p.show2(m);
			return true;
		}
		else return false;
	}
	/**
	 * At most one sample plays at a time through this field, because a new sample stops the
	 * previous one.
	 */
	private static Sound voice;
	/**
	 * Caches, per voice set id, the distinct voice ids found in its battle voices.
	 */
	private static Inttable vidtable;
	/**
	 * Plays a random distinct battle-voice sample of a voice set. It returns false when the set or
	 * its battle voices are missing, when no ids exist, or when no sound is found.
	 */
	public static boolean playSampleVoice(int id)
	{
		VoiceSet vs = GameSetting.getSetting().getVoiceSet(id);
		if(vs==null || vs.battlevoice==null)
			return false;
		// The cache is created lazily, and each set is scanned once.
		if(vidtable==null)
			vidtable = new Inttable();
		Integer[] a = (Integer[])vidtable.get(id);
		// Null entry lists are skipped and duplicates collapse, e.g. {{3,5},null,{5,7}} gives
		// {3,5,7} in HashSet order.
		if(a==null)
		{
			HashSet set = new HashSet();
			for(int n=0; n<vs.battlevoice.length; n++)
			{
				int[] bv = vs.battlevoice[n];
				if(bv==null) continue;
				for(int k=0; k<bv.length; k++)
				{
					if(!set.contains(bv[k]))
					{
						set.add(bv[k]);
					}
				}
			}
			a = (Integer[])set.toArray(new Integer[set.size()]);
			vidtable.put(id, a);
		}
		// Empty results are cached too, so later calls return false without rescanning.
		if(a.length==0) return false;
		SoundSource ss = vs.getVoiceSound(a[KMath.rndi(a.length)]);
		if(ss!=null)
		{
			Sound s = ss.createSound();
			// A sample that is still playing is stopped before the new one replaces it.
			if(voice!=null && voice.playing())
				voice.stop();
			voice = s;
			voice.play(false);
			return true;
		}
		else return false;
	}
	/**
	 * Opens a card technique preview centred on screen, only for a material with a card skill
	 * whose skill has preview techs; otherwise returns false. It needs a running client for the
	 * user info.
	 */
	public static boolean showCardTecInfo(int id, KWTManager m)
	{
		MaterialData md = GameSetting.getSetting().getMaterial(id);
		// A cardskill of 0 or less means no card skill.
		if(md!=null && md.cardskill>0)
		{
			SkillData sd = GameSetting.getSetting().getSkill(md.cardskill);
			if(sd!=null && sd.previewTec.length>0)
			{
				ShopActPreviewPopup p = new ShopActPreviewPopup();
				p.setupCardTecPreview(GetAmped2.getAmped2().getUserInfo(), (short)id);
				Vector2D v = LookAndFeel.getLAF().getSizeDimension();
				p.setMotion(
					m.getMousePosition(null, new Vector2D()),
					new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)));
				// The popup's bounds are moved back by half their size so its centre sits on the
				// target point.
				p.bnd.x -= (int)(p.bnd.w*0.5f);
				p.bnd.y -= (int)(p.bnd.h*0.5f);
				p.show(m);
				return true;
			}
		}
		return false;
	}
	/**
	 * Default popup for kinds without their own class; always shows the first variant.
	 */
	private static class Basic extends ShopItemPopup
	{
		@Override
		protected String getKWTName(){ return "basic"; }

		Basic(ShopData.Item[] _si, int _num, boolean _nocart)
		{
			super(_si, 0, _num, _nocart);
		}
	}

	/**
	 * Style popup that also shows the style's five ability bars.
	 */
	private static class Style extends ShopItemPopup
	{
		@Override
		protected String getKWTName(){ return "style"; }

		Style(ShopData.Item[] _si, int idx, boolean _nocart)
		{
			super(_si, idx, 0, _nocart);
		}

		/**
		 * Reads the stats from ai, which must be StyleData for this popup.
		 */
		@Override
		protected void updatedShopItem()
		{
			super.updatedShopItem();
			StyleData sd = (StyleData)ai;
			setStatus(sd.STR, sd.TEC, sd.SPD, sd.JMP, sd.DEF);
		}

		/**
		 * Each bar moves to frame value times 0.1, e.g. STR 45 goes to frame 4.5. The five parts
		 * are required in the layout.
		 */
		void setStatus(int _str, int _tec, int _spd, int _jmp, int _def)
		{
			//str
			Container str = (Container)findNamedComponent("str", this);
			str.moveFrameTo(_str*0.1f, 15f);
			Container tec = (Container)findNamedComponent("tec", this);
			tec.moveFrameTo(_tec*0.1f, 15f);
			Container spd = (Container)findNamedComponent("spd", this);
			spd.moveFrameTo(_spd*0.1f, 15f);
			Container jmp = (Container)findNamedComponent("jmp", this);
			jmp.moveFrameTo(_jmp*0.1f, 15f);
			Container def = (Container)findNamedComponent("def", this);
			def.moveFrameTo(_def*0.1f, 15f);
		}
	}
	/**
	 * Shows up to three variants as clickable price rows p0 to p2, and pressing a row switches the
	 * variant. The popup opens at an offset of (-148, +20) from the screen centre.
	 */
	private static class StyleList extends Style
	{
		@Override
		protected String getKWTName(){ return "style_list"; }

		@Override
		public void show2(KWTManager m)
		{
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			setMotion(
				m.getMousePosition(null, new Vector2D()),
				new Vector2D((int)(v.x*0.5f-148), (int)(v.y*0.5f+20)));
			show(m);
		}

		StyleList(ShopData.Item[] _si, int idx, boolean _nocart)
		{
			super(_si, idx, _nocart);
		}

		/**
		 * The "price" part is required here; its frame sa.length-1 picks the layout for one, two
		 * or three variants.
		 */
		protected void setContainer()
		{
			super.setContainer();
			// Row frames: 2 marks the selected variant, 1 a hovered row, 0 the rest.
			price.skipFrameTo(sa.length-1);
			// Three row parts are always looked up, so the layout must contain p0, p1 and p2.
			uprice = new Container[3];
			for(int n=0; n<uprice.length; n++)
			{
				uprice[n] = (Container)price.findComponent("p"+n);
				uprice[n].skipFrameTo(n==idx?2:0);
				uprice[n].setCursor(KWTManager.getLibrary().getCursor("finger"));
				uprice[n].addMouseListener(this);
			}
		}

		/**
		 * After navigation the frames are redone, because the new group can have another size and
		 * selection.
		 */
		@Override
		protected void performedPrev()
		{
			super.performedPrev();
			price.skipFrameTo(sa.length-1);
			for(int n=0; n<uprice.length; n++)
				uprice[n].skipFrameTo(n==idx?2:0);
		}
		@Override
		protected void performedNext()
		{
			super.performedNext();
			price.skipFrameTo(sa.length-1);
			for(int n=0; n<uprice.length; n++)
				uprice[n].skipFrameTo(n==idx?2:0);
		}

		/**
		 * Each row shows its variant's icon, its usable days or "indefinite", and its base price
		 * in game or real money.
		 */
		@Override
		protected void updatedShopItem()
		{
			super.updatedShopItem();
			if(charapreview!=null)
				charapreview.setAccessory(si.id);
			for(int n=0; n<sa.length; n++)
			{
				ShopData.Item pi = sa[n];
				if(pi!=null)
				{
					ItemIconBoard2 ic = (ItemIconBoard2)uprice[n].findComponent("icon");
					UserItems.TerminableItem uii = new UserItems.TerminableItem(pi.kind,pi.id);
					uii.usableDays = pi.usableDays;
					UserItems.Item[] i = {uii};
					ic.setItems(i);
					String s;
					if(pi.isTerminable())
						s = GameSetting.getSetting().getLocalText("$shop.label.usable", pi.usableDays);
					else
						s = GameSetting.getSetting().getLocalText("$shop.label.indefinite");
					uprice[n].setText("usable", s);
					Container c = (Container)uprice[n].findComponent("price");
					s = RaldelinUtil.getScoreString(pi.getPrice());
					switch(pi.getMoneyType())
					{
					case 0:
						c.setText("gmprice", s);
						c.skipFrameTo(0);
						break;
					case 1:
						c.setText("rmprice", s);
						c.skipFrameTo(1);
						break;
					}
				}
			}
		}

		/**
		 * Left empty: the per-row prices replace the single total and the counter.
		 */
		@Override
		public void updatePrice()
		{
		}

		Container[] uprice;
		/**
		 * Hover feedback on the rows; the selected row keeps frame 2.
		 */
		@Override
		public void mouseEntered(MouseEvent e)
		{
			Object o = e.getSource();
			for(int n=0; n<sa.length; n++)
			{
				if(o==uprice[n])
				{
					playSound(1002);
					if(n!=idx)
						uprice[n].skipFrameTo(1);
					break;
				}
			}
		}
		@Override
		public void mouseExited(MouseEvent e)
		{
			Object o = e.getSource();
			for(int n=0; n<sa.length; n++)
			{
				if(o==uprice[n])
				{
					if(n!=idx)
						uprice[n].skipFrameTo(0);
					break;
				}
			}
		}
		/**
		 * Pressing an unselected row moves the highlight and switches to that variant with
		 * quantity 0.
		 */
		@Override
		public void mousePressed(MouseEvent e)
		{
			super.mousePressed(e);
			Object o = e.getSource();
			for(int n=0; n<sa.length; n++)
			{
				if(o==uprice[n] && n!=idx)
				{
					uprice[idx].skipFrameTo(0);
					playSound(1000);
					uprice[n].skipFrameTo(2);
					setShopItem(n, 0);
				}
			}
		}
		/**
		 * Sends the variant index instead of a quantity. In the tutorial panel the id comes from
		 * getID(false, true), and -1 fills the third slot in place of a coupon.
		 */
		@Override
		protected boolean buyProccess() throws AmpedException
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if( ga2 != null )
			{
				boolean navimode = shoppanel instanceof ShopBuyPanel.Tutorial;
				if(GameSetting.getSetting().shopcouponenabled)
				{
					int[] sid = new int[3];
					sid[0] = si.getID(false, navimode);
					sid[1] = idx;
					sid[2] = navimode?-1:couponitemid;
					ga2.updateUserData(buycommand("buy", sid));
				}
				else
				{
					int[] sid = new int[navimode?3:2];
					sid[0] = si.getID(false, navimode);
					sid[1] = idx;
					if(navimode)
						sid[2] = -1;
					ga2.updateUserData(buycommand("buy", sid));
				}
				return true;
			}
			return false;
		}
		/**
		 * The present carries the selected variant with quantity 0.
		 */
		@Override
		protected SendPresentPanel createSendPresentPanel()
		{
			SendPresentPanel spp = new SendPresentPanel();
			spp.setFrom(ud.info.useridhash);
			spp.setTo(destinfo);
			spp.setPresent(sa, idx, 0);
			return spp;
		}
	}

	/**
	 * Accessory popup whose bars and preview follow the accessory skill that is active for the
	 * destination's style.
	 */
	private static class Accessory extends TechPreview
	{
		@Override
		protected String getKWTName(){ return "accs"; }

		/**
		 * Index into the accessory's skills, set in updateState from the destination's style.
		 */
		int actskill;
		Accessory(ShopData.Item[] _si, int idx, boolean _nocart)
		{
			super(_si, idx, 0, _nocart);
		}
		/**
		 * Preview techs of the active skill, so they change with the destination's style.
		 */
		@Override
		protected TechData[] getPreviewTech()
		{
			AccessoryData ad = (AccessoryData)ai;
			return ad.skill[actskill].previewTec;
		}
		@Override
		protected ShopActPreviewPopup createActPreview()
		{
			ShopActPreviewPopup p = new ShopActPreviewPopup();
			p.setupAccsPreview(destinfo, (short)si.id, actskill);
			return p;
		}
		/**
		 * actskill is computed before the super call, because TechPreview.updateState calls
		 * getPreviewTech.
		 */
		@Override
		public void updateState()
		{
			AccessoryData ad = (AccessoryData)ai;
			actskill = ad.getActiveSkillID(destinfo.style);
			super.updateState();
			setStatus(
				ad.sumAbility(actskill, 30),
				ad.sumAbility(actskill, 31),
				ad.sumAbility(actskill, 32),
				ad.sumAbility(actskill, 33),
				ad.sumAbility(actskill, 34));
		}
		/**
		 * Bars play from frame 4 to 4 plus value times 0.1, e.g. a sum of 20 plays frames 4 to 6.
		 */
		void setStatus(int _str, int _tec, int _spd, int _jmp, int _def)
		{
			int b = 4;
			//str
			Container str = (Container)findNamedComponent("str", this);
			str.play(b, b+_str*0.1f, 10f, 1);
			Container tec = (Container)findNamedComponent("tec", this);
			tec.play(b, b+_tec*0.1f, 10f, 1);
			Container spd = (Container)findNamedComponent("spd", this);
			spd.play(b, b+_spd*0.1f, 10f, 1);
			Container jmp = (Container)findNamedComponent("jmp", this);
			jmp.play(b, b+_jmp*0.1f, 10f, 1);
			Container def = (Container)findNamedComponent("def", this);
			def.play(b, b+_def*0.1f, 10f, 1);
		}
		/**
		 * While false, preProccess refuses and nothing is bought; only the list form sets it to
		 * true.
		 */
		boolean enablebuy = false;
		@Override
		protected boolean preProccess(boolean firstTry)
		{
			return enablebuy ? super.preProccess(firstTry) : false;
		}
	}
	/**
	 * List form of the accessory popup, with the same three-row price switching as StyleList; it
	 * enables buying and puts the chosen skin on the character preview.
	 */
	private static class AccessoryList extends Accessory
	{
		@Override
		protected String getKWTName(){ return "accs_list"; }

		@Override
		public void show2(KWTManager m)
		{
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			setMotion(
				m.getMousePosition(null, new Vector2D()),
				new Vector2D((int)(v.x*0.5f-148), (int)(v.y*0.5f+20)));
			show(m);
		}

		AccessoryList(ShopData.Item[] _si, int idx, boolean _nocart)
		{
			super(_si, idx, _nocart);
			// Set after the super constructor, so the field initializer in Accessory has already
			// run and does not reset it.
			enablebuy = true;
		}

		/**
		 * Same row binding as StyleList: the layout needs a "price" part containing p0 to p2.
		 */
		protected void setContainer()
		{
			super.setContainer();
			price.skipFrameTo(sa.length-1);
			uprice = new Container[3];
			for(int n=0; n<uprice.length; n++)
			{
				uprice[n] = (Container)price.findComponent("p"+n);
				uprice[n].skipFrameTo(n==idx?2:0);
				uprice[n].setCursor(KWTManager.getLibrary().getCursor("finger"));
				uprice[n].addMouseListener(this);
			}
		}

		@Override
		protected void performedPrev()
		{
			super.performedPrev();
			price.skipFrameTo(sa.length-1);
			for(int n=0; n<uprice.length; n++)
				uprice[n].skipFrameTo(n==idx?2:0);
		}
		@Override
		protected void performedNext()
		{
			super.performedNext();
			price.skipFrameTo(sa.length-1);
			for(int n=0; n<uprice.length; n++)
				uprice[n].skipFrameTo(n==idx?2:0);
		}

		@Override
		protected void updatedShopItem()
		{
			super.updatedShopItem();
			if(charapreview!=null)
				charapreview.setAccessory(si.id);
			for(int n=0; n<sa.length; n++)
			{
				ShopData.Item pi = sa[n];
				if(pi!=null)
				{
					ItemIconBoard2 ic = (ItemIconBoard2)uprice[n].findComponent("icon");
					UserItems.TerminableItem uii = new UserItems.TerminableItem(pi.kind,pi.id);
					uii.usableDays = pi.usableDays;
					UserItems.Item[] i = {uii};
					ic.setItems(i);
					String s;
					if(pi.isTerminable())
						s = GameSetting.getSetting().getLocalText("$shop.label.usable", pi.usableDays);
					else
						s = GameSetting.getSetting().getLocalText("$shop.label.indefinite");
					uprice[n].setText("usable", s);
					Container c = (Container)uprice[n].findComponent("price");
					s = RaldelinUtil.getScoreString(pi.getPrice());
					switch(pi.getMoneyType())
					{
					case 0:
						c.setText("gmprice", s);
						c.skipFrameTo(0);
						break;
					case 1:
						c.setText("rmprice", s);
						c.skipFrameTo(1);
						break;
					}
				}
			}
		}

		/**
		 * Empty because the rows show the prices.
		 */
		@Override
		public void updatePrice()
		{
		}

		Container[] uprice;
		@Override
		public void mouseEntered(MouseEvent e)
		{
			Object o = e.getSource();
			for(int n=0; n<sa.length; n++)
			{
				if(o==uprice[n])
				{
					playSound(1002);
					if(n!=idx)
						uprice[n].skipFrameTo(1);
					break;
				}
			}
		}
		@Override
		public void mouseExited(MouseEvent e)
		{
			Object o = e.getSource();
			for(int n=0; n<sa.length; n++)
			{
				if(o==uprice[n])
				{
					if(n!=idx)
						uprice[n].skipFrameTo(0);
					break;
				}
			}
		}
		@Override
		public void mousePressed(MouseEvent e)
		{
			super.mousePressed(e);
			Object o = e.getSource();
			for(int n=0; n<sa.length; n++)
			{
				if(o==uprice[n] && n!=idx)
				{
					uprice[idx].skipFrameTo(0);
					playSound(1000);
					uprice[n].skipFrameTo(2);
					setShopItem(n, 0);
				}
			}
		}
		/**
		 * Sends the variant index like StyleList, with the same tutorial handling.
		 */
		@Override
		protected boolean buyProccess() throws AmpedException
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if( ga2 != null )
			{
				boolean navimode = shoppanel instanceof ShopBuyPanel.Tutorial;
				if(GameSetting.getSetting().shopcouponenabled)
				{
					int[] sid = new int[3];
					sid[0] = si.getID(false, navimode);
					sid[1] = idx;
					sid[2] = navimode?-1:couponitemid;
					ga2.updateUserData(buycommand("buy", sid));
				}
				else
				{
					int[] sid = new int[navimode?3:2];
					sid[0] = si.getID(false, navimode);
					sid[1] = idx;
					if(navimode)
						sid[2] = -1;
					ga2.updateUserData(buycommand("buy", sid));
				}
				return true;
			}
			return false;
		}
		@Override
		protected SendPresentPanel createSendPresentPanel()
		{
			SendPresentPanel spp = new SendPresentPanel();
			spp.setFrom(ud.info.useridhash);
			spp.setTo(destinfo);
			spp.setPresent(sa, idx, 0);
			return spp;
		}
	}

	/**
	 * Weapon popup whose preview button plays the weapon's preview techs on the destination
	 * character.
	 */
	private static class Weapon extends TechPreview
	{
		@Override
		protected String getKWTName(){ return "weapon"; }

		Weapon(ShopData.Item[] _si, int _num, boolean _nocart)
		{
			super(_si, 0, _num, _nocart);
		}
		/**
		 * ai must be WeaponData here.
		 */
		@Override
		protected TechData[] getPreviewTech()
		{
			return ((WeaponData)ai).previewTec;
		}
		@Override
		protected ShopActPreviewPopup createActPreview()
		{
			ShopActPreviewPopup p = new ShopActPreviewPopup();
			p.setupWeaponPreview(destinfo, (short)si.id);
			return p;
		}
	}

	private static class Avator extends ShopItemPopup
	{
		/**
		 * Slot avatars use the "avator_slot" layout; slot must be known before the constructor
		 * loads the layout.
		 */
		@Override
		protected String getKWTName(){ return slot?"avator_slot":"avator"; }

		Avator(ShopData.Item[] _si, int idx, boolean _nocart)
		{
			super(_si, idx, 0, _nocart);
		}

		/**
		 * True when ai is a slot item that at least one usable style can equip.
		 */
		boolean slot;

		/**
		 * Runs before the layout is chosen, so getKWTName sees the right value.
		 */
		@Override
		protected void first(ShopData.Item[] _si, int _idx, int _num, boolean _nocart)
		{
			slot = isSlotAvator();
		}
		/**
		 * Scans the non-private styles and stops at the first one that can equip the slot item.
		 */
		protected boolean isSlotAvator()
		{
			boolean ret = false;
			if(ai instanceof StyleData.SlotItem)
			{
				StyleData[] s = GameSetting.getSetting().style;
				for(int n=0; n<s.length; n++)
				{
					if(s[n]==null || s[n].isPrivately()) continue;
					if(((StyleData.SlotItem)ai).isSlotEquipable(n))
					{
						ret = true;
						break;
					}
				}
			}
			return ret;
		}
		/**
		 * True only for slot items that every style can equip.
		 */
		protected boolean isSlotAllEquipable()
		{
			boolean ret = false;
			if(ai instanceof StyleData.SlotItem)
			{
				ret = ((StyleData.SlotItem)ai).isAllEquipable();
			}
			return ret;
		}

		/**
		 * The equipable board is required here, and the bars start at zero.
		 */
		@Override
		protected void setContainer()
		{
			super.setContainer();
			equipable.addMouseListener(this);
			setStatus(0,0,0,0,0);
		}

		@Override
		protected void updatedShopItem()
		{
			super.updatedShopItem();

			// Recomputed on each variant change; the style board takes input only for slot
			// avatars.
			slot = isSlotAvator();
			equipable.setEnabled(slot);
			// The description becomes the all-styles text, the slot text, or the item's own
			// description, in that order of checks.
			if(desc!=null)
			{
				if(isSlotAllEquipable())
					desc.setText(GameSetting.getSetting().getLocalText("$shop.label.slot.desc.all"));
				else
				{
					if(slot)
						desc.setText(GameSetting.getSetting().getLocalText("$shop.label.slot.desc"));
					else
						desc.setText(ai.getDesc());
				}
			}
		}

		/**
		 * Style id under the pointer, or -1, so that the bars restart only when the hovered style
		 * changes.
		 */
		private int style = -1;
		/**
		 * Hovering a style slot on the board shows that style's ability sums for this slot item,
		 * and hovering elsewhere resets the bars to 0.
		 */
		@Override
		public void mouseMoved(MouseEvent e)
		{
			if(slot && e.getSource() == equipable)
			{
				UserItems.Item ui = equipable.getMouseOveredItem();
				if(ui!=null && ui.kind==0)
				{
					if(ui.id != style)
					{
						style = ui.id;
						if(ai instanceof StyleData.SlotItem)
						{
							StyleData.SlotItem sl = (StyleData.SlotItem)ai;
							setStatus(
								sl.sumAbility(style, 30),
								sl.sumAbility(style, 31),
								sl.sumAbility(style, 32),
								sl.sumAbility(style, 33),
								sl.sumAbility(style, 34));
						}
					}
				}
				else
				{
					style = -1;
					setStatus(0,0,0,0,0);
				}
			}
		}
		/**
		 * Leaving the board resets the bars.
		 */
		public void mouseExited(MouseEvent e)
		{
			if(slot && e.getSource() == equipable)
			{
				style = -1;
				setStatus(0,0,0,0,0);
			}
		}

		/**
		 * Bars play from frame 5 to 5 plus value times 0.1; missing parts are skipped.
		 */
		void setStatus(int _str, int _tec, int _spd, int _jmp, int _def)
		{
			int b = 5;
			Container str = (Container)findNamedComponent("str", this);
			if(str!=null)
				str.play(b, b+_str*0.1f, 10f, 1);
			Container tec = (Container)findNamedComponent("tec", this);
			if(tec!=null)
				tec.play(b, b+_tec*0.1f, 10f, 1);
			Container spd = (Container)findNamedComponent("spd", this);
			if(spd!=null)
				spd.play(b, b+_spd*0.1f, 10f, 1);
			Container jmp = (Container)findNamedComponent("jmp", this);
			if(jmp!=null)
				jmp.play(b, b+_jmp*0.1f, 10f, 1);
			Container def = (Container)findNamedComponent("def", this);
			if(def!=null)
				def.play(b, b+_def*0.1f, 10f, 1);
		}
	}

	/**
	 * Avatar list: a scrollable grid of all variants. The character preview wears the selected
	 * part on the slot chosen by kind 1 to 4, and the popup opens at (-90, +38) from the screen
	 * centre.
	 */
	private static class AvatorList extends Avator
	{
		@Override
		protected String getKWTName(){ return "avator_list"; }

		@Override
		public void show2(KWTManager m)
		{
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			setMotion(
				m.getMousePosition(null, new Vector2D()),
				new Vector2D((int)(v.x*0.5f-90), (int)(v.y*0.5f+38)));
			show(m);
		}

		AvatorList(ShopData.Item[] _si, int idx, boolean _nocart)
		{
			super(_si, idx, _nocart);
		}

		/**
		 * "e:item" cell template from the layout library. setStruct loads it before setContainer
		 * creates the grid cells that need it.
		 */
		ContainerData itemcd;
		@Override
		public void setStruct(KWTStruct srt)
		{
			super.setStruct(srt);
			itemcd = srt.getLibrary().getPanel("e:item");
		}

		AmpedScrollPane scroll;
		ItemList list;
		/**
		 * The "scroll" part is required and hosts the grid.
		 */
		@Override
		protected void setContainer()
		{
			super.setContainer();
			scroll = (AmpedScrollPane)findNamedComponent("scroll", this);
			list = new ItemList();
			scroll.setContent(list);
		}

		/**
		 * Grid cells refresh their state frames with the popup.
		 */
		@Override
		public void updateState()
		{
			super.updateState();
			list.updateState();
		}

		/**
		 * The grid is filled once a destination exists, because the cells need destinfo.
		 */
		@Override
		protected void updatedDestUser()
		{
			super.updatedDestUser();
			list.setItems(sa);
		}

		@Override
		protected void performedPrev()
		{
			super.performedPrev();
			list.setItems(sa);
		}
		@Override
		protected void performedNext()
		{
			super.performedNext();
			list.setItems(sa);
		}

		/**
		 * Kinds 1 to 4 go to head, face, body and decoration of the character preview.
		 */
		@Override
		protected void updatedShopItem()
		{
			super.updatedShopItem();
			if(charapreview!=null)
			{
				switch(si.kind)
				{
				case 1:
					charapreview.setHead(si.id);
					break;
				case 2:
					charapreview.setFace(si.id);
					break;
				case 3:
					charapreview.setBody(si.id);
					break;
				case 4:
					charapreview.setDeco(si.id);
					break;
				}
			}
		}

		/**
		 * Grid of variant cells with four columns.
		 */
		class ItemList extends Container
		{
			/**
			 * Cells are created lazily and the array only grows.
			 */
			Item[] items = new Item[12];
			// grid of 4 columns and at least 3 rows
			private void setSize(int num)
			{
				// For example, 14 items give max(3, (14+3)/4) = 4 rows and 16 cells, while 5 items
				// give 3 rows and 12 cells.
				int cols = 4;
				int rows = Math.max(3, (num+cols-1)/cols);
				int size = rows*cols;
				// Existing cells are copied, so cells made earlier are reused.
				if(size>items.length)
				{
					Item[] old = items;
					items = new Item[size];
					System.arraycopy(old, 0, items, 0, old.length);
				}
				// New cells are placed at column times width plus 4 and row times height plus 4;
				// cells beyond the grid are hidden.
				for(int n=0; n<items.length; n++)
				{
					if(items[n]==null)
					{
						items[n] = new Item(n);
						items[n].p.x = (n%cols)*itemcd.bnd.w+4;
						items[n].p.y = (n/cols)*itemcd.bnd.h+4;
						add(items[n]);
					}
					items[n].setVisible(n<size);
				}
				// Content size is four cell widths plus 6 by rows times height plus 6, and the
				// scroll pane is revalidated to match.
				bnd.set(0,0,
					itemcd.bnd.w*cols+6, itemcd.bnd.h*rows+6);
				updateMatrix();
				scroll.revalidate();
			}
			/**
			 * Number of cells filled by the previous setItems, used to clear cells that are no
			 * longer used.
			 */
			int itemnum;
			/**
			 * Fills the first len cells and highlights the selected index. Cells that held items
			 * before but lie past len are emptied. A null array counts as empty.
			 */
			void setItems(ShopData.Item[] i)
			{
				int len = i!=null?i.length:0;
synchronized(KWTManager.PAINT_LOCK)
				{
					setSize(len);
					for(int n=0; n<len; n++)
					{
						items[n].setItem(i[n]);
						items[n].skipFrameTo(n==idx?2:0);
						items[n].setCursor(KWTManager.getLibrary().getCursor("finger"));
					}
					// For example, going from 7 items to 4 clears cells 4 to 6.
					for(int n=len; n<itemnum; n++)
					{
						items[n].setItem(null);
						items[n].skipFrameTo(0);
						items[n].setCursor(null);
					}
				}
				itemnum = len;
			}
			/**
			 * Refreshes every cell, including hidden and empty ones, which show frame 0.
			 */
			void updateState()
			{
				for(int n=0; n<items.length; n++)
					items[n].updateState();
			}
			/**
			 * One grid cell; id is its position, which must match the variant's index in sa.
			 */
			class Item extends Container
			{
				int id;
				ShopData.Item ii;
				ShopItemPreview ipreview;
				Container state;
				/**
				 * Binds the cell to the template and the destination user; it takes mouse input
				 * only once it holds an item.
				 */
				Item(int _id)
				{
					id = _id;
					setContainerData(itemcd, getLibrary());
					bnd.set(itemcd.bnd);
					ipreview = (ShopItemPreview)findNamedComponent("ipreview", this);
					ipreview.setUserInfo(destinfo);
					ipreview.setDecoPreviewType(false);
					state = (Container)findNamedComponent("istate", this);
					setMouseAccessible(false);
					addMouseListener(this);
				}
				/**
				 * Replacing the item also refreshes its state frame.
				 */
				void setItem(ShopData.Item i)
				{
					ii = i;
					setMouseAccessible(i!=null);
					ipreview.setShopItem(i);
					updateState();
				}
				/**
				 * State frame from getItemState, or 0 for an empty cell.
				 */
				void updateState()
				{
					int s = ii!=null?getItemState(ii):0;
					state.skipFrameTo(s);
				}
				public void mouseEntered(MouseEvent e)
				{
					ipreview.roll(true);
					if(id != idx)
						skipFrameTo(1);
				}
				public void mouseExited(MouseEvent e)
				{
					ipreview.roll(false);
					if(id != idx)
						skipFrameTo(0);
				}
				/**
				 * Pressing an unselected cell moves the highlight and switches the popup to that
				 * variant.
				 */
				public void mousePressed(MouseEvent e)
				{
					if(id != idx)
					{
						items[idx].skipFrameTo(0);
						skipFrameTo(2);
						setShopItem(id, 0);
					}
				}
				/**
				 * Only cells holding an item take controller focus.
				 */
				public boolean isControllerTarget()
				{
					if(ii!=null)
						return true;
					return false;
				}
			}
		}
	}

	/**
	 * NPC popup; while enablebuy is false, preProccess refuses, so only the list form can buy.
	 */
	private static class Npc extends ShopItemPopup
	{
		@Override
		protected String getKWTName(){ return "npc"; }

		Npc(ShopData.Item[] _si, int idx, boolean _nocart)
		{
			super(_si, idx, 0, _nocart);
		}

		/**
		 * Set to true only by NpcList after construction.
		 */
		boolean enablebuy = false;

		@Override
		public void updateState()
		{
			super.updateState();
		}

		/**
		 * Refuses the purchase unless enablebuy is set.
		 */
		@Override
		protected boolean preProccess(boolean firstTry)
		{
			return enablebuy ? super.preProccess(firstTry) : false;
		}
	}

	/**
	 * NPC list: three price rows like StyleList. The character preview shows the selected NPC, and
	 * controller focus is limited to the rows.
	 */
	private static class NpcList extends Npc
	{
		@Override
		protected String getKWTName(){ return "npc_list"; }

		@Override
		public void show2(KWTManager m)
		{
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			setMotion(
				m.getMousePosition(null, new Vector2D()),
				new Vector2D((int)(v.x*0.5f-148), (int)(v.y*0.5f+20)));
			show(m);
		}

		/**
		 * Set after the super constructor, so the initializer in Npc does not reset it.
		 */
		NpcList(ShopData.Item[] _si, int idx, boolean _nocart)
		{
			super(_si, idx, _nocart);
			enablebuy = true;
		}

		/**
		 * Requires "price" with p0 to p2; each row's icon part is optional here.
		 */
		protected void setContainer()
		{
			super.setContainer();
			price.skipFrameTo(sa.length-1);
			uprice = new Container[3];
			for(int n=0; n<uprice.length; n++)
			{
				uprice[n] = (Container)price.findComponent("p"+n);
				uprice[n].skipFrameTo(n==idx?2:0);
				uprice[n].setCursor(KWTManager.getLibrary().getCursor("finger"));
				uprice[n].addMouseListener(this);
			}
		}

		@Override
		protected void performedPrev()
		{
			super.performedPrev();
			price.skipFrameTo(sa.length-1);
			for(int n=0; n<uprice.length; n++)
				uprice[n].skipFrameTo(n==idx?2:0);
		}
		@Override
		protected void performedNext()
		{
			super.performedNext();
			price.skipFrameTo(sa.length-1);
			for(int n=0; n<uprice.length; n++)
				uprice[n].skipFrameTo(n==idx?2:0);
		}

		@Override
		protected void updatedShopItem()
		{
			super.updatedShopItem();
			if(charapreview!=null)
			{
				NPCItem npc = GameSetting.getSetting().getNPCItem(si.id);
				charapreview.setNPCID(npc.npcid);
			}
			for(int n=0; n<sa.length; n++)
			{
				ShopData.Item pi = sa[n];
				if(pi!=null)
				{
					ItemIconBoard2 ic = (ItemIconBoard2)uprice[n].findComponent("icon");
					UserItems.TerminableItem uii = new UserItems.TerminableItem(pi.kind,pi.id);
					uii.usableDays = pi.usableDays;
					if(ic!=null)
					{
					UserItems.Item[] i = {uii};
					ic.setItems(i);
					}
					String s;
					if(pi.isTerminable())
						s = GameSetting.getSetting().getLocalText("$shop.label.usable", pi.usableDays);
					else
						s = GameSetting.getSetting().getLocalText("$shop.label.indefinite");
					uprice[n].setText("usable", s);
					Container c = (Container)uprice[n].findComponent("price");
					s = RaldelinUtil.getScoreString(pi.getPrice());
					switch(pi.getMoneyType())
					{
					case 0:
						c.setText("gmprice", s);
						c.skipFrameTo(0);
						break;
					case 1:
						c.setText("rmprice", s);
						c.skipFrameTo(1);
						break;
					}
				}
			}
		}

		/**
		 * Empty because the rows show the prices.
		 */
		@Override
		public void updatePrice()
		{
		}

		Container[] uprice;
		@Override
		public void mouseEntered(MouseEvent e)
		{
			Object o = e.getSource();
			for(int n=0; n<sa.length; n++)
			{
				if(o==uprice[n])
				{
					playSound(1002);
					if(n!=idx)
						uprice[n].skipFrameTo(1);
					break;
				}
			}
		}
		@Override
		public void mouseExited(MouseEvent e)
		{
			Object o = e.getSource();
			for(int n=0; n<sa.length; n++)
			{
				if(o==uprice[n])
				{
					if(n!=idx)
						uprice[n].skipFrameTo(0);
					break;
				}
			}
		}
		@Override
		public void mousePressed(MouseEvent e)
		{
			super.mousePressed(e);
			Object o = e.getSource();
			for(int n=0; n<sa.length; n++)
			{
				if(o==uprice[n] && n!=idx)
				{
					uprice[idx].skipFrameTo(0);
					playSound(1000);
					uprice[n].skipFrameTo(2);
					setShopItem(n, 0);
				}
			}
		}
		/**
		 * Sends the variant index as the second argument, with couponitemid as the third when
		 * coupons are enabled.
		 */
		@Override
		protected boolean buyProccess() throws AmpedException
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if( ga2 != null )
			{
				if(GameSetting.getSetting().shopcouponenabled)
				{
					int[] sid = new int[3];
					sid[0] = si.getID();
					sid[1] = idx;
					sid[2] = couponitemid;
					ga2.updateUserData(buycommand("buy", sid));
				}
				else
				{
					int[] sid = new int[2];
					sid[0] = si.getID();
					sid[1] = idx;
					ga2.updateUserData(buycommand("buy", sid));
				}
				return true;
			}
			return false;
		}
		@Override
		protected SendPresentPanel createSendPresentPanel()
		{
			SendPresentPanel spp = new SendPresentPanel();
			spp.setFrom(ud.info.useridhash);
			spp.setTo(destinfo);
			spp.setPresent(sa, idx, 0);
			return spp;
		}
		/**
		 * Controller focus goes only to the three price rows.
		 */
		@Override
		public boolean isControllerTarget(Component child)
		{
			for(int i=0; i < uprice.length; ++i)
			{
				if(uprice[i]==child)
					return true;
			}
			return false;
		}
	}

	/**
	 * Base for popups where a text is entered before buying: it always buys directly, limits input
	 * to 10 characters and focuses the input in state 0.
	 */
	public abstract static class Input extends ShopItemPopup
	{
		Input(ShopData.Item[] _si)
		{
			super(_si, 0, 0, true);
		}

		/**
		 * While the item can be bought (state 0) focus goes to the text input.
		 */
		@Override
		protected Component focusComponent()
		{
			return state==0 ? input : super.focusComponent();
		}

		/**
		 * Required "input" part; this popup listens to its text changes.
		 */
		TextInput input;
		@Override
		protected void setContainer()
		{
			super.setContainer();
			input = (TextInput)findNamedComponent("input", this);
			input.addTextListener(this);
			// Ten characters, matching the length check in NameChange.
			input.setMaxLen(10);
		}
	}

	/**
	 * Name change: the input starts with the destination's current name without dots and is
	 * editable only in state 0; the new name is checked and sent with the purchase.
	 */
	private static class NameChange extends Input
	{
		@Override
		protected String getKWTName(){ return "namechange"; }

		NameChange(ShopData.Item[] _si)
		{
			super(_si);
		}

		/**
		 * Input goes through TextFilter.Name.
		 */
		@Override
		protected void setContainer()
		{
			super.setContainer();
			input.setTextFilter(new TextFilter.Name());
		}
		/**
		 * The input is reset to the current name on every state refresh.
		 */
		@Override
		public void updateState()
		{
			super.updateState();
			String nowname = destinfo.name;
			// All dots are removed before the name is shown.
			nowname = nowname.replace(".", "");

			input.setText(nowname);
			input.setEditable(state == 0);
		}

		/**
		 * Like the base direct purchase but without a cart route; on the "kr" route the input's
		 * decideImText is called first so getText returns the final text.
		 */
		@Override
		protected void performedOK(ActionEvent e)
		{
			e.consume();
			if(GameSetting.getSetting().shopcouponenabled)
			{
				ShopCouponSelectPanel couponpanel;
				int couponid = 0;
				if( destitems.hasShopCoupon() )
				{
					int gm = 0;
					int rm = 0;
					if(si.getMoneyType() == 0)
						gm = getPrice();
					else if(si.getMoneyType() == 1)
						rm = getPrice();
					couponpanel = new ShopCouponSelectPanel(ud.items, gm, rm);
					AmpedDialog.showAmpedDialog(couponpanel, 0f, 0f, getKWTManager());
					couponid = couponpanel.getCouponID();
				}
				// The chosen coupon goes to doBuy only on the non-kr route.
				if(kr)
				{
					input.decideImText();
					doBuy(true, this, si);
				}
				else
					doBuy(true, couponid);
			}
			else
			{
				if(kr)
				{
					input.decideImText();
					doBuy(true, this, si);
				}
				else
					doBuy(true);
			}
		}
		/**
		 * Stops without a message when the name is unchanged; an empty name, a name longer than 10
		 * characters or a filtered word shows an error and stops. Only a valid new name reaches
		 * the base step.
		 */
		@Override
		protected boolean preProccess(boolean firstTry)
		{
			String newName = input.getText();
			if(destinfo.name.equals(newName))
			{
				return false;
			}
			if(newName.length()==0)
			{
				AmpedPopupWindow.smallInfoPopup("$charamake.error.noname", ok, 1);
				return false;
			}
			if(newName.length()>10)
			{
				AmpedPopupWindow.smallInfoPopup("$charamake.error.shortname", ok, 1);
				return false;
			}
			if(ChatFilter.isDirtyWordsMessage(newName))
			{
				AmpedPopupWindow.smallInfoPopup("$shop.err.dirtyword", ok, 1);
				return false;
			}
			return super.preProccess(firstTry);
		}
		/**
		 * Sends "buy_special" with the item id and the new name, plus couponitemid when coupons
		 * are enabled.
		 */
		@Override
		protected boolean buyProccess() throws AmpedException
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if( ga2 != null )
			{
				if(GameSetting.getSetting().shopcouponenabled)
				{
					ga2.updateUserData(buycommand("buy_special",
						new Object[]{new Integer(si.getID()), input.getText(),
							new Integer(couponitemid)}));
				}
				else
				{
					ga2.updateUserData(buycommand("buy_special",
						new Object[]{new Integer(si.getID()), input.getText()}));
				}
				return true;
			}
			return false;
		}
		/**
		 * Server error 38 gets the "$charamake.error.dupname" message; all other errors go to the
		 * base handler.
		 */
		@Override
		protected void catchBuyException(boolean firstTry, AmpedException ex)
		{
			if(ex.getErrorID() == 38)
			{
				AmpedPopupWindow.smallInfoPopup("$charamake.error.dupname", ok, 1);
			}
			else
			{
				super.catchBuyException(firstTry, ex);
			}
		}
		/**
		 * Does not call the base success step, so cart and try-on are left alone; the new info is
		 * broadcast as event 110.
		 */
		@Override
		protected void buySuccessed()
		{
			playSound(1015);
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2!=null)
			{
				if(shoppanel!=null)
				{
					shoppanel.setUserData(ga2.getUserData());
					shoppanel.updateItemList();
				}
				// The player id comes from con.getPlayer(), while the other broadcasts here use
				// getPlayerID().
				StageConnector con = ga2.getStageConnector();
				con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(), 110, ga2.getUserInfo()));
			}
		}
	}

	/**
	 * Guild creation: a guild name plus one of twelve icons, sent as a negative skin id.
	 */
	private static class GuildMake extends Input
	{
		@Override
		protected String getKWTName(){ return "guildmake"; }

		GuildMake(ShopData.Item[] _si)
		{
			super(_si);
		}

		/**
		 * Radio group of icons i1 to i12; all twelve parts are required.
		 */
		Checkbox[] gicon;
		@Override
		protected void setContainer()
		{
			super.setContainer();
			CheckboxGroup g = new CheckboxGroup();
			gicon = new Checkbox[12];
			for(int n=0; n<12; n++)
			{
				gicon[n] = (Checkbox)findNamedComponent("i"+(n+1), this);
				gicon[n].setCheckboxGroup(g);
			}
			// A random icon is preselected, so one is always selected.
			gicon[(int)(Math.random()*12)].setSelected(true);
		}

		/**
		 * The purchase starts only for names with non-space characters; otherwise the event is
		 * consumed and nothing happens.
		 */
		@Override
		protected void performedOK(ActionEvent e)
		{
			if(kr) input.decideImText();
			if(input.getText().trim().length()>0)
				doBuy(true);
			else
				e.consume();
		}
		/**
		 * Only the word filter is checked here; length is limited by the input's 10-character
		 * maximum.
		 */
		@Override
		protected boolean preProccess(boolean firstTry)
		{
			if(ChatFilter.isDirtyWordsMessage(input.getText()))
			{
				AmpedPopupWindow.smallInfoPopup("$shop.err.dirtyword", ok, 1);
				return false;
			}
			return super.preProccess(firstTry);
		}
		/**
		 * Sends "buy_special" with the id, the name and the icon id; this popup never sends a
		 * coupon.
		 */
		@Override
		protected boolean buyProccess() throws AmpedException
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if( ga2 != null )
			{
				// the selected guild icon is sent as a negative id
				int gskinid = -1;
				// Icon i3 gives -3; if none were selected, the default -1 equals icon i1.
				for(int n=0; n<12; n++)
					if(gicon[n].isSelected())
					{
						gskinid = -(n+1);
						break;
					}
				ga2.updateUserData(buycommand("buy_special",
					new Object[]{new Integer(si.getID()), input.getText(), new Integer(gskinid)}));
				return true;
			}
			return false;
		}
		/**
		 * No sound and no cart handling here: the panel refreshes and the new user info is
		 * broadcast as event 110.
		 */
		@Override
		protected void buySuccessed()
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2!=null)
			{
				if(shoppanel!=null)
				{
					shoppanel.setUserData(ga2.getUserData());
					shoppanel.updateItemList();
				}
				StageConnector con = ga2.getStageConnector();
				con.sendToServer(BasicAmpedEvent.create(con.getPlayerID(), 110, ga2.getUserInfo()));
			}
		}
	}

	/**
	 * up, sp, ex
	 */
	private abstract static class Skin extends ShopItemPopup
	{
		/**
		 * Skin purchase base for the up, SP and EX popups: subclasses supply skin data (pscd) and
		 * its compressed bytes (b), and the server returns a new skin id that SkinManager.lock
		 * gets along with both.
		 */
		Skin(ShopData.Item[] _si)
		{
			super(_si, 0, 0, true);
		}

		/**
		 * Skin data being bought; buyProccess sends nothing while it is null.
		 */
		protected PlayerSkinCipherData pscd;
		/**
		 * Compressed form of pscd, the bytes sent to the server and passed to SkinManager.lock.
		 */
		protected byte[] b;
		/**
		 * Set by preProccess from the ticket prompt; sent with the purchase.
		 */
		protected boolean useTicket;

		/**
		 * True when the owned kind-9 items already fill the destination's skin stock, e.g. 5 owned
		 * with a stock of 5.
		 */
		boolean fullskin()
		{
			UserItems.Item[] si = destitems.getList(9);
			if(si!=null && si.length>=destitems.getSkinStock())
				return true;
			return false;
		}
		/**
		 * With full stock the description shows the full-skin text and OK is disabled, whatever
		 * the state.
		 */
		@Override
		public void updateState()
		{
			super.updateState();
			if(fullskin())
			{
				desc.setText(GameSetting.getSetting().getLocalText("$shop.label.fullskin"));
				ok.setEnabled(false);
			}
		}

		/**
		 * Clears the skin id from an earlier purchase before a new attempt.
		 */
		@Override
		protected boolean preProccess(boolean firstTry)
		{
			buyedskinid=0;
			return super.preProccess(firstTry);
		}
		/**
		 * Sends "buy_special" with the id, the skin bytes and the ticket flag; the reply's first
		 * element is the new skin id and the second the user data.
		 */
		@Override
		protected boolean buyProccess() throws AmpedException
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if( ga2 != null && pscd!=null && b!=null)
			{
				Object o = buycommand("buy_special",
					new Object[]{new Integer(si.getID()), b, Boolean.valueOf(useTicket)});
				buyedskinid = ((Integer)RaldelinUtil.argv(o, 0)).intValue();
				ga2.updateUserData(RaldelinUtil.argv(o, 1));
				return true;
			}
			return false;
		}
		private int buyedskinid;
		/**
		 * Passes the new skin id together with the bought bytes and data to SkinManager.lock.
		 */
		@Override
		protected void buySuccessed()
		{
			playSound(1015);

			SkinManager.getManager().lock(buyedskinid, b, pscd);

			if(shoppanel!=null && GetAmped2.getAmped2()!=null)
			{
				shoppanel.setUserData(GetAmped2.getAmped2().getUserData());
				shoppanel.updateItemList();
			}
		}

		/**
		 * Compares the price with the balance of its currency: game money, real money or VIP
		 * points; unknown types count as unaffordable.
		 */
		boolean hasPayMoney()
		{
			boolean ret = false;
			int p = getPrice();
			switch(si.getMoneyType())
			{
			case 0:
				ret = p <= ud.items.getGameMoney();
				break;
			case 1:
				ret = p <= ud.items.getRealMoney();
				break;
			case 2:
				ret = p <= ud.items.getVIPPoint();
				break;
			}
			return ret;
		}

		/**
		 * When private avatar upload is disabled, a skin using a private head, face, body or
		 * decoration is rejected; part ids the settings do not know pass.
		 */
		boolean checkReleaseAvatars(PlayerSkinCipherData psd)
		{
			GameSetting set = GameSetting.getSetting();
			// With uploads allowed every skin passes.
			if(!set.privateavataruploaddisabled)
				return true;

			int h = psd.headid();
			int f = psd.faceid();
			int b = psd.bodyid();
			int d = psd.decoid();

			if(set.getHead(h)!=null&&set.getHead(h).privately) return false;
			if(set.getFace(f)!=null&&set.getFace(f).privately) return false;
			if(set.getBody(b)!=null&&set.getBody(b).privately) return false;
			if(set.getDecoration(d)!=null&&set.getDecoration(d).privately) return false;

			return true;
		}
		
		// concrete Skins
		private static class Up extends Skin
		{
			/**
			 * Upgrade of the current skin: the skin data comes from the shop panel's upskindata
			 * and the description is fixed.
			 */
			@Override
			protected String getKWTName(){ return "upskin"; }

			Up(ShopData.Item[] _si)
			{
				super(_si);
			}

			@Override
			protected void setContainer()
			{
				super.setContainer();
				desc.setText(GameSetting.getSetting().getLocalText("$shop.label.upskin"));
			}

			/**
			 * Skin data and bytes are set before the base attach, so the refreshes already see
			 * them; prev/next stay hidden whatever _switch says.
			 */
			@Override
			public void setShopPanel(ShopBuyPanelBase s, boolean _present, boolean _switch)
			{
				pscd = s.upskindata;
				b = RaldelinUtil.compress(pscd);

				super.setShopPanel(s, _present, false);

				preview.setSkin(s.upskindata);

			}

			/**
			 * Ticket for this popup: item kind 15, id 34.
			 */
			protected UserItems.Item getTicketItem()
			{
				return ud.items.getItem(15, 34);
			}
			/**
			 * Order: owned base parts, private parts, then payment. With tickets held, "yes" uses
			 * a ticket; after "no", paying is offered only when affordable, and otherwise the
			 * purchase stops. Without tickets it goes on to money payment.
			 */
			@Override
			protected boolean preProccess(boolean firstTry)
			{
				if(!checkSkinBaseParts(pscd))
				{
					AmpedPopupWindow.smallInfoPopup("$shop.err.noskinbaseparts", ok, 1);
					return false;
				}
				if(!checkReleaseAvatars(pscd))
				{
					AmpedPopupWindow.smallInfoPopup("$shop.err.noreleaseavatar", ok, 1);
					return false;
				}
				UserItems.Item t = getTicketItem();
				int itemNum = t!=null ? (int)t.num : 0;
				useTicket = false;
				boolean ret = false;
				if(itemNum>0)
				{
					String s = GameSetting.getSetting().getLocalText("$shop.confirm.ticket.skinup.nomal", itemNum);
					if("yes".equals(AmpedPopupWindow.confiemPopup(s, getKWTManager())))
					{
						useTicket = true;
						ret = true;
					}
					else if(hasPayMoney())
						if("yes".equals(AmpedPopupWindow.confiemPopup("$shop.confirm.ticket.skinup.bymoney", getKWTManager())))
						ret = true;
				}
				else
					ret = true;
				return ret && super.preProccess(firstTry);
			}

			/**
			 * Face and body must be owned; head and decoration are checked only when their id is
			 * nonzero. The first missing part fails the check.
			 */
			boolean checkSkinBaseParts(PlayerSkinCipherData psd)
			{
				boolean having = true;
				int h = psd.headid();
				int d = psd.decoid();
				if(h!=0 && !ud.items.hasItem(1, h))
				{
					having = false;
				}
				else if(!ud.items.hasItem(2, psd.faceid()))
				{
					having = false;
				}
				else if(!ud.items.hasItem(3, psd.bodyid()))
				{
					having = false;
				}
				else if(d!=0 && !ud.items.hasItem(4, d))
				{
					having = false;
				}
				return having;
			}
		}
		/**
		 * Skin bought from a file the user picks. OK is enabled in state 0 only while the loaded
		 * skin passes checkEnable, and the select button hides outside state 0.
		 */
		private abstract static class Select extends Skin
		{
			@Override
			protected String getKWTName(){ return"upskinsp"; }

			Select(ShopData.Item[] _si)
			{
				super(_si);
			}

			/**
			 * The "select", "creater" and "createdtime" parts are required.
			 */
			Container selectskin;
			RichTextFigure creater;
			RichTextFigure createdtime;
			@Override
			protected void setContainer()
			{
				super.setContainer();
				GameSetting set = GameSetting.getSetting();
				selectskin = (Container)findNamedComponent("select", this);
				selectskin.addActionListener(this);
				creater = (RichTextFigure)findNamedFigure("creater", this);
				createdtime = (RichTextFigure)findNamedFigure("createdtime", this);
				creater.setText(set.getLocalText("$shop.label.creater"));
				createdtime.setText(set.getLocalText("$shop.label.createdtime"));
				desc.setText(set.getLocalText("$shop.label.upskinsp"));
			}

			@Override
			public void updateState()
			{
				super.updateState();
				if(state!=0)
				{
					selectskin.setVisible(false);
				}
				else
					ok.setEnabled(checkEnable(pscd));
			}

			/**
			 * After buying, the cart is trimmed to the room left for skins. For example, stock 5
			 * with 4 skins owned gives margin 1: the first kind-9 cart item brings it to 0 and is
			 * removed. At most one item is removed per purchase.
			 */
			@Override
			protected void buySuccessed()
			{
				super.buySuccessed();
				if(shopping!=null)
				{
					UserItems.Item[] s = destitems.getList(9);
					int margin = ud.items.getSkinStock() - s.length;

					ShoppingData.Item[] ci = shopping.getCartItems();
					for(int i=0; i<ci.length; i++)
					{
						ShopData.Item si = ci[i].getShopItem();
						if(si.kind == 9)
						{
							margin--;
							if(margin<=0)
							{
								shopping.removeFromCart(si);
								break;
							}
						}
					}
				}
			}

			/**
			 * The select button opens the file chooser; every other source goes to the base
			 * handler.
			 */
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Object src = e.getSource();
				if(src==selectskin) selectSkin();
				else super.actionPerformed(e);
			}

			/**
			 * Decides whether a loaded skin fits this popup; it also sets OK's enabled state.
			 */
			protected abstract boolean checkEnable(PlayerSkinCipherData psd);
			protected abstract String errorText();
			/**
			 * Loads a ".skin2" file: reads a byte array, uncompresses it to PlayerSkinData,
			 * converts it to cipher data and compresses that again. pscd and b are replaced only
			 * after every check passes, so an invalid file keeps the previous skin. Errors show
			 * the invalid-file dialog, and the state is refreshed in every case.
			 */
			protected void selectSkin()
			{
				GameSetting set = GameSetting.getSetting();
				try{
					AmpedFileDialog a = new AmpedFileDialog(set.getLocalText("$shop.label.selectskin"),
						Resource.open("/"), 1, 24);
					a.setResourceFilter(new ExtResourceFilter(new String[]{".skin2"}));
					a.show(getKWTManager());
					if(a.getSelectedDir()!=null && a.getSelectedFile()!=null)
					{
						File f = new File(a.getSelectedDir().getPath(), a.getSelectedFile());
						FileInputStream fis = new FileInputStream(f);
						byte[] _b;
						// The stream is closed in finally even when reading fails.
						try
						{
							BufferedInputStream bis = new BufferedInputStream(fis);
							ExternalizerInputStream eis = new ExternalizerInputStream(bis);
							_b = (byte[])eis.readObject();
						}
						finally
						{
							fis.close();
						}
						PlayerSkinData _psd = (PlayerSkinData)RaldelinUtil.uncompress(_b);
						set.println("selectSkin "+_psd.toString());
						PlayerSkinCipherData _pscd = PlayerSkinCipherData.getPlayerSkinCipherData(_psd);
						_b = RaldelinUtil.compress(_pscd);
						// A skin of the wrong type for this popup shows errorText and returns
						// before anything changes.
						if(!checkEnable(_pscd))
						{
							AmpedPopupWindow.smallInfoPopup(errorText(), selectskin, 1);
							return;
						}
						// Compressed data over 24000 bytes is optimized once and compressed again.
						if(_b.length>24000)
						{
							_pscd.optimize();
							_b = RaldelinUtil.compress(_pscd);
						}
synchronized(KWTManager.PAINT_LOCK)
{
						preview.setSkin(_pscd);
}
						String s;
						String cn = _pscd.creatername();
						if(cn!=null)
						{
							s = set.getLocalText("$shop.label.creater")+cn;
							creater.setText(s);
						}
						// A created time of 0 keeps the plain label.
						long t = _pscd.createdtime();
						if(t!=0)
						{
							Calendar cal = ServerTime.getCalendarInstance();
							cal.setTimeInMillis(t);
							// Date as year/month/day with two-digit year, e.g. 25/03/07.
							String time = String.format("%ty/%tm/%td", cal,cal,cal);
							s = set.getLocalText("$shop.label.createdtime")+time;
							createdtime.setText(s);
						}
						pscd = _pscd;
						b = _b;
					}
				}
catch(Exception ex)
{
	AmpedDialog.showErrorDialog(set.getLocalText("$shop.err.invalidskinfile"), ex, getKWTManager());
	ex.printStackTrace();
}
				updateState();
			}
		}
		/**
		 * Special skin: only non-extra skins are accepted, with ticket kind 15, id 35.
		 */
		private static class SP extends Select
		{
			SP(ShopData.Item[] _si)
			{
				super(_si);
			}

			@Override
			protected boolean checkEnable(PlayerSkinCipherData psd)
			{
				if(psd!=null && !psd.extraskin())
					return true;
				return false;
			}
			@Override
			protected String errorText()
			{
				return "$shop.err.skinsp";
			}
			protected UserItems.Item getTicketItem()
			{
				return ud.items.getItem(15, 35);
			}
			/**
			 * Like Up but without the owned-parts check; the ticket prompt uses the SP text.
			 */
			@Override
			protected boolean preProccess(boolean firstTry)
			{
				if(!checkReleaseAvatars(pscd))
				{
					AmpedPopupWindow.smallInfoPopup("$shop.err.noreleaseavatar", ok, 1);
					return false;
				}
				UserItems.Item t = getTicketItem();
				int itemNum = t!=null ? (int)t.num : 0;
				useTicket = false;
				boolean ret = false;
				if(itemNum>0)
				{
					String s = GameSetting.getSetting().getLocalText("$shop.confirm.ticket.skinup.sp", itemNum);
					if("yes".equals(AmpedPopupWindow.confiemPopup(s, getKWTManager())))
					{
						useTicket = true;
						ret = true;
					}
					else if(hasPayMoney())
						if("yes".equals(AmpedPopupWindow.confiemPopup("$shop.confirm.ticket.skinup.bymoney", getKWTManager())))
						ret = true;
				}
				else
					ret = true;
				return ret && super.preProccess(firstTry);
			}
		}
		/**
		 * Extra skin: only extra skins are accepted, and no ticket is ever used.
		 */
		private static class EX extends Select
		{
			EX(ShopData.Item[] _si)
			{
				super(_si);
			}

			@Override
			protected boolean checkEnable(PlayerSkinCipherData psd)
			{
				if(psd!=null && psd.extraskin())
					return true;
				return false;
			}
			@Override
			protected String errorText()
			{
				return "$shop.err.skinex";
			}

			/**
			 * Checks only private parts and always buys with money.
			 */
			@Override
			protected boolean preProccess(boolean firstTry)
			{
				if(!checkReleaseAvatars(pscd))
				{
					AmpedPopupWindow.smallInfoPopup("$shop.err.noreleaseavatar", ok, 1);
					return false;
				}

				useTicket = false;
				return super.preProccess(firstTry);
			}
		}
	}

	// etc
	private static class ETC extends ShopItemPopup
	{
		/**
		 * Generic ETC popup: direct purchase through "buy_special" with the item id and, when
		 * coupons are enabled, the coupon.
		 */
		@Override
		protected String getKWTName(){ return "basic"; }

		ETC(ShopData.Item[] _si)
		{
			super(_si, 0, 0, true);
		}
		/**
		 * For function 9 with game money, the price depends on the destination's VIP level; during
		 * construction destitems is still null, so the base price is used then.
		 */
		@Override
		public int getPrice()
		{
			if(destitems!=null && ((ETCItem)ai).func == 9 && (si.getMoneyType()==0))
			{
				return si.getMedalGMPrice(destitems.getVIPLevel());
			}
			return super.getPrice();
		}
		/**
		 * Same coupon and "kr" routing as the base direct purchase.
		 */
		@Override
		protected void performedOK(ActionEvent e)
		{
			e.consume();
			if(GameSetting.getSetting().shopcouponenabled)
			{
				ShopCouponSelectPanel couponpanel;
				int couponid = 0;
				if( destitems.hasShopCoupon() )
				{
					int gm = 0;
					int rm = 0;
					if(si.getMoneyType() == 0)
						gm = getPrice();
					else if(si.getMoneyType() == 1)
						rm = getPrice();
					couponpanel = new ShopCouponSelectPanel(ud.items, gm, rm);
					AmpedDialog.showAmpedDialog(couponpanel, 0f, 0f, getKWTManager());
					couponid = couponpanel.getCouponID();
				}
				if(kr)
					doBuy(true, this, si);
				else
					doBuy(true, couponid);
			}
			else
			{
				if(kr)
					doBuy(true, this, si);
				else
					doBuy(true);
			}
		}
		@Override
		protected boolean buyProccess() throws AmpedException
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if( ga2 != null )
			{
				if(GameSetting.getSetting().shopcouponenabled)
				{
					ga2.updateUserData(buycommand("buy_special", new Object[]{new Integer(si.getID()), new Integer(couponitemid)}));
				}
				else
				{
					ga2.updateUserData(buycommand("buy_special", new Object[]{new Integer(si.getID())}));
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Score rank-up: the description names the target rank, and after buying a reward panel shows
	 * the score gain.
	 */
	private static class ScoreRankup extends ETC
	{
		@Override
		protected String getKWTName(){ return "scorerankup"; }

		/**
		 * A description without "%s" is left as is; otherwise "%s" gets the name of the rank in
		 * the item's arg 0.
		 */
		ScoreRankup(ShopData.Item[] _si)
		{
			super(_si);
			String s = desc!=null?desc.getText():null;
			if(s==null||s.indexOf("%s")==-1) return;
			GameSetting set = GameSetting.getSetting();
			ETCItem etc = set.getETCItem(si.id);
			int rank = RaldelinUtil.argi(etc.arg, 0);
			String rankname = set.getRank(rank).getName();
			s = String.format(s, rankname);
			desc.setText(s);
		}
		/**
		 * Gain is the target rank's score minus the user's score, e.g. 5000 and 3200 give 1800.
		 */
		@Override
		protected void buySuccessed()
		{
			super.buySuccessed();
			TournamentRewardPanel p = new TournamentRewardPanel();
			GameSetting set = GameSetting.getSetting();
			int getscore = set.getRank(RaldelinUtil.argi(set.getETCItem(si.id).arg, 0)).score;
			getscore = (int)(getscore - ud.info.score);
			p.setup(ud.info.score, getscore, 0);
			AmpedDialog.showAmpedDialog(p, getKWTManager());
		}
	}

	/**
	 * Style level-up: shows the style group's gauge, and after buying keeps the popup open until
	 * the gauge animation finishes.
	 */
	private static class StyleLvUp extends ETC
	{
		@Override
		protected String getKWTName(){ return "stylelvup"; }

		/**
		 * Gauge value of the level that the item grants, the animation's end frame.
		 */
		int slvgauge;
		/**
		 * True once the "fin" method has started.
		 */
		boolean isfin;
		Container c_stylelv;
		Container stylelv;

		/**
		 * Needs a running client for the user records; arg 0 is the style group and arg 1 the
		 * level granted.
		 */
		StyleLvUp(ShopData.Item[] _si)
		{
			super(_si);
			
			GameSetting set = GameSetting.getSetting();
			ETCItem etc = set.getETCItem(si.id);
			int group = RaldelinUtil.argi(etc.arg, 0);
			int exp = set.stylegroup[group].getLevelExp( RaldelinUtil.argi(etc.arg, 1) );
			slvgauge = set.stylegroup[group].getLevelGauge(exp);
			setInfo( group, set.stylegroup[group], GetAmped2.getAmped2().getUserData().rec.getOrCreateStyle(group) );

			isfin = false;
		}
		/**
		 * Fills the style name and level name, starts the gauge script with the record's exp, the
		 * current level's gauge and the target gauge, and shows the group's first two style icons.
		 */
		void setInfo(int group, StyleData.Group sg, UserRecords.Record r)
		{
			GameSetting set = GameSetting.getSetting();

			int level = sg.getLevel(r.exp);
			int g = sg.getLevelGauge(sg.getLevelExp(level));
			setText("stylename", sg.name);
			// Level names go by half the gauge value, e.g. gauge 6 uses lvname[3].
			setText("lvname", sg.lvname[g/2]);
			c_stylelv = (Container)findNamedComponent("c_exp", this);
			stylelv = (Container)findNamedComponent("exp", this);

			stylelv.setScriptArgument(0, r.exp);
			stylelv.setScriptArgument(1, g);
			stylelv.setScriptArgument(2, slvgauge);
			stylelv.performMethod("set");

			Object[] s = set.getStyleGroup(group);
			ImageFigure[] imgfig = new ImageFigure[2];
			for(int i=0; i<imgfig.length; i++)
			{
				imgfig[i] = (ImageFigure)findNamedFigure("icon"+(i+1), this);
				imgfig[i].setImageName("res:"+((StyleData)s[i]).getIcon() );
			}
		}
		/**
		 * After buying, OK is hidden and the gauge is rebuilt from the updated record so the
		 * animation runs.
		 */
		@Override
		protected void buySuccessed()
		{
			super.buySuccessed();
			ok.setVisible(false);
			GameSetting set = GameSetting.getSetting();
			ETCItem etc = set.getETCItem(si.id);
			int group = RaldelinUtil.argi(etc.arg, 0);
			setInfo( group, set.stylegroup[group], GetAmped2.getAmped2().getUserData().rec.getOrCreateStyle(group) );
		}
		/**
		 * After a purchase, once the gauge frame reaches the target the container runs "fin", and
		 * when that animation stops the popup closes through the base end.
		 */
		@Override
		public void updateFrame()
		{
			super.updateFrame();
			if(isBuyed())
			{
				if(!isfin && stylelv.getFrame() == slvgauge)
				{
					isfin = true;
					c_stylelv.performMethod("fin");
				}
				if(isfin && !c_stylelv.isAnimating())
				{
					super.end();
				}
			}
		}
		/**
		 * After a purchase, calls to end are ignored; updateFrame closes the popup instead.
		 */
		@Override
		public void end()
		{
			if(!isBuyed())
				super.end();
		}
	}

	/**
	 * VIP popup: always a direct purchase without coupons; kind 10 items use "buy_special" and
	 * other kinds a "buy" with quantity.
	 */
	private static class VIP extends ShopItemPopup
	{
		@Override
		protected String getKWTName(){ return "vip"; }

		VIP(ShopData.Item[] _si, int _num)
		{
			super(_si, 0, _num, true);
		}

		@Override
		protected void performedOK(ActionEvent e)
		{
			e.consume();
			doBuy(true);
		}
		@Override
		protected boolean buyProccess() throws AmpedException
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if( ga2 != null )
			{
				Object o;
				if(si.kind == 10)
				{
					o = buycommand("buy_special", new Object[]{new Integer(si.getID())});
				}
				else
				{
					int[] sid = new int[2];
					sid[0] = si.getID();
					sid[1] = num;
					o = buycommand("buy", sid);
				}
				ga2.updateUserData(o);
				return true;
			}
			return false;
		}
		/**
		 * After the base success step, an ETC function-10 item makes the shop panel switch to
		 * category 7.
		 */
		@Override
		protected void buySuccessed()
		{
			super.buySuccessed();

			if(si.kind==10 && shoppanel!=null && GetAmped2.getAmped2()!=null)
			{
				ETCItem ei = GameSetting.getSetting().getETCItem(si.id);
				if(ei!=null && ei.func==10)
				{
					shoppanel.changeCategory(7);
				}
			}
		}
	}

	/**
	 * Bundle popup for stackable items and some kinds.
	 */
	private static class Furniture extends ShopItemPopup
	{
		@Override
		protected String getKWTName(){ return "furniture"; }

		/**
		 * For bundles larger than 1 the counter is hidden and dropped, so num stays at the bundle
		 * size and updatePrice no longer reads a counter.
		 */
		Furniture(ShopData.Item[] _si, int _num, boolean _nocart)
		{
			super(_si, 0, _num, _nocart);
			if(num>1)
			{
				if(numinput!=null)
				{
					numinput.cnt.setVisible(false);
					numinput = null;
				}
			}
		}

		/**
		 * Also moves the layout's "back3" part, which must exist.
		 */
		@Override
		public void previewPositioning(float add)
		{
			super.previewPositioning(add);
			((Component)findComponent("back3")).bnd.x += add;
		}
	}

	/**
	 * Material popup; its preview shows the card skill's techs.
	 */
	private static class Material extends TechPreview
	{
		@Override
		protected String getKWTName(){ return "material"; }

		Material(ShopData.Item[] _si, int _num, boolean _nocart)
		{
			super(_si, 0, _num, _nocart);
		}

		/**
		 * No techs, and so no preview button, without a card skill or when the skill is unknown.
		 */
		@Override
		protected TechData[] getPreviewTech()
		{
			TechData[] ret = null;
			MaterialData md = (MaterialData)ai;
			if(md.cardskill>0)
			{
				SkillData skill = GameSetting.getSetting().getSkill(md.cardskill);
				if(skill!=null)
					ret = skill.previewTec;
			}
			return ret;
		}

		@Override
		protected ShopActPreviewPopup createActPreview()
		{
			ShopActPreviewPopup p = new ShopActPreviewPopup();
			p.setupCardTecPreview(destinfo, (short)si.id);
			return p;
		}
	}

	/**
	 * Room popup that also shows the room's furniture limit and player limit.
	 */
	private static class Room extends ShopItemPopup
	{
		@Override
		protected String getKWTName(){ return "room"; }

		Room(ShopData.Item[] _si, boolean _nocart)
		{
			super(_si, 0, 0, _nocart);
		}
		/**
		 * Uses getMyRoomMaxFurnitures(0) and maxplayers of the room stage in ai.
		 */
		@Override
		protected void updatedShopItem()
		{
			super.updatedShopItem();
			MyRoomStage mrs = (MyRoomStage)ai;
			setText("roomparam", GameSetting.getSetting().
				getLocalText("$myroom.label.roomparam",
				Integer.valueOf(mrs.getMyRoomMaxFurnitures(0)),
				Integer.valueOf(mrs.maxplayers)));
		}
	}

	/**
	 * Voice popup with a "sample" button that plays a random battle voice of the set.
	 */
	private static class Voice extends ShopItemPopup
	{
		@Override
		protected String getKWTName(){ return "voice"; }
		/**
		 * Version 1 loads "popup_voice.kwt".
		 */
		@Override
		protected int getVersion(){ return 1; }

		Voice(ShopData.Item[] _si, boolean _nocart)
		{
			super(_si, 0, 0, _nocart);
		}

		Container sample;
		@Override
		protected void setContainer()
		{
			super.setContainer();
			sample = (Container)findNamedComponent("sample", this);
			sample.addActionListener(this);
		}

		/**
		 * The base handler runs first, then the sample button plays a voice.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			super.actionPerformed(e);
			Object src = e.getSource();
			if(src == sample)
			{
				e.consume();
				playSampleVoice(si.id);
			}
		}
	}

	/**
	 * Item pack: a slot per pack member with its tab, lineup price and state; clicking a tab opens
	 * that member's own preview popup.
	 */
	private static class ItemPack extends ShopItemPopup
	{
		@Override
		protected String getKWTName(){ return "itempack"; }
		@Override
		protected int getVersion(){ return 1; }

		/**
		 * These four arrays are indexed by position in the pack's item list.
		 */
		ShopItemTab[] packitemtab;
		ShopData.Item[] pisi;
		Container[] piprice;
		Container[] pistate;

		ItemPack(ShopData.Item[] _si, boolean nocart)
		{
			super(_si, 0, 0, nocart);
		}

		/**
		 * Takes the panel "e:pack<N>" with N the pack's item count instead of the KWT root, so the
		 * base setStruct is not called; it still sets bounds and modality.
		 */
		@Override
		public void setStruct(KWTStruct srt)
		{
			ShopItemPackData ip = (ShopItemPackData)ai;
			ContainerData cd = srt.getLibrary().getPanel("e:pack"+ip.itemlist.length);
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);
			updateMatrix();
			setModal(true);
		}

		@Override
		protected void setContainer()
		{
			super.setContainer();
			// The total price goes to "totalprice", so updatePrice writes the pack total there.
			price = (Container)findNamedComponent("totalprice", this);
			ShopItemPackData ip = (ShopItemPackData)ai;
			packitemtab = new ShopItemTab[ip.itemlist.length];
			piprice = new Container[ip.itemlist.length];
			pistate = new Container[ip.itemlist.length];
			pisi = new ShopData.Item[ip.itemlist.length];
			
			for(int n=0; n<ip.itemlist.length; n++)
			{
				Container cont = (Container)findNamedComponent("item"+n, this);
				ShopData.Item li = ip.itemlist[n];
				// Empty members hide their "item<n>" slot; every slot up to the item count must
				// exist.
				if(li==null)
				{
					cont.setVisible(false);
				}
				else
				{
					cont.addActionListener(this);
					packitemtab[n] = (ShopItemTab)findNamedComponent("tab", cont);
					piprice[n] = (Container)findNamedComponent("price", cont);
					pistate[n] = (Container)findNamedComponent("pistate", cont);
				}
			}
		}

		/**
		 * Lineup lookup that ignores the stack size.
		 */
		private ShopData.Item getShopItem(int kind, int id)
		{
			return getShopItem(kind, id, -1);
		}
		/**
		 * Searches the present lineup in present mode and the normal one otherwise. For stackable
		 * kinds, num must match unless num is negative; the first match wins.
		 */
		private ShopData.Item getShopItem(int kind, int id, int num)
		{
			ShopData.Item ret = null;
			ShopData.Item[] sd;
			if(present)
				sd = GameSetting.getSetting().shoplineup.getPresentShopItemList();
			else
				sd = GameSetting.getSetting().shoplineup.getShopItemList();
			if(sd!=null)
			{
				boolean hasnum = UserItems.hasNumber(kind);
				for(int n=0; n<sd.length; n++)
				{
					if(sd[n]!=null && sd[n].kind == kind && sd[n].id == id && (!hasnum || num<0 || sd[n].num == num))
					{
						ret = sd[n];
						break;
					}
				}
			}
			return ret;
		}

		@Override
		protected void updatedShopItem()
		{
			super.updatedShopItem();
			ShopItemPackData ip = (ShopItemPackData)ai;
			for(int n=0; n<ip.itemlist.length; n++)
			{
				if(ip.itemlist[n]!=null)
				{
					ShopData.Item li = ip.itemlist[n];
					packitemtab[n].setItemID(li.kind, li.id, li);

					// An exact stack-size match is preferred, and any stack of the item is the
					// fallback.
					ShopData.Item ps = getShopItem(li.kind, li.id, li.num);
					if(ps==null) ps = getShopItem(li.kind, li.id);

					Container pc = piprice[n];
					if(ps!=null)
					{
						// Prices are for the member's quantity and shown as plain numbers.
						int p = ps.getPrice(li.num);
						switch(ps.getMoneyType())
						{
						case 0:
							pc.setText("gmprice", String.valueOf(p));
							pc.skipFrameTo(0);
							break;
						case 1:
							pc.setText("rmprice", String.valueOf(p));
							pc.skipFrameTo(1);
							break;
						case 2:
							pc.setText("vipprice", String.valueOf(p));
							pc.skipFrameTo(2);
							break;
						}
					}
					packitemtab[n].setVisible(true);
					// Members missing from the lineup show no price.
					pc.setVisible(ps!=null);
					pisi[n] = ps;
				}
				else
				{
					if(packitemtab[n]!=null) packitemtab[n].setVisible(false);
					if(piprice[n]!=null) piprice[n].setVisible(false);
					pisi[n] = null;
				}
			}
		}

		/**
		 * Clicking a tab opens a preview of a clone of that member carrying only the lineup price
		 * for its currency. Without a shop or lounge panel nothing is opened.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			super.actionPerformed(e);
			Object src = e.getSource();
			ShopItemPackData ip = (ShopItemPackData)ai;
			for(int i=0; i<packitemtab.length; i++)
			{
				if(src == packitemtab[i])
				{
					if(ip.itemlist[i]!=null)
					{
						// The clone gets the lineup price so that the preview's price check in
						// setupPackitemPreview sees it.
						ShopData.Item li = ip.itemlist[i].clone();
						li.vipprice = 0;
						li.rmprice = 0;
						li.gmprice = 0;
						if(pisi[i]!=null)
						{
							int p = pisi[i].getPrice(li.num);
							switch(pisi[i].getMoneyType())
							{
							case 0:
								li.gmprice = p;
								break;
							case 1:
								li.rmprice = p;
								break;
							case 2:
								li.vipprice = p;
								break;
							}
						}
						ShopItemPopup p = new Builder(li).nocart(nocart).build();

						if(p!=null)
						{
							if(shoppanel!=null)
								p.setShopPanel(shoppanel, present, false);
							else if(loungepanel!=null)
								p.setStagePanel(loungepanel);
							else
								return;
							p.setupPackitemPreview();
							p.show2(getKWTManager());
						}
					}
					break;
				}
			}
		}

		/**
		 * Member state frames follow getItemState for each non-null member with a state part.
		 */
		@Override
		public void updateState()
		{
			super.updateState();
			ShopItemPackData ip = (ShopItemPackData)ai;
			for(int j=0; j<ip.itemlist.length; j++)
			{
				ShopData.Item i = ip.itemlist[j];
				if(i==null ) continue;
				if(pistate[j]==null) continue;
				int s = getItemState(i);
				pistate[j].skipFrameTo(s);
			}
		}
	}

	/**
	 * Auto-set pack: the user picks selectnum items from the list before buying; the picks are
	 * sent with the purchase.
	 */
	private static class AutoSetPack extends ShopItemPopup
	{
		@Override
		protected String getKWTName(){ return "autosetpack"; }
		@Override
		protected int getVersion(){ return 1; }

		AutoSetPack(ShopData.Item[] _si)
		{
			super(_si, 0, 0, true);
		}

		/**
		 * Kept so the item cells can load the "e:item" panel from its library.
		 */
		KWTStruct srt;
		@Override
		public void setStruct(KWTStruct _srt)
		{
			super.setStruct(_srt);
			srt = _srt;
		}

		ScrollPane scroll;
		ItemList itemlist;
		Container c_selectitem;
		Container c_info;
		Container select;
		ItemIconBoard2[] selectitemicon;
		/**
		 * Chosen list indexes, one per slot; -1 marks an empty slot.
		 */
		int[] selectitemlist;
		TextFigure selectdesc;
		/**
		 * Slots still to fill; 0 switches the info frame.
		 */
		int selectnum;

		/**
		 * The layout must contain "scroll", "c_selectitem", "c_info" with "totalprice",
		 * "select<N>" with icons icon0 and up, and "selectdesc".
		 */
		@Override
		protected void setContainer()
		{
			super.setContainer();
			scroll = (ScrollPane)findNamedComponent("scroll", this);
			itemlist = new ItemList();
			itemlist.addActionListener(this);
			scroll.setContent(itemlist);
			c_selectitem = (Container)findNamedComponent("c_selectitem", this);
			// The slot count picks both the frame and the "select<N>" group.
			c_selectitem.skipFrameTo(((ShopAutoSetItemPackData)ai).selectnum);
			c_info = (Container)findNamedComponent("c_info", this);
			price = (Container)findNamedComponent("totalprice", c_info);
			select = (Container)findNamedComponent("select"+((ShopAutoSetItemPackData)ai).selectnum, c_selectitem);
			selectitemicon = new ItemIconBoard2[((ShopAutoSetItemPackData)ai).selectnum];
			for(int i=0; i<selectitemicon.length; i++)
			{
				selectitemicon[i] = (ItemIconBoard2)findNamedComponent("icon"+i, select);
				selectitemicon[i].addMouseListener(this);
				selectitemicon[i].setBalloonHelp(true);
			}
			selectitemlist = new int[((ShopAutoSetItemPackData)ai).selectnum];
			for(int i=0; i<selectitemlist.length; i++)
				selectitemlist[i] = -1;
			selectdesc = (TextFigure)findNamedFigure("selectdesc", this);
			selectnum = ((ShopAutoSetItemPackData)ai).selectnum;
			updatedSelectNum();
		}

		/**
		 * Shows the remaining count or the ready text; c_info shows frame 1 when nothing is left
		 * to pick.
		 */
		void updatedSelectNum()
		{
			if(selectnum==0)
				selectdesc.setText(GameSetting.getSetting().getLocalText("$autosetitem.desc.ok"));
			else
				selectdesc.setText(GameSetting.getSetting().getLocalText("$autosetitem.desc.select",selectnum));
			selectdesc.reduceStrWidth();
			c_info.skipFrameTo(selectnum==0?1:0);
		}

		/**
		 * The list is rebuilt on each state refresh, so item availability follows the
		 * destination's items.
		 */
		@Override
		public void updateState()
		{
			super.updateState();
			updatedSelectItem();
		}

		/**
		 * Rebuilds the list with the items not yet chosen; items the destination cannot receive
		 * are disabled and marked.
		 */
		void updatedSelectItem()
		{
			itemlist.clear();
			for(int n=0; n<((ShopAutoSetItemPackData)ai).itemlist.length; n++)
			{
				if(((ShopAutoSetItemPackData)ai).itemlist[n]!=null)
				{
					ShopData.Item li = ((ShopAutoSetItemPackData)ai).itemlist[n];
					if(isSelectItem(n)) continue;
					Item citem = itemlist.addItem(li, n);
					if(!destitems.isGetable(li.kind, li.id, li.num))
					{
						citem.setEnabled(false);
						citem.skipFrameTo(2);
						((Container)findNamedComponent("c_state", citem)).skipFrameTo(1);
					}
				}
			}
			itemlist.revalidate();
		}

		boolean isSelectItem(int idx)
		{
			for(int i=0; i<selectitemlist.length; i++)
			{
				if(selectitemlist[i] == idx) return true;
			}
			return false;
		}

		/**
		 * Removal confirmation for filled slots; the bonus subclass repeats this loop in its own
		 * handler.
		 */
		@Override
		protected boolean processMouseEvent(MouseEvent e)
		{
			Object src = e.getSource();
			switch(e.getID())
			{
				case 501:
					// Pressing a filled slot asks to remove that choice. The bonus popup asks in its
					// own handler.
					if(!(this instanceof AutoSetPackBonus))
					for(int i=0; i<selectitemicon.length; i++)
					{
						if(selectitemlist[i] != -1)
						{
							if(src == selectitemicon[i])
							{	
								GameSetting set = GameSetting.getSetting();
								if("yes".equals(AmpedPopupWindow.smallConfiemPopup(set.getLocalText("$autosetitem.confirm.remove",selectitemicon[i].itemAt(0).getName()), selectitemicon[i], 1)))
									removeSelectItem(i);
							}
						}
					}
					break;
			}
			return super.processMouseEvent(e);
		}

		/**
		 * Clears the slot, rebuilds the list so the item reappears, and raises the remaining
		 * count.
		 */
		void removeSelectItem(int index)
		{
			selectitemlist[index] = -1;
			selectitemicon[index].setItems(null);
			updatedSelectItem();
			selectnum++;
			updatedSelectNum();
		}
			
		/**
		 * Sends "buy" with the id and a two-element array whose first element is the chosen
		 * indexes and whose second is null, plus couponitemid when coupons are enabled.
		 */
		@Override
		protected boolean buyProccess() throws AmpedException
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if( ga2 != null )
			{
				if(GameSetting.getSetting().shopcouponenabled)
				{
					Object[] sid = new Object[3];
					sid[0] = si.getID();
					Object[] os = new Object[2];
					os[0] = selectitemlist;
					sid[1] = os;
					sid[2] = couponitemid;
					ga2.updateUserData(buycommand("buy", sid));
				}
				else
				{
					Object[] sid = new Object[2];
					sid[0] = si.getID();
					Object[] os = new Object[2];
					os[0] = selectitemlist;
					sid[1] = os;
					ga2.updateUserData(buycommand("buy", sid));
				}
				return true;
			}
			return false;
		}

		/**
		 * Vertical list: items stack from y 2 with a 2-pixel gap, and the preferred height is the
		 * next free position.
		 */
		class ItemList extends Container
		{
			int curs = 2;
			int offset = 2;

			/**
			 * Restarts the layout position together with removing the children.
			 */
			public void clear()
			{
				super.clear();
				curs = 2;
			}

			private Item addItem(ShopData.Item li, int idx)
			{
				Item m = new Item(li, new UserItems.TerminableItem(li.kind, li.id, li.num, li.usableDays), idx);
				m.p.x = 3;
				m.p.y = curs;
				m.updateMatrix();
				add(m);
				// For example, a 40-pixel item at y 2 moves the next one to y 44.
				curs += m.bnd.h + offset;
				return m;
			}

			public Vector2D getPreferredSize(Vector2D buf)
			{
				buf.x = bnd.w;
				buf.y = curs;
				return buf;
			}
		}

		/**
		 * One choosable list entry; its preview button opens the item's own popup.
		 */
		public class Item extends Container
		{
			ShopData.Item shopitem;
			UserItems.TerminableItem item;
			ItemIconBoard2 icon;
			TextFigure name;
			Container preview;
			/**
			 * Index of this item in the pack list, stored into a slot when chosen.
			 */
			int selectindex;

			Item(ShopData.Item li, UserItems.TerminableItem _item, int idx)
			{
				shopitem = li;
				item = _item;
				selectindex = idx;
				ContainerData cd = AutoSetPack.this.srt.getLibrary().getPanel("e:item");
				setContainerData(cd, AutoSetPack.this.srt.getLibrary());
				bnd.set(cd.bnd);
				setCursor(KWTManager.getLibrary().getCursor("finger"));
				addMouseListener(this);
				icon = (ItemIconBoard2)findNamedComponent("icon", this);
				name = (TextFigure)findNamedFigure("name", this);
				preview = (Container)findNamedComponent("preview", this);
				preview.addActionListener(this);
				
				name.setText(item.getName());
				name.reduceStrWidth();
				icon.setItems(new UserItems.Item[]{item});
				icon.setBalloonHelp(true);
			}

			/**
			 * The preview opens in cart mode with the same attach choice as the pack; without a
			 * panel it opens unattached.
			 */
			public void actionPerformed(ActionEvent e)
			{
				super.actionPerformed(e);
				Object src = e.getSource();
				if(src==preview)
				{
					ShopItemPopup p = new Builder(shopitem).nocart(false).build();

					if(p!=null)
					{
						if(shoppanel!=null)
							p.setShopPanel(shoppanel, present, false);
						else if(loungepanel!=null)
							p.setStagePanel(loungepanel);
						p.setupPackitemPreview();
						p.show2(getKWTManager());
					}
				}
			}

			/**
			 * Event 501 offers to add the item, or explains that no slot is free; 506 and 507
			 * switch the hover frames.
			 */
			protected boolean processMouseEvent(MouseEvent e)
			{
				Object src = e.getSource();
				switch(e.getID())
				{
				case 501:
					{
						GameSetting set = GameSetting.getSetting();
						if(getSelectItemEmptyIndex()==-1)
						{
							AmpedPopupWindow.smallInfoPopup(set.getLocalText("$autosetitem.info.add"), this, 1);
						}
						else
						{
							if("yes".equals(AmpedPopupWindow.smallConfiemPopup(set.getLocalText("$autosetitem.confirm.add",item.getName()), this, 1)))
							{
								addSelectItem();
							}
						}
					}
					break;
				case 506:
					skipFrameTo(1);
					break;
				case 507:
					skipFrameTo(0);
					break;
				}
				return super.processMouseEvent(e);
			}

			/**
			 * Fills the first empty slot, rebuilds the list and lowers the remaining count.
			 */
			void addSelectItem()
			{
				int index = getSelectItemEmptyIndex();
				if(index == -1) return;
				selectitemlist[index] = selectindex;
				selectitemicon[index].setItems(new UserItems.Item[]{item});
				updatedSelectItem();
				selectnum--;
				updatedSelectNum();
			}

			/**
			 * First slot holding -1, or -1 when all are filled.
			 */
			int getSelectItemEmptyIndex()
			{
				for(int i=0; i<selectitemlist.length; i++)
				{
					if(selectitemlist[i] == -1)
						return i;
				}
				return -1;
			}
		}
	}

	/**
	 * Auto-set pack with a second group of bonus slots chosen from the bonus items; both choices
	 * are sent.
	 */
	private static class AutoSetPackBonus extends AutoSetPack
	{
		@Override
		protected String getKWTName(){ return "autosetpack_bonus"; }

		AutoSetPackBonus(ShopData.Item[] _si)
		{
			super(_si);
		}

		ScrollPane scroll_bonus;
		BonusItemList itemlist_bonus;
		Container c_selectitem_bonus;
		Container select_bonus;
		ItemIconBoard2[] selectbonusicon;
		int[] selectbonuslist;
		TextFigure selectbonusdesc;
		int selectbonusnum;
		
		/**
		 * Bonus parts are bound before the base setContainer, because that calls the overridden
		 * updatedSelectNum, which reads selectbonusdesc.
		 */
		@Override
		protected void setContainer()
		{
			scroll_bonus = (ScrollPane)findNamedComponent("scroll_bonus", this);
			itemlist_bonus = new BonusItemList();
			itemlist_bonus.addActionListener(this);
			scroll_bonus.setContent(itemlist_bonus);
			c_selectitem_bonus = (Container)findNamedComponent("c_selectitem_bonus", this);
			c_selectitem_bonus.skipFrameTo(((ShopAutoSetItemPackData)ai).selectbonusnum);
			select_bonus = (Container)findNamedComponent("select"+((ShopAutoSetItemPackData)ai).selectbonusnum, c_selectitem_bonus);
			selectbonusicon = new ItemIconBoard2[((ShopAutoSetItemPackData)ai).selectbonusnum];
			for(int i=0; i<selectbonusicon.length; i++)
			{
				selectbonusicon[i] = (ItemIconBoard2)findNamedComponent("icon"+i, select_bonus);
				selectbonusicon[i].addMouseListener(this);
				selectbonusicon[i].setBalloonHelp(true);
			}
			selectbonuslist = new int[((ShopAutoSetItemPackData)ai).selectbonusnum];
			for(int i=0; i<selectbonuslist.length; i++)
				selectbonuslist[i] = -1;
			selectbonusdesc = (TextFigure)findNamedFigure("selectbonusdesc", this);
			selectbonusnum = ((ShopAutoSetItemPackData)ai).selectbonusnum;

			super.setContainer();
			updatedSelectNum();
		}

		/**
		 * Shows both remaining counts; c_info shows frame 1 only when both are 0.
		 */
		@Override
		void updatedSelectNum()
		{
			if(selectbonusnum==0)
				selectbonusdesc.setText(GameSetting.getSetting().getLocalText("$autosetitem.bonus.desc.ok"));
			else
				selectbonusdesc.setText(GameSetting.getSetting().getLocalText("$autosetitem.bonus.desc.select",selectbonusnum));
			selectbonusdesc.reduceStrWidth();

			if(selectnum==0)
				selectdesc.setText(GameSetting.getSetting().getLocalText("$autosetitem.desc.ok"));
			else
				selectdesc.setText(GameSetting.getSetting().getLocalText("$autosetitem.desc.select",selectnum));
			selectdesc.reduceStrWidth();

			c_info.skipFrameTo((selectnum+selectbonusnum)==0?1:0);
		}

		/**
		 * Rebuilds the normal list, then the bonus list, with the same availability marking.
		 */
		@Override
		void updatedSelectItem()
		{
			super.updatedSelectItem();

			itemlist_bonus.clear();
			for(int n=0; n<((ShopAutoSetItemPackData)ai).bonusitem.length; n++)
			{
				if(((ShopAutoSetItemPackData)ai).bonusitem[n]!=null)
				{
					ShopData.Item li = ((ShopAutoSetItemPackData)ai).bonusitem[n];
					if(isSelectBonusItem(n)) continue;
					BonusItem citem = itemlist_bonus.addItem(li, n);
					if(!destitems.isGetable(li.kind, li.id, li.num))
					{
						citem.setEnabled(false);
						citem.skipFrameTo(2);
						((Container)findNamedComponent("c_state", citem)).skipFrameTo(1);
					}
				}
			}
			itemlist_bonus.revalidate();
		}

		boolean isSelectBonusItem(int idx)
		{
			for(int i=0; i<selectbonuslist.length; i++)
			{
				if(selectbonuslist[i] == idx) return true;
			}
			return false;
		}

		/**
		 * Handles removal for both slot groups itself.
		 */
		@Override
		protected boolean processMouseEvent(MouseEvent e)
		{
			Object src = e.getSource();
			switch(e.getID())
			{
				case 501:
					for(int i=0; i<selectitemicon.length; i++)
					{
						if(selectitemlist[i] != -1)
						{
							if(src == selectitemicon[i])
							{	
								GameSetting set = GameSetting.getSetting();
								if("yes".equals(AmpedPopupWindow.smallConfiemPopup(set.getLocalText("$autosetitem.confirm.remove",selectitemicon[i].itemAt(0).getName()), selectitemicon[i], 1)))
									removeSelectItem(i);
							}
						}
					}
					for(int i=0; i<selectbonusicon.length; i++)
					{
						if(selectbonuslist[i] != -1)
						{
							if(src == selectbonusicon[i])
							{	
								GameSetting set = GameSetting.getSetting();
								if("yes".equals(AmpedPopupWindow.smallConfiemPopup(set.getLocalText("$autosetitem.bonus.confirm.remove",selectbonusicon[i].itemAt(0).getName()), selectbonusicon[i], 1)))
									removeSelectBonusItem(i);
							}
						}
					}
					break;
			}
			return super.processMouseEvent(e);
		}

		/**
		 * Clears a bonus slot and raises the bonus count.
		 */
		void removeSelectBonusItem(int index)
		{
			selectbonuslist[index] = -1;
			selectbonusicon[index].setItems(null);
			updatedSelectItem();
			selectbonusnum++;
			updatedSelectNum();
		}
		
		/**
		 * The second argument holds both the normal and the bonus choices.
		 */
		@Override
		protected boolean buyProccess() throws AmpedException
		{
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if( ga2 != null )
			{
				if(GameSetting.getSetting().shopcouponenabled)
				{
					Object[] sid = new Object[3];
					sid[0] = si.getID();
					sid[1] = new Object[]{selectitemlist, selectbonuslist};
					sid[2] = couponitemid;
					ga2.updateUserData(buycommand("buy", sid));
				}
				else
				{
					Object[] sid = new Object[2];
					sid[0] = si.getID();
					sid[1] = new Object[]{selectitemlist, selectbonuslist};
					ga2.updateUserData(buycommand("buy", sid));
				}
				return true;
			}
			return false;
		}

		/**
		 * Same stacking as the base list, but it creates bonus cells.
		 */
		class BonusItemList extends AutoSetPack.ItemList
		{
			private BonusItem addItem(ShopData.Item li, int idx)
			{
				BonusItem m = new BonusItem(li, new UserItems.TerminableItem(li.kind, li.id, li.num, li.usableDays), idx);
				m.p.x = 3;
				m.p.y = curs;
				m.updateMatrix();
				add(m);
				curs += m.bnd.h + offset;
				return m;
			}
		}

		/**
		 * Bonus list entry; choosing it fills the bonus slots.
		 */
		public class BonusItem extends Container
		{
			ShopData.Item shopitem;
			UserItems.TerminableItem item;
			ItemIconBoard2 icon;
			TextFigure name;
			Container preview;
			int selectindex;

			BonusItem(ShopData.Item li, UserItems.TerminableItem _item, int idx)
			{
				shopitem = li;
				item = _item;
				selectindex = idx;
				ContainerData cd = AutoSetPackBonus.this.srt.getLibrary().getPanel("e:item");
				setContainerData(cd, AutoSetPackBonus.this.srt.getLibrary());
				bnd.set(cd.bnd);
				setCursor(KWTManager.getLibrary().getCursor("finger"));
				addMouseListener(this);
				icon = (ItemIconBoard2)findNamedComponent("icon", this);
				name = (TextFigure)findNamedFigure("name", this);
				preview = (Container)findNamedComponent("preview", this);
				preview.addActionListener(this);
				
				name.setText(item.getName());
				name.reduceStrWidth();
				icon.setItems(new UserItems.Item[]{item});
				icon.setBalloonHelp(true);
			}

			/**
			 * Same preview behaviour as the normal item.
			 */
			public void actionPerformed(ActionEvent e)
			{
				super.actionPerformed(e);
				Object src = e.getSource();
				if(src==preview)
				{
					ShopItemPopup p = new Builder(shopitem).nocart(false).build();

					if(p!=null)
					{
						if(shoppanel!=null)
							p.setShopPanel(shoppanel, present, false);
						else if(loungepanel!=null)
							p.setStagePanel(loungepanel);
						p.setupPackitemPreview();
						p.show2(getKWTManager());
					}
				}
			}

			/**
			 * Adds to the bonus slots, with the bonus confirmation text.
			 */
			protected boolean processMouseEvent(MouseEvent e)
			{
				Object src = e.getSource();
				switch(e.getID())
				{
				case 501:
					{
						GameSetting set = GameSetting.getSetting();
						if(getSelectItemEmptyIndex()==-1)
						{
							AmpedPopupWindow.smallInfoPopup(set.getLocalText("$autosetitem.info.add"), this, 1);
						}
						else
						{
							if("yes".equals(AmpedPopupWindow.smallConfiemPopup(set.getLocalText("$autosetitem.bonus.confirm.add",item.getName()), this, 1)))
							{
								addSelectItem();
							}
						}
					}
					break;
				case 506:
					skipFrameTo(1);
					break;
				case 507:
					skipFrameTo(0);
					break;
				}
				return super.processMouseEvent(e);
			}

			/**
			 * Fills the first empty bonus slot and lowers the bonus count.
			 */
			void addSelectItem()
			{
				int index = getSelectItemEmptyIndex();
				if(index == -1) return;
				selectbonuslist[index] = selectindex;
				selectbonusicon[index].setItems(new UserItems.Item[]{item});
				updatedSelectItem();
				selectbonusnum--;
				updatedSelectNum();
			}

			/**
			 * First empty bonus slot, or -1.
			 */
			int getSelectItemEmptyIndex()
			{
				for(int i=0; i<selectbonuslist.length; i++)
				{
					if(selectbonuslist[i] == -1)
						return i;
				}
				return -1;
			}
		}
	}

	/**
	 * For check 38 the character preview is returned as the control target; other checks go to the
	 * base.
	 */
	@Override
	public Component getCurrentControlComponent(int check)
	{
		if(check==38)
			return charapreview;
		return super.getCurrentControlComponent(check);
	}
}
