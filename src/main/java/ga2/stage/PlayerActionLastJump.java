/*
 * Replaces the double jump with a take-off that blends current horizontal motion with a small push
 * toward the input. While airborne it ignores input and moves along jv plus item and suction
 * vectors until vertical speed drops to 1.
 */
package ga2.stage;

import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.KMath;
import raldelin.geom.Polygon;
import raldelin.geom.Vector3D;

public class PlayerActionLastJump extends PlayerActionBattle {
	public PlayerActionLastJump(){
		lastjumpaction = new LastJumpAction();
	}

	class LastJumpAction extends DoubleJumpAction {
		@Override
		public void start(PlayerActionEvent e){
			jumpingup = true;
			// Raised on every start, whatever the event id.
			doublejumped++;
			switch(e.id){
			case 25:
				phase = 0;
				// bit 7 flags the last jump, the low bits hold the input direction
				lastjump = (e.option1&0x80)!=0;
				int inputdir = e.option1&0x7f;
				player.movestate = inputdir;
				float todir = (inputdir-1) * 6.2831855f / 32f;
				if(inputdir==0) v3_1.set(0.0f,0.0f,0.0f);
				else KMath.getVec(todir,0,v3_1).scale(2.5f);
				player.lockAction(180);
				player.lockAttack(50);
				jmptime = player.time+80;
				player.setViewAction(lastjump?30:17);
				player.state = 272;
				player.v.scale(.8f);
				// Velocity cut to 80% plus a 2.5 push, clamped to dspd; e.g. v=(4,0,0) with a push
				// along x and dspd 5 gives 5.7, scaled down to 5.
				jv.set(player.v.x,0f,player.v.z).add(v3_1);
				if(jv.length()>player.dspd) jv.scale(player.dspd/jv.length());
				jv.y = player.djspd;
				break;
			default:break;
			}
		}

		@Override
		public AmpedEvent controll(Controller.Event e){
			return null;
		}

		@Override
		public void update(float dt){
			float jvy = jv.y + G * dt;
			jv.y = Math.min(12,jv.y + G * dt*.5f);
			// External pushes go into a copy, so they affect this step only and never build up in
			// jv.
			v3_1.set(jv);
			Vector3D ev = player.getItemEfxVec();
			if(ev!=null) v3_1.add(ev);
			ev = player.getPlayerSuctionVec();
			if(ev!=null) v3_1.add(ev);
			Polygon p[] = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());
			player.move(v3_1, dt, p);
			jv.y=jvy;
			if(jumpingup && jv.y <= 2.5){
				player.jumptoptime = player.time + 50;
			}
			if(jv.y<=1f){
				player.setViewAction(17);
				setAction(fallaction,null);
			}
		}
	}
}
