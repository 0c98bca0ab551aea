/*
 * Runtime state of one vehicle: owner, ids, life, HP, weapon flag and a millisecond countdown,
 * with a compact binary form. Callers pass the elapsed time to countDown, which advances the
 * countdown and reports the marks it crosses.
 */
package ga2.stage;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class VehicleContext implements Externalizable {
	
	public int lastowner;
	
	/** アイテムインデックス */
	public int vehicleid;
	
	/** 車のモデルＩＤ */
	public int modelid;
	
	/** 体力 **/
	public int life;
	
	/** ＨＰ */
	public int HP;
	
	/** 残り時間(ms)。カウントダウンしていないときは－１ **/
	public int countdown = -1;
	
	public boolean weapon;
	
	public VehicleContext(){
	}
	
	public VehicleContext(int iid,int mid){
		this.vehicleid = iid;
		this.modelid = mid;
		this.life = GameSetting.getSetting().getVehicle(vehicleid).life;
	}
	
	public boolean isUnbreakable(){
		return GameSetting.getSetting().getVehicle(vehicleid).unbreakable;
	}
	
	/** カウントダウンが０秒、１秒、３秒、５秒を通過したときにその秒数を返す。それ以外は－１ */
	public int countDown(int dt,boolean zeroset){
		if(countdown==-1){
			return -1;
		}
		int old = countdown;
		countdown-=dt;
		// Without zeroset the countdown is held at 1 instead of ending, so it stays active and
		// returns -1. For example, going from 1200 to 900 crosses 1000 and returns 1.
		if(countdown<=0){
			if(zeroset){
				countdown=-1;
				return 0;
			}
			countdown=1;
		}else if(countdown<1000 && old>=1000){
			return 1;
		}else if(countdown<3000 && old>=3000){
			return 3;
		}else if(countdown<5000 && old>=5000){
			return 5;
		}
		return -1;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(lastowner);
		out.writeByte(vehicleid);
		out.writeShort(modelid);
		out.writeByte(life);
		// HP shares one short with the weapon flag in its top bit, so only HP values from 0 to
		// 32767 are kept.
		out.writeShort((HP&0x7FFF) | (weapon?0x8000:0 ));
		// Adding 1 turns the inactive value -1 into 0 for the unsigned packed encoding, and
		// reading subtracts it again.
		StreamTool.writePackedInt(countdown+1,out);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		lastowner = in.readShort();
		vehicleid = in.readByte()&0xFF;
		modelid = in.readShort();
		life = in.readByte()&0xFF;
		short s = in.readShort();
		HP = s&0x7FFF;
		weapon = (s&0x8000)!=0;
		countdown = StreamTool.readPackedInt(in)-1;
	}
	
	
}
