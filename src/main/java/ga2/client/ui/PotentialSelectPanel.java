/*
 * Lets the user pick an accessory and choose an action on its potential skill. setData runs the
 * inherited setup, shows the current accessory and refreshes the buttons. updateButton picks which
 * of open, pwup and close are shown or enabled, from whether the accessory has a potential skill.
 * actionPerformed disables the parent and stores an event code: 0 for open or pwup, 1 for close
 * and 2 for cancel. An accessory chosen from accs replaces the current one and refreshes the
 * description and buttons.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.ItemDescription;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;

public class PotentialSelectPanel extends MixSelectPanel {

	/**
	 * The layout is loaded as a field initializer, which runs before the constructor body uses
	 * srt.
	 */
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/mixpotential.kwt");
    Container open, pwup, close;
    protected ItemDescription desc;

    public PotentialSelectPanel() {
	    setStruct(srt);
	    bnd.set(srt.bnd);
	    
	    open = (Container)findNamedComponent("open",this);
	    open.addActionListener(this);

	    pwup = (Container)findNamedComponent("pwup",this);
	    pwup.addActionListener(this);

	    close = (Container)findNamedComponent("close",this);
	    close.addActionListener(this);

	    cancel = (Container)findNamedComponent("cancel",this);
	    cancel.addActionListener(this);

	    accs = (EquipButton)findNamedComponent("accs",this);
	    accs.addActionListener(this);

	    desc = new ItemDescription();
	    desc.setRect(10, 100, bnd.w-20, bnd.h-155);
	    add(desc);

		// All three start enabled; updateButton later narrows this once an accessory is known.
		open.setEnabled(true);
		pwup.setEnabled(true);
		close.setEnabled(true);
    }
    
    public void setData(UserInfo i_, UserItems is_, int[] id_) {
    	super.setData(i_,is_,id_);
	    desc.setItem(ai);
    	updateButton();
	}
	
    void setSelectList(int[] id) {
	    // An id of 0 falls back to the equipped accessory in info.accs; when that is also 0, ai is
	    // null.
	    ai = id[0] == 0 ? (info.accs == 0 ? null : items.getItem(5,info.accs)) :items.getItem(5,id[0]);
		changeAccessory(ai);
    }
    
	/**
	 * No stock, material or enable updates are done for this panel.
	 */
	void updateStockButton() {
	}
	
    void setMaterials() {
    }
	
	void changeEnabled() {
	}
	
    void updateButton() {
		GameSetting gs = GameSetting.getSetting();
		
		// With no accessory only open is shown, disabled, and close is disabled too.
		if(ai == null) {
	    	open.setVisible(true);
	    	open.setEnabled(false);
	    	pwup.setVisible(false);
	    	close.setEnabled(false);
	    } else if(ai.getPotentialSkill() == 0) {
	    	open.setVisible(true);
	    	open.setEnabled(true);
	    	UserItems.Item item = items.getItem(15,86);
	    	// The help text shows the name of event item 86 and how many of item 86 in category 15
	    	// are held, or 0 when there are none.
	    	open.setHelpValue(gs.getLocalText("$mixmachine.label.potential.help.support_item",gs.getEventItem(86).getName(),Short.valueOf(item != null ? item.num : 0)));
	    	pwup.setVisible(false);
	    	close.setEnabled(false);
	    	item = items.getItem(15,90);
	    	close.setHelpValue(gs.getLocalText("$mixmachine.label.potential.help.support_item",gs.getEventItem(90).getName(),Short.valueOf(item != null ? item.num : 0)));	    	
	    } else {
	    	open.setVisible(false);
	    	pwup.setVisible(true);
	    	// pwup stays visible but is disabled once the potential skill power equals 20.
	    	pwup.setEnabled(ai.getPotentialSkillPow() != 20);	    	
	    	UserItems.Item item = items.getItem(15,88);
	    	pwup.setHelpValue(gs.getLocalText("$mixmachine.label.potential.help.support_item",gs.getEventItem(88).getName(),Short.valueOf(item != null ? item.num : 0)));
	    	close.setEnabled(true);
	    	item = items.getItem(15,90);
	    	close.setHelpValue(gs.getLocalText("$mixmachine.label.potential.help.support_item",gs.getEventItem(90).getName(),Short.valueOf(item != null ? item.num : 0)));	    	
	    }
    }

	public void actionPerformed(ActionEvent e_) {
	    Object src = e_.getSource();
	    String cmd = e_.getActionCommand();
	    // open, pwup and close take the same steps and differ only in the button that blinks and
	    // the event code; open and pwup both store 0.
	    if(src == open) {
	    	open.setEnabled(true);
	    	pwup.setEnabled(true);
	    	close.setEnabled(true);
			getParent().setEnabled(false);
			playSound(1005);
			open.performMethod("blink");
			event = 0;
	    } else if(src == pwup) {
	    	open.setEnabled(true);
	    	pwup.setEnabled(true);
	    	close.setEnabled(true);
			getParent().setEnabled(false);
			playSound(1005);
			pwup.performMethod("blink");
			event = 0;
	    } else if(src == close) {
	    	open.setEnabled(true);
	    	pwup.setEnabled(true);
	    	close.setEnabled(true);
			getParent().setEnabled(false);
			playSound(1005);
			close.performMethod("blink");
			event = 1;
	    } else if(src == cancel) {
			getParent().setEnabled(false);
			playSound(1005);
			event = 2;
	    } else if(src == accs && cmd.equals("select")) {
	    	changeAccessory((UserItems.Item)e_.getArgument());
	    	desc.setItem(ai);
	    	updateButton();
	    }
	}
}
