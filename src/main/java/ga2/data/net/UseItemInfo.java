/*
 * Describes one item use sent for processing: the kind of use, the item kind and id, an optional
 * count and the time the item was picked, in a compact byte layout.
 */
package ga2.data.net;

import ga2.data.UserItems;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

/**
 * アイテムを使う時の送信用情報。
 */
public class UseItemInfo implements Externalizable, Cloneable {
	public static final int TYPE_USE = 0;		// 益品
	public static final int TYPE_BOOST = 1;	// 热情值
	public static final int TYPE_MONEY = 2;	// G
	public int type;
	public int kind;
	public int id;
	/** アイテムを操作した（選んだ）時間 */
	public long proctime;
	public int num;

	public UseItemInfo(){}
	public UseItemInfo(int t, int k, int i, int n){
		type =t; kind = k; id = i; num = n;
	}
	@Override
	public UseItemInfo clone(){
		try{
			return (UseItemInfo) super.clone();
		}catch(Exception ex){ return null;}
	}
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeByte(type);
		out.writeByte(kind);
		out.writeShort(id);
		// num is written only for kinds UserItems.hasNumber accepts, so the reader stays aligned
		// only if it sees the same kind. For other kinds readExternal leaves num untouched.
		if(UserItems.hasNumber(kind)) out.writeShort(num);
		StreamTool.writeSignedPackedLong(proctime, out);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		type = 0xff & in.readByte();
		kind = 0xff & in.readByte();
		// Unsigned reads, so id and num range over 0..65535 and type and kind over 0..255.
		id = 0xffff & in.readShort(); // 似乎不能用 0xff & in.readShort()
		if(UserItems.hasNumber(kind)) num = 0xffff & in.readShort();
		proctime = StreamTool.readSignedPackedLong(in);
	}
}
