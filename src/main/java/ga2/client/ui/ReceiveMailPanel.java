/*
 * Window that shows the receive-mail layout; close ends the window.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;

import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;

public class ReceiveMailPanel extends Window {
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/receivemail.kwt");

	public ReceiveMailPanel(){
		setStruct(srt);
		bnd.set(srt.bnd); updateMatrix();
	}

	void close(){ end(); }
}
