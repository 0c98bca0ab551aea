/*
 * A replaceable strategy that picks a level of detail for a script model in a scene, with a
 * default instance that can be swapped.
 */
package raldelin.gfx;

public abstract class LODHint {

	public static LODHint getDefault() {
		return defaulthint;
	}

	public static void setDefault(LODHint _newHint) {
		defaulthint = _newHint;
	}

	public abstract int getLOD(KGLScriptModel m, Scene s);

	static LODHint defaulthint =  new DefaultLODHint();
}
