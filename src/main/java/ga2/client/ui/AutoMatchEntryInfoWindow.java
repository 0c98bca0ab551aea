/*
 * Shows a window that ignores the mouse and lists the live entry and battle counts for an
 * auto-match kind, using the layout from that kind's entryinfo KWT file. create keeps one shared
 * instance of the default automatch kind, and show displays it under a lounge panel on a new
 * thread. updateFrame polls the kind's _num command after a 5000-plus random delay, but only while
 * the info container is visible.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.stage.ui.LoungeStagePanel;

import raldelin.geom.KMath;
import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.util.ServerTime;

public class AutoMatchEntryInfoWindow extends  Window{
	KWTStruct srt;
	String entry;
	Container c_info;

	private TextFigure entrynum, battlenum;

	public AutoMatchEntryInfoWindow(){
		this("automatch");
	}
	
	public AutoMatchEntryInfoWindow(String _entry){
		entry = _entry;
		srt = (KWTStruct)LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/"+entry+"entryinfo.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		updateMatrix();
		
		c_info = (Container)findNamedComponent("c_info", this);
		entrynum = (TextFigure)findNamedFigure("entrynum", c_info);
		battlenum = (TextFigure)findNamedFigure("battlenum", c_info);
		
		startmethod = "show";
		opensid = 1031;
		setMouseAccessible(false);
		updateMatchNum();
	}

	private static AutoMatchEntryInfoWindow automatchentryinfowindow;
	static{
		automatchentryinfowindow = null;
	}
	
	/**
	 * Builds one shared instance on first use; later calls return that same instance.
	 */
	public static AutoMatchEntryInfoWindow create(){
		if(automatchentryinfowindow==null){
			automatchentryinfowindow = new AutoMatchEntryInfoWindow();
		}
		return automatchentryinfowindow;
	}
	
	/**
	 * Sets the position from the look-and-feel size width and a y of 90, then shows the window on
	 * the lounge top panel with the menu entry.
	 */
	public static void show(final AutoMatchEntryInfoWindow ameiw, final LoungeStagePanel lp){
		Thread t = new Thread(){
			public void run(){
				Vector2D v = LookAndFeel.getLAF().getSizeDimension();
				((AutoMatchEntryInfoWindow)ameiw).p.setPosition(v.x, 90);
				ameiw.updateMatrix();
				ameiw.show(lp.getTopPanel(), lp.menucnt.getEntry(), false);
			}
		};
		t.start();
	}
	
	public void updateFrame(){
		super.updateFrame();
		updateMatchNum();
	}
	
	private long matchnumupdatetime;
	private void updateMatchNum(){
		// Hidden info or missing figures skip polling without moving the schedule, so polling
		// resumes as soon as they are back.
		if(!c_info.isVisible())return;
		if(entrynum==null||battlenum==null)return;
		
		long time = ServerTime.getTime();
		if(time<matchnumupdatetime)return;
		Object o = null;
		try{ o = GetAmped2.getAmped2().command(entry+"_num", null); } catch(Exception ex){ ex.printStackTrace(); }
		updateMatchNum(o);
		matchnumupdatetime = time+5000+KMath.rndi(3000);
	}
	
	/**
	 * Ignores anything but an int array, such as the null left by a failed command.
	 */
	protected void updateMatchNum(Object o){
		if(o instanceof int[]){
			int[] num = (int[])o;
			entrynum.setText(""+num[0]);
			battlenum.setText(""+num[1]);
		}
	}
}
