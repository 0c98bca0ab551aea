/*
 * Jumps the character toward a point in a single move. setPos fills targetPos and relayPos like
 * SeqMove but skips obstacle avoidance. The first update checks reach, then queues the turn, the
 * jump and an optional extra action, and waits. Later updates wait until state bit 0x01 is set.
 */
package ga2.stage.ai;

import ga2.stage.Controller;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEvent;

import raldelin.geom.Vector3D;

public class SeqMoveJump extends SeqMove{

	private float	obstacleHigh;

	/**
	 * When true, the distance and height checks are skipped; start() resets it.
	 */
	public boolean	abs;

	public SeqMoveJump(){
		id = 6;
	}
	public void setPos(Vector3D pos_){
		setPos(pos_, 0);
	}
	public void setPos(){
		setPos(ai.attachModel.pos, 0);
	}
	public void setPos(Vector3D pos_, float obstacleHight_){
		target = pos_;
		this.sepaRange = 0;
		targetPos.set(target);
		this.revisionArea(targetPos);
		relayPos.set(targetPos);

		this.obstacleHigh = obstacleHight_;
	}
	@Override
	protected void start(){
		super.start();
		abs = false;
	}
	@Override
	protected boolean updateSequence(){
		if(jumped){
			if( (ai.attach().state&0x01) != 0){
				return false;
			}

			return true;
		}
		float length, height;
		Vector3D.velocity(ai.attachModel.pos, relayPos, v);
		v.y = 0;
		length = v.length();
		height = relayPos.y - ai.attachModel.pos.y;
		float spd = ((ai.attach().state & 8)==0)
			?ai.attach().wspd:ai.attach().dspd;
		int time		= (int)(length/spd * 1000);
		int timej	= ai.getJumpTime();
		// Gives up when the horizontal run lasts longer than a jump: 3 units at speed 4 take 750,
		// which is over a jump time of 600.
		if(!abs && time>timej) return false;
		float jumpHigh= ai.getJumpHigh();
		boolean	doublej = false;
		if(!abs && jumpHigh<height){
			//重抜き2段までを想定.
			jumpHigh += ai.getDJumpHigh();
			// A higher step is allowed only if adding the double-jump height covers it.
			if(jumpHigh<height) return false;
			else doublej = true;
		}

		int d1 = ai.getDir(v);
		Controller.Event ev = getEv();
		ev.set(0, d1);
		PlayerEvent pe = (PlayerEvent)ai.attach().getAction().controll(ev);
		if(pe!=null){
			addSequenceEvent(pe, 0);
			pe = PlayerActionEvent.create1(ai.attach(), 13, d1);
			addSequenceEvent(pe, 10);
			if(doublej || ai.getParam(1)<0.25f){
				pe = PlayerActionEvent.create1(ai.attach(), 25,d1);
				addSequenceEvent(pe, ai.getJumpTime()/2);
			}
			this.setSequenceEvent();
			ai.setStandbyFlush();
		}
		// With obstacle height 0 the wait is the shorter of travel time and jump time; otherwise
		// it is the full jump time.
		setWait(obstacleHigh==0?Math.min(time, timej):timej);

		jumped = true;
		setDir(0, false);//ジャンプ直前にのみtoDirを参照する 其れ以外はGROUNDでないから.

		return true;
	}

}
