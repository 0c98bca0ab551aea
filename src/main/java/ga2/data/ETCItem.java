/*
 * Describes a miscellaneous shop item, defined by a func code and an argument, and supplies its
 * name, description, icon path and preview script through AmpedItem. Its id is its position in
 * GameSetting's etc table, found with StyleData._getID. The icon path is built from that id on
 * first use and then cached. All fields are streamed in a fixed order.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.ResourceManager;

public class ETCItem implements Externalizable, Cloneable, AmpedItem{
	/**
	 * func is written as one byte and read back unsigned, so only codes 0..255 survive a round
	 * trip.
	 */
	public static final int
		FUNC_NAMECHANGE		=  1,
		FUNC_UPSKIN			=  3,
		FUNC_UPSKINSP		=  4,
		FUNC_GUILDMAKE		=  5,
		FUNC_GMCHARGE		=  6,
		FUNC_RMCHARGE		=  7,
		FUNC_SKINSTOCK		=  8,
		FUNC_BUYMEDAL		=  9,
		FUNC_VIPLVUP		= 10,
		FUNC_MYROOMLV		= 11,	// マイルーム拡張
		FUNC_UPSKINBBS		= 12,
		FUNC_BUYSKINBBS		= 13,
		FUNC_BUYROTEN		= 14,	// ローテンチケット
		FUNC_UPSKINEX		= 16,
		FUNC_SCORERANKUP	= 17,
		FUNC_STYLELVUP		= 18,
		FUNC_PRACTICENPC	= 19,
		FUNC_GUILDNAMECHANGE= 20,
		FUNC_EQUIPSLOT		= 21,
		
		FUNC_SELLSKIN		= 100
		;
	public boolean privately;
	public String name="", desc="";
	public int func;
	/**
	 * Written with writeObject, so it must be null or serializable.
	 */
	public Object arg;
	public String preview;
	public int efxicon; 	//アイコンに重ねるエフェクトのScrIDをかな
	
	public ETCItem(){
	}

	public int getID(){
		return StyleData._getID(this, GameSetting.getSetting().etc);
	}
	
	public boolean isPrivately(){
		return privately;
	}
	public String getName(){
		return name;
	}
	public String getDesc(){
		return desc;
	}
	
	public int getIconEffect(){
		return efxicon;
	}
	
	private String _icon = null;
	public String getIcon(){
		// The path is cached after the first call, so later changes to the id or language are not
		// picked up. The vn variant is used only if that resource exists; for example, id 5 gives
		// "icon/etc/5.agi" or "icon/etc/5_vn.agi".
		if(_icon == null){
			_icon = new StringBuilder("icon/etc/").append(getID()).append(".agi").toString();
			if(GameSetting.getSetting().isLanguage("vn")){
				String __icon = new StringBuilder("icon/etc/").append(getID()).append("_vn.agi").toString();
				if(ResourceManager.getResource(__icon) != null)
					_icon = __icon;
			}
		}
		return _icon;
	}
	
	public String getPreview(){
		// A fixed default preview script is used when none is set.
		return preview == null ? "/efx/shop/etc/etc.scm" : preview;
	}
	
	@Override
	public Object clone(){
		try{
			return (ETCItem)super.clone();
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(privately);
		// writeUTF throws on null, so name and desc default to "" and must not be set to null.
		out.writeUTF(name);
		out.writeUTF(desc);
		out.writeByte(func);
		out.writeObject(arg);
		out.writeObject(preview);
		// Read back unsigned, so efxicon holds 0..255.
		out.writeByte(efxicon);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		privately = in.readBoolean();
		name = in.readUTF();
		desc = in.readUTF();
		func = in.readByte() & 0xff;
		arg = in.readObject();
		preview = (String)in.readObject();
		efxicon = in.readByte() & 0xff;
	}
}
