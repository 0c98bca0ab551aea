/*
 * A popup window that flies in from the mouse position with a scale and wobble and collapses when
 * hidden. setMotion builds one motion whose frames 0 to 3 are used by "show" and frames 3 to 6 by
 * "hide". The static helpers load a dialog layout, localize the message, place the popup, call
 * show and then return the action name. The entry name is applied in start, so setEntryName must
 * be called before the popup starts.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.setting.GameSetting;

import java.util.Hashtable;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.Motion;
import raldelin.kwt.Place;
import raldelin.kwt.PopupWindow;

public class AmpedPopupWindow extends PopupWindow
{
	private String entryname;
	/**
	 * Every constructor sets the same defaults: entry name "popup" and closesid 1023.
	 */
	public AmpedPopupWindow() { super(); entryname = "popup"; closesid = 1023; }
	public AmpedPopupWindow(KWTStruct srt) { super(srt); entryname = "popup"; closesid = 1023; }
	public AmpedPopupWindow(ContainerData cd, Library lib) { super(cd, lib); entryname = "popup"; closesid = 1023; }
	public void start()
	{
		getEntry().setName(entryname);
		super.start();
	}
	public void setEntryName(String name) { entryname = name; }

	public void setMotion(Vector2D start, Vector2D end)
	{ setMotion(start, end, 1); }
	/**
	 * sx and sy make the popup start about 32 pixels across, with a floor of 0.1; a 320-wide popup
	 * starts at 0.1. spd grows for small popups: a smallest side of 200 gives 0.6+1.5*0.4=1.2, so
	 * show lasts 18 and the wobble angle becomes 0.4/1.2≈0.33. From a smallest side of 500 upward,
	 * spd stays at 1.
	 */
	public void setMotion(Vector2D start, Vector2D end, float rotscale)
	{
		float rot = rotscale*0.4f;
		float sx = Math.max(0.1f, 32f/bnd.w), sy = Math.max(0.1f, 32f/bnd.h);
		float spd = Math.max(1, 0.6f + ((300f/Math.min(bnd.w, bnd.h)))*0.4f);
		rot /= spd;
		Motion motion = new Motion();

		// Frames 0 to 3 move from start to end while growing to full size, tilting by +rot, then
		// -rot, then settling at 0.
		motion.setFrame(0);		motion.setParam(0, new Place(start.x, start.y, sx, sy, 0));
		motion.setFrame(1);		motion.setParam(0, new Place(end.x, end.y, 1, 1, rot));
		motion.setFrame(2);		motion.setParam(0, new Place(end.x, end.y, 1, 1, -rot));
		motion.setFrame(3);		motion.setParam(0, new Place(end.x, end.y, 1, 1, 0));
		motion.setPower(0.5f);
		// Frames 4 to 6 make up the hide: first a flatten to 1.2 by 0.2, then a narrow 0.1 by 0.6,
		// and finally zero height.
		motion.setFrame(4);		motion.setParam(0, new Place(end.x, end.y, 1.2f, 0.2f, 0));
		motion.setFrame(5);		motion.setParam(0, new Place(end.x, end.y, 0.1f, 0.6f, 0));
		motion.setFrame(6);		motion.setParam(0, new Place(end.x, end.y, 0.1f, 0, 0));
		addMotion(motion, this);
		KWTMethod km = new KWTMethod().play(0, 3, 15*spd, 1, true);
		java.util.Hashtable t = new java.util.Hashtable();
		t.put("show", km);
		// hide disables input before playing frames 3 to 6 over 25, then removes the popup;
		// setMethods replaces the whole method table with these two entries.
		km = new KWTMethod().setEnable(false).play(3, 6, 25, 1, true).disappear(true);
		t.put("hide", km);
		setMethods(t);
	}
	
	public static String confiemPopup(String s, KWTManager m)
	{
		String t = GameSetting.getSetting().getLocalText(s);
		AmpedPopupWindow p = new AmpedPopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/confirmpopup2.kwt"));
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		// The popup flies from the current mouse position to the middle of the screen.
		p.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)));
		p.setText("text", t);
		p.show(m);
		return p.getActionName();
	}

	public static String confiemPopupCountdown(String s, int time, KWTManager m)
	{ return confiemPopupCountdown(s, time, m, false); }
	public static String confiemPopupCountdown(String s, int time, KWTManager m, boolean nobutton)
	{ return confiemPopupCountdown(s, time, m, nobutton, false); }
	/**
	 * nobutton hides the yes and no buttons and shrinks the "back" figure to 360x130; onlyb is
	 * copied to onlybutton.
	 */
	public static String confiemPopupCountdown(String s, int time, KWTManager m, boolean nobutton, boolean onlyb)
	{
		String t = GameSetting.getSetting().getLocalText(s);
		AmpedPopupWindow p = new AmpedPopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/countdownconfirmpopup2.kwt"));
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		p.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)));
		p.setText("text", t);
		// Argument 0 passes the countdown time to the layout's script.
		p.setScriptArgument(0, time);
		if(nobutton){
			p.findComponent("no").setVisible(false);
			p.findComponent("yes").setVisible(false);
			p.findFigure("back").setRect(0,0,360,130);
		}
		Hashtable methods = p.getMethods();
		// This "show" entry is the one created by setMotion, so the lookup must come after
		// setMotion; "startcount" is added to it so the countdown starts with the animation.
		KWTMethod showMethod = (KWTMethod)methods.get("show");
		showMethod.performMethod("startcount");
		p.onlybutton = onlyb;
		p.show(m);
		return p.getActionName();
	}

	public static String confiemPopupCountdown(String s, int time, KWTManager m,int x, int y)
	{
		String t = GameSetting.getSetting().getLocalText(s);
		AmpedPopupWindow p = new AmpedPopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/countdownconfirmpopup2.kwt"));
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		p.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D(x, y));
		p.setText("text", t);
		p.setScriptArgument(0, time);
		// Bounds are set after setMotion, whose places target the requested position.
		p.bnd.x=x;
		p.bnd.y=y;
		Hashtable methods = p.getMethods();
		KWTMethod showMethod = (KWTMethod)methods.get("show");
		showMethod.performMethod("startcount");
		p.show(m);
		return p.getActionName();
	}

	public static String smallConfiemPopup(String s, Component c, int layout)
	{
		KWTManager m = c.getKWTManager();
		String t = GameSetting.getSetting().getLocalText(s);
		AmpedPopupWindow p = new AmpedPopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/smallpopup2.kwt"));
		// Anchored at the component centre; infoPopup uses 30% of the width and 40% of the height
		// instead.
		Vector2D cpos = c.getGlobalPosition(new Vector2D((int)(c.bnd.w*0.5f), (int)(c.bnd.h*0.5f)));
		// setLayout changes cpos in place, so the offset happens before the position is clipped to
		// the screen.
		setLayout(layout, cpos);
		p.clipPosition(cpos, LookAndFeel.getLAF().getSizeDimension());
		p.setMotion(m.getMousePosition(null, new Vector2D()), cpos);
		p.setText("text", t);
		p.show(m);
		return p.getActionName();
	}

	public static String infoPopup(String s, Component c, int layout)
	{
		KWTManager m = c.getKWTManager();
		String t = GameSetting.getSetting().getLocalText(s);
		AmpedPopupWindow p = new AmpedPopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/infopopup2.kwt"));
		Vector2D cpos = c.getGlobalPosition(new Vector2D((int)(c.bnd.w*0.3f), (int)(c.bnd.h*0.4f)));
		setLayout(layout, cpos);
		p.clipPosition(cpos, LookAndFeel.getLAF().getSizeDimension());
		p.setMotion(m.getMousePosition(null, new Vector2D()), cpos);
		p.setText("text", t);
		p.show(m);
		return p.getActionName();
	}

	public static void smallInfoPopup(String s, Component c, int layout)
	{
		KWTManager m = c.getKWTManager();
		String t = GameSetting.getSetting().getLocalText(s);
		// A plain PopupWindow with no fly-in motion. It is placed directly at the clipped position
		// and runs its layout's own "show" method, and nothing is returned.
		PopupWindow p = new PopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/smallinfo2.kwt"));
		Vector2D cpos = c.getGlobalPosition(new Vector2D(c.bnd.w*0.5f, c.bnd.h*0.5f));
		setLayout(layout, cpos);
		p.clipPosition(cpos, LookAndFeel.getLAF().getSizeDimension());
		p.p.setPosition((int)cpos.x, (int)cpos.y);
		p.playSound(1007);
		p.startmethod = "show";
		p.setText("text", t);
		p.show(m);
	}

	// shifts the popup position away from the component depending on the layout
	private static void setLayout(int layout, Vector2D cpos){
		// Layout 0 moves the point 50 in y to a lower value, 2 moves it 50 higher in y, 3 moves it
		// 50 in x; layout 1 and any other value leave it unchanged.
		switch(layout){
			case 0:
				cpos.add(0, -50);
				break;

			case 2:
				cpos.add(0, 50);
				break;

			case 3:
				cpos.add(50, 0);
				break;

			default:
				break;
		}
	}

	/**
	 * The popup is shown first, and a switch to full screen is then requested only if a GetAmped2
	 * instance exists.
	 */
	public static void fullscreenInfoPopup(String s, Component c, int layout)
	{
		smallInfoPopup(s, c, layout);
		if(GetAmped2.getAmped2() != null)
		{
			GetAmped2.getAmped2().invokeChangeFullScreen(true);
		}
	}
}
