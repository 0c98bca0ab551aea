/*
 * A clickable button drawn from library textures: an optional drop shadow, an optional frame
 * texture with a colored face inset 4 pixels, a centered icon and a translucent glow rectangle.
 * Its look per state comes from one Motion built by createMotion, whose frames carry values under
 * the same ids that setParam handles: PARAM_COLOR reloads the face texture, PARAM_DOWN sets the
 * press offset, PARAM_GLOW shows the glow and PARAM_ICONCOLOR tints the icon. setColorType
 * rebuilds that Motion for a new color index, and processMouseEvent posts the action when a 502
 * event lands inside the button.
 */
package ga2.laf.amped2;

import java.util.Hashtable;

import raldelin.geom.KMath;
import raldelin.gfx.img.Texture;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KeyFrameEventContainer;
import raldelin.kwt.Motion;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.basic.CRectangle;
import raldelin.kwt.event.MouseEvent;

/**
 * メソッドスウィッチを使うボタン
 */
public class AmpedButton2 extends KeyFrameEventContainer {

	/**
	 * Icon tints: index 0 is used by every enabled frame in createMotion, index 1 only by the
	 * disabled frame.
	 */
	static final int[] iconctab = {0xffffffff,0xccccccff};
	/**
	 * Face texture names indexed by colortype; setColorType clamps the index to 0..3 so lookups
	 * stay in range.
	 */
	static final String[] buttonctab = {
			"btn_common_o","btn_common_g","btn_common_bl","btn_common_b"
		};
	
	public static final int FRAME_DEFAULT = 0;
	public static final int FRAME_HILIGHT = 1;
	public static final int FRAME_DISABLED = 2;
	public static final int FRAME_MOUSEIN = 3;
	public static final int FRAME_BUTTON_DOWN = 4;

	public static final int PARAM_COLORTYPE = 50;
	public static final int PARAM_ICON = 51;
	public static final int PARAM_SHADOW = 52;
	public static final int PARAM_BG = 53;

	/**
	 * Ids written by Motion frames and handled in setParam; getParam has no case for them, so
	 * reads fall through to the superclass.
	 */
	public static final int PARAM_COLOR = 1001;
	public static final int PARAM_ICONCOLOR = 1004;
	public static final int PARAM_DOWN = 1005;
	public static final int PARAM_GLOW = 1006;

	static final ParamDesc colortypedesc = new ParamDesc("COLORTYPE",PARAM_COLORTYPE,4,true,true);
	static final ParamDesc icondesc = new ParamDesc("ICON",PARAM_ICON,2,true,true);
	static final ParamDesc shadowdesc = new ParamDesc("SHADOW",PARAM_SHADOW,3,true,true);
	static final ParamDesc bgdesc = new ParamDesc("BACK IMAGE",PARAM_BG,3,true,true);
	
	/**
	 * Starts at FRAME_DEFAULT, which is 0, and is used as an index into buttonctab, not as a
	 * frame.
	 */
	int colortype = FRAME_DEFAULT;
	boolean shadow = true;
	boolean bg = true;
	
	private String actioncmd;
	Texture t1, t2,ts;
	DrawingFigure glow,tab;
	KWTColor c1 = new KWTColor(0xffffffff),c2 = new KWTColor(0xffffffff),c3 = new KWTColor(0xffffffff),iconc = new KWTColor(0xffffffff);
	/**
	 * Press offset in pixels, 0 or 1 from the frames; paint shifts the face and icon down by it
	 * and shrinks the shadow by the same amount.
	 */
	float down = 0f;
	ImageFigure icon;
	
	public AmpedButton2() {
		// Each numbered slot jumps to a fixed frame; slot 1 goes to frame 0, not to the highlight
		// frame 1.
		setMethod(0,new KWTMethod().skipTo(0f));
		setMethod(2,new KWTMethod().skipTo(2f));
		setMethod(1,new KWTMethod().skipTo(0f));
		setMethod(5,new KWTMethod().skipTo(3f));
		setMethod(3,new KWTMethod().skipTo(4f));
		KWTMethod keyshift = new KWTMethod().play(0f, 4f, 20f, 3, true).skipTo(0f);
		Hashtable methods = new Hashtable();
		methods.put("blink",keyshift);
		setMethods(methods);

		// The Motion is registered before the first skipFrameTo, since frame 0 is defined only by
		// this Motion.
		addMotion(createMotion(colortype),this);
		skipFrameTo(FRAME_DEFAULT);
		glow = new DrawingFigure(new CRectangle());
		glow.setBlend(4);
		// Glow is inset 4 pixels on each side like the face, e.g. bounds 100x40 give a 92x32
		// rectangle at (4,4); updateLayout repeats this when the size changes.
		glow.setRect(4f, 4f, bnd.w-8f, bnd.h-8f);
		glow.setVisible(false);
		Fill fill = new Fill();
		fill.setColor(44f,43f,131f,202f);
		fill.setType(1);
		glow.setFill(fill);
		glow.setBlend(4);

		
		t1 = KWTManager.getLibrary().getImage("c12");
		// Initial face for color index 0; later frames replace it through PARAM_COLOR.
		t2 = KWTManager.getLibrary().getImage(buttonctab[colortype]);
		ts = KWTManager.getLibrary().getImage("shadow_round");
		
		icon = new ImageFigure();
		setCursor(KWTManager.getLibrary().getCursor("finger"));		

	}

	public void setColorType(int type) {
		colortype = type;
		colortype = KMath.clamp(colortype,0,buttonctab.length-1);
		
		// The old Motion is removed first so exactly one Motion stays registered for this button.
		removeMotion(this);
		addMotion(createMotion(colortype),this);
		// The frame is moved to 10000 first so that the following move to FRAME_DEFAULT starts
		// from a different frame.
		setFrame(10000f,true);
		setFrame(FRAME_DEFAULT,true);
		repaint();
	}


	public void updateLayout() {
		glow.setRect(4f, 4f, bnd.w-8f, bnd.h-8f);
		super.updateLayout();
	}


	public void setShadow(boolean b) {
		shadow = b;
		repaint();
	}
	
	public void setIcon(String name) {
		icon.setImageName(name);
	}
	
	public void paint(KWTGraphics g) {
		g.kglSetEnable(3042, true);
		if(shadow) {
			g.kglSetBlend(3);
			g.kglColor1ui(0xffffffff);
			// Shadow grows 5 pixels past the bounds and shrinks by down, so a pressed button casts
			// a slightly smaller shadow.
			ts.draw(0f,0f,bnd.w+5f-down,bnd.h+5f-down,g);			
		}
		g.kglSetBlend(1);
		if(bg) {
			g.setColor(new KWTColor(0xff));
			t1.draw(0f,0f,bnd.w,bnd.h,g);		
			g.setColor(new KWTColor(0xffffffff));
			// Height is reduced by down while y grows by it, keeping the bottom edge fixed: 100x40
			// with down 1 draws the face at (4,5) sized 92x31, ending at 36 just like the
			// unpressed 4+32.
			t2.draw(4f,4f+down,bnd.w-8f,bnd.h-8f-down,g);
		} else {
			g.setColor(new KWTColor(0xffffffff));
			t2.draw(0f,0f,bnd.w,bnd.h-down,g);			
		}
		

		
		Texture iconTexture = icon.getTexture();
		if(iconTexture!=null) {
			int iw = iconTexture.getRectWidth();
			int ih = iconTexture.getRectHeight();
			g.setColor(iconc);
			// Centered by halving the free space: a 24-pixel icon in a 100-wide button starts at x
			// 38.
			iconTexture.draw((int)((bnd.w-iw)*.5f),(int)((bnd.h-ih)*.5f)+down,g);
		}
		
		if(glow.isVisible()) {
			glow.paint(g);
		}
		
		// Turned off again before super.paint so children draw with the setting as it was before.
		g.kglSetEnable(3042, false);
		super.paint(g);

	}
	
	static Motion createMotion(int color) {
		Motion motion = new Motion();
		motion.setFrame(FRAME_DEFAULT); // default
		motion.setTween(false);
		motion.setParam(PARAM_COLOR, buttonctab[color]);
		motion.setParam(PARAM_ICONCOLOR, new KWTColor(iconctab[0]));
		// PARAM_DOWN is given only in the default and button-down frames, as 0 and 1.
		motion.setParam(PARAM_DOWN,new float[]{0f});
		motion.setParam(PARAM_GLOW,false);
		
		motion.setFrame(FRAME_MOUSEIN); // mousein
		motion.setTween(false);
		motion.setParam(PARAM_COLOR, buttonctab[color]);
		motion.setParam(PARAM_ICONCOLOR, new KWTColor(iconctab[0]));
		motion.setParam(PARAM_GLOW,true);

		motion.setFrame(FRAME_BUTTON_DOWN); // button push
		motion.setParam(PARAM_COLOR, buttonctab[color]);
		motion.setParam(PARAM_ICONCOLOR,new KWTColor(iconctab[0]));
		motion.setParam(PARAM_DOWN,new float[]{1f});
		motion.setParam(PARAM_GLOW,true);
		
		motion.setFrame(FRAME_DISABLED); // disabled	
		motion.setTween(false);
		motion.setParam(PARAM_COLOR, "btn_common_b");
		motion.setParam(PARAM_ICONCOLOR, new KWTColor(iconctab[1]));
		motion.setParam(PARAM_GLOW,false);
		
		motion.setFrame(FRAME_HILIGHT); // hilight
		motion.setTween(false);
		motion.setParam(PARAM_COLOR, buttonctab[color]);
		motion.setParam(PARAM_ICONCOLOR, new KWTColor(iconctab[0]));
		motion.setParam(PARAM_GLOW,true);
		
		return motion;
	}

	/**
	 * Appends four entries after the superclass entries; buf must have room for them.
	 */
	public int getParamDescList(ParamDesc[] buf) {
		int count = super.getParamDescList(buf);
		buf[count++] = colortypedesc;
		buf[count++] = icondesc;
		buf[count++] = shadowdesc;
		buf[count++] = bgdesc;
		return count;
	}
	
	/**
	 * Values are wrapped in one-element arrays, the same shapes setParam casts back.
	 */
	public Object getParam(int id) {
		switch(id) {
		case PARAM_COLORTYPE:
			return new int[]{colortype};
		case PARAM_ICON:
			return icon.getImageName();
		case PARAM_SHADOW:
			return new boolean[]{shadow};
		case PARAM_BG:
			return new boolean[]{bg};
		default:
			return super.getParam(id);
		}
	}
	
	/**
	 * Casts follow the shapes from getParam and createMotion; any other type throws
	 * ClassCastException. Every branch, including the superclass one, ends in repaint.
	 */
	public void setParam(int id,Object v) {
		switch(id) {
		case PARAM_COLORTYPE:
			setColorType(((int[])v)[0]);
			break;
		case PARAM_ICON:
			icon.setImageName((String)v);
			break;
		case PARAM_SHADOW:
			shadow = ((boolean[])v)[0];
			break;
		case PARAM_BG:
			bg = ((boolean[])v)[0];
			break;
		case PARAM_COLOR:
			t2 = KWTManager.getLibrary().getImage((String)v);
			break;
		case PARAM_GLOW:
			glow.setVisible((Boolean)v);
			break;
		case PARAM_ICONCOLOR:
			iconc.set((KWTColor)v);
			break;
		case PARAM_DOWN:
			down = ((float[])v)[0];
			break;
		default:
			super.setParam(id, v);
		}
		repaint();
				
	}	
	
	protected boolean processMouseEvent(MouseEvent e) {
		switch(e.getID()) {
		// Falls through to 501 so this event is consumed whether or not the action is posted; the
		// action is posted only when the point is still inside the button.
		case 502:
			if(contains(e.getX(),e.getY())) {
				postActionEvent(actioncmd,e.getModifiers());
			}
			// リリースも押下と同様に消費する
		case 501:
			e.consume();
			break;
		}
		return super.processMouseEvent(e);
	}
	
	/**
	 * A button is a controller target only while both enabled and visible.
	 */
	public boolean isControllerTarget() {
		if(isEnabled() && isVisible()) return true;
		return false;
	}

}
