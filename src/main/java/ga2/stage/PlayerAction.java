/*
 * Base for a player's control mode. It holds the player and the current Action, and setAction
 * starts the new action before making it current. Inner actions can blend velocity: pvset records
 * the player's velocity and time, then pvmodify mixes that velocity into a new one over the given
 * duration.
 */
package ga2.stage;

import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.Vector3D;

public abstract class PlayerAction{
  PlayerModel player;
  Action action;
  public void setPlayer(PlayerModel p){
    player = p;
  }
  public void initCollision(){
  }
  void setAction(Action a, PlayerActionEvent e) {
    a.start(e);
    action = a;
  }
  public Action getAction(){
    return action;
  }
  public abstract void update(float dt);
  public abstract void recover();
  public abstract void controll(Controller.Event e);
  public abstract boolean processPlayerActionEvent(PlayerActionEvent e);
  public abstract void pushAction();
  public abstract void popAction();
  public Stage getStage(){
    return player.getStage();
  }
  
  public abstract class Action{
    final Vector3D pv = new Vector3D();
    final Vector3D v3_1 = new Vector3D();
    int ptime;
    float pdur;
    boolean pend = true;
    public abstract void start(PlayerActionEvent event);
    public abstract AmpedEvent controll(Controller.Event e);
    public abstract void update(float dt);
    void pvset(float dur){
      if(dur > 0){
        pv.set(player.v);
        ptime = player.time;
        pdur = dur;
        pend = false;
      }else{
        pend = true;
      }
    }
    void pvmodify(Vector3D v){
      if(!pend){
        // w runs from 0 to 1 over pdur. With pdur 200 and 50 elapsed, w is 0.25 and v becomes 0.25
        // of itself plus 0.75 of pv. Blending stops once w reaches 1.
        float w = Math.min(1, (player.time - ptime) / pdur);
        float iw = 1 - w;
        v.set(v.x * w + pv.x * iw, v.y * w + pv.y * iw, v.z * w + pv.z * iw);
        pend = w >= 1;
      }
    }
  }
}
