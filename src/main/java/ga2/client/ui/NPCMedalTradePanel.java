/*
 * Shows a paged grid of NPC trade offers paid for in medals, filtered by category tab, and leaves
 * the player's choice in the selected and infopaneltrade fields. setData loads a trade list from
 * the game settings, picks a tab, filters the list into curlist through setupList and binds the
 * first page to six slot Items. Later tab and page clicks refilter or repage through setCategory
 * and updatePage. Clicking a slot either opens a MedalTradeItemPopup, for kinds 5 and 7, or
 * records the choice directly when enough medals are held. Once selected leaves -1, further slot
 * clicks are ignored.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.AccessoryData;
import ga2.data.NPCTradeList;
import ga2.data.ShopData;
import ga2.data.TechData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.WeaponData;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.PageSelect2;
import ga2.laf.amped2.ShopItemPreview;
import ga2.setting.GameSetting;
import ga2.stage.ui.StagePanel;

import raldelin.data.ScriptModelData;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.ResourceManager;

public class NPCMedalTradePanel extends Container{
	
	
	/**
	 * Stored in selected when cancel is pressed, distinct from -1 (no choice yet) and from any
	 * list index, which is zero or more.
	 */
	public static final int SELECT_TYPE_CANCEL = -2;
	NPCTradeList list;
	/**
	 * Entries of list.item that pass categoryMatch, in their original order; setupList never
	 * leaves it null.
	 */
	NPCTradeList.TradeItem[] curlist;
	KWTStruct srt;
	UserData ud;
	Container cancel;
	ScrollPane scroll;
	/**
	 * One Item per slot container, at the same index as cntlist.
	 */
	Item[] itemlist;
	KGLCanvas kglpreview;
	TextFigure num;
	Container[] cntlist;
	Container tabs;
	Category[] cat;
	PageSelect2 page;
	/**
	 * True when the trade was confirmed in the detail popup, false when chosen straight from a
	 * slot.
	 */
	boolean infopaneltrade = false;
	/**
	 * -1 until a choice is made, then an index into the full list.item (not curlist) or
	 * SELECT_TYPE_CANCEL.
	 */
	int selected = -1;
	int category = 0;
	/**
	 * Item kind shown by the current tab; -1 means every kind except 5, 7 and 12.
	 */
	int categorytype = 5;
	int listid = 0;
	
	public NPCMedalTradePanel(){
		LookAndFeel laf = LookAndFeel.getLAF();
		srt = laf.getKWTStruct("kwtdocs/dlg/medaltradelist2.kwt");
		this.setStruct(srt);
		bnd.set(srt.bnd);

		kglpreview = (KGLCanvas)findNamedComponent("p_preview",this);
		KGLScriptModel medalKGL = kglpreview.getKGL();

		GameSetting set = GameSetting.getSetting();
		// The medal model resource path is the arg of event item 42 when new_medal is set, else of
		// event item 1.
		ScriptModelData smd = (ScriptModelData)ResourceManager.getContent((String)set.getEventItem(set.new_medal?42:1).arg);
		medalKGL.updateMatrix();
		kglpreview.setScriptModelData(smd);
		kglpreview.setVisible(true);
		kglpreview.fit(new Rect3D(0, smd.bounds.y,0,0.4f,0.4f,0.4f));
		kglpreview.startScript("start");
		medalKGL.setEdge(true);
		
		num = (TextFigure) findNamedFigure("p_medalnum", this);

		cancel = (Container) this.findNamedComponent("cancel",this);
		cancel.addActionListener(this);

		// Six slot containers named i0 to i5; their count is the page size used by every paging
		// calculation.
		cntlist = new Container[6];
		for(int i=0;i<cntlist.length;i++){
			cntlist[i] = (Container) this.findNamedComponent("i"+i,this);
			cntlist[i].addActionListener(this);
		}
		itemlist = new NPCMedalTradePanel.Item[cntlist.length];

		page = (PageSelect2) this.findNamedComponent("page",this);
		page.addActionListener(this);

		tabs = (Container) this.findNamedComponent("tab",this);
		tabs.skipFrameTo(4);

		// Four tabs named sc0 to sc3; a tab's array index is the category number it selects.
		cat = new Category[4];
		for(int i=0;i<cat.length;i++){
			cat[i] = new Category();
			cat[i].setContainer(i, (Container)this.findNamedComponent("sc"+i,this));
			cat[i].setText("$medaltradelist.tab.category"+i);
		}
	}
	
	/**
	 * Grows curlist by copying into an array one longer for each match, so list order is kept and
	 * null entries are skipped. With no match it ends as an empty array, so callers may read its
	 * length. list must already be set by setData.
	 */
	public void setupList(){
		curlist = null;
		for(int i=0;i<list.item.length;i++){
			if(list.item[i]!=null && categoryMatch(list.item[i].item)){
				if(curlist==null){
					curlist = new NPCTradeList.TradeItem[1];
					curlist[0] = list.item[i];
				} else {
					NPCTradeList.TradeItem[] temp = new NPCTradeList.TradeItem[curlist.length+1];
					System.arraycopy(curlist, 0, temp, 0, curlist.length);
					temp[curlist.length] = list.item[i];
					curlist = temp;
				}
			}
		}
		if(curlist==null){
			curlist = new NPCTradeList.TradeItem[0];
		}
	}
	
	/**
	 * Must run before any paging or clicking, because it sets list, ud and itemlist. An index
	 * outside 0 to 3 leaves categorytype at its previous value, since the switch has no default.
	 */
	public void setData(UserData d, int index, int _listid){
		listid = _listid;
		list = GameSetting.getSetting().npctrade[listid];
		ud = d;
		category = index;
		for(int i=0;i<cat.length;i++){
			cat[i].cnt.skipFrameTo(category==i?2:0);
		}
		switch(category){
		case 0:
			categorytype = 5;
			break;
		case 1:
			categorytype = 7;
			break;
		case 2:
			categorytype = 12;
			break;
		case 3:
			categorytype = -1;
			break;
		}
		setupList();

		// Page count is (n-1)/6+1: 13 entries give 3 pages, 6 give 1, and 0 gives 1, because -1/6
		// truncates to 0.
		page.setPageNum((curlist.length-1)/cntlist.length+1);
		// Held medals are the user's item of kind 15 with the same id choice as the model; an
		// absent item shows 0.
		UserItems.Item item = ud.items.getItem(15, GameSetting.getSetting().new_medal?42:1);
		num.setText(""+(item==null?0:item.num));
		
		int j=0;
		// Fills the slots straight from the first entries, so page 0 is already shown when
		// setCurrentPage(0) runs below.
		for(int i=0;i<curlist.length;i++){
			itemlist[j] = new NPCMedalTradePanel.Item(j,curlist[i],cntlist[j]);
			j++;
			if(j>=cntlist.length)break;
		}
		// remaining slots are shown blank
		for(;j<cntlist.length;j++){
			itemlist[j] = new NPCMedalTradePanel.Item(j,null,cntlist[j]);
		}
		page.setCurrentPage(0);
		
	}

	/**
	 * Tabs 0 to 2 need an exact kind match; tab 3 takes every kind not claimed by another tab. For
	 * example, a kind 12 item matches in tab 2 but not in tab 3. it must not be null.
	 */
	public boolean categoryMatch(UserItems.Item it){
		if(categorytype!=-1){
			if(categorytype==it.kind)return true;
			else return false;
		}
		if((it.kind!=5 && 
				it.kind!=7 && 
				it.kind!=12))return true;
		return false;
	}
	
	public void updatePage(){
		// Held under the paint lock so a repaint does not see some slots from the old page and
		// some from the new.
		synchronized(KWTManager.PAINT_LOCK){
			// Index of the first curlist entry on the current page: page 2 gives 12, so slots show
			// entries 12 to 17, and those past the end go blank.
			int cpage = page.getCurrentPage()*cntlist.length;
			for(int disp=0;disp<itemlist.length;disp++){
				if(cpage<curlist.length && curlist[cpage]!=null){
					itemlist[disp].setNewData(cpage,curlist[cpage]);
				}else{
					itemlist[disp].setBlank();
				}
				cpage++;
			}
		}
	}
	
	/**
	 * Ends the parent only when it is an AmpedDialog; any other parent is left open.
	 */
	void close(){
		Component p = this.getParent();
		if(p instanceof AmpedDialog){
			((AmpedDialog)p).end();
		}
	}

	/**
	 * Cancel only records SELECT_TYPE_CANCEL and does not close anything here; page changes redraw
	 * the slots.
	 */
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src==cancel){
			NPCMedalTradePanel.this.playSound(1005);
			selected = SELECT_TYPE_CANCEL;
		}else if(src==page){
			updatePage();
		}
	}

	/**
	 * Same tab frames and filter as setData, but it keeps list and ud and reuses the existing
	 * Items. It must call updatePage itself because no Item is rebuilt. category must be written
	 * first.
	 */
	private void setCategory(){
		for(int i=0;i<cat.length;i++){
			cat[i].cnt.skipFrameTo(category==i?2:0);
		}
		switch(category){
		case 0:
			categorytype = 5;
			break;
		case 1:
			categorytype = 7;
			break;
		case 2:
			categorytype = 12;
			break;
		case 3:
			categorytype = -1;
			break;
		}
		setupList();

		page.setPageNum((curlist.length-1)/cntlist.length+1);
		page.setCurrentPage(0);
		updatePage();
	}

	/**
	 * Stacks Items by adding each one's height to curs, which getPreferredSize reports as the
	 * content height.
	 */
	class ItemList extends Container{
		int curs;
		public void clear(){
			super.clear();
			curs = 0;
		}
		public NPCMedalTradePanel.Item addItem(int i, NPCTradeList.TradeItem ti, Container c){
			Item m = new NPCMedalTradePanel.Item(i, ti, c);
			m.p.set(c.p);
			m.updateMatrix();
			curs += m.bnd.h;
			return m;
		}
		public Vector2D getPreferredSize(Vector2D buf){
			buf.x = bnd.w;
			buf.y = curs;
			return buf;
		}
	}

	/**
	 * One category tab: frame 0 idle, 1 hover, 2 selected. Hover and press do nothing on the tab
	 * already selected.
	 */
	class Category extends MouseAdaptor{
		int idx;
		Container cnt;
		TextFigure name1;
		TextFigure name2;
		
		void setContainer(int i, Container c){
			idx = i;
			cnt = c;
			name1 = (TextFigure)Container.findNamedFigure("name1", c);
			name2 = (TextFigure)Container.findNamedFigure("name2", c);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			cnt.addMouseListener(this);
		}
		
		void setText(String s){
			String t = GameSetting.getSetting().getLocalText(s);
			name1.setText(t);
			name2.setText(t);
		}
		
		boolean isSelected(){
			if(idx==category)return true;
			return false;
		}

		public void mouseEntered(MouseEvent e) {
			if(!isSelected()){
				cnt.playSound(1003);
				cnt.skipFrameTo(1.0f);
			}
		}
		public void mouseExited(MouseEvent e) {
			if(!isSelected()){
				cnt.skipFrameTo(0);
			}
		}
		/**
		 * Writes the outer category before setCategory, which reads it to set every tab's frame
		 * and the filter.
		 */
		public void mousePressed(MouseEvent e) {
			if(!isSelected()){
				cnt.playSound(1019);
				category = idx;
				NPCMedalTradePanel.this.setCategory();
			}
		}
	}
	
	/**
	 * One grid slot bound to the figures inside its container cnt. idx is the offer's position in
	 * the full list.item, found by identity; it keeps its previous value, initially 0, when the
	 * offer is not found, as with null.
	 */
	public class Item extends Container{
		NPCTradeList.TradeItem tradeitem;
		int idx;
		Container cnt;
		Container state;
		TextFigure name;
		TextFigure medalnum;
		TextFigure itemnum;
		TextFigure holdnum;
		KGLCanvas medalkglpreview;
		ShopItemPreview preview;
		boolean isblank;
		
		Item(int i,NPCTradeList.TradeItem ti, Container c){
			cnt = c;
			for(int j=0;j<list.item.length;j++){
				if(list.item[j]==ti){
					idx = j;
					break;
				}
			}
			tradeitem = ti;
			name = (TextFigure) findNamedFigure("name", cnt);
			medalnum = (TextFigure) findNamedFigure("medalnum", cnt);
			state = (Container) findNamedComponent("state", cnt);
			medalkglpreview = (KGLCanvas)findNamedComponent("mpreview",cnt);
			if(medalkglpreview!=null){
				GameSetting set = GameSetting.getSetting();
				KGLScriptModel medalKGL = medalkglpreview.getKGL();
				ScriptModelData smd = (ScriptModelData)ResourceManager.getContent((String)set.getEventItem(set.new_medal?42:1).arg);
				medalKGL.updateMatrix();
				medalkglpreview.setScriptModelData(smd);
				medalkglpreview.setVisible(true);
				medalkglpreview.fit(new Rect3D(0, smd.bounds.y,0,0.4f,0.4f,0.4f));
				medalkglpreview.startScript("start");
				medalKGL.setEdge(true);
			}
			cnt.addMouseListener(this);
			preview = (ShopItemPreview)findNamedComponent("preview",cnt); 
			itemnum = (TextFigure) findNamedFigure("num",cnt);
			holdnum = (TextFigure) findNamedFigure("holdnum",cnt);
			// A null offer makes the slot blank, so mouse handlers ignore it.
			if(ti!=null){
				setNewData(i,ti);
			}else{
				setBlank();
			}
		}
		
		/**
		 * Count texts appear only for items with a number; holdnum shows how many of the same kind
		 * and id the user holds, or 0. The cost shown is req[0].num, the first requirement only.
		 * state frame 5 marks an item that isGetable rejects and is read back on click.
		 */
		public void setNewData(int i, NPCTradeList.TradeItem ti){
			cnt.skipFrameTo(0);
			preview.roll(false);
			for(int j=0;j<list.item.length;j++){
				if(list.item[j]==ti){
					idx = j;
					break;
				}
			}
			tradeitem = ti;
			if(ti.item.hasNumber()){
				itemnum.setText(""+ti.item.num);
				holdnum.setVisible(true);
				holdnum.setText(GameSetting.getSetting().getLocalText(
								"$medaltradelist.label.itemnum", 
								ud.items.hasItem(ti.item.kind, ti.item.id)?ud.items.getItem(ti.item.kind, ti.item.id).num:0));
				holdnum.reduceStrWidth();
			}else{
				itemnum.setText("");
				holdnum.setText("");
				holdnum.setVisible(false);
			}

			// Only id and kind are filled in; that is enough for the preview to show the item.
			ShopData.Item si = new ShopData.Item();
			si.id = ti.item.id;
			si.kind = ti.item.kind;
			preview.setUserInfo(GetAmped2.getAmped2().getUserInfo());
			preview.setShopItem(si);
			name.setText(ti.item.getAmpedItem().getName());
			name.reduceStrWidth();
			medalnum.setText(""+ti.req[0].num);
			isblank = false;
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			if(ud.items.isGetable(ti.item)){
				state.skipFrameTo(0);
			} else {
				state.skipFrameTo(5);
			}
			cnt.setHelpValue(ti.item);
		}

		/**
		 * Frame 3 is the empty look. The null cursor, cleared help value and isblank flag stop the
		 * slot from reacting.
		 */
		public void setBlank(){
			cnt.skipFrameTo(3);
			state.skipFrameTo(0);
			cnt.setCursor(null);
			isblank = true;
			cnt.setHelpValue(null);
		}
		
		public void mouseEntered(MouseEvent e) {
			if(!isblank){
				cnt.skipFrameTo(1.0f);
				playSound(1002);
				preview.roll(true);
			}
		}
		public void mouseExited(MouseEvent e) {
			if(!isblank){
				cnt.skipFrameTo(0);
				preview.roll(false);
			}
		}
		/**
		 * Held medals are compared with the cost parsed back from the medalnum text. Kinds 5 and 7
		 * disable cancel and every slot, then open the detail popup with soldout taken from state
		 * frame 5. Other kinds commit directly only when not at frame 5 and medals suffice;
		 * otherwise a popup names the missing medal. Every non-blank press after the selected
		 * check ends with the blink, sound and reset below.
		 */
		public void mousePressed(MouseEvent e) {
			if(!isblank){
				if(selected!=-1)return;
				UserItems.Item item = tradeitem.item;
				if(item!=null){
					UserItems.Item _item = ud.items.getItem(15, 
							GameSetting.getSetting().new_medal?42:1);
					boolean havemedal = _item==null?false:_item.num >= Integer.parseInt(medalnum.getText());
					if(item.kind==5 || item.kind==7){
						cancel.setEnabled(false);
						for(int i=0;i<itemlist.length;i++){
							itemlist[i].setEnabled(false);
						}
						showItemInfo(item,idx,((int)state.getFrame())==5,havemedal);
					}else if(((int)state.getFrame())!=5){
						if(havemedal){
							selected = idx;
							infopaneltrade = false;
							NPCMedalTradePanel.this.getParent().setEnabled(false);
						} else {
							String s = GameSetting.getSetting().getLocalText("$medaltradelist.lack.medal",
									GameSetting.getSetting().getAmpedItem(15,GameSetting.getSetting().new_medal?42:1).getName());
							AmpedPopupWindow.smallInfoPopup(s, cnt, 1);
						}
					}
				}
				performMethodAndWait("blink");
				playSound(1005);
				cnt.skipFrameTo(0);
				preview.roll(false);
			}
		}
	}
	
	/**
	 * Detail popup for accessories (kind 5) and weapons (kind 7), laid out by getKWTName. It
	 * offers an ok button only when the item is not sold out and enough medals are held.
	 * Confirming writes index into the outer selected and sets infopaneltrade.
	 */
	class MedalTradeItemPopup extends ShopItemPopup.TechPreview{
		int index;
		boolean souldout;
		boolean havemedal;
		int actskill;
		protected String getKWTName(){
		String ret = "basic";
		switch(si.kind){
		case 5:
			ret = "accs";
			break;
		case 7:
			ret = "weapon";
			break;
		}
		return ret;
		}
		protected boolean preProccess(boolean firstTry){
			return false;
		}
		MedalTradeItemPopup(ShopData.Item i, int idx,boolean _souldout, boolean _havemedal){
			// A one-element array at position 0 with the item's count.
			super(new ShopData.Item[]{i},0,i.num,false);
			setStagePanel((StagePanel)GetAmped2.getAmped2().getStageConnector().getStagePanel());
			setShowInfo();
			index = idx;
			souldout = _souldout;
			havemedal = _havemedal;
			if(!souldout && havemedal){
				// The preview is offset 18 for accessories and 30 for weapons when the ok button
				// shows, and 70 without it.
				float add = i.kind==5?18:30;
				previewPositioning(add);
				ok.setParam(51,"$kwtamped2/btn_ok.agi");
				ok.setVisible(true);
			} else {
				previewPositioning(70);
				ok.setVisible(false);
			}
		}
		/**
		 * Accessories use the previews of their active skill, weapons their own previews, and any
		 * other kind returns null.
		 */
		protected TechData[] getPreviewTech(){
			TechData[] ret = null;
			switch(si.kind){
			case 5:
				ret = ((AccessoryData)ai).skill[actskill].previewTec;
				break;
			case 7:
				ret = ((WeaponData)ai).previewTec;
				break;
			}
			return ret;
		}

		public void updateState(){
			super.updateState();
			if(si.kind==5){
				AccessoryData ad = (AccessoryData)ai;
				// actskill depends on the user's style and stays 0 until this runs; getPreviewTech
				// and createActPreview read it.
				actskill = ad.getActiveSkillID(ud.info.style);
				// Ability ids 30 to 34 feed str, tec, spd, jmp and def in that order.
				setStatus(ad.sumAbility(actskill, 30), 
						ad.sumAbility(actskill, 31),
						ad.sumAbility(actskill, 32), 
						ad.sumAbility(actskill, 33), 
						ad.sumAbility(actskill, 34));
			}
		}

		public void previewPositioning(float add){
			super.previewPositioning(add);
			// After the base layout, the ok button is moved 10 right and 25 up whenever it is
			// shown.
			if(!souldout && havemedal){
				((Container)ok).bnd.x += 10;
				((Container)ok).bnd.y -= 25;
			}
		}
		
		protected ShopActPreviewPopup createActPreview(){
			ShopActPreviewPopup p = new ShopActPreviewPopup();
			switch(si.kind){
			case 5:
				p.setupAccsPreview(ud.info, (short)si.id, actskill);
				break;
			case 7:
				p.setupWeaponPreview(ud.info, (short)si.id);
				break;
			}
			return p;
		}

		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(ok == src){
				e.consume();
				String s = AmpedPopupWindow.smallConfiemPopup(GameSetting.getSetting().
						getLocalText("$medaltradelist.trade.confirm"), ok, 0);
				// Only a "yes" answer commits; any other answer leaves the popup open with nothing
				// chosen.
				if("yes".equals(s)){
					NPCMedalTradePanel.this.selected = index;
					NPCMedalTradePanel.this.infopaneltrade = true;
					end();
				}
			} else if(src == techPreview){
				actionPreview();
				techPrePush = true;
			}
		}
		/**
		 * With no confirmed trade it re-enables the cancel button and slots that mousePressed
		 * disabled. A confirmed trade disables the parent instead, as a direct trade from a slot
		 * does.
		 */
		public void end(){
			if(!NPCMedalTradePanel.this.infopaneltrade){
				NPCMedalTradePanel.this.cancel.setEnabled(true);
				for(int i=0;i<NPCMedalTradePanel.this.itemlist.length;i++){
					NPCMedalTradePanel.this.itemlist[i].setEnabled(true);
				}
			}else{
				NPCMedalTradePanel.this.getParent().setEnabled(false);
			}
			super.end();
		}
		/**
		 * Each bar animates from frame 4 to 4 plus a tenth of its value, so a value of 20 ends at
		 * frame 6.
		 */
		void setStatus(int _str, int _tec, int _spd, int _jmp, int _def){
			final int b = 4;
			
			Container str = (Container)this.findNamedComponent("str",this);
			str.play(b,b+_str*0.1f,10.0f,1);
			Container tec = (Container)this.findNamedComponent("tec",this);
			tec.play(b,b+_tec*0.1f,10.0f,1);
			Container spd = (Container)this.findNamedComponent("spd",this);
			spd.play(b,b+_spd*0.1f,10.0f,1);
			Container jmp = (Container)this.findNamedComponent("jmp",this);
			jmp.play(b,b+_jmp*0.1f,10.0f,1);
			Container def = (Container)this.findNamedComponent("def",this);
			def.play(b,b+_def*0.1f,10.0f,1);
		}
	}
	
	/**
	 * Called from Item through the outer instance. The popup moves from the mouse position to the
	 * screen centre, which is half the size dimension, and reports its actions to this panel.
	 */
	void showItemInfo(UserItems.Item item, int idx, boolean souldout,boolean havemedal){
		ShopData.Item sitem = new ShopData.Item();
		sitem.kind = item.kind;
		sitem.id = item.id;
		sitem.num = item.num;
		MedalTradeItemPopup p = new MedalTradeItemPopup(sitem,idx,souldout,havemedal);
		KWTManager m = this.getKWTManager();
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		p.setMotion(m.getMousePosition(null, new Vector2D()),new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)));
		p.addActionListener(this);
		p.show(m);
	}
}
