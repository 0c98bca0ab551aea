/*
 * Describes a weapon item: display text, a model path, stock and reload numbers, a group value,
 * and techniques from TechOwner plus preview techniques, all written out by hand. The model data,
 * icon path, icon texture and attribute-prefixed description are each built on first request and
 * cached in fields. openCash drops the model cache and flushes the previews; the static openMem
 * does this for every weapon in the game setting while holding KWTManager.PAINT_LOCK. The id comes
 * from StyleData._getID applied to the setting's weapon array.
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
import raldelin.gfx.GLRegistry;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.KWTManager;
import raldelin.util.ResourceManager;

public class WeaponData extends TechOwner implements Externalizable,Cloneable,AmpedItem{
	
	public static final int MAX_GAUGE = 128;
	
	public boolean privately;
	public String name="";
	public String desc="";
	public String path;
	
	public float scale;
	
	public int weapongroup;
	
	public int wppoint=12;
	public int initialstock=3;
	public int maxstock=5;
	public int reloadtime=10;
	
	/**
	 * Filled by getScriptModelData and cleared by openCash; it is not part of the external form.
	 */
	transient ScriptModelData smd;
	
	public TechData[] previewTec = EMPTY_TECHS;
	
	Texture icon;
	
	public int getID(){
		return StyleData._getID(this,GameSetting.getSetting().weapon);
	}
	
	public ScriptModelData getScriptModelData(){
		if(smd==null){
			// When the lookup fails, an empty ScriptModelData is returned without caching, so
			// every call looks up and logs again.
			Resource r = ResourceManager.getResource("item").getResource(path);
			if(r==null){
				System.err.println("no weapon scm : "+path);
				return new ScriptModelData();
			}
			Object o = r.getContent();
			// Content that is already a ScriptModelData is used as is; other content is wrapped
			// with defaultview "/item/"+path and with bounds taken from a model, skin or motion,
			// and any other type leaves the bounds unset.
			if(o instanceof ScriptModelData){
				smd = (ScriptModelData)o;
			}else{
				smd = new ScriptModelData();
				smd.defaultview = new StringBuilder("/item/").append(path).toString();
				if(o instanceof ModelData){
					((ModelData)o).getBounds(smd.bounds);
				}else
				if(o instanceof SkinData){
					((SkinData)o).getBounds(smd.bounds);
				}else
				if(o instanceof MotionData){
					((MotionData)o).getBounds(smd.bounds);
				}
			}
		}
		return smd;
	}
	
	public KGLScriptModel getKGL(){
		KGLScriptModel kgl = 
			new KGLScriptModel();
		// Each call creates a new model that shares the one cached data object.
		kgl.setData(getScriptModelData());
		
		return kgl;
	}
	
	public boolean isPrivately(){
		// A marker string in name or desc makes the weapon private even when the flag is false.
		if(privately||name.indexOf("公開禁止")>=0||desc.indexOf("公開禁止")>=0)
		return true;
		return false;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		// Built once from tec: a localized prefix, then the localized name of each attr in 0..6 or
		// 22, joined by a localized separator. An attr equal to the last accepted one is skipped,
		// so attrs 1,9,1 give only attr1, because 9 is outside the range and does not reset the
		// last accepted value.
		if(attrdesc==null && tec!=null && tec.length>0){
			GameSetting set = GameSetting.getSetting();
			String d = set.getLocalText("$useritem.attribute");
			int lattr = -1,c=0;
			for(int l=0;l<tec.length;l++){
				int a = tec[l].attr;
				if((lattr!=a)&&((a>=0&&a<=6)||a==22)){
					if(c>0) d=d+set.getLocalText("$useritem.attribute.separater");
					d=d+set.getLocalText(new StringBuilder("$useritem.attribute.attr").append(a).toString());
					lattr = a;
					c++;
				}
			}
			
			// With no accepted attr the plain desc is cached; nothing here resets attrdesc, so
			// later edits to desc or tec are not shown. With an empty tec, desc is returned each
			// time.
			attrdesc = c>0?new StringBuilder(d).append("\n").append(desc).toString():desc;
		}
		return attrdesc!=null?attrdesc:desc;
	}
	
	public int efxicon;
	
	public int getIconEffect(){
		return efxicon;
	}
	
	private String _icon = null,attrdesc;

	public String getIcon() {
		if(_icon==null){
			// Id 7 gives "/icon/weapon/7.agi"; when changemodel is set and "/icon/weapon/7_kr.agi"
			// exists, that path is used instead, and the choice is cached.
			_icon = new StringBuilder("/icon/weapon/").append(getID()).append(".agi").toString();
			if(ScriptModelData.changemodel){
				String __icon = new StringBuilder("/icon/weapon/").append(getID()).append("_kr.agi").toString();
				if(ResourceManager.getResource(__icon)!=null){
					_icon=__icon;
				}
			}
		}
		return _icon;
	}
	
	public Texture getIconTexture(){
		// The texture is loaded once and registered when its id is still 0; each call returns a
		// new GCTexture around it.
		if(icon==null)icon = Texture.fromResource(ResourceManager.getResource(getIcon()));
		if(icon!=null){
			if(icon.getID()==0)GLRegistry.register(icon);
			return new GCTexture(icon);
		}
		
		return null;
	}
	
	public void openCash(){
		smd = null;
		for(int l=0;l<previewTec.length;l++){
			if(previewTec[l]!=null)previewTec[l].flush();
		}
	}
	
	public static void openMem(){
		try{
			synchronized(KWTManager.PAINT_LOCK){
				WeaponData[] w = GameSetting.getSetting().weapon;
				// An exception is printed and ends the loop, leaving the remaining weapons' caches
				// as they were.
				for(int l=0;l<w.length;l++){
					WeaponData b = w[l];
					if(b!=null)b.openCash();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void preload(){
		super.preload();
		ResourceManager.preloadContent(path);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(privately);
		out.writeUTF(name);
		out.writeUTF(desc);
		// Written with writeObject, so a null path is allowed, unlike name and desc.
		out.writeObject(path);
		
		out.writeFloat(scale);
		// These counts are stored as one byte each and reloadtime as a short, and they are read
		// back unsigned, e.g. reloadtime 70000 returns as 4464.
		out.writeByte(wppoint);
		out.writeByte(initialstock);
		out.writeByte(maxstock);
		out.writeShort(reloadtime);
		
		out.writeInt(weapongroup);
		out.writeObject(tec);
		
		// The count fits in one byte; on reading, a count of 0 leaves previewTec as it was.
		out.writeByte(previewTec.length);
		for(int l=0;l<previewTec.length;l++){
			out.writeObject(previewTec[l]);
		}
		out.writeByte(efxicon);
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		privately = in.readBoolean();
		name = in.readUTF();
		desc = in.readUTF();
		path = (String)in.readObject();
		scale = in.readFloat();
		wppoint = in.readByte()&0xff;
		initialstock = in.readByte()&0xff;
		maxstock = in.readByte()&0xff;
		reloadtime = in.readShort()&0xffff;
		
		weapongroup = in.readInt();
		tec = (TechData[])in.readObject();
		int num = in.readByte()&0xff;
		if(num>0){
			previewTec = new TechData[num];
			for(int l=0;l<num;l++){
				previewTec[l] =(TechData)in.readObject();
			}
		}
		efxicon= in.readByte()&0xff;
	}
	
	static final TechData[] EMPTY_TECHS=new TechData[0];
	
	/**
	 * Each group is a single bit, so groups can be combined with OR and tested with AND.
	 */
	public static final int
		GROUP_BLUNT = 1<<0,
		GROUP_BAT = 1<<1,
		GROUP_KNIFE = 1<<2,
		GROUP_SWORD = 1<<3,
		GROUP_KATANA = 1<<4,
		GROUP_AXE = 1<<5,
		GROUP_BALL = 1<<6,
		GROUP_GUN = 1<<7,
		GROUP_WRIFLE = 1<<8,
		GROUP_MACHINEGUN = 1<<9,
		GROUP_BAZUKA = 1<<10,
		GROUP_BOW = 1<<11,
		GROUP_CYBER = 1<<20
		;
}
