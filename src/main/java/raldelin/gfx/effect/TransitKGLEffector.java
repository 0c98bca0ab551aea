/*
 * Base for effects that change from a start state to an end state. giveEffect(long) turns elapsed
 * time into a weight from 0 to 1, shaped by pow, and passes it to the subclass's
 * giveEffect(float). It returns -1 until the weight reaches 1, then the overshoot in ms. setTime
 * must be called first, since span starts at 0.
 */
package raldelin.gfx.effect;

import raldelin.gfx.KGLConstants;
import raldelin.gfx.KGLScriptModel;

/**
 * 遷移系エフェクトの基本型。
 * 遷移系：a→bへの変化とか。
 */
public abstract class TransitKGLEffector extends KGLScriptModel.Effect implements KGLConstants{
  
  float span; //fadeinするミリ秒数
  float pow; //遷移速度。1->直線 2->加速付き
  
  int end;
  
  public TransitKGLEffector(){
  }
  
  public void setTime(float dt){
    span = dt;
    pow = 1;
  }
  public void setTime(float dt, float p){
    span = dt;
    pow = p;
  }
  
  public final int giveEffect(long t){
    float dt = t - starttime;
    
    // A time before starttime clamps to 0, holding the start state. Example: span 1000, pow 2, dt
    // 500 give 0.5, then 0.25.
    float w = Math.max(dt / span, 0.f);
    w = w > 1.f ? 1.f : w;
    w = (float)Math.pow(w, pow);
    
    giveEffect(w);
    
    return w < 1.f ? -1 : (int)(dt - span);
  }
  
  /**
   * 子クラスでこれをoverrideすればよい
   * @param w 0 ~ 1
   */
  protected abstract void giveEffect(float w);
  
  
}
