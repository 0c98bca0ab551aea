/*
 * Loads the warning layout, plays its start animation with a sound, and records when that began so
 * updateFrame can clear it after 3000 clock units.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.stage.StageConnector;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.util.Clock;

public class GuardianWarningPanel extends Container{
	public static final int NORMAL_WARNING = 0;
	public static final int RARE_WARNING   = 1;
	
	int showtime;
	StageConnector con;
	
	public GuardianWarningPanel(StageConnector c,int type){
		con=c;
		KWTStruct str=null;
		
		// Both warning types use the same layout; any other type leaves the panel without a struct
		// or bounds.
		switch(type){
			case NORMAL_WARNING:
				str=LookAndFeel.getLAF().getKWTStruct("kwtdocs/warning.kwt");
				break;
			case RARE_WARNING:
				str=LookAndFeel.getLAF().getKWTStruct("kwtdocs/warning.kwt");
				break;
		}
		
		if(str!=null){
			setStruct(str);
			bnd.set(str.bnd);
			updateMatrix();
		}
	}
	
	protected void finishContainerData(){
		super.finishContainerData();
	}
	
	public void updateFrame(){
		// A showtime of 0 means no warning is running.
		if(showtime!=0 && Clock.time()>showtime+3000)
			showtime=0;
		super.updateFrame();
	}
	
	public void show(){
		performMethod("start");
		showtime = Clock.time();
		playSound(1040);
	}
}
