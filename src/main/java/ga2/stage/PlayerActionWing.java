/*
 * Gives a battle player wing-style jump and double-jump actions, installed by constructor flags
 * and tuned by the fields below. Each action's start reads a PlayerActionEvent to set up jv,
 * action locks, timers and state; controll turns controller input into new PlayerActionEvents (ids
 * 15, 16, 31), and update advances the current phase. Each update ends in a hand-off to fallaction
 * or, for a landed double jump, in recovering state 1. The phase field set in start decides which
 * update branch runs.
 */
package ga2.stage;

import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.KMath;
import raldelin.geom.Polygon;

public class PlayerActionWing extends PlayerActionBattle{

	/**
	 * Fields 12-18 are read only by WingDoubleJumpAction; this one scales the player's existing
	 * velocity when a double jump starts.
	 */
	float v0scale=0.8f;
	/**
	 * Length of the push added in the input direction.
	 */
	float v0dirscale=2.5f;
	/**
	 * vy0 is the starting vertical speed for event 25; g is added per update, twice for the
	 * movement copy and once for stored jv.y.
	 */
	float vy0=-5,g=10;
	/**
	 * Clamps the vertical movement speed and is the stored speed at which a double jump turns into
	 * a fall.
	 */
	float vylimit=4;
	float mvscale=1;
	float vy0limit=0;
	boolean vy0limitenable=false;

	/**
	 * Installs all three actions; the two-flag form lets the last jump follow the double-jump
	 * flag.
	 */
	public PlayerActionWing(){ this(true,true,true); }

	public PlayerActionWing(boolean jump,boolean doublejump){
		this(jump,doublejump,doublejump);
	}

	public PlayerActionWing(boolean jump,boolean doublejump,boolean lastjump){
		if(jump) this.jumpaction=new WingJumpAction();
		if(doublejump){
			this.doublejumpaction=new WingDoubleJumpAction();
		}
		if(lastjump){
			this.lastjumpaction=new WingDoubleJumpAction();
		}
	}

	public void setDoubleJumpParam(float newV0scale,float newV0dirscale,float newVy0,float newG,float newVylimit,float newMvscale){
		v0scale=newV0scale;
		v0dirscale=newV0dirscale;
		vy0=newVy0;
		g=newG;
		vylimit=newVylimit;
		mvscale=newMvscale;
	}

	/**
	 * Only this setter turns the vy0limit check on.
	 */
	public void setDoubleJumpParamLimit(float newV0scale,float newV0dirscale,float newVy0,float newG,float newVylimit,float newMvscale,float newVy0limit){
		setDoubleJumpParam(newV0scale,newV0dirscale,newVy0,newG,newVylimit,newMvscale);
		vy0limit=newVy0limit;
		vy0limitenable=true;
	}

	class WingJumpAction extends PlayerActionBattle.JumpAction{
		@Override public void start(PlayerActionEvent e){
			jumpingup=true;
			switch(e.id){
			case 13:
			case 14:
				{
					// The low 7 bits hold the direction index; bit 0x80 adds option3 to the speed.
					int opt=e.option1&0x7f;
					int addspd=(e.option1&0x80)!=0? e.option3 : 0;
					phase=0;
					player.movestate=opt;
					// Index 1..32 maps to an angle, e.g. 9 gives 8*2π/32 = π/2; 0 means no
					// direction.
					float todir=(opt-1)*6.2831855f/32;
					float dspd=player.getDashSpeed(player.getSpeed()+addspd,true);
					// Id 13 moves at wspd and id 14 at 75% of dash speed, with jspd 10% higher.
					KMath.getVec(todir,0,jv).scale(opt==0? 0 : e.id==13? player.wspd : dspd*0.75f);
					player.lockAction(180);
					player.lockAttack(200);
					jmptime=player.time+100;
					player.setViewAction(jmpview=opt==0? 4 : 8);
					player.state=1;
					jspd=e.id==13? player.jspd : player.jspd*1.1f;
					doublejumped=0;
					superjumped=0;
				}
				break;
			case 15:
				phase=1;
				player.lockAction(60);
				jv.set(player.v.x,e.vy,player.v.z);
				player.state=272;
				jumpingup=false;
				break;
			case 16:
				phase=1;
				player.lockAction(50);
				player.movestate=e.option1;
				if(e.option1!=0){
					player.setToDir((e.option1-1)*6.2831855f/32);
				}
				player.state=272;
				break;
			}
		}
		@Override public AmpedEvent controll(Controller.Event e){
			switch(e.id){
			case 0:
			case 1:
				if(e.state!=0){
					e.state=moveStateCheck(e.state);
					return PlayerActionEvent.create2(player,16,e.state,jv.y);
				}
				break;
			case 2:
				// Releasing in phase 1 cuts upward speed to 20%.
				if(e.state==0 && phase==1){
					return PlayerActionEvent.create2(player,15,e.state,jv.y*0.2f);
				}
				break;
			case 15:
				if(e.state!=0){
					e.inputdir=moveStateCheck(e.inputdir,true);
					// Without input, facing is turned back into an index: π/2 gives round(8)+1 =
					// 9.
					return aiming(e.inputdir!=0? e.inputdir : (int)((player.getToDir()/6.2831855f*32)+0.5f)+1,30);
				}
				break;
			}
			return null;
		}
		@Override public void update(float dt){
			switch(phase){
			case 0:
				{
					float prevy=player.pos.y;
					v3_1.set(jv).scale(player.movtune);
					Polygon[] p=getStage().getStagePolygons(player.envbox,v3_1,dt,player.getID());
					player.move(v3_1,dt,p);
					player.groundCheck(0,prevy,p);
					if(player.time>=jmptime){
						player.state=272;
						phase=1;
						// With movtune 0 the lift is half of jspd; with movtune 1 it is the full
						// jspd.
						jv.y=jspd*(player.movtune+1)*0.5f;
						player.setViewAction(jmpview==4? 5 : 9);
					}
				}
				break;
			case 1:
				{
					float jvy=jv.y+G*dt*0.6f;
					float jvx=jv.x,jvz=jv.z;
					jv.y=Math.min(10,jv.y*0.6f+(G*dt*0.5f*0.6f));
					if(jv.y<5){
						jv.y=(jv.y+5)*0.5f;
						jv.x*=0.6f; jv.z*=0.6f;
					}
					Polygon[] p=getStage().getStagePolygons(player.envbox,jv,dt);
					player.move(jv,dt,p);
					jv.set(jvx,jvy,jvz);
					if(jumpingup && jv.y<=2.5f) player.jumptoptime=player.time+50;
					if(jv.y<=0){  //落下
						player.setViewAction(jmpview==4? 6 : 10);
						setAction(fallaction,null);
					}
				}
				break;
			}
		}
	}

	class WingDoubleJumpAction extends PlayerActionBattle.DoubleJumpAction{
		boolean lastjump;
		@Override public void start(PlayerActionEvent e){
			jumpingup=true;
			doublejumped++;
			switch(e.id){
			case 25:
				phase=0;
				// Bit 0x80 marks the last jump and chooses view 30 over 17.
				int inputdir=e.option1&0x7f;
				player.movestate=inputdir;
				float todir=(inputdir-1)*6.2831855f/32;
				if(inputdir==0) v3_1.set(0,0,0);
				else KMath.getVec(todir,0,v3_1).scale(v0dirscale);
				player.lockAction(180);
				player.lockAttack(50);
				jmptime=player.time+80;
				player.setViewAction((lastjump=(e.option1&0x80)!=0)? 30 : 17);
				player.state=272;
				player.v.scale(v0scale);
				jv.set(player.v.x,0,player.v.z).add(v3_1);
				// Horizontal speed is capped at dspd before mvscale: length 20 with dspd 10 is
				// halved.
				if(jv.length()>player.dspd){
					jv.scale(player.dspd/jv.length());
				}
				jv.scale(mvscale);
				jv.y=vy0;
				pvset(100);
				break;

			case 31:
				phase=0;
				lastjump=(e.option1&0x80)!=0;
				inputdir=e.option1&0x7f;
				player.movestate=inputdir;
				todir=(inputdir-1)*6.2831855f/32;
				if(inputdir==0) v3_1.set(0,0,0);
				else KMath.getVec(todir,0,v3_1).scale(v0dirscale);
				player.lockAction(180);
				player.lockAttack(50);
				jmptime=player.time+80;
				player.state=272;
				player.v.scale(v0scale);
				jv.set(player.v.x,0,player.v.z).add(v3_1);
				if(jv.length()>player.dspd) jv.scale(player.dspd/jv.length());
				jv.scale(mvscale);
				// Id 31 keeps the vertical speed carried in the event.
				jv.y=e.vy;
				pvset(100);
				break;
			}
		}
		@Override public AmpedEvent controll(Controller.Event e){
			switch(e.id){
			case 0:
			case 1:
				if(phase==0 && e.state!=0){
					e.state=moveStateCheck(e.state);
					// The last-jump bit is kept in the reissued event.
					return PlayerActionEvent.create2(player,31,e.state|(lastjump? 0x80 : 0),jv.y);
				}
				break;
			case 2:
				if(phase==0 && e.state==0) return PlayerActionEvent.create2(player,15,e.state,jv.y*0.5f);
				break;
			}
			return null;
		}
		@Override public void update(float dt){
			switch(phase){
			case 0:
				{
					float prevy=player.pos.y;
					// Horizontal motion comes from pvmodify with y zeroed; the vertical move speed
					// is clamped to [-5, vylimit].
					float jvy=jv.y+dt*g;
					float jvx=jv.x,jvz=jv.z;
					jv.y=0;
					pvmodify(jv);
					jv.y=KMath.clamp(jvy+dt*g,-5,vylimit);
					Polygon[] p=getStage().getStagePolygons(player.envbox,jv,dt,player.getID());
					if(vy0limitenable && jv.y>=vy0limit) jv.y-=vy0;
					player.move(jv,dt,p);
					jv.set(jvx,jvy,jvz);
					if(jumpingup && jv.y<=vylimit) player.jumptoptime=player.time+50;  //ジャンプstateのまま
					boolean b=player.groundCheck(0,prevy,p);
					// Landing switches to phase 1 and sets landtime 250 ahead.
					if(b){
						player.v.y=0;
						pvset(150);
						phase=1;
						player.landtime=player.time+250;
						player.setViewAction(7);
						player.state=32;
					}
					if(jv.y>=vylimit){
						player.setViewAction(14);
						setAction(fallaction,null);
					}
				}
				break;
			case 1:
				pvmodify(jv.set(0,0,0));
				Polygon[] p=getStage().getStagePolygons(player.envbox,jv,dt);
				player.move(jv,dt,p);
				// Leaving the ground in phase 1 starts a fall.
				if(!player.groundCheck(0.3f,p)){  //落下
					player.setViewAction(14);
					setAction(fallaction,null);
				}
				// Ends the landing 200 time units after ptime.
				if(player.time>=ptime+200){
					player.state=1;
					player.recoverPlayer();
				}
				break;
			}
		}
	}

}
