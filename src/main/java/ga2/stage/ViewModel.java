/*
 * Gives a view access to its script model and a debug drawing hook for a scene.
 */
package ga2.stage;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;

public interface ViewModel {
	final static String MAPNAME = "GA2";
	
	KGLScriptModel getScriptModel();
	public void drawDebugInfo(Scene scene,GLGraphics g);
}
