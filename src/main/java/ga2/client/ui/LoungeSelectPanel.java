/*
 * Modal lobby chooser with two buttons. Each button stores an end method name, a result code and a
 * shutter animation type, then ends the window. end posts a timer event that closes the screen
 * shutter with the stored type one delay later.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.laf.amped2.ShutterManager;

import raldelin.kwt.Button;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.TimerEvent;

/**
 * 各種ロビー選択画面
 */
public class LoungeSelectPanel extends Window {
	
	private final KWTStruct srt;
	private final Button btn_gat, btn_mf;
	private int result;
	/**
	 * Shutter type sent with the close event; it stays -1 if end runs before any button has been
	 * pressed.
	 */
	private int shutter = -1;
	
	public LoungeSelectPanel() {
		setModal(true);
		startmethod = "start";
		
		srt = (KWTStruct)LookAndFeel.getLAF().getKWTStruct("kwtdocs/lobbyselect.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		
		btn_gat = (Button)findNamedComponent("btn_gat", this);
        btn_gat.addActionListener(this);
		btn_mf = (Button)findNamedComponent("btn_mf", this);
        btn_mf.addActionListener(this);
	}

    public void setResult(String endmethod, int result, int anime) {
        this.endmethod = endmethod;
    	this.result = result;
    	// The animation value becomes the shutter type used when the window ends.
    	shutter = anime;
    }
    
    public int getResult() { return result; }
     
    public void end() {
        super.end();
    	
    		// The shutter closes after a delay of 1000 through the event queue instead of at once.
    		KWTManager.getEventQueue().postEvent(
    				new CloseShutterEvent(1000, shutter));
    }

	private static class CloseShutterEvent extends TimerEvent {
		public CloseShutterEvent(int delay, int type) {
			super(delay, Integer.valueOf(type));
		}
		public int getType() { return ((Number)getArgument()).intValue(); }
	
		public void timerInvoked(TimerEvent e) {
			// Holding the paint lock stops drawing from running between preparing and closing the
			// shutter.
			synchronized(KWTManager.PAINT_LOCK) {
			ShutterManager.getManager().prepare(getType());
			ShutterManager.getManager().close();
			}
		}
	}
    
    public void actionPerformed(ActionEvent e) {
    	Object src = e.getSource();
    	if (src == btn_gat) {
        	// The gat button gives result 6 with shutter -3, and the mf button gives result 8 with
        	// shutter -4.
        	setResult("end_gat", 6, -3);
        	end();
    	}else if (src == btn_mf) {
    		setResult("end_mf", 8, -4);
    		end();
    	}
    }
}
