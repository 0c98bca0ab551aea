/*
 * Models a rectangle whose four corners can each be square or rounded, and draws it as a filled or
 * stroked outline. Whenever size or rounding changes, updateFunc derives a corner radius r, a
 * horizontal stretch aspect and a variant func, which fill and draw use to pick square corners,
 * two-point chamfers or arc segments. Corner points are built from r scaled by aspect along x and
 * by 1 along y, and the static offsets x0 and x1 shift the left and right edges. The shape is
 * saved through Externalizable as five floats and four booleans, and reading it back recomputes
 * the derived values.
 */
package raldelin.kwt.basic;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Rect2D;
import raldelin.kwt.DrawingObject;
import raldelin.kwt.DrawingPath;
import raldelin.kwt.KWTGraphics;

public class CRectangle extends DrawingObject implements Externalizable{
    
    public static final int serialVersionUID=1;
    
    /**
     * Static offsets added to every left-edge and right-edge x coordinate; as public static
     * fields, changing them shifts the edges of every instance.
     */
    public static float x0=0,x1=-0.5f;
    
    
    public boolean topLeftRounded,topRightRounded,bottomLeftRounded,bottomRightRounded;
    /**
     * Public fields: writing w, h or round directly skips updateFunc, so call set or setRect to
     * keep func, r and aspect in step.
     */
    public float x,y,w,h,round;
    
    /**
     * Derived by updateFunc and not written by writeExternal; readExternal rebuilds them.
     */
    transient int func,div;
    transient float r,aspect;
    
    public CRectangle(){
        this(0,0,0,0,0,true,true,true,true);
    }
    
    public CRectangle(float x,float y,float width,float height,float round){
        this(x,y,width,height,round,true,true,true,true);
    }
    /**
     * The rectangle is set, and func chosen, before the corner flags are stored; the flags don't
     * affect updateFunc.
     */
    public CRectangle(float x,float y,float width,float height,float round,
            boolean topLeftRounded,boolean topRightRounded,boolean bottomLeftRounded,boolean bottomRightRounded){
        set(x,y,width,height,round);
        setTopLeftRounded(topLeftRounded);
        setTopRightRounded(topRightRounded);
        setBottomLeftRounded(bottomLeftRounded);
        setBottomRightRounded(bottomRightRounded);
    }
    
    public void set(float _x,float _y,float _w,float _h,float _r){
        this.x=_x;
        this.y=_y;
        this.w=_w;
        this.h=_h;
        this.round=_r;
        updateFunc();
    }
    
    public Rect2D getRect(Rect2D r){
        r.x=x;
        r.y=y;
        r.w=w;
        r.h=h;
        return r;
    }
    public void setBottomLeftRounded(boolean b){bottomLeftRounded=b;}
    public void setBottomRightRounded(boolean b){bottomRightRounded=b;}
    public void setTopLeftRounded(boolean b){topLeftRounded=b;}
    public void setTopRightRounded(boolean b){topRightRounded=b;}
    
    
    /** Picks the corner radius, its aspect and the drawing variant (0: square, 1: chamfered, 2: arc segments). */
    public void updateFunc(){
        // max and min are half the longer and half the shorter side; for w=100, h=20 they are 50
        // and 10.
        float max,min;
        if(w>h){
            max=w*0.5f;
            min=h*0.5f;
        }else{
            max=h*0.5f;
            min=w*0.5f;
        }
        
        // Clamps the radius to half the short side, so rounded corners never overlap across that
        // side.
        r=Math.min(round,min);
        aspect=1;
        // Round at or beyond half the long side makes each end a half ellipse: for w=100, h=20,
        // round=60, r=10 and aspect=5, so each corner reaches 50 across, half the width.
        if(round>=max){
            aspect=w/h;
            r=h*0.5f;
        }else if(round>=min && r>0){
            if(w>h){
                
                aspect=round/h*2;
            }else{
                // When the rectangle is taller than wide, the vertical reach becomes round and
                // aspect shrinks the horizontal reach to w/2: w=20, h=100, round=30 gives r=30,
                // aspect=1/3.
                r=round;
                aspect=w*0.5f/round;
            }
        }
        
        
        // For the all-zero default, round>=max holds so aspect becomes 0/0, but r is 0 so func 0
        // is chosen and aspect is never read.
        if(r==0){
            func=0;
            div=(int)(max*0.125f);
        }else 
            if(round<7){
                func=1;
        }else{
            func=2;
            // Segment count grows with round: round=30 gives (int)2.25+1 = 3 interpolated points
            // per corner.
            div=(int)(round*0.075f)+1;
        }
    }
    
    
    
    /**
     * Tests the bounding box with inclusive edges; the cut-off corners still count as inside.
     */
    public boolean contains(float _x,float _y){
        if(_x>=x && _x<=x+w && _y>=y && _y<=y+h)
            return true;
        else
            return false;
    }
    
    /**
     * Only moves the origin; r, aspect and func depend on w, h and round alone, so no recompute is
     * needed.
     */
    public void translate(float _x,float _y){
        x+=_x;
        y+=_y;
    }
    public void setRect(float x,float y,float width,float height){
        set(x,y,width,height,round);
    }
    
    
    
    
    
    public DrawingPath toPath(DrawingPath buf){
        return buf;
    }
    
    
    
    public void fill(KWTGraphics g){
        // func is only ever 0, 1 or 2 after updateFunc, so one branch always runs.
        switch(func){
            case 0:
                fill0(g);
                break;
            case 1:
                fill1(g);
                break;
            case 2:
                fill2(g);
                break;
        }
    }
    
    
    public final void fill0(KWTGraphics g){
        
        g.beginFill(7);
            g.processFill(x+x0,y);
            g.processFill(x+x1+w,y);
            g.processFill(x+x1+w,y+h);
            g.processFill(x+x0,y+h);
        g.endFill();
    }
    
    public final void fill1(KWTGraphics g){
        
        // ar is the horizontal reach of each chamfer; r is its vertical reach.
        float ar=r*aspect;
        
        g.beginFill();
        g.processFill(x+x0+w,y+h*0.5f);
            // A rounded corner adds two points that cut the corner off, a square corner one point;
            // the walk goes top-left, top-right, bottom-right, bottom-left.
            if(topLeftRounded){
                g.processFill(x+x0,y+r);
                g.processFill(x+x0+ar,y);
            }else
                g.processFill(x+x0,y);
            if(topRightRounded){
                g.processFill(x+w-ar+x1,y);
                g.processFill(x+w+x1,y+r);
            }else
                g.processFill(x+x1+w,y);
            if(bottomRightRounded){
                g.processFill(x+w+x1,y+h-r);
                g.processFill(x+w-ar+x1,y+h);
            }else
                g.processFill(x+x1+w,y+h);
            if(bottomLeftRounded){
                g.processFill(x+x0+ar,y+h);
                g.processFill(x+x0,y+h-r);
            }else
                g.processFill(x+x0,y+h);
            // Repeats the first outline point so the last edge returns to where the walk began.
            if(topLeftRounded)
                g.processFill(x+x0,y+r);
            else
                g.processFill(x+x0,y);
            
        
        g.endFill();
          
    }
    
    public final void fill2(KWTGraphics g){
        // Rows chosen by div; each corner loop reads the first div entries, and x offsets are
        // scaled by aspect to stretch the arc horizontally.
        float[] rx = rotx[div];
        float[] ry = roty[div];
        g.beginFill();
        
        // The first point is the rectangle's center, followed by the outline.
        g.processFill(x+x0+w*0.5f,y+h*0.5f);
            if(topLeftRounded){
                g.processFill(x+x0,y+r);
                for(int l=0;l<div;l++)
                    g.processFill(x+x0+r*rx[l]*aspect,y+r*ry[l]);
                g.processFill(x+x0+r*aspect,y);
            }else
                g.processFill(x+x0,y);
            if(topRightRounded){
                g.processFill(x+w-r*aspect+x1,y);
                for(int l=0;l<div;l++)
                    g.processFill(x+w-r*ry[l]*aspect+x1,y+r*rx[l]);
                g.processFill(x+w+x1,y+r);
            }else
                g.processFill(x+x1+w,y);
            if(bottomRightRounded){
                g.processFill(x+w+x1,y+h-r);
                for(int l=0;l<div;l++)
                    g.processFill(x+w-r*rx[l]*aspect+x1,y+h-r*ry[l]);
                g.processFill(x+w-r*aspect+x1,y+h);
            }else
                g.processFill(x+x1+w,y+h);
            if(bottomLeftRounded){
                g.processFill(x+x0+r*aspect,y+h);
                for(int l=0;l<div;l++)
                    g.processFill(x+x0+r*ry[l]*aspect,y+h-r*rx[l]);
                g.processFill(x+x0,y+h-r);
            }else
                g.processFill(x+x0,y+h);
            if(topLeftRounded)
                g.processFill(x+x0,y+r);
            else
                g.processFill(x+x0,y);
            
        
        g.endFill();
    }
    
    
    
    public void draw(KWTGraphics g){
        switch(func){
            case 0:
                draw0(g);
                break;
            case 1:
                draw1(g);
                break;
            case 2:
                draw2(g);
                break;
        }
    }
    
    
    public final void draw0(KWTGraphics g){
        g.beginStroke();
            g.processStroke(x+x0,y);
            g.processStroke(x+x1+w,y);
            g.processStroke(x+x1+w,y+h);
            g.processStroke(x+x0,y+h);
            
        // Takes the same outline walk as fill0 but without an extra start point, since a stroke
        // needs only the edge.
        g.endStroke(true);
        
    }
    
    public final void draw1(KWTGraphics g){
        float ar=r*aspect;
        g.beginStroke();
            if(topLeftRounded){
                g.processStroke(x+x0,y+r);
                g.processStroke(x+x0+ar,y);
            }else
                g.processStroke(x+x0,y);
            
            if(topRightRounded){
                g.processStroke(x+w-ar+x1,y);
                g.processStroke(x+w+x1,y+r);
            }else
                g.processStroke(x+x1+w,y);
            
            if(bottomRightRounded){
                g.processStroke(x+w+x1,y+h-r);
                g.processStroke(x+w-ar+x1,y+h);
            }else
                g.processStroke(x+x1+w,y+h);
            
            if(bottomLeftRounded){
                g.processStroke(x+x0+ar,y+h);
                g.processStroke(x+x0,y+h-r);
            }else
                g.processStroke(x+x0,y+h);
        
            // The first outline point is emitted again so the stroke runs back to it.
            if(topLeftRounded)
                g.processStroke(x+x0,y+r);
            else
                g.processStroke(x+x0,y);
            
        
        g.endStroke(true);
    }
    
    public final void draw2(KWTGraphics g){
        float[] rx = rotx[div];
        float[] ry = roty[div];
        g.beginStroke();
            if(topLeftRounded){
                g.processStroke(x+x0,y+r);
                for(int l=0;l<div;l++)
                    g.processStroke(x+x0+r*rx[l]*aspect,y+r*ry[l]);
                g.processStroke(x+x0+r*aspect,y);
            }else
                g.processStroke(x+x0,y);
            if(topRightRounded){
                g.processStroke(x+w-r*aspect+x1,y);
                for(int l=0;l<div;l++)
                    g.processStroke(x+w-r*ry[l]*aspect+x1,y+r*rx[l]);
                g.processStroke(x+w+x1,y+r);
            }else
                g.processStroke(x+x1+w,y);
            if(bottomRightRounded){
                g.processStroke(x+w+x1,y+h-r);
                for(int l=0;l<div;l++)
                    g.processStroke(x+w-r*rx[l]*aspect+x1,y+h-r*ry[l]);
                g.processStroke(x+w-r*aspect+x1,y+h);
            }else
                g.processStroke(x+x1+w,y+h);
            if(bottomLeftRounded){
                g.processStroke(x+x0+r*aspect,y+h);
                for(int l=0;l<div;l++)
                    g.processStroke(x+x0+r*ry[l]*aspect,y+h-r*rx[l]);
                g.processStroke(x+x0,y+h-r);
            }else
                g.processStroke(x+x0,y+h);
            if(topLeftRounded)
                g.processStroke(x+x0,y+r);
            else
                g.processStroke(x+x0,y);
            
        
        g.endStroke(true);
    }
    
    
    /**
     * Field order here must match readExternal exactly: five floats then four booleans, 24 bytes
     * in all.
     */
    public void writeExternal(ObjectOutput out)throws IOException{
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(w);
        out.writeFloat(h);
        out.writeFloat(this.round);
        out.writeBoolean(topLeftRounded);
        out.writeBoolean(topRightRounded);
        out.writeBoolean(bottomLeftRounded);
        out.writeBoolean(bottomRightRounded);
    }
    public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
        x=in.readFloat();
        y=in.readFloat();
        w=in.readFloat();
        h=in.readFloat();
        round=in.readFloat();
        topLeftRounded=in.readBoolean();
        topRightRounded=in.readBoolean();
        bottomLeftRounded=in.readBoolean();
        bottomRightRounded=in.readBoolean();
        // Rebuilds the transient values, which writeExternal does not store.
        updateFunc();
    }
    
    
}
