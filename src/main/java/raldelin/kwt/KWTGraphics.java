/*
 * Layers 2D drawing on top of a platform GLGraphics backend, picked at construction, and forwards
 * every kgl call to that backend unchanged. Setting a Fill or Stroke selects one of several
 * prebuilt pipeline objects. Fills then run as beginFill, processFill per vertex, endFill. Strokes
 * run as beginStroke, processStroke per point, endStroke: points are buffered with per-segment
 * normals and per-joint miter vectors, then drawn as quad strips on the inner and outer side.
 * Nested scissor clips walk a fixed linked chain forward in setClip and back in popClip, and init
 * rewinds it.
 */
package raldelin.kwt;

import raldelin.app.Console;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLArray;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLGraphicsMac;
import raldelin.gfx.GLGraphicsWin;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;

public class KWTGraphics extends GLGraphics{

  // GLGraphics objects
  // 
  private GLGraphics glg;
  /**
   * Each stroke pipeline exists once, and getStrokePipeline hands out these same instances, so the
   * inner and outer side can share one object; endStroke therefore calls set right before each
   * side's begin.
   */
  private BasicStroke basicstroke = new BasicStroke();
  private BevelStroke bevelstroke = new BevelStroke();
  private SmoothBevelStroke smoothbevelstroke = new SmoothBevelStroke();
  private BlendBevelStroke blendbevelstroke = new BlendBevelStroke();
  private SmoothBlendBevelStroke smoothblendbevelstroke = new SmoothBlendBevelStroke();
  /**
   * The fill pipelines are also single instances. setFill calls set on the chosen one at once, so
   * it keeps the last Fill's values until the next setFill.
   */
  private NullFill nullfill = new NullFill();
  private BasicFill basicfill = new BasicFill();
  private TextureFill texturefill = new TextureFill();
  private GradientFill gradientfill = new GradientFill();
  private GLFont font;
  private GLFontLayout fontlayout;
  
  // current fill and stroke state
  // 
  private Fill fill;
  /**
   * istroke is drawn on the side the negated joint vector points to, ostroke on the other side; a
   * null pipeline skips that side.
   */
  private Stroke istroke, ostroke;
  private StrokePipeline ispipe, ospipe;
  private FillPipeline fpipe;

  // shortcut functions for simple geometry 
  // 
  private Fill cfill;
  private Rectangle rect = new Rectangle();
  private Circle circle = new Circle();
  
  // for begin..end
  // 
  boolean infill;
  
  // for outline stroke
  // 
  int srnum;
  /**
   * Buffered stroke points; index i is the i-th distinct point.
   */
  float[] srx = new float[100];
  float[] sry = new float[100];
  /**
   * Unit normal of the segment ending at point i; index 0 has no segment and is filled in by
   * endStroke.
   */
  float[] srn1x = new float[100];
  float[] srn1y = new float[100];   // normal of segment (pre - poi)
  /**
   * Joint vector at point i, with length 1/cos of half the angle between the adjoining normals, so
   * offsetting by w along it keeps both adjoining edges w away from the path.
   */
  float[] srn2x = new float[100];
  float[] srn2y = new float[100];   // half vector of adjoining segment normals
  /**
   * pnx/pny hold the latest segment's normal; nx0/ny0 hold the first segment's normal, needed for
   * the start cap or to close the loop.
   */
  float pnx, pny, nx0, ny0;
  
  //- setClip ---------------------------------------------------------
  Clip clip;
  
  //- transform -------------------------------------------------------
  final KWTMatrix km_1 = new KWTMatrix();
  /**
   * Scratch objects reused by transform, multKWTMatrix and Clip.set, so their contents are only
   * valid within one call.
   */
  final Matrix m_1 = new Matrix();
  final Vector2D v2_1 = new Vector2D();
  final Vector2D v2_2 = new Vector2D();
  final Vector3D v3_1 = new Vector3D();
  final Vector3D v3_2 = new Vector3D();
  
  //- setGLGraphics ---------------------------------------------------
  KWTGraphics setGLGraphics(GLGraphics _g){
    // Swaps the backend and resets state through init, so the new backend gets culling and
    // blending off; returns this for chaining.
    glg = _g;
    init();
    return this;
  }
  
  //- constructor -----------------------------------------------------
  public KWTGraphics(){
    if(Console.isMac()){
      glg = new GLGraphicsMac();
    } else {
      glg = new GLGraphicsWin();
    }
    // setFill and setStroke run before cfill and the clip chain exist, so they must not touch
    // either; the default stroke has an inner side only.
    setFill(new Fill());
    setStroke(
      new Stroke(2,
        new KWTColor(0.5f, 0.5f, 0.5f, 0.5f),
        1.0f, 0.6283f
      ),
      null
    );
    cfill = new Fill();
    
    // preallocated chain of clip slots
    clip = new Clip();
    // Builds a chain of 16 slots, the head plus 15. setClip consumes one per call and throws when
    // the current slot has no next, so at most 15 clips can be nested.
    Clip lc = clip;
    for(int l = 0; l < 15; l++){
      Clip c = new Clip();
      lc.add(c); lc = c;
    }
    
    init();
  }

  //- kwth ------------------------------------------------------------
  float kwtx, kwty, kwtw, kwth;
  public float getkwth(){ return kwth; }
  
  //- init ------------------------------------------------------------
  void init(){
    kglSetEnable(2884, false);   // GL_CULL_FACE
    kglSetEnable(3042, false);   // GL_BLEND
    kglColorMask(true);
    infill = false;
    srnum = 0;
    while(clip.prev != null) clip = clip.prev;
  }
  

  //- setStroke -------------------------------------------------------
  public void setStroke(Stroke i, Stroke o){
    // Pipelines are resolved here, but their parameters are copied only in endStroke, so changes
    // to a Stroke object before endStroke still take effect.
    ispipe = getStrokePipeline(i);
    ospipe = getStrokePipeline(o);
    istroke = i; ostroke = o;
  }
  
  
  // getStrokePipeline 
  // 
  StrokePipeline getStrokePipeline(Stroke s){
    // A null stroke, type 0 or an unknown type all yield no pipeline, and endStroke skips that
    // side.
    if(s == null) return null;
    switch(s.type){
      case 0: return null;
      case 1: return basicstroke;
      case 2: return bevelstroke;
      case 3: return smoothbevelstroke;
      case 4: return blendbevelstroke;
      case 5: return smoothblendbevelstroke;
    }
    return null;
  }
  
  /**
   * Contract: set copies stroke parameters, begin sets GL state before the quad strip, draw emits
   * two vertices per path point, and end restores what begin changed.
   */
  abstract class StrokePipeline {
    abstract void set(Stroke stroke);
    abstract void begin();
    abstract void draw(float x, float y, float n1x, float n1y, float n2x, float n2y);
    abstract void end();
  }
  
  class BasicStroke extends StrokePipeline {
    float w;
    KWTColor c;
    void set(Stroke s){
      c = s.color;
      w = s.w;
    }
    void begin(){
      setColor(c);
    }
    void draw(float x, float y, float n1x, float n1y, float n2x, float n2y){
      // One vertex on the path and one offset by width w along the joint vector; each such pair is
      // one rung of the quad strip.
      kglVertex2f(x,                                 y);
      kglVertex2f(x + w*n2x, y + w*n2y);
    }
    void end(){}
  }
  
  class BevelStroke extends StrokePipeline {
    float w;
    float bx, by;
    float R, G, B, A;
    
    void set(Stroke s){
      w = s.w;
      // 0.003921569 is 1/255, mapping the byte to 0..1; & 0xff reads the signed Java byte as
      // unsigned first.
      R = (s.color.r & 0xff)*0.003921569f;
      G = (s.color.g & 0xff)*0.003921569f;
      B = (s.color.b & 0xff)*0.003921569f;
      A = (s.color.a & 0xff)*0.003921569f;
      // Unit direction built from s.dir as an angle in radians; draw compares segment normals
      // against it.
      bx = (float)Math.cos(s.dir);
      by = (float)Math.sin(s.dir);
    }
    void begin(){
      kglShadeModel(7424);   // GL_FLAT
    }
    void draw(float x, float y, float n1x, float n1y, float n2x, float n2y){
      // Alpha acts as the shading strength, not opacity: a normal facing the direction with A =
      // 0.5 adds 0.5 to each channel, clamped to 1. kglColor3f leaves alpha unset.
      float dot = (n1x*bx + n1y*by)*A;
      kglColor3f(KMath.clamp(R + dot, 0.0f, 1.0f), 
                 KMath.clamp(G + dot, 0.0f, 1.0f),
                 KMath.clamp(B + dot, 0.0f, 1.0f));
      kglVertex2f(x,                                 y);
      kglVertex2f(x + w*n2x, y + w*n2y);
    }
    void end(){}
  }

  class SmoothBevelStroke extends BevelStroke {
    /**
     * Same shading as BevelStroke, but GL_SMOOTH interpolates colours between rungs instead of
     * giving each quad one flat colour.
     */
    void begin(){
      kglShadeModel(7425);   // GL_SMOOTH
    }
  }
  
  class BlendBevelStroke extends StrokePipeline {
    float w;
    float bx, by;
    float A;
    void set(Stroke s){
      w = s.w;
      A = (s.color.a & 0xff)*0.003921569f;
      bx = (float)Math.cos(s.dir);
      by = (float)Math.sin(s.dir);
    }
    /**
     * Turns on blending with backend mode 5 for the whole strip; end switches blending off again.
     */
    void begin(){
      kglShadeModel(7424);   // GL_FLAT
      kglSetEnable(3042, true);   // GL_BLEND
      kglSetBlend(5);
    }
    void draw(float x, float y, float n1x, float n1y, float n2x, float n2y){
      float dot = (n1x*bx + n1y*by);
      float c, a;
      // Sides facing away from the direction become black, with opacity 1 + dot*A; for example,
      // dot -1 and A 0.5 give alpha 0.5. Sides facing toward it get c = 1 + dot*A, clamped, which
      // is 1 for any non-negative A, so they draw opaque white.
      if(dot < 0) {
        c = 0.0f;
        a = KMath.clamp(1.0f + dot*A, 0.0f, 1.0f);
      }
      else {
        c = KMath.clamp(1.0f + dot*A, 0.0f, 1.0f);
        a = 1.0f ;
      }
      kglColor4f(c, c, c, a);
      kglVertex2f(x,                                 y);
      kglVertex2f(x + w*n2x, y + w*n2y);
    }
    void end(){
      kglSetEnable(3042, false);   // GL_BLEND
    }
  }

  class SmoothBlendBevelStroke extends BlendBevelStroke {
    void begin(){
      kglShadeModel(7425);   // GL_SMOOTH
      kglSetEnable(3042, true);   // GL_BLEND
      kglSetBlend(5);
    }
  }
  
  //- setFill ---------------------------------------------------------
  public void setFill(Fill f){
    // A null fill switches drawing off but leaves the fill field at its old value.
    if(f == null) {
      fpipe = nullfill;
      return;
    }
    fill = f;
    switch(f.type){
    case 0:
      fpipe = nullfill;
      break;
    case 1:
      fpipe = basicfill;
      break;
    case 2:
      fpipe = gradientfill;
      break;
    case 3:
      // A texture fill with no texture falls back to a plain colour fill.
      fpipe = (f.bg != null)? texturefill : basicfill;
      break;
      default:
      fpipe = basicfill;
      break;
    }
    // GradientFill copies its colour values here, so later edits to the Fill need another setFill;
    // BasicFill and TextureFill keep references to the Fill's colour and matrix.
    if(fpipe != null) fpipe.set(fill);
  }
  
  public void setFill(float r, float g, float b, float a){
    cfill.color.set(r, g, b, a);
    setFill(cfill);
  }
  public void setFill(KWTColor c, float a){
    cfill.color.set(c);
    // Scales 0..1 to 0..255. Values above 127 become negative bytes with the same bits, which the
    // & 0xff reads elsewhere turn back into 128..255.
    cfill.color.a = (byte)(a*255.0f);
    setFill(cfill);
  }
  public void setFill(int p){
    cfill.color.set(p);
    setFill(cfill);
  }
  
  // Fill pipeline 
  // 
  
  abstract class FillPipeline {
    abstract void set(Fill f);
    abstract void begin();
    abstract void draw(float x, float y);
  }
  
  class NullFill extends FillPipeline {
    void set(Fill f){  }
    void begin(){  }
    void draw(float x, float y){  }
  }
  
  class BasicFill extends FillPipeline {
    KWTColor c;
    void set(Fill f){
      c = f.color;
    }
    void begin(){
      setColor(c);
      // Binds texture 0 so a texture left bound by an earlier draw does not tint the solid fill.
      kglBindTexture(0);
    }
    void draw(float x, float y){
      kglVertex2f(x, y);
    }
  }
  
  class TextureFill extends FillPipeline {
    KWTColor c;
    KWTMatrix m;
    Texture t;
    float iw, ih; 
    void set(Fill f){
      c = f.color; m = f.mat; t = f.bg;
      if(t != null){ iw = 1.0f/t.getWidth(); ih = 1.0f/t.getHeight(); }
    }
    void begin(){
      setColor(c);
      t.bind(KWTGraphics.this);
    }
    void draw(float x, float y){
      // Maps each vertex through the fill matrix to texture coordinates; the v coordinate is
      // negated.
      float tx = m.e1*x + m.e3*y + m.e5; 
      float ty = -(m.e2*x + m.e4*y) - m.e6;
      kglTexCoord2f(tx, ty);
      kglVertex2f(x, y);
    }
  }
  class GradientFill extends FillPipeline {
    float r1, g1, b1, a1, r2, g2, b2, a2;
    float dr, dg, db, da;
    KWTMatrix m;

    void set(Fill f){
      r1 = (f.color.r & 0xff)/(float)0xff;      
      g1 = (f.color.g & 0xff)/(float)0xff;      
      b1 = (f.color.b & 0xff)/(float)0xff;      
      a1 = (f.color.a & 0xff)/(float)0xff;      
      r2 = (f.gradcolor.r & 0xff)/(float)0xff;      
      g2 = (f.gradcolor.g & 0xff)/(float)0xff;      
      b2 = (f.gradcolor.b & 0xff)/(float)0xff;      
      a2 = (f.gradcolor.a & 0xff)/(float)0xff;
      dr = r2 - r1; dg = g2 - g1; db = b2 - b1; da = a2 - a1;
      m = f.mat; 
    }
    void begin(){
      kglShadeModel(7425);   // GL_SMOOTH
      kglBindTexture(0);
    }
    void draw(float x, float y){
      // The gradient position comes from the matrix's first row and is clamped, so points beyond
      // either end take that end's colour. For example, e1 = 0.01, e3 = 0, e5 = 0 gives t = 0.5 at
      // x = 50, the midpoint colour.
      float t = KMath.clamp(m.e1*x + m.e3*y + m.e5, 0.0f, 1.0f);
      kglColor4f(r1 + dr*t, g1 + dg*t, b1 + db*t, a1 + da*t);
      kglVertex2f(x, y);
    }
  }
  
  
  //- utils for KWTGraphics ------------------------------------------------------
  public final void kwtOrtho(double x, double y, double w, double h){
    kglMatrixMode(5889);   // GL_PROJECTION
    kglLoadIdentity();
    // w and h act as the right and bottom edges, not sizes, and y is the top, so y grows downward.
    // kwtOrtho(0, 0, 800, 600) gives kwtw 800 and kwth 600.
    kglOrtho(x, w, h, y, -1000.0, 1000.0);
    kglMatrixMode(5888);   // GL_MODELVIEW
    
    kwtx = (float)x; kwty = (float)Math.min(y, h); kwtw = (float)(w-x); kwth = (float)Math.abs(h-y);
  }
  
  public void setKWTRect(float x, float y, float w, float h){
    kwtx = x; kwty = y; kwtw = w; kwth = h;
  }

  int _vp[] = new int[4];
  Matrix _pjmat = new Matrix();
  float _kwtx, _kwty, _kwtw, _kwth;
  public void pushViewPort(){
    // Saves a single level only; a second pushViewPort before popViewPort overwrites the first
    // save.
    kglGetViewPort(_vp);
    kglGetMatrix(2983, _pjmat.e);   // GL_PROJECTION_MATRIX
    _kwtx = kwtx; _kwty = kwty; _kwtw = kwtw; _kwth = kwth;
  }
  
  public void popViewPort(){
    kglViewport(_vp[0], _vp[1], _vp[2], _vp[3]);
    kglMatrixMode(5889);   // GL_PROJECTION
    kglLoadMatrix(_pjmat.e);
    kglMatrixMode(5888);   // GL_MODELVIEW
    kwtx = _kwtx; kwty = _kwty; kwtw = _kwtw; kwth = _kwth;
  }
  
  //- transform -------------------------------------------------------
  
  public void transform(Place p){
    // The Place writes its transform into km_1, which is converted into the float matrix m_1 and
    // multiplied onto the current GL matrix.
    p.setMatrix(km_1).setInto(m_1);
    kglMultMatrix(m_1.e);
  }
  
  public void multKWTMatrix(KWTMatrix m){
    m.setInto(m_1);
    kglMultMatrix(m_1.e);
  }

  //- setColor --------------------------------------------------------
  public void setColor(KWTColor c){
    kglColor4ub(c.r, c.g, c.b, c.a);
  }
  //- Clip class -------------------------------------------------------
  
  static class Clip {
    Clip prev, next;
    final KWTMatrix km = new KWTMatrix();
    float sx, sy, sw, sh;
    void add(Clip c){ c.prev = this; next = c; }
    
    // intersect with the given rectangle
    void clip(float cx, float cy, float cw, float ch){
      // Turns widths into right and bottom edges, takes the overlap and converts back. For
      // example, (0,0,100,100) clipped by (50,20,100,50) gives (50,20,50,50); rectangles that do
      // not overlap give zero size.
      sw += sx; sh += sy;
      cw += cx; ch += cy;
      sx = (sx > cx)? sx: cx;
      sy = (sy > cy)? sy: cy;
      sw = ((sw<cw)? sw: cw) - sx;
      sh = ((sh<ch)? sh: ch) - sy;
      if(sw < 0) sw = 0; if(sh<0) sh = 0;
    }
    void scissor(KWTGraphics g){
      // Scissor coordinates count from the bottom edge, so y is flipped against kwty + kwth.
      g.kglScissor((int)sx, (int)(g.kwty+g.kwth-sy-sh), (int)sw, (int)sh);
    }
    void set(float x, float y, float w, float h, KWTGraphics g){
      Matrix m = g.m_1;
      // Uses the current modelview so the clip follows the drawing transform; only the top-left
      // and bottom-right corners are transformed.
      g.kglGetMatrix(2982, m.e); km.set(m);   // GL_MODELVIEW_MATRIX
      
      Vector2D p = g.v2_1.set(x, y).transform(km);
      Vector2D v = g.v2_2.set(x+w, y+h).transform(km).sub(p);
      
      sx = p.x; sy = p.y; sw = v.x; sh = v.y;
      // Intersecting with the parent keeps a nested clip from reaching outside the one around it.
      if(prev != null){
        clip(prev.sx, prev.sy, prev.sw, prev.sh);
      }
      scissor(g);
    }
    void unset(KWTGraphics g){
      // Leaving a clip restores the parent's scissor; leaving the outermost one sets a zero-sized
      // scissor.
      if(prev != null) prev.scissor(g);
      else g.kglScissor(0, 0, 0, 0);
    }  }
  
  //- pushClip --------------------------------------------------------
  public void pushClip(){
  }
  //- setClip --------------------------------------------------------
  public void setClip(float x, float y, float w, float h){
    // Fills the current slot, then advances, so clip always points at the next free slot; popClip
    // steps back to the most recent one.
    if(clip.next == null) throw new RuntimeException("clip buffer overflow");
    clip.set(x, y, w, h, this);
    clip = clip.next;
    
  }
  //- popClip --------------------------------------------------------
  public void popClip(){
    // With nothing pushed, popClip does nothing.
    if(clip.prev != null){
      clip = clip.prev;
      clip.unset(this);
    }
  }

  //- beginFill -------------------------------------------------------
  public void beginFill(){
    beginFill(6);   // GL_TRIANGLE_FAN
  }
  public void beginFill(int a){
    // Does nothing when a fill is already open or the fill is null. processFill then goes to
    // nullfill and draws nothing, and endFill skips kglEnd because infill stayed false.
    if(!infill && fpipe != nullfill){
      fpipe.begin();
      kglBegin(a); infill = true;
    }
  }
  //- processFill -----------------------------------------------------
  public void processFill(float x, float y){
    fpipe.draw(x, y);
  }
  //- endFill ---------------------------------------------------------
  public void endFill(){
    if(infill){
      kglEnd();
      infill = false;
    }
  }
  //- processStreamStroke ---------------------------------------------
  public void beginStroke(){
    srnum = 0;
    // Placeholder only; endStroke always overwrites index 0.
    srn2x[0] = 100.0f; srn2y[0] = 0.0f;
  }
  public void processStroke(float x, float y){
    srx[srnum] = x; sry[srnum] = y;
    if(srnum >= 1){
      // A repeat of the previous point is dropped without counting, which avoids a zero-length
      // normal and a division by zero below.
      if(y == sry[srnum-1] && x == srx[srnum-1]) return;
      // The normal is the segment direction turned a quarter turn: segment (0,0)->(10,0) gives
      // (0,-10), normalised to (0,-1).
      float nx = y-sry[srnum-1];
      float ny = srx[srnum-1]-x;
      float n = (float)(1.0/Math.sqrt(nx*nx + ny*ny));
      nx *= n; ny *= n;
      srn1x[srnum] = nx; srn1y[srnum] = ny;
      // From the third point on, the joint at the previous point is set from the two adjoining
      // normals.
      if(srnum > 1){
        float _nx = nx + pnx;
        float _ny = ny + pny;
        float dot = nx*pnx + ny*pny;
        // The sum of the two normals has length 2cos(h), and 0.5(dot+1) equals cos²(h), where h is
        // half the angle between them, so the result has length 1/cos(h). A right angle with
        // normals (1,0) and (0,1) gives (1,1), of length √2. The 0.02 floor caps the length at
        // about 7.07 for very sharp turns.
        float _n = (float)(1.0/Math.sqrt((_nx*_nx+_ny*_ny)*Math.max(0.02, 0.5f*(dot+1.0f))));
        _nx *= _n; _ny *= _n;
        srn2x[srnum-1] = _nx; srn2y[srnum-1] = _ny;
      } else {
        // First segment: keep its normal for the start cap or for closing.
        nx0 = nx; ny0 = ny;
      }
      pnx = nx; pny = ny;
    }
    srnum++;
  }
  
  public void endStroke(boolean close){
    // Fewer than two distinct points draws nothing.
    if(srnum < 2) return;
    if(close && srnum > 2){
      // Closing appends the first point again, which adds the closing segment and the joint at the
      // last original point. The joint between the closing and first segments is then stored at
      // both ends so the strip meets itself, and index 0 takes the closing segment's normal.
      processStroke(srx[0], sry[0]);
      float _nx = nx0 + pnx;
      float _ny = ny0 + pny;
      float dot = nx0*pnx + ny0*pny;
      float _n = (float)(1.0/Math.sqrt((_nx*_nx+_ny*_ny)*Math.max(0.02f, 0.5f*(dot+1.0f))));
      _nx *= _n; _ny *= _n;
      srn2x[0] = srn2x[srnum-1] = _nx;
      srn2y[0] = srn2y[srnum-1] = _ny;
      srn1x[0] = srn1x[srnum-1];
      srn1y[0] = srn1y[srnum-1];
    } else {
      // Open ends use the plain segment normal, so the ends are cut square to the path.
      srn2x[0] = nx0; srn2y[0] = ny0;
      srn2x[srnum-1] = srn1x[srnum-1];
      srn2y[srnum-1] = srn1y[srnum-1];
    }
    
    for(int l = 0; l < srnum; l++){
    }
    
    
    // draw inner side stroke 
    kglBindTexture(0);
    if(ispipe != null){
      ispipe.set(istroke); ispipe.begin();
      kglBegin(8);   // GL_QUAD_STRIP
        for(int l = 0; l < srnum; l++){
          // The inner side offsets along the negated joint vector; both sides pass the negated
          // segment normal for shading.
          ispipe.draw(srx[l], sry[l], -srn1x[l], -srn1y[l], -srn2x[l], -srn2y[l]);
        }
      kglEnd();
      ispipe.end();
    }
    
    // draw outside stroke 
    if(ospipe != null){
      ospipe.set(ostroke); ospipe.begin();
      kglBegin(8);   // GL_QUAD_STRIP
        for(int l = 0; l < srnum; l++){
          // The outer side offsets along the joint vector itself, so the two strips lie on
          // opposite sides of the path.
          ospipe.draw(srx[l], sry[l], -srn1x[l], -srn1y[l], srn2x[l], srn2y[l]);
        }
      kglEnd();
      ospipe.end();
    }
    
  }
  //- font ------------------------------------------------------------
  public final void setFont(GLFont font, GLFontLayout layout){
    this.font = font; fontlayout = layout;
  }
  public final void drawString(String s, float x, float y){
    // A font must be set first; with no layout, the font's default draw call is used.
    if(fontlayout == null) font.draw(s, x, y, this);
    else font.draw(s, x, y, fontlayout, this);
  }
  public final void drawString(String s, int start, int end, float x, float y){
    if(fontlayout == null) font.draw(s, start, end, x, y, this);
    else font.draw(s, start, end, x, y, fontlayout, this);
  }
  
  //- drawRect --------------------------------------------------------
  public final void drawRect(float x, float y, float w, float h, float round){
    // rect and circle are shared shape objects, reset on every call.
    rect.set(x, y, w, h, round);
    rect.draw(this);
  }
  
  //- fillRect --------------------------------------------------------
  public final void fillRect(float x, float y, float w, float h, float round){
    rect.set(x, y, w, h, round);
    rect.fill(this);
  }
  
  //- drawCircle ------------------------------------------------------
  public final void drawCircle(float x, float y, float w, float h){
    circle.set(x, y, w, h);
    circle.draw(this);
  }
  
  //- fillCircle ------------------------------------------------------
  public final void fillCircle(float x, float y, float w, float h){
    circle.set(x, y, w, h);
    circle.fill(this);
  }
  
  //- clearDepth ---------------------------------------------------
  public final void clearDepth(float x, float y, float w, float h){
    // Writes depth only: the test always passes and colour writes are off, so the quad sets a
    // depth near the far end of the ±1000 range that kwtOrtho sets, over the given rectangle.
    kglSetEnable(2929, true);   // GL_DEPTH_TEST
    kglDepthFunc(519);   // GL_ALWAYS
    kglColorMask(false);
    
    // The colour has no visible effect while the colour mask is off.
    kglColor1ui(0xffffffff);
    kglBegin(7);   // GL_QUADS
    kglVertex3f(x, y, -999.9f); kglVertex3f(x, y+h, -999.9f);
    kglVertex3f(x+w, y+h, -999.9f); kglVertex3f(x+w, y, -999.9f);
    kglEnd();
    
    
    kglSetEnable(2929, false);   // GL_DEPTH_TEST

    kglColorMask(true);
  }
  //- * all GL access functions redirect to glg  

  @Override
  public String kglGetString(int name) {
    // From here on, every kgl method forwards its arguments unchanged to the backend glg.
    return glg.kglGetString(name);
  }

  @Override
  public void kglFlush() { glg.kglFlush();
  }

  @Override
  public void kglClear(int m) { glg.kglClear(m); }

  @Override
  public void kglClear(int m, int x, int y, int w, int h) {
    glg.kglClear(m, x, y, w, h);
  }
  
  @Override
  public void kglClearColor(float r, float g, float b, float a){
    glg.kglClearColor(r, g, b, a);
  }

  @Override
  public void kglReadBuffer(int mode) { glg.kglReadBuffer(mode); }

  @Override
  public void kglReadPixels(int x, int y, int width, int height, int format,
    int type, Object pixels) {
    glg.kglReadPixels(x, y, width, height, format, type, pixels);
  }

  @Override
  public void kglAlphaFunc(int func, float ref) {
    glg.kglAlphaFunc(func, ref);
  }

  @Override
  public void kglColorMask(boolean b) { glg.kglColorMask(b); }

  @Override
  public void kglDepthFunc(int func) { glg.kglDepthFunc(func); }

  @Override
  public void kglDepthMask(boolean b) { glg.kglDepthMask(b); }

  @Override
  public void kglCullFace(int f) { glg.kglCullFace(f); }

  @Override
  public void kglSetEnable(int s, boolean b) { glg.kglSetEnable(s, b); }

  @Override
  public void kglStencilFunc(int func, int ref, int mask) {
    glg.kglStencilFunc(func, ref, mask);
  }

  @Override
  public void kglStencilOp(int fail, int zfail, int zpass) {
    glg.kglStencilOp(fail, zfail, zpass);
  }

  @Override
  public void kglFillMode(int v) { glg.kglFillMode(v); }

  @Override
  public void kglLineWidth(float f) { glg.kglLineWidth(f); }

  @Override
  public void kglPointSize(float f) { glg.kglPointSize(f); }

  @Override
  public void kglShadeModel(int v) { glg.kglShadeModel(v); }

  @Override
  public void kglPolygonOffset(float v) { glg.kglPolygonOffset(v); }

  @Override
  public void kglSetBlend(int blend) { glg.kglSetBlend(blend); }

  @Override
  public void kglScissor(int x, int y, int width, int height) {
    glg.kglScissor(x, y, width, height);
  }

  @Override
  public void kglBegin(int mode) { glg.kglBegin(mode); }

  @Override
  public void kglEnd() { glg.kglEnd(); }

  @Override
  public void kglColor3f(float r, float g, float b) {
    glg.kglColor3f(r, g, b);
  }

  @Override
  public void kglColor4f(float r, float g, float b, float a) {
    glg.kglColor4f(r, g, b, a);
  }

  @Override
  public void kglColor1ui(int rgba) { glg.kglColor1ui(rgba); }

  @Override
  public void kglColor4ub(byte r, byte g, byte b, byte a) {
    glg.kglColor4ub(r, g, b, a);
  }

  @Override
  public void kglVertex2f(float x, float y) { glg.kglVertex2f(x, y); }

  @Override
  public void kglVertex3f(float x, float y, float z) {
    glg.kglVertex3f(x, y, z);
  }

  @Override
  public void kglTexCoord2f(float u, float v) {
    glg.kglTexCoord2f(u, v);
  }

  @Override
  public void kglT2fV2f(float u, float v, float x, float y) {
    glg.kglT2fV2f(u, v, x, y);
  }

  @Override
  public void kglPointer(int type, GLArray a) {
    glg.kglPointer(type, a);
  }

  @Override
  public void kglDrawIndexed(int mode, int start, int end, int count,
      int type, Object indices) {
    glg.kglDrawIndexed(mode, start, end, count, type, indices);
  }

  @Override
  public void kglTextureStage(int s) { glg.kglTextureStage(s); }

  @Override
  public void kglTextureStageState(int pname, int param) {
    glg.kglTextureStageState(pname, param);
  }

  @Override
  public int kglGetTextureStageState(int pname) {
    return glg.kglGetTextureStageState(pname);
  }

  @Override
  public void kglBindTexture(int id) {
    glg.kglBindTexture(id); 
  }

  @Override
  public int kglCreateTexture() { return glg.kglCreateTexture(); }

  @Override
  public void kglDeleteTexture(int id) { glg.kglDeleteTexture(id); }

  @Override
  public void kglTexImage2D(int texid, int target, int level,
      int internalformat, int width, int height, int flags, int format,
      int type, Object pixels) {
    glg.kglTexImage2D(texid, target, level, internalformat, width, height, flags, format, type, pixels);
  }

  @Override
  public void kglTexSubImage2D(int target, int level, int xoffset,
      int yoffset, int width, int height, int format, int type,
      Object pixels) {
    glg.kglTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
  }

  @Override
  public void kglUnpackMode(int x, int y, int r, int a) {
    glg.kglUnpackMode(x, y, r, a);
  }

  @Override
  public void kglStartRenderTexture(Texture t, int x, int y, int w,
      int h, int fmt) {
    glg.kglStartRenderTexture(t, x, y, w, h, fmt);
  }

  @Override
  public void kglFinishRenderTexture() { glg.kglFinishRenderTexture(); }

  @Override
  public void kglRenderMode(int m) { glg.kglRenderMode(m); }

  @Override
  public void kglLightingColor(float r, float g, float b, float a) {
    glg.kglLightingColor(r, g, b, a);
  }

  @Override
  public void kglTexGen(int mode, Matrix m) { glg.kglTexGen(mode, m); }

  @Override
  public void kglDepthWrite(boolean b) { glg.kglDepthWrite(b); }

  @Override
  public void kglDepthWrite(int b) {
    glg.kglDepthWrite(b);
  }
  
  @Override
  public void kglSetupShadow(Texture shadowtex, Matrix mat, int shadowc) {
    glg.kglSetupShadow(shadowtex, mat, shadowc);
  }

  @Override
  public void kglFinishShadow(Texture shadowtex) {
    glg.kglFinishShadow(shadowtex);
  }

  @Override
  public void kglPushMatrix() { glg.kglPushMatrix(); }

  @Override
  public void kglPopMatrix() { glg.kglPopMatrix(); }

  @Override
  public void kglMultMatrix(float[] f) { glg.kglMultMatrix(f); }

  @Override
  public void kglLoadMatrix(float[] f) { glg.kglLoadMatrix(f); }

  @Override
  public void kglLoadIdentity() { glg.kglLoadIdentity(); }

  @Override
  public void kglMatrixMode(int mode) { glg.kglMatrixMode(mode); }

  @Override
  public void kglGetMatrix(int mode, float[] f) {
    glg.kglGetMatrix(mode, f);
  }

  @Override
  public void kglTranslate(float x, float y, float z) {
    glg.kglTranslate(x, y, z);
  }

  @Override
  public void kglScale(float sx, float sy, float sz) {
    glg.kglScale(sx, sy, sz);
  }

  @Override
  public void kglRotate(float angle, float x, float y, float z) {
    glg.kglRotate(angle, x, y, z);
  }

  @Override
  public void kglOrtho(double left, double right, double bottom,
      double top, double zNear, double zFar) {
    glg.kglOrtho(left, right, bottom, top, zNear, zFar);
  }

  @Override
  public void kglPerspective(double fovy, double aspect, double zNear, double zFar) {
    glg.kglPerspective(fovy, aspect, zNear, zFar);
  }
 
  @Override
  public void kglDeviceSize(int w, int h) { glg.kglDeviceSize(w, h); }

  @Override
  public void kglViewport(int x, int y, int w, int h) {
    glg.kglViewport(x, y, w, h);
  }

  @Override
  public void kglGetViewPort(int[] i) { glg.kglGetViewPort(i); }

  @Override
  public void kglPushAttrib(int bits) { glg.kglPushAttrib(bits); }

  @Override
  public void kglPopAttrib() { glg.kglPopAttrib(); }

  @Override
  public String kglCheckError() { return glg.kglCheckError(); }

}
