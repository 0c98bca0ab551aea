/*
 * A FilteredTexture that counts its originals in one static table shared by all instances. An
 * original stays retained in GLRegistry while any wrapper holds it, and it goes to
 * GLRegistry.releasePool when the last wrapper lets go. Equality and hashing follow the original.
 */
package raldelin.gfx.img;

import java.util.HashMap;

import raldelin.gfx.GLRegistry;
import raldelin.gfx.Registerable;

public class GCTexture extends FilteredTexture {

	static HashMap entries = new HashMap(500);
	
	public GCTexture(Texture t){
		super(t);
		retain(t);
	}
	
	public void setOriginal(Texture t){
		release(getOriginal());
		super.setOriginal(t);
		retain(getOriginal());
	}
	
	public void dispose(){
		if(getOriginal() != null) release(getOriginal());
		super.dispose();
	}

	public int hashCode(){
		Texture otex = getOriginal();
		return otex == null ? 0 : otex.hashCode();
	}
	
	public boolean equals(Object o){
		Texture otex = getOriginal();
		if(o instanceof GCTexture){
			if(otex != null && otex.equals(((GCTexture)o).getOriginal())){
				return true;
			}
		}else if(otex != null && otex.equals(o)) return true;
		return false;
	}
	
	/**
	 * GLRegistry.retain runs only on the first retain, and the count before incrementing is
	 * returned; two wrappers of one texture get 0 and then 1, leaving 2.
	 */
	static int retain(Registerable r){
		if(r == null) return 0;
		int result;
		synchronized(entries){
			int[] count = (int[])entries.get(r);
			if(count == null){
				count = new int[1];
				entries.put(r, count);
				GLRegistry.retain(r);
			}
			result = count[0]++;
		}
		return result;
	}
	
	static synchronized int release(Registerable r){
		if(r == null) return 0;
		synchronized(entries){
			int[] count = (int[])entries.get(r);
			if(count == null){
				GLRegistry.releasePool(r);
				return 0;
			}
			// The entry is removed and the pool released at zero; an object that was never
			// retained is released at once.
			if(--count[0] <= 0){
				GLRegistry.releasePool(r);
				entries.remove(r);
			}
			return count[0];
		}
	}
}
