package raldelin.kwt.basic;

import raldelin.geom.Rect2D;
import raldelin.kwt.Bar;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Scrollbar;

public class BasicScrollbar extends Scrollbar{
	static final int PARAM_VERTICAL = 24;
	ParamDesc vdesc = new ParamDesc("VERTICAL", PARAM_VERTICAL, 3, true, true);
	public BasicScrollbar(){this(0);}
	public BasicScrollbar(int ori){
		super(ori);
	}
	public void setOrientation(int orientation){
		Rect2D rect = new Rect2D();
		rect.set(bnd);
		if(orient != orientation){
			rect = new Rect2D(bnd.x,bnd.y,bnd.h,bnd.w);
		}
		super.setOrientation(orientation);
		bnd.set(rect);
		updateLayout();
	}
	public int getParamDescList(ParamDesc[] buf){
		int c = super.getParamDescList(buf);
		buf[c++] = vdesc;
		return c;
	}
	public void setParam(int id, Object value){
		switch(id){
		case PARAM_VERTICAL:
			setOrientation(((boolean[])value)[0]?0:1);
			break;
		default:
			super.setParam(id,value);
		}
	}
	public Object getParam(int id){
		switch(id){
		case PARAM_VERTICAL:
			return new boolean[]{orient == 0};
		default:
			return super.getParam(id);
		}	
	}
	//ユーザが拡張してプラガブルにしたいものをoverrideする（ｋまたはJava内部からのみアクセスされる）
	protected Container createKnob(int ori){
		BasicButton b;
		if(getOrientation() == 0){
			b = new Knob(String.valueOf('\u0012'),false,false,false,false);
		}
		else{
			b = new Knob(String.valueOf('\u0013'),false,false,false,false);
		}
		return b;
	}

	protected Container createBar(int ori){
		Bar b = new Bar(ori);
		b.setRepeatState(true);
		return b;
	}
	protected Container createInc(int ori){
		BasicButton b;
		if(getOrientation() == 0){
			b = new BasicButton(String.valueOf('\u0006'),false,false,true,true);
		}
		else{
			b = new BasicButton(String.valueOf('\b'),false,true,false,true);
		}
		b.setRepeatState(true);
		return b;
	}
	protected Container createDec(int ori){
		BasicButton b;
		if(getOrientation() == 0){
			b = new BasicButton(String.valueOf('\u0005'),true,true,false,false);
		}
		else{
			b = new BasicButton(String.valueOf('\u0007'),true,false,true,false);
		}
		b.setRepeatState(true);
		return b;
	}
	public int getBarWidth(){
		if(orient == 0)return (int)((Container)bar).bnd.w;
		else return (int)((Container)bar).bnd.h;
	}
	public int getButtonLength(){return (int)(getBarWidth()*0.8f);}
	public int getMinKnobLength(){return 24;}
	public void setRect(float x,float y,float w,float h, float pivx,float pivy){
		if(orient == 0){
			((Container)bar).bnd.w = w;
			super.setRect(x,y,getBarWidth(),h,pivx,pivy);
		}
		else{
			((Container)bar).bnd.h = h;
			super.setRect(x,y,w,getBarWidth(),pivx,pivy);
		}
	}
	/*override define--------------------------------------------------*/
	class Knob extends BasicButton{
		public Knob(){super();}
		public Knob(String label){super(label);}
		public Knob(String label, boolean topLeftRounded, boolean topRightRounded, boolean bottomLeftRounded, boolean bottomRightRounded){
			super(label,topLeftRounded,topRightRounded,bottomLeftRounded,bottomRightRounded);
		}
		public void setRect(float x,float y,float w,float h,float pivx,float pivy){
			super.setRect(x,y,w,h,pivx,pivy);
			if(BasicScrollbar.this.getOrientation() == 0){
				backrect.setRect(1,-1,w-2,h+2);
			}
			else{
				backrect.setRect(0,1,w,h-2);
			}
		}
		public void paint(KWTGraphics g){
			if(!isEnabled())return;
			g.setFill(CosmicStyle.borderfill);
			if(BasicScrollbar.this.getOrientation() == 0){
				g.fillRect(0,bnd.h,bnd.w,4,0);
			}
			else{
				g.fillRect(bnd.w,0,4,bnd.h,0);
			}
			super.paint(g);
		}
	}
}
