/*
 * Layers price and flag overrides on top of the shop, present-shop and tutorial catalogs held by
 * FluidSetting. Each override is keyed by kind, id and num and caches its index into the catalog.
 * While enabled, lookups check the override list first and return a repriced clone of the catalog
 * item; otherwise they return the catalog item itself. Only the regular and present shops have
 * override lists, so tutorial lookups always reach the catalog. checkGameSetting must run after a
 * catalog changes so that cached indices and unchanged prices follow it.
 */
package ga2.data;

import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.io.StreamTool;

public class ShopLineupData implements Externalizable {

	/**
	 * Written as the first packed int; readExternal reads it and discards it.
	 */
	private static final int FORMAT_VERSION = 0x00;
	
	/**
	 * A shop kind selects both an override list (via getLineup) and a catalog (via getShopData);
	 * the tutorial kind has a catalog only.
	 */
	private static final int SHOPKIND_SHOP = 0;
	private static final int SHOPKIND_PRESENTSHOP = 1;
	private static final int SHOPKIND_TUTORIALSHOP = 2;
	
	/**
	 * Raw lists of LineupItem, searched linearly in insertion order.
	 */
	private ArrayList shopLineup = new ArrayList();
	private ArrayList presentShopLineup = new ArrayList();
	
	/**
	 * An opaque stamp that is serialized but never consulted by the lookups.
	 */
	long version;
	/**
	 * When false, every getter ignores the override lists and returns catalog data directly.
	 */
	boolean enabled;
	
	public void setShopLineup(int kind,int id,int num,int priceType,int price,int flag) {
		setLineup(SHOPKIND_SHOP,kind,id,num,priceType,price,flag);
	}
	
	public void setPresentShopLineup(int kind,int id,int num,int priceType,int price,int flag) {
		setLineup(SHOPKIND_PRESENTSHOP,kind,id,num,priceType,price,flag);
	}
	
	/**
	 * Acts as an upsert: an entry with the same kind, id and num is updated in place, otherwise a
	 * new one is appended. A temporary LineupItem recomputes priceChanged against the current
	 * catalog price, while the existing cached shopItemIdx is left as it was. For the tutorial
	 * kind, getLineup gives null and nothing is stored.
	 */
	private void setLineup(int shopKind,int kind,int id,int num,int priceType,int price,int flag) {
		ArrayList lineup = getLineup(shopKind);
		if( lineup == null ) return;
		LineupItem item;
		for( int i=0;i<lineup.size();++i ) {
			item = (LineupItem)lineup.get(i);
			if( item.kind == kind && item.id == id && item.num == num ) {
				item.priceType = priceType;
				item.price = price;
				item.flag = flag;
				item.priceChanged = new LineupItem(shopKind,kind,id,num,priceType,price,flag).priceChanged;
				return;
			}
			continue;
		}
		item = new LineupItem(shopKind,kind,id,num,priceType,price,flag);
		lineup.add(item);
	}
	
	private LineupItem getLineupItem(int shopKind,int kind,int id,int num) {
		ArrayList lineup = getLineup(shopKind);
		if( lineup == null ) return null;
		LineupItem item;
		for( int i=0;i<lineup.size();++i ) {
			item = (LineupItem)lineup.get(i);
			if( item.kind == kind && item.id == id && item.num == num ) return item;
			continue;
		}
		return null;
	}
	
	/**
	 * Ignores num and returns the first entry added with this kind and id. The wpgcode and
	 * two-argument lookups use it because they have no num.
	 */
	private LineupItem getLineupItem(int shopKind,int kind,int id) {
		ArrayList lineup = getLineup(shopKind);
		if( lineup == null ) return null;
		LineupItem item;
		for( int i=0;i<lineup.size();++i ) {
			item = (LineupItem)lineup.get(i);
			if( item.kind == kind && item.id == id ) return item;
			continue;
		}
		return null;
	}
	
	public ShopData.Item getShopItem(int kind,int id,int num) {
		return _getShopItem(SHOPKIND_SHOP,kind,id,num);
	}
	
	public ShopData.Item getPresentShopItem(int kind,int id,int num) {
		return _getShopItem(SHOPKIND_PRESENTSHOP,kind,id,num);
	}
	
	public ShopData.Item getTutorialShopItem(int kind,int id,int num) {
		return _getShopItem(SHOPKIND_TUTORIALSHOP,kind,id,num);
	}
	
	/**
	 * A matching override returns a clone carrying the override price. Without one, the catalog's
	 * own item is returned, and null comes back when there is no catalog.
	 */
	private ShopData.Item _getShopItem(int shopKind,int kind,int id,int num) {
		ShopData shop;
		if( !enabled ) {
			shop = getShopData(shopKind);
			if( shop != null ) return shop.getItem(kind,id,num);
			else return null;
		}
		LineupItem lineupItem = getLineupItem(shopKind,kind,id,num);
		if( lineupItem != null ) return lineupItem.getShopItem();
		shop = getShopData(shopKind);
		if( shop != null ) return shop.getItem(kind,id,num);
		else return null;
	}
	
	public ShopData.Item getShopItem(int kind,int id,String wpgcode) {
		return _getShopItem(SHOPKIND_SHOP,kind,id,wpgcode);
	}
	
	public ShopData.Item getPresentShopItem(int kind,int id,String wpgcode) {
		return _getShopItem(SHOPKIND_PRESENTSHOP,kind,id,wpgcode);
	}
	
	public ShopData.Item getTutorialShopItem(int kind,int id,String wpgcode) {
		return _getShopItem(SHOPKIND_TUTORIALSHOP,kind,id,wpgcode);
	}
	
	/**
	 * The override match ignores both num and wpgcode, since entries store neither; wpgcode only
	 * matters in the catalog fallback.
	 */
	private ShopData.Item _getShopItem(int shopKind,int kind,int id,String wpgcode) {
		ShopData shop;
		if( !enabled ) {
			shop = getShopData(shopKind);
			if( shop != null ) return shop.getItem(kind,id,wpgcode);
			else return null;
		}
		LineupItem lineupItem = getLineupItem(shopKind,kind,id);
		if( lineupItem != null ) return lineupItem.getShopItem();
		shop = getShopData(shopKind);
		if( shop != null ) return shop.getItem(kind,id,wpgcode);
		else return null;
	}
	
	public ShopData.Item getShopItem(int kind,int id) {
		return _getShopItem(SHOPKIND_SHOP,kind,id);
	}
	
	public ShopData.Item getPresentShopItem(int kind,int id) {
		return _getShopItem(SHOPKIND_PRESENTSHOP,kind,id);
	}
	
	private ShopData.Item _getShopItem(int shopKind,int kind,int id) {
		ShopData shop;
		if( !enabled ) {
			shop = getShopData(shopKind);
			if( shop != null ) return shop.getItem(kind,id);
			else return null;
		}
		LineupItem lineupItem = getLineupItem(shopKind,kind,id);
		if( lineupItem != null ) return lineupItem.getShopItem();
		shop = getShopData(shopKind);
		if( shop != null ) return shop.getItem(kind,id);
		else return null;
	}
	
	public ShopData.Item[] getShopItemList() {
		return getShopItemList(SHOPKIND_SHOP);
	}
	
	public ShopData.Item[] getPresentShopItemList() {
		return getShopItemList(SHOPKIND_PRESENTSHOP);
	}
	
	public ShopData.Item[] getTutorialShopItemList() {
		return getShopItemList(SHOPKIND_TUTORIALSHOP);
	}
	
	/**
	 * When disabled, this hands back the catalog's own array rather than a copy. When enabled, it
	 * builds a new array in catalog order and length, swapping in overrides, so overrides with no
	 * catalog item never appear and null slots stay null.
	 */
	private ShopData.Item[] getShopItemList(int shopKind) {
		ShopData shop;
		if( !enabled ) {
			shop = getShopData(shopKind);
			if( shop != null ) return shop.item;
			else return null;
		}
		ArrayList shopItems = new ArrayList();
		shop = getShopData(shopKind);
		if( shop == null ) return null;
		ShopData.Item shopItem;
		LineupItem lineupItem;
		for( int i=0;i<shop.item.length;++i ) {
			shopItem = shop.item[i];
			lineupItem = null;
			if( shopItem != null ) lineupItem = getLineupItem(shopKind,shopItem.kind,shopItem.id,shopItem.num);
			if( lineupItem != null ) shopItem = lineupItem.getShopItem();
			shopItems.add(shopItem);
		}
		return (ShopData.Item[])shopItems.toArray(new ShopData.Item[shopItems.size()]);
	}
	
	/**
	 * Re-resolves every entry's catalog index and, for entries whose price was not changed,
	 * reloads the price from the catalog.
	 */
	public void checkGameSetting() {
		for( int i=0;i<shopLineup.size();++i ) {
			LineupItem item = (LineupItem)shopLineup.get(i);
			item.checkGameSetting();
		}
		for( int i=0;i<presentShopLineup.size();++i ) {
			LineupItem item = (LineupItem)presentShopLineup.get(i);
			item.checkGameSetting();
		}
	}
	
	public void setVersion(long time) {
		version = time;
	}
	
	public long getVersion() {
		return version;
	}
	
	public void setEnabled(boolean _enabled) {
		enabled = _enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Returns null for the tutorial kind and for unknown kinds, and callers treat null as "no
	 * overrides".
	 */
	private ArrayList getLineup(int shopKind) {
		switch( shopKind ) {
		case SHOPKIND_SHOP:
			return shopLineup;
		case SHOPKIND_PRESENTSHOP:
			return presentShopLineup;
		}
		return null;
	}
	
	/**
	 * Needs both GameSetting and FluidSetting to be loaded; otherwise it returns null, and entries
	 * built then end up with shopItemIdx -1.
	 */
	public static ShopData getShopData(int shopKind) {
		if( GameSetting.getSetting() == null ) return null;
		FluidSetting set = FluidSetting.getSetting();
		if( set == null ) return null;
		switch( shopKind ) {
		case SHOPKIND_SHOP:
			return set.shop;
		case SHOPKIND_PRESENTSHOP:
			return set.presentshop;
		case SHOPKIND_TUTORIALSHOP:
			return set.shoptutorial;
		}
		return null;
	}
	
	/**
	 * readExternal depends on this exact order: packed format version, long version, enabled byte,
	 * regular list, then present list.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		StreamTool.writePackedInt(FORMAT_VERSION,out);
		out.writeLong(version);
		out.writeByte(enabled?1:0);
		writeLineup(shopLineup,out);
		writeLineup(presentShopLineup,out);
	}
	
	private void writeLineup(ArrayList lineup,ObjectOutput out) throws IOException {
		StreamTool.writePackedInt(lineup.size(),out);
		for( int i=0;i<lineup.size();++i ) {
			((LineupItem)lineup.get(i)).writeExternal(out);
		}
	}

	/**
	 * Entries are appended to the current lists, and each one resolves its catalog index against
	 * whatever catalog is loaded at read time.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// format version, currently unused
		StreamTool.readPackedInt(in);
		version = in.readLong();
		enabled = ( in.readByte()==1 );
		readLineup(shopLineup,SHOPKIND_SHOP,in);
		readLineup(presentShopLineup,SHOPKIND_PRESENTSHOP,in);
	}

	/**
	 * shopKind is not part of the stream, so the caller passes it in, and it must be set before
	 * readExternal looks up the catalog.
	 */
	private void readLineup(ArrayList lineup,int shopKind,ObjectInput in) throws IOException, ClassNotFoundException {
		int num = StreamTool.readPackedInt(in);
		for( int i=0;i<num;++i ) {
			LineupItem item = new LineupItem(shopKind);
			item.readExternal(in);
			lineup.add(item);
		}
	}
		
	/**
	 * A single price override. shopItemIdx caches the catalog position, or -1 when it was not
	 * found or there was no catalog. priceChanged records whether price differs from the catalog
	 * price for the chosen money type.
	 */
	public static class LineupItem implements Externalizable {
		int shopKind;
		int kind;
		int id;
		int num;
		int priceType;
		int price;
		int flag;
		int shopItemIdx;
		boolean priceChanged;
		
		public LineupItem(int _shopKind) {
			shopKind = _shopKind;
		}
		
		/**
		 * priceChanged is only computed for GM and RM and stays false for other types. For
		 * example, with a catalog gmprice of 500, GM at 400 gives true and GM at 500 gives false.
		 */
		public LineupItem(int _shopKind,int _kind,int _id,int _num,int _priceType,int _price,int _flag) {
			shopKind = _shopKind;
			kind = _kind;
			id = _id;
			num = _num;
			priceType = _priceType;
			price = _price;
			flag = _flag;
			ShopData shop = ShopLineupData.getShopData(shopKind);
			if( shop != null ) shopItemIdx = shop.getIndex(kind,id,num);
			else shopItemIdx = -1;
			if( shopItemIdx != -1 ) {
				ShopData.Item shopItem = shop.getItem(shopItemIdx);
				if( shopItem!=null ) {
					switch( priceType ) {
					case ShopConstants.MONEYTYPE_GM:
						priceChanged = price!=shopItem.gmprice;
						break;
					case ShopConstants.MONEYTYPE_RM:
						priceChanged = price!=shopItem.rmprice;
						break;
					}
				}
			}
		}
		
		/**
		 * Works on a clone so the catalog item is never modified. With RM and a price of 30, the
		 * result has rmprice 30, gmprice 0 and vipprice 0. Other money types keep the catalog
		 * prices, but flag is always overwritten.
		 */
		public ShopData.Item getShopItem() {
			ShopData shop = ShopLineupData.getShopData(shopKind);
			if( shop == null ) return null;
			ShopData.Item shopItem = shop.getItem(shopItemIdx);
			if( shopItem == null ) return null;
			shopItem = shopItem.clone();
			switch( priceType ) {
			case ShopConstants.MONEYTYPE_GM:
				shopItem.gmprice = price;
				shopItem.rmprice = 0;
				shopItem.vipprice = 0;
				break;
			case ShopConstants.MONEYTYPE_RM:
				shopItem.rmprice = price;
				shopItem.gmprice = 0;
				shopItem.vipprice = 0;
				break;
			}
			shopItem.flag = flag;
			return shopItem;
		}
		
		public void checkGameSetting() {
			ShopData shop = ShopLineupData.getShopData(shopKind);
			if( shop != null ) shopItemIdx = shop.getIndex(kind,id,num);
			else shopItemIdx = -1;
			if( !priceChanged ) {
				// Prices that were not overridden follow the catalog; 9999999 remains when the
				// catalog item cannot be found.
				price = 9999999;
				if( shopItemIdx != -1 ) {
					ShopData.Item shopItem = shop.getItem(shopItemIdx);
					if( shopItem!=null ) {
						switch( priceType ) {
						case ShopConstants.MONEYTYPE_GM:
							price = shopItem.gmprice;
							break;
						case ShopConstants.MONEYTYPE_RM:
							price = shopItem.rmprice;
							break;
						}
					}
				}
			}
		}
		
		/**
		 * Unchanged prices are not written but are rebuilt from the catalog on read. id goes out
		 * in 16 bits and is read back sign-extended, and num is present only when
		 * UserItems.hasNumber(kind) is true.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(kind);
			out.writeShort(id);
			if( UserItems.hasNumber(kind) )
				StreamTool.writePackedInt(num,out);
			byte val = 0;
			// For example, a changed price with RM (1) and flag 3 packs as 1 | 2 | 12 = 15. Only
			// flags 0–15 fit in the four bits.
			val |= priceChanged?1:0;			//  bit 0: price changed
			val |= (priceType&0x01)<<1;			//  bit 1: money type
			val |= (flag&0x0f)<<2;				//  bits 2-5: flag
			out.writeByte(val);
			if( priceChanged ) StreamTool.writePackedInt(price,out);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			kind = in.readByte();
			id = in.readShort();
			if( UserItems.hasNumber(kind) )
				num = StreamTool.readPackedInt(in);
			// readByte sign-extends, but each field is masked down to its own bits, so the top bit
			// does no harm.
			int val = in.readByte();
			priceChanged = (val & 0x01)==1;
			priceType = (val >> 1) & 0x01;
			flag = (val >> 2) & 0x0f;
			// The index must be resolved after num is read, because the catalog match needs all
			// three keys.
			ShopData shop = ShopLineupData.getShopData(shopKind);
			if( shop != null ) shopItemIdx = shop.getIndex(kind,id,num);
			else shopItemIdx = -1;
			if( priceChanged ) {
				price = StreamTool.readPackedInt(in);
			} else {
				price = 9999999;
				if( shopItemIdx != -1 ) {
					ShopData.Item shopItem = shop.getItem(shopItemIdx);
					if( shopItem!=null ) {
						switch( priceType ) {
						case ShopConstants.MONEYTYPE_GM:
							price = shopItem.gmprice;
							break;
						case ShopConstants.MONEYTYPE_RM:
							price = shopItem.rmprice;
							break;
						}
					}
				}
			}
		}
		
	}
	
}
