/*
 * A menu button whose look follows keyframe states. The constructor maps each state constant to a
 * keyframe jump and adds a looping "blink" method. paint draws a background texture, chosen by the
 * color type, and then a centred icon that grows and drops when pressed. Color type, icon name and
 * icon rectangle are read and written through the param id system, and each write repaints. A
 * mouse release inside the bounds posts the action command.
 */
package ga2.laf.amped2;

import java.util.Hashtable;

import raldelin.geom.KMath;
import raldelin.gfx.img.Texture;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KeyFrameEventContainer;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.event.MouseEvent;

public class AmpedMenuButton2 extends KeyFrameEventContainer
{
	/**
	 * Texture names indexed by buttontype; setParam caps the index at the last entry, so any
	 * larger color type selects that entry.
	 */
	static final String[] btable = {
		"btn_s",
		"btn_exit_b2",
		"btn_s_charge",
		"btn_setting",
		"",
	};
	public static final int FRAME_DEFAULT		= 0;
	public static final int FRAME_DISABLED		= 1;
	public static final int FRAME_MOUSEIN		= 2;
	public static final int FRAME_BUTTON_DOWN	= 3;

	public static final int PARAM_COLORTYPE		= 50;
	public static final int PARAM_ICON			= 51;
	public static final int PARAM_ICONRECT		= 52;
	static final ParamDesc colortypedesc
			= new ParamDesc("COLORTYPE", PARAM_COLORTYPE, 4, true, true);
	static final ParamDesc icondesc
			= new ParamDesc("ICON", PARAM_ICON, 2, true, true);
	/**
	 * Four editable integers, X, Y, W and H, each limited to the range -200 to 200 by the paired
	 * min/max values.
	 */
	protected  static ParamDesc iconrect = new ParamDesc("ICON RECT", PARAM_ICONRECT, 22, true, true,
		new Object[] {
			new String[] {"X", "Y", "W", "H",},
			new int[] {-200, 200, -200, 200, -200, 200, -200, 200},
		});

	private String actioncmd;
	
	int buttontype;
	Texture image;
	ImageFigure icon;
	/**
	 * x and y offset the icon from its centred position; w and h are added to the scaled icon
	 * size, so zero keeps the texture's own size.
	 */
	int x, y, w, h;
	
	public AmpedMenuButton2()
	{
		super();
		
		setMethod(FRAME_DEFAULT		, new KWTMethod().skipTo(0));
		setMethod(FRAME_MOUSEIN		, new KWTMethod().skipTo(1));
		setMethod(FRAME_DISABLED	, new KWTMethod().skipTo(0));
		// Frame 5 has no named constant and jumps to keyframe 2.
		setMethod(5					, new KWTMethod().skipTo(2));
		setMethod(FRAME_BUTTON_DOWN	, new KWTMethod().skipTo(3));

		// "blink" plays keyframes 2 to 3 in a loop, then returns to keyframe 0.
		KWTMethod blink = new KWTMethod().play(2, 3, 8, 3, true).skipTo(0);
		Hashtable t = new Hashtable();
		t.put("blink", blink);
		setMethods(t);

		image = KWTManager.getLibrary().getImage("btn_s");

		icon = new ImageFigure();
		
		setCursor(KWTManager.getLibrary().getCursor("finger"));
	}

	public void paint(KWTGraphics g)
	{
		// Negative frames are treated as 0. down is 1 only in the button-down frame 3, which moves
		// the icon one pixel lower.
		float f = Math.max(0, getFrame());
		float down = (f == 3) ? 1 : 0;
		int cidx = (int)(f*3);
		
		g.kglSetEnable(3042, true);
		g.kglSetBlend(1);

		// A disabled button clears the 0xaa bits of the low byte of the icon color before drawing.
		int color = (icon != null) ? icon.getColor().getInt() : 0xffffffff;
		if(!enabled)
			color &= ~0xaa;
		g.setColor(new KWTColor(color));
		if(image != null) {
			image.draw(0, 0, bnd.w, bnd.h, g);
		}
		Texture t = icon.getTexture();
		if(t != null) {
			// Scale is 1 up to frame 1.33 and 1.15 above it. For frame 2, cidx is 6 and
			// 1+4*0.15=1.6 clamps to 1.15; cidx 4 already gives 1.3, so only 1 or 1.15 occur.
			float sc = (cidx <= 3) ? 1 : KMath.clamp(1 + (cidx-2)*0.15f, 1, 1.15f);
			int iw = t.getRectWidth(), ih = t.getRectHeight();
			// Centring example: bnd.w 100, icon 40 wide, scale 1.15 gives (100-46)*0.5 = 27, plus
			// x.
			t.draw(x + (bnd.w-(iw*sc))*0.5f, (bnd.h - (ih*sc))*0.5f + down + y, (iw*sc)+w, (ih*sc)+h, g);
		}
		
		g.kglSetEnable(3042, false);
		super.paint(g);
	}
	public int getParamDescList(ParamDesc[] buf)
	{
		// Appends three entries after the superclass entries, so buf must have room for them.
		int c = super.getParamDescList(buf);
		buf[c++] = this.colortypedesc;
		buf[c++] = this.icondesc;
		buf[c++] = this.iconrect;
		return c;
	}
	public Object getParam(int id)
	{
		switch(id)
		{
		default:
			return super.getParam(id);
		case PARAM_COLORTYPE:
			return new int[]{ buttontype };
		case PARAM_ICON:
			return icon.getImageName();
		case PARAM_ICONRECT:
			return new int[]{ x, y, w, h };
		}
	}
	public void setParam(int id, Object o)
	{
		switch(id)
		{
		default:
			super.setParam(id, o);
			break;
		case PARAM_COLORTYPE:
			// The texture is reloaded at once so the next paint shows the new color type.
			buttontype = Math.min(((int[])o)[0], btable.length-1);
			image = KWTManager.getLibrary().getImage(btable[buttontype]);
			break;
		case PARAM_ICON:
			icon.setImageName((String)o);
			break;
		case PARAM_ICONRECT:
			setIconBounds((int[])o);
			break;
		}
		repaint();
	}
	
	public void setIconBounds(int[] values)
	{
		x = values[0];
		y = values[1];
		w = values[2];
		h = values[3];
	}
	public void setIconColor(int rgba)
	{
		if(icon != null)
			icon.setColor(new KWTColor(rgba));
	}
	
	protected boolean processMouseEvent(MouseEvent e)
	{
		switch(e.getID())
		{
		// Release posts the action only if the pointer is still over the button; press and release
		// are both consumed before the superclass sees them.
		case 502:
			if(contains(e.getX(), e.getY()))
				postActionEvent(actioncmd, e.getModifiers());
			// falls through so this event is consumed as well
		case 501:
			e.consume();
			break;
		}
		return super.processMouseEvent(e);
	}
	/**
	 * The button takes controller focus only while it is both enabled and visible.
	 */
	public boolean isControllerTarget()
	{ return isEnabled() && isVisible(); }
}
