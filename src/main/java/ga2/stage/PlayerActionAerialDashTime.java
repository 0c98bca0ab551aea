/*
 * Aerial dash mode with Flow sub-actions and a deadline. Starting the aerial dash sets endtime to
 * flowtime (2000 by default) past the player's time, and checkTime is true before that time.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.stage.event.PlayerActionEvent;

public class PlayerActionAerialDashTime
  extends PlayerActionAerialDash
  implements StageConstants{
  
  int flowtime;
  int endtime;
  
  PlayerActionAerialDashTime(){
    this(false);
  }
  PlayerActionAerialDashTime(boolean b){
    this(b, 2000);
  }
  PlayerActionAerialDashTime(boolean b, int time){
    aerialdashaction = new AerialDashActionTime();
    dashaction = new FlowDashAction();
    jumpaction = new FlowJumpAction();
    fallaction = new FlowFallAction();
    scpaction1 = new FlowScpAction1();
    scpaction2 = new FlowScpAction2();
    mpcheck = b;
    flowtime = time;
  }
  boolean checkTime(){
    if(player.getTime() < endtime){
      return true;
    }else{
      return false;
    }
  }
  class AerialDashActionTime extends AerialDashAction{
    public void start(PlayerActionEvent e){
      // State 512 keeps the current deadline instead of restarting it.
      if(player.state != 512){
        endtime = player.getTime() + flowtime;
      }
      super.start(e);
    }
  }
}
