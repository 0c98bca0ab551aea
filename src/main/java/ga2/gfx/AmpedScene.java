/*
 * Extends the engine's Scene with stage-aware rendering. It adds stage parts as scene models and
 * keeps an active layer that filters which models are drawn, applying that layer's light and
 * post-effect settings. Each update fits an orthographic light box around the camera and collects
 * shadow casters into a fixed pool. predraw renders those casters into a shadow texture before the
 * main pass samples it. draw chooses plain rendering, a post-effect path (depth and colour to
 * textures, then blur, depth-of-field and bloom), or a one-shot capture that writes three PNG
 * files. The nested renderer switches on the scene's render mode, which these methods set around
 * each pass.
 */
package ga2.gfx;

import ga2.data.AmpedStageData;
import ga2.setting.GameSetting;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;

import javax.imageio.ImageIO;

import raldelin.app.Console;
import raldelin.data.ModelData;
import raldelin.data.ModelFace;
import raldelin.data.PostEffectData;
import raldelin.geom.Matrix;
import raldelin.geom.MatrixUtil;
import raldelin.geom.Polygon;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Attribute;
import raldelin.gfx.GLFunction;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.KGLConstants;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.ModelRendererFactory;
import raldelin.gfx.Scene;
import raldelin.gfx.StaticModel;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.PixelSample;
import raldelin.gfx.img.PlainTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.KWTGraphics;

public class AmpedScene extends Scene {

  /**
   * Stage whose parts become scene models and whose data supplies layers, collision polygons and
   * layer-containment tests.
   */
  AmpedStageView stage;
  /**
   * Index of the active layer; -1 means none applied yet, and setStage resets it so the next
   * setStageLayer call reapplies the layer even for the same index.
   */
  int lidx = -1;
  /**
   * Null when lidx is out of range; drawModel and drawDepthModel then skip layer filtering
   * entirely.
   */
  AmpedStageData.Layer layer;

  //
  boolean shadowmapping = false;
  /**
   * Length of the view slice covered by the shadow box, and how far behind the eye its extra
   * anchor point sits.
   */
  float shadowdistance = 20.0f;
  /**
   * Upper limit on the vertical extent of the shadow box; update clamps to it.
   */
  float shadowheight = 18.0f;
  /**
   * Vertical lift added to the anchor point behind the eye.
   */
  float shadowoffs = 1.0f;
  /**
   * Count of shadow pool entries filled this frame; update resets it before refilling.
   */
  int snum = 0;
  /**
   * Preallocated pool reused every frame; casters beyond its length are not drawn into the shadow
   * map.
   */
  DrawingModel[] shadows;
  final Rect3D shadowrect = new Rect3D();
  final Matrix shadowmat = new Matrix();
  final Matrix shadowtexmat = new Matrix();
  public PlainTexture shadowtex;
  /**
   * Shadow texture size, used when register creates shadowtex and for the viewport in predraw.
   */
  int stw = 512, sth = 512;
  
  //
  boolean postefx;
  /**
   * Post-effect and capture targets, created lazily on first use and set to null by register and
   * unregister so they are rebuilt for the current graphics.
   */
  public PlainTexture rendertex, depthtex, doftex, bloomtex;
  /**
   * Supplies the bloom colour, the bloom feedback colour and the focus depth used in drawtotex and
   * dofparam.
   */
  PostEffectData postefxdata = new PostEffectData();
  float focusz, hazetime;
  /**
   * World point projected in dofparam to give the depth-of-field focus depth.
   */
  public Vector3D focuspos = new Vector3D();

  //
  String capturefile; int capx=0, capy=200, capw=800, caph=300;
  /**
   * When set, models with a nonzero ignorelayer value bypass the layer test, and models under an
   * ancestor whose value is 3 are hidden.
   */
  public boolean ignorelayer;
  MatrixUtil matutil;

  // work buffers
  final int[] i_1 = new int[4];
  final Vector3D v3_1 = new Vector3D();
  final Vector3D v3_2 = new Vector3D();
  final Matrix m_1 = new Matrix();

  /**
   * Defaults: 500 and 300 passed to Scene, room for 100 shadow casters.
   */
  public AmpedScene() {
    this(500, 300, 100);
  }
  /**
   * cap3 sizes the shadow pool; every slot gets a DrawingModel up front so update never allocates.
   */
  public AmpedScene(int cap1, int cap2, int cap3) {
    super(cap1, cap2);
    shadows = new DrawingModel[cap3];
    for (int l=0; l<cap3; l++) {
      shadows[l] = new DrawingModel();
    }
  }

  /**
   * Adds every part's model to the scene; resetting lidx forces the next setStageLayer to reload
   * layer, light and effect.
   */
  public void setStage(AmpedStageView s) {
    stage = s;
    for (int l=0; l<s.parts.length; l++) {
      add(s.parts[l].kgl);
    }
    lidx = -1;
  }
  public AmpedStageView getStage() {
    return stage;
  }
  /**
   * Takes the light from GameSetting, then copies its colour onto stage parts flagged stagelight.
   */
  public void setStageLight(int lightid) {
   setLight(GameSetting.getSetting().getStageLight(lightid));
   updateStageLight();
  }
  public void setStageEffect(int efxid) {
   postefxdata = GameSetting.getSetting().getStageEffect(efxid);
  }
  /**
   * Needs a stage to be set; each stagelight part gets the light's pr, pg, pb with alpha 1.
   */
  public void updateStageLight() {
   for (int l=0; l<stage.parts.length; l++) {
    if (stage.parts[l].stagelight) {
     stage.parts[l].kgl.setColor
      (light.pr, light.pg, light.pb, 1);
    }
   }
  }

  /**
   * Does nothing without stage data or when the index is unchanged; for example, with 3 layers,
   * lyr 5 clears layer and still records lidx 5.
   */
  public void setStageLayer(int lyr) {
    if (stage==null || stage.data==null) return;
    if (lyr!=lidx) {
      if (lyr>=0 && lyr<stage.data.layers.size()) {
        layer = (AmpedStageData.Layer)(stage.data.layers.get(lyr));
      }
      else {
        layer = null;
      }
      // A "layerlight" param on the stage data keeps the current light and effect when layers
      // change.
      if (layer != null && stage.getStageData().getParam("layerlight")==null) {
        setStageLight(layer.lightid); //change scene light
        setStageEffect(layer.efxid);
      }
      lidx = lyr;
    }
  }

  /**
   * The texture size only takes effect when register next creates shadowtex; predraw reads stw and
   * sth every frame.
   */
  public void setShadowParam(float d, float h, float o, int tw, int th) {
    shadowdistance = d;
    shadowheight = h;
    shadowoffs = o;
    stw = tw;
    sth = th;
  }
  public void setShadowParam(float d, float h, float o) {
    shadowdistance = d;
    shadowheight = h;
    shadowoffs = o;
  }
  public void setShadowParam(float d, float h) {
    shadowdistance = d;
    shadowheight = h;
  }
  /**
   * Requests are ignored when GLFunction.useShadow() is false; post effects below are gated by the
   * same check.
   */
  public void enableShadowMapping(boolean b) {
    shadowmapping = b && GLFunction.useShadow();
  }
  public void enablePostEffect(boolean b) {
    postefx = b && GLFunction.useShadow();
  }

  /**
   * Forwards with zero for the extra parameters so the mute check below also covers this form.
   */
  @Override
  public void addQuake(KGLScriptModel kgl, int type,
                       int vtype, float vx, float vy, float vz) {
    addQuake(kgl, type, vtype, vx, vy, vz, 0, 0, 0, 0);
  }
  @Override
  public void addQuake(KGLScriptModel kgl, int type,
                       int vtype, float vx, float vy, float vz,
                       float w, int vreso, int attentype, int livetime) {
    // Muted sources (no stage, or outside the active room layer) produce no quake.
    if (mute(kgl)) return;
    super.addQuake(kgl, type, vtype, vx, vy, vz, w, vreso, attentype, livetime);
  }

  /**
   * Arms a capture of a w by h region for the next draw; drawandcapture clears capturefile
   * afterwards, so each call yields one set of files.
   */
  public void beginCapture(String s, int x, int y, int w, int h) {
   capturefile = s;
   capx = x;
   capy = y;
   capw = w;
   caph = h;
  }

  Polygon[] polybuf;
  /**
   * Returns the fraction along w of the nearest hit, or -1 when nothing is hit or no stage is set.
   * Each hit shortens the tested segment to w scaled by t: a hit at r 0.5 gives t 0.5, then a hit
   * at 0.4 on the shorter segment gives t 0.2. A single hit at exactly r 1 leaves t at 1, which is
   * reported as -1.
   */
  @Override
  public float collisionCheck(Vector3D q, Vector3D w) {
    if (stage==null) return -1;
    // Allocated on first use and reused; getPolygons fills it and returns the count c.
    if (polybuf==null) polybuf = new Polygon[1200];
    Polygon[] p = polybuf;
    AmpedStageData d = stage.data;
    int c = d.getPolygons(q, w, p);
    float t = 1.0f, r;
    v3_2.set(w);
    for (int l=0; l<c; l++) {
      if ((r=p[l].check(q, v3_2, v3_1)) >= 0) {
        t*=r; v3_2.set(w).scale(t);
      }
    }
    return t==1.0f ? -1 : t;
  }

  
  /*------------------------------------------------------------------------*/
  @Override
  public boolean register(GLGraphics g) {
    // Creates the shadow texture at the current stw by sth, and drops post-effect textures so
    // drawtotex or drawandcapture recreate them.
    super.register(g);
    shadowtex = new PlainTexture(stw, sth);
    rendertex = null;
    depthtex = null;
    doftex = null;
    bloomtex = null;
    return true;
  }

  @Override
  public void unregister(GLGraphics g) {
    super.unregister(g);
    shadowtex = null;
    rendertex = null;
    depthtex = null;
    doftex = null;
    bloomtex = null;
  }

  @Override
  public void update() {
    // The stage updates before the base scene so the base update sees its changes; snum is reset
    // afterwards so the pool is refilled from scratch.
    if (stage != null) {
      stage.update(this);
    }
    super.update();
    snum = 0;
    if (shadowmapping) {
      if (camera != null) {
        //camera.eye-forward*distance+yoffs
        Vector3D pt = v3_1
          .set(camera.foward).scale(-shadowdistance).add(camera.eye)
          .add(0, shadowoffs, 0);
        // Anchor point = eye - forward*shadowdistance + (0, shadowoffs, 0); eye (0,2,0), forward
        // (0,0,1), distance 20, offset 1 gives (0,3,-20). The box around the near slice is grown
        // to include that point.
        camera.getBoundsRect(
          camera.znear, camera.znear+shadowdistance,
          shadowrect
        ).expand(pt);
        // s is the vertical half extent, padded by 1. If the full height 2s exceeds shadowheight,
        // the bottom is raised and the top edge y+s stays put: s 12, height 18 gives dh 6, y up by
        // 3, s 9.
        shadowrect.s += 1.0f;
        if (shadowheight < shadowrect.s*2) {
          float dh = shadowrect.s*2 - shadowheight;
          shadowrect.y += dh*0.5f;
          shadowrect.s = shadowheight*0.5f;
        }
      }
      else {
        // Without a camera, a fixed box centred at the origin is used.
        shadowrect.set(0, 0, 0, shadowdistance, shadowheight, shadowdistance);
      }
      //
      Matrix.ortho(
        -shadowrect.r, shadowrect.r, shadowrect.t, -shadowrect.t,
        -shadowrect.s, shadowrect.s, shadowmat
      );
      shadowmat.lookAt(
        v3_2.set(0.0f,-1,0),
        v3_3.set(0.0f,0,1)
      ).translate(-shadowrect.x,-shadowrect.y,-shadowrect.z);
      //
      shadowtexmat.init();
      float[] f = shadowtexmat.e;
      f[14]=f[13]=f[12]=f[10]=f[5]=f[0] = 0.5f;
      // The vertical texture axis is flipped except on Mac.
      if (!Console.isMac()) {
      f[5] = -0.5f;
      }
      shadowtexmat.mult44(shadowmat);
      // add models...
      int size = models.size();
      // Each top-level model is tried in reverse order with no parent matrix; children are reached
      // through the recursion.
      for (int l=size-1; l>=0; l--) {
        addShadowScriptModel(
          shadowrect,
          (KGLScriptModel)models.get(l),
          null
        );
      }
    }
  }
  /**
   * シャドウマップに描画するモデルを登録します。
   * @param sr クリッピング空間の矩形
   * @param m KGLScriptModel インスタンス
   * @param pmat 親階層の変換行列
   */
  protected final boolean addShadowScriptModel(
   Rect3D sr, KGLScriptModel m, Matrix pmat
  ) {
    // Bit 0x02 of the shadow state marks a caster; bit 0x01, tested in drawModel, marks a
    // receiver.
    if ((m.getShadowState()&0x02)==0) return false;
    boolean ret=false;
    // Models that fail the bounds test and lack absoluteshadow are skipped along with all their
    // children.
    if (m.bounds.contains(sr) || m.absoluteshadow) {
      // A full pool drops this model and its subtree for the frame.
      if (snum >= shadows.length) return false;
      DrawingModel d = shadows[snum++];
      // For a child, a model with a source connection uses its own global matrix; otherwise it
      // uses the parent matrix times its local matrix. Bounds are always moved into the parent's
      // space.
      if (pmat != null) {
        if (m.srcconn != null) {
          d.set(m.getGlobalMatrix(m_1));
        }
        else {
          d.set(pmat).mult34(m.mat);
        }
        d.bounds.set(m.bounds).transform(pmat);
      }
      else {
        d.set(m.mat);
        d.bounds.set(m.bounds);
      }
      d.model = m;
      // The filled DrawingModel serves as the parent matrix for connected children.
      for (int l=0; l<m.dstconnnum; l++) {
        if (m.dstconns[l] != null) {
          ret |= addShadowScriptModel(sr, m.dstconns[l].dst, d);
        }
      }
      return ret;
    }
    return ret;
  }

  /**
   * 描画前処理を行います。
   * @param g GLGraphics インスタンス
   */
  @Override
  public void predraw(GLGraphics g) {
    // Both counters are reset every frame; without shadow mapping they stay 0 for the main pass.
    renderpass = 0;
    rendermode = 0;
    //
    if (shadowmapping) {
      // Saves the viewport so it can be restored after rendering into the smaller shadow texture.
      g.kglGetViewPort(i_1);
      g.kglStartRenderTexture(
        shadowtex, 0, 0, stw, sth, 6402
      );
      //
      g.kglDepthWrite(true);
      // Render mode 1 makes AmpedModelRenderer draw casters as plain white silhouettes.
      rendermode = 1;
      g.kglViewport(0, 0, stw, sth);
      g.kglMatrixMode(5889);
      g.kglLoadIdentity();
      g.kglMatrixMode(5888);
      // The map is cleared to white, so texels no caster covers read as unshadowed.
      g.kglClearColor(1,1,1,1);
      g.kglClear(17664);

      g.kglPushMatrix();
      // The light matrix goes straight into the modelview with identity projection, because
      // shadowmat already includes the orthographic projection.
      g.kglLoadMatrix(shadowmat.e);
      g.kglDepthMask(true);
      g.kglSetEnable(2929, true);
      g.kglSetEnable(2884, true);
      // Casters are culled on a different face than usual; culling is switched back before the
      // border strips.
      g.kglCullFace(1028);
      for (int l=0; l<snum; l++) {
        drawModel(shadows[l], g);
      }
      g.kglDepthWrite(false);
      
      g.kglPopMatrix();
      
      g.kglCullFace(1029);
      g.kglColorMask(true);
      g.kglSetEnable(2884, false);
      g.kglSetEnable(2929, false);
      // fill strips along the bottom and top edges of the shadow map
      g.kglMatrixMode(5889);
      g.kglLoadIdentity();
      g.kglOrtho(0,stw, 0,sth, -100, 100);
      g.kglMatrixMode(5888);
      g.kglLoadIdentity();
      g.kglColor1ui(0xffffffff);
      g.kglBindTexture(0);
      g.kglBegin(7);
       g.kglVertex2f(0, 0); g.kglVertex2f(stw, 0);
       g.kglVertex2f(stw, 2); g.kglVertex2f(0, 2);
       g.kglVertex2f(0, sth-3); g.kglVertex2f(stw, sth-3);
       g.kglVertex2f(stw, sth); g.kglVertex2f(0, sth);
      g.kglEnd();
      //
      g.kglFinishRenderTexture();
      // Restores the saved viewport; renderpass 1 marks that the shadow map was produced this
      // frame.
      g.kglViewport(
       i_1[0], i_1[1],
       i_1[2], i_1[3]
      );
      
      renderpass = 1;
      rendermode = 0;
    }
  }

  /**
   * 描画処理を行います。
   * @param g GLGraphics インスタンス
   */
  @Override
  public void draw(GLGraphics g) {
    // Capture takes priority over post effects; post effects also need a camera, because dofparam
    // projects through it.
    if (capturefile != null) {
      drawandcapture(g);
    }
    else if (postefx && camera != null) {
      drawtotex(g);
    }
    else {
      super.draw(g);
    }
  }
  
  int _vp[] = new int[4];
  boolean efxfirst;
  /**
   * Renders depth and colour into textures at up to 1024 pixels per side, blurs a quarter-size
   * copy, then composes frame, depth-of-field blur and bloom on screen. For a 1280x720 viewport:
   * _w 1024, _h 720, _qw 256, _qh 180.
   */
  public void drawtotex(GLGraphics g) {
    // Textures are created once; efxfirst makes the first bloom frame clear instead of blending
    // with stale content.
    if (doftex == null) {
      rendertex = new PlainTexture(1024,1024);
      depthtex = new PlainTexture(1024,1024);
      doftex = new PlainTexture(256,256);
      bloomtex = new PlainTexture(256,256);
      rendertex.register(g);
      g.kglTexImage2D(rendertex.getID(), 3553, 0, 6407, 1024,1024,1, 6409, 5121, null);
      depthtex.register(g);
      g.kglTexImage2D(depthtex.getID(), 3553, 0, 6409, 1024,1024,1, 6409, 5121, null);
      doftex.register(g);
      g.kglTexImage2D(doftex.getID(), 3553, 0, 6407, 256,256,1, 6409, 5121, null);
      bloomtex.register(g);
      g.kglTexImage2D(bloomtex.getID(), 3553, 0, 6407, 256,256,1, 6409, 5121, null);
      efxfirst=true;
    }
    g.kglGetViewPort(_vp);
    int _w = Math.min(1024,_vp[2]), _h = Math.min(1024,_vp[3]), _qw=_w/4, _qh=_h/4;
    // depth
    g.kglStartRenderTexture(depthtex,0,0,_w,_h, 6409);
    g.kglViewport(0,0,_w,_h);
    g.kglClearColor(0,0,0,1);
    g.kglClear(16640);
    // Depth goes first so depthtex is ready for the depth-of-field composite at the end.
    drawDepthModels(g);
    g.kglFinishRenderTexture();

    //
    // render
    g.kglStartRenderTexture(rendertex,0,0,_w,_h, 6407);
    g.kglViewport(0,0,_w,_h);
    g.kglClearColor(0,0,0,1);
    g.kglClear(16384);
    super.draw(g);
    g.kglFinishRenderTexture();
    
    g.kglSetEnable(2884, false);
    g.kglColor1ui(0xffffffff);
    
    // blur
    g.kglSetEnable(3042, false);
    g.kglSetEnable(2929, false);
    g.kglStartRenderTexture(doftex,0,0,256,256, 6407);
    g.kglViewport(0,0,256,256);
    g.kglClearColor(0,0,0,1);
    g.kglClear(16384);

    //save matrix
    g.kglMatrixMode(5888);
    g.kglPushMatrix();
    g.kglLoadIdentity();
    g.kglMatrixMode(5889);
    g.kglPushMatrix();
    g.kglLoadIdentity();
    g.kglOrtho(-0.5, 255.5, -0.5, 255.5, -1.0, 1.0);
    
    // fb* bloom
    g.kglDepthWrite(7);
    g.kglColor1ui(postefxdata.bloomcolor);
    rendertex.draw(0, 0, _w, _h, 0,0,256,256, g);
    g.kglFinishRenderTexture();
    
    
    // Texture wrap state is changed for the bloom and blur draws and set back at the end of the
    // method.
    g.kglTextureStageState(10242, 10496);
    g.kglTextureStageState(10243, 10496);
    g.kglStartRenderTexture(bloomtex,0,0,256,256, 6407);
    g.kglViewport(0,0,256,256);
    g.kglLoadIdentity();
    g.kglOrtho(-0.5, 255.5, -1.5, 254.5, -1.0, 1.0);
    g.kglDepthWrite(0);
    g.kglColor1ui(0xff);
    // Later frames blend a quad in bloomfb over last frame's bloom, so earlier bloom carries into
    // this frame; the quad overshoots by one texel so edges are covered too.
    if (efxfirst) {
      efxfirst=false;
      g.kglClearColor(0,0,0,1);
      g.kglClear(16384);
    }
    else {
      g.kglSetEnable(3042, true);
      g.kglSetBlend(3);
      g.kglColor1ui(postefxdata.bloomfb);
      g.kglBindTexture(0);
      g.kglBegin(7);
       g.kglVertex2f(-1,-1);
       g.kglVertex2f(-1,257);
       g.kglVertex2f(257,257);
       g.kglVertex2f(257,-1);
      g.kglEnd();
    }
    g.kglViewport(0,0,256,256);
    g.kglSetEnable(3042, true);
    g.kglSetBlend(2);
    g.kglDepthWrite(8);
    // Three copies shifted -4, 0 and +4 texels are accumulated for a horizontal blur.
    doftex.draw(0, 0, 256, 256, g);
    doftex.draw(-4, 0, 256, 256, g);
    doftex.draw(4, 0, 256, 256, g);
    g.kglFinishRenderTexture();
    g.kglSetEnable(3042, false);
    g.kglColor1ui(0xffffffff);

    // doftex is reused for the quarter-size frame copy, which is why the bloom source was consumed
    // first.
    g.kglStartRenderTexture(doftex,0,0,_qw,_qh, 6407);
    g.kglViewport(0,0,_qw,_qh);
    g.kglClear(16384);
    g.kglLoadIdentity();
    g.kglOrtho(-0.5, _qw-0.5f, -1.5, _qh-1.5f, -1.0, 1.0);
    g.kglDepthWrite(5);
    rendertex.draw(0, 0, _w, _h, 0,0,_qw,_qh, g);

    // blur (+focus)
    g.kglFinishRenderTexture();
    g.kglDepthWrite(0);
    // Back on screen: the full frame is drawn, then the blurred copy is blended using depthtex and
    // the focus value from dofparam.
    g.kglViewport(_vp[0],_vp[1],_vp[2],_vp[3]);
    g.kglLoadIdentity();
    g.kglOrtho(0, _vp[2], 0, _vp[3], -1.0, 1.0);
    rendertex.draw(0, 0, _w, _h, 0,0,_vp[2],_vp[3], g);
    g.kglSetEnable(3042, true);
    g.kglSetBlend(1);
    g.kglSetupShadow(depthtex, camera.getMatrix(), dofparam());
    g.kglDepthWrite(6);
    doftex.draw(0, 0, _qw, _qh, 0,0,_vp[2],_vp[3], g);
    g.kglDepthWrite(0);
    g.kglFinishShadow(depthtex);

    // bloom2
    g.kglSetBlend(2);
    bloomtex.draw(0, 0, _vp[2], _vp[3], g);
    
    //restore matrix
    g.kglPopMatrix();
    g.kglMatrixMode(5888);
    g.kglPopMatrix();
    g.kglTextureStageState(10242, 10497);
    g.kglTextureStageState(10243, 10497);
  }
  /**
   * Packs focus depth into the top byte and postefxdata.focusdepth into the next byte. Projected z
   * 0 gives (0+1)*0.5*255 = 127; with focusdepth 40 the result is 127<<24 | 40<<16.
   */
  int dofparam() {
    Vector3D v = camera.project(focuspos, v3_1);
    int fz = (int)((v.z+1)*0.5f*255)&0xff, fd = (int)(postefxdata.focusdepth);
    return fz<<24 | fd<<16;
  }
  
  /** 描画処理を行います。 */
  public void drawandcapture(GLGraphics g) {
    // Only rendertex and depthtex are created here; doftex stays null, so a later drawtotex still
    // builds its full set.
    if (rendertex == null) {
      rendertex = new PlainTexture(1024,1024);
      depthtex = new PlainTexture(1024,1024);
      rendertex.register(g);
      g.kglTexImage2D(rendertex.getID(), 3553, 0, 6408, 1024,1024,1, 6409, 5121, null);
      depthtex.register(g);
      g.kglTexImage2D(depthtex.getID(), 3553, 0, 6409, 1024,1024,1, 6409, 5121, null);
      efxfirst=true;
    }
    g.kglGetViewPort(_vp);
    int _w = Math.min(1024,_vp[2]), _h = Math.min(1024,_vp[3]);

    // render(a)
    g.kglStartRenderTexture(rendertex,0,0,_w,_h, 6408);
    g.kglViewport(0,0,_w,_h);
    g.kglClearColor(0,0,0,0);
    g.kglClear(16640);
    setup(g);
    for (int l=-5; l<6; l++) {
      int p = 1<<(l+5);
      if ((drawlplanemask&p)!=0) drawOpaques(l, g);
      if ((blendlplanemask&p)!=0) drawOpaques(l, g);
    }
    g.kglClear(16384); //それまでのはクリア
    for (int l=-5; l<6; l++) {
      int p = 1<<(l+5);
      if ((blendlplanemask&p)!=0) drawAlphaTransparents(false, l, g);
    }
    g.kglFinishRenderTexture();
    
    // put
    g.kglViewport(_vp[0],_vp[1],_vp[2],_vp[3]);
    setup(g);
    g.kglClearColor(1,0,0,0);
    g.kglClear(16640);
    for (int l=-5; l<6; l++) {
      int p = 1<<(l+5);
      if ((drawlplanemask&p)!=0) drawOpaques(l, g);
    }
    g.kglFlush();
    int w = capw, h = caph;
    ArrayGLImage agi = new ArrayGLImage(w, h, 6408, 32821);
    // capy counts from the viewport's top but rows are read bottom up; viewport height 600, h 300,
    // capy 200 starts the read at row 100.
    g.kglReadPixels(_vp[0]+capx, _vp[1]+_vp[3]-h-capy, w,h, 6408, 32821, agi.getPixels());

    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    int[] pix = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
    PixelSample ps = agi.getPixelSample();
    for (int y=0; y<h; y++) {
      for (int x=0; x<w; x++) {
        // pixels left at the red clear color become transparent
        int p=ps.next(), a = (p&0xffffff00)==0xff000000 ? 0 : 0xff000000;
        // Flips rows, because the read data runs bottom to top and the image runs top to bottom.
        int i = (h-y-1)*w+x;
        pix[i] = (p>>>8)|a;
      }
    }
    
    try {
      ImageIO.write(bi, "png", new File(capturefile+"c.png"));
    }catch (Exception ex) { ex.printStackTrace();  }

    // Additive transparents are drawn alone over black to give a.png.
    g.kglClearColor(0,0,0,0);
    g.kglClear(16384);
    setup(g);
    for (int l=-5; l<6; l++) {
      int p = 1<<(l+5);
      if ((blendlplanemask&p)!=0) drawAlphaTransparents(true, l, g);
    }
    g.kglFlush();
    int w1 = capw, h1 = caph;
    ArrayGLImage agi1 = new ArrayGLImage(w1, h1, 6408, 32821);
    g.kglReadPixels(_vp[0]+capx, _vp[1]+_vp[3]-h1-capy, w1, h1, 6408, 32821, agi1.getPixels());

    BufferedImage bi1 = new BufferedImage(w1, h1, BufferedImage.TYPE_INT_ARGB);
    int[] pix1 = ((DataBufferInt)bi1.getRaster().getDataBuffer()).getData();
    PixelSample ps1 = agi1.getPixelSample();
    for (int y=0; y<h1; y++) {
      for (int x=0; x<w1; x++) {
        int p=ps1.next();
        // Alpha = min(255, R + G + B/3); R 200, G 100, B 30 gives 310, clamped to 255.
        int a = Math.min(255, (p>>>24)+((p>>>16)&0xff)+(((p>>>8)&0xff)/3));
        int i = (h1-y-1)*w1+x;
        pix1[i] = (p>>>8)|(a<<24);
      }
    }
    
    try {
      ImageIO.write(bi1, "png", new File(capturefile+"a.png"));
    }catch (Exception ex) { ex.printStackTrace();  }

    // マット/マスク
    KWTGraphics kg;
    int w2 = capw, h2 = caph;
    g.kglSetEnable(2884, false);
    g.kglColor1ui(0xffffffff);
    g.kglSetEnable(3042, false);
    g.kglSetEnable(2929, false);
    g.kglMatrixMode(5888);
    g.kglPushMatrix();
    g.kglLoadIdentity();
    g.kglMatrixMode(5889);
    g.kglPushMatrix();
    g.kglLoadIdentity();
    // bg color
    g.kglReadBuffer(1029);
    g.kglTextureStageState(10242, 10496);
    g.kglTextureStageState(10243, 10496);
    g.kglViewport(_vp[0],_vp[1],_vp[2],_vp[3]);
    g.kglOrtho(0, _vp[2], 0, _vp[3], -1.0, 1.0);
    // Requires the graphics object to also be a KWTGraphics.
    kg = (KWTGraphics)g;
    kg.setFill(0xffffffff);
    kg.fillRect(0, 0, _w, _h, 0);
    g.kglTextureStageState(10242, 10497);
    g.kglTextureStageState(10243, 10497);
    
    // bg & paint 
    g.kglColor1ui(0xff);
    g.kglSetEnable(3042, true);
    g.kglSetBlend(1);
    // Blending rendertex over the white fill gives the mask that is read back into aagi.
    rendertex.draw(0, 0, _w, _h, 0,0,_vp[2],_vp[3], g);
    // ***
    g.kglSetEnable(3042, false);
    ArrayGLImage aagi = new ArrayGLImage(w2, h2, 6409, 5121);
    g.kglReadPixels(_vp[0]+capx, _vp[1]+_vp[3]-h2-capy, w2,h2, 6409, 5121, aagi.getPixels());
    g.kglColor1ui(0xffffffff);
    // Redrawing rendertex untinted gives the colour read back for b.png.
    rendertex.draw(0, 0, _w, _h, 0,0,_vp[2],_vp[3], g);
    
    // paint & mask (とりあえず逆マスク)
    ArrayGLImage agi2 = new ArrayGLImage(w2, h2, 6408, 32821);
    g.kglReadPixels(_vp[0]+capx, _vp[1]+_vp[3]-h2-capy, w2,h2, 6408, 32821, agi2.getPixels());
    BufferedImage bi2 = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_ARGB);
    int[] pix2 = ((DataBufferInt)bi2.getRaster().getDataBuffer()).getData();
    PixelSample aps2 = aagi.getPixelSample();
    PixelSample ps2 = agi2.getPixelSample();
    for (int y=0; y<h2; y++) {
      for (int x=0; x<w2; x++) {
        int p=ps2.next();
        int ap=aps2.next();
        // The mask's top byte is inverted to form the alpha.
        int a = 255-(ap>>24);
        int i = (h2-y-1)*w2+x;
        pix2[i] = (p>>>8)|(a<<24);
      }
    }
    
    try {
      ImageIO.write(bi2, "png", new File(capturefile+"b.png"));
    }catch (Exception ex) { ex.printStackTrace();  }
    
    //restore matrix
    g.kglPopMatrix();
    g.kglMatrixMode(5888);
    g.kglPopMatrix();

    // Clearing the name makes the capture one-shot; write failures are only printed and do not
    // stop it.
    capturefile = null;
  }
  
  int iii=0;
  @Override
  protected void drawModel(Scene.DrawingModel mdl, GLGraphics g) {
    if (stage!=null && layer!=null) {
      if ((!ignorelayer || mdl.model.ignorelayer==0) && mdl.model.ignorelayer!=2) {
        int id = mdl.model.getID();
        if (id>=0) {
          if (((layer.vismask>>>id) & 1) == 0) return;
        }
        else {
          if (!stage.data.layerContains(
                  lidx, mdl.e[12], mdl.e[13], mdl.e[14])
              && mdl.model.getIntParam("bgdraw", -1) != lidx) {
            return;
          }
        }
      }
      // Walks at most 5 source links upward; any ancestor with ignorelayer 3 hides the model.
      if (ignorelayer) {
        KGLScriptModel m = mdl.model;
        for (int i=0; i<5 && m!=null; i++, m=m.srcconn.src) {
          if (m.ignorelayer==3) return;
          if (m.srcconn==null) break;
        }
      }
    }
    // Shadow receivers in the normal pass are drawn with the shadow texture set up under render
    // mode 4; mode 0 is restored afterwards. Models drawn in other modes, such as the shadow pass,
    // skip this.
    if (shadowmapping && rendermode==0 && (mdl.model.getShadowState()&0x01)!=0) {
      rendermode = 4;
      g.kglSetupShadow(shadowtex, shadowtexmat, mdl.model.getShadowColor());
      super.drawModel(mdl, g);
      g.kglFinishShadow(shadowtex);
      rendermode = 0;
    }
    else {
      super.drawModel(mdl, g);
    }
  }

  /**
   * Layer planes -5..5 map to mask bits 0..10: plane -5 tests 1<<0 and plane 5 tests 1<<10.
   */
  void drawDepthModels(GLGraphics g) {
    setup(g);
    rendermode=5;
    for (int l=-5; l<6; l++) {
      int p = 1<<(l+5);
      if ((drawlplanemask&p)!=0) drawDepthOpaques(l, g);
      if ((blendlplanemask&p)!=0) drawDepthTransparents(l, g);
    }
    rendermode = 0;
    g.kglDepthWrite(0);
  }
  void drawDepthOpaques(int lplane, GLGraphics g) {
    g.kglColor1ui(0xffffffff);
    g.kglSetEnable(3042, false);
    g.kglDepthMask(true);
    for (int l=0; l<drawnum; l++) {
      if (drawsorts[l].lplane == lplane) {
        rendermode = 5;
        drawDepthModel(drawsorts[l], g);
      }
    }
  }
  /**
   * Blend models are walked from the end of the sorted list; blend 2 or 4 selects depth-write mode
   * 4, others 3.
   */
  public void drawDepthTransparents(int lplane, GLGraphics g) {
    g.kglColor1ui(0xffffffff);
    g.kglDepthMask(false);
    g.kglAlphaFunc(518, 0.1f);
    for (int l=blendnum-1; l>=0; l--) {
      if (blendsorts[l].lplane == lplane) {
        Attribute attr = blendsorts[l].model.attr;
        rendermode=5;
        g.kglSetEnable(3042, true);
        g.kglSetBlend(1);
        g.kglDepthWrite(
          attr.blend!=2 && attr.blend!=4
            ? 3
            : 4);
        drawDepthModel(blendsorts[l], g);
      }
    }
  }
  /**
   * Same layer filter as drawModel without the bgdraw exception or shadow receiving, used only for
   * the depth texture.
   */
  protected void drawDepthModel(Scene.DrawingModel mdl, GLGraphics g) {
    if (stage!=null && layer!=null) {
      if ((!ignorelayer || mdl.model.ignorelayer==0) && mdl.model.ignorelayer!=2) {
        int id = mdl.model.getID();
        if (id>=0) {
          if (((layer.vismask>>>id) & 1) == 0) return;
        }
        else {
          if (!stage.data.layerContains(lidx, mdl.e[12], mdl.e[13], mdl.e[14])) return;
        }
      }
      if (ignorelayer) {
        KGLScriptModel m = mdl.model;
        for (int i=0; i<5 && m!=null; i++, m=m.srcconn.src) {
          if (m.ignorelayer==3) return;
          if (m.srcconn==null) break;
        }
      }
    }
    super.drawModel(mdl, g);
  }
  
  /**
   * adddraw true draws only blend 2 or 4 models, false only the others. Blend 4 stays 4 and the
   * rest use 2, so the caller splits transparents into additive and non-additive captures.
   */
  public void drawAlphaTransparents(
      boolean adddraw, int lplane, GLGraphics g) {
    g.kglColor1ui(0xffffffff);
    g.kglSetEnable(3042, true);
    g.kglAlphaFunc(518, 0.1f);
    g.kglDepthMask(false);
    for (int l=blendnum-1; l>=0; l--) {
      if (blendsorts[l].getLayerPlane()==lplane) {
        Attribute attr = blendsorts[l].model.attr;
        // draw only additive (adddraw) or only non-additive models
        if (adddraw == (attr.blend==2 || attr.blend==4)) {
          g.kglSetBlend(
            attr.blend == 4
              ? 4
              : 2
          );
          g.kglDepthMask(attr.drawedge && attr.rendertype != 131151);
          drawModel(blendsorts[l], g);
        }
      }
    }
    // Leaves depth writes off for whatever draws next.
    g.kglDepthMask(false);
  }
  /**
   * ミュート状態かを取得します。
   * @param sm KGLScriptModel インスタンス
   * @return ミュート状態ならTrue
   */
  public boolean mute(KGLScriptModel sm) {
    // No stage or stage data counts as muted, so addQuake drops the request.
    if (stage==null || stage.data==null) return true;
    String layerswitch = stage.getStageData().getParam("layerswitch");
    // With "layerswitch" set to "room", a source whose position lies outside the active layer is
    // muted.
    if (layerswitch!=null && layerswitch.equals("room")) {
      Matrix mat = sm.mat;
      if (!stage.data.layerContains(lidx, mat.e[12], mat.e[13], mat.e[14]))
        return true;
    }
    return false;
  }
  
  @Override
  public void drawTransparents(int lplane, GLGraphics g) {
    g.kglColor1ui(0xffffffff);
    g.kglSetEnable(3042, true);
    g.kglAlphaFunc(518, 0.1f);
    g.kglDepthMask(false);
    for (int l=blendnum-1; l>=0; l--) {
      if (blendsorts[l].getLayerPlane()==lplane) {
        Attribute attr = blendsorts[l].model.attr;
        attr.setBlend(g);
        g.kglDepthMask(attr.drawedge && attr.rendertype != 131151);
        drawModel(blendsorts[l], g);
      }
    }
    g.kglDepthMask(false);
  }

  /**
   * AmpedModel のレンダラーを生成するファクトリです。
   */
  public static class AmpedRendererFactory implements ModelRendererFactory {
    /**
     * ModelRenderer を生成します。
     * @param m ModelData インスタンス
     * @return AmpedModelRenderer
     */
    public StaticModel.ModelRenderer makeModelRenderer(ModelData m, int lv) {
      // The level argument lv is not used; every model gets an AmpedModelRenderer.
      return new AmpedModelRenderer(m);
    }
  }

  /**
   * AmpedModel のレンダラーを表すクラスです。
   */
  public static class AmpedModelRenderer
    extends StaticModel.ModelRenderer
    implements KGLConstants
  {
    /**
     * Scene render mode cached at the start of each draw.
     */
    int rm;
    protected AmpedModelRenderer() { }
    protected AmpedModelRenderer(ModelData md) {
      super(md);
    }
    @Override
    public boolean register(GLGraphics g) {
      // Registers each non-null texture of this renderer with the graphics.
      for (int l=0; l<tex.length; l++) {
        if (tex[l] != null) tex[l].register(g);
      }
      return true;
    }
    @Override
    public void unregister(GLGraphics g) {
      for (int l=0; l<tex.length; l++) {
        if (tex[l] != null)
        tex[l].unregister(g);
      }
    }
    @Override
    public void bindTexture(ModelFace f, Texture t, GLGraphics g) {
      t.bind(g);
    }
    @Override
    public void draw(StaticModel m, Scene s, GLGraphics g) {
      // A model still loading gets the placeholder instead of any pass-specific drawing.
      Attribute attr = m.attr;
      if (attr.loading) {
        drawLoading(m, attr.R, attr.G, attr.B, attr.A, g);
        return;
      }
      rm = s.getRenderMode();
      boolean drawedge = attr.drawedge && attr.rendertype != 131151;
      // Cases fall through: mode 4 first binds UVs for the shadow lookup, then continues into mode
      // 0 and mode 2. Opaque models draw edges before the body. Blended ones draw edges after the
      // body, except in mode 2.
      switch (rm) {
      case 4:
        if (uvarray != null) {
          g.kglTextureStage(0);
          g.kglPointer(32888, uvarray);
          g.kglTextureStage(1);
        }
        // fall through
      case 0:
        if (drawedge && attr.blend==0) {
          drawEdge(g, true);
        }
        // fall through
      case 2:
        // Rendertype values outside these four draw no body, only the mixture call below.
        switch (attr.rendertype) {
        case 0:
          drawNoLighting(attr.R, attr.G, attr.B, attr.A, g);
          break;
        case 131119:
          drawLighting(s, attr.R, attr.G, attr.B, attr.A, g);
          break;
        case 131135:
          drawFlushing(attr.R, attr.G, attr.B, attr.A, g);
          break;
        case 131151:
          drawStencil(attr.R, attr.G, attr.B, attr.A, g);
          break;
        }
        // After blended edges, blending is re-enabled and depth writes turned off so later
        // transparent drawing is unaffected.
        if (rm != 2 && drawedge && attr.blend != 0) {
          drawEdge(g, true);
          g.kglSetEnable(3042, true);
          g.kglDepthMask(false);
        }
        drawMixture(s, g);
        break;
      
      // Shadow-map silhouettes in white with culling off; blended models have blending turned off
      // under a pushed attribute state that is popped afterwards.
      case 1:
        if (attr.blend!=0) {
          g.kglPushAttrib(1<<14); //GL_COLOR_BUFFER_BIT
          g.kglSetEnable(3042, false);
        }
          g.kglSetEnable(2884, false);
          if (attr.alphatest) {
            drawNoLighting(1,1,1,1, g);
          }
          else {
            drawFlushing(1,1,1,1, g);
          }
          g.kglSetEnable(2884, true);
        if (attr.blend!=0)
          g.kglPopAttrib();
        break;
      case 3:
        drawEdge(g, false);
        break;
      case 6:
        drawEdge(g, true);
        break;
      // Depth pass. Opaque models use their real colours when the model or any face is
      // alpha-tested, so cut-out texels stay out of the depth; otherwise they draw flat white.
      case 5:
        if (attr.blend==0) {
          g.kglDepthWrite(3);
          boolean alphatest = attr.alphatest;
          if (!attr.alphatest && model!=null) {
            for (int l=0; l<model.facenum; l++) {
              if (model.face[l].alphatest) {
                alphatest = true;
                break;
              }
            }
          }
          if (attr.drawedge) {
            drawEdge(g, true, false);
          }
          if (alphatest) {
            switch (attr.rendertype) {
            case 0:
              drawNoLighting(attr.R, attr.G, attr.B, attr.A, g);
              break;
            case 131119:
              drawLighting(s, attr.R, attr.G, attr.B, attr.A, g);
              break;
            }
          }
          else {
            drawFlushing(1, 1, 1, 1, g);
          }
        }
        else {
          // Blended models draw with their attributes; stencil rendertype draws nothing in this
          // pass.
          switch (attr.rendertype) {
          case 0:
            drawNoLighting(attr.R, attr.G, attr.B, attr.A, g);
            break;
          case 131119:
            drawLighting(s, attr.R, attr.G, attr.B, attr.A, g);
            break;
          case 131135:
            drawFlushing(attr.R, attr.G, attr.B, attr.A, g);
            break;
          }
        }
        break;
      }
    }

    /**
     * Placeholder while loading: a fixed yellowish colour, no texture, with the fill mode switched
     * for the faces and set back afterwards.
     */
    public void drawLoading(StaticModel m, float R, float G, float B, float A, GLGraphics g) {
      g.kglPointer(32884, ptarray);
      g.kglPointer(32888, null);
      g.kglBindTexture(0);
      g.kglColor4f(0.9f, 0.9f, 0.4f, 1.0f);
      int size = face.length;
      g.kglFillMode(0x1b01);
      for (int l=0; l<size; l++) {
        ModelFace f = face[l];
        g.kglDrawIndexed(
          4, f.min, f.max,
          f.num*3, 5123,
          f.getIndexPointer()
        );
      }
      g.kglFillMode(0x1b02);
    }
  }
}
