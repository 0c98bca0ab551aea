/*
 * Builds a dialog from a KWT layout that lets the player step through eight NPC characters,
 * preview the selected one and start a tutorial with it. setPlayer copies the chosen NPC's info
 * into a new UserInfo, shows its name and its style and weapon icons, and stores it in
 * GetAmped2.testuserdata.info. The static npcid carries the last choice over to later dialogs. The
 * tutorial button closes the shutter, adds the weapon to the test items through setWeapon, then
 * connects an event picked from the navigation settings.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.StyleData;
import ga2.data.UserInfo;
import ga2.data.UserItems.Item;
import ga2.data.WeaponData;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;

import java.util.ArrayList;
import java.util.List;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;

public class OnePlayDialog extends Container{

	/**
	 * Static, so a newly built dialog opens on whichever NPC was shown last.
	 */
	static int npcid;

	CharaPreviewPanel	preview;
	TextFigure			charaname;
	Container			prevchara;
	Container			nextchara;
	ItemIconBoard2		icons;
	Container			tutorial;
	Container			close;

	int idx;

	OnePlayDialog(){
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/oneplay2.kwt");
		this.setStruct(srt);
		bnd.set(srt.bnd);

		preview		= (CharaPreviewPanel)findNamedComponent("preview", this);

		charaname	= (TextFigure)		 findNamedFigure("charaname",		this);
		(prevchara	= (Container)findNamedComponent("prevchara", this)).addActionListener(this);
		(nextchara	= (Container)findNamedComponent("nextchara", this)).addActionListener(this);
		icons		= (ItemIconBoard2)	 findNamedComponent("icons",		this);

		(tutorial	= (Container)findNamedComponent("tutorial", this)).addActionListener(this);
		(close		= (Container)findNamedComponent("close",	this)).addActionListener(this);

		// Must follow the lookups above, because setPlayer writes into preview, charaname and
		// icons.
		setPlayer(npcid);

		icons.setBalloonHelp(true);
		icons.showNumber(false);
	}

	void setPlayer(int npc){
		GameSetting set = GameSetting.getSetting();
		UserInfo ui = new UserInfo();
		ui.set(set.getNPCInfo(npc));
		ui.voice = set.getNPCInfo(npc).npcvoice;
		preview.setUserInfo(ui);
		charaname.setText(ui.name);
		StyleData sd = set.getStyle(ui.style);
		List list = new ArrayList();
		list.add(new Item((byte)0, ui.style));
		// A weapon value of 0 falls back to the style's defweapon; kind 7 is the weapon icon, kind
		// 0 the style icon.
		list.add(new Item((byte)7, ui.weapon == 0 ? sd.defweapon : ui.weapon));
		icons.setItems((Item[])list.toArray(new Item[list.size()]));
		// Writes the static field, so the selection outlives this instance.
		this.npcid = npc;

		// setWeapon reads this info back, so a setPlayer call has to come before it.
		GetAmped2.testuserdata.info = ui;
	}

	void setWeapon(){
		GameSetting set = GameSetting.getSetting();
		UserInfo ui = GetAmped2.testuserdata.info;
		StyleData sd = set.getStyle(ui.style);
		int weapon	= ui.weapon == 0 ? sd.defweapon : ui.weapon;
		WeaponData weaponData = set.getWeapon(weapon);
		if(weaponData != null){
			Item item = new Item((byte)7, weapon);
			// The stock count comes from the weapon's maxstock; any exception from addItem is
			// swallowed and the tutorial still starts.
			item.num =(short)weaponData.maxstock;
			try{
				GetAmped2.testuserdata.items.addItem(item);
			}catch(Exception exception){}
		}
	}

	void close(){
		((Window)this.getParent()).end();
	}

	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src == close){
			this.playSound(1005);
			this.close();
		} else
		if(src == this.nextchara){
			this.playSound(210);
			synchronized(KWTManager.PAINT_LOCK){
				// Wraps modulo 8, so 7 goes to 0; PAINT_LOCK keeps a repaint from seeing the
				// preview half updated.
				setPlayer((npcid + 1) % 8);
			}
		} else
		if(src == this.prevchara){
			this.playSound(210);
			synchronized(KWTManager.PAINT_LOCK){
				// Wraps the other way, so 0 goes to 7.
				setPlayer((npcid == 0) ? 7 : npcid - 1);
			}
		} else
		if(src == this.tutorial){
			this.playSound(1004);
			try{
				// Blocks the event thread for 500 ms before the shutter closes.
				Thread.sleep(500);
			}catch(Exception exception){}
			ShutterManager.getManager().prepare();
			ShutterManager.getManager().closeAndWait();
			try{
				setWeapon();
				GameSetting set = GameSetting.getSetting();
				// Event id: navigation with shortnavi gives 122, navigation alone gives 26, no
				// navigation gives 3.
				GetAmped2.getAmped2().connectEvent(set.navigation ? (set.shortnavi ? 122 : 26) : 3);
			}catch(Exception exception1){
				exception1.printStackTrace();
			}
		}
	}

}
