/*
 * Shows a row of up to six emotion or balloon shortcut icons, plus a small button that opens a
 * popup for editing them. Shortcuts are kept as signed ids and turned back into item objects
 * against the list loaded by updateItems. The popup edits the same shortcut array in place and
 * sets its changed flag. While it is open, setShortcuts skips overwriting an edited array.
 * showSetPanel publishes the open popup under splock so that updateItems, possibly on another
 * thread, can refresh it. When show returns, the panel refreshes its own row and posts "set" if
 * anything changed.
 */
package ga2.laf.amped2;

import ga2.client.LookAndFeel;
import ga2.data.UserItems;

import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

public class EmotionPanel extends Container {
	
	public ItemIconBoard2 icons;
	private SetButton set;
	private Texture r02;
	private UserItems.Item selected;
	
	/**
	 * Signed shortcut ids, one per slot; 0 marks an empty slot and is left as null by
	 * getShortcutItems.
	 */
	private int[] shortcut;
	private UserItems.Item[] items;
	
	/**
	 * Guards setpanel between showSetPanel and callers of setShortcuts or updateItems; volatile
	 * lets those callers test for null without taking the lock first.
	 */
	private final Object splock = new Object();
	private volatile SetPanel setpanel;
	
	public EmotionPanel() {
		icons = new ItemIconBoard2();
		icons.setCapacity(6, 1);
		icons.setIconSize(32, 26);
		icons.setRect(0,0,198,32);
		add(icons);
		
		set = new SetButton();
		set.setRect(200,4,32,20);
		add(set);
		
		r02 = KWTManager.getLibrary().getImage("c08");
	
		icons.addActionListener(this);
	}
	
	public void updateItems(UserItems items) {
		// Loads only items of kinds 8 and 18, the two kinds a shortcut id can encode. It then
		// refreshes an open popup so it lists the new items.
		setItems(items.getList(new int[]{ 8, 18 }));
		updateSetPanel();
	}
	
	public void setItems(UserItems.Item[] i) {
		items = i;
	}
	
	public void setShortcuts(int[] sc) {
		setShortcuts(sc,false);
	}
	
	/**
	 * Without a popup the array is copied at once. With a popup open the copy is skipped once the
	 * user has edited, so incoming data cannot wipe out unsaved edits. line limits the shown row
	 * to six slots.
	 */
	public void setShortcuts(int[] sc,boolean line) {
		
		if(setpanel==null){
			shortcut = (int[])sc.clone();
		}else{
			synchronized(splock){
				if(!(setpanel != null && setpanel.changed)){
					shortcut = (int[])sc.clone();
				}
			}
		}
		
		icons.setItems(getShortcutItems(line));
	}
	
	public int[] getShortcuts() {
		return shortcut;
	}
	
	/**
	 * Each slot is resolved by a linear search of items, so items and shortcut must both be set
	 * first. For example, {3,-5,0} gives the emotion with id 3, the balloon with id 5, then null;
	 * an id with no match also stays null.
	 */
	public UserItems.Item[] getShortcutItems(boolean line) {
		int[] sc = shortcut;
		int num = line? Math.min(sc.length, 6) : sc.length;
		UserItems.Item[] _i = new UserItems.Item[num];
		for(int l=0; l<num; l++) {
			if(sc[l] == 0) continue;
			// positive ids are emotions (kind 8), negative ids are balloons (kind 18)
			int ki = (sc[l] > 0)? 8 : 18;
			int id = (sc[l] > 0)? sc[l] : -sc[l];
			for(int j=0; j<items.length; j++) {
				if(items[j].kind == ki && items[j].id == id) {
					_i[l] = items[j];
					break;
				}
			}
		}
		return _i;
	}
	
	public UserItems.Item getSelectedEmotion() {
		return selected;
	}
	
	public void paint(KWTGraphics g) {
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);
		g.kglColor1ui(0xccccccff);
		r02.draw(2,2,bnd.w-38,bnd.h-4,g);
		r02.draw(bnd.w-42,2,42,24,g);
		g.kglSetEnable(3042,false);
		super.paint(g);
	}
	
	/**
	 * Only a "select" from the shortcut row is handled; the chosen item is stored so listeners can
	 * read it through getSelectedEmotion.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		String cmd = e.getActionCommand();
		if(src == icons && "select".equals(cmd)) {
			selected = icons.getSelectedItem();
			postActionEvent("select", e.getModifiers());
		}
	}
	
	public class SetButton extends Container {
		Texture r02;
		
		public SetButton(){
			r02 = KWTManager.getLibrary().getImage("r02");
			setCursor( KWTManager.getLibrary().getCursor("finger") );
		}
		
		public void paint(KWTGraphics g) {
			g.kglSetEnable(3042,true);
			g.kglSetBlend(1);
			g.kglColor1ui(0xffffffff);
			r02.draw(0,0,bnd.w,bnd.h,g);
			g.kglSetEnable(3042,false);
			super.paint(g);
		}
		
		public boolean processMouseEvent( MouseEvent m ){
			switch( m.getID() ){
			case 501:
				showSetPanel();
				m.consume();
			break;
			}
			return super.processMouseEvent(m);
		}

		public boolean isControllerTarget() {
			if( isEnabled() && isVisible() ) return true;
			return false;
		}

	}
	
	/**
	 * The popup is published only while show runs, and its changed flag is read after show
	 * returns. Because changeShortcut already wrote into shortcut, setShortcuts here just copies
	 * that array and rebuilds the six-slot row.
	 */
	void showSetPanel(){
		SetPanel sp = new SetPanel();
		sp.setPosition(getGlobalPosition(0,0),LookAndFeel.getLAF().getSizeDimension());
		synchronized(splock){
			setpanel = sp;
		}
		sp.show(getKWTManager());
		synchronized(splock){
			setpanel = null;
		}
		if( sp.changed ){
			setShortcuts(shortcut,true);
			postActionEvent("set",0);
		}
	}
	
	/**
	 * Checks once without the lock and again inside it, because showSetPanel may clear setpanel in
	 * between. PAINT_LOCK keeps the icon boards from being rebuilt during a paint.
	 */
	private void updateSetPanel(){
		if(setpanel!=null){
			synchronized(splock){
				if(setpanel!=null){
					synchronized(KWTManager.PAINT_LOCK){  setpanel.updateEmotionList(); }
				}
			}	
		}	
	}
	
	public class SetPanel extends PopupWindow {
		
		/**
		 * Runs after the PopupWindow constructor, so the named "emoset" board is looked up in the
		 * panel layout that was already loaded.
		 */
		ItemIconBoard2 emoset = (ItemIconBoard2) findNamedComponent("emoset",this);

		ScrollPane emoscroll;
		ItemIconBoard2 emolist;
		
		boolean changed;
		
		public SetPanel() {
			super(KWTManager.getLibrary().getPanel("emoset2"),KWTManager.getLibrary());
			
			emoset.setDnD(true,true);
			
			emoscroll = (ScrollPane) findNamedComponent("emoscroll",this);
			emolist = new ItemIconBoard2();
			emolist.setCapacity(6,1);
			emolist.setIconSize(32,26);
			emolist.setDnD(true,false);
			emoscroll.setContent(emolist);
			
			updateEmotionList();
			emoset.addActionListener(this);
			emolist.addActionListener(this);
			emoset.addMouseListener(this);
			emolist.addMouseListener(this);
		}
		
		/**
		 * The top board shows the first six shortcuts and the scrolling board shows every loaded
		 * item.
		 */
		void updateEmotionList() {
			UserItems.Item[] si = EmotionPanel.this.getShortcutItems(true); 
			emoset.setItems(si);
			emolist.setItems(EmotionPanel.this.items);
		}
		
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == emoset) {
				e.consume();
			} else 
			if(src == emolist) {
				e.consume();
			}
		}
			
		/**
		 * A click on either board becomes the outer panel's selection and is reposted as its
		 * "select" event.
		 */
		public void mouseClicked(MouseEvent e) {
			Object src = e.getSource();
			UserItems.Item i;
			if(src == emoset) {
				i = emoset.getSelectedItem();
			}else if( src == emolist ){
				i = emolist.getSelectedItem();
			}else {
				return;
			}	
			EmotionPanel.this.selected = i;
			EmotionPanel.this.postActionEvent("select", e.getModifiers());
		}

		/**
		 * Only drops onto the shortcut board are acted on; the return value reports whether the
		 * event was consumed.
		 */
		protected boolean processDropTargetEvent(DropTargetEvent e) {
			
			switch(e.getID()) {
				case 3003:
					if(e.getSource()==emoset) {
						changeShortcut(e);
					}
				break;
			}
			return e.isConsumed();
		}
	
		/**
		 * A drop from the item list writes that item's signed id into the target slot. A drop
		 * within the shortcut board swaps the two slots.
		 */
		void changeShortcut(DropTargetEvent e) {
			Object src = e.getData();
			int si, di;
			
			if(src == emolist) {
				UserItems.Item i = emolist.getSelectedItem();
				if(i == null) return;
				di = emoset.getDroppedIndex();
				if(di<0 || di >= shortcut.length) return;
				// Inverse of the decoding in getShortcutItems: kind 8 is stored positive and
				// anything else negative.
				shortcut[di] = (i.kind == 8)? i.id : -i.id;
				changed = true;
				updateEmotionList();
				
			} else if(src == emoset) {
				si = emoset.getSelectedIndex();
				di = emoset.getDroppedIndex();
				if(si<0 || di<0) return;
				int tmp = shortcut[si];
				shortcut[si] = shortcut[di];
				shortcut[di] = tmp;
				changed = true;
				updateEmotionList();
			}	
		}
		
	}
}
