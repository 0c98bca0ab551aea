package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SkinManager;
import ga2.data.PlayerSkinCipherData;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserShortcuts;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;

import java.util.Arrays;

import raldelin.kwt.ComboBox;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;

/**
 * Equipment tab of the player menu. Parts and avatar sets are edited on a clone of the user data;
 * closing() sends what changed.
 */
public class PlayerEquipPanel extends Container implements StageMenuHandler.Menu {

	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_playerequip2.kwt");

	StageConnector con;
	UserData ud;
	UserInfo ui;
	UserInfo uibackup;
	UserShortcuts usbackup;
	Inttable skinmap = new Inttable();

	public PartsHandler parts;
	CharaPreviewPanel preview;
	Stock stock;

	public PlayerEquipPanel(){
		setStruct(srt);
		bnd.set(srt.bnd);
		parts = new PartsHandler();
		parts.setContainer(this, true, 1020);
		preview = (CharaPreviewPanel)findNamedComponent("preview", this);
		stock = new Stock();
		stock.setContainer(this);
	}

	public void setStageConnector(StageConnector con){
		this.con = con;
	}

	public void setUserData(UserData d){
		ud = d.clone();
		ui = ud.info;
		uibackup = ui.clone();
		usbackup = ud.shortcuts.clone();
		// skins are kept only when they load as skin data, as in the practice stage
		UserItems.Item[] si = ud.items.getList(9);
		for(int l = 0; l < si.length; l++){
			Object o = SkinManager.getManager().loadAndLock(si[l].id);
			if(o instanceof PlayerSkinCipherData) skinmap.put(si[l].id, o);
		}
		parts.setUserData(ud);
		stock.updateStocks();
		refresh();
	}

	/**
	 * Items changed elsewhere (presents received) while the tab is open.
	 */
	public void setUserItems(UserItems items){
		ud.items = items.clone();
		parts.setUserItems(ud.items);
		refresh();
	}

	/**
	 * The edited data; its info and shortcuts hold the current choice.
	 */
	public UserData getEditingUserData(){
		return ud;
	}

	public void showing(){
	}

	/**
	 * Sends the avatar sets and the user info when they changed. A user info the server would
	 * refuse (checkValidUpdate) is not sent.
	 */
	public void closing() throws Exception {
		parts.closePopup();
		GetAmped2 amped = GetAmped2.getAmped2();
		if(!Arrays.equals(ud.shortcuts.avatorsc, usbackup.avatorsc)){
			UserShortcuts us = ud.shortcuts.clone();
			if(amped != null){
				amped.command("write_mydata", new Object[]{us.avatorsc});
				amped.updateUserData(us);
			}else if(con != null){
				con.updateUserData(us);
			}
			usbackup = us.clone();
		}
		if(ui.equals(uibackup)) return;
		if(!ui.checkValidUpdate(uibackup, ud)) return;
		UserInfo nui = ui.clone();
		if(amped != null){
			amped.updateUserData(amped.command("write_mydata", nui));
		}else{
			con.updateUserData(nui);
		}
		if(con != null) con.sendToServer(BasicAmpedEvent.create(con.getPlayerID(), AmpedEvent.UPDATE_USERDATA_REQ, nui));
		uibackup = nui.clone();
	}

	void refresh(){
		parts.setUserInfo(ui);
		parts.updateItems();
		if(preview != null){
			preview.setUserInfo(ui);
			preview.setSkin(ui.skin == 0 ? null : (PlayerSkinCipherData)skinmap.get(ui.skin));
		}
		stock.updatePage();
	}

	void partsSelect(UserItems.Item i){
		int prevStyle = ui.style;
		_partsChange(i, ui);
		if(prevStyle != ui.style) updateStyleLevel();
		stock.storeStock();
		refresh();
	}

	void updateStyleLevel(){
		StyleData sd = GameSetting.getSetting().getStyle(ui.style);
		if(sd != null) ui.stylelv = sd.getLevel(ud.rec.getStyleExp(sd.group));
	}

	private void setSkinedID(UserInfo ui, int sid){
		if(sid != 0){
			ui.setPlayerSkinData((PlayerSkinCipherData)skinmap.get(sid));
		}else{
			ui.build = 0;
		}
	}

	/**
	 * The part switch of the practice stages, with voice and rank, which this tab also shows.
	 */
	private void _partsChange(UserItems.Item i, UserInfo ui){
		// -1 is the "nothing equipped" entry
		int iid = (i.id == -1) ? 0 : i.id;
		boolean changestyle = false;
		GameSetting gs = GameSetting.getSetting();
		switch(i.kind){
		case 0:
			ui.style = (short)iid;
			setSkinedID(ui, ui.skin);
			changestyle = true;
			break;
		case 1: ui.head = (short)iid; break;
		case 2: ui.face = (short)iid; break;
		case 3: ui.body = (short)iid; break;
		case 4: ui.deco = (short)iid; break;
		case 5:
			ui.accs = (short)iid;
			if(gs.accs_potential){
				ui.skill0 = (short)i.getPotentialSkill();
				ui.skill0_pow = (byte)i.getPotentialSkillPow();
			}
			ui.skill1 = (short)i.getTuneUp(0);
			ui.skill2 = (short)i.getTuneUp(1);
			ui.skill3 = (short)i.getTuneUp(2);
			break;
		case 7: ui.weapon = (short)iid; break;
		case 9:
			ui.skin = iid;
			setSkinedID(ui, iid);
			changestyle = true;
			break;
		case 16: ui.voice = iid; break;
		case 17: ui.specialrank = iid; break;
		}
		ui.resetNotHavingEquip(ud.items);
		if(changestyle) ui.changeStyle(ui.style, ud.items);
	}

	public class PartsHandler extends PartsSelectHandler {
		ItemListPopup popup;

		public void actionPerformed(ActionEvent e){
			String cmd = e.getActionCommand();
			if("popup".equals(cmd)){
				// the button posts its popup before showing it and null once it is gone
				popup = (ItemListPopup)e.getArgument();
			}else if("select".equals(cmd)){
				synchronized(KWTManager.PAINT_LOCK){
					partsSelect((UserItems.Item)e.getArgument());
				}
			}
		}

		public void closePopup(){
			ItemListPopup p = popup;
			if(p != null) p.end();
		}
	}

	/**
	 * Avatar sets, 9 a page ("st0".."st8"), pages chosen with "l_slot" when more than one is owned.
	 * Picking a set applies it; a part changed afterwards is stored into the picked set.
	 */
	class Stock extends MouseAdaptor implements ActionListener {
		Container[] st = new Container[9];
		ComboBox l_slot;
		int sel = -1;
		int page;

		void setContainer(Container c){
			GameSetting gs = GameSetting.getSetting();
			for(int l = 0; l < st.length; l++){
				st[l] = (Container)findNamedComponent("st"+l, c);
				if(st[l] != null){
					st[l].setCursor(KWTManager.getLibrary().getCursor("finger"));
					st[l].setHelpValue(gs.getLocalText("$training.help.stock"));
					st[l].addMouseListener(this);
				}
			}
			l_slot = (ComboBox)findNamedComponent("l_slot", c);
			if(l_slot != null) l_slot.addActionListener(this);
		}

		UserShortcuts.AvatorShortcut get(int i){
			return ud.shortcuts.getAvatorShortcut(i);
		}

		void updateStocks(){
			UserShortcuts us = ud.shortcuts;
			int n = us.getAvatorShortcutSize();
			for(int i = 0; i < n; i++){
				UserShortcuts.AvatorShortcut a = us.getAvatorShortcut(i);
				if(a == null) continue;
				// sets holding items no longer owned are dropped; a weapon used up falls back to 0
				if(a.checkLostItems(ud.items)){
					us.setAvatorShortcut(i, null);
				}else{
					a.validated(ud.items);
					if(a.weapon != 0){
						UserItems.Item w = ud.items.getItem(7, a.weapon);
						if(w == null || w.num == 0) a.weapon = 0;
					}
				}
			}
			int pages = Math.max(1, ud.items.getEquipSlot());
			sel = getSelectIndex();
			page = sel >= 0 ? Math.min(sel/9, pages-1) : 0;
			if(l_slot != null){
				GameSetting gs = GameSetting.getSetting();
				l_slot.removeAllItems();
				for(int i = 0; i < pages; i++){
					l_slot.addItem(gs.getLocalText("$menu.playerequip.label.stock")+(i+1));
				}
				l_slot.setSelectedIndex(page);
				l_slot.setVisible(pages > 1);
			}
		}

		/** The set that matches the current equipment, or -1. */
		int getSelectIndex(){
			int n = ud.shortcuts.getAvatorShortcutSize();
			for(int i = 0; i < n; i++){
				UserShortcuts.AvatorShortcut a = get(i);
				if(a != null && a.style == ui.style && a.head == ui.head && a.body == ui.body
						&& a.build == ui.build && a.face == ui.face && a.deco == ui.deco
						&& a.skin == ui.skin && a.accs == ui.accs && a.weapon == ui.weapon
						&& a.voice == ui.voice) return i;
			}
			return -1;
		}

		void updatePage(){
			for(int l = 0; l < st.length; l++){
				if(st[l] == null) continue;
				int i = page*9+l;
				st[l].skipFrameTo(i == sel ? 3 : get(i) == null ? 0 : 1);
			}
		}

		void storeStock(){
			if(sel < 0) return;
			UserShortcuts.AvatorShortcut a = new UserShortcuts.AvatorShortcut();
			a.style = ui.style;
			a.head = ui.head;
			a.body = ui.body;
			a.face = ui.face;
			a.deco = ui.deco;
			a.skin = ui.skin;
			a.accs = ui.accs;
			a.weapon = ui.weapon;
			a.voice = (short)ui.voice;
			a.build = ui.build;
			ud.shortcuts.setAvatorShortcut(sel, a);
		}

		/**
		 * Applies the picked set; the accessory's skills come from the item actually owned.
		 */
		void setStock(){
			UserShortcuts.AvatorShortcut a = get(sel);
			if(a == null) return;
			ui = a.validated(ud.items).apply(ui);
			ud.info = ui;
			updateStyleLevel();
			UserItems.Item item = ud.items.getItem(5, a.accs);
			ui.accs = item == null ? 0 : (short)item.id;
			if(item != null){
				if(GameSetting.getSetting().accs_potential){
					ui.skill0 = (short)item.getPotentialSkill();
					ui.skill0_pow = (byte)item.getPotentialSkillPow();
				}
				ui.skill1 = (short)item.getTuneUp(0);
				ui.skill2 = (short)item.getTuneUp(1);
				ui.skill3 = (short)item.getTuneUp(2);
			}else{
				ui.skill0 = 0;
				ui.skill0_pow = 0;
				ui.skill1 = 0;
				ui.skill2 = 0;
				ui.skill3 = 0;
			}
			ud.shortcuts.selavator = sel;
		}

		int indexOf(Object src){
			for(int l = 0; l < st.length; l++){
				if(st[l] != null && st[l] == src) return l;
			}
			return -1;
		}

		public void mousePressed(MouseEvent e){
			int i = indexOf(e.getSource());
			if(i < 0 || page*9+i == sel) return;
			playSound(1029);
			synchronized(KWTManager.PAINT_LOCK){
				sel = page*9+i;
				setStock();
				refresh();
			}
		}

		public void mouseEntered(MouseEvent e){
			int i = indexOf(e.getSource());
			if(i >= 0 && page*9+i != sel){
				playSound(1003);
				st[i].skipFrameTo(2);
			}
		}

		public void mouseExited(MouseEvent e){
			int i = indexOf(e.getSource());
			if(i >= 0 && page*9+i != sel){
				st[i].skipFrameTo(get(page*9+i) == null ? 0 : 1);
			}
		}

		public void actionPerformed(ActionEvent e){
			if(e.getSource() == l_slot){
				page = l_slot.getSelectedIndex();
				updatePage();
			}
		}
	}
}
