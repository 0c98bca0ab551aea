/*
 * Keeps a text area's selection fill and text color in step with a three-frame Motion that is
 * built once and shared by every instance. The constructor attaches that Motion and binds method
 * slots 0, 2 and 11 to skip to the default, disabled and focused frame. Frame values reach the
 * widget as param 14 (selection fill) and param 15 (text color) through setParam, which stores
 * them and repaints. Any other param id goes to the superclass.
 */
package raldelin.kwt.basic;

import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Motion;
import raldelin.kwt.TextArea;

public class BasicTextArea extends TextArea{
    
    /**
     * Frame indices used both by the skipTo methods bound in the constructor and by
     * installBasicButtonFrames, so the two must agree.
     */
    public static final int FRAME_DEFAULT=0,
                            FRAME_DISABLED=1,
                            FRAME_FOCUSED=2;
    
    
    /**
     * Changed in place by setParam case 14, so drawSelection keeps using this same instance.
     */
    Fill regfill = new Fill(CosmicStyle.gray2);
    
    public BasicTextArea(){
        this("");
    }
    
    
    public BasicTextArea(String s){
        super(s);
        addMotion(defaultMotion,this);
        setMethod(0,new KWTMethod().skipTo(FRAME_DEFAULT));
        setMethod(2,new KWTMethod().skipTo(FRAME_DISABLED));
        setMethod(11,new KWTMethod().skipTo(FRAME_FOCUSED));
    }
    
    
                               
    public void paint(KWTGraphics g){
        super.paint(g);
    }
    
    protected void drawSelection(float x,float y,float w,float h,KWTGraphics g){
        g.setFill(regfill);
        g.fillRect(x,y,w,h,0);
    }
    
    
    public void setRect(float x,float y,float w,float h,float pivx,float pivy){
        super.setRect(x,y,w,h,pivx,pivy);
    }
    
    
    /**
     * Ids 14 and 15 match the params recorded per frame in installBasicButtonFrames; each case
     * repaints so the new value shows at once.
     */
    public void setParam(int id,Object o){
        switch(id){
        case 14:
            regfill.set((Fill)o);
            repaint();
            break;
            
        case 15:
            textfig.setColor((KWTColor)o);
            repaint();
            break;
        default:
            super.setParam(id,o);
        }
    }
    
    /**
     * Shared by every BasicTextArea; the static block fills it once at class load.
     */
    private static final Motion defaultMotion;
    static{
        defaultMotion=new Motion();
        installBasicButtonFrames(defaultMotion);
    }
    
    /**
     * The setParam calls after each setFrame hold the values for that frame, so the order of
     * setFrame and setParam calls matters.
     */
    public static void installBasicButtonFrames(Motion motion){
        motion.setFrame(FRAME_DEFAULT);
        motion.setParam(14,CosmicStyle.gray2fill);
        motion.setParam(15,CosmicStyle.gray4);
        
        motion.setFrame(FRAME_DISABLED);
        motion.setParam(14,null);
        motion.setParam(15,CosmicStyle.gray4);
        
        motion.setFrame(FRAME_FOCUSED);
        motion.setParam(14,CosmicStyle.orangefill);
        motion.setParam(15,CosmicStyle.gray5);
    }
    
}
