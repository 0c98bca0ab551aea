/*
 * Battle mode in which the player can move while aiming or charging. Move input first tries an
 * aim-move attack. If no attack happens, it re-aims and returns the aiming event only when the
 * event's target differs from targetid or there is no target.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

public class PlayerActionAimingMove
  extends PlayerActionBattle
  implements StageConstants{
  
  public PlayerActionAimingMove(){
    aimaction = new AimingMoveAction();
    chargeaimaction = new ChargeAimingMoveAction();
  }

  //エイムからの動きを制御
  class AimingMoveAction extends AimAction{
    public AmpedEvent controll(Controller.Event e){
      boolean atk;
      PlayerActionEvent ae;
      switch(e.id){
        case 0:
        case 1:
          if(e.state == 0)break;
          atk = player.aimMoveAttack(e.state);
          if(!atk){
            e.state = moveStateCheck(e.state, true);
            ae = aiming(e.state, 27);
            if(ae.option2 == -1 || ae.option2 != targetid){
              return ae;
            }
          }
          break;
        // Input 15 with state 0 ends the aim: no direction gives event 10, and any direction gives
        // event 11 carrying it.
        case 15:
          if(e.state == 0){
            e.inputdir = moveStateCheck(e.inputdir);
            return PlayerActionEvent.create1(player,
              e.inputdir == 0 ? 10
              : 11,
              e.inputdir);
          }
          break;
      }
      return null;
    }
  }
  class ChargeAimingMoveAction extends ChargeAimAction{
    public AmpedEvent controll(Controller.Event e){
      boolean atk;
      PlayerActionEvent ae;
      switch(e.id){
        case 0:
        case 1:
          if(e.state == 0)break;
          atk = player.aimMoveAttack(e.state);
          if(!atk){
            e.state = moveStateCheck(e.state, true);
            ae = aiming(e.state, 28);
            if(ae.option2 != -1 && ae.option2 == targetid)break;
            // The event id is set to 28 whatever id aiming returned.
            ae.id = 28;
            return ae;
          }
          break;
        case 15:
          // Ending a charged aim gives event 26 with the checked direction, whether moving or not.
          if(e.state == 0){
            e.inputdir = moveStateCheck(e.inputdir, true);
            return PlayerActionEvent.create1(player,
              26,
              e.inputdir);
          }
          break;
      }
      return null;
    }
  }
}
