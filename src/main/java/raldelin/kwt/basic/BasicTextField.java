/*
 * Builds a single-line text field that paints its own back fill, border stroke and selection fill
 * and adds a "secret" flag to its parameter list. Like the text area, it attaches one shared
 * three-frame Motion whose frames supply params 12 to 15, and binds method slots 0, 2 and 11 to
 * skip to those frames. setParam turns each id into a change of the matching field or text color
 * and repaints. Param 17 carries the secret flag as a one-element boolean array in both setParam
 * and getParam, and getParamDescList advertises it.
 */
package raldelin.kwt.basic;

import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Motion;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextField;

public class BasicTextField extends TextField{
    
    
    public static final int FRAME_DEFAULT=0,
                            FRAME_DISABLED=1,
                            FRAME_FOCUSED=2;
                                   
    
    /**
     * These three are owned by the instance and changed in place by setParam, so the draw methods
     * always read the latest frame values.
     */
    Fill backfill = new Fill(CosmicStyle.gray0);
    Stroke border = new Stroke(CosmicStyle.border,1);
    Fill regfill = new Fill(CosmicStyle.gray2);
    
    public BasicTextField(){
        this("");
    }
    
    
    public BasicTextField(String text){
        // The text is not passed to the superclass; it is set below, after the Motion and methods
        // are in place.
        super();
        addMotion(defaultMotion,this);
        setMethod(0,new KWTMethod().skipTo(FRAME_DEFAULT));
        setMethod(2,new KWTMethod().skipTo(FRAME_DISABLED));
        setMethod(11,new KWTMethod().skipTo(FRAME_FOCUSED));
        setText(text);
        setMaxLen(128);
        setTabGroup(DEFAULT_TAB_GROUP);
        // Applies the default frame's values right away rather than waiting for a method slot to
        // fire.
        skipFrameTo(FRAME_DEFAULT);
    }
    
    
    public void paint(KWTGraphics g){
        super.paint(g);
    }
    
    public void drawBack(KWTGraphics g){
        g.setFill(backfill);
        // Covers the whole bounds from the local origin, so drawing is relative to this widget's
        // own rect.
        g.fillRect(0,0,bnd.w,bnd.h,2);
    }
    
    public void drawBorder(KWTGraphics g){
        // Switches off kgl capability 3042 before stroking the border; nothing here switches it
        // back on.
        g.kglSetEnable(3042,false);
        g.setStroke(border,null);
        g.drawRect(0,0,bnd.w,bnd.h,2);
    }

    
    protected void drawSelection(float x,float y,float w,float h,KWTGraphics g){
        g.setFill(regfill);
        g.fillRect(x,y,w,h,0);
    }

    
    
    /**
     * Its id 17 matches the case handled in setParam and getParam.
     */
    static ParamDesc secretDesc = new ParamDesc("SECRET",17,3,true,true);

    /**
     * Appends after whatever the superclass wrote, so buf needs room for one more entry than the
     * superclass uses; if the superclass fills 5 slots, secretDesc goes to index 5 and 6 is
     * returned.
     */
    public int getParamDescList(ParamDesc[] buf){
        int c = super.getParamDescList(buf);
        buf[c++] = secretDesc;
        return c;
    }
    
    public void setParam(int id,Object o){
        switch(id){
        case 12:
            backfill.set((Fill)o);
            repaint();
            break;
        case 13:
            border.set((Stroke)o);
            repaint();
            break;
        case 14:
            regfill.set((Fill)o);
            repaint();
            break;
        case 15:
            textfig.setColor((KWTColor)o);
            repaint();
            break;
            
        case 17:
            // Reads only the first element of the array; unlike the other cases it calls no
            // repaint here.
            this.setSecret(((boolean[])o)[0]);
            break;
        default:
            super.setParam(id,o);
        }
    }

    
    public Object getParam(int id){
        switch(id){
            case 17:
                // Wraps the flag in a new one-element array, the same form setParam case 17
                // expects.
                return new boolean[]{this.isSecret()};
            default:
                return super.getParam(id);
        }
    }
    
    
    private static final Motion defaultMotion;
    static{
        defaultMotion=new Motion();
        installBasicButtonFrames(defaultMotion);
    }
    
    /**
     * Builds two new strokes each call: b1 with the border color for default and focused, b2 with
     * gray1 for disabled.
     */
    public static void installBasicButtonFrames(Motion motion){
        Stroke b1=new Stroke(CosmicStyle.border,1);
        Stroke b2=new Stroke(CosmicStyle.gray1,1);
        
        motion.setFrame(FRAME_DEFAULT);
        motion.setParam(12,CosmicStyle.gray0fill);
        motion.setParam(13,b1);
        motion.setParam(14,CosmicStyle.gray2fill);
        motion.setParam(15,CosmicStyle.gray4);
        
        motion.setFrame(FRAME_DISABLED);
        motion.setParam(12,null);
        motion.setParam(13,b2);
        motion.setParam(14,null);
        motion.setParam(15,CosmicStyle.gray4);
        
        motion.setFrame(FRAME_FOCUSED);
        motion.setParam(12,CosmicStyle.gray1fill);
        motion.setParam(13,b1);
        motion.setParam(14,CosmicStyle.orangefill);
        motion.setParam(15,CosmicStyle.gray5);
    }
    
}
