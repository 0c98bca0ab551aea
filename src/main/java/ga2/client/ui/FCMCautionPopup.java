/*
 * Shows a caution popup whose close button stays disabled until its checkbox is selected. No event
 * ends it through checkEnd, so it closes only through that button.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedPopupWindow;

import raldelin.kwt.Container;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;

public class
FCMCautionPopup extends AmpedPopupWindow
{
public boolean agreement;
Container close = (Container)findNamedComponent("close", this);
Container check = (Container)findNamedComponent("check", this);
///////
public FCMCautionPopup()
{
	super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/fcmcautionpopup.kwt"));
	close.addActionListener(this);
	check.addActionListener(this);
	close.setEnabled(false);
	opensid = 1034;
	closesid = 1005;
}
protected boolean checkEnd(Event e)
{
	return false;
}
public void
actionPerformed(ActionEvent e)
{
	Object src = e.getSource();
	// Unchecking disables close again, so the button tracks the checkbox state.
	if(src == check)
		close.setEnabled(((AmpedCheckbox2)check).isSelected());
	else if(src == close)
		end();
}
}
