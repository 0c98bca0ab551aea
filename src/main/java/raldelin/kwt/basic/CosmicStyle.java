/*
 * Holds the shared look of the widgets: named colors, a matching Fill for most of them, two bevel
 * directions and a factory for bevel strokes. The widget classes read these static values when
 * they build their per-frame Motion params, so changing one here changes every widget that uses
 * it. getPalette exports a fixed list of 18 colors as ints into a caller's array and pads the
 * rest. The class has no instances.
 */
package raldelin.kwt.basic;

import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.Stroke;

public class CosmicStyle{
    
    
    
    /**
     * The two angles are half a turn apart, so a bevel drawn with downdir faces the opposite way
     * from one drawn with updir.
     */
    public static final float  updir = (float)(Math.PI/4);
    public static final float  downdir = (float)(Math.PI/4+Math.PI);
    
    /**
     * Each value is a packed int; its low byte is ff for every color except clear, which is all
     * zero.
     */
    public static final KWTColor    clear = new KWTColor(0),
                                    yellow = new KWTColor(0xffcc00ff),
                                    dyellow = new KWTColor(0x996600ff),
                                    orange = new KWTColor(0xcc3300ff),
                                    red = new KWTColor(0xcc0000ff),
                                    dred = new KWTColor(0x660000ff),
                                    green = new KWTColor(0xa7ce31ff),
                                    dgreen = new KWTColor(0x68811fff),
                                    blue = new KWTColor(0x3399ccff),
                                    dblue = new KWTColor(0x1b1c36ff),
                                    mblue = new KWTColor(0x2b4959ff),
                                    black = new KWTColor(0xff),
                                    gray0 = new KWTColor(0x282828ff),
                                    gray1 = new KWTColor(0x333333ff),
                                    gray2 = new KWTColor(0x555555ff),
                                    gray3 = new KWTColor(0x7d8374ff),
                                    gray4 = new KWTColor(0xbab6abff),
                                    gray5 = new KWTColor(0xedece9ff),
                                    white = new KWTColor(0xffffffff),
                                    border = new KWTColor(0x121212ff),
                                    iconback = new KWTColor(0x2d2b26ff);
    
    
    
    /**
     * Built once from the colors above and shared by every user, such as the frame params in
     * BasicTextField and BasicTextArea.
     */
    public static final Fill    yellowfill = new Fill(yellow),
                                dyellowfill = new Fill(dyellow),
                                orangefill = new Fill(orange),
                                redfill = new Fill(red),
                                dredfill = new Fill(dred),
                                greenfill = new Fill(green),
                                dgreenfill = new Fill(dgreen),
                                bluefill = new Fill(blue),
                                dbluefill = new Fill(dblue),
                                mbluefill = new Fill(mblue),
                                blackfill = new Fill(black),
                                gray0fill = new Fill(gray0),
                                gray1fill = new Fill(gray1),
                                gray2fill = new Fill(gray2),
                                gray3fill = new Fill(gray3),
                                gray4fill = new Fill(gray4),
                                gray5fill = new Fill(gray5),
                                whitefill = new Fill(white),
                                borderfill = new Fill(border),
                                iconbackfill = new Fill(iconback);
    
    
    
    public static final Stroke createBevel(KWTColor c,int pow,int w,boolean up){
        // Takes the r, g and b of c and uses pow as the fourth component; up picks updir or
        // downdir.
        return new Stroke(2,new KWTColor(c.r,c.g,c.b,pow),w,(up?updir:downdir));
    }

    
    
    /**
     * Private so the class serves only as a holder of static values.
     */
    private CosmicStyle(){};
    
    
    public static void getPalette(int[] p){
        // The order is fixed: nine neutrals from black to white, then the yellow and orange group,
        // reds, greens and blues, 18 entries in all.
        getPalette(p,new KWTColor[]{
                        black,border,gray0,gray1,gray2,gray3,gray4,gray5,white,
                        dyellow,yellow,orange,
                        dred,red,
                        dgreen,green,
                        dblue,blue});
    }
    
    
    
    
    
    /** Copies the colors into p and fills the remaining slots with gray2. */
    static void getPalette(int[] p,KWTColor[] c){
        // p must hold at least c.length slots; with p.length 32 and 18 colors, slots 0 to 17 get
        // the colors and 18 to 31 the gray2 value.
        for(int l=0;l<c.length;l++)
            p[l]=c[l].getInt();
        for(int l=c.length;l<p.length;l++)
            p[l]=0x555555ff;
    }
    
    
    
}
