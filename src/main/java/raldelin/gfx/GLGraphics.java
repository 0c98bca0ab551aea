/*
 * Wraps a native rendering layer behind GL-style calls. Most methods forward directly to a private
 * native counterpart. The matrix calls are handled in Java on three static matrix stacks, and
 * kglMatrixMode chooses which stack they act on. Calls that change the selected stack or the
 * viewport set prjmdlupdated. kglBegin and kglDrawIndexed then run checkMatrixUpdated, which
 * rebuilds and uploads the combined matrix only when that flag is set. kglViewport clips a
 * viewport that leaves the device area recorded by kglDeviceSize and keeps a compensating matrix,
 * so kglDeviceSize should come first: with a device size of zero, every nonempty viewport clips to
 * nothing.
 */
package raldelin.gfx;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.MatrixStack;
import raldelin.gfx.img.Texture;

public abstract class GLGraphics implements GLConstants{
  
  /**
   * Fixed matrix applied last in checkMatrixUpdated, after the projection, the model-view and any
   * viewport clip matrix. Only elements 10 and 14 are changed from a new Matrix.
   */
  public static final Matrix d3dprj = new Matrix();
  static{ d3dprj.e[10] = 0.5f; d3dprj.e[14] = 0.5f; }
  /**
   * Compensating scale and offset for a clipped viewport, rebuilt on each kglViewport. vpcliped
   * tells checkMatrixUpdated whether to apply it. Both are per instance, unlike the static matrix
   * stacks.
   */
  public final Matrix vpclipmat = new Matrix();
  boolean vpcliped;
  
  //------------------------------------------ debug
  public String kglCheckError(){ return ""; }
  //--------------------------------------------
  
  // glGetString
  public String kglGetString( int name ){ return n_kglGetString( name ); }
  
  // glFlush
  public void kglFlush(){ n_kglFlush(); }
  
  // glClear
  public void kglClear( int mask ){ n_kglClear( mask ); }
  public void kglClear( int mask, int x, int y, int w, int h ){ n_kglClear( mask, x, y, w, h ); }
  public void kglClearColor( float r, float g, float b, float a ){ n_kglClearColor( r, g, b, a ); }
  public void kglReadBuffer( int mode ){ n_kglReadBuffer( mode ); }
  public void kglReadPixels( int x, int y, int width, int height, int format, int type, Object pixels ){ n_kglReadPixels( x, y, width, height, format, type, pixels ); }
  
  // glXXXXX
  
  public void kglAlphaFunc( int func, float ref ){ n_kglAlphaFunc( func, ref ); }
  public void kglColorMask( boolean b ){ n_kglColorMask( b ); }
  public void kglDepthFunc( int func ){ n_kglDepthFunc( func ); }
  public void kglDepthMask( boolean b ){ n_kglDepthMask( b ); }
  public void kglCullFace( int f ){ n_kglCullFace( f ); }
  public void kglSetEnable(int s,boolean b ){ n_kglSetEnable( s, b ); }
  public void kglStencilFunc( int func, int ref, int mask ){ n_kglStencilFunc( func, ref, mask ); }
  public void kglStencilOp( int fail, int zfail, int zpass ){ n_kglStencilOp( fail, zfail, zpass ); }
  public void kglFillMode( int v ){ n_kglFillMode( v ); }
  public void kglLineWidth( float f ){ n_kglLineWidth( f ); }
  public void kglPointSize( float f ){ n_kglPointSize( f ); }
  public void kglShadeModel( int v ){ n_kglShadeModel( v ); }
  /**
   * The value is scaled down by 100000 before it reaches the native layer, so an offset of 100 is
   * passed as 0.001.
   */
  public void kglPolygonOffset( float v ){ n_kglPolygonOffset( v * (1.0f/100000.0f) ); }
  public void kglSetBlend( int blend ){ n_kglSetBlend( blend ); }
  public void kglScissor( int x, int y, int width, int height ){ n_kglScissor( x, y, width, height ); }
  
  /**
   * Scratch matrix that kglTexGen and kglSetupShadow overwrite with the inverse of the current
   * model-view before combining it with their argument.
   */
  final Matrix mdlinv = new Matrix();
  /**
   * The stacks are static, so every GLGraphics instance shares the same matrices, the same current
   * stack and the same mode.
   */
  static final MatrixStack prjmat = new MatrixStack();
  static final MatrixStack mdlmat = new MatrixStack();
  static final MatrixStack texmat = new MatrixStack();
  /**
   * The currently selected stack. It becomes null after kglMatrixMode with an unknown mode, and
   * then only kglLoadMatrix has a path that does not use it.
   */
  static MatrixStack mat = mdlmat;
  static int matmode = 5888; // GL_MODELVIEW
  static boolean isprjmdl = true;
  
  /**
   * Cached result of checkMatrixUpdated, valid only while prjmdlupdated is false.
   */
  static final Matrix prjmdlmat = new Matrix();
  static       boolean prjmdlupdated = false;// projectionmatrix * modelmatrix
  
  // inline functions
  public void kglPushMatrix(){
    mat.push();
  }
  /**
   * Popping changes the top of the stack, so the combined matrix is marked stale. Pushing does not
   * set the flag.
   */
  public void kglPopMatrix(){
    mat.pop();
    prjmdlupdated |= true;
  }
  public void kglMultMatrix( final float[] f ){
    // Multiplies the top of the selected stack by f in place. f must hold at least 16 floats.
    mat.fmult44( f, mat.e );
    prjmdlupdated |= true;
  }
  public void kglLoadMatrix( final float[] f ){
    // When no known mode is selected, the matrix goes straight to the native layer under matmode,
    // and the cached combined matrix is not marked stale.
    if( mat == null ) n_kglSetMatrix(matmode,f);// direct
    else{
      System.arraycopy(f,0,mat.e,0,16);
      prjmdlupdated |= true;
    }
  }
  public void kglLoadIdentity(){
    mat.init();
    prjmdlupdated |= true;
  }
  /**
   * Selects which static stack later matrix calls act on; the modes are the GL enum values named
   * in the case comments. matmode keeps the raw value even when the mode is unknown.
   */
  public void kglMatrixMode( int mode ){
    switch( mode ){
    case 5888: mat = mdlmat; isprjmdl = true;  break; // GL_MODELVIEW
    case 5889: mat = prjmat; isprjmdl = true;  break; // GL_PROJECTION
    case 5890: mat = texmat; isprjmdl = false; break; // GL_TEXTURE
    default  : mat = null; // unknown
    }
    matmode = mode;
  }
  /**
   * Copies 16 floats from the top of the requested stack, regardless of the current mode. An
   * unrecognised mode returns without writing to f.
   */
  public void kglGetMatrix( int mode, float[] f ){
    Matrix m;
    switch( mode ){
    case 2982: m=mdlmat; break; // GL_MODELVIEW_MATRIX
    case 2983: m=prjmat; break; // GL_PROJECTION_MATRIX
    case 2984: m=texmat; break; // GL_TEXTURE_MATRIX
    default : return;
    }
    System.arraycopy( m.e,0,f,0,16 );
  }
  
  public void kglTranslate( float x, float y, float z ){
    mat.translate(x,y,z);
    prjmdlupdated |= true;
  }
  public void kglScale( float sx, float sy, float sz ){
    mat.scale(sx,sy,sz);
    prjmdlupdated |= true;
  }
  public void kglRotate( float angle, float x, float y, float z ){
    mat.rotate(angle,x,y,z);
    prjmdlupdated |= true;
  }
  public void kglOrtho( double left, double right, double bottom, double top, double zNear, double zFar ){
    // Each of the four edges is shifted by half a unit before the matrix is built. For example,
    // kglOrtho(0,640,480,0,...) spans 0.5 to 640.5 horizontally and 480.5 to 0.5 vertically.
    Matrix.ortho(left+0.5,right+0.5,bottom+0.5,top+0.5,zNear,zFar,mat);
    prjmdlupdated |= true;
  }
  public void kglPerspective( double fovy, double aspect, double zNear, double zFar ){
    Matrix.perspective((float)fovy,(float)aspect,(float)zNear,(float)zFar,mat);
    prjmdlupdated |= true;
  }
  
  /**
   * The last viewport as requested, before any clipping. kglGetViewPort returns these values.
   */
  static int vpx;
  static int vpy;
  static int vpw;
  static int vph;
  
  /**
   * Device size used to clip the viewport. Both values start at zero until kglDeviceSize is
   * called.
   */
  static int devw;
  static int devh;
  
  public void kglDeviceSize( int w, int h ){
    devw = w;
    devh = h;
  }
  
  public void kglViewport( int x, int y, int w, int h ){
    vpx = x;
    vpy = y;
    vpw = w;
    vph = h;
    // A viewport that lies fully inside the device is passed through unchanged, and the clip
    // matrix is reset.
    if( x >= 0
     && y >= 0
     && x+w <= devw
     && y+h <= devh ){
      vpcliped = false;
      vpclipmat.init();
    }
    else{
      // clip the viewport to the device and compensate with a clip matrix
      int cx = KMath.clamp(x,0,devw);
      int cw = KMath.clamp(x+w,0,devw)-cx;
      int cy = KMath.clamp(y,0,devh);
      int ch = KMath.clamp(y+h,0,devh)-cy;
      // vx and vy are the offset of the requested centre from the clipped centre, in units of half
      // the requested size. sx and sy are the ratio of requested to clipped size, zero when
      // nothing remains. Example with a 640x480 device and kglViewport(-160,0,640,480): cx=0,
      // cw=480, vx=(-160+320-0-240)/320=-0.25, sx=640/480≈1.33; cy=0, ch=480, vy=0, sy=1. The
      // native viewport becomes (0,0,480,480).
      float vx = (x+w*0.5f - cx - cw*0.5f) / (w*0.5f);
      float sx = cw == 0 ? 0 : (float)w/cw;
      float vy = (y+h*0.5f - cy - ch*0.5f) / (h*0.5f);
      float sy = ch == 0 ? 0 : (float)h/ch;
      vpcliped = true;
      vpclipmat.init();
      vpclipmat.scale( sx, sy, 1 );
      vpclipmat.translate( vx, vy, 0 );
      // From here on, the clipped rectangle is what reaches the native layer, while vpx to vph
      // keep the requested one.
      x=cx; y=cy; w=cw; h=ch;
    }
    prjmdlupdated |= true;
    // An empty clipped area still sends a 1x1 viewport at the origin rather than a zero size. In
    // that case the clip matrix has zero scale.
    if( w > 0 && h > 0 ) n_kglViewPort( x,y,w,h );
    else n_kglViewPort(0,0,1,1);
  }
  
  public void kglGetViewPort( final int[] i ){
    i[0] = vpx;
    i[1] = vpy;
    i[2] = vpw;
    i[3] = vph;
  }
  
  //------------------------------------------------------
  // glBegin,
  public void kglBegin( int mode ){
    // The combined matrix is uploaded only if something changed since the last draw.
    checkMatrixUpdated();
    n_kglBegin(mode);
  }
  public void kglEnd(){ n_kglEnd(); }
  public void kglColor3f( float r, float g, float b ){ n_kglColor3f(r,g,b); }
  public void kglColor4f( float r, float g, float b,float a ){ n_kglColor4f(r,g,b,a); }
  public void kglColor1ui( int rgba ){ n_kglColor1ui(rgba); }
  public void kglColor4ub( byte r, byte g, byte b, byte a ){ n_kglColor4ub(r,g,b,a); }
  public void kglVertex2f( float x, float y ){ n_kglVertex2f(x,y); }
  public void kglVertex3f( float x, float y, float z ){ n_kglVertex3f(x,y,z); }
  public void kglTexCoord2f( float u, float v ){ n_kglTexCoord2f(u,v); }
  public void kglT2fV2f( float u, float v, float x, float y ){ n_kglT2fV2f(u,v,x,y); }
  
  public void kglPointer( int type, GLArray array ){
    // A null array is passed as native reference 0.
    n_kglPointer(type,array == null ? 0L : array.getNativeRef());
  }
  
  public void kglDrawIndexed( int mode, int start, int end, int count, int type, Object indices ){
    checkMatrixUpdated();
    // GLArray indices are passed by their native reference; any other object is handed to the
    // native layer as is.
    if( indices instanceof GLArray )
      n_kglDrawIndexedR( mode, start, end, count, type, ((GLArray)indices).getNativeRef() );
    else
      n_kglDrawIndexed(  mode, start, end, count, type, indices );
  }
  //------------------------------------------------------
  // activeTexture
  public void kglTextureStage( int s ){ n_kglTextureStage(s); }
  // glTexStage
  public void kglTextureStageState( int pname, int param ){ n_kglTextureStageState(pname,param); }
  public int  kglGetTextureStageState( int pname ){ return n_kglGetTextureStageState(pname); }
  
  
  public void kglBindTexture( int id ){ n_kglBindTexture(id); }
  public int  kglCreateTexture(){ return n_kglCreateTexture(); }
  
  public void kglDeleteTexture( int id ){ n_kglDeleteTexture(id); }
  public void kglTexImage2D( int texid, int target, int level, int internalformat, int width, int height, int flags, int format, int type, Object pixels ){
    n_kglTexImage2D( texid, target, level, internalformat, width, height, flags, format, type, pixels );
  }
  public void kglTexSubImage2D( int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Object pixels ){
    n_kglTexSubImage2D( target, level, xoffset, yoffset, width, height, format, type, pixels );
  }
  public void kglUnpackMode( int x, int y, int r, int a ){ n_kglUnpackMode( x, y, r, a ); }
  
  // glBegin(FRAMEBUFFER)
  public void kglStartRenderTexture( final Texture t, final int x, final int y, final int w, final int h, final int fmt ){
    // 6402: GL_DEPTH_COMPONENT
    if( fmt == 6402 && t.getID() == 0 ){
      t.register(this);
      // GL_TEXTURE_2D, GL_RGB, GL_LUMINANCE, GL_UNSIGNED_BYTE
      kglTexImage2D( t.getID(), 3553, 0, 6407, w, h, 1, 6409, 5121, null );
    }
    n_kglStartRenderTexture( t.getID(), x, y, w, h, fmt );
  }
  // glEnd(FRAMEBUFFER)
  public void kglFinishRenderTexture(){ n_kglFinishRenderTexture(); }
  
  /**
   * フォグ、乗算、加算、面の裾など
   */
  public void kglRenderMode( int m ){ n_kglRenderMode( m ); }
  public void kglLightingColor( float r, float g, float b, float a ){ n_kglLightingColor( r, g, b, a ); }
  
  public void kglTexGen( int mode, Matrix param ){
    // Combines param with the inverse of the current model-view, then hands the 16 floats to the
    // native layer. The model-view stack is used whatever stack is currently selected.
    mdlmat.invert(mdlinv);
    param.mult34(mdlinv,mdlinv);
    n_kglTexGen( mode, mdlinv.e );
  }
  public void kglDepthWrite(final boolean b){ n_kglDepthWrite( b ? 1 : 0 ); }
  public void kglDepthWrite(final int b){ n_kglDepthWrite( b ); }
  
  //--------------------------------------------------------
  public void kglSetupShadow( Texture shadowtex, Matrix mat, int shadowc ){
    // Same inverse model-view step as kglTexGen, but using mult44 where kglTexGen uses mult34.
    // shadowtex must be non-null.
    mdlmat.invert(mdlinv);
    mat.mult44(mdlinv,mdlinv);
    n_kglSetupShadow( shadowtex.getID(), mdlinv.e, shadowc );
  }
  public void kglFinishShadow( Texture shadowtex ){
    n_kglFinishShadow( shadowtex.getID() );
  }
  
  //--------------------------------------------------------
  
  public void kglPushAttrib(int bits){ n_kglPushAttrib(bits); }
  public void kglPopAttrib(){ n_kglPopAttrib(); }
  
  //--------------------------------------------------------
  // private
  
  private void checkMatrixUpdated(){
    if( prjmdlupdated ){
      prjmat.mult44( mdlmat, prjmdlmat );
      if( vpcliped ){
        vpclipmat.mult44( prjmdlmat, prjmdlmat );
      }
      d3dprj.mult44( prjmdlmat, prjmdlmat );
      n_kglSetMatrix( 0, prjmdlmat.e );
      n_kglSetMatrix( 1, mdlmat.e );
      prjmdlupdated = false;
    }
  }
  
  //--------------------------------------------------------
  private native String n_kglGetString( int name );
  
  private native void n_kglFlush();
  
  private native void n_kglClear( int mask );
  private native void n_kglClear( int mask, int x, int y, int w, int h );
  private native void n_kglClearColor( float r, float g, float b, float a );
  private native void n_kglReadBuffer( int mode );
  private native void n_kglReadPixels( int x, int y, int width, int height, int format, int type, Object pixels );
  
  private native void n_kglAlphaFunc( int func, float ref );
  private native void n_kglColorMask( boolean b );
  private native void n_kglDepthFunc( int func );
  private native void n_kglDepthMask( boolean b );
  private native void n_kglCullFace( int f );
  private native void n_kglSetEnable( int s ,boolean b );
  private native void n_kglStencilFunc( int func, int ref, int mask );
  private native void n_kglStencilOp( int fail, int zfail, int zpass );
  private native void n_kglFillMode( int v );
  private native void n_kglLineWidth( float f );
  private native void n_kglPointSize( float f );
  private native void n_kglShadeModel( int v );
  private native void n_kglPolygonOffset( float v );
  private native void n_kglSetBlend( int blend );
  private native void n_kglScissor( int x, int y, int width, int height );
  
  
  private native void n_kglBegin( int mode );
  private native void n_kglEnd();
  private native void n_kglColor3f( float r, float g, float b );
  private native void n_kglColor4f( float r, float g, float b,float a );
  private native void n_kglColor1ui( int rgba );
  private native void n_kglColor4ub( byte r, byte g, byte b, byte a );
  private native void n_kglVertex2f( float x, float y );
  private native void n_kglVertex3f( float x, float y, float z );
  private native void n_kglTexCoord2f( float u, float v );
  private native void n_kglT2fV2f( float u, float v, float x, float y );
  private native void n_kglPointer( int type, long ref );
  private native void n_kglDrawIndexed( int mode, int start, int end, int count, int type, Object indices );
  private native void n_kglDrawIndexedR( int mode, int start, int end, int count, int type, long indices );
  
  private native void n_kglTextureStage(int s);
  private native void n_kglTextureStageState( int pname, int param );
  private native int  n_kglGetTextureStageState( int pname );
  
  private native void n_kglBindTexture( int id );
  private native int  n_kglCreateTexture();
  private native void n_kglDeleteTexture( int id );
  private native void n_kglTexImage2D( int texid, int target, int level, int internalformat, int width, int height, int flags, int format, int type, Object pixels );
  private native void n_kglTexSubImage2D( int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Object pixels );
  private native void n_kglUnpackMode( int x, int y, int r, int a );
  
  private native void n_kglStartRenderTexture( int id, int x, int y, int w, int h, int fmt );
  private native void n_kglFinishRenderTexture();
  
  private native void n_kglRenderMode(int m);
  private native void n_kglLightingColor( float r, float g, float b, float a );
  
  private native void n_kglTexGen( int mode, float[] param );
  private native void n_kglDepthWrite(int b);
  
  private native void n_kglSetupShadow( int texid, float[] mat, int shadowc );
  private native void n_kglFinishShadow( int texid );
  
  private native void n_kglSetMatrix( int mode, float[] f );
  private native void n_kglViewPort(  int x, int y, int w, int h );
  
  private native void n_kglPushAttrib(int bits);
  private native void n_kglPopAttrib();
  
}
