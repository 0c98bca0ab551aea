/*
 * Holds one set of charge and VIP figures and streams them field by field; writeExternal and
 * readExternal must keep the same field order and widths.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RMChargeInfo implements Externalizable{
	public int rmgain;
	public int rm;
	public int vipgain;
	public int vippoint;
	public int viplv;
	public int coinget;
	public int coinstock;
	public boolean restrictiongachaprice;
	
	public RMChargeInfo(){
		;
	}
	public RMChargeInfo(int rg,int r,int vg,int v,int vlv,int cg,int cs,boolean rgp){
		rmgain = rg;
		rm = r;
		vipgain = vg;
		vippoint = v;
		viplv = vlv;
		coinget = cg;
		coinstock = cs;
		restrictiongachaprice = rgp;
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(rmgain);
		out.writeInt(rm);
		out.writeInt(vipgain);
		out.writeInt(vippoint);
		// viplv travels as one byte and readByte sign-extends it, so it round-trips only within
		// -128..127; for example, 200 reads back as -56.
		out.writeByte(viplv);
		// Only 16 bits are sent, so coinget keeps its value only within -32768..32767.
		out.writeShort(coinget);
		out.writeInt(coinstock);
		out.writeBoolean(restrictiongachaprice);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		rmgain = in.readInt();
		rm = in.readInt();
		vipgain = in.readInt();
		vippoint = in.readInt();
		viplv = in.readByte();
		coinget = in.readShort();
		coinstock = in.readInt();
		restrictiongachaprice = in.readBoolean();
	}
	
	
}
