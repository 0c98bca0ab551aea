/*
 * Builds a trade dialog from a layout file and wires four parts together: a browser of my owned
 * items, a panel for my offer, a panel for the partner's offer and a chat log. setMyData fills my
 * side and the item list. tradeUpdate takes partner messages: a Boolean for their OK flag, a
 * TradeContext for their offer, or a String for chat. Local edits made by dropping or erasing go
 * through sendItems, which sends my whole offer and clears both OK flags. The item browser reads
 * mypanel.ctx so that it can adjust the list for items already offered.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ChatFilter;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserItems.Item;
import ga2.data.net.ChatMessage;
import ga2.data.net.TradeContext;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ChatLog;
import ga2.laf.amped2.ItemIconBoard;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.dnd.DropTargetListener;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

public class TradeWindow extends Container implements ChatLog.UserInfoMapper {
	
	GetAmped2 amped = GetAmped2.getAmped2();
	
	KWTStruct struct;

	ItemPanel itempanel;
	PlayerPanel mypanel;
	PlayerPanel partnerpanel;
	Container cancel;
	
	ScrollPane chatscroll;
	ChatLog chatlog;
	TextInput chatinput;
	
	UserData ud;
	
	public TradeWindow()
	{
		// Every named component looked up below is cast to a fixed type, so the layout must supply
		// components of those types under these names.
		struct = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/trade2.kwt");
		setStruct(struct);
		bnd.set(struct.bnd);
		
		
		itempanel = new ItemPanel();
		itempanel.setContainer((Container)TradeWindow.findNamedComponent("itempanel", this));
		
		mypanel = new PlayerPanel();
		mypanel.setContainer((Container)TradeWindow.findNamedComponent("mypanel", this));
		// Must follow setContainer, because setMe uses the tradeitems board that setContainer
		// looks up.
		mypanel.setMe(true);
				
		partnerpanel = new PlayerPanel();
		partnerpanel.setContainer((Container)TradeWindow.findNamedComponent("partnerpanel", this));
		
		cancel = (Container)TradeWindow.findNamedComponent("cancel", this);
		// The cancel button and the chat input both report to this window's actionPerformed, which
		// tells them apart by event source.
		cancel.addActionListener(this);
		
		
		chatscroll = (ScrollPane)TradeWindow.findNamedComponent("chatscroll", this);
		chatlog = new ChatLog();
		// The window itself resolves speaker entry ids to user info for the chat log, through
		// getUserInfo.
		chatlog.setUserInfoMapper(this);
		chatscroll.setContent(chatlog);
		
		chatinput = (TextInput)TradeWindow.findNamedComponent("chatinput", this);
		chatinput.addActionListener(this);
		
	}

	public void setMyData(UserData _ud)
	{
		ud = _ud;
		mypanel.setUserInfo(_ud.info);
		// ud is assigned first because updateItems reads ud.items.
		itempanel.updateItems();
		chatlog.setMyUserID(_ud.info.useridhash);
	}

	public void setPartnerInfo(UserInfo _ui)
	{
		partnerpanel.setUserInfo(_ui);
	}

	/**
	 * Looks the entry id up in the client's player list and returns null when there is no client
	 * instance.
	 */
	public UserInfo getUserInfo(int entryid)
	{
		if (amped != null) {
			return amped.getPlayerList().getByEntryID(entryid);
		}
		return null;
	}


	
	
	public void tradeUpdate(Object obj)
	{
		if (obj instanceof Boolean) {

			partnerpanel.setTradeOK(((Boolean)obj).booleanValue());
		}
		else if (obj instanceof TradeContext) {
			// A changed partner offer clears both OK flags, so neither side stays confirmed on
			// terms that have since changed.
			partnerpanel.setTradeContext((TradeContext)obj);

			partnerpanel.setTradeOK(false);
			mypanel.setTradeOK(false);
		}
		else if (obj instanceof String) {
			ChatMessage msg = new ChatMessage();
			msg.msg = (String)obj;
			// The speaker is the partner's entry id, so setPartnerInfo must have run before a chat
			// string arrives.
			msg.speaker = partnerpanel.ui.entryid;
			msg.type = 0;
			chatlog.addMessage(msg);
			playSound(1016);
			amped.outputChatLog(msg, this);
		}
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		Object src = evt.getSource();
		
		if (src == cancel) {
			try {
				// If sending the cancel fails, the stack trace is printed and the window still
				// closes.
				amped.command("trade_cancel", null);
			}
			catch (Exception e) {e.printStackTrace();}
			close();
		}
		else if (src == chatinput) {
			// Empty input is ignored; otherwise the field is cleared before sending.
			if (chatinput.getText().length() > 0) {
				String chatmsg = chatinput.getText();
				chatinput.setText("");
				
				try {
					// The raw text goes to the partner, while the local echo below shows the text
					// as passed through ChatFilter.
					amped.onewayCommand(null, "trade_update", chatmsg);
					
					ChatMessage msg = new ChatMessage();
					msg.msg = ChatFilter.throughFilter(chatmsg);
					msg.speaker = mypanel.ui.entryid;
					msg.type = 0;
					
					
					playSound(1016);
					
					chatlog.addMessage(msg);
					amped.outputChatLog(msg, this);
				}
				catch (Exception e) {e.printStackTrace();}
			}
		}
	}
	
	
	/**
	 * Ends the dialog only when the parent is an AmpedDialog; with any other parent nothing
	 * happens.
	 */
	public void close()
	{
		Component parent = getParent();
		if (parent instanceof AmpedDialog) {
			((AmpedDialog)parent).end();
		}
		
	}
	
	
	
	class ItemPanel extends MouseAdaptor {
		
		/**
		 * One tab per entry of UserItems.kindname, indexed the same way; a slot stays null when
		 * the layout has no tab of that name.
		 */
		Container[] kind = new Container[19];
		Container cnt;
		
		ScrollPane scroll;
		ItemIconBoard items;
		
		/**
		 * Index of the selected category, starting at the first tab.
		 */
		int kindid = 0;		
		int mouseover;	
		
		void setContainer(Container _cnt)
		{
			cnt = _cnt;
			cnt.addMouseListener(this);
			
			scroll = (ScrollPane)TradeWindow.findNamedComponent("itemscroll", _cnt);
			
			items = new ItemIconBoard();
			items.setCapacity(5, 1);
			scroll.setContent(items);
			
			
			items.setDnD(true, false);
			
			for (int i=0; i<kind.length; i++)
			{
				kind[i] = (Container)findNamedComponent(UserItems.kindname[i], _cnt);
				if (kind[i] != null) {
					kind[i].setCursor(KWTManager.getLibrary().getCursor("finger"));
				}
			}
			
			
			// Shows the first tab as selected to match kindid 0; this needs that tab to exist.
			kind[0].skipFrameTo(1f);
		}
		
		public void mouseEntered(MouseEvent evt) {
			
		}
		
		public void mouseExited(MouseEvent evt) {
			
		}
		
		public void mousePressed(MouseEvent evt)
		{
			int kindid = getKind(evt.getSource());
			// A press on a non-tab (-1) or on the current tab does nothing. Example: with tab 0
			// selected, pressing tab 3 sets tab 0 to frame 0 and tab 3 to frame 1, stores 3, then
			// reloads the list.
			if (kindid != this.kindid && kindid >= 0) {
				if (this.kindid != -1 && kind[this.kindid] != null) kind[this.kindid].skipFrameTo(0f);
				if (kindid >= 0) kind[kindid].skipFrameTo(1f);
				this.kindid = kindid;
				
				updateItems();
			}
		}
		
		int getKind(Object obj)
		{
			if (obj == null) {
				return -1;
			}
			
			for (int i=0; i<kind.length; i++) {
				if (obj == kind[i]) {
					return i;
				}
			}
			
			return -1;
		}
		
		
		
		
		/**
		 * Loads my owned items of the selected kind, then passes each non-null slot of my current
		 * offer to reduce on the board.
		 */
		void updateItems()
		{
			UserItems itm = ud.items;
			
			items.setItems(itm.getList(kindid));
			Item[] citems = mypanel.ctx.item;
			for (int i=0; i<citems.length; i++) {
				if (citems[i] != null) {
					items.reduce(citems[i]);
				}
			}
		}
	}
	
	/**
	 * Serves both sides of the trade; only the instance marked with setMe accepts drops and
	 * handles actions.
	 */
	class PlayerPanel implements ActionListener, DropTargetListener {
		Container cnt;
		
		TextFigure name;
		CharaPreviewPanel preview;
		
		ItemIconBoard tradeitems;
		/**
		 * Ten offer slots, indexed like the tradeitems board; on my panel this is what sendItems
		 * transmits.
		 */
		TradeContext ctx = new TradeContext();
		
		Container tradeok;
		
		UserInfo ui;
		
		boolean me;
		
		void setContainer(Container _cnt)
		{
			cnt = _cnt;
			
			name = (TextFigure)TradeWindow.findNamedFigure("name", cnt);

			preview = (CharaPreviewPanel)TradeWindow.findNamedComponent("preview", cnt);
			
			tradeitems = (ItemIconBoard)TradeWindow.findNamedComponent("tradeitems", cnt);
			tradeitems.addActionListener(this);
			
			tradeok = (Container)TradeWindow.findNamedComponent("tradeok", cnt);
			tradeok.addActionListener(this);
		}
		
		void setMe(boolean is_me)
		{
			me = is_me;
			
			if (me) {
				tradeitems.setDnD(true, true);
				tradeitems.addDropTargetListener(this);
			}
		}
		
		void setUserInfo(UserInfo _ui)
		{
			ui = _ui;
			
			name.setText(ui.name);
			
			preview.setUserInfo(ui);
		}
		
		void setTradeContext(TradeContext _ctx)
		{
			Item[] item = _ctx.item;
			// Slots past the incoming item count, up to 10, are set to null.
			int num_item = Math.min(10, item.length);
			
			for (int i=0; i<num_item; i++) {
				_ctx.item[i] = item[i];
			}
			for (int i=num_item; i<10; i++) {
				_ctx.item[i] = null;
			}
			
			
			
			// The board is refilled under the paint lock, the same lock sendItems holds while
			// refilling its boards.
			synchronized (KWTManager.PAINT_LOCK) {
				tradeitems.setItems(_ctx.item);
			}
		}
		
		void setTradeOK(boolean ok)
		{
			((Selectable)tradeok).setSelected(ok);
		}
		
		
		public void actionPerformed(ActionEvent evt)
		{
			if (!me) return;
		
			Object src = evt.getSource();
			
			if (src == tradeok) {
				try {
					// Sends the OK toggle's current state; if sending fails, the window closes.
					amped.command("trade_update", new Boolean(((Selectable)tradeok).isSelected()));
				}
				catch (Exception e) {
					e.printStackTrace();
					close();
				}
				
			}
			else if (src == tradeitems) {
				tradeitems.getSelectedItem();
				int idx = tradeitems.getSelectedIndex();
				
				PopupWindow pop = new PopupWindow(struct.getLibrary().getPanel("e:erasepopup"), struct.getLibrary());
				
				pop.setPosition(getKWTManager().getMousePosition(null, new Vector2D()), LookAndFeel.getLAF().getSizeDimension());
				pop.show(getKWTManager());
				// When the popup's action is erase, the slot at the selected index is emptied and
				// the updated offer is sent.
				if (pop.getActionName().equals("erase")) {
					System.out.println("ERACE TRADEITEM : " + ctx.item[idx]);
					ctx.item[idx] = null;
					sendItems();
				}
			}
			
		}
		
		/**
		 * Sends the whole offer, then clears both OK flags and redraws my offer board and the item
		 * browser. If sending fails, the window closes but the steps after it still run.
		 */
		void sendItems()
		{
			try {
				amped.command("trade_update", ctx);
			}
			catch (Exception e) {
				e.printStackTrace();
				close();
			}

			mypanel.setTradeOK(false);
			partnerpanel.setTradeOK(false);
			
			synchronized (KWTManager.PAINT_LOCK) {
				tradeitems.setItems(ctx.item);
				itempanel.updateItems();
			}
		}
		
		public void dragEnter(DropTargetEvent evt) {}
		
		public void dragOver(DropTargetEvent evt) {}
		
		
		public void dragExit(DropTargetEvent evt) {}
		
		public void drop(DropTargetEvent evt)
		{
			if (!me) return;
		
			Object src = evt.getData();
			
			boolean well = false;
			
			// From the item browser, the selected item is put into the dropped slot and replaces
			// whatever was there.
			if (src == itempanel.items) {
				Item itm = itempanel.items.getSelectedItem();
				int dropidx = tradeitems.getDroppedIndex();
				
				if (dropidx >= 0) {
					ctx.item[dropidx] = itm;
					well = true;
				}
			}
			else if (src == tradeitems) {
				int selidx = tradeitems.getSelectedIndex();
				int dropidx = tradeitems.getDroppedIndex();
				
				// Within my offer, the dragged slot and the dropped slot swap. For example,
				// selected 2 and dropped 5 swap slots 2 and 5; a negative index or the same slot
				// sends nothing.
				if (selidx < 0 || dropidx < 0 || selidx == dropidx) {
					return;
				}
				
				Item tmp = ctx.item[dropidx];
				ctx.item[dropidx] = ctx.item[selidx];
				ctx.item[selidx] = tmp;
				
				well = true;
			}
			
			
			if (well) {
				sendItems();
			}
		}
		
		public void dropActionChanged(DropTargetEvent evt) {}
	}
}
