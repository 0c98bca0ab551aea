/*
 * Horizontal tab strip whose tabs are built from a comma-separated string, also exposed as the
 * TABWIDTH and ITEMS parameters. Each entry becomes a TabItem placed side by side at tabwidth
 * spacing. A tab shows the image of that name, or the name as text if there is no such image. The
 * selected index is kept here, and each TabItem moves its animation frames to match. Pressing a
 * tab selects it and posts an action event.
 */
package ga2.laf.amped2;

import java.util.StringTokenizer;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.MouseEvent;

public class AmpedTab extends Container{
	static final TabItem[]  emptyItems = new TabItem[0];
	public static final int PARAM_TABWIDTH=49;
	public static final int PARAM_ITEMS=50;

	static final ParamDesc widthdesc=new ParamDesc("TABWIDTH",PARAM_TABWIDTH,4,true,true);
	static final ParamDesc itemsdesc=new ParamDesc("ITEMS",PARAM_ITEMS,2,true,true);

	int tabwidth=80;
	int selected=-1;
	TabItem[] items=emptyItems;
	String itemsstr="";

	public void setSelectedIndex(int index){
		// Selecting the current tab again does nothing. index is used directly, so it must be a
		// valid item index.
		if(index==selected)return;
		if(selected>=0)items[selected].deselect();
		items[index].select();
		selected=index;
	}

	public int getSelectedIndex(){
		return selected;
	}

	public void removeAllItems(){
		clear();
		// Resetting to -1 lets the next addItem select its first tab without deselecting a tab
		// that was removed.
		selected=-1;
		items=emptyItems;
	}

	public void setTabWidth(int w){
		tabwidth=w;
		// Tabs already placed keep their old width, so the whole list is rebuilt from the stored
		// string.
		setItemsString(itemsstr);
	}

	public void addItem(Object item){
		int num=items.length;
		TabItem tab=new TabItem();
		tab.idx=num;
		// Tabs run left to right. With width 80 the third tab (num 2) starts at x 160, and the
		// strip's width then becomes 240.
		tab.setRect(num*tabwidth, 0, tabwidth, 32);
		tab.setItem(item);
		add(tab);
		TabItem[] newi=new TabItem[num+1];
		System.arraycopy(items, 0, newi, 0, num);
		newi[num]=tab;
		items=newi;

		bnd.w = (num+1) * tabwidth;

		// The first tab added is selected at once.
		if(num==0) setSelectedIndex(0);
	}


	public int getParamDescList(ParamDesc[]buf){
		int c=super.getParamDescList(buf);
		// Appends the two descriptors after those from the base class and returns the new count,
		// so buf needs room for both.
		buf[c++]=widthdesc;
		buf[c++]=itemsdesc;
		return c;
	}

	public Object getParam(int id){
		switch(id){
			case PARAM_TABWIDTH: return new int[]{tabwidth};
			case PARAM_ITEMS: return itemsstr;
			default: return super.getParam(id);
		}
	}

	public void setParam(int id, Object o){
		switch(id){
			case PARAM_TABWIDTH: setTabWidth(((int[])o)[0]); break;
			case PARAM_ITEMS: setItemsString((String)o); break;
		}
		// The base class also receives every id, including the two handled above.
		super.setParam(id, o);
	}

	public void setItemsString(String s){
		itemsstr = s;
		removeAllItems();
		StringTokenizer st = new StringTokenizer(s,",");
		while(st.hasMoreTokens()){
			// Tokens are trimmed, so "A, B" gives tabs "A" and "B". Adjacent commas give no tab
			// between them.
			String aa=st.nextToken().trim();
			addItem(aa);
		}
	}

	public class TabItem extends Container{

		int idx;

		Texture tabback=KWTManager.getLibrary().getImage("tabback");
		Texture tabborder=KWTManager.getLibrary().getImage("tabborder");
		Texture icon;
		Texture circle=KWTManager.getLibrary().getImage("ampedcircle");
		TextFigure text;

		public TabItem(){
			setCursor(KWTManager.getLibrary().getCursor("finger"));
			skipFrameTo(0);
		}

		public void setItem(Object value){
			ImageFigure fig = new ImageFigure();
			fig.setImageName((String)value);
			icon = fig.getTexture();
			// no image under that name: show the item as text
			if(icon==null){
				text = new TextFigure();
				// Uses the width that addItem set before calling setItem, inset 4 px on each side.
				text.setRect(4,6,bnd.w - 8,4);
				text.setAlignment(1);
				text.setTextStyle(new TextStyle("gothic",null,new Vector2D(1,1)),KWTManager.getLibrary());
				text.setText((String)value);
			}
		}

		protected void select(){
			skipFrameTo(5);
		}

		protected void deselect(){
			play(5,0,80,1);
		}

		public boolean isSelected(){
			if(idx==AmpedTab.this.selected)return true;
			return false;
		}


		public void paint(KWTGraphics g){
			paintTab(g);
			super.paint(g);
		}


		public void paintTab(KWTGraphics g){
			g.kglSetEnable(3042,true);
			g.kglSetBlend(1);

			// f goes from 0 at frame 0 to 1 at frame 5 (sqrt of 5 times 0.2), which eases the
			// selection effect.
			float f=(float)Math.pow(getFrame()*.2f,.5);

			// Tab height grows from 24 to 32 px as f goes from 0 to 1.
			int h=(int)(24+f*8);

			g.kglColor1ui(KWTColor.interpolate(0x666666FF, 0xFF6600FF, f));
			tabback.draw(0,0,bnd.w+5,h+5,g);

			g.kglColor1ui(KWTColor.interpolate(0xFFFFFF00, 0xFFFFFF50, f));
			circle.draw(0,0,40,28,bnd.w-44,h-28,40,28,g);

			g.kglColor1ui(KWTColor.interpolate(0x333333FF,0xCCCCCCFF,f));
			tabborder.draw(0,0,bnd.w+5,h+5,g);

			if(icon!=null){
				g.kglColor1ui(0xffffffff);
				// Centred horizontally and within the top 24 px, sliding down by up to 4 px as the
				// tab becomes selected.
				icon.draw((int)((bnd.w-icon.getRectWidth())*.5f),(int)((24-icon.getRectHeight())*.5f+f*4),g);
			}else if(text!=null){
				g.kglColor1ui(0xffffffff);
				text.paint(0,(int)(f*2),g);
			}

			// Switched off again so the setting does not carry over into later painting.
			g.kglSetEnable(3042,false);
		}


		protected boolean processMouseEvent(MouseEvent e){
			switch(e.getID()){
				case 501:
					// A press on an unselected tab selects it and posts changetab. On the already
					// selected tab it posts selected. In both cases the event is consumed.
					if(!isSelected()){
						playSound(1019);
						AmpedTab.this.setSelectedIndex(idx);
						AmpedTab.this.postActionEvent("changetab",e.getModifiers());
					}else{
						AmpedTab.this.postActionEvent("selected",e.getModifiers());
					}
					e.consume();
					break;
				case 502:
					e.consume();
					break;
				case 506:
					playSound(1002);
					break;
			}
			return super.processMouseEvent(e);
		}


		public boolean isControllerTarget(){
			if(isEnabled()&&isVisible())return true;
			return false;
		}
	}
}
