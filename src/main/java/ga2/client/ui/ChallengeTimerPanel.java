/*
 * Shows a time counter: the first setTime call reveals the panel, and each call advances the timer
 * animation and prints the value as three digits.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;

public class ChallengeTimerPanel extends Container{
	private KWTStruct timerStr;
	private Container timer;
	private TextFigure time = new TextFigure();//  "時間"
	private TextFigure l_timer= new TextFigure();
	
	boolean showTimer = false;

	public ChallengeTimerPanel(){
		timerStr = LookAndFeel.getLAF().getKWTStruct("kwtdocs/challenge_timer2.kwt");
		setStruct(timerStr);
		bnd.set(timerStr.bnd);
		timer = (Container)findNamedComponent("c_timer", this);
		time = (TextFigure)findNamedFigure("time", timer);
		l_timer = (TextFigure)findNamedFigure("l_timer", timer);
		l_timer.reduceStrWidth();
	}

	public void setTime(int t){
		if (!showTimer) {
			showTimer = true;
			performMethod("show");
		}
		
		// The animation frame is taken from the remainder of t divided by 60: for t=75 it plays
		// frames 45 to 46.
		timer.play(60 - t % 60, 60 - t % 60 + 1, 20, 1);
		
		t = Math.min(t, 999);
	    StringBuffer sb = new StringBuffer(3).append(t);
		// Pads to three digits after capping at 999: 7 becomes "007" and 1234 becomes "999".
		sb.insert(0, (sb.length() == 1) ? "00" : ((sb.length() == 2) ? "0" : ""));
		time.setText(sb.toString());
	}
}
