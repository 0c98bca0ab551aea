/*
 * Holds the configuration of global venders: each GlobalVender has items with stock limits and
 * prices, Conduct time conditions for closing and reopening, stock-level messages and a talk kept
 * compressed. Status, ItemProp and SoldInfo carry the runtime side, namely the open/close
 * lifecycle, stock against sold count, and single sale records. Every type is written with
 * Externalizable, and each readExternal must read its fields in exactly the order writeExternal
 * wrote them. The clone methods copy the vender array and each vender's item array element by
 * element.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;
import raldelin.scp.KClass;
import raldelin.util.RaldelinUtil;

public class GlobalShopData extends VenderMaster implements Externalizable,Cloneable
{
	public static abstract class Conduct implements Externalizable 
	{
		/**
		 * Returns true once the condition is met, given the last event time, the current time in
		 * milliseconds and a rate that scales the condition.
		 */
		public abstract boolean check(long lasttime,long curtime,float rate);
		/**
		 * Passes once a fixed time plus a rate-scaled random time (seconds) has elapsed.
		 */
		public static class TimeWait extends Conduct implements Cloneable
		{
			public int fixed;
			public int random;
			public TimeWait(){}
			public TimeWait(int fixed,int random)
			{
				this.fixed = fixed;
				this.random = random;
			}
			/**
			 * Returns this so it can be chained after construction, for example
			 * timewait(60).random(30).
			 */
			public Conduct.TimeWait random(int sec)
			{
				this.random = sec;
				return this;
			}
			public boolean check(long lasttime,long curtime,float rate)
			{
				// Seconds are turned into milliseconds, and the float product is truncated by the
				// cast; for example fixed 60, random 30, rate 0.5 gives 75000, and the check
				// passes only once strictly more than that has elapsed.
				long n = (long)((fixed +(random * rate))*1000);
				if(lasttime+n < curtime)return true;
				return false;
			}
			public Conduct.TimeWait clone()
			{
				try{
					return (Conduct.TimeWait)super.clone();
				}catch(Exception ex){
					return null;
				}
			}
			public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException
			{
				// Unsigned packed ints, read in the same order writeExternal writes them.
				fixed = StreamTool.readPackedInt(in);
				random = StreamTool.readPackedInt(in);
			}
			public void writeExternal(ObjectOutput out)throws IOException
			{
				StreamTool.writePackedInt(fixed,out);
				StreamTool.writePackedInt(random,out);
			}
		}
	}
	public static class StockMessage implements Externalizable,Cloneable
	{
		/**
		 * rate is the threshold compared with the stock ratio in getStockMessage, and message is
		 * the text returned for it.
		 */
		float rate;String message;
		public StockMessage(){}
		public StockMessage(float rate,String msg)
		{
			this.rate = rate;
			this.message = msg;
		}
		public StockMessage clone()
		{
			try{
				return (StockMessage)super.clone();
			}catch(Exception ex){
				return null;
			}
		}
		public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException
		{
			rate = in.readFloat();
			message = (String)in.readObject();
		}
		public void writeExternal(ObjectOutput out)throws IOException
		{
			out.writeFloat(rate);
			out.writeObject(message);
		}
	}
	public static class ItemProp implements Externalizable,Cloneable
	{
		public int openstock;
		public int soldnum;
		public ItemProp(){}
		public ItemProp(int openstock,int soldnum)
		{
			this.openstock = openstock;
			this.soldnum = soldnum;
		}
		public int currentStock()
		{
			// Clamped at zero, so overselling never gives negative stock; openstock 5 and soldnum
			// 7 gives 0.
			return Math.max(0,openstock - soldnum);
		}
		public ItemProp clone()
		{
			try{
				return (ItemProp)super.clone();
			}catch(Exception ex){
				return null;
			}
		}
		public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException
		{
			// Signed packed ints, so negative values survive the round trip here.
			openstock = StreamTool.readSignedPackedInt(in);
			soldnum = StreamTool.readSignedPackedInt(in);
		}
		public void writeExternal(ObjectOutput out)throws IOException
		{
			StreamTool.writeSignedPackedInt(openstock,out);
			StreamTool.writeSignedPackedInt(soldnum,out);
		}
	}
	public static class SoldInfo implements Externalizable,Cloneable
	{
		public int uidhash;
		public int venderid;
		public int openid;
		public int idx;
		public int num;
		public SoldInfo(){}
		public SoldInfo(int uidhash,int venderid,int openid,int idx,int num)
		{
			this.uidhash = uidhash;
			this.venderid = venderid;
			this.openid = openid;
			this.idx = idx;
			this.num = num;
		}
		public SoldInfo clone()
		{
			try{
				return (SoldInfo)super.clone();
			}catch(Exception ex){
				return null;
			}
		}
		public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException
		{
			uidhash = in.readInt();
			// venderid and idx are written as one byte and read back unsigned, so only 0..255
			// round-trip; larger values come back as their low 8 bits. num is limited to the short
			// range.
			venderid = in.readUnsignedByte();
			openid = StreamTool.readPackedInt(in);
			idx = in.readUnsignedByte();
			num = in.readShort();
		}
		public void writeExternal(ObjectOutput out)throws IOException
		{
			out.writeInt(uidhash);
			out.writeByte(venderid);
			StreamTool.writePackedInt(openid,out);
			out.writeByte(idx);
			out.writeShort(num);
		}
	}
	
	/**
	 * The codes are ordered so range checks work: isOpened holds for READY and CLOSED, isClosed
	 * only from CLOSED, and isOpen only between them. UNINIT and INVALID count as not opened.
	 */
	public static class Status implements Externalizable,Cloneable
	{
		public static final byte UNINIT  = (byte)  0;
		public static final byte INVALID = (byte)  1;
		public static final byte READY   = (byte) 10;
		public static final byte CLOSED  = (byte) 20;
		public int createid;
		public int openid;
		
		public int statusid = UNINIT;
		public long lasttime;
		
		public Status()
		{
		}
		
		public boolean isOpen()
		{
			if(isOpened())
			{
				if(isClosed() == false)
				{
					return true;
				}
			}
			return false;
		}
		
		public boolean isOpened()
		{
			if(statusid >= READY)return true;
			return false;
		}
		public void open(long time)
		{
			// Once opened, including after closing, a status cannot be reopened; lasttime records
			// the moment of the transition.
			if(isOpened())return;
			statusid = READY;
			lasttime = time;
		}
		
		public boolean isClosed()
		{
			if(statusid >= CLOSED)return true;
			return false;
		}
		public void close(long time)
		{
			// Closing works from any state, even UNINIT, and afterwards isOpened is also true.
			if(isClosed())return;
			statusid = CLOSED;
			lasttime = time;
		}
		
		public Status clone()
		{
			try{
				return (Status)super.clone();
			}catch(Exception ex){
				return null;
			}
		}
		
		public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException
		{
			createid = in.readInt();
			openid = StreamTool.readPackedInt(in);
			
			// Read as a signed byte, so the status codes must stay within -128..127.
			statusid = in.readByte();
			lasttime = StreamTool.readSignedPackedLong(in);
		}
		
		public void writeExternal(ObjectOutput out)throws IOException
		{
			out.writeInt(createid);
			StreamTool.writePackedInt(openid,out);
			
			out.writeByte(statusid);
			StreamTool.writeSignedPackedLong(lasttime,out);
		}

	}
	public static class GlobalVender extends VenderMaster.Vender implements Cloneable
	{
		public static class Item extends VenderMaster.Vender.Item
		{
			public int maxstock;
			public int defstock;
			public int maxprice;
			public int split;
			public int refill;
			public Item(){}
			public Item(ShopData.Item i)
			{
				super(i);
			}
			public int getSplit()
			{
				// A split of 0 or below is treated as 1; the serialized value is read back
				// unsigned in 0..255.
				return (split > 0)? split : 1;
			}
			public int getMaxPrice()
			{
				// The maximum price is never below the item's base price.
				return Math.max(this.maxprice,this.getPrice());
			}
			public int getMaxStock()
			{
				return Math.max(0,this.maxstock);
			}
			public int getDefaultStock()
			{
				// Clamps the default into 0..maxstock; defstock 50 with maxstock 30 gives 30, and
				// a negative maxstock gives 0.
				return Math.max(0,Math.min(defstock,maxstock));
			}
			public GlobalVender.Item clone()
			{
				try{
					return (GlobalVender.Item)super.clone();
				}catch(Exception ex){
					return null;
				}
			}
			public void writeExternal(ObjectOutput out)throws IOException
			{
				out.writeByte(this.kind);
				out.writeShort(this.id);
				// num is present in the stream only for kinds where UserItems.hasNumber is true,
				// and readExternal applies the same test to stay aligned.
				if(UserItems.hasNumber(kind))
				{
					out.writeShort(this.num);
				}
				StreamTool.writePackedInt(this.gmprice,out);
				StreamTool.writePackedInt(this.rmprice,out);
				out.writeByte(this.flag);
				out.writeByte(split);
				out.writeByte(refill);
				StreamTool.writePackedInt(this.maxstock,out);
				StreamTool.writePackedInt(this.defstock,out);
				StreamTool.writePackedInt(this.maxprice,out);
			}
			public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException
			{
				this.kind = in.readByte();
				this.id = in.readShort();
				if(UserItems.hasNumber(kind))
				{
					this.num = in.readShort();
				}
				this.gmprice = StreamTool.readPackedInt(in);
				this.rmprice = StreamTool.readPackedInt(in);
				this.flag = in.readByte();
				split = in.readByte() & 0x000000FF;
				refill = in.readByte();
				maxstock = StreamTool.readPackedInt(in);
				defstock = StreamTool.readPackedInt(in);
				maxprice = StreamTool.readPackedInt(in);
			}
		}
		
		public int loungeid;
		public int npcid;
		public int openemotion;
		public int closeemotion;
		
		public int createid;
		public KClass minitalk;
		public byte[] talkbytes;
		
		public Conduct closeconduct;
		public Conduct nextconduct;
		public int minimumtime;
		public int autoclosetime;
		public StockMessage[] stockmessage;
		private void checkValidate()
		{
			// Only the fixed part of a TimeWait is compared, so the random part does not count
			// toward minimumtime; other Conduct types are not checked.
			if(nextconduct instanceof Conduct.TimeWait)
			{
				Conduct.TimeWait nc = (Conduct.TimeWait)nextconduct;
				if(nc.fixed < minimumtime)
				{
					throw new IllegalStateException("nextconduct timewait shoud greater than minimumtime. timewait:"+nc.fixed+",minimumtime:"+minimumtime);
				}
			}
		}
		public void finish()
		{
			super.finish();
			// Validation runs after the superclass has finished, and throwing here rejects the
			// whole vender setup.
			checkValidate();
		}
		public boolean hasTalk()
		{
			if(minitalk != null || talkbytes != null)return true;
			return false;
		}
		public KClass getTalk()
		{
			// The compressed bytes win over minitalk and are decompressed again on every call.
			if(talkbytes != null)
			{
				return (KClass)RaldelinUtil.uncompress(talkbytes);
			}
			return minitalk;
		}
		public GlobalVender.Item cleanitem()
		{
			return new GlobalVender.Item();
		}
		public GlobalVender.Item item()
		{
			return new GlobalVender.Item(super.item());
		}
		public GlobalVender.Item getItem(int i)
		{
			return (GlobalVender.Item)super.getItem(i);
		}
		public GlobalVender.Item getItem(int kind,int id)
		{
			return (GlobalVender.Item)super.getItem(kind,id);
		}
		public GlobalVender.Item getItem(int kind,int id,int num)
		{
			return (GlobalVender.Item)super.getItem(kind,id,num);
		}
		// picks the message with the smallest rate that is still at or above the current stock rate
		public String getStockMessage(int stock,int maxstock)
		{
			// With maxstock 0 the ratio is Infinity or NaN, no threshold matches, and the empty
			// string is returned.
			float rate = (float)stock/maxstock;
			if(stockmessage != null)
			{
				int l;
				int minidx = stockmessage.length;
				// Starting at 10 means thresholds above 10 are never picked, and with <= equal
				// thresholds resolve to the later index. For example, thresholds 0.2, 0.5 and 1.0
				// with stock 3 of 10 give rate 0.3, so 0.5's message is returned.
				float minrate = 10.0f;
				StockMessage sm;
				for(l=0;l<stockmessage.length;l++)
				{
					sm = stockmessage[l];
					if(sm == null)continue;
					if(rate <= sm.rate && sm.rate <= minrate)
					{
						minidx = l;
						minrate = sm.rate;
					}
				}
				if(minidx < stockmessage.length)
				{
					return stockmessage[minidx].message;
				}
			}
			return "";
		}
		public GlobalVender clone()
		{
			try{
				GlobalVender v = (GlobalVender)super.clone();
				// The item array is rebuilt so the copy's items can change without touching this
				// vender's items; null slots stay null.
				v.item = new ShopData.Item[item.length];
				for(int l=0;l<item.length;l++)
				{
					if(item[l] == null)continue;
					v.item[l] = item[l].clone();
				}
				return v;
			}catch(Exception ex){
				return null;
			}
		}
		public void writeExternal(ObjectOutput out)throws IOException
		{
			// Superclass fields come first, then items, then this class's fields; readExternal
			// must follow the same sequence.
			super.writeExternal(out);
			GameSetting.writeArray(item,out);
			out.writeByte(loungeid);
			out.writeInt(npcid);
			out.writeShort(openemotion);
			out.writeShort(closeemotion);
			out.writeInt(createid);
			out.writeObject(closeconduct);
			out.writeObject(nextconduct);
			StreamTool.writePackedInt(minimumtime,out);
			StreamTool.writePackedInt(autoclosetime,out);
			out.writeObject(stockmessage);
			// the talk is always stored compressed
			if(minitalk != null)
			{
				out.writeObject(RaldelinUtil.compress(minitalk));
			}else if(talkbytes != null){
				out.writeObject(talkbytes);
			}else{
				out.writeObject(null);
			}
		}
		public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException
		{
			super.readExternal(in);
			// Passing the subclass makes the array elements GlobalVender.Item, which carry the
			// extra stock and price fields.
			item = (ShopData.Item[])GameSetting.readArray(GlobalVender.Item.class,in);
			// Written as one byte and read back unsigned, so loungeid round-trips only in 0..255.
			loungeid = in.readByte() & 0x000000FF;
			npcid = in.readInt();
			openemotion = in.readShort();
			closeemotion = in.readShort();
			createid = in.readInt();
			closeconduct = (Conduct)in.readObject();
			nextconduct = (Conduct)in.readObject();
			minimumtime = StreamTool.readPackedInt(in);
			autoclosetime = StreamTool.readPackedInt(in);
			stockmessage = (StockMessage[])in.readObject();
			// The talk is restored only as compressed bytes; minitalk is not set by reading.
			talkbytes = (byte[])in.readObject();
		}
	}
	
	public GlobalVender[] vender = {};
	
	public GlobalVender newVender()
	{
		return new GlobalVender();
	}
	
	public GlobalVender overrideVender(int vid)
	{
		// Returns the existing vender at that index instead of creating one.
		return getVender(vid);
	}
	
	public GlobalVender getVender(int vid)
	{
		// An index out of range gives null rather than an exception.
		return (vid >= 0 && vid < vender.length)?vender[vid] : null;
	}
	
	public GlobalShopData clone()
	{
		try{
			GlobalShopData d = (GlobalShopData)super.clone();
			// A null array is kept as null in the copy.
			if(vender == null)return d;
			d.vender = new GlobalVender[this.vender.length];
			for(int l=0;l<vender.length;l++)
			{
				if(vender[l] == null)continue;
				d.vender[l] = vender[l].clone();
			}
			return d;
		}catch(Exception ex){
			return null;
		}
	}
	
	public void writeExternal(ObjectOutput out)throws IOException
	{
		// Only the vender array is serialized by this class.
		out.writeObject(vender);
	}
	
	public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException
	{
		vender = (GlobalVender[])in.readObject();
	}
	
	public int getHash(Object o)
	{
		// Delegates to hashCode, so a null argument throws NullPointerException.
		return o.hashCode();
	}
	
	public Conduct.TimeWait timewait(int sec)
	{
		// Gives a wait of fixed seconds with no random part until random is chained.
		return new Conduct.TimeWait(sec,0);
	}
	
	public StockMessage message(float rate,String msg)
	{
		return new StockMessage(rate,msg);
	}
}
