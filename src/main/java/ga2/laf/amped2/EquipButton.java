/*
 * Draws a button with an icon and a thumbnail of the equipped item. When pressed, it opens an item
 * list popup beside it. The popup board is built lazily by getIconBoard from the lists passed to
 * setItems. Items past the first enablenum entries, and expired items, are greyed out. showPopup
 * positions the popup, runs it, and wraps its life in "popup" events. Afterwards it reports the
 * result as "select" or "reset". The inner popup class redraws the button inside the popup and
 * posts "setsc", "swaped", "use_item" and "preview" back through the button.
 */
package ga2.laf.amped2;

import ga2.client.LookAndFeel;
import ga2.client.ui.ItemListPopup;
import ga2.data.ItemAdditionalData;
import ga2.data.UserItems;
import ga2.setting.GameSetting;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KeyFrameEventContainer;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class EquipButton extends KeyFrameEventContainer {

	public static final int POPUP_WIDTH = 198;
	/** フレームインデックス：通常状態 */
	public static final int FRAME_DEFAULT   = 0;
	/** フレームインデックス：disable状態 */
	public static final int FRAME_DISABLED  = 1;
	/** フレームインデックス：擬似マウスオーバー状態(必要なら) */
	public static final int FRAME_MOUSEIN   = 2;
	/** フレームインデックス：ボタンダウン */
	public static final int FRAME_BUTTON_DOWN = 3;
	
	/** パラメータ : アイコンイメージファイル名*/
	public static final int PARAM_ICON = 51;
	/** パラメータ : アイテム表示/非表示*/
	public static final int PARAM_EQVISIBLE = 52;
	

	static final ParamDesc icondesc 
		= new ParamDesc("ICON",PARAM_ICON,2,true,true);
	static final ParamDesc eqVisibleDesc 
		= new ParamDesc("EQUIP VISIBLE",PARAM_EQVISIBLE,3,true,true);

	Texture c08,r02;								// 背景画像
	ImageFigure icon;								// ボタン用アイコンイメージ
	ItemIconBoard2 iconboard;							// 装着アイテム表示用board
	UserItems.Item equiped = null;					// 装着アイテム 
	boolean eqItemVisible = true;						// アイテムイメージ表示するか
	boolean eqItemEnabled = true;					// 使用状態か
	
	Rect2D buttonBnd;								// ボタンとしてのサイズ
	
	boolean helpnum = true;
	boolean helpUsableTime = true;
	
	/**
	 * Popup board column and row counts, indexed by type, so type must stay between 0 and 2.
	 */
	private static final int[][] boardcap = {
			{8,4},{4,3},{8,4}
	};
	
	private ItemIconBoard2 popboard;					// ポップアップ用アイテム一覧board
	private UserItems.Item[] popitems;						// ポップアップ用アイテム一覧
	/**
	 * -1 means no shortcut kind was set; the popup is told whether a kind exists through this
	 * sentinel.
	 */
	private byte popsckind = -1;
	private int[] popscid;
	private boolean popwidebtn = false; 
	private boolean popwide = false;
	/**
	 * Number of leading entries in popitems that can be chosen; getIconBoard puts the rest in
	 * state 3.
	 */
	private int enablenum;
	private boolean swapable;
	private boolean scdndable;
	private ItemAdditionalData iadata;
	private UserItems.Item[] usable;

	public int popuppos = 1;
	public int popupposy = 0;
	public int type = 0;
	public boolean equippanel;
	public int selectsnd = 0x405;
	private boolean emptypopup;
	/**
	 * Shared zero-length list used when an empty popup board is wanted.
	 */
	private static UserItems.Item[] i0 = new UserItems.Item[0];
	
	/**
	 * Frame 5 plays the same keyframe as the mouse-over frame. buttonBnd holds the Rect2D object
	 * that bnd refers to at this point, and the popup uses it to size the backing plate behind the
	 * redrawn button.
	 */
	public EquipButton() {
		setMethod(FRAME_DEFAULT,
		new KWTMethod().skipTo(0));
		setMethod(FRAME_MOUSEIN,
		new KWTMethod().skipTo(1));
		setMethod(FRAME_DISABLED,
		new KWTMethod().skipTo(0));
		setMethod(5,
		new KWTMethod().skipTo(2));
		setMethod(FRAME_BUTTON_DOWN,
		new KWTMethod().skipTo(3));
		
		c08 = KWTManager.getLibrary().getImage("c08");
		r02 = KWTManager.getLibrary().getImage("panel_1");
		icon = new ImageFigure();
		setCursor( KWTManager.getLibrary().getCursor("finger") );
		
		iconboard = new ItemIconBoard2();
		iconboard.setMouseAccessible(false);
		iconboard.shownum = false;
		iconboard.setVisible(false);
		
		buttonBnd = bnd;
	}
	
	/**
	 * 装着アイテムと、選択可能なアイテムリスト、その他のアイテムリストをセット
	 * @param eq
	 * @param list1
	 * @param list2
	 */
	public void setItems( UserItems.Item eq, UserItems.Item[] list1, UserItems.Item[] list2 ){
		// list1 entries come first and count as enabled. For example, 3 entries plus 2 in list2
		// give a board of 5, with enablenum 3, and indices 3 and 4 greyed. Clearing popboard
		// forces a rebuild on the next open.
		setEquipItem(eq);
		UserItems.Item[] list = list1;
		if( list1 == null ){
			enablenum = 0;
			list = list2;
		}else{
			enablenum = list1.length;
			if( list2 != null ){
				UserItems.Item[] tmp = new UserItems.Item[ list1.length + list2.length ];
				System.arraycopy(list1,0,tmp,0,list1.length);
				System.arraycopy(list2,0,tmp,list1.length,list2.length);
				list = tmp;
			}
		}
		popitems = list;
		popboard = null;
	}
	
	public void setScItems( byte kind, int[] id ){
		// Kinds outside 0 to 0x12 are ignored and the previous settings stay. A null id gives 24
		// slots, all set to -1.
		if(! ( kind >= 0 && kind < 0x13 ) ) return;
		popsckind = kind;
		if( id == null ){
			this.popscid = new int[24];
			for( int i = 0; i < popscid.length; i++ ) popscid[i] = -1;
		}else{
			this.popscid = id;
		}
	}
	
	/**
	 * Turning on the wide button also turns on the wide board; turning it off leaves popwide as it
	 * was.
	 */
	public void setPopWideBtn( boolean b ){ this.popwidebtn = b; if(b) popwide = b; }
	
	public void setPopWide( boolean b ){ this.popwide = b; }
	
	public void emptyPopup( boolean b ){
		this.emptypopup = b;
		this.popboard = null;
	}
	
	public void setUsableItems( UserItems.Item[] use ){ this.usable = use; }
	
	/**
	 * The equipped thumbnail is drawn disabled when its item is expired. Expired icons on an
	 * already built popup board are greyed at once; a later board gets the same treatment through
	 * getIconBoard.
	 */
	public void disableExpiredItem(ItemAdditionalData iaData){
		this.iadata = iaData; 
		setEquipItemEnable( iaData == null || ! iaData.isExpired(this.equiped) );
		setExpired();
	}
	
	private void setExpired(){
		if(popboard != null){
			if(iadata != null){
				for(int i = 0; i < popboard.getItemSize(); i++){
					ItemIconBoard2.Icon icon = popboard.iconAt(i);
					if(icon!=null && icon.item != null && iadata.isExpired(icon.item)){
						icon.setState(3);
					}
				}		
			}
		}
		return;
	}
	
	public void setSwapable( boolean b ){	this.swapable = b;	}
	
	public void setDnD( boolean dnd ){ this.scdndable =	dnd; }
		
	public void setEquipItem(UserItems.Item eq){
		equiped = eq;
		// An item with id 0 and no amped item counts as no equipment. The board is hidden and
		// given a single empty slot.
		if(eq == null || ( eq.id == 0 && eq.getAmpedItem() == null ) ){
			iconboard.setVisible(false);
			iconboard.setItems(new UserItems.Item[1]);
			iconboard.privatelyCheck();
		}else{
			iconboard.setItems(new UserItems.Item[]{eq});
			iconboard.setVisible(true);
			iconboard.privatelyCheck();
		}
		// Help data bundles the item with the two help display flags current at this call; later
		// flag changes take effect only on the next setEquipItem.
		setHelpValue( eq == null ? null : new Object[]{ eq, Boolean.valueOf(helpnum), Boolean.valueOf(helpUsableTime) } );
	}
	
	public void setEquipItemVisible(boolean visible){ this.eqItemVisible = visible; }
	
	public void setEquipItemEnable( boolean enable ){ eqItemEnabled = enable; }
	
	public UserItems.Item getCurrentItem(){ return iconboard.itemAt(0); }
	
	/**
	 * Returns null when no items were set and empty popups are off, which makes processMouseEvent
	 * fall through to the default handling.
	 */
	public ItemIconBoard2 getIconBoard(){
		if(popboard == null && popitems != null){
			popboard = new ItemIconBoard2();
			popboard.setCapacity(  boardcap[type][0], boardcap[type][1] );
			popboard.setItems(popitems);
			popboard.privatelyCheck();
			for( int l = enablenum; l < popitems.length; l++ ){
				ItemIconBoard2.Icon icon = popboard.iconAt(l);
				icon.setState(3);
			}
			setExpired();

		}
		if(popboard == null && emptypopup){
			popboard = new ItemIconBoard2();
			popboard.setCapacity(  boardcap[type][0], boardcap[type][1] );
			popboard.setItems(i0);
			popboard.privatelyCheck();
		}
		return popboard;
	}
	
	public void updateLayout() {
		super.updateLayout();
	}
	
	public void showNumber( boolean b ){
		iconboard.showNumber(b);
	}
	
	public void showHelpNumber( boolean b ){
		helpnum = b;
	}
	
	public void showHelpUsableTime( boolean b ){
		helpUsableTime = b;
	}
	
	public void paint(KWTGraphics g) {
		// Frame 2 (mouse over) adds a highlight drawn 2 pixels beyond the button's edges.
		float f = Math.max(0,getFrame());
		boolean stroke = f == 2;
		boolean enabled =  isEnabled() ;
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);
		if(stroke){
			g.kglColor1ui(0xffcc00ff); 
			c08.draw(-2,-2,bnd.w+4,bnd.h+4,g);
		}
		drawContent(enabled,g);
		
		g.kglSetEnable(3042,false);
		super.paint(g);
	}
	
	void drawContent(boolean enabled,KWTGraphics g){
		// A disabled button is drawn in grey, and its icon is drawn half transparent.
		int rc = enabled ? 0xffffffff : 0x999999ff;
		g.kglColor1ui(rc);
		r02.draw(0,0,bnd.w,bnd.h,g);
		
		Texture t = icon.getTexture();
		if(t!=null) {
			g.kglColor1ui(enabled ? 0xffffffff : 0xffffffa0);
			t.draw(2,0,g);
		}
		
		// Draws a small framed well in the bottom-right corner. The equipped icon is placed so
		// that its far corner sits 3 pixels past the well.
		if(eqItemVisible){
			g.kglColor1ui(0x666666ff);
			r02.draw(bnd.w-35,bnd.h-35,32,32,g);
			g.kglColor1ui(rc);
			r02.draw(bnd.w-34,bnd.h-34,30,30,g);
	
			if(iconboard.isVisible()){
				boolean is = enabled && eqItemEnabled;
				float dx = iconboard.iconw + iconboard.border -1.0f;
				float dy = iconboard.iconh + iconboard.border -1.0f;
				// State 0 draws the icon normally and state 3 draws it disabled, used when the
				// button is disabled or the item is expired.
				iconboard.iconAt(0).paint(0,  bnd.w + 3 - dx, bnd.h + 3 - dy, is?0:3,g);
			}
		}
	}
	
	/**
	 * Appends two descriptors after the superclass ones; buf must have room for both.
	 */
	public int getParamDescList(ParamDesc[] buf) {
		int c = super.getParamDescList(buf);
		buf[c++] = icondesc;
		buf[c++] = eqVisibleDesc;
		return c;
	}
	
	public Object getParam(int id) {
		switch(id) {
			case PARAM_ICON:
				return icon.getImageName();
			case PARAM_EQVISIBLE:
				return new boolean[]{eqItemVisible};
			default: return super.getParam(id);
		}
	}
	
	public void setParam(int id,Object o) {
		switch(id) {
			case PARAM_ICON:
				icon.setImageName((String)o);
			break;
			case PARAM_EQVISIBLE:
				// The visibility parameter travels as a one-element boolean array, matching what
				// getParam returns.
				eqItemVisible = ((boolean[])o)[0];
			break;
			default:
				super.setParam(id,o);
		}
		repaint();
	}
	
	protected boolean processMouseEvent(MouseEvent e) {
		switch(e.getID()) {
		case 501:
			// A press opens the popup only when a board exists; otherwise the event goes to the
			// superclass.
			if(getIconBoard()!=null) {
				e.consume();
				showPopup(null);
				return true;
			}
		break;
		}
		return super.processMouseEvent(e);
	}
	
	protected boolean processActionEvent(ActionEvent e) {
		if(e.getSource()==this) {
			String cmd = e.getActionCommand();
			Object arg = e.getArgument();
			// "showpopup" lets other code open the popup; a String argument becomes the popup's
			// entry name.
			if("showpopup".equals(cmd)) {
				e.consume();
				showPopup( arg instanceof String ? (String)arg : null );
				return true;
			}
		}
		return super.processActionEvent(e);
	}
	
	/**
	 * The popup shows a description area 158 high. A "popup" event carries the popup before show
	 * and null after it. After that comes either "select" with the chosen item or "reset".
	 */
	protected void showPopup(String name) {
		ItemIconBoard2 pop = getIconBoard();
		if(pop==null) return;
		pop.init();
		pop.setSwapable(swapable);
		ItemListPopupEB popup 
		= new ItemListPopupEB(
			boardcap[type][0], boardcap[type][1],
			158, pop
		);
		if(GameSetting.getSetting().itemsortenabled && popscid!=null){
			popup.setScItems(popsckind,  popscid );
		}
		if( RaldelinUtil.isNotEmpty(name) ) popup.setEntryName(name);
		Vector2D pos = new Vector2D();
		// In the equipment panel the popup opens at a fixed point that depends on the
		// look-and-feel size.
		if(equippanel){
			switch(LookAndFeel.getLAF().getSize()){
			case 0:
				pos.set(412,189);
			break;
			case 1:
				pos.set(525,189);
			break;
			case 2:
				pos.set(653,189);
			break;
			}
		}else{
			getGlobalPosition(pos);
			// popuppos sets the horizontal anchor: 0 left-aligned, 1 centred, 2 right-aligned, 3
			// to the right, 4 to the left. For example, with case 1, a 200-wide popup and a
			// 40-wide button give pos.x -= 100 - 20 + 4 = 84.
			switch(popuppos){
			case 0:
				pos.x -= 8;
			break;
			case 1:
				pos.x -= popup.bnd.w/2-bnd.w/2+4;
			break;
			case 2:
				pos.x -= popup.bnd.w-bnd.w-2;
			break;
			case 3:
				pos.x += bnd.w-5;
			break;
			case 4:
				pos.x -= popup.bnd.w+10;
			break;
			}
			// popupposy 0 places the popup below the button (or at the side for popuppos 3 and 4),
			// 1 places it above, and 2 centres it vertically with a 20-pixel shift.
			switch(popupposy){
			case 0:
				pos.y += popuppos < 3 ? bnd.h-6 : (-bnd.h);
			break;
			case 1:
				pos.y -= popuppos < 3 ? popup.bnd.h : (popup.bnd.h-bnd.h*2);
			break;
			case 2:
				pos.y -= popup.bnd.h/2-20;
			break;
			}
		}
		popup.setPosition(pos, LookAndFeel.getLAF().getSizeDimension());
		if( popwide ){
			popup.setWideBoard( popwidebtn );
			popup.scrollItemToVisible();
		}
		postActionEvent("popup", 0, popup);
		popup.show(getKWTManager());
		postActionEvent("popup", 0, null);
		
		if( popup.getSelected() != null ){
			postActionEvent("select",0, popup.getSelected() );
		}else{
			postActionEvent("reset",0);
		}
	}
	
	private class ItemListPopupEB extends ItemListPopup{
		float px,py;
		public ItemListPopupEB(int _h,int _v,int desch,ItemIconBoard2 _board) {
			super(_h,_v,desch,_board, popsckind != -1);
			desc.setItem( equiped );
			board.equip(equiped);
			board.scrollItemToVisible(equiped);
			setDnD(scdndable, scdndable);
		}
		public void scrollItemToVisible(){	board.scrollItemToVisible(equiped); }
		/**
		 * Stores the button's offset from the popup origin, so the back and front painters can
		 * draw the button in popup coordinates.
		 */
		public void setPosition(Vector2D pos,Vector2D dim) {
			super.setPosition(pos,dim);
			Vector2D btnpos = EquipButton.this.getGlobalPosition(0,0);
			px = btnpos.x - p.x;
			py = btnpos.y - p.y;
		}
		protected void paintBack(KWTGraphics g) {
			if(!equippanel){
				g.kglColor1ui(0x3a5161ff);
				// When the button lies above the popup origin (py < 0), the plate starts 4 pixels
				// above it; otherwise it starts 8 pixels above.
				c08.draw(px-4,py<0 ? py-4 : py-8,buttonBnd.w+8, 54,g);
			}
		}
		protected void paintFront(KWTGraphics g) {
			if(!equippanel){
				g.kglColor1ui(0xffffffff);
				
				g.kglPushMatrix();
					g.kglTranslate(px,py,0);
					EquipButton.this.drawContent(true,g);
				g.kglPopMatrix();
			}
		}
		
		/**
		 * Each flag is cleared before its event is posted, so every change is reported once per
		 * popup.
		 */
		public void end(){
			super.end();
			if( GameSetting.getSetting().itemsortenabled && board != null && board.setsc ){
				board.setsc = false;
				EquipButton.this.postActionEvent("setsc", 0, getScItems());
			}
			if( board != null && board.swaped ){
				board.swaped = false;
				EquipButton.this.postActionEvent("swaped", 0, board.items);
			}
		}

		/**
		 * Picking an item found in the usable list by kind and id posts "use_item" and skips the
		 * normal selection handling.
		 */
		protected void processSelect(UserItems.Item i) {
			if( i != null && usable != null ){
				for( int k = 0; k < usable.length; k++ ){ 
					if( i.kind == usable[k].kind && i.id == usable[k].id ){
						selected = i;
						EquipButton.this.postActionEvent("use_item", 0, i);
						return;
					}
				}
			}
			super.processSelect(i);
		}
		
		/**
		 * A null item during a state change returns the description to the equipped item.
		 */
		protected void processItemStateChange(UserItems.Item i){
			EquipButton.this.postActionEvent("preview",0,i);
			if(i==null) {
				desc.setItem(equiped);
			} else {
				desc.setItem(i);
			}
		}
	}
	/**
	 * The button counts as a controller target only while enabled and visible.
	 */
	public boolean isControllerTarget() {
		if(isEnabled() && isVisible()) return true;
		return false;
	}
}
