/*
 * Renders a vector movie into a texture and draws it over the figure's rectangle with a tint color
 * and blend mode. The movie is looked up by name in a library, or passed in directly. The texture
 * is re-rendered only when redraw is set or the wanted frame differs from currentframe. With auto
 * animation on, paint advances the frame from a clock at the movie's frame rate and wraps it. Four
 * parameters are exposed by id and added to the parent's descriptor list.
 */
package raldelin.kwt;

import raldelin.app.VecMovie;
import raldelin.geom.Rect2D;
import raldelin.gfx.Attribute;
import raldelin.gfx.img.MutableTexture;
import raldelin.util.Clock;

public class VectorFigure extends Figure implements java.io.Externalizable{
  public static final int PARAM_BLEND    =21;
  public static final int PARAM_COLOR    =22;
  public static final int PARAM_FRAME    =23;
  public static final int PARAM_VECNAME  =24;
//-----------------------------------------------------------

static final ParamDesc blenddesc   =new ParamDesc("BLEND",    PARAM_BLEND,  21, true, true);
static final ParamDesc colordesc   =new ParamDesc("COLOR",    PARAM_COLOR,  9,  false, true);
static final ParamDesc framedesc   =new ParamDesc("FRAME",    PARAM_FRAME,  4,  false, true);
static final ParamDesc vecnamedesc =new ParamDesc("VECTOR",   PARAM_VECNAME,2,  true, true);
//-----------------------------------------------------------
String vecname;
/**
 * The rectangle in which the figure is drawn; w and h also size the texture and the movie's image.
 */
float x, y, w, h;
int frame;
int blend;
KWTColor color=new KWTColor(0xffffffff);
MutableTexture tex;
VecMovie vm;

boolean redraw;
/**
 * A float, so fractional frame steps build up between paints.
 */
float currentframe;
boolean autoanime;
/**
 * Zero means no earlier tick, so the first auto step uses dt 0.
 */
int lasttime;
float fps;
int totalframes;

//-----------------------------------------------------------

public VectorFigure(){
  // An 8x8 placeholder; vm stays null until setup finds a movie.
  tex=new MutableTexture(8,8);
  tex.setUsage(0);
  redraw=true;
}

/**
 * The name must resolve to a VecMovie in the manager's library, because vm is used directly
 * afterward.
 */
public VectorFigure(String name, KWTColor c, float _x, float _y, float _w, float _h){
  this();
  setVectorName(name);
  if(c!=null){
    color.set(c);
  }
  x=_x; y=_y; w=_w; h=_h;
  tex=new MutableTexture((int)w, (int)h);
  tex.setSize((int)w, (int)h);
  vm.setImageSize((int)w, (int)h);
}

public VectorFigure(VecMovie vm, float _x, float _y, float _w, float _h){
  this.vm=vm;
  x=_x; y=_y; w=_w; h=_h;
  tex=new MutableTexture((int)w, (int)h);
  tex.setSize((int)w, (int)h);
  vm.setImageSize((int)w, (int)h);
}

public Object clone(){
  try{
    VectorFigure fig=(VectorFigure)super.clone();
    fig.setEntry(null);
    return fig;
  }catch(Exception e){
    throw new InternalError(e.getMessage());
  }
}

//-----------------------------------------------------------

public void setAutoAnime(boolean b){
  autoanime=b;
  if(b){
    fps=vm.getParamf(0);
    totalframes=(int)vm.getParamf(1);
  }
}

/**
 * Half-open bounds: with x=10 and w=5, 10 is inside and 15 is outside.
 */
public boolean contains(float _x, float _y){
  if(
    (x<=_x) && (_x<x+w) &&
    (y<=_y) && (_y<y+h)
  ){
    return true;
  }else{
    return false;
  }
}

public void translate(float _x, float _y){
  x+=_x;
  y+=_y;
}

public void paint(KWTGraphics g){
  // A zero-size figure draws nothing and does not advance its animation.
  if(w==0||h==0){ return; }

  int frameNo=frame;
  // a frame of -1 follows the parent's frame
  if(frameNo==-1 && getParent()!=null){
    frameNo=(int)getParent().getFrame();
  }
  // When frame is -1, the texture is re-rendered whenever the parent's frame moves.
  if(redraw || ((int)currentframe)!=frameNo){
    tex.bind(g);
    vm.getRootClip().moveFrame(frameNo);
    vm.drawToTexture(tex.getTexTarget(), 0, 0);
    currentframe=frameNo;
    redraw=false;
    frame=frameNo;
  }

  if(autoanime){
    Clock clock=(getParent()!=null) ? getParent().getClock() : Clock.getClock();
    int time=clock.getTime();
    // dt is capped at 100 ms. Example: fps 30 and dt 50 add 1.5 frames, and with totalframes 10
    // the value wraps modulo 11, so 10.5 becomes 1.0.
    int dt=(lasttime==0) ? 0 : time-lasttime;
    dt=Math.min(dt, 100);
    currentframe=(currentframe+(dt*0.001f)*fps)%(totalframes+1);
    if(redraw || ((int)currentframe)!=frameNo){
      tex.bind(g);
      vm.getRootClip().moveFrame((int)currentframe);
      vm.drawToTexture(tex.getTexTarget(), 0, 0);
      redraw=false;
      frame=(int)currentframe;
    }
    lasttime=time;
  }
  // Blending is switched on only around this draw and switched off again afterward.
  boolean blended=Attribute.setBlend(blend, g);
  if(blended){
    g.kglSetEnable(3042, true);
  }
  g.setColor(color);
  tex.draw(0,h, w,-h, x,y,w,h, g);
  if(blended){
    g.kglSetEnable(3042, false);
  }
}

/**
 * Resizes the texture and movie image and forces a re-render on the next paint; vm must be set.
 */
public void setRect(float _x, float _y, float _w, float _h){
  x=_x; y=_y; w=_w; h=_h;
  redraw|=tex.setSize((int)_w, (int)_h);
  tex.setRectSize((int)_w, (int)_h);
  vm.setImageSize((int)_w, (int)_h);
  redraw=true;
}

public Rect2D getRect(Rect2D rect){
  return rect.set(x,y, w,h);
}

//-----------------------------------------------------------

public void setup(Library lib){
  // With no name nothing is loaded, and a library entry that is not a VecMovie leaves vm
  // unchanged.
  if(vecname==null){ return; }
  Object fig=lib.getFigure(vecname);
  if(fig instanceof VecMovie){
    vm=(VecMovie)fig;
    vm.setImageSize((int)w, (int)h);
  }
}

public void setStyle(Object style, Library lib){}

public String getVectorName(){ return vecname; }
/**
 * Setting a name loads the movie at once from the manager's library.
 */
public void setVectorName(String vecname){ this.vecname=vecname; setup(KWTManager.getLibrary()); }

public KWTColor getColor(){ return color; }
public void setColor(KWTColor c){ color.set(c); }

public int getBlend(){ return blend; }
public void setBlend(int blend){ this.blend=blend; }

public void setFrame(int f){ frame=f; }

//-----------------------------------------------------------

public void setParam(int paramid, Object param){
  switch(paramid){
    case PARAM_BLEND: blend=((int[])param)[0]; break;
    case PARAM_COLOR: setColor((KWTColor)param); break;
    case PARAM_FRAME: setFrame(((int[])param)[0]); break;
    case PARAM_VECNAME: setVectorName((String)param); break;
    default: super.setParam(paramid, param); break;
  }
}

public void setDocumentData(Object param){
  setVectorName((String)param);
}

/**
 * Blend and frame are returned in new arrays, but the color is the live object.
 */
public Object getParam(int paramid){
  switch(paramid){
    case PARAM_BLEND: return new int[]{blend};
    case PARAM_COLOR: return color;
    case PARAM_FRAME: return new int[]{frame};
    case PARAM_VECNAME: return getVectorName();
    default: return super.getParam(paramid);
  }
}

/**
 * Appends after the parent's entries, so buf needs room for four more.
 */
public int getParamDescList(ParamDesc[] buf){
  int count=super.getParamDescList(buf);
  buf[count++]=blenddesc;
  buf[count++]=colordesc;
  buf[count++]=framedesc;
  buf[count++]=vecnamedesc;
  return count;
}

//-----------------------------------------------------------

public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException{}

public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException{}

}
