/*
 * Walks the attached character toward a target and jumps when blocked. The setters compute
 * targetPos (target, or a point sepaRange away from it on the line to the character) and pull it
 * inside the current area with revisionArea. They then derive relayPos, a detour point around
 * obstacles, with avoidObstacle. updateSequence steers toward relayPos in short waits and re-plans
 * once the relay is passed. When preMove reports blocked progress, it queues a run-up and a jump.
 * The scratch vectors v and vt are reused by these methods, so each call overwrites them.
 */
package ga2.stage.ai;

import ga2.stage.Controller;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEvent;

import java.util.ArrayList;

import raldelin.geom.Cylinder;
import raldelin.geom.KMath;
import raldelin.geom.Plane;
import raldelin.geom.Polygon;
import raldelin.geom.Rect3D;
import raldelin.geom.Region3D;
import raldelin.geom.Vector3D;

public class SeqMove extends AiController.AiSequential.Sequence{
	protected Vector3D		target;
	protected final Vector3D		targetPos = new Vector3D();
	protected final Vector3D		relayPos = new Vector3D();
	protected float			sepaRange = 0;
	private int			nextCount;
	private boolean			relay;
	public boolean		dash;
	//move() 後の処理が一度か走るように.
	protected boolean	jumped;
	/**
	 * Set by revisionArea and cleared only in start(), so they tell whether any adjustment
	 * happened during this run.
	 */
	private boolean		revisionedH, revisionedV;

	public SeqMove(){
		super(5);
	}
	@Override
	protected void start(){
		nextCount = 0;
		relay = false;
		this.revisionedH = false;
		this.revisionedV = false;
		
		jumped	= false;
	}
	public boolean isRevition(){
		return revisionedH | revisionedV;
	}
	public boolean isRevitionH(){
		return revisionedH;
	}
	public boolean isRevitionV(){
		return revisionedV;
	}
	/**
	 * One-shot switch: disableRevision makes the next revisionArea call skip clamping, and that
	 * call turns it back on.
	 */
	private boolean revision = true;
	public void disableRevision(){
		this.revision = false;
	}
	public void setPosi(Vector3D pos_){
		target = pos_;
		this.sepaRange = 0;
		targetPos.set(target);
		this.revisionArea(targetPos);
		relayPos.set(targetPos);
		this.avoidObstacle(relayPos);
	}
	/**
	 * Aims at a point sepaRange from target on the line toward the character, where sepaRange is
	 * 1.5 plus a random spread from KMath.rndc(0.5).
	 */
	public void setSepaShift(Vector3D pos_){
		target = pos_;
		this.sepaRange = 1.5f + KMath.rndc(0.5f);
		Vector3D.velocity(target, ai.attachModel.pos, v);
		v.normalize();
		v.scale(sepaRange);
		targetPos.set(target).add(v);
		this.revisionArea(targetPos);
		relayPos.set(targetPos);
		this.avoidObstacle(relayPos);
	}
	public void setSepaRange(Vector3D pos_, float sepaRange_){
		target = pos_;
		this.sepaRange = sepaRange_;
		Vector3D.velocity(target, ai.attachModel.pos, v);
		v.normalize();
		// Unlike setSepaShift, the offset is also turned about the Y axis by a random angle from
		// KMath.rndc(35) degrees, converted to radians.
		v.slopeY(KMath.D2R( KMath.rndc(35)));
		v.scale(sepaRange);
		targetPos.set(target).add(v);
		this.revisionArea(targetPos);
		relayPos.set(targetPos);
		this.avoidObstacle(relayPos);
	}

	final Plane plane = new Plane();
	@Override
	protected boolean updateSequence(){
		float next = ai.getThinktime(1.5f);

		Vector3D.velocity(ai.attachModel.pos, relayPos, v);
		v.y = 0;
		float length = v.length();
		float spd = ((dash)?ai.attach().dspd:ai.attach().wspd) * ai.attach().movtune;
		// Each step waits at most until the relay would be reached, capped at 0.75: 3 units at
		// speed 6 give 0.5, or 0.375 when no relay detour is active.
		next	= Math.min(length/spd, 0.75f);
		if(!relay) next *= 0.75f;

		plane.setParam(v, relayPos);
		// The plane is built from the travel vector and relayPos; h below the envelope radius
		// counts as having reached or passed the relay point.
		float h = -plane.signedHeight(ai.attachModel.pos);

		if(h<ai.attachModel.envbox.r){
			v.set(targetPos).y = relayPos.y;
			// Stops if the relay already was the target (within 0.5 horizontally) or an obstacle
			// is reported. Otherwise it re-plans from target, which also resets sepaRange to 0.
			if(v.sub(relayPos).length()<0.5f||((CtrManager)ai).isObstacle()){
				setDir(0, false);
				return false;
			}
			this.setPosi(target);
		}

		if(!jumped){
			// Without a jump, the run ends on its third non-jumping update, so there are at most
			// two steering steps.
			if(++nextCount>=3){
				setDir(0, false);
				return false;
			}
			//進行方向を求める.
			int d1 = ai.getDir(v);

			setDir(d1, dash);

			KMath.getVec(d1, 0, v);
			v.scale(spd);
			if(!((CtrManager)ai).move().withoutjump){
				float progress;
				try{
					Polygon[] p = super.getStage().getStagePolygons(ai.attach().envbox, v, next, ai.attach().getID());
					progress = ai.attach().preMove(v, next, p);
				}catch(ArrayIndexOutOfBoundsException e){
					System.out.println("getStagePolygons envbox = "+ai.attach().envbox+", vec = "+v+"" +
							", dt = "+next);
					progress = .5f;
				}
				// A blocked run shorter than the 0.25 run-up counts as blocked at once. With next
				// 0.75 and progress 0.6, 0.45 remains and the jump is queued at 10+200. Progress
				// 0.3 gives 0.225, so the jump is queued at 10.
				if(progress<1 && next*progress<0.25f) progress = 0;
				if(ai.isObstacle()) progress = 0;
				if(progress<1){
					Controller.Event ev = getEv();
					ev.set(0, d1);
					PlayerEvent pe = (PlayerEvent)ai.attach().getAction().controll(ev);
					if(pe!=null){
						addSequenceEvent(pe, 0);
						//(ジャンプ助走は0.25sec).
						int waittime = (progress==0)?0:(int)(1000*(next*progress-0.25f));
						pe = PlayerActionEvent.create1(ai.attach(), 13, d1);
						addSequenceEvent(pe, 10+waittime);
						//ジャンプの途中で追加アクションを入れる.
						if( ai.getParam(1)<0.5f
								|| ai.target()!=null 
									&& ai.target().pos.y > ai.attach().pos.y + ai.getJumpHigh()){
							pe = PlayerActionEvent.create1(ai.attach(), 25, d1);
							addSequenceEvent(pe, ai.getJumpTime()/2);
							waittime += ai.getJumpTime()/2;
						}
						this.setSequenceEvent();
						ai.setStandbyFlush();
						jumped = true;
						// After queuing the jump, the next check comes after 0.65; later steps
						// only poll until the flush ends.
						next = 0.65f;
					}
				}
			}
		}else{
			next = ai.getThinktime(0.25f);
			if(ai.standbyFlush()==false){
				jumped = false;
			}
		}
		setWait(next);
		
		
		return true;
	}
	/**
	 * Writes a relay point into pos: targetPos when no sample hits an obstacle, otherwise a detour
	 * 0.75 outside the first hit cylinder. With an empty obstacle list it returns without writing,
	 * so callers copy targetPos into pos first.
	 */
	public void avoidObstacle(Vector3D pos){
		ArrayList parts = getRootInfo().getObstacleInfo();
		if(parts.size()<=0)return;
		int partsCount = 0;
		//障害物ポリに当たってたら, relay座標を取得しなおし.
		Vector3D.velocity(ai.attachModel.pos, targetPos, v);
		float length = v.length() - 1.f;
		// Samples lie 2, 5, 8 ... units from the character: a target 10 away gives length 9, lp 3,
		// and samples at 2, 5, 8 and 11.
		int lp = (int)(length/3.0f);
		for(int i=0; i<=lp;i++){
			//当たり判定の計算.
			v.normalize().scale( 2f + i * 3.0f );
			pos.set(ai.attachModel.pos).add(v);
			for(int l=0; l<parts.size(); l++){
				RootInfo.ObstacleInfo p = getRootInfo().getObstacleInfo(l);
				partsCount++;
				if( p.collision(pos, 1.0f) ){
					//当たってたら, targetPosの垂直(Y無視)方向に移動させる.
					vt.set(targetPos.x-p.cylinder.x, 0, targetPos.z-p.cylinder.z);
					v.set(ai.attachModel.pos.x-p.cylinder.x,
							0, ai.attachModel.pos.z-p.cylinder.z);
					
					// If the target itself lies inside the cylinder, the detour follows the
					// normalized sum of the directions from the axis to the target and to the
					// character.
					if(vt.lengthSq()<p.cylinder.r*p.cylinder.r){
						//さらにめり込んでたら, targed-posからchar-posへ向けてさらにめり込む分足す.
						v.normalize();
						vt.normalize().add(v);
						v.set(vt.normalize()).scale(p.cylinder.r + 0.75f);
						v.add(p.cylinder.x, p.cylinder.y, p.cylinder.z);
						//ターゲットの逆側が迂回点として割り出される場合がある.
						//その時はエリア判定  関所がある.
						RootInfo.AreaInfo info = getRootInfo().area(ai.areaNo);
						if(info!=null&&!info.inArea(v))
							v.set(vt.negative()).scale(p.cylinder.r + 0.75f).add(p.cylinder.x, p.cylinder.y, p.cylinder.z);
					}else{
						//JUMPが可能である可能性. 
						if(i==0 && p.cylinder.y + p.cylinder.height 
								< ai.attachModel.pos.y + ai.getJumpHigh()){
							// Only the first sample can start a jump. The jump sequence takes over
							// with the obstacle top as its height, and pos becomes targetPos
							// without marking a relay.
							ai.sequential.setSequence(ai.jump);
							ai.jump.setPos(targetPos, p.cylinder.y + p.cylinder.height);
							pos.set(targetPos);
							
							return;
						}
						// Otherwise the detour follows the sum of the unnormalized horizontal
						// offsets from the axis to the character and to the target.
						v.add(vt).normalize().scale( p.cylinder.r + 0.75f );
						v.add(p.cylinder.x, p.cylinder.y, p.cylinder.z);
					}
					pos.set(v);
					relay = true;
					return;
				}
			}
		}
		pos.set( targetPos );
	}
	/**
	 * Slides p by targetlength in the direction of ofs's sign, or the other way if that would
	 * leave [center-size, center+size]. For example, p 8, positive ofs, length 3, center 0 and
	 * size 10 give 5.
	 */
	private float reviseAreaOut(float p, float ofs, float targetlength, 
			float center, float size){
		if(ofs<0){
			if(p - targetlength > center - size ) p -= targetlength; 
				else p += targetlength;
		}else{
			if(p + targetlength < center + size) p += targetlength;
				else  p -= targetlength;
		}
		return p;
	}
	/**
	 * Same slide around a zero centre, with the direction taken from the sign of p itself.
	 */
	private float reviseAreaOut_(float p, float ofs, float size){
		if(p<0){
			if( p - ofs > -size ) p -= ofs; 
				else p += ofs;
		}else{
			if( p + ofs < size) p += ofs;
				else  p -= ofs;
		}
		return p;
	}
	/**
	 * Moves pos back inside the area holding the character, updates ai.areaNo and returns true. It
	 * returns false when skipped, when no area is found, or when pos is already inside.
	 */
	public boolean revisionArea(Vector3D pos){
		if(!revision){
			revision = true;
			return false;
		}
		int areaNo = getRootInfo().getAreaNo( ai.attachModel.envbox, ai.areaNo );
		if(areaNo<0)return false;
		ai.areaNo = areaNo;
		if(getRootInfo().area(areaNo).inArea(pos))return false;
		
		if(getRootInfo().area(areaNo).areaLimits instanceof Rect3D){
			Rect3D limits = (Rect3D)getRootInfo().area(areaNo).areaLimits;
			v.set(pos).sub(limits.x, limits.y, limits.z);
			v.y = 0;
			vt.set(pos);
			//エリアからはみ出し
			if(Math.abs(v.z) > limits.t){
				// Clamps z one unit inside the edge, then slides x by the amount cut off,
				// following pos.x minus the character's x. Centre z 0, t 10 and pos.z 14 give z 9
				// and a 5-unit slide.
				pos.z = (pos.z < limits.z) ? limits.z-limits.t + 1 : limits.z+limits.t -1;
				vt.z -= pos.z;
				pos.x = reviseAreaOut(pos.x, pos.x - ai.attachModel.pos.x,
											Math.abs(vt.z), limits.x, limits.r);
				this.revisionedV = true;
			}else if(Math.abs(v.x) > limits.r){
				pos.x = (pos.x < limits.x) ? limits.x-limits.r + 1 : limits.x+limits.r -1;
				vt.x -= pos.x;
				pos.z = reviseAreaOut(pos.z, pos.z - ai.attachModel.pos.z,
											Math.abs(vt.x), limits.z, limits.t);
				this.revisionedH = true;
			}
		}else if(getRootInfo().area(areaNo).areaLimits instanceof Cylinder){
			Cylinder limits = (Cylinder)getRootInfo().area(areaNo).areaLimits;
			v.set(pos).sub(limits);
			v.y = 0;
			float length = v.length() - limits.r;
			// Only points more than 0.5 outside the rim move. The point is placed on the rim at
			// its own bearing, then the overshoot is added along a direction turned by
			// slopeY(±120), signed by comparing the character's bearing with the point's.
			if(length>0.5f){
				float pd = KMath.R2D( KMath.getDir(v.x, v.z) );
				vt.set(ai.attachModel.pos).sub(limits);
				float ad = KMath.R2D( KMath.getDir(vt.x, vt.z) );
				vt.getVec(0, pd);
				pos.set(vt).scale(limits.r).add(limits);
				vt.slopeY(ad<pd?120f:-120f).scale(length);
				pos.add(vt);
				this.revisionedH = true;
				this.revisionedV = true;
			}
		}else{
			Region3D limits = (Region3D)getRootInfo().area(areaNo).areaLimits;
			// Rotating by -head puts the offset in the region's frame, where r and t are
			// half-extents; after clamping, vt is turned back and only x and z are written.
			v.set(pos).sub(limits).slopeY(-limits.head);
			v.y = 0;
			if(Math.abs(v.z) >= limits.t){
				vt.z = (v.z>=0)? limits.t	: -limits.t;
				vt.x = reviseAreaOut_(v.x, Math.abs(v.z-vt.z), limits.r);
				this.revisionedV = true;
			}else if(Math.abs(v.x) >= limits.r){
				vt.x = (v.x>=0)? limits.r	: -limits.r;
				vt.z = reviseAreaOut_(v.z, Math.abs(v.x-vt.x), limits.t);
				this.revisionedH = true;
			}
			if(isRevition()){
				vt.slopeY(limits.head).add(limits);
				pos.x = vt.x;
				pos.z = vt.z;
			}
		}
		getRootInfo().area(areaNo).inArea(pos);
		
		return true;
	}
}
