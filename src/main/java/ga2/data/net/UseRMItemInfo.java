/*
 * Records one purchase result for transfer: type, item kind and id, count, price and an optional
 * result string.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 购买的结果
 */
public class UseRMItemInfo implements Externalizable{
	public static final int TYPE_BUY = 0;
	public static final int TYPE_PRESENT = 1;
	public static final int TYPE_GACHA = 3;
	public static final int TYPE_SET = 6;
	
	public int type;
	public int kind;
	public int id;
	/** 价格 */
	public int price;
	public int num;
	/** WPG의 결과 문자열 */
	public String wpgcode;
	
	public UseRMItemInfo(){}
	/** 構造 */
	public UseRMItemInfo(int t, int k, int i, int n, int p){
		type = t; kind = k; id = i;num = n;price = p;
	}
	/** 構造 WPG、ありのばあい*/
	public UseRMItemInfo(int t, int k, int i, int n, int p,String w){
		type = t; kind = k; id = i;num = n;price = p;wpgcode=w;
	}
	/**
	 * type goes as one byte and kind as a short, and both are read back unsigned, so they range
	 * over 0..255 and 0..65535. id, num and price travel as full ints. wpgcode is written as an
	 * object, so a null string, which the five-argument constructor leaves, reads back as null.
	 */
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeByte(this.type);
		out.writeShort(this.kind);
		out.writeInt(this.id);
		out.writeInt(this.num);
		out.writeInt(this.price);
		out.writeObject(this.wpgcode);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		this.type = 0xff & in.readByte();
		this.kind = 0xffff & in.readShort();
		this.id = in.readInt();
		this.num = in.readInt();
		this.price = in.readInt();
		this.wpgcode = (String)in.readObject();
	}
}
