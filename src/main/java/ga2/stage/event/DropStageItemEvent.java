/*
 * Describes an item dropped in a stage: its kind (type), its variant (subid), its position and its
 * velocity. getAttackParam turns the event into a StageItem with a model path, a subid shifted
 * into a per-kind range and fixed lifetime settings. preloadStageItem loads the matching models
 * ahead of time. The body is sent as a type byte, a position, a velocity and a subid short, and
 * decodeBody reads them back in that same order.
 */
package ga2.stage.event;

import ga2.client.GetAmped2;
import ga2.data.VehicleData;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.StageItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Vector3D;

public class DropStageItemEvent extends AmpedEvent {

	/**
	 * Variants for gem subid 0; one entry is picked at random to build the model path, and
	 * preloadStageItem loads all five.
	 */
	static String[] ritem01 = new String[] {
			"01_blu","01_gre","01_pur","01_red","01_yel"
	};
	
	static String[] ritem02 = new String[] {
			"02_blu","02_gre","02_pur","02_red","02_yel"
	};

	static String[] ritem03 = new String[] {
			"03_blu","03_gre","03_pur","03_red","03_yel"
	};

	public static final int TYPE_GEM = 0;
	public static final int TYPE_COIN = 1;
	public static final int TYPE_WEAPON = 2;
	public static final int TYPE_VEHICLE = 3;
	public static final int TYPE_KEY = 4;
	public static final int TYPE_MATERIAL = 5;
	public static final int TYPE_EVENTITEM = 6;
	
	
	public static final int TYPE_ADDTIME = 30;
	public static final int TYPE_HP = 31;
	public static final int TYPE_MP = 32;
	public static final int TYPE_STR = 33;
	public static final int TYPE_TEC = 34;
	public static final int TYPE_SPD = 35;
	public static final int TYPE_JMP = 36;
	public static final int TYPE_DEF = 37;
	public static final int TYPE_CHANGETEC = 38;
	public static final int TYPE_CHANGETEC_HAM = 39;
	
	public static final int TYPE_RANDOMWEAPON = 1;
	public static final int TYPE_SMALLGEM0 = 2;
	public static final int TYPE_SMALLGEM1 = 3;
	public static final int TYPE_SMALLGEM2 = 4;
	public static final int TYPE_SMALLGEM3 = 5;
	public static final int TYPE_MIDGEM0 = 6;
	public static final int TYPE_MIDGEM1 = 7;
	public static final int TYPE_MIDGEM2 = 8;
	public static final int TYPE_BIGGEM0 = 9;
	public static final int TYPE_BIGGEM1 = 10;
	
	public int type;
	public int subid;

	
	public float x;
	public float y;
	public float z;
	public float vx;
	public float vy;
	public float vz;	
	
	/**
	 * Places the drop at the top of the model's envbox (y plus s). Type, subid and velocity keep
	 * their defaults of 0, so the caller fills them in.
	 */
	public static DropStageItemEvent create(AmpedModel m) {
		DropStageItemEvent e = new DropStageItemEvent();
		e.id = 72;
		e.srcid = m.getID();
		e.x = m.envbox.x;
		e.y = m.envbox.y + m.envbox.s;
		e.z = m.envbox.z;
		return e; 
	}
	
	/**
	 * Returns null when the weapon or vehicle id is not found, and also for any vehicle while LAN
	 * play is active. Types that have no case here, such as material or event item, still yield a
	 * StageItem, but with no model path set.
	 */
	public AttackParam getAttackParam() {
		StageItem si = new StageItem();
		si.type = type;
		si.subid = subid;
		switch(type) {
		case TYPE_GEM:
			// Only gem subids 0 to 2 choose a model; any other gem subid leaves scm unset.
			switch(subid) {
			case 0:
				si.scm =
					"/efx/stageitem/"+
					"recovery_item/ritem"+
					_random(ritem01)+".scm";
				break;
			case 1:
				si.scm =
					"/efx/stageitem/"+
					"recovery_item/ritem"+
					_random(ritem02)+".scm";
				break;
			case 2:
				si.scm =
					"/efx/stageitem/"+
					"recovery_item/ritem"+
					_random(ritem03)+".scm";
				break;
			}
			break;
		case TYPE_WEAPON:
			WeaponData wp = GameSetting.getSetting().getWeapon(subid);
			if (wp==null) {
				System.out.println(
						"getAttackParam error weapon "+
						"typeid = "+subid);
				return null;
			}
			si.scm = wp.path;
			break;
		case TYPE_VEHICLE:
			VehicleData vd = GameSetting.getSetting().getVehicle(subid);
			if (vd==null) {
				System.out.println(
						"getAttackParam error vehicle "+
						"typeid = "+subid);
				return null;
			}
			si.scm = vd.path;
			break;
		case TYPE_KEY:
			si.scm = "/efx/stageitem/transceiver.scm";
			// Shifts the subid into a range for each kind: coin +10, key +20, add-time +30, then
			// status boosts +40 to +80. HP and MP keep the raw subid.
			si.subid += 20;
			break;
		case TYPE_COIN:
			si.scm = "/efx/stageitem/gem_medal.scm";
			si.subid += 10;
			break;	
			
		case TYPE_ADDTIME:
			si.scm = "/efx/stageitem/addtime.scm";
			si.subid += 30;
			break;		
		case TYPE_HP:
			si.scm = "/efx/stageitem/status_up/heal_hp.scm";
			break;
		case TYPE_MP:
			si.scm = "/efx/stageitem/status_up/heal_mp.scm";
			break;
		case TYPE_STR:
			si.scm = "/efx/stageitem/status_up/status_up_str.scm";
			si.subid += 40;
			break;
		case TYPE_TEC:
			si.scm = "/efx/stageitem/status_up/status_up_tec.scm";
			si.subid += 50;
			break;
		case TYPE_SPD:
			si.scm = "/efx/stageitem/status_up/status_up_spd.scm";
			si.subid += 60;
			break;
		case TYPE_JMP:
			si.scm = "/efx/stageitem/status_up/status_up_jmp.scm";
			si.subid += 70;
			break;
		case TYPE_DEF:
			si.scm = "/efx/stageitem/status_up/status_up_def.scm";
			si.subid += 80;
			break;
		case TYPE_CHANGETEC:
			si.scm = "/efx/stageitem/status_up/greed_medal.scm";
			// Clears bit 15 before adding the offset. For example, 0x8001 becomes 1 and then 91.
			// Bit 15 is read separately by isDropLastAttackerSrc.
			si.subid &= 0x7fff;
			si.subid += 90;
			break;
		case TYPE_CHANGETEC_HAM:
			si.scm = "/accs/hamster/hamu_hi_stageitem.scm";
			si.subid &= 0x7fff;
			si.subid += 92;
			break;	
		}
		// This check runs after the vehicle lookup, so an unknown vehicle id still prints its
		// error first.
		if(GameSetting.getSetting().lanplayenabled && type == TYPE_VEHICLE) {
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped != null && amped.isLanPlay()) {
				return null;
			}
		}
		
		si.x = x;
		si.y = y;
		si.z = z;
		si.vx = vx;
		si.vy = vy;
		si.vz = vz;
		// Every StageItem built here gets the same lifetime of 5000, size 0.3 and no autokill.
		// Only the kind, path, position and velocity differ.
		si.time = 5000;
		si.size = 0.3f;
		si.autokill = false;
		return si;
	}
	
	public boolean isDropLastAttackerSrc() {
		// True only for the two change-tec types when bit 15 of subid is set. The short is read
		// signed, so 0x8001 arrives as -32767, but sign extension keeps bit 15 and the test still
		// passes.
		if(type != TYPE_CHANGETEC && type != TYPE_CHANGETEC_HAM || (subid & 0x8000) == 0) return false;
		return true;
	}
	
	/**
	 * Math.random() is below 1, so the index is always in 0 to length-1. For a length of 5, a draw
	 * of 0.99 gives index 4.
	 */
	static String _random(String[] names) {
		return names[(int)(names.length*Math.random())];
	}

	@Override
	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		type = in.readByte();
		Vector3D v = new Vector3D();
		decodePos(in, v);
		x = v.x;
		y = v.y;
		z = v.z;
		decodeVec32(in, v);
		vx = v.x;
		vy = v.y;
		vz = v.z;
		// Read as a signed short, so subids of 0x8000 and above arrive negative. Only the 0x7fff
		// mask and the 0x8000 test above look past that sign.
		subid = in.readShort();
	}

	@Override
	public void encodeBody(ObjectOutput out) throws IOException {
		// The field order here must match decodeBody exactly: type, position, velocity, subid.
		out.writeByte(type);
		encodePos(x, y, z, out);
		encodeVec32(vx, vy, vz, out);
		out.writeShort(subid);
	}

	public static void preloadStageItem(int type) {
		preloadStageItem(type, 0);
	}
	
	/**
	 * Gems load all fifteen color variants because the one shown is picked at random later. A
	 * weapon or vehicle is loaded only if its id resolves. The status types are not preloaded.
	 */
	public static void preloadStageItem(int type,int subid) {
		switch(type) {
		case TYPE_GEM:
			for(int l=0;l<ritem01.length;l++){
				raldelin.util.ResourceManager.preloadContent(
						"/efx/stageitem/"+
						"recovery_item/ritem"+
						ritem01[l]+".scm");
			}
			for(int l=0;l<ritem02.length;l++){
				raldelin.util.ResourceManager.preloadContent(
						"/efx/stageitem/"+
						"recovery_item/ritem"+
						ritem02[l]+".scm");
			}			
			for(int l=0;l<ritem03.length;l++){
				raldelin.util.ResourceManager.preloadContent(
						"/efx/stageitem/"+
						"recovery_item/ritem"+
						ritem03[l]+".scm");
			}			
			break;
		case TYPE_WEAPON:
			WeaponData wp = GameSetting.getSetting().getWeapon(subid);
			if (wp!=null) raldelin.util.ResourceManager.preloadContent(wp.path);
			break;
		case TYPE_VEHICLE:
			VehicleData vd = GameSetting.getSetting().getVehicle(subid);
			if (vd!=null) raldelin.util.ResourceManager.preloadContent(vd.path);
			break;
		case TYPE_KEY:
			raldelin.util.ResourceManager.preloadContent("/efx/stageitem/transceiver.scm");
			break;
		case TYPE_COIN:
			raldelin.util.ResourceManager.preloadContent("/efx/stageitem/gem_medal.scm");
			break;
			
		case TYPE_ADDTIME:
			raldelin.util.ResourceManager.preloadContent("/efx/stageitem/addtime.scm");
			break;
		}
	}
	
}
