/*
 * Implements a keyframe-driven checkbox button. It draws a shadow, a tinted base texture, a state
 * texture, and then either a label or a centered icon. Colors arrive through setParam, which the
 * motion built in getMotion drives for each frame. Selecting swaps the state texture and notifies
 * the CheckboxGroup; the group is set directly or looked up lazily by grouplabel through
 * getSymbolObject. Mouse presses toggle the box, or only select it when a group exists. The same
 * parameter ids are listed by getParamDescList and read or written by getParam and setParam.
 */
package ga2.laf.amped2;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Motion;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.MouseEvent;

public class AmpedCheckbox2
extends raldelin.kwt.KeyFrameEventContainer
implements raldelin.kwt.Selectable{
	/**
	 * Each row holds nine RGBA ints read by getMotion as three triples (base, icon, selected-icon
	 * color) for the default, disabled and mouse-in frames in that order; only row 0 exists, so
	 * getMotion accepts only index 0.
	 */
	static final int[][] ctable={
		{0x000000ff,0xff9933ff,0xffffffff,0x00000099,0x999999ff,0xffffffff,0x000000ff,0xff9933ff,0xffffffff},//0
	};
	
	
	static final String[] buttonctab={
		"btn_common_o",
		"btn_common_b",
	};
	
	static Motion[] mot;
	
	public static final int FRAME_DEFAULT=0;
	public static final int FRAME_HILIGHT=1;
	public static final int FRAME_DISABLED=2;
	public static final int FRAME_MOUSEIN=3;
	public static final int FRAME_BUTTON_DOWN=4;
	
	
	public static final int PARAM_GROUPLABEL=12;
	public static final int PARAM_SELECTED=14;

	public static final int PARAM_COLORTYPE=50;
	public static final int PARAM_ICON=51;
	public static final int PARAM_SHADOW=52;
	public static final int PARAM_LABEL=53;
	public static final int PARAM_COLOR1=1001;
	public static final int PARAM_ICONCOLOR=1004;
	public static final int PARAM_ICONCOLOR_SELECTED=1008;
	
	
	/**
	 * Each descriptor pairs a name with one of the PARAM_ ids handled in setParam and getParam;
	 * getParamDescList appends all six after the superclass's own.
	 */
	static ParamDesc groupdesc=new ParamDesc("GROUP",PARAM_GROUPLABEL,2,true,true);
	static ParamDesc selecteddesc=new ParamDesc("SELECTED",PARAM_SELECTED,3,true,true);

	static final ParamDesc colortypedesc=new ParamDesc("COLORTYPE",PARAM_COLORTYPE,4,true,true);
	static final ParamDesc icondesc=new ParamDesc("ICON",PARAM_ICON,2,true,true);
	static final ParamDesc shadowdesc=new ParamDesc("SHADOW",PARAM_SHADOW,3,true,true);
	static final ParamDesc labeldesc=new ParamDesc("LABEL",PARAM_LABEL,2,true,true);
	
	
	
	
	/**
	 * t1 is the full-size base tinted with c1, tc is the state texture that setSelected swaps, and
	 * ts is the shadow.
	 */
	Texture t1;
	Texture tc;
	Texture ts;
	
	/**
	 * setParam copies into these instances with set rather than replacing them, so paint always
	 * reads the same objects that the motion updates.
	 */
	KWTColor c1=new KWTColor(0xffffffff);
	KWTColor iconc=new KWTColor(0xffffffff);
	KWTColor siconc=new KWTColor(0xffffffff);

	TextFigure label;
	
	int colortype=0;
	
	ImageFigure icon;
	
	boolean shadow=true;
	boolean selected=false;

	/**
	 * Shrinks the shadow and shifts the icon down in paint; nothing shown here changes it from 0.
	 */
	float down=0;
	
	CheckboxGroup group;
	String grouplabel="";
	
	public AmpedCheckbox2(){
		this(null);
	}
	/**
	 * Method 5 jumps to the mouse-in frame; the frame motion is built from ctable row 0 before the
	 * component is moved to the default frame.
	 */
	public AmpedCheckbox2(CheckboxGroup g){
		group=g;
		setMethod(FRAME_DEFAULT,new raldelin.kwt.KWTMethod().skipTo(FRAME_DEFAULT));
		setMethod(FRAME_DISABLED,new raldelin.kwt.KWTMethod().skipTo(FRAME_DISABLED));
		setMethod(5,new raldelin.kwt.KWTMethod().skipTo(FRAME_MOUSEIN));
		addMotion(getMotion(FRAME_DEFAULT,new raldelin.kwt.Motion()),this);//デフォルトのフレームセット
		
		skipFrameTo(FRAME_DEFAULT);
		

		t1=KWTManager.getLibrary().getImage("c12");
		tc=KWTManager.getLibrary().getImage("btn_common_b");
		ts=KWTManager.getLibrary().getImage("shadow_round");

		icon=new ImageFigure();
		label=new TextFigure();
		label.setTextStyle(new TextStyle("gothic",null,new Vector2D(1,1)),KWTManager.getLibrary());		
		label.setAlignment(4);
		setCursor(KWTManager.getLibrary().getCursor("finger"));
	}
	
	/**
	 * Writes three color params into each of three frames of x and returns the same x; i selects
	 * the ctable row.
	 */
	raldelin.kwt.Motion getMotion(int i,raldelin.kwt.Motion x){
		int[] c=ctable[i];
		x.setFrame(FRAME_DEFAULT);
		x.setParam(PARAM_COLOR1,new KWTColor(c[0]));
		x.setParam(PARAM_ICONCOLOR,new KWTColor(c[1]));
		x.setParam(PARAM_ICONCOLOR_SELECTED,new KWTColor(c[2]));
		x.setFrame(FRAME_DISABLED);
		x.setParam(PARAM_COLOR1,new KWTColor(c[3]));
		x.setParam(PARAM_ICONCOLOR,new KWTColor(c[4]));
		x.setParam(PARAM_ICONCOLOR_SELECTED,new KWTColor(c[5]));
		x.setFrame(FRAME_MOUSEIN);
		x.setParam(PARAM_COLOR1,new KWTColor(c[6]));
		x.setParam(PARAM_ICONCOLOR,new KWTColor(c[7]));
		x.setParam(PARAM_ICONCOLOR_SELECTED,new KWTColor(c[8]));
		return x;
	}
	
	/**
	 * Widens the label 40 units and centers it on the box, so with bnd.w 100 the label spans x -20
	 * to 120.
	 */
	public void updateLayout(){
		super.updateLayout();
		int addw=40;
		label.setRect(0-addw/2,0,bnd.w+addw,bnd.h);
	}	
	
	/**
	 * Resolves the group once from grouplabel and caches it; returns null while both are unset or
	 * the label is empty.
	 */
	public CheckboxGroup getCheckboxGroup(){
		if(group==null && grouplabel!=null && grouplabel.length()>0){
			group=(CheckboxGroup)getSymbolObject(grouplabel,CheckboxGroup.class);
		}
		return group;
	}
	public void setCheckboxGroup(CheckboxGroup g){
		group=g;
	}
	
	public boolean isSelected(){
		return selected;
	}
	/**
	 * Does nothing if the state is unchanged. Only selecting notifies the group; deselecting just
	 * swaps the texture and repaints.
	 */
	public void setSelected(boolean b){
		if(selected!=b){		
			selected=b;
			if(selected){
				tc=KWTManager.getLibrary().getImage("btn_common_o");
			}else{
				tc=KWTManager.getLibrary().getImage("btn_common_b");
			}
			repaint();
			if(group==null && grouplabel!=null && grouplabel.length()>0){
				group=(CheckboxGroup)getSymbolObject(grouplabel,CheckboxGroup.class);
			}

			if(b){
				if(group!=null){
					group.setSelectedCheckbox(this);
				}
			}
		}
	}
		
	public void paint(KWTGraphics g){
		boolean sel=isSelected();
		g.kglSetEnable(3042,true);
		// The shadow is drawn 5 units larger than the bounds, less down.
		if(shadow){g.kglSetBlend(3);g.kglColor1ui(255<<24|255<<16|255<<8|255);
		ts.draw(0,0,bnd.w+5-down,bnd.h+5-down,g);}
		g.kglSetBlend(1);
		g.setColor(c1);
		t1.draw(0,0,bnd.w,bnd.h,g);
		// A disabled box draws its state texture with reduced alpha instead of opaque white.
		g.setColor(new KWTColor(isEnabled()?255<<24|255<<16|255<<8|255:0xffffff55));
		tc.draw(4,4,bnd.w-8,bnd.h-8,g);
		if(label.getText().length()>0){
			label.setColor(sel?siconc:iconc);
			label.paint(g);
		}

		Texture t=icon.getTexture();
		if(t!=null){
			int iw=t.getRectWidth();
			int ih=t.getRectHeight();
			g.setColor(sel?siconc:iconc);
			// Centering example: bnd.w 100 and iw 30 give x = (100-30)*0.5 = 35.
			t.draw((int)((bnd.w-iw)*0.5f),(int)((bnd.h-ih)*0.5f)+down,g);
		}
		g.kglSetEnable(3042,false);
		super.paint(g);
	}	
	
	public void setCreatorInfo(raldelin.kwt.Component.CreatorInfo i){
		super.setCreatorInfo(i);
	}
	
	
	public void setImage(String s){
		icon.setImageName(s);
	}
	
	/**
	 * PARAM_GROUPLABEL clears the cached group so the next lookup uses the new label; SELECTED and
	 * SHADOW expect a boolean[] holding the value at index 0; COLORTYPE is accepted but ignored;
	 * unknown ids go to the superclass.
	 */
	public void setParam(int id,Object p){
		switch(id){
		case PARAM_GROUPLABEL:
			grouplabel=(String)p;
			group=null;
			break;
		case PARAM_SELECTED:
			setSelected(((boolean[])p)[0]);
			break;
		case PARAM_COLORTYPE:
			break;
		case PARAM_ICON:
			icon.setImageName((String)p,getLibrary());
			break;
		case PARAM_SHADOW:
			shadow=((boolean[])p)[0];
			repaint();
			break;
		case PARAM_LABEL:
			// The text is kept in labelText so getParam can return it as set.
			labelText=(String)p;
			label.setText(labelText);
			label.reduceStrWidth();
			repaint();
			break;
		case PARAM_COLOR1:
			c1.set((KWTColor)p);
			break;
		case PARAM_ICONCOLOR:
			iconc.set((KWTColor)p);
			break;
		case PARAM_ICONCOLOR_SELECTED:
			siconc.set((KWTColor)p);
			break;
		default:
			super.setParam(id,p);			
		}
	}
	/**
	 * Color ids are not handled here and fall through to the superclass.
	 */
	public Object getParam(int id){
		switch(id){
		case PARAM_GROUPLABEL:
			return grouplabel;
		case PARAM_SELECTED:
			return new boolean[]{isSelected()};
		case PARAM_COLORTYPE:
			return new int[]{colortype};
		case PARAM_ICON:
			return icon.getImageName();
		case PARAM_SHADOW:
			return new boolean[]{shadow};
		case PARAM_LABEL:
			return labelText;
		default:
			return super.getParam(id);
		}
	}	
	String labelText;
	
	/**
	 * buf must have room for the superclass count plus six; the return value is the new total.
	 */
	public int getParamDescList(ParamDesc[] buf){
		int c=super.getParamDescList(buf);
		buf[c++]=groupdesc;
		buf[c++]=selecteddesc;
		
		buf[c++]=colortypedesc;
		buf[c++]=icondesc;
		buf[c++]=shadowdesc;
		buf[c++]=labeldesc;
		return c;
	}
	
	/**
	 * With a group, pressing an already selected box changes nothing and posts no action, while
	 * pressing an unselected one selects it and posts. Without a group every press toggles and
	 * posts. Other events and sources go straight to the superclass.
	 */
	protected boolean processMouseEvent(MouseEvent e){
		if(e.getSource()==this){
		switch(e.getID()){
		case 501://mouse pressed
			if(group==null && grouplabel!=null && grouplabel.length()>0){
				group=(CheckboxGroup)getSymbolObject(grouplabel,CheckboxGroup.class);
			}
			if(group!=null){
				boolean b=selected;
				setSelected(true);
				if(!b){
					postActionEvent(e.getModifiers());
				}
			}else{
				setSelected(!isSelected());
				postActionEvent(e.getModifiers());
			}
			break;
		default:
			break;
		}
		}
		return super.processMouseEvent(e);
	}
	
	/**
		親コントローラから呼び出されるメソッド。
		コントローラ処理の対象に含まれるかどうかのフラグ。
	*/
	public boolean isControllerTarget(){
		if(isEnabled() && isVisible()){return true;}
		return false;
	}	
}
