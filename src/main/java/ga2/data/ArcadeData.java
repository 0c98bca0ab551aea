/*
 * Externalizable set holding a name, a description and three int arrays of skin, event and stage
 * IDs, written as five objects in one fixed order.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ArcadeData implements Externalizable{
	public String name;			//  アーケードセットの名前
	public String desc;			//  アーケードセットの説明
	public int[] playerid;		//  プレイヤーのスキンID
	public int[] event;			//  イベントID
	public int[] stage;			//  ステージID
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeObject(name);
		oo.writeObject(desc);
		oo.writeObject(playerid);
		oo.writeObject(event);
		oo.writeObject(stage);
	}
	/**
	 * Must read in the same order as writeExternal, or a cast meets the wrong object and throws
	 * ClassCastException.
	 */
	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		name=(String)oi.readObject();
		desc=(String)oi.readObject();
		playerid=(int[])oi.readObject();
		event=(int[])oi.readObject();
		stage=(int[])oi.readObject();
	}
}
