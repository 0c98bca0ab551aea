/*
 * Lets the user hand over one of a fairy list's required items in exchange for prizes, with a
 * character preview that reacts. The constructor builds the layout from a struct, fills the
 * required-item board with the user's current counts and the five prize boards, and plays an idle
 * animation chosen by type. Pressing an owned required item opens ItemGiveNumPanel, which writes
 * the chosen item, set count and decision into static fields shared with the outer panel. When the
 * decision becomes 1, updateFrame disables the controls, and resetPreview enables them again.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.FairyGachaList;
import ga2.data.NPCInfo;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.NumberCounter;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.event.PlayerEmotionEvent;

import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;

public class FairyGachaPanel extends Container{
	/**
	 * Static, so it is shared with ItemGiveNumPanel and outlives any single panel: 0 means no
	 * decision yet, -1 means close was pressed and 1 means a trade was confirmed.
	 */
	static int selected = 0;
	
	KWTManager manager;
	
	Container close;
		
	ActionPreviewPanel preview;
	
	/**
	 * Static item picked for trading; the popup copies into it, and cancel replaces it with a new
	 * empty item.
	 */
	static UserItems.Item giveitem;
	static UserItems.Item normalitem;
	static ItemGiveNumPanel ign;
	/**
	 * Number of sets chosen in the popup, or -1 after cancel.
	 */
	public static int tradesetnum = 1;
	/**
	 * Set when a press opens the popup, which makes checkEnd report the end.
	 */
	boolean closePopup = false;
	/**
	 * Lets the special type 2 animation in resetPreview play at most once per panel.
	 */
	boolean changecos = false;

	ItemIconBoard2 present;
	ItemIconBoard2[] prize;
	
	UserItems.Item[] items;
	ArrayList bonusitems;
	
	Figure fback;
	Figure ltback;
	
	TextFigure ltex;
	
	ImageFigure illust;
	
	/**
	 * Rows of the required-item board, the ceiling of req.length / 5.
	 */
	int capy;
	
	int list;
	int type;
	
	int givehistory = 0;	//交換を依頼したアイテムの履歴 (ビットフラグ)
	
	public FairyGachaPanel(KWTManager m,int _list,int _type){
		list = _list;
		type = _type;
		
		// Reset because the static value may still hold the previous panel's decision.
		selected = 0;
		
		LookAndFeel laf = LookAndFeel.getLAF();
		
		/* 背景枠 */
		KWTStruct srt = laf.getKWTStruct("kwtdocs/fairygacha.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		
		manager = m;
		
		giveitem = new UserItems.Item();
		
		close = (Container)findNamedComponent("close",this);
		close.addActionListener(this);
				
		/* 選択された背景の妖精のAGIファイルを設置 (Fairy type (0~4)) */
		illust = (ImageFigure)findNamedFigure("backillust"+type,this);
		// Falls back to the type 0 figure when the layout has none for this type.
		if(illust == null) illust = (ImageFigure)findNamedFigure("backillust0",this);
		
		switch(type){
			case 0:
				illust.setImageName("res:/illust/fairy_n.agi");
				break;
			case 1:
				illust.setImageName("res:/illust/fairy_n_halloween.agi");
				break;
			case 2:
				illust.setImageName("res:/illust/fairy_n.agi");
				break;
			case 3:
				illust.setImageName("res:/illust/fairy_n.agi");
				break;
			case 4:
				illust.setImageName("res:/illust/kathy_n.agi");
				break;
			default:
				illust.setImageName("res:/illust/fairy_n.agi");
				break;
		}
		
		GameSetting gs = GameSetting.getSetting();
		FairyGachaList fgl = gs.fairygacha[list];
		
		items = new UserItems.Item[fgl.req.length];
		
		//レイアウト調整 (layout adjustments)
		int capx = 5;//横の長さは固定
		capy = (fgl.req.length / 5)+1;//縦の長さは決められた数によって決まる
		// Gives the ceiling: 7 items give 7/5+1 = 2 rows, while 10 items give 3 - 1 = 2 rows.
		if(fgl.req.length % 5 == 0){
			capy -= 1;
		}
		
		present = (ItemIconBoard2)findNamedComponent("itemlist",this);
		fback = findNamedFigure("backpanel",this);
		ltback = findNamedFigure("listtexback",this);
		ltex = (TextFigure)findNamedFigure("listtex",this);
		ltex.setText(gs.getLocalText("$fairygacha.select.giveitem"));
		
		TextFigure pretex = (TextFigure)findNamedFigure("texpresent",this);
		pretex.setText(gs.getLocalText("$fairygacha.present"));
		
		fback = findNamedFigure("backpanel",this);
		
		present.setCapacity(capx,capy);
		
		//アイテムセット (item Set)
		for(int i=0;i<fgl.req.length;i++){
			items[i] = new 
				UserItems.Item(fgl.req[i].kind,fgl.req[i].id);
				
			int num = GetAmped2.getAmped2().getUserData().items.hasItems(fgl.req[i].kind, fgl.req[i].id);
			// A return of -1 from hasItems is shown as a count of 0.
			if(num == -1){
				num = 0;
			}
			items[i].num = (short)num;
		}
		
		present.setItems(items);
		present.setBalloonHelp(true);
		
		
		// Prize entries 0 to 4 of the list are read, so the list needs at least five.
		prize = new ItemIconBoard2[5];
		
		//報酬アイテムセット (prize Set)
		for(int i=0;i<prize.length;i++){
			UserItems.Item[] itm;
			
			if(fgl.prize[i].item != null){
				itm = fgl.prize[i].item;
			}else{
				itm = null;
			}
			
			prize[i] = (ItemIconBoard2)findNamedComponent("prizelist"+i,this);
			prize[i].setItems(itm);
			prize[i].setBalloonHelp(true);
			// Routes presses on the prize boards to mousePressed.
			prize[i].addMouseListener(this);
		}
		
		bonusitems = new ArrayList();
		
		preview = new ActionPreviewPanel();
		float[] pos = {0,0,0};
		preview.setPosition(pos);
		
		int offsetx = 0;
		int offsety = 0;
		float camerascale = 1;
		// For type 4 the preview moves left by 20 and zooms to 0.9; at the two larger sizes the
		// offset is scaled by 2.75, which gives -55.
		if(type == 4){
			offsetx = -20;
			offsety = 0;
			camerascale = 0.9f;
		}
		if(laf.getSize() == 2){
			preview.setRect(198+(offsetx*2.75f), 190+offsety, 760, 325);
			preview.setCameraScale(1.45f*camerascale);
		}else if(laf.getSize() == 1){
			preview.setRect(70+(offsetx*2.75f), 190+offsety, 760, 325);
			preview.setCameraScale(1.45f*camerascale);
		}else{
			preview.setRect(0+offsetx, 115+offsety, 630, 325);
			preview.setCameraScale(1.75f*camerascale);
		}
		int npcid;
		if(type == 4){
			npcid = 900;//kathy
		}else{
			npcid = NPCInfo.id("EV0",27);//fairy
		}
		preview.setNPCID(npcid);
		preview.setShowAccsEffects(false);
		// Stays hidden until setBoard shows it.
		preview.setVisible(false);
		preview.setEnabled(false);
		
		switch(type){
			case 0:
				charaAnime(-680);
				break;
			case 1:
				charaAnime(-734);
				break;
			case 2:
				charaAnime(-752);
				break;
			case 3:
				charaAnime(-752);
				break;
			case 4:
				charaAnime(-761);
				break;
			default:
				charaAnime(-680);
				break;
		}
		
		add(preview);
	}
	
	//item icon reset
	public void setIcons(){
		GameSetting gs = GameSetting.getSetting();
		FairyGachaList fgl = gs.fairygacha[list];
		
		//アイテムセット
		for(int i=0;i<fgl.req.length;i++){
			items[i] = new 
				UserItems.Item(fgl.req[i].kind,fgl.req[i].id);
				
			int num = GetAmped2.getAmped2().getUserData().items.hasItems(fgl.req[i].kind, fgl.req[i].id);
			if(num == -1) num = 0;
			items[i].num = (short)num;
		}
		
		present.setItems(items);
		present.setBalloonHelp(true);
	}
	
	//adjust the board to the number of item rows
	public void setBoard(){
			// Each row beyond the first moves the back panel, label background and label up by 40
			// and makes the back panel 56+40*capy high; with capy 3 they move up 80 and the height
			// is 176. The board is then placed 14,37 inside the panel.
			if(capy > 1){
			fback.setRect(fback.getRect(new Rect2D()).x,
					fback.getRect(new Rect2D()).y-40*(capy-1),
					240,56+40*capy);
			ltback.setRect(ltback.getRect(new Rect2D()).x,
					ltback.getRect(new Rect2D()).y-40*(capy-1),
					ltback.getRect(new Rect2D()).w,ltback.getRect(new Rect2D()).h);
			ltex.setRect(ltex.getRect(new Rect2D()).x,
					ltex.getRect(new Rect2D()).y-40*(capy-1),
					ltex.getRect(new Rect2D()).w,ltex.getRect(new Rect2D()).h);
			present.setPosition(fback.getRect(new Rect2D()).x+14,
					fback.getRect(new Rect2D()).y+37);
			
			Rect2D fbr = fback.getRect(new Rect2D());
			present.bnd.set(fbr.x,fbr.y,fbr.w,fbr.h-40);
		}
		preview.setVisible(true);
	}
	
	//push close
	public void actionPerformed(ActionEvent e){
		// Ignored once any decision has been made.
		if(selected!=0) return;
		Object src = e.getSource();
		if(src==close){
			selected = -1;
		}
	}
	
	/* Player Reaction */
	public void charaAnime(int id){
		PlayerViewModel pvm = preview.getPlayer();
		preview.setPlayerPosition(new Vector3D(0,0,0));
		preview.setDir(177.6169f);
		
		if(pvm != null){
			// The emotion is applied under the paint lock, so painting does not run in the middle
			// of the change; nothing plays while there is no player model.
			synchronized(KWTManager.PAINT_LOCK){
				pvm.processEmotion(PlayerEmotionEvent.create(pvm,
					id ));
			}
		}
	}
	
	//player animation process
	public boolean isRunningKFrame(){
		PlayerViewModel pvm = preview.getPlayer();
		
		// Reports no animation running when there is no player model.
		if(pvm==null)
			return false;
		return pvm.isRunningKFrame();
	}
	
	public void closePreview(){
		preview.setVisible(false);
	}
	
	//reaction anime when an item is given
	public void presentAnime(){
		switch(type){
			case 0:
				charaAnime(-733);
				break;
			case 1:
				charaAnime(-736);
				break;
			case 2:
				charaAnime(-755);
				break;
			case 3:
				charaAnime(-755);
				break;
			case 4:
				charaAnime(-762);
				break;
			default:
				charaAnime(-733);
				break;
		}
	}
	
	//base anime (easter egg is included)
	public void resetPreview(){
		switch(type){
			case 0:
				charaAnime(-681);
				break;
			case 1:
				charaAnime(-735);
				break;
			case 2:
				// The type 2 variant plays only after item kind 15 id 71 was chosen, with a
				// 3-in-10 chance, because (int)(random*10) is 0 to 9, and only once.
				if(!changecos &&
					((int)(Math.random()*10) < 3) &&
						((giveitem.kind == 15) &&
							(giveitem.id == 71))){
					charaAnime(-754);
					changecos = true;
				}else{
					charaAnime(-753);
				}
				break;
			case 3:
				charaAnime(-753);
				break;
			case 4:
				charaAnime(-763);
				break;
			default:
				charaAnime(-681);
				break;
		}
		// Re-enables what updateFrame disabled after a confirmation.
		present.setEnabled(true);
		close.setEnabled(true);
		for(int i=0;i<prize.length;i++){
			prize[i].setEnabled(true);
		}
	}
	
	public UserItems.Item getGiveItem(){
		return giveitem;
	}
	
	//item present UI
	protected boolean processMouseEvent(MouseEvent e){
		Object src = e.getSource();
		switch(e.getID()){
		case 501:
			UserItems.Item item = null;
			if(src==present){
				item = present.getMouseOveredItem();
			}
			// Items with a count of 0 do not open the popup, and closePopup is cleared.
			if(item!=null && item.num > 0){
				giveitem = item.clone();
				closePopup = true;
				// The popup's constructor fills the static giveitem again and reads the list's
				// per-set amount.
				ign = new ItemGiveNumPanel(item,manager,list);
				Vector2D v = LookAndFeel.getLAF().getSizeDimension();
				((ItemGiveNumPanel)ign).p.setPosition(v.x*0.5f,v.y*0.5f);
				ign.show(getKWTManager());
			}else{
				closePopup = false;
			}
			break;
		}
		
		return super.processMouseEvent(e);
	}
	
	// In order to add this as a mouse listener
	public void mousePressed(MouseEvent e){
		Object src = e.getSource();
		// A press on a prize board previews the item under the mouse.
		for(int i=0;i<prize.length;i++){
			if(src==prize[i]){
				UserItems.Item item = prize[i].getMouseOveredItem();
				ShopItemPopup.previewItem(item,getKWTManager());
			}
		}
	}
	
	//ボーナスアイテム追加
	public void addBonusItems(UserItems.Item[] _item){
		// Merges by kind and id, adding counts to an existing entry. Entries not yet present are
		// stored as given, so later duplicates in the same array are added into them.
		for(int i=0;i<_item.length;i++){
			boolean addcheck = false;
			for(int j=0;j<bonusitems.size();j++){
				UserItems.Item ui = (UserItems.Item)bonusitems.get(j);
				if((ui.kind == _item[i].kind)&&(ui.id == _item[i].id)){
					ui.num += _item[i].num;
					bonusitems.set(j,ui);
					addcheck = true;
					break;
				}
			}
			if(!addcheck){
				bonusitems.add(_item[i]);
			}
		}
	}
	
	//ボーナスアイテム
	public UserItems.Item[] getBonusItems(){
		// Returns null, not an empty array, when nothing was added.
		if(bonusitems.size() == 0){
			return null;
		}else{
			for(int i=0;i<bonusitems.size();i++){
				UserItems.Item item = (UserItems.Item)bonusitems.get(i);
			}
			return 
			(UserItems.Item[])bonusitems.toArray(new UserItems.Item[bonusitems.size()]);
		}
	}
	
	public int getGiveHistory(){
		return givehistory;
	}
	
	//交換を依頼した履歴をセットする
	public void setGiveHistory(){
		// Sets one bit for each kind 15 id listed, in the listed order and not in id order (79
		// gives 0x80, 78 gives 0x100). Bits are ORed, so earlier ones stay set, and any other id
		// leaves the history unchanged.
		if(giveitem.kind == 15){
			if(giveitem.id == 70){
				givehistory |= 0x01;
			}else if(giveitem.id == 71){
				givehistory |= 0x02;
			}else if(giveitem.id == 72){
				givehistory |= 0x04;
			}else if(giveitem.id == 74){
				givehistory |= 0x08;
			}else if(giveitem.id == 75){
				givehistory |= 0x10;
			}else if(giveitem.id == 76){
				givehistory |= 0x20;
			}else if(giveitem.id == 77){
				givehistory |= 0x40;
			}else if(giveitem.id == 79){
				givehistory |= 0x80;
			}else if(giveitem.id == 78){
				givehistory |= 0x100;
			}else if(giveitem.id == 80){
				givehistory |= 0x200;
			}else if(giveitem.id == 100){
				givehistory |= 0x400;
			}
		}
	}
	
	//UIが閉じるか判定
	protected boolean checkEnd(Event e){
		// Ends once a popup has been opened, or on a mouse event with id 16385; every other event
		// keeps the panel open.
		if(closePopup) return true;
		
		if(e instanceof MouseEvent){
			if(((MouseEvent)e).getID()==16385)
					return true;
			else
				return false;
		}else{
			return false;
		}
	}
	
	//交換確定後は操作を無効化する
	public void updateFrame(){
		if(selected == 1){
			// The enabled check makes the disabling run once per confirmation, not on every frame.
			if(present.enabled){
				present.setEnabled(false);
				close.setEnabled(false);
				for(int i=0;i<prize.length;i++){
					prize[i].setEnabled(false);
				}
			}
		}
		super.updateFrame();
	}
	
	/**
	 * The empty mouseDragged override makes drag events do nothing on the preview.
	 */
	class ActionPreviewPanel extends CharaPreviewPanel{
		ActionPreviewPanel(){
			super(100,200,10,true);
		}
		public void mouseDragged(MouseEvent e){
			
		}
	}
	
	/**
	 * Popup that picks how many sets of the required amount to give.
	 */
	static class ItemGiveNumPanel extends AmpedPopupWindow{
		NumberCounter num;
		Container ok;
		Container cancel;
		ItemIconBoard2 icon;
		TextFigure name;

		boolean checkend;

		long incTime;
		long decTime;

		public ItemGiveNumPanel(UserItems.Item _item,KWTManager m,int _list){
			super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/giveitempopup2.kwt"));
			// num, ok, cancel and icon are used below without being assigned here, so they rely on
			// finishContainerData having run during the super call.
			Container contitem = (Container)findNamedComponent("item",this);
			
			UserData ud = GetAmped2.getAmped2().getUserData();
			UserItems.Item item = ud.items.getItem(_item.kind,_item.id);
			giveitem.set(_item);
			
			GameSetting gs = GameSetting.getSetting();
			FairyGachaList fgl = gs.fairygacha[_list];
			
			// normalitem.num is the amount required per set.
			normalitem = fgl.getReqItem(_item.kind,_item.id);
			
			int hasNum = item==null ? 0 : item.num;
			// Maximum sets is held count divided by the per-set amount with integer division:
			// holding 25 with 10 per set allows 2. A missing item counts as 0.
			num.setMaxNum(hasNum/normalitem.num);
			num.setMinNum(0);
			num.setValue(1);

			ok.setEnabled(num.val>0);

			// The icon shows the total to be given: the per-set amount times the set count.
			icon.setItems(new UserItems.Item[]{
				new UserItems.Item(
						giveitem.kind,
						giveitem.id,
						normalitem.num*num.val,0,0L,0
					)
				});
			icon.setBalloonHelp(true);
			contitem.skipFrameTo(0);

			Container type = (Container)findNamedComponent("type1",contitem);
			name = (TextFigure)findNamedFigure("itemname",type);
			TextFigure title = (TextFigure)findNamedFigure("title",this);
			title.setText("$tradelist.label.numselect");
			title.reduceStrWidth();
			name.setText(_item.getAmpedItem().getName());
			name.reduceStrWidth();

			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			Vector2D v0 = new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f));
			// Animates from the screen centre to 60 above it, clipped to the screen.
			setMotion(v0,clipPosition(new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)-60),v));
			
			TextFigure ns = (TextFigure)findNamedFigure("numselect",this);
			ns.setText(gs.getLocalText("$fairygacha.select.givenum"));
			
			checkend = true;
		}
		public void start(){
			// Gives the number field focus, starting text equal to the current value and the
			// cursor at index 1.
			num.getTextArea().requestFocus();
			num.getTextArea().setDefStr(""+num.val);
			num.getTextArea().setCursorIndex(1);
			super.start();
		}
		protected void finishContainerData(){
			Container _c = (Container)findNamedComponent("num",this);
			if(_c!=null){
				num = new NumberCounter();
				num.setContainer(_c,0);
				num.inc.addActionListener(this);
				num.dec.addActionListener(this);
			}

			ok = (Container)findNamedComponent("ok",this);
			ok.addActionListener(this);
			cancel = (Container)findNamedComponent("cancel",this);
			cancel.addActionListener(this);

			icon = (ItemIconBoard2)findNamedComponent("icon",this);

			name = (TextFigure)findNamedFigure("name",this);
		}
		
		public void updateFrame(){
			// Typed changes to the counter update the OK state just as the buttons do.
			if(num!=null && num.getUpdated()){
				ok.setEnabled(num.val>0);
			}
			super.updateFrame();
		}
		
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(src==ok){
				// While the confirmation is open, checkend is false, so processActionEvent
				// swallows further OK events.
				checkend = false;
				GameSetting set = GameSetting.getSetting();
				if("yes".equals(
					smallConfiemPopup(
						set.getLocalText(
							"$fairygacha.confiem.message",
							giveitem.getName(),
							Integer.valueOf(num.val*normalitem.num)),this,1))){
					
					// On "yes" the choice is committed: 3 sets at 10 per set gives giveitem.num
					// 30, and selected becomes 1.
					checkend = true;
					tradesetnum = num.val;
					giveitem.num = (short)(tradesetnum*normalitem.num);
					selected = 1;
					
				}
			}else if(src==cancel){
				checkend = true;
				tradesetnum = -1;
				selected = 0;
				// This replaces the shared static item, so the outer panel's getGiveItem now
				// returns the new empty item.
				giveitem = new UserItems.Item();
			}else{
				// Counter button events are consumed here, so they are not treated as closing
				// actions.
				e.consume();
				if(src==num.inc){
					num.incValue();
					tradesetnum = num.val;
					icon.setItems(new UserItems.Item[]{
					new UserItems.Item(
							giveitem.kind,
							giveitem.id,
						normalitem.num*tradesetnum,0,0L,0
					)});
					ok.setEnabled(num.val>0);
				}else if(src==num.dec){
					num.decValue();
					tradesetnum = num.val;
					icon.setItems(new UserItems.Item[]{
					new UserItems.Item(
							giveitem.kind,
							giveitem.id,
						normalitem.num*tradesetnum,0,0L,0
					)});
					ok.setEnabled(num.val>0);
				}
			}
		}

		protected boolean processActionEvent(ActionEvent e){
			Object src = e.getSource();
			if(src==ok && !checkend) return true;
			return super.processActionEvent(e);
		}
		
		protected boolean checkEnd(Event e){
			// The popup closes only on an action from OK or cancel while an action component is
			// present.
			if((e instanceof ActionEvent)&&getActionComponent()!=null){
				Object src = e.getSource();
				if(src==ok||src==cancel)
					return true;
			}
			return false;
		}
	}//ItemGiveNumPanel
}//FairyGachaPanel
