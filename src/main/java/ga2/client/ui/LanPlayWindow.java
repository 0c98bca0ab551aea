package ga2.client.ui;

import raldelin.kwt.Window;

/**
 * LAN play entry from the title screen.
 */
public class LanPlayWindow extends Window {

	public LanPlayWindow(){
		throw new UnsupportedOperationException("not written yet");
	}
}
