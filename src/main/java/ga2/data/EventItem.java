/*
 * Describes an event item with a name, description, argument, preview script and icon; its id is
 * its index in GameSetting's eventitem table. The nested RotenTicketData holds roten ticket
 * settings: an emotion, a register limit, a tax rate, and board and text options. When the limit
 * or tax is negative it falls back to FluidSetting defaults, and it computes how a sale price
 * splits into the seller's share and the tax.
 */
package ga2.data;

import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.util.ResourceManager;

public class EventItem implements Externalizable, Cloneable, AmpedItem{
	public boolean privately;
	public String name="", desc="";
	public Object arg;
	public String preview;
	public int efxicon; 	//アイコンに重ねるエフェクトのScrIDをかな
	
	public EventItem(){
	}

	/* (非 Javadoc)
	 * @see ga2.data.AmpedItem#getID()
	 */
	public int getID() {
		return StyleData._getID(this, GameSetting.getSetting().eventitem);
	}
	
	/* (非 Javadoc)
	 * @see ga2.data.AmpedItem#isPrivately()
	 */
	@Override
	public boolean isPrivately() {
		// The item counts as private when the flag is set or when the name contains either of the
		// two marker substrings; otherwise it is public.
		return !privately && name.indexOf("公開禁止") < 0 && name.indexOf("未公開") < 0
			? false : true;
	}
	
	@Override
	public String getName(){
		return name;
	}
	
	@Override
	public String getDesc(){
		return desc;
	}
	
	/* (非 Javadoc)
	 * @see ga2.data.AmpedItem#getIconEffect()
	 */
	@Override
	public int getIconEffect() {
		return efxicon;
	}
	
	private String _icon = null;
	/* (非 Javadoc)
	 * @see ga2.data.AmpedItem#getIcon()
	 */
	@Override
	public String getIcon() {
		// The path is cached on first use, and the vn variant is chosen only if that resource
		// exists.
		if(_icon == null){
			_icon = new StringBuilder("icon/event/").append(getID()).append(".agi").toString();
			if(GameSetting.getSetting().isLanguage("vn")){
				String __icon = new StringBuilder("icon/event/").append(getID()).append("_vn.agi").toString();
				if(ResourceManager.getResource(__icon) != null)
					_icon = __icon;
			}
		}
		return _icon;
	}
	
	public String getPreview(){
		return preview == null ? "/efx/shop/etc/etc.scm" : preview;
	}
	
	@Override
	public Object clone(){
		try{
			return (EventItem)super.clone();
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(privately);
		out.writeUTF(name);
		out.writeUTF(desc);
		out.writeObject(arg);
		out.writeObject(preview);
		out.writeByte(efxicon);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		privately = in.readBoolean();
		name = in.readUTF();
		desc = in.readUTF();
		arg = in.readObject();
		preview = (String)in.readObject();
		efxicon = in.readByte() & 0xff;
	}
	
	public static class RotenTicketData implements Externalizable, Cloneable{
		public int emotion;
		/**
		 * A negative value means the FluidSetting default is used; tax follows the same rule.
		 */
		public int maxregister = -1;
		public int tax = -1;
		public boolean board;
		public int textlength;
		public boolean indefinite;
		
		public int getTaxRate(){
			// The rate is clamped to 0..100; tax -1 takes the setting's value, and tax 150 becomes
			// 100.
			return KMath.clamp(tax < 0 ?
				(int)FluidSetting.getSetting().rotentax : tax, 0, 100);
		}
		
		public int getMaxRegister(){
			return maxregister < 0 ?
				(int)FluidSetting.getSetting().rotenmaxregister : maxregister;
		}
		
		public int getTaxPrice(int price){
			// Gives the seller's share after tax, truncated to int; with price 1000 and tax 5 this
			// is 950, so getSalesTax returns 50.
			return (int)((float)price * ((100 - getTaxRate())/100.0f));
		}
		
		public int getSalesTax(int price){
			return price - getTaxPrice(price);
		}
		
		public Object clone(){
			try{
				return (RotenTicketData)super.clone();
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeShort(emotion);
			// tax is a single byte read back signed, so the -1 default survives the round trip.
			out.writeShort(maxregister);
			out.writeByte(tax);
			out.writeByte(textlength);
			// Bit 0 stores board and bit 1 stores indefinite.
			int flags = (board ? 1 : 0) | (indefinite ? 2 : 0);
			out.writeByte(flags);
		}

		public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException{
			emotion = in.readShort();
			maxregister = in.readShort();
			tax = in.readByte();
			// textlength is unsigned 0..255, while emotion and maxregister are read as signed
			// shorts.
			textlength = in.readByte() & 0xff;
			int flags = in.readByte() & 0xff;
			board = (flags & 1) != 0;
			indefinite = (flags & 2) != 0;
		}
	}
	
}
