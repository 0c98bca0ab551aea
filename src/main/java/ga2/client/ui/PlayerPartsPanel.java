/*
 * Fills equip buttons found in a supplied container to show one player's current equipment.
 * setContainer must come first to find and subscribe the buttons. updateData then stores the
 * player info and items and resolves the skin, and updateItems puts one item into each button.
 * Buttons are enabled or disabled depending on whether a slot is filled and whether a skin covers
 * head, face, body and deco. Accessory maker names can arrive later through MakerNameHandler.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.SkinManager;
import ga2.data.AccessoryData;
import ga2.data.PlayerSkinCipherData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.EquipButton;
import ga2.setting.GameSetting;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.net.Terminal;

public class PlayerPartsPanel implements ActionListener{
	
	/**
	 * Both forwarding methods below report false while this is unset.
	 */
	Container cnt;
	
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
	
	UserInfo ui;
	UserItems items;
	PlayerSkinCipherData psd;
	
	public boolean isMethodRunning(){
		if(cnt != null && cnt.isMethodRunning()) return true;
		return false;
	}
	
	public boolean performMethod(String name){
		if(cnt != null && cnt.performMethod(name)) return true;
		return false;
	}
	
	/**
	 * A missing or non-EquipButton component leaves its field null, and later uses check for that.
	 * The rank button and its rankback figure are shown only when rank equip is enabled.
	 */
	public void setContainer(Container c){
		cnt = c;
		style = findEquipButton("style", c);
		accs = findEquipButton("accs", c);
		weapon = findEquipButton("weapon", c);
		skin = findEquipButton("skin", c);
		head = findEquipButton("head", c);
		face = findEquipButton("face", c);
		body = findEquipButton("body", c);
		deco = findEquipButton("deco", c);
		voice = findEquipButton("voice", c);
		rank = findEquipButton("rank", c);
		if(rank != null){
			boolean b = GameSetting.getSetting().enabledRankEquip();
			rank.setVisible(b);
			Figure f = Container.findNamedFigure("rankback", c);
			if(f != null) f.setVisible(b);
		}
	}
	
	private EquipButton findEquipButton(String name, Container c){
		EquipButton e = null;
		Component comp = Container.findNamedComponent(name, c);
		if(comp instanceof EquipButton){
			e = (EquipButton)comp;
			e.addActionListener(this);
			e.selectsnd = 1020;
		}
		return e;
	}
	
	/**
	 * The skin is kept only if the manager returns a PlayerSkinCipherData. Otherwise psd is null,
	 * and _setSlot shows nothing for empty enabled slots.
	 */
	public void updateData(UserInfo info, UserItems userItems){
		ui = info;
		items = userItems;
		Object o = SkinManager.getManager().getSkin(ui.skin);
		psd = (o instanceof PlayerSkinCipherData)? (PlayerSkinCipherData)o: null;
		updateItems();
	}
	
	public void updateItems(){
		_setItems(style, (byte)0, ui.style);
		_setItems(accs, (byte)5, ui.accs);
		_setItems(weapon, (byte)7, ui.weapon);
		_setItems(voice, (byte)16, ui.voice);
		if(GameSetting.getSetting().enabledRankEquip()){
			_setItems(rank, (byte)17, ui.getRank().idx);
		}
		
		// An id of 0 means nothing is equipped; the button keeps the item set by _setItems but is
		// disabled.
		if(ui.accs == 0 && accs != null) accs.setEnabled(false);
		if(ui.weapon == 0 && weapon != null) weapon.setEnabled(false);
		
		// Without a skin, head, face, body and deco show their own items; with a skin, the skin
		// button is filled and those four go through _setSlot.
		if(ui.skin == 0){
			if(skin != null){
				skin.setItems(null, null, null);
				skin.setEnabled(false);
			}
			
			_setItems(head, (byte)1, ui.head);
			_setItems(face, (byte)2, ui.face);
			_setItems(body, (byte)3, ui.body);
			_setItems(deco, (byte)4, ui.deco);
			if(ui.deco == 0 && deco != null) deco.setEnabled(false);
		} else {
			_setItems(skin, (byte)9, ui.skin);
			_setSlot(head, (byte)1, ui.head);
			_setSlot(face, (byte)2, ui.face);
			_setSlot(body, (byte)3, ui.body);
			_setSlot(deco, (byte)4, ui.deco);
		}
	}
	
	private void _setItems(EquipButton e, byte kind, int id){
		if(e == null) return;
		e.showHelpNumber(e == weapon && items != null);
		e.showHelpUsableTime(items != null);
		UserItems.Item item = new UserItems.Item(kind, id);
		// Only accessories with a uniqname get a maker name. It is read from the local items when
		// present; otherwise GetAmped2 is asked with a MakerNameHandler that may fill it in later.
		if(kind == 5){
			AccessoryData a = GameSetting.getSetting().getAccs(id);
			if(a != null && a.uniqname != null){
				String makername = null;
				if(items != null){
					UserItems.Item i;
					if((i = items.getItem(kind, id)) != null) makername = i.makername;
				} else {
					GetAmped2 amped = GetAmped2.getAmped2();
					if(amped != null) makername = (String)amped.getItemInfo(
							new MakerNameHandler(id), ui.useridhash, kind, id, 0);
				}
				item.makername = makername;
			}
		}
		e.setItems(item, null, null);
		e.setEnabled(true);
	}
	
	private void _setSlot(EquipButton e, byte kind, int id){
		if(e == null) return;
		UserItems.Item ei = null;
		boolean slot = false;
		// With slots disabled or an item equipped, the item is shown, and the button is enabled
		// only if slots are enabled. An empty enabled slot shows the skin's own part and stays
		// disabled; kind 3 uses psd.bodyid(), and a negative part id shows nothing.
		if(!ui.isEnabledSlot() || id > 0){
			ei = new UserItems.Item(kind, id);
			slot = ui.isEnabledSlot();
		} else {
			if(ui.skin != 0 && psd != null){
				int pid = -1;
				switch(kind){
				case 1:
					pid = psd.headid();
					break;
				case 2:
					pid = psd.faceid();
					break;
				case 3:
					pid = psd.bodyid();
					break;
				case 4:
					pid = psd.decoid();
					break;
				}
				if(pid >= 0) ei = new UserItems.Item(kind, pid);
			}
		}
		e.setItems(ei, null, null);
		e.setEnabled(slot);
	}
	
	public void actionPerformed(ActionEvent e){}
	
	/**
	 * Refills the accs button while it still shows the requested accessory, taking PAINT_LOCK the
	 * same way the other panel does.
	 */
	private class MakerNameHandler implements Terminal.OnewayHandler{
		final int id;
		final UserInfo info;
		MakerNameHandler(int itemId){
			id = itemId;
			info = ui;
		}
		public void handleOnewayReturn(int cmd, Object o){
			UserItems.Item item = new UserItems.Item((byte)5, id);
			item.makername = (String)o;
			synchronized(KWTManager.PAINT_LOCK){
				if(ui != info || ui.accs != id) return;
				accs.setItems(item, null, null);
				accs.repaint();
			}
		}
	}
}
