/*
 * Draws a mesh that is bent each frame along a path sampled from a joint's motion. setModelData
 * binds the mesh buffers and a renderer, and setMotion samples the joint into div matrices; both
 * must run before draw, which reads md, ptarray, mat and mrender. draw turns the local anime clock
 * into a frame t, moves each of md.pointnum points through the matrix chosen for its z minus t,
 * uploads the results to ptarray and renders. The start and fade overloads keep anime in step with
 * the base class animation.
 */
package raldelin.gfx;

import raldelin.data.ModelData;
import raldelin.data.MotionData;
import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;
import raldelin.gfx.img.Texture;

public class SwingBoomModel extends KGLModel{
  
  ModelData md;
  GLArray ptarray, uvarray, nmarray;
  public Texture[] tex;
  
  /**
   * Holds three floats per point, so it has room for 166 points; it is static, so every instance
   * writes into this same array.
   */
  static final float[] buf = new float[500];
  
  StaticModel sm;
  StaticModel.ModelRenderer mrender;
  
  Animation anime = new Animation();
  
  int matnum; //kfskel毎に定義
  Matrix[] mat; //kfskel毎に定義
  
  final Vector3D v3_1 = new Vector3D();
  final Matrix m_1 = new Matrix();
  
  public SwingBoomModel() {
    super();
    initAttrib();
  }
  
  public void setModelData(ModelData _md){
    md = _md;
    attr.rendertype = md.rendertype;
    
    tex = md.getTextures();
    ptarray = md.getPointArray();
    uvarray = md.getUVArray();
    nmarray = md.getNormalArray();
    
    sm = new StaticModel();
    sm.attr = attr;
    mrender = new StaticModel.ModelRendererLV2(md.face, ptarray, uvarray, nmarray, tex);
  }
  
  /** a: act波動用のアニメインフォ アクションアニメに対して*/
  public void setMotion(MotionData mot, JointModelBase.Joint j, Animation a, float scale, int div){
    matnum = div;
    mat = new Matrix[div];
    int pid = j.parts.id;

    // df works out to 0.7 * (starttime - endtime) / (div - 1), so samples run backward from
    // endtime to 70% of the way toward starttime; e.g. start 0, end 10, div 5 gives df -1.75 and
    // samples at 10, 8.25, 6.5, 4.75 and 3. A div of 1 divides by zero.
    final float df = (a.starttime * 0.7f + a.endtime * 0.3f - a.endtime) / (div - 1);
    for(int l = 0 ; l < div ; l++){
      mat[l] = new Matrix();
      mot.getMatrixAt(pid, a.endtime + df * l, mat[l])
        .scale(scale, scale, scale);
    }
  }
  
  public void setAnimation(Animation a){
    anime.set(a, 1, getClock().getTime());
  }
  
  /**
   * Each start and fade variant copies its range, speed and loop into anime because draw takes its
   * frame from anime, not from the base class.
   */
  public void startAnimation(float sf, float ef, float sp, boolean loop){
    anime.set(sf, ef, sp, loop, getClock().getTime());
    super.startAnimation(sf, ef, sp, loop);    
  }
  public void startAnimation(float sf, float ef, float sp, boolean loop, long time){
    anime.set(sf, ef, sp, loop, time);
    super.startAnimation(sf, ef, sp, loop, time);    
  }
  public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft){
    fadeinAnimation(sf, ef, sp, loop, ft, getClock().getTime());
  }
  public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft, long time){
    anime.set(sf, ef, sp, loop, time);
    super.fadeinAnimation(sf, ef, sp, loop, ft, time);    
  }
  
  @Override public boolean register(GLGraphics g){
    return mrender.register(g);
  }
  
  @Override public void unregister(GLGraphics g) {
    mrender.unregister(g);
  }
  
  @Override public void draw(Scene s, GLGraphics g){
    long time = getClock().getTime();
    float t = anime.getFrame(time);
    // The points are rewritten before the renderer draws, so each frame shows geometry for the
    // current t.
    updatePoints(t, g);
    mrender.draw(sm, s, g);
  }
  
//---------------------------------------------
  
  void updatePoints(float t, GLGraphics g){
    Vector3D v = v3_1;
    int num = md.pointnum;
    ModelData.Point[] pts = md.pts;
    for(int l = 0 ; l < num ; l++){
      ModelData.Point p = pts[l];
      // A larger z makes the point lag further behind t; p.z - t below 0 uses the first sample and
      // values of 1 or more use the last.
      Matrix m = matrixAt(p.z - t);
      // z is zeroed, so a point's z only picks its matrix and its x and y are placed in that
      // matrix's frame.
      v.set(p.x, p.y, 0).transform(m);
      buf[l * 3 + 0] = v.x;
      buf[l * 3 + 1] = v.y;
      buf[l * 3 + 2] = v.z;
    }
    // num * 3 * 4 counts num * 3 floats at 4 bytes each.
    ptarray.update(buf, 0, 0, num * 3 * 4, g);
  }

  public Matrix matrixAt(float t){
    if(t < 0) return mat[0];
    if(t >= 1) return mat[matnum - 1];
    
    // Example with matnum 5 and t 0.6: t * 4 is 2.4, so i is 2 and mat[2] and mat[3] are blended
    // at 0.4. Since t is below 1, i is at most matnum - 2 and i + 1 stays in range.
    int i = (int)(t * (matnum - 1));
    // The result is written into the shared m_1, so the returned matrix is overwritten by the next
    // call.
    return Matrix.interpolate34(mat[i], mat[i + 1], t * (matnum - 1) - i, m_1);

  }
  
}
