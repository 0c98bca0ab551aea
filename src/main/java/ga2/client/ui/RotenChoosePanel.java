/*
 * Builds and runs the window where the player picks owned items, quantities and prices for a stall
 * listing, under limits set by a ticket's data (maximum entries, tax rate, optional advertising
 * board with text and colour). setData must run before the window is used: it drops over-priced
 * saved entries, clones the user data, lays out one category button per allowed item kind and
 * restores the saved list. Adding, editing, removing or dragging an entry keeps the list panel,
 * the category icon boards and the count label in step. Start sends the entries, ordered by
 * display index, through the "setup_roten" command and switches the player's condition and
 * emotion; cancel shows the sales result and closes the shop. The list and board text are kept in
 * ClientSetting under keys 20 and 21 and saved to the cache file, while key 40 holds the palette
 * shared with the colour picker.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.EventItem;
import ga2.data.ItemAdditionalData;
import ga2.data.ShopData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserItems.Item;
import ga2.data.net.AmpedException;
import ga2.data.net.RotenInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.NumberCounter;
import ga2.setting.ClientSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.PlayerController;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.RotenChatLog;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextField;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextFilter;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

@SuppressWarnings("unchecked")
public class RotenChoosePanel extends Window{

	KWTStruct srt;
	
	Container panel,start,cancel,clear;
	/**
	 * Category buttons; getEquipButton maps item kinds 7, 13, 12, 15, 5 and 4 to these in this
	 * order, and each one's icon board shows how many of each item can still be listed.
	 */
	EquipButton weapon,furniture,material,event,accs,deco;
	TextFigure tax,listnum;
	int keypressed=-1;
	
	BoardText board;
	
	UserData ud;
	StageConnector con;
	int ticket;
	/**
	 * Ticket data looked up from the ticket id in setData; every method reading it
	 * (focusComponent, close, actionPerformed) needs setData to have run first.
	 */
	EventItem.RotenTicketData tdata;
	
	ItemList itemlist;
	/**
	 * Shop data whose items and kinds decide what may be listed: checkItem rejects items it lacks
	 * and placeButtons hides kinds it does not contain.
	 */
	ShopData restriction=FluidSetting.getSetting().rotenshop;
	
	/**
	 * Sales state shared with the lounge status display; created in startRoten when setData
	 * received null, and read by showResult.
	 */
	RotenStatus stat;
	
	public class RotenStatus{
		public final int initialcash;
		public int isales;
		public int taxed;
		public RotenChatLog chatlog;
		
		private RotenStatus(){
			// Reads the money from the cloned user data, so it can only be built after setData has
			// assigned ud.
			initialcash=ud.items.getGameMoney();
		}
	}
	
	public RotenChoosePanel(){
		srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/roten_choose2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		updateMatrix();
		
		panel=(Container)findNamedComponent("panel",this);
		(start=(Container)findNamedComponent("start",this)).addActionListener(this);
		(cancel=(Container)findNamedComponent("cancel",this)).addActionListener(this);
		(clear=(Container)findNamedComponent("clear",this)).addActionListener(this);
		(weapon=(EquipButton)findNamedComponent("weapon",this)).addActionListener(this);
		(furniture=(EquipButton)findNamedComponent("furniture",this)).addActionListener(this);
		(material=(EquipButton)findNamedComponent("material",this)).addActionListener(this);
		(event=(EquipButton)findNamedComponent("event",this)).addActionListener(this);
		(accs=(EquipButton)findNamedComponent("accs",this)).addActionListener(this);
		(deco=(EquipButton)findNamedComponent("deco",this)).addActionListener(this);
		// Every category button shares popup position 3, and all but the weapon button share
		// vertical popup position 2.
		weapon.popuppos=furniture.popuppos=material.popuppos=event.popuppos
		=accs.popuppos=deco.popuppos=3;
		furniture.popupposy=material.popupposy=event.popupposy
		=accs.popupposy=deco.popupposy=2;
		
		tax=(TextFigure)findNamedFigure("tax",this);
		listnum=(TextFigure)findNamedFigure("listnum",this);
		itemlist=new ItemList();
		itemlist.setContainer(this);
		board=new BoardText();
		board.setContainer((Container)findNamedComponent("board",this));
		
		// Non-modal, so the stage behind stays usable while the list is edited.
		setModal(false);
	}
	/**
	 * Start and clear are usable only while at least one entry is listed.
	 */
	void updateButton(){
		boolean b=itemlist.listpanel.listitems.size()>0;
		start.setEnabled(b);
		clear.setEnabled(b);
	}
	/**
	 * Rejects items that carry an expiry time, that the restriction shop does not sell, counted
	 * items whose owned amount is below i.num, and non-counted items that are equipped or not
	 * owned.
	 */
	private boolean checkItem(Item i){
		ItemAdditionalData iaData=ud.items.getItemAdditionalData();
		if(iaData!=null&&iaData.hasExpireTime(i)){
			return false;
		}
		if(restriction.getItem(i.kind,i.id)==null){
			return false;
		}
		if(i.hasNumber()){
			if(ud.items.hasItems(i)<i.num){
				return false;
			}
		}else{
			if( ud.info.equipsItem(i) || !ud.items.hasItem(i.kind,i.id))
				return false;
		}
		return true;
	}
	protected Component focusComponent(){
		// With an advertising board the text field takes focus so the player can type at once.
		return tdata.board?board.text:this;
	}
	/**
	 * Rewrites the saved list (key 20, four ints per entry: id, kind, num, price) without entries
	 * whose price exceeds the current maximum, then saves. Example: twelve ints holding three
	 * entries where only the second price is too high gives list [4], a new array of 8, and
	 * entries starting at 0 and 8 copied.
	 */
	private void filterRotenitem(){
		
		GameSetting.getSetting();
		ClientSetting client=ClientSetting.getSetting();
		int[] temp=(int[])client.map.get(20);
		if(temp==null){
			return ;
		}
		ArrayList list=new ArrayList();
		for(int i=0;i<temp.length;i+=4){
			if( temp[i+3]>FluidSetting.getSetting().rotenmaxprice)
				list.add(new Integer(i));
			
		}
		// No entry is over the limit, so the stored array and the file are left untouched.
		if(list.size()==0 || list.isEmpty())
			return ;
		int temp2[]=new int[temp.length-list.size()*4];
		int n=0 ;
		int count=0;
		for(int i=0;i<temp.length;i+=4){
			// The removed offsets in list are ascending, so one pointer n walks them alongside i.
			if(list.size()>n && i==((Integer)list.get(n)).intValue())
				n++;
			else{
				temp2[count]=temp[i];
				temp2[count+1]=temp[i+1];
				temp2[count+2]=temp[i+2];
				temp2[count+3]=temp[i+3];
				count+=4;
			}
		}
		client.map.put(20,temp2);
		try{
			File current = new File("bin/cache");
			if(!current.isDirectory()){
				current.mkdir();
			}
			client.save("bin/cache/clientsetting");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public void setData(StageConnector c,int tid,RotenStatus rs){
		filterRotenitem();
		con=c;
		// Works on a clone, so the icon-board reductions and item checks below do not change the
		// connector's user data.
		ud=(UserData)con.getUserData().clone();
		ticket=tid;
		tdata=(EventItem.RotenTicketData)GameSetting.getSetting().getEventItem(ticket).arg;
		stat=rs;
		
		tax.setText(GameSetting.getSetting().getLocalText("$menu.roten.label.taxwarning",new Integer(tdata.getTaxRate())));
		ClientSetting client=ClientSetting.getSetting();
		// The board layout uses panel frame 7 and the plain layout frame 6; saved board text is
		// cut to the ticket's text length by setText.
		if(tdata.board){
			panel.moveFrameTo(7,60);
			board.setTextMaxLen(tdata.textlength);
			String s=(String)client.map.get(21);
			board.setText(s);
		}else{
			panel.moveFrameTo(6,30);
		}
		// Buttons and icon boards are rebuilt first so the restored entries below can be
		// subtracted from them.
		init();
		int[] temp=(int[])client.map.get(20);
		int reg=0;
		if(temp!=null){
			// Restores saved entries in stored order, stopping once the ticket's maximum is
			// reached; entries that no longer pass the checks are skipped and do not count.
			for(int i=0;i<temp.length && reg<tdata.getMaxRegister();i+=4){
				Item uii=ud.items.getItem((byte)temp[i+1],temp[i]);
				if(uii!=null){
					// The saved count and price are put on a copy of the owned item so the
					// inventory item itself stays unchanged.
					Item setter=new Item(uii);
					setter.num=(short)temp[i+2];
					setter.price=temp[i+3];
					setter.gettype=6;
					if(checkItem(setter)){
						EquipButton eq=getEquipButton(setter.kind);
						if(eq!=null && eq.getIconBoard()!=null){
							boolean set=false;
							int idx=eq.getIconBoard().itemIndexOf(setter);
							ItemIconBoard2.Icon ic=eq.getIconBoard().iconAt(idx);
							if(ic!=null){
								// The icon board must still hold enough: at least the saved count
								// for counted items, state 0 for other items; otherwise the entry
								// is skipped.
								if(setter.hasNumber()){
									set=ic.getNum()>=setter.num;
								}else{
									set=ic.getState()==0;
								}
							}
							if(set){
								itemlist.setUp(setter);
								// Takes the listed amount off the icon board so the same units
								// cannot be picked again.
								eq.getIconBoard().reduce(setter.kind,setter.id,setter.num);
								reg++;
							}
						}
					}
				}
			}
		}
		setListNum(reg);
		updateButton();
	}
	private void setListNum(int num){
		listnum.setText(GameSetting.getSetting().getLocalText("$menu.roten.label.listnum",
				new Integer(num),new Integer(tdata.getMaxRegister())));
		listnum.reduceStrWidth();
	}
	/**
	 * Places the allowed category buttons top to bottom in a fixed kind order and sizes the
	 * background behind them. Example: if only kinds 7 and 5 are allowed, weapon sits at y 60,
	 * accs at y 110 and the background is 100 high.
	 */
	private void init(){
		if(restriction!=null){
			int idx= 0;
			// Held under the paint lock so no frame is drawn while buttons are moved and refilled.
			synchronized(KWTManager.PAINT_LOCK){
				idx=placeEquipButton(idx,7);
				idx=placeEquipButton(idx,13);
				idx=placeEquipButton(idx,12);
				idx=placeEquipButton(idx,15);
				idx=placeEquipButton(idx,5);
				idx=placeEquipButton(idx,4);
				
				findNamedFigure("iconback",this).setRect(21,56,56,50*idx);
			}
		}
	}
	/**
	 * Fills one kind's button with owned items that pass checkItem and gives it the next 50-pixel
	 * slot; kinds the restriction shop lacks are hidden and take no slot. Returns the next free
	 * slot index.
	 */
	private int placeEquipButton(int idx,int kind){
		EquipButton eq=getEquipButton(kind);
		Item[] we=ud.items.getItemList(kind,false);
		we=getList(we);
		if(restriction.containsKind(kind)){
			eq.emptyPopup( GameSetting.getSetting().isLanguage("kr"));
			eq.setItems(null,we,null);
			eq.bnd.y=idx*50+60;
			idx++;
		}else{
			eq.disappear();
		}
		return idx;
	}
	private EquipButton getEquipButton(int kind){
		EquipButton eq=null;
		switch(kind){
		case 7:
			eq=weapon;
			break;
		case 13:
			eq=furniture;
			break;
		case 12:
			eq=material;
			break;
		case 15:
			eq=event;
			break;
		case 5:
			eq=accs;
			break;
		case 4:
			eq=deco;
			break;
		}
		return eq;
	}
	/**
	 * Keeps only the items that pass checkItem, in their given order; returns null, not an empty
	 * array, when none pass.
	 */
	public UserItems.Item[] getList(UserItems.Item[] we){
		UserItems.Item[] temp=new UserItems.Item[we.length];
		int cur=0;
		for(int i=0;i<we.length;i++){
			if(checkItem(we[i])){
				temp[cur]=we[i];
				cur++;
			}
		}
		if(cur==0) return null;
		UserItems.Item[] comp=new UserItems.Item[cur];
		System.arraycopy(temp,0,comp,0,cur);
		return comp;
	}
	public void actionPerformed(ActionEvent e){
		Object src=e.getSource();
		String cmd=e.getActionCommand();
		if(src==cancel){
			close();
		}else if(src==start){
			// Disabling before the blink stops a second press from sending the setup command twice
			// while this one runs.
			if(itemlist.listpanel.listitems.size()>0){
				start.setEnabled(false);
				start.performMethodAndWait("blink");
				// On success the window only ends; on failure close shows the result, saves the
				// list and closes the shop.
				if(!startRoten())
					close();
				else
					end();
			}
		}else if(src==weapon||src==furniture||src==material||src==event||src==accs||src==deco){
			if(cmd.equals("select")){
				int max=tdata.getMaxRegister();
				// A negative maximum turns the limit off.
				if(itemlist.listpanel.listitems.size()>=max && max>=0){
					AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.nomore",this,1);
				}else{
					showItemRegister((UserItems.Item)e.getArgument());	
				}					
			}
		}else if(src==clear){
			// Clearing asks first; after it the icon boards are rebuilt by init so every removed
			// unit becomes selectable again.
			if("yes".equals(AmpedPopupWindow.smallConfiemPopup("$menu.roten.confirm.eraselist",clear,0))){
				synchronized(KWTManager.PAINT_LOCK){
					itemlist.clear();
					updateButton();
					init();
					setListNum(0);
				}
			}
		}
	}
	/**
	 * Returns true once the server has accepted the stall and the player is switched to stall
	 * mode; any false return has already shown a message or printed the error.
	 */
	boolean startRoten(){
		// The stall needs free room around the player; the popup goes to the stage panel when one
		// exists.
		if(con.getStage().checkPlayerCollision(con.getPlayer(),3)){
			Container sp=con.getStagePanel();
			AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.notenoughspace",sp!=null?sp:this,1);
			return false;
		}
		ArrayList it=itemlist.listpanel.listitems;
		Item[] datalist=new Item[it.size()];
		// Slots follow displayindex, not list order, because dragging changes display indices
		// without reordering listitems; this needs the indices to be exactly 0..n-1.
		for(int l=0;l<it.size();l++){
			ListItem li=(ListItem)it.get(l);
			datalist[li.displayindex]=li.uii;
		}
		GetAmped2 amped=GetAmped2.getAmped2();
		RotenInfo ri;
		try{
			ri=(RotenInfo)amped.command("setup_roten",new Object[]{new Integer(ticket),datalist});
			// A missing reply or one whose host is not this player is treated as error 129 and
			// reported by the handler below.
			if(ri==null||ri.host!=ud.info.entryid){
				throw new AmpedException(129);
			}
			ud.info.condition=4;
			con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(),110,ud.info));
			amped.updateUserData(ud.info);
		}catch(AmpedException ex){
			int err=ex.getErrorID();
			// Only the low 8 bits of the error id, in hex, pick the message key. Example: error
			// 129 gives 0x81, so "$error.amped.81".
			String msg=GameSetting.getSetting().getLocalText("$error.amped."+Integer.toHexString(err&255));
			AmpedPopupWindow.smallInfoPopup(msg,this,1);
			return  false;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
		// Commits any text still being composed before the board text is read for the emotion.
		if(tdata.board)
			board.decideImText();
		((PlayerController)con.getController()).setEmotion(tdata.emotion,tdata.board?new Object[]{board.getText(),new Integer(board.getColor()),"roten"}:new Object[]{"roten"});
		// Sales status starts now, so its initial cash is the money held at the moment the stall
		// opens.
		if(stat==null)
			stat=new RotenStatus();
		saveCliantSetting();
		if(con.getStagePanel() instanceof LoungeStagePanel){
			((LoungeStagePanel)con.getStagePanel()).showRotenStatus(ri,stat);
		}
		return true;
	}
	public int getKeyPressed(){
		return keypressed;
	}
	protected boolean processKeyEvent(KeyEvent e){
		// Acts only when neither modifier bit 0xc0 is set, and only for the "kr" language, where
		// either of the two listed key codes on event 401 closes the window.
		if( (getKWTManager().getModifires()&0xc0)==0){
			GameSetting set=GameSetting.getSetting();
			if(set.isLanguage("kr")){
				switch(e.getID()){
				case 401:
					switch( e.getKeyCode()){
					case 27:
					case 115:
						close();
						break;
						
					}
					
					break;

				}
				
				
			}
		}
		return super.processKeyEvent(e);
	}
		/**
		 * Opens the register popup for an item picked from a category button. Quantities already
		 * listed for the same kind and id are summed and the counter is capped at owned minus
		 * listed. Example: owning 5 with 3 listed allows up to 2; with 5 listed a warning is shown
		 * instead.
		 */
		public void showItemRegister(Item i){

			ArrayList list=itemlist.listpanel.listitems;
			Item item=new Item();
			item.set(i);
			// Non-counted items are treated as a count of one so the comparison below still works.
			if(!UserItems.hasNumber(item.kind)){
				item.num=1;
			}
			int prenum=0;
			for(int j=0;j<list.size();j++){
				ListItem it=(ListItem)list.get(j);
				if(it.uii.id==item.id && it.uii.kind==item.kind){
					prenum+=it.uii.num;
				}	
			}
			if(item.num<=prenum){
				AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.notenough",this,1);
				return;
			}

			ItemRegister ns=new ItemRegister(item,prenum);
	        KWTManager m=getKWTManager();
	        Vector2D v=LookAndFeel.getLAF().getSizeDimension();
	        ns.setMotion(m.getMousePosition(null,new Vector2D()),new Vector2D((int)(v.x*.5f),(int)(v.y*.5f)));
	        ns.show(m);
		}
		/**
		 * Opens the same popup for an existing entry. The entry's own amount is left out of the
		 * sum so it can be chosen again. Example: owning 5, this entry 2 and another entry 3 gives
		 * prenum 3 and a counter maximum of 2.
		 */
		public void showItemRegister(ListItem i){
			ArrayList list=itemlist.listpanel.listitems;
			Item item=new Item();
			// Takes the owned count from the inventory, not the entry, so the cap reflects
			// everything the player holds.
			item.set(ud.items.getItem(i.uii.kind, i.uii.id));
			if(!UserItems.hasNumber(item.kind)){
				item.num=1;
			}
			int prenum=0;
			for(int j=0;j<list.size();j++){
				ListItem it=(ListItem)list.get(j);
				if(it.uii.id==item.id && it.uii.kind==item.kind && it!=i){
					prenum+=it.uii.num;
				}	
			}
			if(item.num<=prenum){
				AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.notenough",this,1);
				return;
			}
			ItemRegister ns=new ItemRegister(i,item,prenum);
	        KWTManager m=getKWTManager();
	        Vector2D v=LookAndFeel.getLAF().getSizeDimension();
	        ns.setMotion(m.getMousePosition(null,new Vector2D()),new Vector2D((int)(v.x*.5f),(int)(v.y*.5f)));
	        ns.show(m);
		}
     public void start(){
        performMethodAndWait("show");
        super.start();
     }
     /**
      * Commits composed board text before the save reads it, shows the sales popup, ends the
      * window, saves the list and then tells the lounge panel to close the shop.
      */
     void close(){
    	 if(tdata.board)
    		 board.decideImText();
    	 showResult();
    	 end();
    	 saveCliantSetting();
    	 if(con.getStagePanel() instanceof LoungeStagePanel){
    		 synchronized(KWTManager.PAINT_LOCK){
    			 ((LoungeStagePanel)con.getStagePanel()).closeShop();
    		 }
    	 }
     }
     /**
      * Stores the list and, with a board, its text under keys 20 and 21, then writes the settings
      * to the cache file, creating the folder if needed; failures are printed and otherwise
      * ignored.
      */
     void saveCliantSetting(){
    	 ClientSetting setting=ClientSetting.getSetting();
 		 ArrayList temp=itemlist.listpanel.listitems;
 		 // four ints per entry, in display order: id, kind, num, price
 		 int[] data=new int[temp.size()*4];
 		 int j=0;
 		 for(int i=0;i<temp.size();i++){
 			ListItem it=(ListItem)temp.get(i);
 			// Writing at displayindex*4 keeps the saved order equal to the display order, so
 			// setData restores entries in the order the player arranged.
 			j=it.displayindex*4;
 			data[j]=it.uii.id;
 			data[j+1]=it.uii.kind;
 			data[j+2]=it.uii.num;
 			data[j+3]=it.uii.price;
 		 }
 		setting.map.put(20,data);
 		if(tdata.board)
 			setting.map.put(21,board.getText());
 		try{
			File current = new File("bin/cache");
			if(!current.isDirectory()){
				current.mkdir();
			}
			setting.save("bin/cache/clientsetting");
		}catch(Exception ex){
			ex.printStackTrace();
		}
     }
     void showResult(){
    	 // The result popup appears only when the stall sold something.
    	 if(stat!=null && stat.isales>0){
    		 RotenResultPopup result=new RotenResultPopup(
    				 stat.initialcash,
    				 stat.isales,
    				 stat.taxed,
    				 ud.items
    		 );
    		 KWTManager m=getKWTManager();
    		 Vector2D v=LookAndFeel.getLAF().getSizeDimension();
    		 result.setMotion(m.getMousePosition(null,new Vector2D()),new Vector2D((int)(v.x*.5f),(int)(v.y*.5f)));
    		 result.show(m);
    	 }
     }
     /**
      * During a drag (v false) every cursor is hidden and the buttons stop taking the mouse; v
      * true brings back the finger cursor on children and clears the window's own cursor.
      */
     void setCursorVisible(boolean v){
    	 KWTCursor c=v?KWTManager.getLibrary().getCursor("finger"):KWTManager.getLibrary().getCursor("none");
    	 setCursor(v?null:c);
    	 itemlist.listpanel.setCursors(c);
    	 itemlist.listscroll.setScrollCursors(0,c);
    	 
    	 start.setCursor(c);
    	 cancel.setCursor(c);
    	 clear.setCursor(c);
    	 weapon.setCursor(c);
    	 furniture.setCursor(c);
    	 material.setCursor(c);
    	 event.setCursor(c);
    	 accs.setCursor(c);
    	 deco.setCursor(c);
    	 start.setMouseAccessible(v);
    	 cancel.setMouseAccessible(v);
    	 clear.setMouseAccessible(v);
    	 weapon.setMouseAccessible(v);
    	 furniture.setMouseAccessible(v);
    	 material.setMouseAccessible(v);
    	 event.setMouseAccessible(v);
    	 accs.setMouseAccessible(v);
    	 deco.setMouseAccessible(v);
     }
 	/**
 	 * Links the scroll pane named "list" with the entry panel; each change runs under the paint
 	 * lock and is followed by revalidate so the scroll range follows the new size.
 	 */
 	class ItemList{
 		Container cnt;
 		ScrollPane listscroll;
 		ItemListPanel listpanel;
 		void setContainer(Container c){
 			cnt=c;
 			listscroll=(ScrollPane)Container.findNamedComponent("list",c);
 			ContainerData cd=srt.getLibrary().getPanel("e:listitem");
 			// The scroll step is one entry row, and six rows for a page.
 			listscroll.setIncSize((int)cd.bnd.h,(int)cd.bnd.h*6);
 			listpanel=new ItemListPanel(cd);
 			listscroll.setContent(listpanel);
 		}
 		public void setUp(Item i){
 			synchronized(KWTManager.PAINT_LOCK){
 	 			listpanel.setUp(i);
 	 			listpanel.revalidate();
 			}
 		}
 		/**
 		 * Returns the entry count after the insert so callers can update the count label straight
 		 * away.
 		 */
 		public int addItem(Item i){
 			synchronized(KWTManager.PAINT_LOCK){
 	 			listpanel.addItem(i);
 	 			listpanel.revalidate();
 			}
 			return listpanel.listitems.size();
 		}
 		public int removeItem(ListItem li){
 			synchronized(KWTManager.PAINT_LOCK){
 				listpanel.removeItem(li);
 	 			listpanel.revalidate();	
 			}
 			return listpanel.listitems.size();
 		}
 		/**
 		 * Removes both the child components and the entry list; curs is reset by the panel's own
 		 * clear.
 		 */
 		public void clear(){
 			listpanel.clear();
 			listpanel.listitems.clear();
 			listpanel.revalidate();
 		}
 	}
 	/**
 	 * Holds the entry rows. Each row's y is 3 plus displayindex times the row height, and curs is
 	 * the row count used for the preferred size. selected and entered track the dragged row and
 	 * the row under the pointer.
 	 */
 	class ItemListPanel extends Container{

 		int curs=0;
 		ArrayList listitems=new ArrayList();
 		ContainerData itemcd;
 		ListItem selected=null;
 		ListItem entered=null;
 		Stroke swapstroke;
 		Stroke swapstroke2;
 		ItemListPanel(ContainerData cd){
 			itemcd=cd;
 			swapstroke=new Stroke(new KWTColor(0x0000ffff),1);
 			swapstroke2=new Stroke(new KWTColor(0x00ccffff),1);
 		}
 		public void clear(){
 			super.clear();
 			curs=0;
 		}
 		/**
 		 * Appends at the end with no reflow, as setData does while restoring saved entries in
 		 * order.
 		 */
 		void setUp(Item it){
 			ListItem ci=new ListItem(itemcd,it,curs);
			ci.p.x=2;
			ci.p.y=3+curs*itemcd.bnd.h;
			ci.updateMatrix();
			add(ci); 
			curs++;
			listitems.add(ci);
 			updateButton();
 		}
 		void addItem(Item it){
 			// New entries go at the first visible row, or at the end when the view reaches the
 			// panel bottom. Example: with 30-pixel rows and the view starting at y 65, num is 2,
 			// so the entry becomes row 2 and rows from 2 on move down one.
 			int num=(int)(getVisibleRect().y/itemcd.bnd.h);
 			if(getVisibleRect().y+getVisibleRect().h>=bnd.h)
  				num=listitems.size();
 			ListItem ci=new ListItem(itemcd,it,curs);
 			ci.p.x=2;
 			ci.p.y=3+num*itemcd.bnd.h;
 			ci.displayindex=num;
 			ci.updateMatrix();
 			listitems.add(num,ci);
 			// All children are removed and added back below so the child set matches listitems
 			// after the shift.
 			clear();
 			for(int i=0;i<listitems.size();i++){
 				ListItem li=(ListItem)listitems.get(i);
 				if(li==ci){
 					add(li);
 				}else if(li.displayindex>=num){
 					li.displayindex++;
 	 				li.p.y=3+(li.displayindex)*itemcd.bnd.h;
 	 				li.updateMatrix();
 					add(li);
 					listitems.set(i,li);
 				}else{
 					add(li);
 				}
 			}
 			// The panel grows by one row; the new entry is scrolled into view and start and clear
 			// are enabled.
 			curs=listitems.size();
 			scrollItemToVisible(it);
 			updateButton();
 		}
 		/**
 		 * Removes one row, closes the gap by lowering the display index of every row below it, and
 		 * lays all rows out again; a row not in the list changes nothing.
 		 */
 		void removeItem(ListItem li){
 			if(listitems.remove(li)){
 				clear();
 				curs=listitems.size();
 				for(int i=0;i<listitems.size();i++){
 	 				ListItem ci=(ListItem)listitems.get(i);
 	 				if(ci.displayindex > li.displayindex){
 	 					ci.displayindex--;
 	 					listitems.set(i,ci);
 	 				}
 	 				ci.p.y=3+(ci.displayindex)*itemcd.bnd.h;
 	 				ci.updateMatrix();
 					add(ci);
 	 			}
 	 			updateButton();
 			}
 		}
 		/**
 		 * Moves a dragged row to the slot under the drop point. y is relative to the row's own
 		 * top, and one is subtracted for negative y because the int cast rounds toward zero.
 		 * Example: 30-pixel rows, index 2: y -10 gives slot 1, y 45 gives slot 3.
 		 */
 		void insertToList(ListItem li,float y){
 			int num=li.displayindex+(int)(y/itemcd.bnd.h);
 			if(y<0) num--;
 			int prevpos=-1;
 			clear();
 			curs=listitems.size();
 			int prevdisplay=li.displayindex;
 			for(int i=0;i<listitems.size();i++){
 				ListItem ci=(ListItem)listitems.get(i);
 				
 				if(ci==li){
 					prevpos=i;
 				}else{
 					// The moved row is placed when the loop meets the row that held the target
 					// index, checked before that row's index is shifted.
 					if(ci.displayindex==num){
 						li.p.y=3+(num)*itemcd.bnd.h;
 						li.displayindex=num;
 						li.updateMatrix();
 	 					add(li);
 					}
 					// Moving up, rows in [num, old index) move down one; moving down, rows in (old
 					// index, num] move up one, so the indices stay a run with no gaps.
 					if(num<prevdisplay){
 						if(ci.displayindex>=num && ci.displayindex<prevdisplay)
 							ci.displayindex++;
 					}else{
 						if(ci.displayindex<=num && ci.displayindex>prevdisplay)
 							ci.displayindex--;
 					}
 					
 					ci.p.y=3+(ci.displayindex)*itemcd.bnd.h;
 					ci.updateMatrix();
 	 				add(ci);
 	 				listitems.set(i,ci);
 				}
 			}
 			listitems.set(prevpos,li);
 		}
 		void setCursors(KWTCursor c){
 			setCursor(c);
 			for(int i=0;i<listitems.size();i++){
 				ListItem li=(ListItem)listitems.get(i);
 				li.setCursor(c);
 				li.icon.setCursor(c);
 			}
 		}
 		public void paint(KWTGraphics g){
 			super.paint(g);
 			if(selected!=null){
 				// The insertion line goes above the hovered row when it is above the dragged row,
 				// otherwise below it, matching where insertToList will put it.
 				if(entered!=null && entered!=selected){
 					g.setStroke(swapstroke,swapstroke2);
 					if(entered.displayindex<selected.displayindex)
 						g.drawRect(((ListItem)entered).p.x,((ListItem)entered).p.y-2,((ListItem)entered).bnd.w, 2, 0);
 					else
 						g.drawRect(((ListItem)entered).p.x,((ListItem)entered).p.y+((ListItem)entered).bnd.h-2,((ListItem)entered).bnd.w, 2, 0);
 				}
 				// The dragged icon is drawn after the children so it stays on top.
 				selected.paintIcon(g);
 			}
 		}
 		protected boolean processMouseEvent(MouseEvent e){
 			switch(e.getID()){
 			case 505:
 				if(selected!=null){
 					// Wheel movement shifts the dragged icon by half an icon height per step.
 					selected.y=e.getY()-((ListItem)selected).p.y-selected.icon.iconh/2f*e.getWheelRotation();
 				}
 				break;
 			case 506:
 				if(selected!=null){
 					// Drop is allowed only while the pointer is over the panel; these two branches
 					// switch it on and off.
 					selected.allowdrop=true;
 				}
 				break;
 			case 507:
 				if(selected!=null){
 					selected.allowdrop=false;
 				}
 				break;
 			}
 			return super.processMouseEvent(e);
 		}
 		/**
 		 * Matches by identity, so it finds the row only when given the same Item object the row
 		 * holds, as addItem does.
 		 */
 		void scrollItemToVisible(Item uii){
 			for(int l=0;l<getComponentCount();l++){
 				ListItem ci=(ListItem)componentAt(l);
 				if(ci.uii==uii){
 					scrollRectToVisible(0,ci.p.y,10,ci.bnd.h);
 				}
 			}
 		}
 		public Vector2D getPreferredSize(Vector2D buf){
			buf.x=bnd.w;
 			// Height covers every row plus margins. Example: 3 rows of 30 gives 94.
 			buf.y=4+curs*itemcd.bnd.h;
			return buf;
		}
 	}
 	/**
 	 * One row of the list; uii is the listed copy with its own count and price, and only uii is
 	 * written when the row is externalized. x is -1 when no drag is in progress.
 	 */
 	class ListItem extends Container implements Externalizable{

 		Item uii;
 		TextFigure name;
 		TextFigure price;
 		TextFigure num;
 		public int displayindex=0;
 		float x=-1;
 		float y;
 		boolean allowdrop=true;
 		ItemIconBoard2 icon;
 		ListItem(ContainerData cd,Item i,int display){
 			uii=i;
 			displayindex=display;
 			setContainerData(cd,srt.getLibrary());
 			bnd.set(cd.bnd);
 			
 			setCursor(KWTManager.getLibrary().getCursor("finger"));
 			icon=(ItemIconBoard2)findNamedComponent("icon",this);
 			icon.setItems(
 					new UserItems.Item[]{ud.items.getItem(uii.kind,uii.id)}
 					);
 			icon.setBalloonHelp(true);
 			
 			name=(TextFigure)findNamedFigure("name",this);
 			name.setText(i.getName());
 			name.reduceStrWidth();
 			price=(TextFigure)findNamedFigure("price",this);
 			price.setText(""+uii.price);
 			num=(TextFigure)findNamedFigure("num",this);
 			// Non-counted items always show a count of 1.
 			num.setText(""+(uii.hasNumber()?uii.num:1));
 		}
 		/**
 		 * Updates count and price on the listed copy and refreshes the labels; the icon again
 		 * shows the owned inventory item.
 		 */
 		public void setData(int n,int p){
 			uii.num=(short)n;
 			num.setText(""+(uii.hasNumber()?uii.num:1));
 			
 			uii.price=p;
 			price.setText(""+uii.price);
 			icon.setItems(
 					new UserItems.Item[]{ud.items.getItem(uii.kind,uii.id)}
 				);
 		}
 		protected boolean processMouseEvent(MouseEvent e){
 			switch(e.getID()){
 			case 502:
 				// Events with modifier value 128 are ignored in this branch and the next.
 				if(e.getModifiers()==128){
 					break;
 				}
 				if((within(e.getX(),e.getY()))){
 					// A release over the row with no drag in progress (x still -1) opens the edit
 					// popup; a release elsewhere over a valid slot reorders the list.
 					if(x==-1){
 						playSound(1029);
 						showItemRegister(this);
 					}
 				}else if(dropable(e.getX(),e.getY())){
 					itemlist.listpanel.insertToList(this,e.getY());
 				}
 				// Drag state is cleared and the cursors restored on every release that reaches
 				// here.
 				itemlist.listpanel.selected=null;
 				itemlist.listpanel.entered=null;
 				allowdrop=true;
 				x=-1;
 				setCursorVisible(true);
 				break;
 			case 504:
 				if(e.getModifiers()==128){
 					break;
 				}
 				// Pointer position is stored, then the drag starts if needed, the view scrolls at
 				// the edges and the icon is kept inside the view.
 				x=e.getX();
 				y=e.getY();
 				setupDrop();
 				moveScroll();
 				limitBounds();
 				break;
 			case 506:
 				if(itemlist.listpanel.selected!=null){
 					itemlist.listpanel.entered=this;
 				}
 				moveFrameTo(1,20);
 				break;
 			case 507:
 				moveFrameTo(0,20);
 			}
 			return super.processMouseEvent(e);
 		}
 		public void setupDrop(){
 			// Only one row can be dragged at a time; the first row to qualify becomes selected and
 			// hides the cursors.
 			if(dropable(x,y) && itemlist.listpanel.selected==null){
 				itemlist.listpanel.selected=this;
 				setCursorVisible(false);
 			}
 		}
 		public void paintIcon(KWTGraphics g){
 			synchronized(KWTManager.PAINT_LOCK){
 	 			// The icon is drawn centred on the pointer only when the board finds the item.
 	 			if(icon.setSelected(uii)!=-1){
 	 				icon.setSpecialDraw(true,x+p.x-icon.iconw/2f,y+p.y-icon.iconh/2f);
 	 				icon.paintDragSource(g);
 	 			}
 			}
 		}
 		public boolean within(float x,float y){
 			if(x>=bnd.x && x<=bnd.x+bnd.w
 					&& y>=bnd.y &&y<=bnd.y+bnd.h){
 				return true;
 			}
 			return false;
 		}
 		/**
 		 * True when the pointer is inside the row's width and vertically within the span of all
 		 * rows, in row-local terms. Example: row at p.y 63 with 4 rows of 30: y must lie between
 		 * -63 and 57.
 		 */
 		public boolean dropable(float x, float y){
 			if(x<0)return false;
 			int size=itemlist.listpanel.listitems.size();
 			if(allowdrop && x>bnd.x && x<bnd.x+bnd.w && y>-p.y &&y<size*bnd.h-p.y){
 				return true;
 			}
 			return false;
 		}
 		/**
 		 * Clamps the stored pointer so the whole icon stays within the visible part of the panel,
 		 * then moves the real cursor to match.
 		 */
 		public void limitBounds(){
 			Rect2D visible=itemlist.listpanel.getVisibleRect();
 			if(x+p.x-icon.iconw/2f<=visible.x)
 				x=visible.x+icon.iconw/2f-p.x;
 			else if(x+p.x+icon.iconw/2f>=visible.x+visible.w)
 				x=visible.x+visible.w-icon.iconw/2f-p.x;
 			
 			if(y+p.y-icon.iconh/2f<=visible.y)
 				y=visible.y+icon.iconh/2f-p.y;
 			else if(y+p.y+icon.iconh/2f>=visible.y+visible.h)
 				y=visible.y+visible.h-icon.iconh/2f-p.y;
 			setCursorPos(x,y);
 		}
 		/**
 		 * When the icon crosses the top or bottom of the view, scrolls by the overshoot plus 10
 		 * pixels, within the panel height, and moves the drag point to stay at the new edge.
 		 */
 		public void moveScroll(){
 			Rect2D visible=itemlist.listpanel.getVisibleRect();
 			
 			ItemListPanel pan=itemlist.listpanel;
 			if(y+p.y-icon.iconh/2f<=visible.y){
 				int movey=(int)(visible.y-(y+p.y-icon.iconh/2f));
 				movey=(int)Math.max(0,visible.y-(10+movey));
 				pan.scrollRectToVisible(0,movey,0,0);
 				y=movey-icon.iconh/2f+2-p.y;
 			}else if(y+p.y+icon.iconh/2f>=visible.y+visible.h){
 				int movey=(int)( y+p.y+icon.iconh/2f-(visible.y+visible.h));
 				movey=(int)Math.min(pan.bnd.h,visible.y+visible.h+(10+movey));
 				pan.scrollRectToVisible(0,movey,0,0);
 				y=movey-2;
 			}
 		}
 		public void writeExternal(ObjectOutput out)throws IOException{
 			out.writeObject(uii);
 		}
 		public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
 			uii=(Item)in.readObject();
 		}
 	}
 	/**
 	 * Popup for choosing count and price. The first constructor registers a new entry; the second
 	 * edits an existing one and adds the remove button.
 	 */
 	class ItemRegister extends AmpedPopupWindow{
 		Container register;
 		Container remove;
 		Container popup;
 		TextFigure name;
 		TextFigure numtxt;
 		NumberCounter num;
 		TextField price;
 		Item item;
 		ListItem litem;
 		/**
 		 * Count already taken from the icon board for this entry: 0 when new, the entry's count
 		 * when editing, so only the difference is applied.
 		 */
 		int lastnum=0;
 		ItemRegister(Item i, int prenum){
 			item=i;
 			KWTStruct srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/roten_register2.kwt");
 			setContainerData(srt,srt.getLibrary());
 			bnd.set(srt.bnd);
 			updateMatrix();
 			setModal(true);
 			
 			popup=(Container)findNamedComponent("popup",this);
 			(register=(Container)findNamedComponent("register",this)).addActionListener(this);
 			name=(TextFigure)findNamedFigure("name",this);
 			name.setText(item.getName());
 			name.reduceStrWidth();
 			numtxt=(TextFigure)findNamedFigure("numtxt",this);
 			(price=(TextField)findNamedComponent("price",this)).addActionListener(this);
 			// Price input is capped at as many digits as the maximum price; with 50000 that is 5
 			// digits, and the digit filter allows only numbers.
 			price.setMaxLen(String.valueOf(FluidSetting.getSetting().rotenmaxprice).length());
 			price.setText("1");
 			price.setTextFilter(new TextFilter.Digit());
 			ItemIconBoard2 iconboard=(ItemIconBoard2)findNamedComponent("icon",this);
 			iconboard.setItems(new UserItems.Item[]{item});
 			iconboard.setBalloonHelp(true);
 			Container nc=(Container)findNamedComponent("num",this);
 			num=new NumberCounter();
 			// The counter's upper bound is the owned amount minus what other entries already list.
 			num.setContainer(nc,i.num-prenum);
 			num.inc.addActionListener(this);
 			num.dec.addActionListener(this);
 			num.setMinNum(1);
 			num.setValue(1);
 			// Non-counted items use frame 1, which hides the count input.
 			if ( !i.hasNumber())
 				popup.skipFrameTo(1f);
 		}
 		ItemRegister(ListItem li,Item it, int prenum){
 			this(it, prenum);
 			litem=li;
 			(remove=(Container)findNamedComponent("remove",this)).addActionListener(this);
 			lastnum=li.uii.num;
 			num.setMinNum(1);
 			num.setValue(lastnum);
 			price.setText(""+li.uii.price);
 			// Edit mode starts from the entry's current count and price; frame 2 is for counted
 			// items, frame 3 for the rest.
 			popup.skipFrameTo(li.uii.hasNumber()?2:3);
 		}
 	     public void start(){
         	num.getTextArea().requestFocus();
         	num.getTextArea().setDefStr("0");
         	num.getTextArea().setCursorIndex(1);
     		// The count field takes at most three digits and shares a tab group with the price
     		// field.
     		num.getTextArea().setMaxLen(3);
     		num.getTextArea().setTabGroup(DEFAULT_TAB_GROUP);
     		price.setTabGroup(DEFAULT_TAB_GROUP);
     		
        	super.start();
         }
 		/**
 		 * The price is re-clamped on both key event ids handled here, so an over-limit value is
 		 * corrected while typing.
 		 */
 		protected boolean processKeyEvent(KeyEvent e){
 			if(e.getID()==401|| e.getID()==400 ){
 				updatePrice();
 			}
 			return super.processKeyEvent(e);
 		}
 		/**
 		 * Lowers any typed price above the maximum to the maximum. Example: with maximum 50000,
 		 * 60000 becomes 50000. Empty text is left alone and a parse failure changes nothing.
 		 */
 		private void updatePrice(){
			try {
				if (price.getText() != null && price.getText().length() > 0) {
	 				FluidSetting set=FluidSetting.getSetting();
	 				int enter = Integer.parseInt(price.getText());
					if (enter > set.rotenmaxprice) {
						enter = set.rotenmaxprice;
					}
					price.setText(String.valueOf(enter));
				}

			} catch (Exception ex) { 
				boolean z= (ex instanceof NumberFormatException);
			}
 		}	
 		public void actionPerformed(ActionEvent e){
 			Object src=e.getSource();
 			e.consume();
 			// Registration needs item to be non-null; it is set to null after a new entry is
 			// added, so a second press cannot add it twice.
 			if(src==register && item!=null){
 				try{
 					Item reg;
 	  				if(litem==null){
 	  					playSound(1029);
	  					register.performMethod("blink");
	  					if(this.num.val<1){
	  						AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.wrongnum",this,1);
	  						return;
	  					}
	  					Item it=new Item();
	  					it.set(item);
	  					it.price=Integer.parseInt(price.getText());
	  					// Prices must be from 1 to the maximum; an empty or non-numeric field
	  					// throws and is caught below as the same wrong value warning.
	  					if(it.price<1 || it.price>FluidSetting.getSetting().rotenmaxprice){
	  						AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.wrongvalue",this,1);
	  						return;
	  					}
	  					it.num=(short)this.num.val;
	  					it.gettype=6;
	  					setListNum(itemlist.addItem(it));
	  					item=null;
	  					reg=new Item(it);

 	  				}else{
 	  					playSound(1029);
	  					register.performMethod("blink");
	  					if(this.num.val<1){
	  						AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.wrongnum",this,1);
	  						return;
	  					}
	  					int p=Integer.parseInt(price.getText());
	  					if(p<1 || p>FluidSetting.getSetting().rotenmaxprice ){
	  						AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.wrongvalue",this,1);
	  						return;
	  					}
	  					litem.setData(this.num.val,p);
	  					reg=new Item(litem.uii);
	  					reg.num=(short)this.num.val;
 	  				
 	  				}
 	  				// Only the change in count is applied to the category board. Example: editing
 	  				// 3 to 5 takes 2 more; 3 to 1 gives 2 back; a new entry of 4 takes 4.
 	  				EquipButton eq=getEquipButton(reg.kind);
 	  				if(eq!=null && reg.num!=lastnum){
 	  					int num=reg.num-lastnum;
 	  					if(num>0)
 	  						eq.getIconBoard().reduce(reg.kind, reg.id,num);
 	  					else
 	  						eq.getIconBoard().increase(reg.kind, reg.id, -num);
 	  				}
 	  				end();
		              return;
 				}catch(Exception ex){
 					if(ex instanceof NumberFormatException)
 					AmpedPopupWindow.smallInfoPopup("$menu.roten.warning.wrongvalue",this,1);
 					else
 						ex.printStackTrace();
 					return;
 				}

 			}else if(src==remove){
 				playSound(1029);
 				remove.performMethod("blink");
 				// Removing gives the entry's whole count back to its category board.
 				setListNum(itemlist.removeItem(litem));
 				EquipButton eq=getEquipButton(litem.uii.kind);
 				if(eq!=null){
 					eq.getIconBoard().increase(litem.uii.kind, litem.uii.id,litem.uii.num);
 				}
              end();
 			}else if(src==num.inc){
 				num.incValue();
 			}else if(src==num.dec){
 				num.decValue();
 			}
 		}
 	}
 	/**
 	 * Manages the advertising board: the text field and the colour swatch, which opens the colour
 	 * picker when pressed. The colour is kept as RGBA in colval.
 	 */
 	class BoardText extends MouseAdaptor{
 		Container cnt;
 		DrawingFigure color;
 		TextFigure label;
 		TextField text;
 		int maxlen;
 		int colval;
 		void setContainer(Container c){
 			cnt=c;
 			Container col=(Container)findNamedComponent("colcnt",c);
 			color=(DrawingFigure)findNamedFigure("color",col);
 			col.setCursor(KWTManager.getLibrary().getCursor("finger"));
 			col.addMouseListener(this);
 			label=(TextFigure)findNamedFigure("label",c);
 			label.setText(GameSetting.getSetting().getLocalText("$menu.roten.label.ad"));
 			text=(TextField)findNamedComponent("text",c);
 			// Text length is 0 until setData applies the ticket's length through setTextMaxLen.
 			text.setMaxLen(0);
 			ImageEditor.PaletteData data=(ImageEditor.PaletteData)ClientSetting.getSetting().map.get(40);
 			// Starts from the palette's current colour, or opaque white when no palette is saved
 			// yet.
 			setColor(data!=null?data.currentcolor:0xffffffff);
 		}
 		void setEnabled(boolean b){
 			cnt.setEnabled(b);
 		}
 		// takes ARGB, keeps the color as RGBA
 		public void setColor(int argb){
 			// Moves alpha from the top byte to the bottom. Example: 0xff112233 becomes 0x112233ff.
 			int rgba=(argb>>>24) | (argb<<8);
 			if(rgba!=colval){
 				colval=rgba;
 				KWTColor kwtc=new KWTColor(rgba);
 				color.setFill(new Fill(kwtc));
 				label.setColor(kwtc);
 			}
 		}
 		public int getColor(){return colval;}
 		public void setTextMaxLen(int len){
 			maxlen=len;
 			text.setMaxLen(len);
 		}
 		public void setText(String txt){
 			// Text longer than the ticket allows is cut rather than rejected.
 			if(txt!=null && txt.length()>maxlen)
 				txt=txt.substring(0,maxlen);
 			
 			text.setText(txt);
 		}
 		public String getText(){
 			return text.getText();
 		}
 		public void decideImText(){
			// Composed text is committed only for the "kr" language.
			if(!GameSetting.getSetting().isLanguage("kr"))
				return;
 			text.decideImText();
 		}
 		public void mouseEntered(MouseEvent e){
 			playSound(1002);
 		}
 		public void mousePressed(MouseEvent e){
 			SelectColorPopup p=new SelectColorPopup();
            KWTManager m=getKWTManager();
            Vector2D v=LookAndFeel.getLAF().getSizeDimension();
            p.setMotion(m.getMousePosition(null,new Vector2D()),new Vector2D((int)(v.x*.32f),(int)(v.y*.69f)));
            p.show(m);
 		}
 		/**
 		 * Modal colour picker: a palette grid plus R, G, B and A sliders. Every change is applied
 		 * to the board at once, and the palette data is shared through ClientSetting.
 		 */
 		class SelectColorPopup extends AmpedPopupWindow{
 			Palette palette;
 			ColorValue R, G, B, A;
 			SelectColorPopup(){
 				KWTStruct srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/roten_colorpanel.kwt");
 				setContainerData(srt,srt.getLibrary());
 				bnd.set(srt.bnd);
 				updateMatrix();
 				palette=new Palette();
 				palette.setContainer((Container)findNamedComponent("palette",this));
 				R=new ColorValue();
 				R.setContainer((Container)findNamedComponent("R",this));
 				G=new ColorValue();
 				G.setContainer((Container)findNamedComponent("G",this));
 				B=new ColorValue();
 				B.setContainer((Container)findNamedComponent("B",this));
 				A=new ColorValue();
 				A.setContainer((Container)findNamedComponent("A",this));
 				int rgba=BoardText.this.getColor();
 				// Turns the stored RGBA back into ARGB. Example: 0x112233ff becomes 0xff112233.
 				setColorValue((rgba<<24)|(rgba>>>8));
 				setModal(true);
 			}
 			/**
 			 * Splits the ARGB colour into the four channel displays and applies it to the board.
 			 */
 			void setColorValue(int argb){
 				R.setVal((argb&0x00ff0000)>>>16);
 				G.setVal((argb&0x0000ff00)>>>8);
 				B.setVal(argb&0x000000ff);
 				A.setVal((argb&0xff000000)>>>24);
 				BoardText.this.setColor(argb);
 			}
 			public void actionPerformed(ActionEvent e){
 				e.consume();
 			}
 			/**
 			 * Grid of 8-pixel cells, col cells per row, from the 120 colours of the shared palette
 			 * data; palettex and palettey mark the selected cell's top-left corner.
 			 */
 			class Palette extends Component{
 				int col=8;
 				ImageEditor.PaletteData data;
 				Palette(){
 					ClientSetting setting=ClientSetting.getSetting();
 					data=(ImageEditor.PaletteData)setting.map.get(40);
 					if(data==null){
 						data=new ImageEditor.PaletteData();
 						// Builds the 120 default colours from the cell index. Example: cell 7
 						// gives R 191, G 255, B 170, so 0xffbfffaa; values that would go below
 						// zero stay at 0.
 						for(int l=0;l<120;l++){
 			 				int R=l%6;
 			 				int G=(l/12)%5;
 			 				int B=(l/60)*2+(l%12)/6;
 			 				R=Math.max(255 -64*R,0);
 			 				G=Math.max(255 -51*G,0);
 			 				B=Math.max(255 -85*B,0);
 				 			data.color[l]=0xff000000|(R<<16)|(G<<8)|B;
 			 			}
 						setting.map.put(40,data);
 					}
 				}
 				void setContainer(Container c){
 					setRect(0,0,c.bnd.w,c.bnd.h);
 					// One column per 8 pixels of width. Example: 120 pixels gives 15 columns.
 					col=(int)c.bnd.w/8;
 					c.add(this);
 				}
 				public void paint(KWTGraphics g){
 					g.setFill(255);
 					g.fillRect(-1,-1,bnd.w+1,bnd.h+1,0);
 					for(int l=0;l<data.color.length;l++){
 						// Stored colours are ARGB and are turned into RGBA for the fill; each cell
 						// is 7 pixels wide, leaving a 1-pixel gap.
 						g.setFill(data.color [l]>>>24 | (data.color [l]<<8));
 						int x=l%col;
 						int y=l/col;
 		 				g.fillRect(x*8,y*8,7,7,0);
 		 			}
 					// outline of the selected cell
 					g.kglFillMode(6913);
 					g.kglBindTexture(0);
 					g.kglBegin(1);
 					g.kglColor1ui(0xffffffff);
 					g.kglVertex2f(data.palettex-1, data.palettey-1);
 					g.kglVertex2f(data.palettex+8, data.palettey);
 					g.kglVertex2f(data.palettex-1, data.palettey-1);
 					g.kglVertex2f(data.palettex, data.palettey+8);
 					g.kglVertex2f(data.palettex, data.palettey+8);
 					g.kglVertex2f(data.palettex+8, data.palettey+8);
 					g.kglVertex2f(data.palettex+8, data.palettey);
 					g.kglVertex2f(data.palettex+8, data.palettey+8);
 					g.kglEnd();
 					g.kglFillMode(6914);
 					g.kglSetEnable(3042,false);
 					super.paint(g);
 				}
 				protected boolean processMouseEvent(MouseEvent e){
 					switch(e.getID()){
 					case 501:
 					case 504:
 						// Modifier bit 0x40 picks the cell's colour; bit 0x80 first resets the
 						// cell to its default colour and then picks it. A release ends the popup.
 						if((e.getModifiers()&0x40)!=0){
 							choose(e.getX(), e.getY());
 						}else if((e.getModifiers()&0x80)!=0){
 							resetPalette(e.getX(), e.getY());
 							choose(e.getX(), e.getY());
 						}
 						break;
 					case 502:
 						SelectColorPopup.this.end();
 						break;
 					}
 					return super.processMouseEvent(e);
 				}
 				/**
 				 * Picks the cell under the point and marks it selected. Example: 15 columns, point
 				 * (20,17): cell 2+2*15 = 32 and the mark moves to (16,16). The mark moves even
 				 * when the index is past the last colour.
 				 */
 				void choose(int x,int y){
 					if(x<0||x>=bnd.w||y<0||y>=bnd.h)
 						return ;
 					int i=(x/8)+(y/8)*col;
 					if(i<data.color.length){
 						int c=data.color[i];
 						setCurrentColor(c);
 						setColorValue(c);
 					}
 					data.palettex=x-(x%8);
 					data.palettey=y-(y%8);
 				}
 				void setColorToPalette(int c){
 					// Writes into the selected cell, using the same index formula as choose.
 					int i=(data.palettex/8)+(data.palettey/8)*col;
 					if(i<data.color.length){
 						data.color[i]=c;
 					}
 				}
 				/**
 				 * Restores one cell to the default colour from the same formula used to build the
 				 * palette.
 				 */
 				void resetPalette(int x,int y){
 					if(x<0||x>=bnd.w||y<0||y>=bnd.h)
 						return ;
 					int i=(x/8)+(y/8)*col;
 					if(i<data.color.length){
 						int R=i%6;
 	 	 				int G=(i/12)%5;
 	 	 				int B=(i/60)*2+(i%12)/6;
 	 	 				R=Math.max(255 -64*R,0);
 	 	 				G=Math.max(255 -51*G,0);
 	 	 				B=Math.max(255 -85*B,0);
 	 	 				data.color[i]=0xff000000|(R<<16)|(G<<8)|B;
 					}
 						
 				}
 				void setCurrentColor(int c){
 					data.currentcolor=c;
 				}
 				int getCurrentColor(){
 					return data.currentcolor;
 				}
 			}
 			/**
 			 * One channel slider: dragging left or right changes the value by the horizontal
 			 * movement. v is the channel value from 0 to 255.
 			 */
 			class ColorValue extends MouseAdaptor{
 				Container cnt;
 				TextFigure val;
 				int v;
 				boolean pressed;
 				int oldx;
 				void setContainer(Container c){
 					cnt=c;
 					val=(TextFigure)findNamedFigure("val",c);
 					c.addMouseListener(this);
 					c.setCursor(KWTManager.getLibrary().getCursor("finger"));
 				}
 				void setVal(int i){
 					// Pads to three characters with leading spaces. Example: 7 shows as "  7", 42
 					// as " 42".
 					val.setText(((i>=100)?"":((i>=10)?" ":"  "))+i);
 					v=i;
 				}
 				public void mouseEntered(MouseEvent e){
 					cnt.skipFrameTo(1.f);
 				}
 				public void mouseExited(MouseEvent e){
 					if(!pressed)
 						cnt.skipFrameTo(0f);
 				}
 				public  void mousePressed(MouseEvent e){
 					pressed=true;
 					// Plays the pressed animation and hides the cursor while the value is dragged.
 					cnt.play(2,4,10,0);
 					oldx=e.getX();
 					cnt.setCursor(KWTManager.getLibrary().getCursor("none"));
 				}
 				public void mouseDragged(MouseEvent e){
 					// The cursor is moved back to oldx after each event, so every event's movement
 					// is measured from the press point and adds to the value.
 					v=(int)KMath.clamp(v+e.getX()-oldx,0,255);
 					val.setText(((v>=100)?"":((v>=10)?" ":"  "))+v);
 					cnt.setCursorPos(oldx,((Container)cnt).bnd.h/2);
 					// Builds ARGB from all four sliders and applies it to the board, the palette's
 					// current colour and the selected palette cell.
 					int c=(A.v<<24)|(R.v<<16)|(G.v<<8)|(B.v);
 					BoardText.this.setColor(c);
 					palette.setCurrentColor(c);
 					palette.setColorToPalette(c);
 				}
 				public void mouseReleased(MouseEvent e){
 					pressed=false;
 					cnt.skipFrameTo(0);
 					cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
 				}
 			}
 		}
 	}
}
