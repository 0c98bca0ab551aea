package raldelin.gfx;

import raldelin.app.Console;

/**
 * What the current graphics context supports, read once after the context is made.
 */
public class GLFunction{
	static boolean initialized, shadow, recttexture;
	public static boolean isInitialized(){
		return initialized;
	}
	/**
	 * Reads the extension list of the console's context (GL_EXTENSIONS).
	 */
	public static void init(){
		String ext = Console.getConsole().getGLGraphics().kglGetString(GLConstants.GL_EXTENSIONS);
		ext = " "+(ext == null ? "" : ext)+" ";
		recttexture = has(ext, "GL_ARB_texture_rectangle") || has(ext, "GL_EXT_texture_rectangle")
			|| has(ext, "GL_NV_texture_rectangle");
		// shadow maps and post effects render depth into framebuffer objects
		shadow = has(ext, "GL_ARB_depth_texture") && has(ext, "GL_ARB_shadow")
			&& has(ext, "GL_EXT_framebuffer_object");
		initialized = true;
	}
	static boolean has(String ext, String name){
		return ext.indexOf(" "+name+" ") >= 0;
	}
	public static boolean useShadow(){
		return shadow;
	}
	public static boolean useRectangleTexture(){
		return recttexture;
	}
}
