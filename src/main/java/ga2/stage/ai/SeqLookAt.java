/*
 * Turns the attached character toward a point (setPos) or a fixed direction (setToDir) by queuing
 * a turn event and a follow-up action. It can then keep re-aiming for lookTime. Returning true
 * asks for another call after setWait.
 */
package ga2.stage.ai;

import ga2.stage.Controller;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEvent;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

public class SeqLookAt extends AiController.AiSequential.Sequence{
	private Vector3D	pos;
	/**
	 * Degrees; -1 means unset, so the first update copies the character's current toDir into it.
	 */
	private float		tdir = -1;

	private float		lookTime = 0;

	public SeqLookAt(){
		super(3);
	}
	public void setPos(Vector3D pos_){
		setPos(pos_, 0);
	}
	public void setPos(Vector3D pos_, float lookTime_){
		this.pos = pos_;
		this.lookTime = lookTime_;
	}
	public void setToDir(float tdir_){
		this.tdir = tdir_;
		this.pos = null;
	}
	@Override
	protected void start(){}
	@Override
	protected boolean updateSequence(){
		if(null==pos&&tdir==-1){
			tdir = KMath.R2D(ai.attach().getToDir());
		}
		// While any of these state bits is set, no turn is tried and the step retries after a wait
		// of 50.
		if((ai.attach().state & 0x118)!=0){
			setWait(50);
			return true;
		}
		
		int d;
		float td;
		if(null==pos){
			td = KMath.D2R( tdir );
			d = ai.getDir( td );
			lookTime = 0;
		}else{
			Vector3D.velocity(ai.attachModel.pos, pos, v);
			d = ai.getDir(v);
			td = KMath.getDir(v);
		}
		int d0 = ai.getDir(ai.attach().getToDir());
		// A turn is issued when d is more than one step below d0, or more than one step above it
		// while state is not 32.
		if(d-d0<-1 || d-d0>1 && ai.attach().state!=32){
			Controller.Event ev = getEv();
			ev.set(0, d);
			PlayerEvent pe = (PlayerEvent)ai.attach().getAction().controll(ev);
			if(pe!=null){
				//turnspeedカスタマイズの評価を行い補正をかける.
				float turnspeed = ai.attach().getStagePlayData().turnspeed;
				if(turnspeed<1 && turnspeed!=0 && pe instanceof PlayerActionEvent){
					((PlayerActionEvent)pe).option1 |= 0x40;
				}
				addSequenceEvent(pe, 0);
				pe = PlayerActionEvent.create1(ai.attach(), 10, 0);
				if(turnspeed>=1||turnspeed==0){
					addSequenceEvent(pe, 10);
				}else{
					float subdir = Math.abs(KMath.getSubDir(td, ai.attach().dir));
					// A slow turnspeed stretches the follow-up delay: turnspeed 0.5 and an angle
					// gap of 1 give 50/0.5*1 = 100.
					addSequenceEvent(pe, (int)(50/turnspeed * subdir));
				}
				this.setSequenceEvent();
			}
		}
		
		if(lookTime==0){
			pos = null;
			return false;
		}
		float next = 0.4f;
		setWait(next);

		// Counts down by the wait: lookTime 1.2 becomes 0.8, then 0.4, which is zeroed, so the
		// next call clears pos and ends.
		lookTime -= next;
		if(lookTime<0.5f)lookTime=0;

		return true;
	}
}
