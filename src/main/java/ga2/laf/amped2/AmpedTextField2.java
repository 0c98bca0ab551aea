/*
 * A text field skin whose colors come from Motion keyframes and whose background is drawn as three
 * image layers, with an optional icon at the left. Construction first registers the motion and the
 * frame methods. It then sets the text limits and the default frame, fetches the images by name
 * and builds a rounded gradient figure. setParam turns the keyframe ids 100 to 103 into border,
 * back, inner and text colors and repaints. drawBack and drawBorder read those values each time
 * they paint.
 */
package ga2.laf.amped2;

import raldelin.gfx.img.Texture;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Motion;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextField;
import raldelin.kwt.basic.CRectangle;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.MouseEvent;

public class AmpedTextField2 extends TextField {
	public static final int FRAME_DISABLED=0;
	public static final int FRAME_DEFAULT=1;
	public static final int FRAME_FOCUSED1=2;
	public static final int FRAME_FOCUSED2=3;
	public static final int FRAME_FOCUSED3=4;
	public static final int FRAME_FOCUSED4=5;

	/**
	 * White until the motion or setParam replaces them in place.
	 */
	KWTColor borderc=new KWTColor(0xffffffff);
	KWTColor backc=new KWTColor(0xffffffff);
	KWTColor inc=new KWTColor(0xffffffff);
	Fill regfill=new Fill(CosmicStyle.gray2);

	Texture c22;
	Texture c20;
	Texture c16;

	public AmpedTextField2(){
		this("");
	}

	public AmpedTextField2(String text){
		spacing=new float[]{8,4,8,4};
		addMotion(getMotion(new Motion()),this);
		KWTMethod
		m=new KWTMethod().skipTo(1);
		setMethod(FRAME_DISABLED,m);

		m=new KWTMethod().skipTo(0);
		setMethod(FRAME_FOCUSED1,m);

		// Slot 11 runs two plays in a row: frames 1 to 3, then frames 3 to 5.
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
		// bg is sized once, from bnd as it stands at this point. It starts 3 units left of the
		// field and is bnd.w+7 wide, so it reaches 4 units past the right edge. updateLayout does
		// not resize it.
		bg=new DrawingFigure(new CRectangle());
		bg.setRect(-3, 0, bnd.w+7, bnd.h);
		Fill fill=new Fill();
		fill.setColor(130,134,141,0, 1,1,1,0);
		fill.setType(2);
		fill.setVertical();
		bg.setFill(fill);
		bg.setStrokeSet(null);
		bg.setRound(3);
	}
	DrawingFigure bg;

	/**
	 * Writes frames 0 to 5 into the given Motion and returns it. A frame that leaves a param unset
	 * does not change it. Frames 2, 3 and 4 each set a power.
	 */
	public static Motion getMotion(Motion m){
		m.setFrame(0);
		m.setParam(100,new KWTColor(0x44444460));
		m.setParam(101,new KWTColor(0x111111ff));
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

	static ParamDesc secretDesc=new ParamDesc("SECRET",17,3,true,true);
	final static ParamDesc icondesc=new ParamDesc("ICON",18,2,true,true);

	/**
	 * An icon 20 wide and 12 high in a field 30 high is placed at x=2, y=9, with left padding 21.
	 * With no texture the padding resets to 8, and then the parent lays out.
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

	/**
	 * Plays sound 1002 for events with id 506. It always hands the event on to the parent, so it
	 * returns the parent's result.
	 */
	protected boolean processMouseEvent(MouseEvent e){
		switch(e.getID()){
		case 506:
			playSound(1002);
			break;
		}
		return super.processMouseEvent(e);
	}

	public int getParamDescList(ParamDesc[] buf){
		int c=super.getParamDescList(buf);
		buf[c++]=secretDesc;
		buf[c++]=icondesc;
		return c;
	}

	/**
	 * Id 102 tints both the text and the icon. Ids it does not handle go to the parent.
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

	/**
	 * Id 17 returns a fresh one-element array, the same shape setParam expects.
	 */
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

	/**
	 * Re-runs layout so the padding follows the new icon's size.
	 */
	void setIcon(String s){
		icon.setImageName(s);
		updateLayout();
	}

	/**
	 * The outer layer uses c22 at the full bounds. The two c20 layers are inset by 2 and by 4 on
	 * each side.
	 */
	public void drawBack(KWTGraphics g){
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);
		g.setColor(borderc);
		c22.draw(0,0,bnd.w,bnd.h,g);
		g.setColor(backc);
		c20.draw(2,2,bnd.w-4,bnd.h-4,g);
		g.setColor(inc);
		c20.draw(4,4,bnd.w-8,bnd.h-8,g);
		g.kglSetEnable(3042,false);
	}

	public void drawBorder(KWTGraphics g){
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);
		icon.paint(g);
		g.kglSetEnable(3042,false);
	}

	protected void drawSelection(float x,float y,float w,float h,KWTGraphics g){
		g.setFill(regfill);
		g.fillRect(x,y,w,h,0);
	}
}
