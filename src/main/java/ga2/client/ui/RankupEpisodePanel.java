/*
 * Shows a rank-up episode message built from the rank number given to the constructor, and tracks
 * how long it has been open. isShow limits display to the "kr" language setting. Each updateFrame
 * refreshes the elapsed time from the clock reading stored at construction.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.event.ActionEvent;

public class RankupEpisodePanel extends Container {
	int begintime,timer;
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/rankupep.kwt");
	Container close,logo;

	public static boolean isShow() {
		return GameSetting.getSetting().isLanguage("kr");
	}
	
	public RankupEpisodePanel(int _eprank){
		setStruct(srt);
		bnd.set(srt.bnd);
		logo = (Container)findNamedComponent("logo",this);
		close = (Container)findNamedComponent("close", this);
		close.addActionListener(this);
		
		RichTextFigure t  = (RichTextFigure)findNamedFigure("desc0",this);
		t.setText(String.format(GameSetting.getSetting().getLocalText("$eprank.label.rankup"),_eprank));
		
		begintime = getClock().getTime();
	}
	/**
	 * Returns the value from the last updateFrame, which is 0 before the first frame.
	 */
	public int getPassTime(){ return timer; }
	private boolean played ;
	public void updateFrame(){
		// The played flag ensures the sound plays once, on the first frame only.
		if(!played){ played=true; playSound(1108); }
		// Elapsed clock time since the constructor stored begintime.
		timer = getClock().getTime()-begintime;
		super.updateFrame();
	}

	public void actionPerformed(ActionEvent e){
		if(e.getSource()==close){if(getParent() instanceof AmpedDialog)	((AmpedDialog)getParent()).end();}
	}
}
