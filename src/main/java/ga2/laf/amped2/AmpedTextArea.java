/*
 * A text area whose background is three nested panels drawn from one texture, each tinted by its
 * own colour, with those colours animated by a Motion keyed by frame. getMotion records for each
 * frame constant the values of colour params 100, 101 and 103 plus a power. The constructor
 * attaches that motion and registers frame methods. setParam copies incoming colours into backc,
 * borderc and inc and repaints. The text style is exposed as a parameter by passing it through to
 * the text figure.
 */
package ga2.laf.amped2;

import raldelin.gfx.img.Texture;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Library;
import raldelin.kwt.Motion;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextArea;
import raldelin.kwt.TextStyle;

public class AmpedTextArea extends TextArea{
  public static final int FRAME_DISABLED=0;
  public static final int FRAME_DEFAULT=1;
  public static final int FRAME_FOCUSED1=2;
  public static final int FRAME_FOCUSED2=3;
  public static final int FRAME_FOCUSED3=4;
  public static final int FRAME_FOCUSED4=5;
  public static final int PARAM_TEXTSTYLE=11;
  protected static ParamDesc styledesc=new ParamDesc("TEXT STYLE", PARAM_TEXTSTYLE,
    13, true, true);
  /**
   * borderc is driven by param 101, backc by 100 and inc by 103; all start opaque white until the
   * motion sets them.
   */
  KWTColor borderc=new KWTColor(0xFFFFFFFF);
  KWTColor backc=new KWTColor(0xFFFFFFFF);
  KWTColor inc=new KWTColor(0xFFFFFFFF);
  Texture c08;

  public AmpedTextArea(){
      spacing = new float[]{4,4,4,4};
      c08=KWTManager.getLibrary().getImage("c08");
      addMotion(getMotion(new Motion()),this);
      setMethod(FRAME_DISABLED,new KWTMethod().skipTo(1));
      setMethod(FRAME_FOCUSED1,new KWTMethod().skipTo(0));
      setMethod(PARAM_TEXTSTYLE,new KWTMethod().play(1,3,30,1,true).play(3,5,1,0,true));
      skipFrameTo(FRAME_DEFAULT);
      updateCursorPos();
      setMaxLen(200);
  }
  public void updateLayout(){
    updateFigs();
    super.updateLayout();
  }
  /**
   * Each setFrame begins the keys that follow it. Param 101 is set only for FRAME_DISABLED. Param
   * 103 alternates between alpha 0 and 0x33669900+255 = 0x336699FF across the focused frames.
   */
  public static Motion getMotion(Motion motion){
    motion.setFrame(FRAME_DISABLED);
    motion.setParam(100,new KWTColor(0x44444460));
    motion.setParam(101,new KWTColor(0x999999FF));
    motion.setParam(103,new KWTColor(0x33669900));
    motion.setFrame(FRAME_DEFAULT);
    motion.setParam(100,new KWTColor(0x303030FF));
    motion.setFrame(FRAME_FOCUSED1);
    motion.setPower(5f);
    motion.setParam(100,new KWTColor(0x999999FF));
    motion.setFrame(FRAME_FOCUSED2);
    motion.setPower(0.3f);
    motion.setParam(100,new KWTColor(0x003366FF));
    motion.setParam(103,new KWTColor(0x33669900+255));
    motion.setFrame(FRAME_FOCUSED3);
    motion.setPower(2f);
    motion.setParam(103,new KWTColor(0x33669900));
    motion.setFrame(FRAME_FOCUSED4);   
    motion.setParam(103,new KWTColor(0x33669900+255));
    return motion;
  }
  public TextStyle getTextStyle(){ return textfig.getTextStyle(); }
  public void setTextStyle(TextStyle ts,Library l){
    textfig.setTextStyle(ts,l);
  }
 /**
  * The three draws are inset by 0, 2 and 4 px per side, so borderc and backc each show as a 2 px
  * ring around the inc interior.
  */
 protected void drawBack(KWTGraphics g){
    // 3042 = GL_BLEND
    g.kglSetEnable(3042,true);
    g.kglSetBlend(1);

      g.setColor(borderc);
      c08.draw(0,0,bnd.w,bnd.h,g);
      g.setColor(backc);
      c08.draw(2,2,bnd.w-4,bnd.h-4,g);
      g.setColor(inc);
      c08.draw(4,4,bnd.w-8,bnd.h-8,g);
    g.kglSetEnable(3042,false);
 }
  protected void drawSelection(float x,float y,float w,float h,KWTGraphics g){
    // Selection is an opaque orange rectangle at the rect the superclass passes in.
    g.setFill(0xFF6600FF);
    g.fillRect(x,y,w,h,0f);                
  }
  /**
   * Appends one entry after the superclass's, so buf needs room for one more descriptor.
   */
  public int getParamDescList(ParamDesc[] buf){
    int c=super.getParamDescList(buf);
    buf[c++]=styledesc;
    return c;
  }
  public Object getParam(int id){
    switch(id){
      case PARAM_TEXTSTYLE:
        return getTextStyle();
      default:
        return super.getParam(id);
    }
  }
  public void setParam(int id,Object o){
    switch(id){
      case PARAM_TEXTSTYLE:
        setTextStyle((TextStyle)o,KWTManager.getLibrary());
        break;
      case 100:
        // set copies into the existing colour objects, so the fields drawBack reads keep the same
        // references.
        backc.set((KWTColor)o);
        repaint();break;
      case 101:
        borderc.set((KWTColor)o);
        repaint();break;
      case 103:
        inc.set((KWTColor)o);
        repaint();break;

      default:super.setParam(id,o);
    }
  }
}
