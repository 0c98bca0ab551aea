/*
 * Abstract base that fills a set of named EquipButtons with equipment choices drawn from the
 * player's own items. Callers store data with setUserData, or with setUserInfo, setUserItems and
 * restrict; the handler keeps clone() results, not the caller's objects. setContainer finds the
 * buttons and registers this handler on them, and updateItems then loads each button's current
 * item and candidate lists by item kind. Subclasses supply actionPerformed.
 */
package ga2.client.ui;

import ga2.data.ItemFilter;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserItems.Item;
import ga2.laf.amped2.EquipButton;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.event.ActionListener;

abstract public class PartsSelectHandler implements ActionListener {

	protected Container cnt;
	protected EquipButton style;
	protected EquipButton accs;
	protected EquipButton weapon;
	protected EquipButton skin;

	protected EquipButton head;
	protected EquipButton face;
	protected EquipButton body;
	protected EquipButton deco;
	protected EquipButton voice;
	protected EquipButton rank;

	protected UserItems items;
	protected UserInfo ui;
	/**
	 * Bit flags; bit 0x80 keeps the skin button disabled.
	 */
	protected int restrict;

	//---------------------------------------------------------------------------------------
	//
	// public methods
	//
	//---------------------------------------------------------------------------------------

	//setter

	public void setUserData(UserData ud){
		setUserInfo(ud.info);
		setUserItems(ud.items);
		restrict = ud.restrict;
	}

	public void setUserInfo(UserInfo ui){
		// Keeps the result of clone(), so later edits here go through a separate reference from
		// the caller's.
		this.ui = ui.clone();
	}

	/**
	 * 自分のアイテム情報をセット.
	 * ui,restrictも自分でセットすること
	 */
	public void setUserItems(final UserItems items){
		this.items = (UserItems) items.clone();
	}

	/**
	 * Buttons absent from the layout stay null and are skipped here and in updateItems; each found
	 * button gets the same equippanel flag and select sound.
	 */
	public void setContainer(final Container cnt, final boolean equippanel, final int selectsnd){
		this.cnt	= cnt;
		style		= (EquipButton)Container.findNamedComponent("style",	cnt);
		accs		= (EquipButton)Container.findNamedComponent("accs",		cnt);
		weapon		= (EquipButton)Container.findNamedComponent("weapon",	cnt);
		skin		= (EquipButton)Container.findNamedComponent("skin",		cnt);

		head		= (EquipButton)Container.findNamedComponent("head",		cnt);
		face		= (EquipButton)Container.findNamedComponent("face",		cnt);
		body		= (EquipButton)Container.findNamedComponent("body",		cnt);
		deco		= (EquipButton)Container.findNamedComponent("deco",		cnt);
		voice		= (EquipButton)Container.findNamedComponent("voice",	cnt);
		rank		= (EquipButton)Container.findNamedComponent("rank",		cnt);
		if(rank != null){
			if(GameSetting.getSetting().enabledRankEquip()){
				rank.setVisible(true);
				// When rank exists, the rankback figure is looked up and dereferenced too, and its
				// visibility follows the rank button.
				Container.findNamedFigure("rankback",  cnt).setVisible(true);
			}else{
				rank.setVisible(false);
				Container.findNamedFigure("rankback",  cnt).setVisible(false);
			}
		}

		if (skin != null)
			skin.type = 2;

		EquipButton[] btn = new EquipButton[]{
				style,	accs,	weapon,	skin,
				head,	face,	body,	deco,
				voice,	rank,
		};

		for(int i = 0; i < btn.length; i++){
			if(btn[i] == null)		continue;
			btn[i].equippanel = equippanel;
			btn[i].selectsnd = selectsnd;
			btn[i].addActionListener(this);
		}
	}

	public void updateItems(){ updateItems(false); }

	/**
	 * popwide picks setPopWideBtn over setPopWide on every button that exists.
	 */
	public void updateItems(boolean popwide){

		_setItems(style,	0, ui.style);
		_setItems(accs,		5, ui.accs);
		_setItems(weapon,	7, ui.weapon);
		_setItems(voice,   16, ui.voice);
		if(GameSetting.getSetting().enabledRankEquip()){
			// The rank button is filled only while rank equipping is enabled in the settings.
			_setItems(rank,17, ui.getRank().idx);
		}

		// With skin 0 the part buttons list owned items; any other skin switches them to slot
		// lists through _setSlot.
		if (ui.skin == 0) {
			_setItems(head,		1, ui.head);
			_setItems(face,		2, ui.face);
			_setItems(body,		3, ui.body);
			_setItems(deco,		4, ui.deco);
		} else {
			_setSlot(head,		1, ui.head);
			_setSlot(face,		2, ui.face);
			_setSlot(body,		3, ui.body);
			_setSlot(deco,		4, ui.deco);
		}

		if (skin != null) {
			Item[] sa = _e(items, ui, 9, true);
			// Enabled only with at least two equipable skins and bit 0x80 clear; for example
			// restrict 0x81 disables it.
			if (sa != null && sa.length > 1 && (restrict & 0x80) == 0) {
				skin.setItems(items.getItem(9, ui.skin), sa, null);
				skin.setEnabled(true);
			} else {
				skin.setEnabled(false);
			}
		}

		GameSetting gs = GameSetting.getSetting();
		if(gs.itemsortenabled){
			// Parameter 15 holds per-kind sort lists indexed by kind; when absent, a 19-entry
			// array of nulls lets every index used below (up to 17) be read.
			int[][] id = (int[][]) items.getParam(15);
			if(id == null){
				id = new int[19][];
			}
			if(style!=null){
				style.setScItems((byte)0, id[0]);
				if(popwide) {
					style.setPopWideBtn(true);
				} else {
					style.setPopWide(true);
				}
			}
			if(accs!=null){
				accs.setScItems((byte)5, id[5]);
				if(popwide) {
					accs.setPopWideBtn(true);
				} else {
					accs.setPopWide(true);
				}
			}
			if(weapon!=null){
				weapon.setScItems((byte)7, id[7]);
				if(popwide) {
					weapon.setPopWideBtn(true);
				} else {
					weapon.setPopWide(true);
				}
			}
			if(skin!=null){
				skin.setScItems((byte)9, id[9]);
				if(popwide) {
					skin.setPopWideBtn(true);
				} else {
					skin.setPopWide(true);
				}
			}
			if(head!=null){
				head.setScItems((byte)1, id[1]);
				if(popwide) {
					head.setPopWideBtn(true);
				} else {
					head.setPopWide(true);
				}
			}
			if(face!=null){
				face.setScItems((byte)2, id[2]);
				if(popwide) {
					face.setPopWideBtn(true);
				} else {
					face.setPopWide(true);
				}
			}
			if(body!=null){
				body.setScItems((byte)3, id[3]);
				if(popwide) {
					body.setPopWideBtn(true);
				} else {
					body.setPopWide(true);
				}
			}
			if(voice!=null){
				voice.setScItems((byte)16, id[16]);
				if(popwide) {
					voice.setPopWideBtn(true);
				} else {
					voice.setPopWide(true);
				}
			}
			if(deco!=null){
				deco.setScItems((byte)4, id[4]);
				if(popwide) {
					deco.setPopWideBtn(true);
				} else {
					deco.setPopWide(true);
				}
			}
			if(rank!=null){
				rank.setScItems((byte)17, id[17]);
				if(popwide) {
					rank.setPopWideBtn(true);
				} else {
					rank.setPopWide(true);
				}
			}
		}

	}

	//---------------------------------------------------------------------------------------
	//
	// private methods
	//
	//---------------------------------------------------------------------------------------

	private void _setItems(final EquipButton bt, final int kind, final int v){
		if(bt != null){
			// The button gets the current item, the equipable list and the non-equipable list for
			// this kind, then has expired items disabled.
			Item i = items.getItem(kind, v);
			bt.setItems(i,
					_e(items, ui, kind, true),
					_ne(items, ui, kind));
			bt.setEnabled(true);
			bt.disableExpiredItem(items.getItemAdditionalData());
		}
	}

	private Item[] _e(final UserItems i, final UserInfo info, final int kind, final boolean _add){
		Item[] res = null;
		if(i != null){
			res = i.getEquipableList(info, kind, _add);
		}
		// Empty results become null, so callers only need to test for null.
		return (res == null || res.length <= 0) ? null : res;
	}
	private Item[] _ne(final UserItems i, final UserInfo info, final int kind){
		Item[] res = null;
		if(i != null){
			// Items of this kind that fail the Equipable filter for info.
			res = i.getList(new ItemFilter.And(new ItemFilter.Kind(kind), new ItemFilter.Not(new ItemFilter.Equipable(info, i))));
		}
		return (res == null || res.length <= 0) ? null : res;
	}

	private void _setSlot(final EquipButton bt, final int kind, final int v){
		if(bt != null){
			Item l = null;
			// With slots disabled an item is made even for v 0; with slots enabled only a positive
			// v gives a current item.
			if(!ui.isEnabledSlot() || v > 0)
				l = new Item((byte)kind, v);
			Item[] list = ui.isEnabledSlot() ? _s(items, ui, kind, true) : null;
			bt.setItems(
					l,
					list,
					null);
			// The button is usable only when a slot list exists.
			bt.setEnabled(list != null);
			bt.disableExpiredItem(items.getItemAdditionalData());
		}
	}

	private Item[] _s(final UserItems i, final UserInfo info, final int kind, final boolean _add){
		Item[] ret = i.getSlotEquipList(info, kind, _add);
		// With _add true a list of exactly one entry counts as empty, with _add false a list of
		// zero.
		return (i == null || ret.length == (_add ? 1 : 0)) ? null : ret;
	}
}
