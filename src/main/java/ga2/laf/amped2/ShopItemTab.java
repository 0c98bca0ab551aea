/*
 * A clickable container that shows one shop item. The item is chosen by kind and id, looked up in
 * the setting's shop lineup (the normal list or the present list), and written into child widgets
 * found by name: icon, name, price, description and preview. Those widgets come either from a
 * library panel picked by tab type or from a named container under the parent (the original tab).
 * An attached original tab blocks later tab-type changes. setTabType, setOriginalTab and
 * setShopType all end by re-running setItemID, so the fields refresh whenever the layout or the
 * lookup source changes.
 */
package ga2.laf.amped2;

import ga2.data.AmpedItem;
import ga2.data.PlayerSkinCipherData;
import ga2.data.ShopData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.setting.GameSetting;

import raldelin.geom.KMath;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.MouseEvent;

public class ShopItemTab extends Container {
	
	
	/**
	 * ショップのアイテムタブ
	 */
	
	public static final int PARAM_ORIGINALTAB = 54;

	
	public static final int PARAM_SHOPTYPE = 53;
	final static ParamDesc shoptypedesc = new ParamDesc("SHOP TYPE", PARAM_SHOPTYPE, 4, true, true);
	
	
	 
	public static final int PARAM_ITEMID = 52;
	/**
	 * The item parameter is a two-element int array, kind then id, in the same order as the labels
	 * given here and the array getParam returns.
	 */
	final static ParamDesc itemiddesc = new ParamDesc("SHOPITEM", PARAM_ITEMID, 0x16, true, true, new Object[]{new String[]{"KIND", "ID"}, new int[]{0, 50, 0, 10000}});

	public static final int PARAM_TABTYPE = 51;
	final static ParamDesc typedesc = new ParamDesc("TAB TYPE", PARAM_TABTYPE, 4, true, true);
	
	static final ParamDesc oritabdesc = new ParamDesc("TAB CONTAINER", PARAM_ORIGINALTAB, 2, true, true);

	
	public static final int SHOP_NORMAL 	= 0; 
	public static final int SHOP_PRESENT 	= 1; 
	
	int shoptype = SHOP_NORMAL;

	
	/**
	 * Library panel names indexed by tab type. Index 0 is never loaded, because setTabType clears
	 * the container for type 0 instead, and the array length bounds the clamp to 0..2.
	 */
	static final String[] tabcd = new String[]{"notab", "shopitemtab12", "shopitemtab22"};
	
	int itemkind;
	int itemid;
	/**
	 * Starts at -1 so that the constructor's setTabType(0, false) is not skipped by the same-type
	 * check.
	 */
	int type = -1;
	/**
	 * Resolved shop entry, or null when the lookup finds nothing. In that case setItemID shows
	 * empty fields and isControllerTarget returns false.
	 */
	ShopData.Item si;
	
	UserInfo ui;
	PlayerSkinCipherData psd;
	
	String originalTab;	
	/**
	 * Non-null once setOriginalTab has found the named container. While it is set, setTabType does
	 * nothing, and the frame jumps for events 506 and 507 go to it instead of to this tab.
	 */
	Container originalTabCnt;
	
	/**
	 * Panel data of the loaded tab, null for tab type 0. While it is null, setRect keeps the
	 * requested size and setItemID updates only the stored entry.
	 */
	ContainerData cd;
	
	ItemIconBoard2 icon;
	TextFigure 	name;
	TextFigure 	price;
	RichTextFigure  desc;
	ShopItemPreview preview;
	
	
	public ShopItemTab(){
		super();
		setTabType(0, false);
		setCursor(KWTManager.getLibrary().getCursor("finger"));
	}
	
	public void setUserInfo(UserInfo ui){
		this.ui = ui;
	}
	public void setSkinData(PlayerSkinCipherData psd){
		this.psd = psd;
	}
	public ShopData.Item getShopItem(){
		return si;
	}
	public int getShopType(){
		return shoptype;
	}
	
	public void setRect(float x, float y, float w,
			float h, float pivx, float pivy) {
		
		if(cd != null){
			// With a panel loaded, the panel's own bounds replace the requested width and height.
			super.setRect(x, y, cd.bnd.w, cd.bnd.h, pivx, pivy);
		} else {
			super.setRect(x, y, w, h, pivx, pivy);		
		}
	}
	
	public void setShopType(int type){
		this.shoptype = type;
		
		// Re-resolves the current item so that it is looked up in the newly selected shop list.
		setItemID(itemkind, itemid);
	}
	
	public void setItemID(int kind, int id){
		setItemID(kind, id, null);
	}
	
	public void setItemID(int kind, int id, ShopData.Item shopItem){
		this.itemkind = kind;
		this.itemid = id;
		
		// Kind 9 stores the kind and id but leaves si and all displayed fields as they were.
		if(kind == 9)
			return;
		
		// An explicitly passed entry wins over the lineup lookup; otherwise the present list is
		// used only for SHOP_PRESENT.
		if(shopItem != null) si = shopItem;
		else if(shoptype == SHOP_PRESENT){
			si = GameSetting.getSetting().shoplineup.getPresentShopItem(kind, id);
		} else {
			si = GameSetting.getSetting().shoplineup.getShopItem(kind, id);			
		}
		
		// Returns before touching any widget whenever no panel data is held, for example with tab
		// type 0.
		if(cd == null)
			return;
			
		// Widget contents are changed under the paint lock so that painting does not see a
		// half-updated tab.
		synchronized (KWTManager.PAINT_LOCK) {
			if(si != null){
				AmpedItem item = GameSetting.getSetting().getAmpedItem(si.kind, si.id);
				
				if(icon != null){
					// The icon gets a one-element item array built from the shop entry, carrying
					// its count and usable days, and is told to show the number.
					UserItems.TerminableItem uitem = new UserItems.TerminableItem(si.kind, si.id);
					uitem.num = si.num;
					uitem.usableDays = si.usableDays;
					icon.setItems(new UserItems.Item[]{uitem});
					icon.showNumber(true);
				}
				if(name != null){
						
					if(item != null){
						name.setText(item.getName());
					 
						// Only tab type 1 calls reduceStrWidth on the name.
						if(type == 1){
							name.reduceStrWidth();
						}
					}
				}
				if(price != null){
					price.setText(Integer.toString(si.getPrice()));
				}
				if(desc != null){
					if(item != null) desc.setText(item.getDesc());
				}
				// The preview is filled only once user info has been set; the skin data passed
				// with it may still be null.
				if(preview != null && ui != null){
					preview.setUserInfo(ui);
					preview.setSkinData(psd);
					preview.setShopItem(si);
				}
			} else {
				// When no entry is found, the icon is emptied, the name shows "empty" and the
				// price shows "0", while the description keeps its previous text.
				if(icon != null){
					icon.setItems(new UserItems.Item[0]);
				}
				if(name != null){
					name.setText("empty");
				}
				if(price != null){
					price.setText("0");
				}
				if(preview != null){
					preview.setShopItem(null);
				}
			}			
		}
	}	
	
	public void setTabType(int type, boolean enforced){
		// Clamps into 0..2, so a type of 5 becomes 2 and -1 becomes 0.
		type = KMath.clamp(type, 0, tabcd.length-1);
		
		// Unless the change is enforced, asking for the current type again is ignored and the
		// panel is not rebuilt.
		if(!enforced && this.type == type)
			return;
		
		// An attached original tab takes precedence, and the new type is not even stored.
		if(originalTabCnt != null)
			return;

		this.type = type;		
		
		if(this.type == 0){
			clear();
			cd = null;			
			setupTab(null);
		} else {
			// clear() removes the previous children before the panel is loaded. Copying the panel
			// bounds into bnd keeps that size for later setRect calls.
			clear();
			cd = KWTManager.getLibrary().getPanel(tabcd[type]);
			setContainerData(cd, KWTManager.getLibrary());
			bnd.set(cd.bnd);
			// The tab itself becomes the search root for the named widgets.
			setupTab(this);
		}
	}
	
	public void setOriginalTab(String tab){
		// Setting the same name again is skipped only if its container was found. A name that
		// failed earlier is looked up again, for example after the tab has been added to a parent.
		if(originalTab != null && originalTab.equals(tab) && originalTabCnt != null)
			return;
		
		originalTab = tab;
		
		// A null or empty name detaches the original tab and rebuilds the tab-type panel, forcing
		// the rebuild past the same-type check.
		if(originalTab == null || originalTab.equals("")){
			originalTabCnt = null;
			setTabType(type, true);
			return;
		}
		
		Container parent = getParent();
		
		// Without a parent the name is kept but not resolved. A later call with the same name
		// retries, since originalTabCnt is still null.
		if(parent == null)
			return;
		
		// The named container is searched for under the parent, not under this tab.
		originalTabCnt = (Container)findNamedComponent(tab, getParent());
		
		if(originalTabCnt != null){ 
			clear();
			cd = null;			
			setupTab(originalTabCnt);
			
		} else {
			// If no container has that name, the tab falls back to the tab-type panel.
			setTabType(type, true);
		}
	}
	
	/**
	 * Looks up the named widgets in cnt, or drops every widget reference when cnt is null, then
	 * refreshes the item. Any lookup may yield null, and setItemID checks each widget before using
	 * it.
	 */
	private void setupTab(Container cnt){
		if(cnt == null){
			icon = null;
			name = null;
			price = null;	
			desc =null;
			preview = null;
		} else {
			icon = (ItemIconBoard2)findNamedComponent("icon", cnt);
			name = (TextFigure)findNamedFigure("name", cnt);
			price = (TextFigure)findNamedFigure("price", cnt);
			desc =(RichTextFigure)findNamedFigure("desc", cnt);
			preview = (ShopItemPreview)findNamedComponent("preview", cnt);
			
			if(KWTManager.PS4_CONTROL && icon != null){
				icon.setSelectable(false);
			}
		}
		
		setItemID(itemkind, itemid);
	}

	public void updateTab(){
		setItemID(itemkind, itemid);
	}
	
	public int getParamDescList(ParamDesc[] buf) {
		// Appends four descriptors after the parent's, so buf must have room for four more entries
		// beyond the count that super returns.
		int c = super.getParamDescList(buf);
		
		buf[c++] = shoptypedesc;
		buf[c++] = itemiddesc;
		buf[c++] = typedesc;
		buf[c++] = oritabdesc;
		
		return c;
	}
	
	public Object getParam(int id){
		switch(id){
		case PARAM_TABTYPE :
			// Integer parameters are returned wrapped in int arrays, matching the casts that
			// setParam applies.
			return new int[]{type};
		case PARAM_ITEMID :
			return new int[]{itemkind, itemid};
		case PARAM_SHOPTYPE :
			return new int[]{shoptype};
			
		case PARAM_ORIGINALTAB :
			return originalTab;			
		}	
		return super.getParam(id);
	}
	
	
	public void setParam(int id, Object o){
		switch(id){
		case PARAM_TABTYPE :
			// Goes through the non-enforced path, so setting the current type again changes
			// nothing.
			setTabType(((int[])o)[0], false);
			break;
		case PARAM_ITEMID :
			setItemID(((int[])o)[0], ((int[])o)[1]);
			break;
		case PARAM_SHOPTYPE :
			setShopType(((int[])o)[0]);
			break;			
		case PARAM_ORIGINALTAB :
			setOriginalTab((String)o);
			break;			
			
		default : 
			super.setParam(id, o);
		}
	}	
	
	@Override
	protected boolean processMouseEvent(MouseEvent e) {
		
		switch(e.getID()){
		case 501 :
			// Event 501 on the tab itself or on the preview's canvas posts an action event with
			// the event's modifiers and consumes it. Every event still reaches the parent handler
			// afterwards.
			if(e.getSource() == this || (preview != null && e.getSource() == preview.kglcanvas)){
				postActionEvent(e.getModifiers());
				e.consume();
			}
			break;
		case 506 : 
			// Events 506 and 507 jump the animation frame to 1 and to 0 respectively, on the
			// original tab when one is attached.
			if(originalTabCnt != null)
				originalTabCnt.skipFrameTo(1.0f);
			else 
				skipFrameTo(1.0f);
			break;
		case 507 : 
			if(originalTabCnt != null)
				originalTabCnt.skipFrameTo(0.0f);
			else 
				skipFrameTo(0.0f);
			break;
		}
		return super.processMouseEvent(e);
	}
	

	public boolean isControllerTarget() {
		// Only a tab with a resolved shop entry can be a controller target.
		if(si != null)
			return true;
		
		return false;
	}
}
