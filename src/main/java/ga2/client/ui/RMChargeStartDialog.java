package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.net.RMChargeInfo;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;

public class RMChargeStartDialog extends Container {

	KWTStruct srt;

	Container ok;
	Container c_startmsg;

	public RMChargeInfo info;

	boolean coincheck;

	public RMChargeStartDialog(boolean check) {
		coincheck = check;
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/rmchargestart.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

		ok = (Container)findNamedComponent("ok", this);
		ok.addActionListener(this);

		c_startmsg = (Container)findNamedComponent("c_startmsg", this);

	}

	public void close() {
		((Window)getParent()).end();
	}

	/**
	 * The ok button is hidden before the request so it cannot be pressed twice. The dialog closes
	 * after the request. If the request fails, info stays null and the dialog is closed.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == ok) {
			ok.setVisible(false);
			GetAmped2 amped = GetAmped2.getAmped2();

			skipFrameTo(1.0f);
			c_startmsg.performMethod("show");

			try {
				info = (RMChargeInfo)amped.command("rmcharge_charge", new int[]{ coincheck ? 1 : 0 }, 300000);
				close();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				close();
			}
		}
	}

}
