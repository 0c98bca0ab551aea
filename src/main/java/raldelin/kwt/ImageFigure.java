/*
 * Draws a texture, or a sub-rectangle of it, into a target rectangle with a tint color, blend
 * mode, horizontal or vertical flip, an alignment value from 0 to 8 and animated frames. The image
 * is given by a name that setup turns into a texture: "res:" names go through ResourceManager, "$"
 * names through GameSetting's local resources, and others through a Library. setImageName reruns
 * setup only when the name changes, reusing the last library. Editors reach each property through
 * numbered parameters, and writeExternal and readExternal store geometry, flags, blend, name and
 * animation in a fixed order.
 */
package raldelin.kwt;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Rect2D;
import raldelin.gfx.Animation;
import raldelin.gfx.Attribute;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.AnimeTexture;
import raldelin.gfx.img.FilteredTexture;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Externalizer;
import raldelin.io.RaldelinExternalizer;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class ImageFigure extends Figure implements Externalizable {
    public static final int serialVersionUID=1;
    
    public static final int PARAM_BLEND=21;
    public static final int PARAM_COLOR=22;
    public static final int PARAM_REVERSE=23;
    public static final int PARAM_ANIME=24;
    public static final int PARAM_IMGNAME=25;
    public static final int PARAM_SUBBOUNDS=26;
    public static final int PARAM_ALIGNMENT=27;

    static final ParamDesc blenddesc = new ParamDesc("BLEND", PARAM_BLEND, 21, true, true);
    static final ParamDesc colordesc = new ParamDesc("COLOR", PARAM_COLOR, 9, false, true);
    static final ParamDesc revdesc = new ParamDesc("REVERSE", PARAM_REVERSE, 19, true, true, new String[] { "H", "V" });
    static final ParamDesc animedesc = new ParamDesc("ANIME", PARAM_ANIME, 26, true, true);
    static final ParamDesc imgnamedesc = new ParamDesc("IMAGE", PARAM_IMGNAME, 2, true, true);
    static final ParamDesc subdesc = new ParamDesc("SUBBOUNDS", PARAM_SUBBOUNDS, 8, false, true);
    static ParamDesc alignmentdesc = new ParamDesc("ALIGNMENT", PARAM_ALIGNMENT, 23, false, true);

    protected int blend;
    protected String imgname;
    protected Texture texture;
    protected KWTColor color=new KWTColor(0xffffffff);
    //subimage 처리
    protected float ix,iy,iw,ih;
    /**
     * ix, iy, iw, ih above are the source rectangle inside the texture; x, y, w, h are where it is
     * drawn.
     */
    public    float x,y,w,h;
    protected boolean revh, revv;
    protected Animation anime;

    /**
     * 4 is the default and, in paint, the one value that leaves the image stretched over the whole
     * target rectangle on both axes.
     */
    public int alignment=4;
    
    public ImageFigure() {}
    
    public ImageFigure(String s) {
        this.setImageName(s);
    }
    
    public ImageFigure(String s, KWTColor c, float ix, float iy, float iw, float ih, float x, float y, float w, float h) {
        // The name is set first because setup's setTexture resets iw and ih to the texture size;
        // the sub bounds assigned after it win.
        this.setImageName(s);
        if (c!=null) { this.color.set(c); }
        this.ix=ix;
        this.iy=iy;
        this.iw=iw;
        this.ih=ih;
        this.x=x;
        this.y=y;
        this.w=w;
        this.h=h;
    }
    
    public ImageFigure(Texture t) {
        setTexture(t);
    }
    
    public void setSubBounds(Rect2D r) { ix=r.x; iy=r.y; iw=r.w; ih=r.h; }
    public void setSubBounds(float _ix, float _iy, float _iw, float _ih) { ix=_ix; iy=_iy; iw=_iw; ih=_ih; }

    public boolean hasTexture() {
        if (this.texture==null) { return false; }
        return true;
    }
    
    public Texture getTexture() {
        return texture;
    }

    public void setup(raldelin.kwt.Library lib) {
        
        if (imgname != null) {
            //res: 로 시작하면 ResourceManager의 리소스를 쓴다.
            //$ 로 시작하면 GameSetting의 로컬 리소스를 쓴다.
            if (imgname.startsWith("res:")) {
                this.setTexture(getImageFromResource(imgname.substring(4)));
            } else if (imgname.startsWith("$")) {
                this.setTexture(getImageFromLocalResource(imgname.substring(1)));
            } else {
                // With no library given, KWTManager's library is used and is then also remembered
                // in lastsetup.
                Library llib = (lib == null) ? KWTManager.getLibrary() : lib;
                lib = llib;
                this.setTexture(llib.getImage(imgname));
            }
        } else {
            this.setTexture((Texture)null);
        }
        if (lib != null) {
            lastsetup = lib;
        }

        Texture t = texture;
        // Looks through FilteredTexture wrappers for an AnimeTexture; if one is found its sf, ef,
        // spd and loop values seed a new Animation, otherwise any existing animation is kept.
        while (t != null && !(t instanceof AnimeTexture)) {
            if (t instanceof FilteredTexture) {
                t = ((FilteredTexture)t).getOriginal();
            } else {
                break;
            }
        }
        if (t instanceof AnimeTexture) {
            AnimeTexture at = (AnimeTexture)t;
            anime = new Animation(at.sf, at.ef, at.spd, at.loop);
        }
    
    }

    private static Texture getImageFromResource(String name) {
        return wrap(Texture.fromResource(ResourceManager.getResource(name)));
    }
    private static Texture getImageFromLocalResource(String name) {
        return wrap(Texture.fromResource(GameSetting.getSetting().getLocalResource(name)));
    }
    private static GCTexture wrap(Texture tex) {
        if (tex != null) {
            // Textures whose id is still 0 are registered with GLRegistry before being wrapped; a
            // null lookup result passes through as null, leaving the figure without a texture.
            if (tex.getID() == 0) {
                GLRegistry.register(tex);
            }
            return new GCTexture(tex);
        } else {
            return null;
        }
    }

    public void setTexture(Texture texture) {
        this.texture=texture;

        if (texture != null) {
            // Only the width and height of the sub bounds follow the new texture; ix and iy keep
            // their old values.
            iw=texture.getRectWidth();
            ih=texture.getRectHeight();
        }
    }

    public void startAnimation(float sf, float ef, float spd, boolean loop) {
        if (anime == null) {
            anime = new Animation();
        }
        // Starts from the current KWTManager clock time, so paint counts frames from this call.
        anime.set(sf, ef, spd, loop, KWTManager.getClock().getTime());
    }
    
    public void setAnimation(Animation a) {

        if (anime == null) {
            anime = new Animation();
        }
        // When the animation equals the current one nothing is reset, so reapplying the same
        // parameter keeps the running start time.
        if (!anime.equals(a)) {
            anime.set(a, 1.0f, KWTManager.getClock().getTime());
        }

    }


    public boolean contains(float x, float y) {
        // Half-open test: with x=10 and w=20, 10 is inside and 30 is not.
        if (this.x<=x && x<(this.x+w) && this.y<=y && y<(this.y+h)) { return true; }
        return false;
    }

    public void paint(KWTGraphics g) {
        if (texture==null) {return;}
        if (anime!=null) {
            int f=(int)anime.getFrame(KWTManager.getClock().getTime());
            texture.setFrame(f);
        }

        // Blending is switched on only for a nonzero blend, and switched off again after drawing.
        boolean b=(this.blend!=0);
        if (b) g.kglSetEnable(3042, true);
        Attribute.setBlend(blend, g);
        g.setColor(this.color);

        float _x=x;
        float _y=y;

        float _w=w;
        float _h=h;

        //경량화
        boolean simple = ix==0 && iy==0 && iw==texture.getRectWidth() && ih==texture.getRectHeight() && alignment==4;
        
        // Fast path when the sub bounds cover the whole texture from the origin and alignment is
        // 4: the texture fills x, y, w, h directly.
        if (simple) {
            if (!revh && !revv) {
                texture.draw(x, y, w, h, g);
            } else {
                // Flipping moves the origin to the far edge and negates the size, e.g. x=10, w=50
                // flipped gives x=60, w=-50.
                if (revh) { _x+=_w; _w=-_w; }
                if (revv) { _y+=_h; _h=-_h; }
                texture.draw(ix, iy, iw, ih, _x, _y, _w, _h, g);
            }
        } else {
            // A zero target size falls back to the texture size, and all-zero sub bounds below
            // mean the whole texture.
            if (_w==0.0f) { _w=texture.getRectWidth(); }
            if (_h==0.0f) { _h=texture.getRectHeight(); }

            float _ix,_iy,_iw,_ih;
            if (ix==0 && iy==0 && iw==0 && ih==0) {
                _ix=0;
                _iy=0;
                _iw=texture.getRectWidth();
                _ih=texture.getRectHeight();
            } else {
                _ix=ix; _iy=iy; _iw=iw; _ih=ih;
            }
            // Horizontal placement: 0, 3, 6 keep the left edge, 1 and 7 center, 2, 5, 8 align
            // right, each shrinking the width to the source width; e.g. alignment 1, x=0, w=100,
            // source width 40 gives x=30, w=40.
            switch(alignment) {
            case 0: case 3: case 6: _w=_iw; break;
            case 1: case 7: _x=_x+(_w-_iw)*0.5f; _w=_iw; break;
            case 2: case 5: case 8: _x=_x+_w-_iw; _w=_iw;
           }
            // Vertically, 0, 1, 2 keep the top, 3 and 5 center and 6, 7, 8 align to the bottom; 4,
            // like any value outside 0 to 8, matches no case here or above and keeps the full
            // target size.
            switch(alignment) {
            case 0: case 1:case 2:_h=_ih;break;
            case 3:case 5: _y=_y+(_h-_ih)*0.5f; _h=_ih; break;
            case 6: case 7: case 8: _y=_y+_h-_ih; _h=_ih;
            }
            if (revh) { _x+=_w; _w=-_w; }
            if (revv) { _y+=_h; _h=-_h; }
            texture.draw(_ix, _iy, _iw, _ih, _x, _y, _w, _h, g);
        }
        if (b) g.kglSetEnable(3042, false);
    }
    public void setRect(float _x, float _y, float _w, float _h) { x=_x; y=_y; w=_w; h=_h; }
    public Rect2D getRect(Rect2D r) { return r.set(x, y, w, h); }

    public String getImageName() { return imgname; }
    public void setImageName(String imgname) {
        String old=this.imgname;
        // Setup reruns only on an actual change, using the library from the last setup; setting
        // the same name again does not reload the texture.
        if (!RaldelinUtil.equals(old,  imgname)) { 
            this.imgname=imgname;
            setup(lastsetup);
        }
    }
    
    private raldelin.kwt.Library lastsetup;
    public void setImageName(String imgname, Library lib) {
        String old=this.imgname;
        if (!RaldelinUtil.equals(old,  imgname)) { 
            this.imgname=imgname;
            setup(lib);
        }
    }
    public KWTColor getColor() { return this.color; }
    public void setColor(KWTColor c) { this.color.set(c); }

    public int getBlend() { return blend; }
    public void setBlend(int b) { blend=b; }

    public void setRev(boolean revh, boolean revv) { this.revh=revh; this.revv=revv; }

    public void translate(float _x, float _y) { x+=_x; y+=_y; }
    
    public void setStyle(Object o, raldelin.kwt.Library lib) {
    }

    public Rect2D getSubBounds(Rect2D rect) { 
        if (rect!=null) {
            rect.set(ix, iy, iw, ih);
        }
        return rect;
    }

    public void setParam(int id, Object o) {
        // Array parameters use element 0 (blend, alignment) or elements 0 and 1 (flip flags), the
        // same layout getParam returns.
        switch(id){
        case PARAM_BLEND:
            blend=((int[])o)[0];
            break;
        case PARAM_COLOR:
            setColor((KWTColor)o);
            break;
        case PARAM_REVERSE:
            this.revh=((boolean[])o)[0];
            this.revv=((boolean[])o)[1];
            break;
        case PARAM_ANIME:
            setAnimation((Animation)o);
            break;
        case PARAM_IMGNAME:
            setImageName((String)o);
            break;
        case PARAM_SUBBOUNDS:
            setSubBounds((Rect2D)o);
            break;
        case PARAM_ALIGNMENT:
            alignment=((int[]) o)[0];
            break;
        default:
            super.setParam(id, o);
        }
    }

    public void setDocumentData(Object o) {
        this.setImageName((String)o);
    }
    
    public Object getParam(int id) {
        switch(id){
        case PARAM_BLEND:
            return new int[] { blend };
        case PARAM_COLOR:
            // Returns the live color object, while the other cases hand back new arrays or
            // rectangles.
            return (KWTColor)color;
        case PARAM_REVERSE:
            return new boolean[] { this.revh, this.revv };
        case PARAM_IMGNAME:
            return getImageName();
        case PARAM_ANIME:
            return anime;
        case PARAM_SUBBOUNDS:
            return new Rect2D(ix,iy,iw,ih);
        case PARAM_ALIGNMENT:
            return new int[] { alignment };
        default:
            return super.getParam(id);
        }
    }
    public int getParamDescList(ParamDesc[] buf) {
        // Seven descriptors are appended after Figure's; buf needs room for them, and the return
        // is the next free index.
        int c=super.getParamDescList(buf);
        buf[c++]=blenddesc;
        buf[c++]=colordesc;
        buf[c++]=revdesc;
        buf[c++]=animedesc;
        buf[c++]=imgnamedesc;
        buf[c++]=subdesc;
        buf[c++]=alignmentdesc;
        return c;
    }

    public Object clone() {
        ImageFigure img=(ImageFigure)super.clone();
        // setColor writes into the existing color object, so the clone needs its own; otherwise
        // both figures would share one tint.
        img.color=new KWTColor(this.color);
        return img;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        Externalizer ext = RaldelinExternalizer.getExternalizer();

        // The field order here must match readExternal exactly.
        out.writeBoolean(revh);
        out.writeBoolean(revv);
        ext.writeObject(anime, out);
        out.writeByte(blend);
        out.writeUTF(imgname);
        out.writeFloat(ix);
        out.writeFloat(iy);
        out.writeFloat(iw);
        out.writeFloat(ih);
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(w);
        out.writeFloat(h);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        Externalizer ext = RaldelinExternalizer.getExternalizer();

        revh = in.readBoolean();
        revv = in.readBoolean();
        anime = (Animation)ext.readObject(in);
        // blend was written as one byte; the mask turns the signed byte back into 0 to 255.
        blend = in.readByte() & 0x00ff;
        // Only the stored fields come back; the texture is not looked up here, setup does that
        // from imgname.
        imgname = in.readUTF();
        ix = in.readFloat();
        iy = in.readFloat();
        iw = in.readFloat();
        ih = in.readFloat();
        x= in.readFloat();
        y = in.readFloat();
        w = in.readFloat();
        h = in.readFloat();
    }
}
