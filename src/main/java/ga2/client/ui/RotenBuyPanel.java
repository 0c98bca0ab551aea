/*
 * Runs a modal stall window where the viewer browses one seller's items on a grid of 3 by 2 cells
 * per page and buys them. The base panel loads its layout and builds the six cells once. setData
 * then keeps clones of the viewer's info and items, shows the host and customer faces, and fills
 * the cells from a RotenInfo. Clicking a cell opens an ItemPopup, and each variant supplies its
 * own doBuy: Lounge sends a buy command and applies the reply, Dungeon sends a matching event, and
 * Global lets the buyer choose a count and drives a scripted NPC talk with an auto-close timer.
 * ShopRoten extends Global but fills its cells from shop data, filtered by money and getability in
 * updateRotenList. Results come back through updateSoldOut, updateCustomers and updateUserItems,
 * which redraw the cells and the money labels.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.AccessoryData;
import ga2.data.AmpedItem;
import ga2.data.DungeonShopData;
import ga2.data.DungeonSkillData;
import ga2.data.GlobalShopData;
import ga2.data.ItemAdditionalData;
import ga2.data.MaterialData;
import ga2.data.ShopData;
import ga2.data.SkillData;
import ga2.data.TechData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.WeaponData;
import ga2.data.net.AmpedException;
import ga2.data.net.ChatMessage;
import ga2.data.net.RotenInfo;
import ga2.gfx.FacePreview;
import ga2.gfx.PlayerAvatorView;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.NumberCounter;
import ga2.laf.amped2.PageSelect2;
import ga2.laf.amped2.ShopItemPreview;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.RotenChatLog;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.CustomButton;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.TextStyle;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.scp.KClass;
import raldelin.scp.KMethod;
import raldelin.util.RaldelinUtil;

/**
 * Subclasses must supply user lookup, both close paths and the popup type. The base holds the
 * page, list, face and money state that every variant shares.
 */
public abstract class RotenBuyPanel extends Window
{
	/**
	 * Layout loaded in the constructor; its library also supplies the cell and customer-face
	 * templates.
	 */
	KWTStruct srt;
	TextFigure name;
	TextFigure gmcash;
	TextFigure rmcash;
	AmpedButton2 exit;
	PageSelect2 page;
	Container panel;
	CustomButton left;
	CustomButton right;
	
	/**
	 * Index of the first customer face shown; the left and right buttons keep it between 0 and the
	 * last index of faces.
	 */
	int facepos=0;
	KeeperFace keeper;
	KGLCanvas keeperface;
	ItemList list;
	RotenInfo rinfo;
	/**
	 * UserInfo entries of customers that getUserInfo could resolve; updateCustomers clears and
	 * refills it.
	 */
	ArrayList faces=new ArrayList();
	CustomerFaceList facelist;
	ItemPopup popup;
	RotenChatLog chatlog;
	
	StageConnector con;
	/**
	 * Clone of the viewer's own UserInfo, used for item previews and as the buyer entry id.
	 */
	UserInfo info;
	/**
	 * Viewer's items; the header money labels, affordability checks and getable checks all read
	 * this copy.
	 */
	UserItems items;
	/**
	 * Set only by Lounge; it turns on the rotenmaxprice cap in both the cell states and the
	 * popup's ok button.
	 */
	boolean isLoungeRoten;
	
	/**
	 * Page count is computed as (n-1)/LWIDTH/LHEIGHT+1: 6 items give 1 page, 7 give 2, and 0 gives
	 * 1 because -1/3 truncates to 0.
	 */
	private static final int LWIDTH=3;
	private static final int LHEIGHT=2;
	
	/**
	 * May return null for an unknown id; every caller in this class skips null results.
	 */
	abstract UserInfo getUserInfo(int eid);
	public abstract void close();
	public abstract void forceClose();
	protected abstract ItemPopup createPopup(UserItems.Item ui,ShopData.Item si,int idx,boolean shoproten);
	
	/**
	 * Does nothing here; only Lounge opens a real player menu.
	 */
	void showPlayerMenu(float x,float y,UserInfo ui,int mode)
	{
		
	}

	/**
	 * The struct must be set before any named lookup. The list type is chosen by the runtime
	 * class, which is already ShopRoten while this super constructor runs, even though ShopRoten's
	 * own fields are not yet assigned.
	 */
	public RotenBuyPanel()
	{
		srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/roten_buy2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		updateMatrix();
		panel=(Container)findNamedComponent("panel",this);
		(exit=(AmpedButton2)findNamedComponent("exit",panel)).addActionListener(this);
		(page=(PageSelect2)findNamedComponent("page",panel)).addActionListener(this);
		name=(TextFigure)findNamedFigure("name",panel);
		Container c=(Container)findNamedComponent("gmcash",panel);
		gmcash=(TextFigure)c.findFigure("gmprice");
		c=(Container)findNamedComponent("rmcash",panel);
		c.skipFrameTo(1.0f);
		rmcash=(TextFigure)c.findFigure("rmprice");
		keeperface=(KGLCanvas)findNamedComponent("keeperface",panel);
		(left=(CustomButton)findNamedComponent("left",panel)).addActionListener(this);
		(right=(CustomButton)findNamedComponent("right",panel)).addActionListener(this);
		if(this instanceof RotenBuyPanel.ShopRoten)
			list=new ShopRotenItemList((Container)findNamedComponent("listcnt",panel));
		else
			list=new ItemList((Container)findNamedComponent("listcnt",panel));
		// Creates the six cells once; later page changes only rewrite their contents.
		list.setupList();
		setModal(KWTManager.PS4_CONTROL);
	}
	
	/**
	 * chatlog is only created in the Lounge and Dungeon setData; Global overrides this method to
	 * return the panel itself.
	 */
	protected Component focusComponent()
	{
		return chatlog.input;
	}

	/**
	 * Convenience overload that uses the connector's own item list as the viewer's items.
	 */
	public final void setData(StageConnector c,UserInfo host,RotenInfo ri)
	{
	    setData(c,c.getUserData().items,host,ri);
	}
	
	/**
	 * Only ShopRoten lists respond. The full shop list is loaded without filtering, and the page
	 * count is taken from its unfiltered length.
	 */
	public void getRotenList()
	{
		if(list instanceof ShopRotenItemList)
		{
			GameSetting set=GameSetting.getSetting();
			((ShopRotenItemList)list).silist=set.getShopRotenData().getShopList(con,GetAmped2.getAmped2(),items);
			((ShopRotenItemList)list).updateList();
			int num=((ShopRotenItemList)list).silist.length;
			page.setPageNum((num-1)/LWIDTH/LHEIGHT+1);
		}
	}

	/**
	 * Filters silist in place, so each call narrows the result of the previous one. When setpage
	 * is false the page count is left unchanged.
	 */
	public void updateRotenList(boolean setpage)
	{
		if(list instanceof ShopRotenItemList)
		{
			((ShopRotenItemList)list).updateRotenList();
			((ShopRotenItemList)list).updateList();
			if(setpage)
			{
				int num=((ShopRotenItemList)list).silist.length;
				page.setPageNum((num-1)/LWIDTH/LHEIGHT+1);
			}
		}
	}	

	/**
	 * info and items are set before setRotenInfo because the cells read both. facelist must exist
	 * before setRotenInfo, since updateRotenInfo calls facelist.setup.
	 */
	public void setData(StageConnector c,UserItems ui,UserInfo host,RotenInfo ri)
	{
		con=c;
		info=(UserInfo)c.getUserData().info.clone();
		updateUserItems(ui);
		name.setText(host.name);
		FacePreview fp=new FacePreview(host);
		keeperface.setKGL(fp);
		keeper=new KeeperFace(host);
		add(keeper);
		facelist=new CustomerFaceList();
		((Container)findNamedComponent("customer",panel)).add(facelist);
		setRotenInfo(ri);
	}
	
	public void setRotenInfo(RotenInfo ri)
	{
		rinfo=ri;
		updateRotenInfo();
	}
	
	/**
	 * With no RotenInfo the page count falls back to 100 items: (99)/3/2+1 gives 17 pages. The
	 * cells meanwhile show empty slots.
	 */
	protected void updateRotenInfo()
	{
		if(rinfo!=null)
		{
			// Unresolved customer ids are left out of faces but stay in rinfo.
			int[] ceid=rinfo.getCustomers();
			for(int l=0;l<ceid.length;l++)
			{
				UserInfo ui=getUserInfo(ceid[l]);
				if(ui!=null)
					faces.add(ui);
			}
			facelist.setup(faces,facepos);
		}
		list.updateList();
		page.setPageNum((((rinfo!=null)?rinfo.getItemsNum():100)-1)/LWIDTH/LHEIGHT+1);
	}
	
	/**
	 * Keeps a clone and rewrites both the game-money and real-money labels from it.
	 */
	public void updateUserItems(UserItems ui)
	{
		items=(UserItems)ui.clone();
		gmcash.setText(""+items.getGameMoney());
		rmcash.setText(""+items.getRealMoney());
	}
	
	public RotenChatLog getRotenChat()
	{
		return chatlog;
	}
	
	public int getHostID()
	{
		// Returns -1 while no RotenInfo has been set.
		if(rinfo==null)
			return -1;
		return rinfo.host;
	}
	
	public UserItems.Item getItem(int idx)
	{
		if(rinfo==null)
			return null;
		return rinfo.getItem(idx);
	}
	
	/**
	 * Rebuilds the customer ids in rinfo and the faces list together, then makes the chat log
	 * refresh its targets. Does nothing before a RotenInfo exists.
	 */
	public void updateCustomers(int[] ceid)
	{
		if(rinfo==null)
			return;
		rinfo.clearCustomer();
		faces.clear();
		for(int l=0;l<ceid.length;l++)
		{
			rinfo.addCustomer(ceid[l]);
			UserInfo ui=getUserInfo(ceid[l]);
			if(ui!=null)
				faces.add(ui);
		}
		facelist.setup(faces,facepos);
		chatlog.refreshTarget();
	}

	/**
	 * rinfo is marked first so that the redrawn cells and addSoldMessage both see the sold state.
	 */
	public void updateSoldOut(int eid,int idx,int num)
	{
		if(rinfo!=null)
			rinfo.soldout(eid,idx,num);
		list.updateList();
		addSoldMessage(eid,idx,num);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Object src=e.getSource();
		// A page change only needs a redraw, because updateList reads the current page itself.
		if(src==exit)
			close();
		else if(src==page)
			list.updateList();
		else if(src==left)
		{
			if(facepos>0)
			{
				facepos--;
				facelist.setup(faces,facepos);
			}
		}
		else if(src==right)
		{
			// Stops at the last face, so at least one face stays on screen.
			if(facepos+1<faces.size())
			{
				facepos++;
				facelist.setup(faces,facepos);
			}
		}
	}

	public void start()
	{
		panel.moveFrameTo(6.0f,50.0f);
		super.start();
	}

	/**
	 * Posts a chat line of type 11 from the viewer's entry id, naming the buyer and the item.
	 * Nothing is posted if either lookup fails.
	 */
	void addSoldMessage(int eid,int idx,int num)
	{
		UserInfo ui=getUserInfo(eid);
		UserItems.Item i=null;
		if(rinfo!=null)
			i=rinfo.getItem(idx);
		if(ui!=null && i!=null)
		{
			String msg=String.format(GameSetting.getSetting().getLocalText("$chatinfo.info.roten_buylog"),ui.name,i.getName());
			ChatMessage m=new ChatMessage((byte)11,info.entryid,msg);
			chatlog.addMessage(m);
		}
	}

	/**
	 * Control checks 4100 and 4101 go to the page selector; every other check uses the default
	 * lookup.
	 */
	public Component getCurrentControlComponent(int check)
	{
		if(check!=4100 && check!=4101)
			return super.getCurrentControlComponent(check);
		return page;
	}

	/**
	 * Maps the current page of a RotenInfo onto the six reused cells.
	 */
	class ItemList
	{
		Container cnt;
		ContainerData mcd;
		ListItem[] listitems;
		
		public ItemList(Container c)
		{
			cnt=c;
			// Template panel for one cell; its bounds set the grid spacing.
			mcd=srt.getLibrary().getPanel("shopitemtab_l");
			listitems=new ListItem[LWIDTH*LHEIGHT];
		}
		
		void setupList()
		{
			cnt.clear();
			for(int l=0;l<LWIDTH*LHEIGHT;l++)
			{
				ListItem li=createListItem(mcd,false);
				// Cells are laid out row by row with a 2-unit gap; for example, l=4 gives column 1
				// and row 1, at (w+2, h+2).
				li.setPosition(l%LWIDTH*(mcd.bnd.w+2),l/LWIDTH*(mcd.bnd.h+2));
				ImageFigure ifig=(ImageFigure)findNamedFigure("clock",li);
				ifig.setVisible(false);
				cnt.add(li);
				listitems[l]=li;
			}
		}
		
		/**
		 * Runs under PAINT_LOCK so painting never sees half-updated cells. base is page*6, so page
		 * 2 shows indices 12 to 17. Indices at or past the item count clear their cell with -1.
		 */
		void updateList()
		{
			synchronized(KWTManager.PAINT_LOCK)
			{
				int base=page.getCurrentPage()*LWIDTH*LHEIGHT;
				// Fallback count used when there is no RotenInfo; each cell then gets a null item
				// and shows as empty.
				int itemsnum=200;
				if(rinfo!=null)
					itemsnum=rinfo.getItemsNum();
				for(int l=0;l<LWIDTH*LHEIGHT;l++)
				{
					int idx=base+l;
					if(idx<itemsnum)
					{
						UserItems.Item ui=null;
						if(rinfo!=null)
							ui=rinfo.getItem(idx);
						listitems[l].setItem(idx,ui);
						// Applied after setItem, so in the lounge an over-cap price overrides any
						// state setItem chose with state 1.
						if(isLoungeRoten && ui!=null && ui.price > FluidSetting.getSetting().rotenmaxprice)
							listitems[l].setState(1);
					}
					else
						listitems[l].setItem(-1,null);
				}
				cnt.revalidate();
			}
		}
	}
	
	/**
	 * Fills the cells from a ShopData list rather than from a RotenInfo. silist is assigned by
	 * getRotenList.
	 */
	class ShopRotenItemList extends ItemList
	{
		public ShopData.Item[] silist;
		
		public ShopRotenItemList(Container c)
		{
			super(c);
		}
		
		/**
		 * An item is kept only if its price fits the viewer's game money when its money type is 0,
		 * fits real money when it is 1, it is not private, and the viewer can get it. For example,
		 * a type-0 item priced 500 is dropped when game money is 300. Other money types pass both
		 * price tests.
		 */
		void updateRotenList()
		{
			ArrayList a=new ArrayList();
			for(int i=0;i<silist.length;i++)
			{
				if(		(silist[i].getMoneyType()!=0 || 
						 silist[i].getPrice()<=items.getGameMoney()) && 
						(silist[i].getMoneyType()!=1 ||
						 silist[i].getPrice()<=items.getRealMoney()) &&
						!silist[i].isPrivately() &&
						items.isGetable(silist[i].kind,silist[i].id,silist[i].num))
					a.add(silist[i]);
			}
			silist=(ShopData.Item[])a.toArray(new ShopData.Item[a.size()]);
		}
		
		/**
		 * Same grid as the base, but the cells are flagged shoproten so that a click opens a
		 * ShopItemPopup.
		 */
		void setupList()
		{
			cnt.clear();
			for(int l=0;l<LWIDTH*LHEIGHT;l++)
			{
				ListItem li=createListItem(mcd,true);
				li.setPosition(l%LWIDTH*(mcd.bnd.w+2),l/LWIDTH*(mcd.bnd.h+2));
				ImageFigure ifig=(ImageFigure)findNamedFigure("clock",li);
				ifig.setVisible(false);
				cnt.add(li);
				listitems[l]=li;
			}
		}
		
		/**
		 * A null silist counts as empty. The setState(0) after setShopItem replaces whatever state
		 * setShopItem chose.
		 */
		void updateList()
		{
			synchronized(KWTManager.PAINT_LOCK)
			{
				int base=page.getCurrentPage()*LWIDTH*LHEIGHT;
				int itemsnum=(silist==null)?0:silist.length;
				for(int l=0;l<LWIDTH*LHEIGHT;l++)
				{
					int idx=base+l;
					if(idx<itemsnum)
					{
						ShopData.Item si=silist[idx];
						listitems[l].setShopItem(idx,si);
						listitems[l].setState(0);
					}
					else
						listitems[l].setShopItem(-1,null);
				}
				cnt.revalidate();
			}
		}
	}
	
	/**
	 * Factory hook; Dungeon and Global return their own cell types.
	 */
	protected ListItem createListItem(ContainerData cd,boolean shoproten)
	{
		return new ListItem(cd,shoproten);
	}
	
	/**
	 * Fixed strip that shows at most four customer faces side by side.
	 */
	public class CustomerFaceList extends Container
	{
		ContainerData cd;
		public CustomerFaceList()
		{
			cd=(ContainerData)srt.getLibrary().getPanel("e:charaface");
			setRect(36,21,230,50);
		}
		
		/**
		 * Skin resources of the old avatar models are disposed before the faces are cleared. Faces
		 * pos to pos+3 are then added, each shifted by the cell width plus 2; with pos=2 and 7
		 * faces, faces 2 to 5 are shown.
		 */
		public void setup(ArrayList uil,int pos)
		{
			synchronized(KWTManager.PAINT_LOCK)
			{
				for(int i=0;i<getComponentCount();i++)
				{
					CustomerFace cf=(CustomerFace)componentAt(i);
					if(cf.face.getKGL().getModel() instanceof PlayerAvatorView)
					{
						PlayerAvatorView pav=(PlayerAvatorView)cf.face.getKGL().getModel();
						pav.disposeSkin();
					}
				}
				clear();
				for(int i=pos;i<uil.size();i++)
				{
					if(i>=pos+4)
						return;
					CustomerFace cf=new CustomerFace(cd,(UserInfo)uil.get(i));
					cf.p.x+=(cd.bnd.w+2)*(i-pos);
					add(cf);
				}
			}
		}
	}
	
	/**
	 * One clickable customer face with a name label.
	 */
	class CustomerFace extends Container
	{
		TextFigure cname;
		UserInfo ui;
		KGLCanvas face;
		
		public CustomerFace(ContainerData c,UserInfo u)
		{
			ui=u;
			setContainerData(c,srt.getLibrary());
			bnd.set(c.bnd);
			setCursor(KWTManager.getLibrary().getCursor("finger"));
			cname=(TextFigure)findNamedFigure("name",this);
			cname.setText(u.name);
			FacePreview fp=new FacePreview(ui);
			face=(KGLCanvas)findNamedComponent("face",this);
			face.setKGL(fp);
		}
		
		protected boolean processMouseEvent(MouseEvent e)
		{
			switch(e.getID())
			{
			// Event 501 with modifier bit 0x40 opens the player menu at the face centre in mode
			// 16. Event 506 shows the name and 507 hides it. All events still reach the
			// superclass.
			case 501:
				if((e.getModifiers()&0x40)!=0)
				{
					Vector2D v=getGlobalPosition(bnd.w/2,bnd.h/2);
					showPlayerMenu(v.x,v.y,ui,16);
				}
				break;
			case 506:
				cname.setVisible(true);
				break;
			case 507:
				cname.setVisible(false);
				break;
			}
			return super.processMouseEvent(e);
		}
	}

	/**
	 * Transparent overlay copied from the keeper canvas at a fixed rect, so that the host face can
	 * take clicks.
	 */
	class KeeperFace extends Container
	{
		UserInfo ui;
		
		public KeeperFace(UserInfo u)
		{
			setContainerData(keeperface.extractContainerData(),srt.getLibrary());
			setRect(560,95,(float)((KGLCanvas)keeperface).bnd.w,(float)((KGLCanvas)keeperface).bnd.h);
			setCursor(KWTManager.getLibrary().getCursor("finger"));
			ui=u;
		}
		
		protected boolean processMouseEvent(MouseEvent e)
		{
			switch(e.getID())
			{
			case 501:
				// Uses a fixed screen position instead of the overlay's global position.
				if((e.getModifiers()&0x40)!=0)
					showPlayerMenu(560+bnd.w/2,90+bnd.h/2,ui,16);
				break;
			}
			return super.processMouseEvent(e);
		}
	}

	/**
	 * One grid cell. It keeps a UserItems.Item and a ShopData.Item together, and each setter
	 * derives one from the other.
	 */
	class ListItem extends Container
	{
		UserItems.Item uii;
		
		TextFigure iname;
		ShopItemPreview preview;
		Container itemstate;
		Container itemflag;
		Container c_dayprice;
		
		Figure gmback;
		Figure gmicon;
		Figure rmback;
		Figure rmicon;
		TextFigure price;
		TextFigure num;
		TextFigure pack;
		TextFigure msg;
		ShopData.Item si;
		
		int index=0;
		boolean shoproten;
		
		ListItem(ContainerData cd,boolean shop)
		{
			setContainerData(cd,srt.getLibrary());
			bnd.set(cd.bnd);
			shoproten = shop;
		}
		
		/**
		 * Looks up the named parts once and keeps them; the itempack part stays hidden.
		 */
		protected void finishContainerData()
		{
			findNamedComponent("itempack",this).setVisible(false);
			preview=(ShopItemPreview)findNamedComponent("preview",this);
			itemstate=(Container)findNamedComponent("state",this);
			itemflag=(Container)findNamedComponent("flag",this);
			c_dayprice = (Container)findNamedComponent("c_dayprice",this);
			iname=(TextFigure)findNamedFigure("name",this);
			num=(TextFigure)findNamedFigure("num",this);
			pack=(TextFigure)findNamedFigure("pack",this);
			msg=(TextFigure)findNamedFigure("msg",this);
			price=(TextFigure)findNamedFigure("price",this);
			gmback=findNamedFigure("gmback",this);
			gmicon=findNamedFigure("gmicon",this);
			rmback=findNamedFigure("rmback",this);
			rmicon=findNamedFigure("rmicon",this);
		}
		
		/**
		 * index is assigned before getShopItem because subclass overrides look the item up by
		 * index. A null item shows frame 3 with blank labels and no cursor. Otherwise the state is
		 * 1 when sold out, 7 when the item cannot be gotten and has a count, and 8 when it cannot
		 * be gotten and has none.
		 */
		void setItem(int idx,UserItems.Item i)
		{
			index=idx;
			uii=i;
			si=getShopItem(i);
			setState(0);
			setGetType(i);
			itemflag.skipFrameTo(0.0f);
			preview.setUserInfo(info);
			preview.setShopItem(si);
			if(i==null)
			{
				setCursor(null);
				skipFrameTo(3.0f);
				iname.setText("");
				price.setText("");
			}
			else
			{
				setCursor(KWTManager.getLibrary().getCursor("finger"));
				skipFrameTo(0.0f);
				iname.setText(i.getName());
				iname.reduceStrWidth();
				price.setText(String.valueOf(i.price));
				if(rinfo!=null && rinfo.isSoldOut(idx))
					setState(1);
				else if(!items.isGetable(i))
					setState(i.hasNumber()?7:8);
			}
			if(i!=null && i.hasNumber())
			{
				GameSetting set=GameSetting.getSetting();
				// Owned count clamped at 0, plus the pack size of one purchase.
				num.setText(set.getLocalText("$shop.label.num",Integer.valueOf(Math.max(0,items.hasItems(i.kind,i.id)))));
				pack.setText(set.getLocalText("$shop.label.pack",Short.valueOf(i.num)));
			}
			else
			{
				num.setText("");
				pack.setText("");
			}
		}
		
		/**
		 * Shop-side twin of setItem. The price and getable checks use the UserItems.Item built by
		 * getUserItem.
		 */
		void setShopItem(int idx,ShopData.Item i)
		{
			index=idx;
			uii=getUserItem(i);
			si = i;
			setState(0);
			setGetType(uii);
			itemflag.skipFrameTo(0.0f);
			preview.setUserInfo(info);
			preview.setShopItem(si);
			if(i==null)
			{
				setCursor(null);
				skipFrameTo(3.0f);
				iname.setText("");
				price.setText("");
				c_dayprice.setVisible(false);
			}
			else
			{
				setCursor(KWTManager.getLibrary().getCursor("finger"));
				skipFrameTo(0.0f);
				iname.setText(i.getName());
				iname.reduceStrWidth();
				price.setText(String.valueOf(uii.price));
				if(rinfo!=null && rinfo.isSoldOut(idx))
					setState(1);
				else if(!items.isGetable(uii))
					setState(uii.hasNumber()?7:8);
			}
			if(i!=null && uii.hasNumber())
			{
				GameSetting set=GameSetting.getSetting();
				num.setText(set.getLocalText("$shop.label.num",Integer.valueOf(Math.max(0,items.hasItems(i.kind,i.id)))));
				pack.setText(set.getLocalText("$shop.label.pack",Short.valueOf(i.num)));
			}
			else
			{
				num.setText("");
				pack.setText("");
			}
			// When the item's group has more than one price, an alternate offer is shown. A
			// limited item (usableDays not 0) shows the first permanent entry; a permanent item
			// shows the limited entry with the fewest days. For example, a permanent item with
			// 30-day and 7-day siblings shows the 7-day price.
			if(i!=null)
			{
				ShopData.Item basesi = i.getItem(0);
				if(basesi.getPriceNum() > 1)
				{
					ShopData.Item[] list = basesi.getItems();
					ShopData.Item _si = null;
					for(int n=0;n < list.length;n++)
					{
						if(si.equals(list[n]))continue;
						if(si.usableDays != 0) 
						{
							if(list[n].usableDays == 0)
							{
								_si = list[n];
								break;
							}
						}
						else if(list[n].usableDays != 0)
						{
							if((_si == null) || (_si.usableDays > list[n].usableDays))
								_si = list[n];
						}
					}
					if(_si != null)
					{
						Container c = (Container)findNamedComponent("c_clock2",c_dayprice);
						// The clock frame is 1 for offers of at least one day and 0 otherwise. The
						// price panel frame is 1 for money type 1 and 2 otherwise.
						c.skipFrameTo((_si.usableDays>=1)?1:0);
						TextFigure p = (TextFigure)findNamedFigure("price",c_dayprice);
						p.setText(String.valueOf(_si.getPrice()));
						p.reduceStrWidth();						
						c_dayprice.skipFrameTo((_si.getMoneyType() == 1)?1:2);
						c_dayprice.setVisible(true);
					}
				}
				else 
				{
					c_dayprice.setVisible(false);
				}
			}
		}
		
		/**
		 * Builds a minimal shop item from a user item. The price goes to gmprice for gettype 6 and
		 * to rmprice for gettype 7; any other type leaves both prices unset.
		 */
		protected ShopData.Item getShopItem(UserItems.Item i)
		{
			ShopData.Item _si=null;
			if(i!=null)
			{
				_si=new ShopData.Item();
				_si.id=i.id;
				_si.num=i.num;
				_si.kind=i.kind;
				switch(i.gettype)
				{
				case 6:
					_si.gmprice=i.price;
					break;
				case 7:
					_si.rmprice=i.price;
					break;
				}
			}
			return _si;
		}

		/**
		 * Reverse mapping: money type 1 becomes gettype 7, and every other type becomes 6, which
		 * matches the icons setGetType shows.
		 */
		protected UserItems.Item getUserItem(ShopData.Item i)
		{
			UserItems.Item _ui=null;
			if(i!=null)
			{
				_ui=new UserItems.Item();
				_ui.id=i.id;
				_ui.num=(short)i.num;
				_ui.kind=i.kind;
				_ui.gettype=(byte)((i.getMoneyType()==1)?7:6);
				_ui.price=i.getPrice();
			}
			return _ui;
		}

		protected void setState(int s)
		{
			synchronized(KWTManager.PAINT_LOCK)
			{
				itemstate.skipFrameTo(s);
			}
		}
		
		/**
		 * gettype 6 shows the game-money icon and 7 the real-money icon; null or any other type
		 * shows neither.
		 */
		protected void setGetType(UserItems.Item i)
		{
			boolean gmv=(i!=null && i.gettype==6);
			gmback.setVisible(gmv);
			gmicon.setVisible(gmv);
			boolean rmv=(i!=null && i.gettype==7);
			rmback.setVisible(rmv);
			rmicon.setVisible(rmv);
		}
		
		/**
		 * Cells without an item ignore clicks and hover. On event 501, a shop-stall cell opens a
		 * ShopItemPopup; after show2 returns, user data and money are reloaded. The list is
		 * refiltered with a new page count if anything was bought, and refiltered again if the
		 * previous page can be restored.
		 */
		protected boolean processMouseEvent(MouseEvent e)
		{
			if(uii!=null)
			{
				switch(e.getID())
				{
				case 501:
					if(shoproten)
					{
						ShopItemPopup p = createShopItemPopup(si,0,si.num,true,true,false);
						if(p != null)
						{
							p.show2(getKWTManager());
							con.updateUserData(GetAmped2.getAmped2().getUserData().items);
							int n = page.getCurrentPage();
							updateUserItems(con.getUserData().items);
							if(p.isBuyed()) updateRotenList(true);
							if(page.setPage(n)) updateRotenList(false);
						}
					}
					else
					{
						// Other cells open the variant's ItemPopup, which moves from the mouse
						// position toward the screen centre.
						popup=createPopup(uii,si,index,shoproten);
						KWTManager m=getKWTManager();
						Vector2D v=LookAndFeel.getLAF().getSizeDimension();
						popup.setMotion(m.getMousePosition(null,new Vector2D()),new Vector2D((int)(v.x*.5f),(int)(v.y*.5f)));
						popup.show(m);
					}
					break;
				// Hover in (506) plays a sound and rolls the preview; 507 undoes both.
				case 506:
					synchronized(KWTManager.PAINT_LOCK)
					{
						playSound(1002);
						skipFrameTo(1.0f);
						preview.roll(true);
					}
					break;
				case 507:
					synchronized(KWTManager.PAINT_LOCK)
					{
						skipFrameTo(0.0f);
						preview.roll(false);
					}
					break;
				}
			}
			return super.processMouseEvent(e);
		}

		/**
		 * Builds the popup over all entries of the item's price group; the builder may return
		 * null.
		 */
		public ShopItemPopup createShopItemPopup(ShopData.Item sa,int idx,int num,boolean nocart,boolean list,boolean _switch)
		{
			ShopItemPopup p = new ShopItemPopup.Builder(sa.getItems(),idx,num).nocart(nocart).list(list).build();
			if(p != null) p.setShopPanel(con.getUserData(),false,_switch); 
			return p;
		}
		
		/**
		 * Only cells that hold a shop item can be reached by controller navigation.
		 */
		@Override
		public boolean isControllerTarget()
		{
			if(si != null) return true;
			return false;
		}
	}
	
	/**
	 * Purchase dialog for one item. Subclasses choose the layout, buy count, description and
	 * doBuy.
	 */
	abstract class ItemPopup extends AmpedPopupWindow
	{
		AmpedButton2 ok;
		TextFigure iname;
		ItemIconBoard2 icon1,icon2;
		ShopItemPreview preview;
		TextFigure num;
		Container cashp,price,result;
		RichTextFigure desc;
		
		int index;
		UserItems.Item uii;
		ShopData.Item si;
		AmpedItem ai;
		Texture accstuneup;
		Tuneup[] tuneup=new Tuneup[3];
		Container techpreview;
		
		boolean shoproten;
		ShopActPreviewPopup pre;
		
		/**
		 * The item must be non-null because getAmpedItem is called on it; ai itself may be null.
		 * getKWTName is called from this constructor, so overrides must not depend on their own
		 * fields.
		 */
		ItemPopup(UserItems.Item i,ShopData.Item _si,int idx,boolean shop)
		{
			uii=i;
			si = _si;
			ai=i.getAmpedItem();
			index=idx;
			shoproten=shop;
			
			KWTStruct isrt=LookAndFeel.getLAF().getKWTStruct(getKWTName());
			setContainerData(isrt,isrt.getLibrary());
			bnd.set(isrt.bnd);
			updateMatrix();
			setModal(true);
		}
		
		protected String getKWTName()
		{
			return "kwtdocs/roten_sell2.kwt";
		}
		
		protected void finishContainerData()
		{
			(ok=(AmpedButton2)findNamedComponent("ok",this)).
															addActionListener(this);
			preview=(ShopItemPreview)findNamedComponent("preview",this);
			preview.setUserInfo(info);
			preview.setShopItem(si);
			preview.roll(true);
			// Frame 1 is the real-money look (gettype 7) and frame 0 the game-money look; the
			// cash, price and result panels all use it.
			float fr=(uii.gettype==7)?1.0f:0.0f;
			cashp=(Container)findNamedComponent("cash",this);
			cashp.skipFrameTo(fr);
			price=(Container)findNamedComponent("price",this);
			price.skipFrameTo(fr);
			result=(Container)findNamedComponent("result",this);
			result.skipFrameTo(fr);
			num=(TextFigure)findNamedFigure("num",this);
			if(num!=null)
				num.setText(String.valueOf(uii.hasNumber()?uii.num:1));
			iname=(TextFigure)findNamedFigure("name",this);
			iname.setText(uii.getName());
			iname.reduceStrWidth();
			icon1=(ItemIconBoard2)findNamedComponent("icon1",this);
			icon1.setEnabled(false);
			icon2=(ItemIconBoard2)findNamedComponent("icon2",this);
			icon2.setEnabled(false);
			techpreview=(Container)findNamedComponent("tech_preview",this);
			techpreview.addActionListener(this);
			desc=(RichTextFigure)findNamedFigure("desc",this);
			desc.setText(getDesc());
			TechData[] ptd=null;
			// Preview techs come from the accessory's first skill (kind 5), the weapon (kind 7) or
			// a material's card skill (kind 12). The preview button is shown only when at least
			// one tech exists.
			if(ai!=null)
			{
				switch(uii.kind)
				{
				case 5:
					ptd=((AccessoryData)ai).skill[0].previewTec;
					break;
				case 7:
					ptd=((WeaponData)ai).previewTec;
					break;
				case 12:
					MaterialData md=(MaterialData)ai;
					if(md.cardskill>0)
					{
						SkillData skill=GameSetting.getSetting().getSkill(md.cardskill);
						if(skill!=null)
							ptd=skill.previewTec;
					}
					break;
				}
			}
			techpreview.setVisible(ptd!=null && ptd.length>0);
			// The description frame shrinks by the height setSkill used: with two tune-up lines,
			// 2+14*2=30, so the height becomes 76 instead of 106.
			int c=setSkill();
			Figure frame=findNamedFigure("frame",this);
			frame.setRect(11,227,327,106-c);
			updateBuyNum();
		}
		
		/**
		 * Works on a clone scaled by the buy count. For example, a pack of 10 priced 200, bought 3
		 * times, shows 30 items for 600, and the result shown is money minus 600.
		 */
		protected void updateBuyNum()
		{
			UserItems.Item i=(UserItems.Item)uii.clone();
			int buynum=getBuyNum();
			i.num*=buynum;
			i.price*=buynum;
			boolean rm=i.gettype==7;
			int money=rm?items.getRealMoney():items.getGameMoney();
			String t=rm?"rmprice":"gmprice";
			cashp.setText(t,String.valueOf(money));
			price.setText(t,String.valueOf(i.price));
			result.setText(t,String.valueOf(money-i.price));
			UserItems.Item[] ii={i};
			icon1.setItems(ii);
			icon2.setItems(ii);
			if(shoproten)
				ok.setEnabled(true);
			else
			{
				// Outside shop stalls, ok needs the stall to allow this buyer that count, enough
				// money and a getable item. In the lounge, the price cap can disable it
				// afterwards.
				ok.setEnabled(rinfo.isBuyable(info.entryid,index,buynum) &&
				      	      money>=i.price &&
				      	      items.isGetable(i));
	        	if(isLoungeRoten && i.price > FluidSetting.getSetting().rotenmaxprice)
					ok.setEnabled(false);
			}
		}
		
		protected int getBuyNum()
		{
			return 1;
		}
		
		protected String getDesc()
		{
			return (ai==null)?"":ai.getDesc();
		}
		
		/**
		 * Returns the height taken by extra skill lines; the base adds none.
		 */
		protected int setSkill()
		{
			return 0;
		}
		
		/**
		 * The 400 ms sleep runs on the calling thread so the blink is seen. If the sleep is
		 * interrupted, the popup returns without buying or closing. Otherwise it closes after
		 * either buying or showing the low-money notice.
		 */
		public void actionPerformed(ActionEvent e)
		{
			Object src=e.getSource();
			if(src==ok)
			{
				playSound(1029);
				ok.performMethod("blink");
				try
				{
					Thread.sleep(400);
				}
				catch(Exception ex)
				{
					return;
				}
				if(((uii.gettype==7)?items.getRealMoney():items.getGameMoney())>=uii.price)
					doBuy();
				else
					AmpedPopupWindow.smallInfoPopup("$shop.err.lessmoney",this,1);
				end();
			}
			else if(src==techpreview)
				actionPreview();
		}

		/**
		 * Kinds other than 5, 7 and 12 open the popup without setting up a preview. The popup is
		 * centred by offsetting its bounds by half its size and placing it at the screen centre.
		 * pre is kept so that end and checkEnd can see it.
		 */
		void actionPreview()
		{
			ShopActPreviewPopup pp = new ShopActPreviewPopup();
			switch(uii.kind)
			{
			case 5:
				pp.setupAccsPreview(info,(short)uii.id,0);
				break;
			case 7:
				pp.setupWeaponPreview(info,(short)uii.id);
				break;
			case 12:
				pp.setupCardTecPreview(info,(short)uii.id);
				break;
			}
			KWTManager m=getKWTManager();
			Vector2D v=LookAndFeel.getLAF().getSizeDimension();
			pp.setMotion(m.getMousePosition(null,new Vector2D()),new Vector2D((int)(v.x*.5f),(int)(v.y*.5f)));
			pp.bnd.x=(int)(-pp.bnd.w*.5f);
			pp.bnd.y=(int)(-pp.bnd.h*.5f);
			pp.p.x=(int)(v.x*.5f);
			pp.p.y=(int)(v.y*.5f);
			pre=pp;
			pp.show(m);
		}
		
		/**
		 * The open preview is closed before the dialog itself.
		 */
		public void end()
		{
			if(pre!=null)
			{
				pre.setEnabled(false);
				pre.end();
			}
			setEnabled(false);
			super.end();
		}
		
		/**
		 * While a preview is open, the next event only clears pre and does not close the dialog.
		 */
		protected boolean checkEnd(Event e)
		{
			if(pre!=null)
			{
				pre=null;
				return false;
			}
			switch(e.getID())
			{
			case 401:
				// escape key
				if(((KeyEvent)e).getKeyCode()==27)
					return true;
				break;
			// Event 16385 also closes the dialog.
			case 16385:
				return true;
			}
			return false;
		}
		
		abstract void doBuy();

		/**
		 * Text line drawn over the accstuneup texture, with blending switched on only for that
		 * texture.
		 */
		class Tuneup extends TextFigure
		{
			public void paint(KWTGraphics g)
			{
				g.kglSetEnable(3042,true);
				g.kglSetBlend(1);
				g.kglColor1ui(0xffffffff);
				accstuneup.draw(x,y,w,h,g);
				g.kglSetEnable(3042,false);
				super.paint(g);
			}
		}
	}
	
	/**
	 * Shop stall built on Global's no-argument constructor, so vender is null and minimumtime is
	 * 0. Its cells come from shop data, which is why updateRotenInfo does nothing. Opening sets
	 * emotion -722 on the ad panel, and close sets -723.
	 */
	public static class ShopRoten extends RotenBuyPanel.Global
	{
	    CharaPreviewPanel shopAds;
	    
		public ShopRoten(CharaPreviewPanel _shopAds)
		{	
			shopAds = _shopAds;
			shopAds.performEmotion(-722);
		}
		
		/**
		 * Sends event 77 with the mark for the player; close clears it with 0.
		 */
		public void setPlayerMark(int mark)
		{
			if(con==null || con.getPlayer()==null) return;
			PlayerModel pm = con.getPlayer();
			synchronized(KWTManager.PAINT_LOCK)
			{
				pm.sendEvent(BasicAmpedEvent.create(pm.getID(),77,mark));
			}
		}
		
		/**
		 * Only acts when the current stage is a matching room.
		 */
		public void readyCancel(boolean send)
		{
			Container c = GetAmped2.getAmped2().getStageConnector().getStagePanel();
			if(c instanceof MatchingRoomStagePanel)
				((MatchingRoomStagePanel)c).readyCancel(send);
		}
	
		protected void updateRotenInfo()
		{
		}
	
		/**
		 * Closing ends any open popup, clears the player mark and cancels ready without sending
		 * before the window ends.
		 */
		public void close()
		{
			setEnabled(false);
			if(popup!=null)
				popup.end();
			playSound(closesid);
			performMethod("hide");
			shopAds.performEmotion(-723);
			setPlayerMark(0);
			readyCancel(false);
			end();
		}		
	}
	
	public static class Lounge extends RotenBuyPanel
	{
		public Lounge()
		{
			isLoungeRoten=true;
		}
		
		UserInfo getUserInfo(int eid)
		{
			return ((LoungeStagePanel)con.getStagePanel()).getUserInfo(eid);
		}
		
		/**
		 * The chat log is created after super.setData and is then bound to the stall info and
		 * opened as a tell to the host.
		 */
		public void setData(StageConnector c,UserItems ui,UserInfo host,RotenInfo ri)
		{
			super.setData(c,ui,host,ri);
			chatlog=new RotenChatLog.Lounge();
			chatlog.setContainer((Container)findNamedComponent("chatboard",this),c,ri);
			chatlog.addTell(host,false);
		}
		
		void showPlayerMenu(float x,float y,UserInfo ui,int mode)
		{
			((LoungeStagePanel)con.getStagePanel()).toppanel.showPlayerMenu(x,y,ui,mode);
		}
		
		/**
		 * Tells the server the viewer left this stall (-1 if none), then has the lounge close its
		 * shop reference under PAINT_LOCK.
		 */
		public void close()
		{
			if(GetAmped2.getAmped2()!=null){
			    GetAmped2.getAmped2().onewayCommand(null,"leave_roten",rinfo!=null?rinfo.host:-1);
			}
			playSound(closesid);
			performMethod("hide");
			if(getParent() instanceof LoungeStagePanel)
			{
				LoungeStagePanel lsp=(LoungeStagePanel)getParent();
				synchronized(KWTManager.PAINT_LOCK)
				{
					lsp.closeShop();
				}
			}
			end();
		}
		
		/**
		 * The shop-closed notice is shown only while the panel is attached to a manager.
		 */
		public void forceClose()
		{
			if(popup!=null)
				popup.end();
			if(getKWTManager()!=null)
				AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.shopclosed",this,1);
			playSound(closesid);
			performMethod("hide");
			if(getParent() instanceof LoungeStagePanel)
			{
				LoungeStagePanel lsp=(LoungeStagePanel)getParent();
				synchronized(KWTManager.PAINT_LOCK)
				{
					lsp.closeShop();
				}
			}
			end();
		}
		
		protected ItemPopup createPopup(UserItems.Item i,ShopData.Item si,int idx,boolean shoproten)
		{
			return new ItemPopup(i,si,idx,shoproten);
		}
		
		class ItemPopup extends RotenBuyPanel.ItemPopup
		{
			ItemPopup(UserItems.Item i,ShopData.Item _si,int idx,boolean shop)
			{
				super(i,_si,idx,shop);
			}
			
			protected int setSkill()
			{
				int c=0;
				if(uii.kind==5)
				{
					accstuneup=KWTManager.getLibrary().getImage("accstuneup");
					for(int l=0;l<tuneup.length;l++)
					{
						tuneup[l]=new Tuneup();
						tuneup[l].setSpacing(new Vector2D(4.0f,0));
						tuneup[l].setColor(new KWTColor(0xffff33ff));
						tuneup[l].setTextStyle(new TextStyle("gothic",null,new Vector2D(1,1)),KWTManager.getLibrary());
						tuneup[l].setAlignment(8);
						tuneup[l].setRect(11,291+14*l,327,12);
						addFigure(tuneup[l]);
						tuneup[l].setVisible(false);
					}
					for(int l=2;l>=0;l--)
					{
						int sid=uii.getTuneUp(l);
						SkillData s=GameSetting.getSetting().getSkill(sid);
						if(s!=null)
						{
							int idx=tuneup.length-c-1;
							DungeonSkillData ds;
							if((s instanceof DungeonSkillData)&&(ds=(DungeonSkillData)s).useValue())
							{
								Object o=null;
								if(rinfo!=null)
									o=rinfo.getInfo(index,sid);
								if(o instanceof ItemAdditionalData.Info)
								{
									ItemAdditionalData.Info iadinfo=(ItemAdditionalData.Info)o;
									GameSetting set=GameSetting.getSetting();
									// For dungeon skills with values, type 1 shows a charge and
									// type 2 shows accumulated experience, both as value and max
									// from the stall's extra info.
									switch(ds.valueType)
									{
									case 1:
										tuneup[idx].setText(s.name+
											String.format(set.getLocalText("$useritem.desc.skill.charge"),Integer.valueOf(iadinfo.getValue()),Integer.valueOf(iadinfo.getValueMax())));
										break;
									case 2:
										tuneup[idx].setText(s.name+
											String.format(set.getLocalText("$useritem.desc.skill.expaccumu"),Integer.valueOf(iadinfo.getValue()),Integer.valueOf(iadinfo.getValueMax())));
										break;
									default:
										tuneup[idx].setText(s.name);
									}
								}
								else
									tuneup[idx].setText(s.name);
							}
							else
								tuneup[idx].setText(s.name);
							tuneup[idx].setVisible(true);
							c++;
						}
					}
				}
				return (c>0)?(2+14*c):0;
			}
			
			/**
			 * Buyability is checked again before sending. The error text key uses the low byte in
			 * hex, so error 130 gives "$error.amped.82"; that error also closes the panel. Any
			 * other exception closes it too.
			 */
			void doBuy()
			{
				GetAmped2 amped=GetAmped2.getAmped2();
				if(amped!=null)
				{
					if((rinfo!=null && rinfo.isBuyable(info.entryid,index) && items.isGetable(uii)) ||
					   (rinfo==null && items.isGetable(uii)))
					{
						Object o;
						try
						{
							o=amped.command("buyitem_roten",new Object[]{
													Integer.valueOf((rinfo!=null)?rinfo.host:-1),
													Integer.valueOf(index)},300000);
						}
						catch(AmpedException ex)
						{
							int err=ex.getErrorID();
							String msg=GameSetting.getSetting().getLocalText("$error.amped."+Integer.toHexString(err&0xff));
							AmpedPopupWindow.smallInfoPopup(msg,this,1);
							if(err==130)
								Lounge.this.close();
							return;
						}
						catch(Exception e)
						{
							e.printStackTrace();
							Lounge.this.close();
							return;
						}
						// A reply with two arguments holds the bought index and the user-data
						// update. The server's index is used for the sold-out mark, even if it
						// differs from the clicked one.
						if(RaldelinUtil.argc(o)==2)
						{
							Object upd=RaldelinUtil.argv(o,1);
							amped.updateUserData(upd);
							con.updateUserData(amped.getUserData());
							updateUserItems(amped.getUserItems());
							int idx=RaldelinUtil.argi(o,0);
							if(idx!=index)
								System.out.println("doBuy index "+index+" -> "+idx);
							playSound(1015);
							updateSoldOut(info.entryid,idx,1);
							// Each UserInfo in the update is forwarded to the server as event 110.
							for(int l=RaldelinUtil.argc(upd)-1;l>=0;l--)
							{
								Object d=RaldelinUtil.argv(upd,l);
								if(d instanceof UserInfo)
									con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(),110,d));
							}
						}
					}
					else
						AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.buyerror",this,1);
				}
			}
		}
	}

	/**
	 * Dungeon vendor stall. Buying goes through matching events, and the viewer's items are
	 * updated locally when the sale is confirmed.
	 */
	public static class Dungeon extends RotenBuyPanel
	{
		DungeonShopData.DungeonVender vender;
		
		public Dungeon()
		{
			Container c=(Container)findNamedComponent("cash",panel);
			c.skipFrameTo(1.0f);
		}
		
		UserInfo getUserInfo(int eid)
		{
			return ((ArcadeStagePanel)con.getStagePanel()).getUserInfoByEntryID(eid);
		}
		
		public void setData(StageConnector c,UserItems ui,UserInfo host,RotenInfo ri)
		{
			super.setData(c,ui,host,ri);
			chatlog=new RotenChatLog.Dungeon();
			chatlog.setContainer((Container)findNamedComponent("chatboard",this),c,ri);
			chatlog.addTell(host,false);
		}
		
		/**
		 * The vendor id is stored in rinfo's info at (0,0), so rinfo must be set. It is resolved
		 * before super redraws the cells, because Dungeon cells look up their items through
		 * vender.
		 */
		protected void updateRotenInfo()
		{
			int vid=((Number)rinfo.getInfo(0,0)).intValue();
			vender=GameSetting.getSetting().dungeonshop.getVender(vid);
			super.updateRotenInfo();
		}
		
		/**
		 * For the viewer's own purchase, the price is taken from game money (gettype 6) or real
		 * money (gettype 7), and the item is added with any add failure ignored. The labels are
		 * refreshed before the shared sold-out handling.
		 */
		public void updateSoldOut(int eid,int idx,int num)
		{
			if(eid==info.entryid && rinfo.getItem(idx)!=null)
			{
				UserItems.Item i=rinfo.getItem(idx);
				switch(i.gettype)
				{
				case 6:
					items.addGameMoney(-i.price);
					break;
				case 7:
					items.addRealMoney(-i.price);
					break;
				}
				try
				{
					items.addItem(i);
				}
				catch(Exception e)
				{
				}
				updateUserItems(items);
			}
			super.updateSoldOut(eid,idx,num);
		}

		/**
		 * Sends matching event 111 with action 2 and the host; doBuy uses action 1 and adds the
		 * index.
		 */
		public void close()
		{
			con.sendToServer(MatchingEvent.create_4(con.getPlayerID(),
									   111,
									   new Object[]{Integer.valueOf(2),
									   			    Integer.valueOf(rinfo.host)}));
			playSound(closesid);
			performMethod("hide");
			((ArcadeStagePanel)con.getStagePanel()).closeRotenBuy();
			end();
		}

		public void forceClose()
		{
			if(popup!=null)
				popup.end();
			playSound(closesid);
			performMethod("hide");
			((ArcadeStagePanel)con.getStagePanel()).closeRotenBuy();
			end();
		}

		protected ListItem createListItem(ContainerData cd)
		{
			return new ListItem(cd);
		}

		/**
		 * Every cell becomes a Dungeon cell whatever the shoproten flag.
		 */
		protected RotenBuyPanel.ListItem createListItem(ContainerData cd,boolean shoproten)
		{
			return createListItem(cd);
		}

		class ListItem extends RotenBuyPanel.ListItem
		{
			ListItem(ContainerData cd)
			{
				super(cd,false);
			}

			void setItem(int idx,UserItems.Item i)
			{
				super.setItem(idx,i);
				// The flag frame comes from the vendor's item, and only for real slots.
				if(idx>=0 && si!=null)
					itemflag.skipFrameTo(si.flag);
			}
			
			/**
			 * Null while no vendor is resolved, so setItem then shows no preview item.
			 */
			protected ShopData.Item getShopItem(UserItems.Item i)
			{
				ShopData.Item _si=null;
				if(i!=null && vender!=null)
					_si=vender.getItem(i.kind,i.id,i.num);
				return _si;
			}
		}

		protected RotenBuyPanel.Dungeon.ItemPopup createPopup(UserItems.Item i,ShopData.Item si,int in,boolean shoproten)
		{
			return new RotenBuyPanel.Dungeon.ItemPopup(i,si,in,shoproten);
		}
		
		class ItemPopup extends RotenBuyPanel.ItemPopup
		{
			ItemPopup(UserItems.Item i,ShopData.Item si,int idx,boolean shoproten)
			{
				super(i,si,idx,shoproten);
			}
			
			/**
			 * Vendor item type 1 adds the master-only text and type 3 the once-per-member text.
			 * Item kind 10, id 35 with tune-up above 0 appends tuneup+1 and "F#/"; for example,
			 * tuneup 4 gives "5F#/".
			 */
			protected String getDesc()
			{
				String s="";
				if(si instanceof DungeonShopData.DungeonVender.Item)
				{
					switch(((DungeonShopData.DungeonVender.Item)si).type)
					{
					case 1:
						s=GameSetting.getSetting().getLocalText("$menu.guardian.dungeonshop.desc.masteronly");
						break;
					case 3:
						s=GameSetting.getSetting().getLocalText("$menu.guardian.dungeonshop.desc.memberonce");
						break;
					}
					if(si.kind==10 && si.id==35 && uii.tuneup>0)
						s+=(uii.tuneup+1)+"F#/";
				}
				return (ai!=null)?(s+ai.getDesc()):s;
			}
			
			/**
			 * Only sends the request; the confirmed sale comes back through updateSoldOut.
			 */
			void doBuy()
			{
				con.sendToServer(MatchingEvent.create_4(con.getPlayerID(),
										   111,
										   new Object[]{Integer.valueOf(1),
										   			    Integer.valueOf(rinfo.host),
										   			    Integer.valueOf(index)}));
			}
		}
	}

	/**
	 * Global vendor stall driven by an NPC talk script. It closes itself after a deadline or a
	 * close event, but never before minimumtime.
	 */
	public static class Global extends RotenBuyPanel
	{
	    /**
	     * minimumtime is an absolute time in ms before which the panel will not close.
	     * autoclosetime is an absolute deadline, or 0 for none. acbtalktime is how many ms before
	     * the deadline the warning talk starts.
	     */
	    final GlobalShopData.GlobalVender vender;
		final int venderid;
	    int openid;
	    MiniTalkPanel minitalk;
	    boolean talking;
	    final long minimumtime;
	    long autoclosetime;
	    int acbtalktime;
	    String acbtalkmethod;
	    boolean acbtalked;
	    boolean recvcloseevent;
	    String closetalk;

		/**
		 * Used by ShopRoten: no vendor, and no minimum open time.
		 */
		public Global()
		{
			venderid=0;
			vender=null;
			Container c=(Container)findNamedComponent("cash",panel);
			c.skipFrameTo(1.0f);
			c=(Container)findNamedComponent("info",panel);
			c.skipFrameTo(1.0f);
			initTalk();
			minimumtime=0;
		}

	    public Global(int _venderid)
	    {
			venderid=_venderid;
	        vender=GameSetting.getSetting().globalshop.getVender(venderid);
	        Container c=(Container)findNamedComponent("cash",panel);
	        c.skipFrameTo(1.0f);
	        c=(Container)findNamedComponent("info",panel);
	        c.skipFrameTo(1.0f);
	        initTalk();
	        // For example, a vendor minimumtime of 5 keeps the panel open until 5000 ms after
	        // construction.
	        minimumtime=System.currentTimeMillis()+vender.minimumtime*1000;
	    }
	    
	    /**
	     * The shop stall takes its talk and NPC from shop data, and other stalls take them from
	     * the vendor. The first talk method named autoclose_before followed by a positive integer
	     * sets the warning lead time: autoclose_before10 gives 10000 ms. Non-numeric or zero tails
	     * are skipped.
	     */
	    private void initTalk()
	    {
	    	KClass talk = null;
	    	if(this instanceof ShopRoten)
	    	{
	    		GameSetting set = GameSetting.getSetting();
	    		talk = set.getShopRotenData().minitalk;
	    		minitalk=new MiniTalkPanel((Container)findNamedComponent("minitalk",panel));
	    		minitalk.setNPC(set.getShopRotenData().npcid).setTalk(talk);
	    	}
	    	else
	    	{
		        talk=vender.getTalk();
		        minitalk=new MiniTalkPanel((Container)findNamedComponent("minitalk",panel));
		        minitalk.setNPC(vender.npcid).setTalk(talk);
	    	}
	        acbtalktime=0;
	        acbtalkmethod="";
	        String acb="autoclose_before";
	        for(KMethod method:talk.methods)
	        {
	            if(method!=null && method.name!=null && method.name.startsWith(acb))
	            {
	            	String tail=method.name.substring(acb.length(),method.name.length());
	            	int sec;
	            	try
	            	{
	            		sec=Integer.parseInt(tail);
	            	}
	            	catch(NumberFormatException ex)
	            	{
	            		continue;
	            	}
	            	if(sec>0)
	            	{
	            		acbtalktime=sec*1000;
	            		acbtalkmethod=method.name;
	            		break;
	            	}
	            }
	        }
	        closetalk="close_notbuy";
	    }
	    
	    protected Component focusComponent()
	    {
	    	return this;
	    }
	    
	    /**
	     * The timer is armed and the opening talk started before the window starts.
	     */
	    public void start()
	    {
	        resetAutoClose();
	        startTalk("open");
	        super.start();
	    }
	    
	    /**
	     * Checked every frame, except in ShopRoten. A close event or a passed deadline closes the
	     * panel once minimumtime has passed. Otherwise the warning talk plays once, lead time
	     * before the later of minimumtime and the deadline. With a minimum at 5 s, a deadline at
	     * 60 s and a 10 s lead, it plays after 50 s.
	     */
	    public void updateFrame()
	    {
	        super.updateFrame();
        	if(this instanceof ShopRoten) return;
	        long cur=System.currentTimeMillis();
	        if((recvcloseevent || (autoclosetime!=0 && autoclosetime<cur)) && minimumtime<cur)
	        {
	            closetalk=recvcloseevent?"close_event":"close_auto";
	            close();
	        }
	        else if(autoclosetime!=0 && !acbtalked && acbtalktime!=0 &&
	                Math.max(minimumtime,autoclosetime)-acbtalktime<cur)
	        {
	            acbtalked=true;
	            startTalk(acbtalkmethod);
	        }
	    }
	    
	    public void notifyCloseEvent()
	    {
	        recvcloseevent=true;
	    }
	    
	    /**
	     * Re-arms the deadline from now and allows the warning talk again; a vendor autoclosetime
	     * of 0 or less means no deadline.
	     */
	    public void resetAutoClose()
	    {
	    	if(this instanceof ShopRoten) return;
	        if(vender.autoclosetime>0)
	            autoclosetime=System.currentTimeMillis()+vender.autoclosetime*1000;
	        else
	            autoclosetime=0;
	        acbtalked=false;
	    }
	    
	    public String getCloseTalk()
	    {
	        return closetalk;
	    }
	    
	    private void startTalk(String method)
	    {
	        startTalk(method,normal);
	    }
	    
	    /**
	     * Locked on minitalk, which the finish handlers also lock. A running talk is stopped
	     * first; talking stays true until the handler clears it.
	     */
	    private void startTalk(String method,Runnable finishhandler)
	    {
	        synchronized(minitalk)
	        {
				if(talking)
					minitalk.stopTalk();
				talking=true;
	            minitalk.setMethod(method).setFinishHandler(finishhandler).start();
	        }
	    }
	    
	    private final NormalTalkFinish normal=new NormalTalkFinish();
	    private class NormalTalkFinish implements Runnable
	    {
	        public void run()
	        {
	            synchronized(minitalk)
	            {
	                talking=false;
	            }
	        }
	    }
	    
	    private final ErrorTalkFinish error=new ErrorTalkFinish();
	    /**
	     * After the error talk ends, the lounge force-closes this global shop.
	     */
	    private class ErrorTalkFinish implements Runnable
	    {
	        public void run()
	        {
	            synchronized(minitalk)
	            {
	                talking=false;
	            }
	            ((LoungeStagePanel)con.getStagePanel()).forceCloseGlobalShop();
	        }
	    }
	    
		/**
		 * Skips the host face, customers and chat, so chatlog stays null here.
		 */
		public void setData(StageConnector c,UserItems ui,UserInfo host,RotenInfo ri)
		{
			con=c;
			info=(UserInfo)c.getUserData().info.clone();
			updateUserItems(ui);
			setRotenInfo(ri);
		}
		
		protected void updateRotenInfo()
		{
			// openid is read from the stall info and sent with every buy.
			openid=((RotenInfo.Global)rinfo).openid;
			list.updateList();
			page.setPageNum((rinfo.getItemsNum()-1)/LWIDTH/LHEIGHT+1);
		}
		
		public void updateCustomers(int[] ceid)
		{
		}
		
		UserInfo getUserInfo(int eid)
		{
			return null;
		}

		/**
		 * The first argument is a user id hash. For the viewer's own purchase, the close talk
		 * becomes close_buy, the deadline restarts and a sound plays.
		 */
		public void updateSoldOut(int uidhash,int idx,int num)
		{
			super.updateSoldOut(uidhash,idx,num);
			if(con.getUserData().info.useridhash==uidhash)
			{
			    closetalk="close_buy";
			    resetAutoClose();
				playSound(1015);
			}
		}

		/**
		 * Replaces the chat line with a talk, only when none is running: soldout first, then
		 * sold_player for the viewer, otherwise sold_other.
		 */
		void addSoldMessage(int uidhash,int idx,int num)
		{
			if(!talking)
			{
				if(rinfo.isSoldOut(idx))
					startTalk("soldout");
				else if(con.getUserData().info.useridhash==uidhash)
					startTalk("sold_player");
				else
					startTalk("sold_other");
			}
		}
		
		/**
		 * close and forceClose differ only in the flag passed to closeGlobalShop.
		 */
		public void close()
		{
			setEnabled(false);
			if(popup!=null)
				popup.end();
			playSound(closesid);
			performMethod("hide");
			((LoungeStagePanel)con.getStagePanel()).closeGlobalShop(true);
			end();
		}
		
		public void forceClose()
		{
			setEnabled(false);
			if(popup!=null)
				popup.end();
			playSound(closesid);
			performMethod("hide");
			((LoungeStagePanel)con.getStagePanel()).closeGlobalShop(false);
			end();
		}

		protected ListItem createListItem(ContainerData cd)
		{
			return new ListItem(cd);
		}

		/**
		 * Shop-stall cells keep the base type so that setShopItem drives them.
		 */
		protected RotenBuyPanel.ListItem createListItem(ContainerData cd,boolean shoproten)
		{
			if(shoproten)
				return super.createListItem(cd,shoproten);
			return createListItem(cd);
		}

		class ListItem extends RotenBuyPanel.ListItem
		{
			ListItem(ContainerData cd)
			{
				super(cd,false);
			}

			/**
			 * Shows the vendor's stock message when stock is above 0. When the settings version is
			 * negative, the raw count is appended, so a stock of 12 adds " 12".
			 */
			void setItem(int idx,UserItems.Item i)
			{
				super.setItem(idx,i);
				if(vender==null)
					return;
				if(idx>=0)
				{
					GlobalShopData.GlobalVender.Item vi=vender.getItem(idx);
					GlobalShopData.ItemProp ip=(GlobalShopData.ItemProp)rinfo.getInfo(idx);
					itemflag.skipFrameTo(vi.flag);
					int stock=ip.currentStock();
					String st;
					if(GameSetting.getSetting().version<0)
						st=String.format(" %d",stock);
					else
						st="";
					if(stock>0)
						msg.setText(vender.getStockMessage(stock,vi.getMaxStock())+st);
					else
						msg.setText(st);
				}
				else
					msg.setText("");
			}
			
			/**
			 * Looks up by the cell's index, which setItem assigns before calling this method.
			 */
			protected ShopData.Item getShopItem(UserItems.Item i)
			{
				if(vender==null)
					return null;
				return vender.getItem(index);
			}
		}

		protected RotenBuyPanel.Global.ItemPopup createPopup(UserItems.Item i,ShopData.Item si,int in,boolean shoproten)
		{
			return new RotenBuyPanel.Global.ItemPopup(i,si,in,shoproten);
		}
		
		class ItemPopup extends RotenBuyPanel.ItemPopup
		{
			NumberCounter counter;

			ItemPopup(UserItems.Item i,ShopData.Item si,int idx,boolean shop)
			{
				super(i,si,idx,shop);
			}
			
			protected String getKWTName()
			{
				return "kwtdocs/roten_sell_gls.kwt";
			}
			
			/**
			 * The counter must exist before super runs, because super calls updateBuyNum. The
			 * maximum is the smallest of stock, inventory margin and affordable count, each in
			 * packs, and never below 0. With pack 10, stock 50, margin 30 and 1000 money at price
			 * 200, that is min(5,3,5)=3. The counter starts at 1, or at 0 when the maximum is 0.
			 */
			protected void finishContainerData()
			{
				int stock=100000;
				if(!shoproten)
				{
					GlobalShopData.ItemProp ip=(GlobalShopData.ItemProp)rinfo.getInfo(index);
					stock=ip.currentStock()/uii.num;
				}
				int margin=items.getMargin(uii.kind,uii.id)/uii.num;
				int buyable=((uii.gettype==7)?items.getRealMoney():items.getGameMoney())/uii.price;
				int max=Math.max(0,Math.min(stock,Math.min(margin,buyable)));
				counter=new NumberCounter();
				counter.setContainer((Container)findNamedComponent("counter",this),max);
				counter.setMinNum(0);
				counter.setValue(Math.min(1,max));
				counter.cnt.setEnabled(max>0);
				TextInput ti=counter.getTextArea();
				ti.setDefStr("0");
				ti.setCursorIndex(3);
				ti.setMaxLen(3);
				counter.inc.addActionListener(this);
				counter.dec.addActionListener(this);
				super.finishContainerData();
			}
			
			protected Component focusComponent()
			{
				return counter.cnt.isEnabled()?counter.getTextArea():super.focusComponent();
			}
			
			/**
			 * Typed edits are seen here, because only inc and dec raise actions.
			 */
			public void updateFrame()
			{
				if(counter.getUpdated())
					updateBuyNum();
				super.updateFrame();
			}
			
			/**
			 * super handles ok and the preview button; the counter buttons are handled after it.
			 */
			public void actionPerformed(ActionEvent e)
			{
				super.actionPerformed(e);
				Object src=e.getSource();
				if(src==counter.inc)
				{
					counter.incValue();
					updateBuyNum();
				}
				else if(src==counter.dec)
				{
					counter.decValue();
					updateBuyNum();
				}
			}

			protected void updateBuyNum()
			{
				super.updateBuyNum();
				// A count of 0 also disables ok.
				ok.setEnabled(ok.isEnabled() && counter.val>0);
			}
			
			protected int getBuyNum()
			{
				return Math.max(0,counter.val);
			}

			/**
			 * Sends vendor, opening, index and count. Error 141 plays fail_soldout and keeps the
			 * panel open; any other failure disables the panel and plays fail_error, whose finish
			 * handler force-closes it. On success, argument 1 updates user data and argument 0
			 * refreshes the lounge's global shop.
			 */
			void doBuy()
			{
				GetAmped2 amped=GetAmped2.getAmped2();
				if(amped!=null)
				{
					Object o;
					try
					{
						o=amped.command("glshop_buy",new int[]{venderid,openid,index,getBuyNum()});
					}
					catch(AmpedException ex)
					{
						switch(ex.getErrorID())
						{
						case 141:
							startTalk("fail_soldout");
							break;
						default:
							Global.this.setEnabled(false);
							startTalk("fail_error",error);
							break;
						}
						return;
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						Global.this.setEnabled(false);
						startTalk("fail_error",error);
						return;
					}
					amped.updateUserData(RaldelinUtil.argv(o,1));
					con.updateUserData(amped.getUserData());
					updateUserItems(amped.getUserItems());
					((LoungeStagePanel)con.getStagePanel()).updateGlobalShop(RaldelinUtil.argv(o,0));
				}
			}
		}
	}
}
