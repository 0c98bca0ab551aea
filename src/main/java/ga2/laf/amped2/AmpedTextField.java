/*
 * A skinned text field that paints its background as three tinted image layers and can show an
 * icon at its left. Its colors follow Motion keyframes: the ids set in getMotion are the same ones
 * setParam routes into the border, back, inner and text colors, and each of those changes repaints
 * the field. An icon name given through parameter 18 is placed by updateLayout, which also widens
 * the left padding, and drawBorder paints it.
 */
package ga2.laf.amped2;

import raldelin.gfx.img.Texture;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Motion;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.MouseEvent;

public class AmpedTextField extends TextField {
	public static final int FRAME_DISABLED=0;
	public static final int FRAME_DEFAULT=1;
	public static final int FRAME_FOCUSED1=2;
	public static final int FRAME_FOCUSED2=3;
	public static final int FRAME_FOCUSED3=4;
	public static final int FRAME_FOCUSED4=5;

	/**
	 * All three start white. setParam ids 101, 100 and 103 change them in place, and drawBack
	 * reads them on each paint.
	 */
	KWTColor borderc=new KWTColor(0xffffffff);
	KWTColor backc=new KWTColor(0xffffffff);
	KWTColor inc=new KWTColor(0xffffffff);
	Fill regfill=new Fill(CosmicStyle.gray2);

	Texture c22;
	Texture c20;
	Texture c16;

	public AmpedTextField(){
		this("");
	}

	public AmpedTextField(String text){
		spacing=new float[]{8,4,8,4};
		addMotion(getMotion(new Motion()),this);
		// Each KWTMethod is stored under the slot number given as the first argument. Slot 11
		// plays frames 1 to 3 and then frames 3 to 5.
		KWTMethod
		m=new KWTMethod().skipTo(1);
		setMethod(FRAME_DISABLED,m);

		m=new KWTMethod().skipTo(0);
		setMethod(FRAME_FOCUSED1,m);

		m=new KWTMethod().play(1,3,30,1,true)
			.play(3,5,1,0,true);
		setMethod(11,m);

		setText(text);
		setMaxLen(128);
		setTabGroup(DEFAULT_TAB_GROUP);
		skipFrameTo(FRAME_DEFAULT);
		repaint();

		c22=KWTManager.getLibrary().getImage("c22");
		c20=KWTManager.getLibrary().getImage("c20");
		c16=KWTManager.getLibrary().getImage("c16");
	}

	/**
	 * Fills the given Motion with frames 0 to 5 and returns that same object. Each frame sets only
	 * the params it changes, and frames 2 to 4 also set a power.
	 */
	public static Motion getMotion(Motion m){
		m.setFrame(0);
		m.setParam(100,new KWTColor(0x44444460));
		m.setParam(101,new KWTColor(0x999999ff));
		m.setParam(102,new KWTColor(0xccccccff));
		m.setParam(103,new KWTColor(0x33669900));

		m.setFrame(1);
		m.setParam(100,new KWTColor(0x303030ff));
		m.setParam(102,new KWTColor(0xffffffff));

		m.setFrame(2);
		m.setPower(5);
		m.setParam(100,new KWTColor(0x999999ff));
		m.setParam(102,new KWTColor(0xffffffff));

		m.setFrame(3);
		m.setPower(0.3f);
		m.setParam(100,new KWTColor(0x3366FF));
		m.setParam(103,new KWTColor(0x336699ff));

		m.setFrame(4);
		m.setPower(2);
		m.setParam(103,new KWTColor(0x33669900));

		m.setFrame(5);
		m.setParam(103,new KWTColor(0x336699ff));

		return m;
	}
	static ParamDesc secretDesc = new ParamDesc("SECRET",17,3,true,true);
	final static ParamDesc icondesc = new ParamDesc("ICON",18,2,true,true);

	/**
	 * Take an icon 16 units high in a field 24 units high: it goes at x=2, y=4, and the left
	 * padding becomes 17. Without an icon the padding goes back to 8. The parent layout then runs
	 * with that padding.
	 */
	public void updateLayout(){
		Texture t=icon.getTexture();
		if(t!=null){
			// leave room on the left for the icon
			float _w=t.getRectWidth();
			float _h=t.getRectHeight();
			spacing[0]=_w+1;
			icon.setRect(2, (bnd.h-_h)*.5f, _w, _h);
		}else{
			spacing[0]=8;
		}
		super.updateLayout();
	}
	protected boolean processMouseEvent(MouseEvent e){
		switch(e.getID()){
		case 506:
			playSound(1002);
			break;
		}
		return super.processMouseEvent(e);
	}
	/**
	 * Appends two entries after the parent's, so buf needs room for both.
	 */
	public int getParamDescList(ParamDesc[] buf){
		int c=super.getParamDescList(buf);
		buf[c++]=secretDesc;
		buf[c++]=icondesc;
		return c;
	}
	/**
	 * Id 17 takes a boolean[] and uses its first element. Id 18 takes an image name. A value of
	 * the wrong type fails at the cast.
	 */
	public void setParam(int id,Object o){
		switch(id){
		case 17:
			setSecret(((boolean[])o)[0]);
			break;
		case 18:
			setIcon((String)o);
			break;
		case 100:
			backc.set((KWTColor)o);
			repaint();
			break;
		case 101:
			borderc.set((KWTColor)o);
			repaint();
			break;
		case 102:
			textfig.setColor((KWTColor)o);
			icon.setColor((KWTColor)o);
			repaint();
			break;

		case 103:
			inc.set((KWTColor)o);
			repaint();
			break;
		default:
			super.setParam(id,o);
			break;
		}
	}
	public Object getParam(int id){
		switch(id){
		case 17:
			return new boolean[]{isSecret()};
		case 18:
			return icon.getImageName();
		default:
			return super.getParam(id);
		}
	}
	ImageFigure icon=new ImageFigure();
	void setIcon(String s){
		icon.setImageName(s);
		updateLayout();
	}
	/**
	 * Later layers cover earlier ones. On a 100 by 24 field the border layer fills it all, the
	 * back layer is 96 by 20, and the inner layer is 92 by 16.
	 */
	public void drawBack(KWTGraphics g){
		g.kglSetEnable(3042, true);
		g.kglSetBlend(1);
		g.setColor(borderc);
		c22.draw(0,0,bnd.w,bnd.h,g);
		g.setColor(backc);
		c20.draw(2,2,bnd.w-4,bnd.h-4,g);
		g.setColor(inc);
		c20.draw(4,4,bnd.w-8,bnd.h-8,g);
		g.kglSetEnable(3042, false);
	}
	public void drawBorder(KWTGraphics g){
		g.kglSetEnable(3042, true);
		g.kglSetBlend(1);
		icon.paint(g);
		g.kglSetEnable(3042, false);
	}
	protected void drawSelection(float x,float y,float w,float h,KWTGraphics g){
		g.setFill(regfill);
		g.fillRect(x, y, w, h, 0);
	}
}
