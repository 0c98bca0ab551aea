/*
 * Menu bar that loads the "gothic" library font for both fonts.
 */
package raldelin.kwt.basic;

import raldelin.kwt.KWTManager;

public
class JBasicMenuBar extends BasicMenuBar{

	public
	JBasicMenuBar(){
		bfont = KWTManager.getLibrary().getFont("gothic");

		mfont = KWTManager.getLibrary().getFont("gothic");
	}


}
