/*
 * Loads the game-over layout and, once show() has run its "start" method and stored the clock
 * time, makes updateFrame send one matching event to the server after 3000 clock units have
 * passed. Zeroing showtime afterwards stops the event from being sent again.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.stage.StageConnector;
import ga2.stage.event.MatchingEvent;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.util.Clock;

public class ArcadeGameoverPanel extends Container 
{
	int showtime;
	StageConnector con;
	
	public ArcadeGameoverPanel(StageConnector c)  
	{
		con = c;
		
		KWTStruct str = LookAndFeel.getLAF().getKWTStruct("kwtdocs/arcade_gameover2.kwt");
		// If the layout cannot be found, the panel keeps its default struct and rectangle.
		if(str != null){
			setStruct(str);
			setRect(0,0, str.bnd.w, str.bnd.h);
			updateMatrix();
		}
	}
	
	protected void finishContainerData(){
		super.finishContainerData();
		
	}

	public void updateFrame(){
		// notify the server 3 seconds after the panel was shown
		if(showtime != 0 && Clock.time() > showtime + 3000){
			con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),0));
			showtime = 0;
		}
		super.updateFrame();
	}

	public void show(){
		performMethod("start");
		showtime = Clock.time();
	}

}
