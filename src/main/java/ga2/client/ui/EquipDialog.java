/*
 * Lets the player edit equipment and shortcuts on a copy of their user data, with an optional
 * countdown. The constructor clones the data and keeps snapshots of the original info and
 * shortcuts. finishContainerData builds the PlayerEquipPanel that show needs. Ok copies the
 * panel's edits into the copy, while cancel and time-up end the dialog without copying.
 * Afterwards, callers read getNewUserInfo, applyAvatorShortcuts and isTimeup, which compare the
 * copy against the snapshots.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserShortcuts;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.StageConnector;

import java.util.Arrays;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Place;
import raldelin.kwt.event.ActionEvent;

public class EquipDialog extends Container{
	PlayerEquipPanel equipCnt;
	Container ok;
	Container cancel;
	Container timer;
	StageConnector con;
	
	UserInfo originalInfo;
	UserShortcuts originalShortcuts;
	UserData ud;
	boolean timeup;
	boolean countdown;
	boolean disableautodec;
	public EquipDialog(StageConnector _con, UserData _ud, boolean _countdown,boolean _disableautodec){
		this(_con,_ud,_countdown,_disableautodec,"kwtdocs/dlg/equippanel2.kwt");
	}

	/**
	 * Works on a clone of the passed UserData, so the comparisons in getNewUserInfo and
	 * applyAvatorShortcuts are made against snapshots taken before any edits.
	 */
	public EquipDialog(StageConnector _con, UserData _ud, boolean _countdown,boolean _disableautodec,String name){
		countdown = _countdown;
		disableautodec = _disableautodec;
		ud = (UserData)_ud.clone();
		setOriginal(ud.info,ud.shortcuts);
		con = _con;
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct(name);
		setStruct(srt);
		bnd.set(srt.bnd);
	}

	protected void finishContainerData(){
		skipFrameTo(0.0f);
		super.updateFrame();
		// Unless disabled, the weapons the player has used are taken off the copy before editing
		// starts.
		if (!disableautodec){
			PlayerModel player = con.getPlayer();
			ud.decWeapon(player.rec.wpused);
		}
		equipCnt = new PlayerEquipPanel();
		equipCnt.setStageConnector(con);
		Place pos = (Place)findNamedComponent("equip_pos",this).getEntry().motion.getParam(0);
		equipCnt.setPosition(pos.x,pos.y);
		add(equipCnt);
		equipCnt.getEntry().setName("equip");
		ok = (Container)findNamedComponent("ok",this);
		ok.addActionListener(this);
		cancel = (Container)findNamedComponent("cancel",this);
		cancel.addActionListener(this);
		toTop(ok.getEntry());
		toTop(cancel.getEntry());
		timer = (Container)findNamedComponent("timer",this);
		if (!countdown){
			timer.setVisible(false);
		}
		addActionListener(this);
	}

	public void show(Container parent){
		equipCnt.setUserData(ud);
		timeup = false;
		AmpedDialog.showAmpedDialog(this,-10,-100,parent.getKWTManager());
	}

	public void closeDialog(boolean asCancel){
		if (asCancel){
			cancel.performMethodAndWait("blink");
		}
		Component p = getParent();																	
		// The dialog is closed only through an AmpedDialog parent; with any other parent this call
		// does nothing.
		if (p instanceof AmpedDialog){
			((AmpedDialog)p).end();
		}
	}

	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if (src == ok){
			Component p = getParent();																	
			if (p instanceof AmpedDialog){
				ud.info = (UserInfo)equipCnt.getEditingUserData().info.clone();
				ud.shortcuts = (UserShortcuts)equipCnt.getEditingUserData().shortcuts.clone();
				((AmpedDialog)p).end();
			}
		}else if (src == cancel){
			Component p = getParent();
			if (p instanceof  AmpedDialog){
				((AmpedDialog)p).end();
			}
		}else if (src == this){
			// A "timeup" command fired at the dialog itself closes it only when the countdown is
			// on. It blinks cancel, closes the parts popup and sets timeup so the caller can tell
			// a time-out from a normal close.
			if ("timeup".equals(e.getActionCommand())){
				if (countdown){
					timeup = true;
					cancel.performMethodAndWait("blink");
					equipCnt.parts.closePopup();
					Component p = getParent();
					if (p instanceof  AmpedDialog){
						((AmpedDialog)p).end();
					}
				}
			}
		}
	}

	/**
	 * Writes the avatar shortcuts and updates the user data only when the avatorsc array differs
	 * from the snapshot. Nothing is written if no panel exists or GetAmped2 is absent.
	 */
	public void applyAvatorShortcuts(){
		if (equipCnt != null){
			try{
				GetAmped2 amped = GetAmped2.getAmped2();
				if (amped != null){
					UserShortcuts us = (UserShortcuts)ud.shortcuts;
					if (!Arrays.equals(ud.shortcuts.avatorsc,originalShortcuts.avatorsc)){
						amped.command("write_mydata",new Object[]{us.avatorsc});
						amped.updateUserData(us.clone());
					}
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when nothing changed or the change fails checkValidUpdate. When restrict bit
	 * 0x80 is set, a nonzero skin is forced to 0 and the style is reapplied first, which changes
	 * ud.info in place. stylelv is recalculated from the experience of the style's group.
	 */
	public UserInfo getNewUserInfo(){
		if (equipCnt != null){
			GetAmped2 amped2 = GetAmped2.getAmped2();
			UserInfo ui = ud.info;
			if (amped2 != null){
				int r = amped2.getUserData().restrict;
				if ((r & 0x80) != 0 && ui.skin != 0){
					ui.skin = 0;
					ui.changeStyle(ui.style,ud.items);
				}
			}
			if (!ui.equals(originalInfo)){
				if (!ui.checkValidUpdate(originalInfo,ud)){
					return null;
				}
				StyleData sd = GameSetting.getSetting().getStyle(ui.style);
				ui.stylelv = sd.getLevel(ud.rec.getStyleExp(sd.group));
				return ui;
			}
		}
		return null;
	}

	public void setOriginal(UserInfo ui, UserShortcuts shortcuts){
		originalInfo = (UserInfo)ui.clone();
		originalShortcuts = (UserShortcuts)shortcuts.clone();
	}

	public UserItems getViewUserItems(){
		return ud.items;
	}
	public boolean isTimeup(){
		return timeup;
	}
}
