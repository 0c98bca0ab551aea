/*
 * Popup for changing the player's name, optionally showing the price of the change. The ok button
 * checks the new text and, when it passes, sends the "mergename" command, then sets isChange by
 * comparing the name in the returned user data with the request, and ends the popup.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ChatFilter;
import ga2.laf.amped2.AmpedPopupWindow;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;

public class ChangeNamePopup extends AmpedPopupWindow{
	Container ok;
	TextInput input;
	String nowname;
	public boolean isChange;
	Container price;
	public ChangeNamePopup(String name){
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/changenamepopup.kwt"));
		ok = (Container)findNamedComponent("ok",this);
		ok.addActionListener(this);
		input = (TextInput)findNamedComponent("input",this);
		input.addTextListener(this);
		// Input is limited to 10 characters; actionPerformed checks the same limit again.
		input.setMaxLen(10);
		nowname = name;
		input.setText(nowname);
		price = (Container)findNamedComponent("price",this);
		price.setVisible(false);
	}
	/* 値段を表示させる */
	public void modeBuy(int moneytype, int _price) {
		findNamedFigure("info", this).setVisible(false);
		price.setVisible(true);
		price.skipFrameTo(moneytype);

		switch (moneytype) {
		case 0:
			((TextFigure)(findNamedFigure("gmprice", this))).setText(String.valueOf(_price));
			break;
		case 1:
			((TextFigure)(findNamedFigure("rmprice", this))).setText(String.valueOf(_price));
			break;
		case 2:
			((TextFigure)(findNamedFigure("spprice", this))).setText(String.valueOf(_price));
			break;
		}
	}

	/**
	 * Returns false for every event; this class ends the popup itself only through the end() call
	 * in actionPerformed.
	 */
	protected boolean checkEnd(Event e){
		return false;
	}

	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src==ok){
			String newName = input.getText();
			// An unchanged name returns without a message and the popup stays open.
			if(nowname.equals(newName)) { return; }
			if(newName.length()==0) { 
				AmpedPopupWindow.smallInfoPopup("$charamake.error.noname",ok,1);				
				return;
			}
			if(newName.length() > 10)  {
				AmpedPopupWindow.smallInfoPopup("$charamake.error.shortname",ok,1);				
				return;
			}
			if(ChatFilter.isDirtyWordsMessage(newName)){
				AmpedPopupWindow.smallInfoPopup("$shop.err.dirtyword", ok, 1);
				return;
			}
			// If the command throws, the error is only printed, and isChange is then computed from
			// whatever user data is held.
			try{
				GetAmped2.getAmped2().updateUserData(GetAmped2.getAmped2().command("mergename",new Object[]{input.getText()}));		
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// True only when the stored name now matches the requested one.
			isChange = newName.equals(GetAmped2.getAmped2().getUserData().info.name);
			end();
		}
	}
}
