/*
 * Runs a window that picks game items by category, shows the chosen item's model in a 384x384
 * canvas and saves a small icon from it. Choosing an item points that canvas at the description
 * panel's model and sets createreq, so the next paint draws the model and then reads the canvas
 * area back from the frame buffer. The capture is averaged down to 32x32, reduced to a 128-colour
 * palette image and written under /icon/ in a folder named for the item's kind.
 */
package tool;

import ga2.data.StyleData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedButton;
import ga2.laf.amped2.AmpedScrollPane;
import ga2.laf.amped2.ItemDescription;
import ga2.setting.GameSetting;

import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.ColorReducer;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ListPanel;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ItemEvent;
import raldelin.util.ResourceManager;

public class IconMaker extends KWTApp implements GLConstants{
	BasicListPanel kind;
	AmpedScrollPane itemscroll;
	BasicListPanel items;
	KGLCanvas kglcanvas;
	ItemDescription desc;
	AmpedButton create;
	UserItems ui;
	UserItems.Item item;

	boolean createreq;
	
	public void init(){
		ui=UserItems.getFullItems();
		kind=new BasicListPanel();
		kind.addItem("HEAD");
		kind.addItem("FACE");
		kind.addItem("BODY");
		kind.addItem("DECO");
		kind.setRect(16f,16f,128f,80f);
		add(kind);
		kind.addItemListener(this);
		kind.setSelectedIndex(0);
		
		itemscroll=new AmpedScrollPane(true,false);
		itemscroll.setRect(16f,180f,200f,384f);
		add(itemscroll);
		
		items=new BasicListPanel();
		items.setCellHeight(32);
		items.setListCellRenderer(new ItemCellRenderer());
		itemscroll.setContent(items);
		items.addItemListener(this);
		
		kglcanvas=new KGLCanvas();
		kglcanvas.setRect(240f,180f,384f,384f);
		add(kglcanvas);
		
		desc=new ItemDescription();
		desc.setRect(240f,16f,180f,118f);
		add(desc);
		
		create=new AmpedButton();
		create.setRect(500f,16f,120f,40f);
		add(create);
		
		kwtmanager.setBufferClearColor(0.3f,0.3f,0.3f,1f);
		
		// Loads kind 1, the HEAD entries; the category list maps selected index n to kind n+1, so
		// DECO is kind 4.
		setItems(1);
	}
	protected Container createRoot(){return this;}
	protected int getWidth(){return 720;}
	protected int getHeight(){return 600;}

	public void paint(KWTGraphics g){
		g.setFill(0x006699FF);
		g.fillRect(240f,180f,384f,384f,0f);
		super.paint(g);
		// Checked after super.paint so the model is already in the buffer; clearing the flag first
		// means each request leads to only one capture.
		if(createreq){
			createreq=false;
			createIcon(g);
		}
	}
	void setItems(int kind){
		// Held under the paint lock so a paint never sees the list between being emptied and
		// refilled.
		synchronized(KWTManager.PAINT_LOCK){
			items.removeAllItems();
			UserItems.Item[] i=ui.getList(kind);
			items.addAllItems(i);
			items.revalidate();
		}
	}
	
	public void itemStateChanged(ItemEvent e){
		Object src=e.getSource();
		if(src==items)
			changeItem((UserItems.Item)items.getSelectedItem());
		else if(src==kind)
			setItems(1+kind.getSelectedIndex());
	}
	void changeItem(UserItems.Item i){
		item=i;
		synchronized(KWTManager.PAINT_LOCK){
			desc.setItem(i);
			// Kind 4 items with a visible preview show its player view; others reuse the
			// description canvas's model and matrix, so the capture shows the same angle.
			if(i.kind==4&&desc.preview.isVisible())
				kglcanvas.setKGL(desc.preview.getPlayerView());
			else{
				kglcanvas.setKGL(desc.kglcanvas.getKGL().getModel());
				kglcanvas.getKGL().mat.set(desc.kglcanvas.getKGL().mat);
			}
			if(i.kind==3){
				StyleData.Body b=GameSetting.getSetting().getBody(i.id);
				// Body items fit a fixed box shrunk by the square of the base scale: a base scale
				// of 2 gives 0.25 of the box.
				kglcanvas.fit(new Rect3D(0f,0.3f,0f,0.2f,0.2f,0.2f).scale(1f/(float)Math.pow(b.getBuild().basescale,2)));
			}
			createreq=true;
		}
	}
	void createIcon(GLGraphics g){
		// Flushes pending drawing so the read sees the finished frame.
		g.kglFlush();
		ArrayGLImage agi=new ArrayGLImage(384,384,GL_RGBA,32821);
		GLImage.setPackMode(0,0,0,1,g);
		// The canvas top is at y 180 with height 384 in a 600-high window; counting rows from the
		// bottom edge puts its lower edge at 600-180-384=36.
		g.kglReadPixels(240,36,384,384,GL_RGBA,32821,agi.getPixels());
		ArrayGLImage agi32=compact(agi);
		CLUGLImage ci=new ColorReducer().convert(agi32,128);
		Resource dir=ResourceManager.getResource("/icon/"+UserItems.kindname[item.kind]);
		// Named by item id, so item 12 is saved as 12.agi in the folder named for its kind.
		dir.create(item.id+".agi", ci);
		repaint();
	}
	// Shrinks the 384x384 capture to 32x32 by averaging each 12x12 block
	ArrayGLImage compact(ArrayGLImage src){
		ArrayGLImage a32=new ArrayGLImage(32,32,GL_RGBA,32821);
		int[] p=(int[])src.getPixels();
		int[] p32=(int[])a32.getPixels();
		for(int y=0;y<32;y++)
			for(int x=0;x<32;x++){
				int a=0,b=0,g=0,r=0;
				for(int v=0;v<12;v++)
					for(int u=0;u<12;u++){
						int pix=p[(x*12+u)+(y*12+v)*384];
						// Red sits in the top byte and alpha in the lowest; the unsigned shift
						// keeps red non-negative, and 144 full bytes sum to 36720, well within an
						// int.
						r+=pix>>>24;
						g+=(pix>>>16)&0xFF;
						b+=(pix>>>8)&0xFF;
						a+=(pix)&0xFF;
					}
				// Integer division by the 144 pixels of a block truncates: a red sum of 18360
				// gives 127.
				r/=144;
				g/=144;
				b/=144;
				a/=144;
				p32[x+y*32]=((r&0xFF)<<24)|((g&0xFF)<<16)|((b&0xFF)<<8)|((a)&0xFF);
			}
		return a32;
	}
	static class ItemCellRenderer extends BasicListPanel.ResourceListCellRenderer{
		Texture icon;
		TextFigure idfig;
		ItemCellRenderer(){
			setTextAlignment(3);
			setIntercellSpacing(new Vector2D(128f,0f));
			TextStyle ts=new TextStyle("C21small",null,new Vector2D(1,1));
			idfig=new TextFigure();
			idfig.setTextStyle(ts,null);
			idfig.setAlignment(5);
			idfig.setColor(CosmicStyle.green);
			Stroke s1=new Stroke(CosmicStyle.gray2,1);
			Stroke s2=new Stroke(CosmicStyle.gray5,1);
			setTextStyle(ts);
			setBackgroundFill(0,CosmicStyle.gray1fill);
			setBackgroundFill(1,CosmicStyle.gray1fill);
			setBackgroundFill(2,CosmicStyle.gray2fill);
			setBackgroundFill(3,CosmicStyle.gray1fill);
			setBackgroundFill(4,CosmicStyle.gray2fill);
			setBorderStroke(0,s1);
			setBorderStroke(1,s1);
			setBorderStroke(2,s1);
			setBorderStroke(3,s2);
			setBorderStroke(4,s2);
		}
		public void setRect(float x,float y,float w,float h){
			super.setRect(x,y,w,h);
			idfig.setRect(x+56,y,56,h);
		}

		public void paint(KWTGraphics g){
			g.setFill(drawingFigure.getFill());
			g.fillRect(x+4,y+1,w-8,h-2,2);
			g.setStroke(drawingFigure.getInnerStroke(),null);
			g.drawRect(x+4,y+1,w-8,h-2,2);
			textFigure.paint(g);
			idfig.paint(g);
			g.kglColor1ui(-1);
			if(icon!=null){
				icon.bind(g);
				icon.draw(x,y,g);
			}
		}
		public Figure getListCellRendererFigure(ListPanel list,Object val,
			int index,int viewstate){
			if(val instanceof UserItems.Item){
				UserItems.Item i=(UserItems.Item)val;
				// Each call loads the item's icon into the shared field and passes an empty name
				// on, so the cell shows icon and id but no base text.
				icon=Texture.fromResource(ResourceManager.getResource(i.getAmpedItem().getIcon()));
				idfig.setText(Integer.toString(i.id));
				String name="";
				return super.getListCellRendererFigure(list,name,index,viewstate);
			}
			else
				return super.getListCellRendererFigure(list,val,index,viewstate);
		}
	}
}
