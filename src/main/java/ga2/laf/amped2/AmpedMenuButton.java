/*
 * Menu button whose appearance follows its key-frame state. The constructor maps event slots to
 * the four frames and registers a blink animation. paint picks colours from ctable using the
 * current frame and the colortype row. colortype and the icon image are exposed as editable
 * parameters, and processMouseEvent posts the action command.
 */
package ga2.laf.amped2;

import java.util.Hashtable;

import raldelin.geom.KMath;
import raldelin.gfx.img.Texture;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KeyFrameEventContainer;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.event.MouseEvent;

public class AmpedMenuButton extends KeyFrameEventContainer{

	/**
	 * Each row is one colortype. Its 12 entries are 3 colours per frame, in frame order: outer
	 * frame and arrow, then inner panel, then icon tint.
	 */
	static final int[][] ctable = {
		{0xccccccff, 0x003366ff, 0xffffffff, 0xccccccff, 0x003366ff, 0xffffffff, 0xccccccff, 0x006699ff, 0xffffffff, 0xccccccff, 0x006699ff, 0xffffffff},
		{0xccccccff, 0x336600ff, 0xffffffff, 0x999999ff, 0x33660099, 0xccccccff, 0xccccccff, 0x669900ff, 0xffffffff, 0xccccccff, 0x669900ff, 0xffffffff},
		{0x3a5161ff, 0x3a5161ff, 0xffffffb4, 0x3a5161ff, 0x3a5161ff, 0xffffffb4, 0xccccccff, 0x3a5161ff, 0xffffffff, 0xccccccff, 0x3a5161ff, 0xffffffff},
		{0xccccccff, 0x666666ff, 0xffffffff, 0xccccccff, 0x666666ff, 0xffffffff, 0xccccccff, 0x999999ff, 0xffffffff, 0xccccccff, 0x999999ff, 0xffffffff},
	};
	
	///単色,色あり
	public static final int FRAME_DEFAULT = 0;
	///無効
	public static final int FRAME_DISABLED = 1;
	///マウスを乗せている状態
	public static final int FRAME_MOUSEIN = 2;
	///ボタン、ボタン押すやつ
	public static final int FRAME_BUTTON_DOWN = 3;
	
	public static final int PARAM_COLORTYPE = 50;
	public static final int PARAM_ICON = 51;
	
	static final ParamDesc colortypedesc =
		new ParamDesc("COLORTYPE", PARAM_COLORTYPE, 4 , true, true);
	static final ParamDesc icondesc =
		new ParamDesc("ICON", PARAM_ICON, 2, true, true);
	
	private String actioncmd;
	int colortype;
	Texture c08 ;
	Texture r02 ;
	Texture arrow ;
	ImageFigure icon;
	
	
	public AmpedMenuButton(){
		// Each event slot jumps straight to its frame. blink plays from the mouse-in frame to the
		// button-down frame and then returns to the default frame.
		setMethod(0, new KWTMethod().skipTo(FRAME_DEFAULT));
		setMethod(2, new KWTMethod().skipTo(FRAME_DISABLED));
		setMethod(1, new KWTMethod().skipTo(FRAME_DEFAULT));
		setMethod(5, new KWTMethod().skipTo(FRAME_MOUSEIN));
		setMethod(3, new KWTMethod().skipTo(FRAME_BUTTON_DOWN));
		KWTMethod blink =
			new KWTMethod().play(FRAME_MOUSEIN, FRAME_BUTTON_DOWN, 8, 3, true).skipTo(FRAME_DEFAULT);
		Hashtable t = new Hashtable();
		t.put("blink", blink);
		setMethods(t);
		c08 = KWTManager.getLibrary().getImage("c08");
		r02 = KWTManager.getLibrary().getImage("c08");
		arrow = KWTManager.getLibrary().getImage("menuarrow");
		icon = new ImageFigure();
		setCursor(KWTManager.getLibrary().getCursor("finger"));
	}
	
	public void paint(KWTGraphics g){
		// Negative frames are clamped to 0, and cidx is the frame times 3, so frame 2 uses entries
		// 6, 7 and 8. In the button-down frame, down shifts the panel, arrow and icon one pixel
		// lower.
		float f = Math.max(0,getFrame());
		int[] ct = ctable[colortype];
		float down = f == FRAME_BUTTON_DOWN?1:0;
		int cidx = (int)(f * 3);
		// 3042 = GL_BLEND
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);
		g.kglColor1ui(ct[cidx]);
		c08.draw(0,0,bnd.w,bnd.h,g);
		g.kglColor1ui(ct[cidx+1]);
		r02.draw(2,2+down,bnd.w-4,bnd.h-4,g);
		g.kglColor1ui(ct[cidx]);
		arrow.draw(bnd.w - 12,4 + down,g);
		Texture t = icon.getTexture();
		if(t!=null){
			// The icon stays at full size while cidx is 3 or less. Above that, 1+(cidx-2)*0.15 is
			// already at least 1.3, so the clamp makes the scale 1.15.
			float sc = cidx<=3?1:KMath.clamp(1+(cidx-2) * 0.15f,1,1.15f);
			int iw = t.getRectWidth();
			int ih = t.getRectHeight();
			g.kglColor1ui(ct[cidx+2]);
			t.draw((bnd.w - iw * sc) * 0.5f,(bnd.h - ih * sc) * 0.5f + down,iw * sc,ih * sc,g);
		}
		g.kglSetEnable(3042,false);
		super.paint(g);
	}

	/**
	 * buf needs room for two entries past the superclass count, and the returned count includes
	 * both.
	 */
	public int getParamDescList(ParamDesc[] buf) {
		int c = super.getParamDescList(buf);
		buf[c++] = colortypedesc;
		buf[c++] = icondesc;
		return c;
	}

	public Object getParam(int id) {
		switch(id)
		{
		case PARAM_COLORTYPE:
			return new int[]{colortype};
		case PARAM_ICON:
			return icon.getImageName();
		}
		return super.getParam(id);
	}
	
	public void setParam(int id, Object o) {
		switch(id){
		case PARAM_COLORTYPE:
			// Only the first element is used, and it must be 0 to 3 to select a ctable row.
			colortype = ((int[])o)[0];
			break;
		case PARAM_ICON:
			icon.setImageName((String)o);
			break;
		default:
			super.setParam(id, o);
		}
		// Repaints after every change, including parameters handled by the superclass.
		repaint();
	}

	/**
	 * Both cases consume the event before the superclass sees it. Only the 502 case posts the
	 * action command, and only while the pointer is inside the button.
	 */
	protected boolean processMouseEvent(MouseEvent e){
		switch(e.getID()){
		case 502:
			if(contains(e.getX(),e.getY())){
				postActionEvent(actioncmd, e.getModifiers());
			}
			// falls through to consume the release as well
		case 501:
			e.consume();
			break;
		}
		return super.processMouseEvent(e);
	}
	
	public boolean isControllerTarget() {
		return true;
	}

}
