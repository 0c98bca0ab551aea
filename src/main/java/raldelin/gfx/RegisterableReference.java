/*
 * Weak reference usable as a hash key: the referent's hash is captured at construction, so
 * hashCode stays stable after collection.
 */
package raldelin.gfx;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class RegisterableReference extends WeakReference<Object>{
	int hash; String s;
	RegisterableReference(Object referent, ReferenceQueue<Object> queue){
		super(referent, queue);
		hash = referent.hashCode();
		if (GLRegistry.debuglevel>=2) s = referent.toString();
	}
	RegisterableReference(Object referent){ super(referent); hash = referent.hashCode(); }
	public int hashCode(){ return hash; }
	/**
	 * A cleared reference equals only itself; live ones compare by identity, then by the
	 * referents' equals.
	 */
	public boolean equals(Object o){
		if (this==o) return true;
		else if (!(o instanceof RegisterableReference)) return false;
		Object ref = this.get();
		Object oref = ((RegisterableReference)o).get();
		if (ref==null||oref==null) return false;
		else if (ref==oref) return true;
		return ref.equals(oref);
	}
};
