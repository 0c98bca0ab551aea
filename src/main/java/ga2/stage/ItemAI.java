/*
 * Drives the per-tick behaviour of an ItemModel. createAI maps aitype 1 to 5 to a subclass and
 * returns null for any other value. It attaches the model and passes a type-specific argument to
 * init; the caller then calls start once and update with each elapsed time. The moving subclasses
 * are small state machines that call moveTo on the model and poll its motionend flag before
 * issuing the next move.
 */
package ga2.stage;

import ga2.data.AmpedStageData;
import ga2.stage.event.ItemScriptEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;
import raldelin.scp.KMethod;

public abstract class ItemAI {
	ItemModel im;
	
	
	public abstract void init(Object arg);
	
	public abstract void start();

	public abstract void update(int dt);
	
	public void setLoop(boolean _loop){
		
	}
	
	public boolean isEnd(){
		return false;
	}
	
	/**
	 * im is assigned before init, and the subclasses' start reads im.mat, so start must only run
	 * on an instance returned from here.
	 */
	public static ItemAI createAI(int aitype,Object arg,ItemModel im){
		ItemAI iai;
		switch(aitype){
			case 1:
				iai = new SimpleUFO();
				break;
			case 2:
				iai = new TraceUFO();
				break;
			case 3:
				iai = new ConstantTraceUFO();
				break;
			case 4:
				iai = new DungeonTrapAI();
				break;
			case 5:
				iai = new RockMove();
				break;
			default:
				return null;
		}
		iai.im = im;
		iai.init(arg);
		return iai;
	}
	
	/**
	 * Swings back and forth along the model's local x axis. init expects a float array of move
	 * distance, move time and stop time. start fixes both end points from the model's matrix at
	 * that moment, so it must run before update. stopremaining starts at 0, so the first leftward
	 * move begins on the first update.
	 */
	public static class SimpleUFO extends ItemAI{
		final Matrix basemat = new Matrix();
		final Vector3D leftpos = new Vector3D();
		final Vector3D rightpos = new Vector3D();
		//[0]移動距離 [1]移動時間 [2]停止時間
		int state;
		int stopremaining;
		float movelen,movetime;
		int stoptime;
		public void init(Object arg) {
			float[] f = (float[])arg;
			movelen = f[0];
			movetime = f[1];
			stoptime = (int)f[2];
		}

		public void start() {
			basemat.set(im.mat);
			leftpos.set(-movelen,0,0).transform(basemat);
			rightpos.set(movelen,0,0).transform(basemat);
		}

		public void update(int dt) {
			switch(state){
				case 0://Lに移動
					if((stopremaining-=dt)<=0){
						im.moveTo(leftpos, (int)movetime, 1);
						state++;
					}
					break;
				case 1:
					if(im.motionend){
						state++;
						stopremaining = stoptime;
					}
					break;
				case 2://Rに移動
					if((stopremaining-=dt)<=0){
						im.moveTo(rightpos, (int)movetime, 1);
						state++;
					}
					break;
				case 3:
					if(im.motionend){
						state = 0;
						stopremaining = stoptime;
					}
					break;
			}
		}
	}
	
	/**
	 * Follows a path of points at constant speed, with the speed taken from points[0].z. Because
	 * point is incremented before use and wraps to 1, points[0] is never a target. Each leg lasts
	 * distance divided by speed times 1000, clamped to at least 1; for example a distance of 10 at
	 * speed 5 gives 2000.
	 */
	public static class TraceUFO extends ItemAI{
		float speed;
		Vector3D[] points;
		int point;
		int state;
		public void init(Object arg) {
			points = (Vector3D[])arg;
			speed = points[0].z;
		}

		public void start() {
			point = 0;
			state = 0;
		}

		public void update(int dt) {
			switch(state){
				case 0:
					Vector3D from = im.pos;
					point++;
					if(point>=points.length){
						point = 1;
					}
					Vector3D to = points[point];
					float length = Vector3D.length(from, to);
					int time = (int)((length/speed)*1000);
					im.moveTo(to, (time <= 0)?1:time, 0);
					state = 1;
					break;
				case 1:
					if(im.motionend){
						state = 0;
					}
					break;
			}
		}
		
	}
	
	/**
	 * Plays UFOInfo phases, each a base point plus a list of offsets. State 0 runs only for the
	 * first move after start and uses duration 1 when bit 0 of that phase's mode is set. After the
	 * last point of the last phase, phase wraps to 0 when looping; otherwise it becomes -1, which
	 * stops update and makes isEnd true.
	 */
	public static class ConstantTraceUFO extends ItemAI{
		UFOInfo[] info;
		Vector3D v = new Vector3D();
		int phase;
		int state;
		int point;
		boolean loop = false;
		public void init(Object arg) {
			info = (UFOInfo[])arg;
		}

		public void start() {
			phase = 0;
			state = 0;
			point = 0;
		}
		@Override
		public void setLoop(boolean _loop){
			loop = _loop;
		}
		public void update(int dt) {
			if(phase==-1)
				return;
			switch(state){
				case 0:
					v.set(info[phase].getBasePoints());
					v.add(info[phase].getPoints(point));
					im.moveTo(v,((info[phase].mode&1)!=0)?1:info[phase].time, info[phase].intrtype);
					state = 2;
					break;
				case 1:
					v.set(info[phase].getBasePoints());
					v.add(info[phase].getPoints(point));
					im.moveTo(v, info[phase].time, info[phase].intrtype);
					state = 2;
					break;
				case 2:
					if(im.motionend){
						state = 1;
						point++;
						if(info[phase].isEnd(point)){
							point = 0;
							phase++;
							if(phase>=info.length){
								phase = loop?0:-1;
							}
						}
					}
					break;
			}
		}
		@Override
		public boolean isEnd(){
			if(phase==-1){
				return true;
			}else{
				return false;
			}
		}
		
	}
	public static class UFOInfo implements Externalizable{
		//共通部分
		public int time;
		public byte intrtype;
		public byte mode; //0:to next 1: snap
		public Vector3D basepos;
		public Vector3D[] points;
		public UFOInfo(){}
		public UFOInfo(Vector3D bpos, Vector3D[] pos,int _intrtype,int _time){
	    	this(bpos,pos,_intrtype,_time,false);
	    }
		public UFOInfo(Vector3D bpos, Vector3D[] pos,int _intrtype,int _time,boolean _loop){
			this.basepos = bpos;
			this.points = pos;
			this.intrtype = (byte) _intrtype;
			this.time = _time;
		}
		public Vector3D getBasePoints(){
			return basepos;
		}
		
		public Vector3D getPoints(int point){
			return points[point];
		}
		
		private boolean isEnd(int point){
			if(point>=points.length){
				return true;
			}else{
				return false;
			}
		}
		/**
		 * time is written as a short and read back unsigned. Points use writeExternal directly, so
		 * readExternal must construct each Vector3D itself. The trailing int is written as 0 and
		 * discarded on read.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeShort(time);
			out.writeByte(intrtype);
			out.writeByte(mode);
			out.writeObject(basepos);
			out.writeShort(points.length);
			for(int l=0;l<points.length;l++){
				points[l].writeExternal(out);
			}
			out.writeInt(0);
		}

		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
			time = in.readShort()&0xffff;
			intrtype = in.readByte();
			mode = in.readByte();
			basepos = (Vector3D)in.readObject();
			int num = in.readShort()&0xffff;
			if(num>0){
				points = new Vector3D[num];
				for(int l=0;l<points.length;l++){
					points[l] = new Vector3D();
					points[l].readExternal(in);
				}
			}
			in.readInt();
		}
	}
	
	public static class DungeonTrapAI extends ItemAI{
		String trapscp;
		boolean visible = false; //for check change of trap visibility
		boolean trapraised = false;
		public void init(Object arg) {
		}

		public void start() {
		}

		public void update(int dt) {
			// Nothing happens while the item has no HP left, while a keyframe runs on it, or after
			// the trap has fired once.
			if(im.HP<=0 || im.getRunningKFrame()!=null||trapraised)
				return;
			boolean newvisible = false;
			AmpedStageData asd = im.getStage().getStageData();
			int lidx = asd.getLayerIndexAt(im.pos);
			String layerswitch = asd.getParam("layerswitch");
			boolean layercheck = layerswitch!=null && layerswitch.equals("room");
			im.r_1.set(im.pos.x,im.pos.y,im.pos.z,20,20,20);
			AmpedModel[] m = im.getStage().getModels(im.r_1);
			for(int l=0;l<m.length;l++){
				if(m[l]==null)break;
				if(!(m[l] instanceof PlayerModel))
					continue;
				PlayerModel pm = (PlayerModel)m[l];
				// Only players with a negative NPC id can trigger or reveal the trap. When the
				// stage's layerswitch parameter is room, they must also stand in the trap's layer.
				if(pm.getNPCID()<0){
					if(layercheck){
						Matrix mat = pm.mat;
						if(!asd.layerContains(lidx, mat.e[12], mat.e[13], mat.e[14]))
							continue;
					}
					// A player whose bounds lie inside the trap's bounds fires the trapon script,
					// if it is defined, and latches trapraised.
					if(im.envbox.contains(pm.envbox)){
						//発動
						KMethod km = im.getKMethod("trapon");
						if(km!=null){
							ItemScriptEvent e = ItemScriptEvent.create(im, km.idx, 0, null);
							im.sendEvent(e);
						}
						trapraised = true;
						return;
					}
					// The reveal radius is the larger of 3 and ability 29 divided by 10; for
					// example an ability sum of 50 gives a radius of 5.
					float ft = (pm.getStagePlayData().sumAbility(29)/10.0f);
					if(Vector3D.hypot(pm.pos, im.pos)<Math.max(3, ft)){
						newvisible = true;
					}
				}
			}
			// The visible and invisible scripts are sent only when visibility changes, not on
			// every tick.
			if(newvisible!=visible){
				KMethod km = im.getKMethod(newvisible?"trapvisible":"trapinvisible");
				if(km!=null){
					ItemScriptEvent e = ItemScriptEvent.create(im, km.idx, 0, null);
					im.sendEvent(e);
				}
				visible = newvisible;
			}
		}
		
	}
	
	public static class RockMove extends ItemAI{
		final Matrix basemat = new Matrix();
		final Vector3D v = new Vector3D();
		int waittime;
		int state;
		public void init(Object arg) {
			float[] f = (float[])arg;
			v.set(f[0],f[1],f[2]);
			waittime = (int)f[3];
		}

		public void start() {
			basemat.set(im.mat);
		}

		/**
		 * Calls rock once, on the first update; after that state stays 1 and update does nothing.
		 */
		public void update(int dt) {
			switch(state){
				case 0:
					im.rock(v.x,v.y,v.z,waittime);
					state++;
					break;
			}
		}
	}
	
	
}
