/*
 * Summary of a guild (id, score, name, comment, member uids, icon and grade) built by
 * GuildData.toGuildInfo with the master's uid first, and serialized in a compact Externalizable
 * form.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class GuildInfo implements Externalizable
{
	public int id;
	public long score;
	public String name="";
	public String comment="";
	public int[] members;
	public int iconid;
	public int grade;

	public void writeExternal(ObjectOutput out) throws IOException
	{
		StreamTool.writePackedInt(id,out);
		StreamTool.writeSignedPackedLong(score,out);
		out.writeUTF(name);
		out.writeUTF(comment);
		out.writeObject(members);
		out.writeInt(iconid);
		out.writeByte(grade);
	}

	/**
	 * grade is masked to 0 to 255 when read, while members may come back null if null was written.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		id = StreamTool.readPackedInt(in);
		score = StreamTool.readSignedPackedLong(in);
		name = in.readUTF();
		comment = in.readUTF();
		members = (int[])in.readObject();
		iconid = in.readInt();
		grade = in.readByte()&0xff;
	}
}
