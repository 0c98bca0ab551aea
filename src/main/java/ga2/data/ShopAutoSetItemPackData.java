/*
 * Extends a shop item pack with a selection count, a bonus selection count and a bonus item array.
 * Equality, cloning, the privacy check and serialization all cover both the inherited item list
 * and the bonus items.
 */
package ga2.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.RaldelinUtil;

public class ShopAutoSetItemPackData extends ShopItemPackData {

	/**
	 * A shared empty default lets isPrivately and clone loop over bonusitem without a null check.
	 */
	private static final ShopData.Item[] EMPTY_ITEMS=new ShopData.Item[0];
	public int selectnum=1;
	public int selectbonusnum=0;
	public ShopData.Item[] bonusitem=EMPTY_ITEMS;

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof ShopAutoSetItemPackData)) return false;
		ShopAutoSetItemPackData sd=(ShopAutoSetItemPackData)o;
		if(sd.privately!=privately) return false;
		// Compares arrays element-wise through RaldelinUtil.equals. The fields of the superclass
		// also take part.
		if(sd.efxicon!=efxicon) return false;
		if(sd.selectnum!=selectnum) return false;
		if(sd.selectbonusnum!=selectbonusnum) return false;
		if(!sd.name.equals(name)) return false;
		if(!sd.desc.equals(desc)) return false;
		if(!RaldelinUtil.equals(sd.itemlist,itemlist)) return false;
		if(!RaldelinUtil.equals(sd.bonusitem,bonusitem)) return false;
		return true;
	}
	@Override
	public ShopAutoSetItemPackData clone(){
		try{
			// Each item is cloned on its own, so changing the copy's items leaves the original's
			// alone; any failure, such as a null element, makes the method return null.
			ShopAutoSetItemPackData data=(ShopAutoSetItemPackData)super.clone();
			if(itemlist!=null){
				data.itemlist=new ShopData.Item[itemlist.length];
				for(int i=0;i<itemlist.length;++i){
					data.itemlist[i]=itemlist[i].clone();
				}
			}
			if(bonusitem!=null){
				data.bonusitem=new ShopData.Item[bonusitem.length];
				for(int i=0;i<bonusitem.length;++i){
					data.bonusitem[i]=bonusitem[i].clone();
				}
			}
			return data;
		}catch(Exception e){
			return null;
		}
	}
	@Override
	public boolean isPrivately() {
		boolean ret=privately;

		for(int l=0;!ret && l<itemlist.length;++l) ret=itemlist[l].isPrivately();
		for(int l=0;!ret && l<bonusitem.length;++l) ret=bonusitem[l].isPrivately();
		return ret;
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(privately);
		out.writeUTF(name);
		out.writeUTF(desc);
		out.writeObject(itemlist);
		out.writeByte(efxicon);
		out.writeInt(selectnum);
		out.writeInt(selectbonusnum);
		out.writeObject(bonusitem);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		privately=in.readBoolean();
		name=in.readUTF();
		desc=in.readUTF();
		itemlist=(ShopData.Item[])in.readObject();
		efxicon=in.readByte()&0xff;
		selectnum=in.readInt();
		selectbonusnum=in.readInt();
		bonusitem=(ShopData.Item[])in.readObject();
	}

}
