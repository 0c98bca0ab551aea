/*
 * Describes one vehicle item: its stats, boolean flags, skills, script names, attach offset and
 * model path. The model data is loaded on first use from the "item" resource and cached in a
 * transient field, so it is rebuilt after deserialization. writeExternal and readExternal pack
 * these fields, inherited ones included, into bytes, shorts and objects, and the two must keep the
 * same order.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.data.ModelData;
import raldelin.data.MotionData;
import raldelin.data.ScriptModelData;
import raldelin.data.SkinData;
import raldelin.geom.Vector3D;
import raldelin.gfx.Animation;
import raldelin.gfx.KGLScriptModel;
import raldelin.util.ResourceManager;

public class VehicleData extends TechOwner implements Externalizable{
	public String name;
	public String path;
	public float scale = 1;

	public int basetype = -1;
	public boolean guard = false;
	public boolean nonLandQuake = false;
	public int HP;
	public int life = 3;
	public int countdown;

	public SkillData skill[] = AccessoryData.EMPTY_SKILLS;
	public boolean nonAbilityKeep;
	public int parts = -1;
	public int vanishparts;
	public String stockscp;
	public String bringscp;

	public float moveAnimeRatio = 1;

	public StyleData.Build build;
	public int equipableattr;
	public String rejecthitscp;
	public int rejecthitefx = -1;
	public String pickscp;

	public Vector3D offset = new Vector3D();
	public boolean unbreakable;
	public boolean dashpickenable;

	public int getID(){ return StyleData._getID(this, GameSetting.getSetting().vehicle); }

	public void offset(float x, float y, float z){
		offset.set(x,y,z);
	}

	transient ScriptModelData smd;
	/**
	 * Uses the resource content directly when it is already a ScriptModelData; otherwise wraps it
	 * in a new one whose default view is /item/ plus path, copying bounds from model, motion or
	 * skin data and leaving the default bounds for any other content.
	 */
	public ScriptModelData getScriptModelData(){
		if(smd==null){
			Object o = ResourceManager.getResource("item").getResource(path).getContent();
			if(o instanceof ScriptModelData){
				smd = (ScriptModelData)o;
			}else{
				smd = new ScriptModelData();
				smd.defaultview = "/item/"+path;
				if(o instanceof ModelData){
					((ModelData)o).getBounds(smd.bounds);
				}else if(o instanceof MotionData){
					((MotionData)o).getBounds(smd.bounds);
				}else if(o instanceof SkinData){
					((SkinData)o).getBounds(smd.bounds);
				}
			}
		}
		return smd;
	}

	public KGLScriptModel getKGL(){
		// Each call builds a new model, but all of them share the one cached script data.
		KGLScriptModel kgl = new KGLScriptModel();
		kgl.setData( getScriptModelData() );
		return kgl;
	}

	public void preload(){
		super.preload();
		ResourceManager.preloadContent(path);
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeUTF(name);
		out.writeUTF(path);
		out.writeObject(basemotion);
		out.writeObject(anime);
		out.writeObject(fightingpose);
		out.writeObject(face);

		out.writeFloat(scale);

		out.writeByte(basetype);
		// Five booleans packed into one byte, e.g. guard plus unbreakable gives 1|8 = 9.
		out.writeByte((guard?1:0) | (nonLandQuake?2:0) | (nonAbilityKeep?4:0) | (unbreakable?8:0) | (dashpickenable?16:0));
		out.writeShort(HP);
		out.writeByte(life);
		out.writeShort(countdown);
		out.writeByte(skill.length);
		for(int l=0; l<skill.length; l++){
			out.writeObject(skill[l]);
		}
		out.writeByte(parts);
		out.writeByte(vanishparts);
		out.writeObject(stockscp);
		out.writeObject(bringscp);
		out.writeObject(tec);

		out.writeFloat(moveAnimeRatio);
		out.writeObject(hand);

		out.writeShort(equipableattr);
		out.writeObject(rejecthitscp);
		out.writeShort(rejecthitefx);
		out.writeObject(pickscp);

		// Each axis goes as thousandths in a short, about ±32.767: 1.2345 becomes 1234 (the cast
		// truncates toward zero) and reads back as 1.234.
		out.writeShort((int)(offset.x*1000));
		out.writeShort((int)(offset.y*1000));
		out.writeShort((int)(offset.z*1000));
	}
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
		name = in.readUTF();
		path = in.readUTF();
		basemotion = (String)in.readObject();
		anime = (Animation[])in.readObject();
		fightingpose = (FightingPose)in.readObject();
		face = (int[])in.readObject();

		scale = in.readFloat();

		// Read signed, range -128 to 127, so the default -1 survives; parts below is read the same
		// way.
		basetype = in.readByte();
		int b = in.readByte();
		guard = (b&1)!=0;
		nonLandQuake = (b&2)!=0;
		nonAbilityKeep = (b&4)!=0;
		unbreakable = (b&8)!=0;
		dashpickenable = (b&16)!=0;
		// Masked to unsigned, so HP and countdown range 0 to 65535 and life 0 to 255; only the low
		// bits are written.
		HP = in.readShort()&0xFFFF;
		life = in.readByte()&0xFF;
		countdown = in.readShort()&0xFFFF;
		int num = in.readByte()&0xFF;
		// With a count of 0 the skill array is left as it was, the empty default on a fresh
		// object.
		if(num>0){
			skill = new SkillData[num];
			for(int l=0; l<num; l++){
				skill[l] = (SkillData)in.readObject();
			}
		}
		parts = in.readByte();
		vanishparts = in.readByte()&0xFF;
		stockscp = (String)in.readObject();
		bringscp = (String)in.readObject();
		tec = (TechData[])in.readObject();

		moveAnimeRatio = in.readFloat();
		hand = (int[])in.readObject();

		equipableattr = in.readShort()&0xFFFF;
		rejecthitscp = (String)in.readObject();
		rejecthitefx = in.readShort(); //signed, so the default -1 survives
		pickscp = (String)in.readObject();

		offset.x = 0.001f*in.readShort();
		offset.y = 0.001f*in.readShort();
		offset.z = 0.001f*in.readShort();
	}
}
