/*
 * Collects starting items and two money amounts. Items are added to a list, and finish copies that
 * list into the array that size, get and serialization use. Only the money and the array are
 * streamed, so an object filled by readExternal has an empty itemList. Calling finish afterwards
 * would overwrite the array with that empty list.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.io.StreamTool;

public class InitialItemsData implements Externalizable{
	public ArrayList<UserItems.Item> itemList = new ArrayList<UserItems.Item>();
	public UserItems.Item[] items;
	public int gamemoney, realmoney;
	public void addItem(UserItems.Item item) { itemList.add(item); }
	/**
	 * Before finish or a read, items is null, so size is 0 and get returns null for any index.
	 */
	public int size() { return items == null ? 0 : items.length; }
	public UserItems.Item get(int index) { return items == null ? null : items[index]; }
	public void setGameMoney(final int gamemoney) { this.gamemoney = gamemoney; }
	public int getGameMoney() { return this.gamemoney; }
	public void setRealMoney(final int realmoney) { this.realmoney = realmoney; }
	public int getRealMoney() { return this.realmoney; }
	public void finish() { items = itemList.toArray(new UserItems.Item[itemList.size()]); }
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.gamemoney	= StreamTool.readPackedInt(in);
		this.realmoney	= StreamTool.readPackedInt(in);
		this.items		= (UserItems.Item[])in.readObject();
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		StreamTool.writePackedInt(this.gamemoney, out);
		StreamTool.writePackedInt(this.realmoney, out);
		out.writeObject(this.items);
	}
}
