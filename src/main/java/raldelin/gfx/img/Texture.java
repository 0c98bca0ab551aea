/*
 * Base class for GL textures. Subclasses supply the ID, target, sizes and texture coordinate
 * extents, and this class binds on demand, draws quads through GLGraphics and keeps an
 * integer-keyed user data table. Drawing covers three cases: the whole image, a nine-slice layout
 * driven by the stretch info, or a pixel sub-rectangle of the image. fromResource stores the
 * texture it creates on the resource, so later lookups return the same object.
 */
package raldelin.gfx.img;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.Registerable;
import raldelin.io.Resource;
import raldelin.util.Inttable;

public abstract class Texture implements Registerable{
	Inttable userdata;
	StretchInfo stretch;
	abstract public int getID();
	abstract public boolean register(GLGraphics g);
	abstract public int getTexTarget();
	/**
	 * An ID of zero or below means the texture is not yet registered. In that case register is
	 * called and the ID is read again, so bind returns true only when a positive ID results;
	 * otherwise texture 0 is bound and false is returned.
	 */
	public boolean bind(GLGraphics g){
		int _id=getID();
		int t=getTexTarget();
		if(_id>0){
			g.kglBindTexture(_id);
			return true;
		}
		if(register(g)){
			
		}
		t=getTexTarget();
		_id=getID();
		if(_id>0){
			g.kglBindTexture(_id);
			return true;
		}else{
			g.kglBindTexture(0);
			return false;
		}
	}
	public void unbind(GLGraphics g){
		g.kglBindTexture(0);
	}
	abstract public void dispose();
	abstract public void unregister(GLGraphics g);
	abstract public int getWidth();
	abstract public int getHeight();
	abstract public int getDepth();
	abstract public int getRectWidth();
	abstract public int getRectHeight();
	abstract public float getU();
	abstract public float getV();
	public void setStretch(StretchInfo s){
		this.stretch=s;
	}
	abstract public int getFrame();
	abstract public void setFrame(int frame);
	static int getInternalFormat(int format){
		return format;
	}
	abstract public int getPreferedInternalFormat();
	public void setPreferedInternalFormat(int _intrformat){
	}
	/**
	 * Uses the preferred internal format reported by the subclass.
	 */
	public boolean hasAlphaBits(){
		return hasAlphaBits(getPreferedInternalFormat());
	}
	// GL internal formats that carry an alpha channel
	static public final boolean hasAlphaBits(int format){
		switch(format){
			case 6406:
			case 6408:
			case 6410:
			case 32827:
			case 32828:
			case 32829:
			case 32830:
			case 32835:
			case 32836:
			case 32837:
			case 32838:
			case 32839:
			case 32840:
			case 32853:
			case 32854:
			case 32855:
			case 32856:
			case 32857:
			case 32858:
			case 32859:
				return true;
			default:
				return false;
		}
	}
	public void draw(float x,float y,GLGraphics g){
		draw(x,y,getRectWidth(),getRectHeight(),g);
	}
	/**
	 * u2 and v2 are the far texture coordinate extents. Vertices pair v2 with y and 0 with y2, so
	 * the image's top edge lands at y.
	 */
	public void draw(float x,float y,float w,float h,GLGraphics g){
		int t=getTexTarget();
		float x2 = x + w;
		float y2 = y + h;
		float u2 = getU();
		float v2 = getV();
		// 34037: rectangle texture target, 7: quads
		if(t==34037){
			g.kglBegin(7);
			g.kglEnd();
		}
		g.kglBindTexture(getID());
		g.kglBegin(7);
		// The nine-slice path runs only when stretch is set and the target exceeds twice the
		// corner size in either axis. For example, corners 8 wide with w=40 qualify because 16<40.
		if(stretch!=null&&(stretch.w*2<w||stretch.h*2<h)){
			// Corners are capped at half the target size so opposite corners cannot overlap. With
			// stretch.w=8 and w=12, sw becomes 6.
			float sw = Math.min(stretch.w, w * 0.5f);
			float sh = Math.min(stretch.h, h * 0.5f);
			// su turns the corner width from pixels into texture units. For example, u2=1 with a
			// corner of 8 and a rect width of 32 gives 0.25.
			float su = u2 * stretch.w / getRectWidth();
			float sv = v2 * stretch.h / getRectHeight();
			g.kglT2fV2f(0, v2, x, y);
			g.kglT2fV2f(0, v2-sv, x, y + sh);
			g.kglT2fV2f(su, v2-sv, x + sw, y + sh);
			g.kglT2fV2f(su, v2, x + sw, y);

			g.kglT2fV2f(su, v2, x + sw, y);
			g.kglT2fV2f(su, v2-sv, x + sw, y + sh);
			g.kglT2fV2f(u2-su, v2-sv, x2 - sw, y + sh);
			g.kglT2fV2f(u2-su, v2, x2 - sw, y);
			
			g.kglT2fV2f(u2-su, v2, x2 - sw, y);
			g.kglT2fV2f(u2-su, v2-sv, x2 - sw, y + sh);
			g.kglT2fV2f(u2, v2-sv, x2, y + sh);
			g.kglT2fV2f(u2, v2, x2, y);
			
			g.kglT2fV2f(0, v2-sv, x, y + sh);
			g.kglT2fV2f(0, sv, x, y2 - sh);
			g.kglT2fV2f(su, sv, x + sw, y2 - sh);
			g.kglT2fV2f(su, v2-sv, x + sw, y + sh);
			
			// The centre cell is drawn only when fillin is set; otherwise the middle is left empty
			// and only the frame appears.
			if(stretch.fillin){
				g.kglT2fV2f(su, v2-sv, x + sw, y + sh);
				g.kglT2fV2f(su, sv, x + sw, y2 - sh);
				g.kglT2fV2f(u2-su, sv, x2 - sw, y2 - sh);
				g.kglT2fV2f(u2-su, v2-sv, x2- sw, y + sh);
			}
			g.kglT2fV2f(u2-su, v2-sv, x2- sw, y + sh);
			g.kglT2fV2f(u2-su, sv, x2 - sw, y2 - sh);
			g.kglT2fV2f(u2, sv, x2, y2 - sh);
			g.kglT2fV2f(u2, v2-sv, x2, y + sh);
			
			g.kglT2fV2f(0, sv, x, y2 - sh);
			g.kglT2fV2f(0, 0, x, y2);
			g.kglT2fV2f(su, 0, x + sw, y2);
			g.kglT2fV2f(su, sv, x + sw, y2 - sh);
			
			g.kglT2fV2f(su, sv, x + sw, y2 - sh);
			g.kglT2fV2f(su, 0, x + sw, y2);
			g.kglT2fV2f(u2-su, 0, x2 - sw, y2);
			g.kglT2fV2f(u2-su, sv, x2 - sw, y2 - sh);

			
			g.kglT2fV2f(u2-su, sv, x2 - sw, y2 - sh);
			g.kglT2fV2f(u2-su, 0, x2 - sw, y2);
			g.kglT2fV2f(u2, 0, x2, y2);
			g.kglT2fV2f(u2, sv, x2, y2-sh);
		} else {
			g.kglT2fV2f(0, v2, x, y);
			g.kglT2fV2f(0, 0, x, y2);
			g.kglT2fV2f(u2, 0, x2, y2);
			g.kglT2fV2f(u2, v2, x2, y);
		}
		g.kglEnd();
		g.kglBindTexture(0);
		if(t==34037){
			g.kglBegin(7);
			g.kglEnd();
		}
	}
	/**
	 * The destination size defaults to getWidth and getHeight, not the rect size used by the
	 * two-argument draw.
	 */
	public void draw(float ix,float iy,float iw,float ih,float x,float y,GLGraphics g){
		draw(ix,iy,iw,ih,x,y,getWidth(),getHeight(),g);
	}
	/**
	 * The source rectangle is in image pixels with y measured from the top, so v is flipped
	 * against the rect height. For example, a rect height of 64 with iy=10 and ih=20 gives v1=34
	 * and v2=54.
	 */
	public void draw(float ix,float iy,float iw,float ih,float x,float y,float w,float h,GLGraphics g){
		int t=getTexTarget();
	    float x2 = x + w;
	    float y2 = y + h;
	    float u1 = ix;
	    float u2 = ix + iw;
	    float v1 = getRectHeight() - (iy + ih);
	    float v2 = getRectHeight() - iy;
	    // rectangle textures use pixel coordinates, others are normalized
	    if (t != 34037) {
	        // Other targets divide by getWidth and getHeight, not the rect size, so u1 becomes
	        // ix/width.
	        float itw = 1f/getWidth();
	        float ith = 1f/getHeight();;
	        u1 *= itw;
	        u2 *= itw;
	        v1 *= ith;
	        v2 *= ith;
	    }
		if(t==34037){
			g.kglBegin(7);
			g.kglEnd();
		}
		g.kglBindTexture(getID());
		g.kglBegin(7);
		g.kglT2fV2f(u1, v2, x, y);
		g.kglT2fV2f(u1, v1, x, y2);
		g.kglT2fV2f(u2, v1, x2, y2);
		g.kglT2fV2f(u2, v2, x2, y);
		g.kglEnd();
		g.kglBindTexture(0);
		if(t==34037){
			g.kglBegin(7);
			g.kglEnd();
		}
	}
	/**
	 * A texture already stored under key 11001 is returned as is. Otherwise one is built from the
	 * content type, testing AnimeGLImage before GLImage. A null resource, null content or any
	 * other content type returns null and stores nothing.
	 */
	static public Texture fromResource(Resource r){
		if(r!=null){
			// 11001: user data key under which the resource caches its texture
			Object o=r.getUserData(11001);
			if(o!=null&&o instanceof Texture){
				return (Texture)o;
			}else {
				o=r.getContent();
				if(o!=null){
					if(o instanceof AnimeGLImage){
						AnimeTexture at=new AnimeTexture(r);
						r.setUserData(11001, at);
						return at;
					}else if(o instanceof GLImage){
						ResourceTexture rt=new ResourceTexture(r);
						r.setUserData(11001, rt);
						return rt;
					}
				}	
			}
		}
		return null;
	}
	/**
	 * Setting a table also reloads stretch from key 5, and that entry must be a StretchInfo or
	 * null. A null table leaves the current stretch unchanged.
	 */
	public void setUserDataTable(Inttable t){
		userdata=t;
		if(t!=null){
			stretch=(StretchInfo) t.get(5);
		}
	}
	public Object getUserData(int i){
		return (userdata==null) ? null : userdata.get(i);
	}
	/**
	 * The table is created on first write.
	 */
	public Object setUserData(int i,Object o){
		if(userdata==null)userdata=new Inttable();
		return userdata.put(i,o);
	}
	/**
	 * Only the table is dropped; stretch keeps its current value.
	 */
	public void clearUserData(){
		userdata=null;
	}
	/**
	 * A FilteredTexture asks its original texture, recursively; any subclass not listed here
	 * returns null.
	 */
	public GLImage getGLImage(){
		if(this instanceof FilteredTexture){
			return ((FilteredTexture)this).getOriginal().getGLImage();
		}else if(this instanceof ResourceTexture){
			return ((ResourceTexture)this).getImage();
		}else if(this instanceof GLImageTexture){
			return ((GLImageTexture)this).getImage();
		}
		return null;
	}
}
