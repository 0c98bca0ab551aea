/*
 * Runs a transition on one joint: it slerps the joint's adjust quaternion from the value captured
 * by setRot to a target, using the weight given by TransitKGLEffector. The joint is flagged as
 * adjusted whenever the result is not in its initial state.
 */
package raldelin.gfx.effect;

import raldelin.geom.KMath;
import raldelin.geom.Quaternion;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLScriptModel;

public class JointRotator extends TransitKGLEffector{
  
  
  final Quaternion q1 = new Quaternion();
  final Quaternion q2 = new Quaternion();
  
  JointModelBase.Joint joint;
  
  float lastw;
  
  
  public JointRotator(JointModelBase.Joint j){
    joint = j;
  }
  
  public JointRotator(KGLScriptModel m, int id){
    joint = m.getJoint(id);
    // Fails at once, naming the id and model, when the model has no such joint.
    if(joint == null) throw new NullPointerException("no joint : "+id + " for "+m);
  }
  
  public void setRot(Quaternion q){
    // The start value is the joint's adjustment at the moment setRot is called, so setRot must run
    // before the effect starts.
    joint.getAdjust(q1);
    q2.set(q);
  }
  public void setRot(Quaternion q, float w){
  }
  
  public Quaternion getRot(){
    // While the effect is attached this is the joint's live quaternion; when detached it is the
    // target.
    if(m != null) return joint.aq;
    return q2;
  }
  
  public JointModelBase.Joint getJoint(){
    return joint;
  }
  
  public void init(){
  }
  
  protected void giveEffect(float w){
    Quaternion.slerp(q1, q2, w, joint.aq);
    // When the blend lands on the initial quaternion the flag is cleared.
    joint.adjust = !joint.aq.isInit();
    
    // Kept only for toString.
    lastw = w;
  }
  
  boolean ok(Quaternion q){
    if(q.hasNaN()) return false;
    if(q.w == 0 && q.x == 0 && q.y == 0 && q.z == 0) return false;
    return true;
  }
  
  public void finish(){
  }
  
  public String toString(){
    // "n " marks an effect with no model attached.
    return super.toString() +" " + (m != null ? "  " : "n ")+
      "1:"+q1.toString(100) +" 2:"+q2.toString(100)+
      " q:"+joint.aq.toString(100)+ (joint.adjust ? "!" : " ") + "w:"+KMath.quantize(lastw, 10)+
      "  t:"+starttime + " - " + span;
  }
  
  
}
