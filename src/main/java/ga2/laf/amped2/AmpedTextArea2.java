/*
 * A text area that draws a three-layer tinted background from one texture and animates the tints
 * through a Motion whose frames set colour params 100, 101 and 103. The constructor attaches the
 * motion and frame methods, and setParam stores colours delivered for those ids into backc,
 * borderc and inc, then repaints. Text style and alignment are exposed as parameters, both passed
 * through to the text figure. When the text is centred, the selection highlight is drawn at the
 * text figure's x position plus an offset derived from the selection's position around the text's
 * midpoint.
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

public class AmpedTextArea2 extends TextArea{
  public static final int FRAME_DISABLED=0;
  public static final int FRAME_DEFAULT=1;
  public static final int FRAME_FOCUSED1=2;
  public static final int FRAME_FOCUSED2=3;
  public static final int FRAME_FOCUSED3=4;
  public static final int FRAME_FOCUSED4=5;
  public static final int PARAM_TEXTSTYLE=11;
  public static final int PARAM_ALIGNMENT=12;
  protected static ParamDesc styledesc=new ParamDesc("TEXT STYLE", PARAM_TEXTSTYLE,
    13, true, true);
  protected static ParamDesc alignmentdesc=new ParamDesc("ALIGNMENT", PARAM_ALIGNMENT,
    23, true, true);
  /**
   * borderc follows param 101, backc 100 and inc 103; each starts opaque white until the motion
   * applies frame values.
   */
  KWTColor borderc=new KWTColor(0xFFFFFFFF);
  KWTColor backc=new KWTColor(0xFFFFFFFF);
  KWTColor inc=new KWTColor(0xFFFFFFFF);
  Texture c08;

  public AmpedTextArea2(){
      spacing = new float[]{4,4,4,4};
      c08=KWTManager.getLibrary().getImage("panel_4");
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
   * Param 103 is keyed to alpha 0 in frames 0 and 4 and to 0x33669900+255 = 0x336699FF in frames 3
   * and 5, so its alpha alternates while focused.
   */
  public static Motion getMotion(Motion motion){
    motion.setFrame(FRAME_DISABLED);
    motion.setParam(100,new KWTColor(0x44444460));
    motion.setParam(101,new KWTColor(0xCCCCCCFF));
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
  * Draws the texture three times, inset 0, 2 and 4 px, leaving 2 px rings of borderc and backc
  * around an inc-tinted interior.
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

    // idx and getRegend() are the two selection ends; len is the selected character count and dif
    // the number of unselected characters.
    int len=Math.max(idx,getRegend())-Math.min(idx,getRegend());
    int dif=getText().length()-len;
    float xoffset=0f;
    float center=getText().length()/2f;
    int min=Math.min(idx,getRegend());
    int max=Math.max(idx,getRegend());

    // centered text: shift the selection by the unselected characters on the heavier side
    if(getAlignment()==4){
      // Worked example: text length 10 and selection 2 to 6 give len 4, dif 6 and center 5. The
      // selection spans the centre with left 3 and right 1, so xoffset is 6*-5.5 = -33.
      if(min<center&&max>center){
        float left=center-min;
        float right=max-center;
        if(left==right){
          xoffset=0f;
        }else if(left>right){
          xoffset=dif*-5.5f;
        }else{
          xoffset=dif* 5.5f;
        }
      }else if(min<center){
        // A selection lying entirely below the centre shifts left by 5.5 px per unselected
        // character, and any other case shifts right.
        xoffset=dif*-5.5f;
      }else{
        xoffset=dif* 5.5f;
      }
      g.setFill(0xFF6600FF);
      // The rect starts from the text figure's x for width w instead of the passed x, and is 1 px
      // taller above and below.
      g.fillRect(textfig.getX(w)+xoffset,y-1,w,h+2,0f);
    }else{
      g.setFill(0xFF6600FF);
      // Other alignments use the position the superclass passes in, with the same 1 px vertical
      // padding.
      g.fillRect(x,y-1,w,h+2,0f);
    }
 }
  /**
   * Adds two entries after the superclass's, so buf needs room for two more descriptors.
   */
  public int getParamDescList(ParamDesc[] buf){
    int c=super.getParamDescList(buf);
    buf[c++]=styledesc;
    buf[c++]=alignmentdesc;
    return c;
  }
  public Object getParam(int id){
    switch(id){
      case PARAM_TEXTSTYLE:
        return getTextStyle();
      case PARAM_ALIGNMENT:
        // Returned as a one-element int array, matching what setParam unwraps for PARAM_ALIGNMENT.
        return new int[]{getAlignment()};
      default:
        return super.getParam(id);
    }
  }
  public void setParam(int id,Object o){
    switch(id){
      case PARAM_TEXTSTYLE:
        setTextStyle((TextStyle) o,KWTManager.getLibrary());
        break;
      case PARAM_ALIGNMENT:
        setAlignment(((int[])o)[0]);
        break;
      case 100:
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
  public int getAlignment(){
    return textfig.getAlignment();
  }
}
