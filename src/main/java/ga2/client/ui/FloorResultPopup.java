/*
 * Shows the end-of-floor popup in one of two modes. In goal mode it lists the items gained on an
 * icon board inside a scroll pane, and addItem can merge more items in while the popup is open. In
 * return mode it offers an OK button that sends event 108 to the server, either for free or after
 * confirming the use of escape items. The constructor sets the mode state first, because
 * setContainer builds the mode section from that state and grows the window to fit it. updateFrame
 * counts seconds down from the moment show is called.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.DungeonData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.AmpedScrollPane;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;

import raldelin.geom.Rect2D;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;

public class FloorResultPopup extends AmpedPopupWindow{
	
	public static final int TYPE_GOAL=0;
	public static final int TYPE_RETURN=1;
	
	int type;
	StageConnector con;
	
	TextFigure title;
	TextFigure countdown;
	TextFigure caution;
	Figure back;
	
	ItemIconBoard2 icons;
	ScrollPane scroll;
	ImageFigure scrollback;
	
	long showtime;
	int count;
	
	UserItems.Item items[];
	Container parent;
	
	AmpedButton2 ok;
	/**
	 * Return-mode state: escape means leaving costs nothing. Otherwise escitem is the player's
	 * stack of the escape item and usenum is the number one use takes; a null escitem leaves OK
	 * disabled.
	 */
	boolean lowest;
	boolean escape;
	UserItems.Item escitem;
	int usenum;
	
	public FloorResultPopup(int _type,UserItems.Item getItems[],Container _parent,StageConnector _con,int _floor,int _time){
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/dungeon_gostop.kwt"));
		setModal(false);
		
		type=_type;
		parent=_parent;
		con=_con;
		count=_time;
		switch(type){
		case TYPE_GOAL:
			opensid=1034;
			// addItem counts on copies: the entries are the player's record, which counts the same
			// drops itself.
			items=getItems;
			for(int l=0;items!=null&&l<items.length;l++) items[l]=items[l].clone();
			break;
		case TYPE_RETURN:
			{
				opensid=1037;
				DungeonData dd=GameSetting.getSetting().getGuardian().getDungeonData(con.getStage().currentepisode&0x3fffffff);
				lowest=(dd.getLastFloor()==_floor);
				// Leaving is free on the last floor or on a floor whose info has bit 0x80 set. The
				// length test keeps the array read in range, and the last-floor case skips the
				// read entirely.
				escape=(lowest||_floor<dd.floor.length && (dd.floor[_floor].info&0x80)!=0);
				if(!escape){
					UserItems.Item esc=DungeonData.getEscapeItem();
					escitem=con.getUserData().items.getItem(esc.kind,esc.id);
					usenum=esc.num;
				}
			}
			break;
		}
		setContainer();
		countdown.setText(count+"");
	}

	public void actionPerformed(ActionEvent e){
		Object src=e.getSource();
		if(src==ok){
			// Disabling the popup stops a second click from sending twice while the blink or the
			// confirmation runs. Every path that does not end the popup re-enables it; only an
			// explicit "yes" sends the paid request.
			setEnabled(false);
			if(escape){
				ok.performMethodAndWait("blink");
				con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(),108,-1));
				end();
				return;
			}
			else if(escitem!=null&&escitem.num>=usenum){
				GameSetting set=GameSetting.getSetting();
				String s=String.format(set.getLocalText("$menu.guardian.dungeon.escape"),escitem.getAmpedItem().getName(),usenum,escitem.num);
				String cmd=confiemPopup(s,getKWTManager());
				if("yes".equals(cmd)){
					con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(),108,-3));
					end();
					return;
				}
			}
			setEnabled(true);
		}
	}
	
	protected boolean processKeyEvent(KeyEvent e){
		return e.isConsumed();
	}

	public void show(KWTManager m){
		showtime=System.currentTimeMillis();
		super.show(m);
		parent.requestFocus();
	}
	
	protected boolean checkEnd(Event e){
		// No event closes the popup by itself; within this class only the OK handling calls end().
		return false;
	}
	
	private int prev=-1;
	/**
	 * Recomputes the seconds left on each frame and touches the text only when the value changes.
	 * Example: count 10 and 3.4 s after show gives 10-3=7. Once 0 is shown, prev is 0 and updates
	 * stop; a count of 0 never updates the hidden label.
	 */
	public void updateFrame(){
		if(prev<0)
			prev=count;
		if(prev>0){
			long time=System.currentTimeMillis();
			int s=count-(int)((time-showtime)/1000);
			if(s!=prev){
				countdown.setText(s+"");
				prev=s;
			}
		}
		super.updateFrame();
	}
	
	public void addItem(UserItems.Item item){
		if(items==null)
			return;
		
		// Kinds 22 and 23 keep their amount in id, so they match on kind alone and the amounts add
		// into id. Other items match on kind and id and add num; with no match the array grows by
		// one and stores the given object.
		boolean money=(item.kind==22||item.kind==23);
		
		int l=0;
		for(;l<items.length;l++){
			if(items[l].kind!=item.kind || (!money&&items[l].id!=item.id))
				continue;
			
			if(money)
				items[l].id+=item.id;
			else
				items[l].num+=item.num;

			break;
		}
		
		if(l==items.length){
			UserItems.Item old[]=items;
			items=new UserItems.Item[old.length+1];
			System.arraycopy(old,0,items,0,old.length);
			items[old.length]=item;
		}
		
		int capy=Math.max((items.length+6-1)/6,1);
		int capx=Math.max(capy>1?6:items.length,1);
		icons.setCapacity(capx,capy);
		icons.setItems(items);
		// A board that started empty takes the pointer now. Rows past the pane's height scroll:
		// its scrollbar comes on and it widens by 20 px about its centre, as setGoal lays it out.
		icons.setEnabled(true);
		// The pane shows two rows (86 px), so this fires at the 13th item, where 40*3+6=126. The
		// visible-scrollbar test stops the widening from repeating.
		if(40*capy+6>scroll.bnd.h&&!scroll.getScrollbar(0).isVisible()){
			scroll.bnd.set(scroll.bnd.x-10,scroll.bnd.y,scroll.bnd.w+20,scroll.bnd.h);
			scroll.updateMatrix();
			scroll.setScrollbar(true,false);
			Rect2D r=new Rect2D();
			scrollback.getRect(r);
			scrollback.setRect(r.x-10,r.y,r.w+20,r.h);
		}
	}
	
	private void setContainer(){
		GameSetting set=GameSetting.getSetting();
		Rect2D r=new Rect2D();
		
		title=(TextFigure)findNamedFigure("txt_title",this);
		title.setText(set.getLocalText("$menu.guardian.dungeon.popup.title"+type));
		title.reduceStrWidth();
		caution=(TextFigure)findNamedFigure("txt_caution",this);
		caution.setText(set.getLocalText("$menu.guardian.dungeon.popup.caution"+type));
		caution.reduceStrWidth();
		back=findNamedFigure("backpanel",this);
		
		countdown=(TextFigure)findNamedFigure("countdown",this);
		countdown.setVisible(count>0);
		
		title.getRect(r);
		int base=(int)(r.y+r.h+2);
		int plus=0;
		
		switch(type){
		case TYPE_GOAL:
			plus+=setGoal(base)+2;
			break;
		case TYPE_RETURN:
			plus+=setReturn(base)+2;
			break;
		}
		
		// The back panel grows by the section height and the caution text moves down by the same
		// amount. The window grows equally and moves up by half, splitting the extra height above
		// and below.
		back.getRect(r);
		back.setRect(r.x,r.y,r.w,r.h+plus);
		caution.getRect(r);
		caution.setRect(r.x,r.y+plus,r.w,r.h);
		bnd.h+=plus;
		bnd.y-=(plus/2);
		
		updateMatrix();
	}
	
	private int setGoal(int base){
		final int maxx=6;
		final int maxy=2;

		icons=new ItemIconBoard2();
		int capx,capy;
		// Rows are the ceiling of count/6, and a single row is only as wide as its items. Example:
		// 3 items give 3x1, and 14 give 6x3 with a 20 px scrollbar. An empty list gets a disabled
		// 1x1 board, which addItem enables later.
		if(items!=null&&items.length>0){
			capy=(items.length+maxx-1)/maxx;
			capx=capy>1?maxx:items.length;
		}else{
			capy=1;
			capx=1;
			icons.setEnabled(false);
		}
		
		icons.setCapacity(capx,capy);
		if(items!=null){
			icons.setItems(items);
			icons.setBalloonHelp(true);
		}
		icons.bnd.set(0,0,40*capx,40*capy);
		icons.updateMatrix();
		
		boolean scr=capy>maxy;
		int w=40*maxx+(scr?20:0)+6;
		int h=40*Math.min(capy,maxy)+6;
		int b=4;
		
		scroll=new AmpedScrollPane();
		scroll.setScrollbar(scr,false);
		scroll.bnd.set((bnd.w-w)/2.0f,base+b,w,h);
		scroll.updateMatrix();
		scroll.setContent(icons);

		scrollback=new ImageFigure("panel_1");
		scrollback.setBlend(1);
		Rect2D r=scroll.bnd;
		scrollback.setRect(r.x-b,base,r.w+b*2,r.h+b*2);
		
		addFigure(scrollback);
		add(scroll);
		
		return (int)(r.h+4);
	}
	
	/**
	 * Adds a centred 128x40 OK button and returns its height. If leaving is neither free nor
	 * affordable, the button is disabled and never gets this listener.
	 */
	private int setReturn(int base){
		ok=new AmpedButton2();
		ok.setIcon("$kwtamped2/btn_ok.agi");
		ok.setShadow(false);
		ok.setRect((bnd.w-128)/2.0f,base,128,40);
		
		if(!escape&&(escitem==null||escitem.num<usenum))
			ok.setEnabled(false);
		else
			ok.addActionListener(this);

		add(ok);
		
		return 40;
	}
}
