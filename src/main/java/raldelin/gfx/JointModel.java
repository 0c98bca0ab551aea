/*
 * Holds one optional model per joint and draws each one under its joint's matrix. register and
 * unregister forward to every non-null model. draw pushes and pops the matrix around each part, so
 * the stack stays balanced even for hidden parts. getSnapShot copies the models and the current
 * joint matrices into a new instance and resets its frame counter.
 */
package raldelin.gfx;

import raldelin.data.MotionData;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;

public class JointModel extends JointModelBase{
  public KGLModel[] models;
  
  JointModel(){}
  public JointModel( MotionData md ){
    super( md );
    models = md.getModels();
  }
  
  //-----------------------------------------------
  
  public boolean register(GLGraphics g){
    for( int l=0; l<models.length; l++ ){
      if( models[l] != null ) models[l].register(g);
    }
    // Always returns true.
    return true;
  }
  
  public void unregister(GLGraphics g){
    for( int l=0; l<models.length; l++ ){
      if( models[l] != null ) models[l].unregister(g);
    }
  }
  
  //-----------------------------------------------
  public void draw(Scene s, GLGraphics g) {
    int size = motion.partsnum;
    // Parts are counted by motion.partsnum, so models and joint need at least that many entries.
    for( int l=0; l<size; l++ ){
      g.kglPushMatrix();
        g.kglMultMatrix(joint[l].matrix.e);  // resultmatrix
        if( joint[l].visible                 // joint visibility
         && models[l] != null
         && models[l].attr.visible ){        // model visibility
          models[l].draw(s,g);
        }
      g.kglPopMatrix();
    }
  }
  
  public int numElement(){ return models.length; }
  public KGLModel elementAt(int i){
    // Out-of-range indices and empty slots both return KGL_NULL rather than null.
    if( i < 0 || i >= models.length ) return KGL_NULL;
    return models[i] != null ? models[i] : KGL_NULL;
  }
  
  public Rect3D getModelBounds( Rect3D r, Matrix m ){
    // Starts as an inverted box at ±10000. If there are no non-null models, it is returned
    // unchanged.
    r.set(10000, 10000, 10000, -10000, -10000, -10000);
    Rect3D r2 = new Rect3D();
    Matrix mat = new Matrix();
    for( int l=0; l<joint.length; l++ ){
      if( models[l] != null ){
        // Each model's bounds are taken under m combined with its joint matrix.
        mat.set(m).mult34(joint[l].matrix);
        models[l].getModelBounds(r2, mat);
        r.expand( r2 );
      }
    }
    return r;
  }
  
  public KGLModel getSnapShot() {
    JointModel m = new JointModel();
    m.motion = motion;
    m.init();
    m.attr.set( attr );
    m.models = new KGLModel[models.length];
    for( int l=0; l<models.length; l++ ){
      // Each model's snapshot is cast to StaticModel, so a model whose snapshot is another type
      // fails here.
      m.models[l] = models[l] != null ? (StaticModel)models[l].getSnapShot() : null;
    }
    for( int l=0; l<motion.partsnum; l++ ){
      m.joint[l].matrix.set( joint[l].matrix );
    }
    m.lastframe = 0;
    return m;
  }
  
}
