/*
 * Carries one side of an item trade: up to MAX_ITEMS offered items, two int values and a finish
 * flag, written in a fixed slot layout.
 */
package ga2.data.net;

import ga2.data.UserItems;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TradeContext implements Externalizable {

	public static int MAX_ITEMS =10;
	
	/** ●出品アイテム */
	public final UserItems.Item[] item = new UserItems.Item[MAX_ITEMS];
	public int gm;
	public int rm;
	/** 取引終了フラグ */
	public boolean finish;

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// A presence flag comes before each slot so empty slots survive the round trip; the slot
		// count is not sent, so both sides must use the same MAX_ITEMS.
		for (int l =0; l < MAX_ITEMS; l++)
		{
			if (item[l] != null)
			{
				out.writeBoolean(true);
				out.writeObject(item[l]);
			}
			else out.writeBoolean(false);
		}
		out.writeInt(gm);
		out.writeInt(rm);
		out.writeBoolean(finish);
	}

	public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException
	{
		// Fills the final array in place and clears the slots marked absent.
		for (int l = 0; l < MAX_ITEMS; l++)
		{
			if(in.readBoolean())
			{
				item[l] = (UserItems.Item)in.readObject();
			}
			else item[l] = null;
		}
		gm = in.readInt();
		rm = in.readInt();
		finish = in.readBoolean();
	}
}
