/*
 * Wraps another Texture and forwards size, texture coordinates, frame, format, binding,
 * registration and extraction to it, so one uploaded texture can be reached through a second
 * object. The wrapper never uploads pixels itself and reports no VRAM of its own. Its user-data
 * table is taken from the original when one is given.
 */
package raldelin.gfx.img;

import raldelin.gfx.GLGraphics;

public class FilteredTexture extends Texture {

	private Texture org;
	
	public FilteredTexture(Texture texture){
		org = texture;
		// A null texture is accepted here, but every forwarding method then throws until
		// setOriginal supplies one.
		if(texture != null && texture.userdata != null) setUserDataTable(texture.userdata);
	}
	
	public void setOriginal(Texture texture){
		org= texture;
		// Unlike the constructor, a null texture throws here.
		if(texture.userdata != null) setUserDataTable(texture.userdata);
	}
	
	public Texture getOriginal(){
		return org;
	}
	
	public int getID(){
		return org.getID();
	}
	
	public boolean register(GLGraphics g){ return org.register(g); }
	
	protected boolean _texImage(GLGraphics g){ return false; }
	
	public int getTexTarget(){
		return org.getTexTarget();
	}
	
	public boolean bind(GLGraphics g){
		return org.bind(g);
	}
	
	public synchronized void dispose(){
		// Only the reference is dropped and the original is not disposed; forwarding calls after
		// this throw.
		org = null;
	}
	
	public void unregister(GLGraphics g){}
	
	public void extract(GLGraphics g){
		org.extract(g);
	}
	
	public int getUsingVRAM(){
		return 0;
	}
	
	public int getWidth(){
		return org.getWidth();
	}
	
	public int getHeight(){
		return org.getHeight();
	}
	
	public int getDepth(){
		return org.getDepth();
	}
	
	public int getRectWidth(){
		return org.getRectWidth();
	}
	
	public int getRectHeight(){
		return org.getRectHeight();
	}
	
	public float getU(){ return org.getU(); }
	
	public float getV(){ return org.getV(); }
	
	public int getPreferedInternalFormat(){
		return org.getPreferedInternalFormat();
	}
	
	public void setPreferedInternalFormat(int _intrformat){
		org.setPreferedInternalFormat(_intrformat);
	}
	
	public boolean hasAlphaBits(){
		return org.hasAlphaBits();
	}
	
	public int getFrame(){ return org.getFrame(); }
	
	public void setFrame(int frame){ org.setFrame(frame); }
	
	protected final void finalize(){
		dispose();
	}
	
	public String toString(){
		return new StringBuilder("FilteredTexture[").append(org).append("]").toString();
	}
}
