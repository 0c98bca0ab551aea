package raldelin.gfx.effect;

import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.scp.KScript;

/**
 * 位置を振動させる。
 * 振動させるのはKGLScriptModelのposであり、視線ではない。
 */
public class Viberator extends KGLScriptModel.Effect{
  
  //振幅 : v=a*sin(wt)
  float vx, vy, vz;
  float freq;
  int dt; //msec
  int kind; //0:sin 1:random
  
  private Vector3D tv = new Vector3D();
  
  public void set(float x, float y, float z, float f, int t, int kind_){
    vx = x; vy = y; vz = z; freq = f; dt = t;
    kind = kind_;
  }
  
  public void finish(){
    // tv holds the offset currently applied, so subtracting it returns pos to where vibration
    // began.
    m.pos.sub(tv);
    tv.clear();
  }
  
  public int giveEffect(long t){
    int idt = (int)(t - starttime);
    // dt 0 or less vibrates until finished; otherwise the effect ends with 0 overshoot.
    if(idt >= dt && dt > 0) return 0; //尾が定義されてるのにその尾を越えた
    
    float w = 0;
    switch(kind){
      case 0:
        // idt is in ms, so freq is in radians per second.
        w = (float)Math.sin(idt * 0.001 * freq); break;
      case 1:
        w = KScript.rndc(freq);break; //[-w,w]
      default: break;
    }
      
    // Each call takes back the previous offset and adds the new one, mirrored in tv so init and
    // finish can undo it.
    m.pos.sub(tv);
    tv.clear();
    m.pos.add(vx * w, vy * w, vz * w);
    tv.add(vx * w, vy * w, vz * w);
    return -1;
    
  }
  
  public void init(){
    m.pos.sub(tv);
    tv.clear();
  }
  
}
