/*
 * A popup dialog with two counters: one sets how many duel classes below the player's own class to
 * accept, the other sets a bet level. It shows the resulting class range and the maximum bet for
 * that level. showDuelEntryOption seeds both counters from the static values, fills the labels and
 * opens the window. After that, counter clicks arrive in actionPerformed and counter updates are
 * handled in updateFrame, and both refresh the labels. Pressing the entry control writes the
 * counter values back to the statics, so the next dialog starts from them.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.UserDuelData;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.NumberCounter;
import ga2.setting.GameSetting;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;

public class DuelEntryOptionPanel extends AmpedPopupWindow{

	private UserDuelData udd;
	/**
	 * Last confirmed counter values, kept static so they outlive this dialog instance and seed the
	 * next one.
	 */
	public static int duelrange= 0;
    public static int betrange = 0;
    NumberCounter duelclass;
	NumberCounter bet;
	private TextFigure area;
	private TextFigure price;
	private Container entry;
	
	/**
	 * Reads duelclass and bet right after construction, so the layout lookups in
	 * finishContainerData must already have created the counters.
	 */
	public static void showDuelEntryOption(UserDuelData udata, KWTManager m){
		DuelEntryOptionPanel deop = new DuelEntryOptionPanel(udata);
		deop.duelclass.setValue(duelrange);
		deop.bet.setValue(betrange);
		// Upper bound is the user's class minus the class counter, and the lower bound also
		// subtracts the bet counter; cls=12, class 2, bet 3 gives getRange(10, 7).
		deop.area.setText(deop.getRange(deop.udd.cls-deop.duelclass.val, deop.udd.cls-deop.duelclass.val-deop.bet.val));
		deop.price.setText(""+deop.getMaxBet());
		Vector2D mouse= m.getCursorPos(new Vector2D());
		Vector2D dim= LookAndFeel.getLAF().getSizeDimension();
		// Moves the window from the cursor position toward the centre of the screen size, after
		// passing that point through clipPosition.
		deop.setMotion(mouse, deop.clipPosition(new Vector2D((int)(dim.x*0.5f), (int)(dim.y*0.5f)), dim));
		deop.show(m);
	}
	
	public DuelEntryOptionPanel(UserDuelData udata) {
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/dueloption2.kwt"));
		udd = udata;
	}

	/**
	 * Counters are created only when their named container exists in the layout; both start at 0
	 * with a maximum of 10, and this panel listens to their buttons.
	 */
	protected void finishContainerData() {
		Container c = (Container)findNamedComponent("class", this);
		if(c != null){
			duelclass = new NumberCounter();
			duelclass.setContainer(c, 0);
			duelclass.inc.addActionListener(this);
			duelclass.dec.addActionListener(this);
			duelclass.setValue(0);
			duelclass.setMaxNum(10);
		}
		c = (Container)findNamedComponent("bet", this);
		if(c != null){
			bet = new NumberCounter();
			bet.setContainer(c, 0);
			bet.inc.addActionListener(this);
			bet.dec.addActionListener(this);
			bet.setValue(0);
			bet.setMaxNum(10);
		}
		
		area=(TextFigure)findNamedFigure("area", this);
		price=(TextFigure)findNamedFigure("gmprice", this);
		// The entry container is used without a null check, so the layout must define it.
		entry=(Container)findNamedComponent("entry", this);
		entry.addActionListener(this);
	}

    public void updateFrame(){
		if(duelclass != null && duelclass.getUpdated()){
			area.setText(getRange(udd.cls-duelclass.val, udd.cls-duelclass.val-bet.val));
		}
		// A bet change affects both the lower class bound and the maximum bet, so both labels are
		// refreshed.
		if(bet != null && bet.getUpdated()){
			area.setText(getRange(udd.cls-duelclass.val, udd.cls-duelclass.val-bet.val));
			price.setText(""+getMaxBet());
		}
    	super.updateFrame();
    }

    public void actionPerformed(ActionEvent e) {
    	Object o = e.getSource();
        if(o == entry){
            duelrange=duelclass.val;
            betrange=bet.val;
        }else{
        	// Counter button events are consumed here; only the entry event is left to propagate.
        	e.consume();
        	if(o == duelclass.inc){
    	    	duelclass.setValue(duelclass.val+1);
    	    	area.setText(getRange(udd.cls-duelclass.val, udd.cls-duelclass.val-bet.val));
    	    }else if(o == duelclass.dec){
    	    	duelclass.setValue(duelclass.val-1);
    	    	area.setText(getRange(udd.cls-duelclass.val, udd.cls-duelclass.val-bet.val));
    	    }else if(o == bet.inc){
    	    	bet.setValue(bet.val+1);
    	    	area.setText(getRange(udd.cls-duelclass.val, udd.cls-duelclass.val-bet.val));
    	    	price.setText(""+getMaxBet());
    	    }else if(o == bet.dec){
    	    	bet.setValue(bet.val-1);
    	    	area.setText(getRange(udd.cls-duelclass.val, udd.cls-duelclass.val-bet.val));
    	    	price.setText(""+getMaxBet());
    	    }
        }
    }
    
    /**
     * Bet levels 0 and 1 give 300, level 2 gives 1000, and any other value, such as 5, gives 3000.
     */
    public int getMaxBet(){
        switch(bet.val){
        case 0: case 1: return 300;
        case 2: return 1000;
        default: return 3000;
        }
    }
    
    public String getRange(int o, int n){
        GameSetting set= GameSetting.getSetting();
        // Bounds are clamped to class 0, so cls=1 with class counter 3 queries class 0 rather than
        // -2.
        if(n < 0){n=0;}
        if(o < 0){o=0;}
        String ret= set.rank.getDuelClass(o).name+"\uff5e"+set.rank.getDuelClass(n).name;
        return ret;
    }
}
