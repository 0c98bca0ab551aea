/*
 * Describes a lounge: its stage mode, name, stage names, music id, player cap, description and
 * navigation entries. Numbers are stored in narrow unsigned form, while strings and arrays are
 * stored as serialized objects. For that reason the write order and the read order must stay
 * identical.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LoungeData implements Externalizable
{
	public int stagemode = 3;
	public String name;
	public String stage[]; // ステージ名
	public String bgmid; // BGMID
	public int maxplayers = 300; //このラウンジの最大プレイヤー数
	public String desc; // ラウンジ情報
	public Navigation navigation[];
	
	public static class Navigation implements Externalizable
	{
		public int flagid;
		public int flagkey;
		public int npcid;
		public String method;

		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// flagid and flagkey keep only their low 8 bits and npcid its low 16 bits, and reading
			// masks them back into 0..255 and 0..65535. For example, an npcid of 70000 reads back
			// as 4464.
			out.writeByte(flagid);
			out.writeByte(flagkey);
			out.writeShort(npcid);
			out.writeObject(method);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			flagid = in.readByte() & 255;
			flagkey = in.readByte() & 255;
			npcid = in.readShort() & 0xFFFF;
			method = (String)in.readObject();
		}
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// stagemode is stored in 8 bits and maxplayers in 16 bits. Values outside 0..255 and
		// 0..65535 do not survive a round trip, while the defaults 3 and 300 do.
		out.writeByte(stagemode);
		out.writeObject(name);
		out.writeObject(stage);
		out.writeObject(bgmid);
		out.writeShort(maxplayers);
		out.writeObject(desc);
		out.writeObject(navigation);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		stagemode = in.readByte() & 255;
		name = (String)in.readObject();
		stage = (String[])in.readObject();
		bgmid = (String)in.readObject();
		maxplayers = in.readShort() & 0xFFFF;
		desc = (String)in.readObject();
		navigation = (Navigation[])in.readObject();
	}
}
