/*
 * Describes an emote: its name, the action script set it plays, an extra script string and a type.
 * It serves these through AmpedItem, with an icon path derived from the emote's index in
 * GameSetting's emo table.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.data.ScriptModelData;
import raldelin.util.ResourceManager;

public class EmotionData implements Externalizable, Cloneable, AmpedItem{
	/**
	 * NORMAL and CONTINUED are the values of the type field.
	 */
	public static final byte
		NORMAL = 0;
	public static final byte
		CONTINUED = 1;

	public boolean privately;
	
	public String name;
	public String techset, scp;
	public int efxicon; 	//アイコンに重ねるエフェクトのScrIDをかな

	public byte type;
	
	public Object clone(){
		try{
			EmotionData d = (EmotionData)super.clone();
			return d;
		}catch(Exception e){
			return null;
		}
	}
	
	public int getID(){
		return StyleData._getID(this, GameSetting.getSetting().emo);
	}

	public ScriptModelData getScriptModelData(){
		// Loads "/action/<techset>.scm" through ResourceManager, and returns null when no techset
		// is set.
		return techset==null ? null : (ScriptModelData)ResourceManager.getContent("/action/"+techset+".scm");
	}

	@Override
	public boolean isPrivately(){
		return privately;
	}
	
	@Override
	public String getName(){
		return name;
	}
	
	@Override
	public String getDesc(){
		// The description is always empty.
		return "";
	}
	
	@Override
	public String getIcon(){
		// Unlike the item classes, the path is rebuilt on each call rather than cached.
		return new StringBuilder("icon/emo/").append(getID()).append(".agi").toString();
	}
	
	public int getIconEffect(){
		return efxicon;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(privately);
		// Strings go through writeObject, so nulls survive the round trip, unlike with writeUTF.
		out.writeObject(name);	
		out.writeObject(techset);
		out.writeObject(scp);
		out.writeByte(efxicon);
		out.writeByte(type);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		privately = in.readBoolean();
		name = (String)in.readObject();
		techset = (String)in.readObject();
		scp = (String)in.readObject();
		efxicon = in.readByte() & 0xff;
		// type is read back signed, while efxicon is masked to 0..255.
		type = in.readByte();
	}
}
