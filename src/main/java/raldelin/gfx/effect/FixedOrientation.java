/*
 * Each tick replaces the model's rotation with a yaw about the y axis. The yaw combines the facing
 * of the player found by useridhash, a fixed offset dir in degrees, and the horizontal view
 * heading of the battle camera. It reads the running client through GetAmped2.getAmped2() and
 * skips those parts when the client, stage or player is absent. It always returns -1, so it runs
 * until it is finished from outside.
 */
package raldelin.gfx.effect;

import ga2.client.GetAmped2;
import ga2.gfx.Camerawork;
import ga2.stage.PlayerModel;

import raldelin.geom.KMath;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLConstants;
import raldelin.gfx.KGLScriptModel;

/**
 * ゲーム中使用限定。使用者のdirが30とかいうときにカワイソスな勘違いに陥って横向きになることを防ぐ
 * dirにはカメラの向きに対する考慮が含まれる。
 */
public class FixedOrientation extends KGLScriptModel.Effect implements KGLConstants{
  final Vector3D r1 = new Vector3D();
  final Vector3D v3_1 = new Vector3D();
  final Quaternion q_1 = new Quaternion();
  
  int useridhash;
  float dir;
  
  
  public FixedOrientation(){
  }
  
  public void set(int idhash, float _dir){
    useridhash = idhash;
    dir = _dir;
  }
  
  public void init(){
  }
  
  public final int giveEffect(long t){
    float _dir = 0;
    GetAmped2 ga21 = GetAmped2.getAmped2();
    if(ga21 != null && ga21.getStageConnector() != null && ga21.getStageConnector().getStage() != null){
      PlayerModel pm = ga21.getStageConnector().getStage().getPlayerForUserID(useridhash);
      if(pm != null){
        // The angle is 2π - pm.dir + dir in radians; e.g. pm.dir 0.5 and dir 90 give 6.283 - 0.5 +
        // 1.571 = 7.354 rad. With no player found, _dir stays 0 apart from the camera term.
        _dir = (float)(2 * Math.PI); //en:RHCに
        _dir -= pm.dir; //pm.dir:rad
        _dir += dir / 360.f * (float)(2 * Math.PI);
      }
      
      //カメラから見てるからカメラの方向への回転を適用する
      //逆に言うとカメラの動きに追従してしまうけどこれは許容する
      if(ga21.getStageConnector().getCamerawork() instanceof Camerawork.Battle){
        Camerawork.Battle camera = (Camerawork.Battle)ga21.getStageConnector().getCamerawork();
        //eye→toを求めてx-zでdirを。それを回転角に加算

        Object[] o = camera.getFocusData();
        // Entries 2 and 3 of the focus data are used as the eye and target positions.
        Vector3D eye = (Vector3D)o[2];
        Vector3D to = (Vector3D)o[3];
        float vx = to.x - eye.x;
        float vz = to.z - eye.z;
        
        //vxvzのdir
        final Vector3D a = new Vector3D(vx, 0, vz);
        a.normalize();
        float ndir = KMath.getDir(a.x, a.z);
        
        _dir += ndir;
        
      }
    }

    // m.rot is reset before the yaw is composed onto it, so the rotation does not build up from
    // frame to frame.
    m.rot.set(new Quaternion());
    q_1.set(new Quaternion());
    r1.set(0,1,0);
    Quaternion.getRotateQuaternion(_dir, r1, q_1);
    q_1.synthesize(m.rot, m.rot);
    m.rot.normalize();
    
    return -1;
  }
  
  public void finish(){
  }
  
}
