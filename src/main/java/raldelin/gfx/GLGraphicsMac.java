/*
 * Implements the engine's GL drawing interface on top of OpenGL, mostly as one-line wrappers over
 * the native entry points declared at the end of the class, with extra bookkeeping where
 * fixed-function state must be tracked. Texture binding relies on a static map from texture id to
 * target and on static last-bound fields: uploads fill them, deletes empty them, and
 * kglBindTexture reads them to unbind and disable a previous target. Render-to-texture is a strict
 * pair: kglStartRenderTexture records a region and binds one shared offscreen framebuffer, and
 * kglFinishRenderTexture copies that region into the texture and rebinds the default framebuffer.
 * kglRenderMode undoes the previous mode before applying a new one, and
 * kglSetupShadow/kglFinishShadow bracket shadow drawing with an attribute push and pop.
 */
package raldelin.gfx;

import raldelin.geom.Matrix;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.util.Inttable;

public class GLGraphicsMac extends GLGraphics
{

	public void kglDeviceSize(float w, float h){
		
	}
	
	public void kglDepthWrite(boolean b) {}
	public void kglDepthWrite(int b) {}
	
	public String kglGetString(int name){
		return glGetString(name);
	}
	
	public void kglFlush(){ glFlush(); }
	/**
	 * The scissor test is switched off so the whole buffer is cleared even when kglScissor has set
	 * a clip box; the push and pop of GL_SCISSOR_BIT restore the box and its enable flag
	 * afterwards.
	 */
	public void kglClear(int mask) {
		glPushAttrib( GL_SCISSOR_BIT );
		glDisable(GL_SCISSOR_TEST);
		glClear(mask);
		glPopAttrib();
	}
	/**
	 * Clears only a rectangle by scissoring to it, restoring the caller's scissor state
	 * afterwards. A width or height of zero or less falls back to a full clear, so w=0 clears
	 * everything rather than nothing.
	 */
	public void kglClear(int mask, int x, int y, int w, int h){
		if (w>0 && h>0){
			glPushAttrib( GL_SCISSOR_BIT );
			glEnable(GL_SCISSOR_TEST);
			glScissor(x, y, w, h);
			glClear(mask);
			glPopAttrib();
		} else {
			kglClear(mask);
		}
		
	}
	
	public void kglClearColor(float r, float g, float b, float a){ glClearColor(r,g,b,a); }
	
	public void kglReadBuffer(int mode) { glReadBuffer(mode); }
	public void kglReadPixels(int x, int y, int width, int height, int format, int type, Object pixels) {
		glReadPixels(x, y, width, height, format, type, pixels);
	}
	
	public void kglAlphaFunc(int func, float ref){ glAlphaFunc(func,ref); }
	/**
	 * One flag drives all four channels, so color writes are either fully on or fully off.
	 */
	public void kglColorMask(boolean b){ glColorMask(b,b,b,b); }
	public void kglDepthFunc(int func){ glDepthFunc(func); }
	public void kglDepthMask(boolean b){ glDepthMask(b); }
	/**
	 * The polygon mode is set for front and back faces together.
	 */
	public void kglFillMode(int v){ glPolygonMode( GL_FRONT_AND_BACK, v ); }
	public void kglCullFace(int f){
		 glCullFace( f);
	}
	
	public void kglSetEnable(int s, boolean b){
		if (b) glEnable(s); else glDisable(s);
	}
	
	
	public void kglStencilFunc(int func, int ref, int mask){	 glStencilFunc( func, ref, mask); }
	public void kglStencilMask(int mask){ glStencilMask(mask); }	
	public void kglStencilOp(int fail, int zfail, int zpass){  glStencilOp( fail, zfail, zpass); }
	
	public void kglLineWidth(float f){ glLineWidth(f); }
	public void kglPointSize(float f){ glPointSize(f); }

	public void kglShadeModel(int v){ glShadeModel(v); }

	
	/**
	 * The factor comes only from the sign of v, and v itself becomes the units value: v=0 gives
	 * (0,0), no offset; v=3 gives (0.1, 3); v=-2 gives (-0.1, -2).
	 */
	public void kglPolygonOffset(float v) {
		float t = (v==0) ? 0 : ((v<0) ? -0.1f : 0.1f);
		glPolygonOffset( t,v); 
	}

	/**
	 * Codes: 1 is standard alpha blending, 2 additive, 3 multiply by the destination color, 4
	 * alpha-weighted additive. Any other value leaves the blend function unchanged. GL_BLEND
	 * itself is not enabled here; that goes through kglSetEnable.
	 */
	public void kglSetBlend(int blend){
		
		switch(blend){
			case 1:  glBlendFunc( GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA ); break;
			case 2:  glBlendFunc( GL_ONE, GL_ONE ); break;
			case 3:  glBlendFunc( GL_DST_COLOR, GL_ZERO ); break;
			case 4:  glBlendFunc( GL_SRC_ALPHA, GL_ONE ); break;
		}
	}

	/**
	 * A positive size sets the box and turns clipping on; a width or height of zero or less turns
	 * clipping off, so 0 means "no clip", not "clip everything".
	 */
	public void kglScissor(int x,int y,int width,int height) {
		if (width>0 && height>0){
			glScissor(x,y,width,height); glEnable(GL_SCISSOR_TEST);
		} else {
			glDisable(GL_SCISSOR_TEST);
		}
	}
	
	public void kglBegin(int mode){ glBegin(mode); }
	public void kglEnd(){ glEnd(); }
	
	public void kglColor3f(float r,float g,float b){ glColor3f(r,g,b); }
	public void kglColor4f(float r,float g,float b,float a){ glColor4f(r,g,b,a); }
	public void kglColor1ui(int rgba) { glColor1ui(rgba); }
	
	public void kglColor4ub(byte r, byte g, byte b, byte a){ glColor4ub(r,g,b,a); }

	
	
	public void kglVertex2f(float x,float y){ glVertex2f(x,y); }
	public void kglVertex3f(float x,float y,float z){ glVertex3f(x,y,z); }
	
	public void kglTexCoord2f(float u,float v){ glTexCoord2f(u,v); }
	
	/**
	 * These combined calls pass all of a vertex's attributes in one native call instead of one
	 * call per attribute.
	 */
	public void kglT2fV2f(float u, float v, float x, float y) { glT2fV2f(u,v,x,y); }
	public void kglT2fV3f(float u, float v, float x, float y, float z) { glT2fV3f(u,v,x,y,z); }
	public void kglF1fT2fV3f(float f,float u, float v, float x, float y, float z) { glF1fT2fV3f(f,u,v,x,y,z); }
	public void kglC1uiT2fV3f(int rgba, float u, float v, float x, float y, float z) {
		 glC1uiT2fV3f(rgba,u,v,x,y,z); 
	}
	public void kglC1uiF1fT2fV3f(int rgba, float f, float u, float v, float x, float y, float z) { 
		glC1uiF1fT2fV3f(rgba,f,u,v,x,y,z); 
	}

	
	/**
	 * A null array disables that client array. Otherwise the pointer is set with a fixed, tightly
	 * packed layout (stride 0): 3 floats per vertex, 2 floats per texture coordinate, 4 unsigned
	 * bytes per color. The client state is enabled afterwards even for a type no case matches.
	 */
	public void kglPointer(int type, GLArray array) {
		
		if (array==null) {
			glDisableClientState(type);
		} else {
			switch(type){
			case GL_VERTEX_ARRAY: glVertexPointer(3, GL_FLOAT, 0, array); break;
			case 32889:  glWeightPointer(array);break; // weight array
			case GL_TEXTURE_COORD_ARRAY: glTexCoordPointer(2, GL_FLOAT, 0, array); break;
			case GL_COLOR_ARRAY: glColorPointer(4, GL_UNSIGNED_BYTE, 0, array); break;
			}

			glEnableClientState(type);
		}
	}
	
	/**
	 * A GLArray is passed as its native reference; any other object goes to the native call
	 * unchanged.
	 */
	public void kglDrawIndexed(int mode, int start, int end, int count, int type, Object indices) 
	{
		if (indices instanceof GLArray){
			glDrawElements( mode,count,type,((GLArray )indices).getNativeRef());
		} else {	
			glDrawElements( mode,count,type,indices);
		}
	}	
	
	/**
	 * Maps a texture id to the target it was uploaded with, because kglBindTexture receives only
	 * the id. kglTexImage2D and the depth path of kglFinishRenderTexture add entries, and
	 * kglDeleteTexture removes them.
	 */
	static Inttable tt = new Inttable();
	/**
	 * Target and id last bound through this class, 0 when none; static, so they are shared by
	 * every instance.
	 */
	public static int lasttextarget = 0;
	public static int lasttexid = 0;
	
	/**
	 * Switches both the server unit (bindings, environment) and the client unit (texcoord arrays),
	 * so later binds and kglPointer calls apply to stage s.
	 */
	public void kglTextureStage(int s) {
		glActiveTextureARB(GL_TEXTURE0_ARB+s);
		glClientActiveTextureARB(GL_TEXTURE0_ARB+s);
	}
	
	/**
	 * Applies to whatever texture was last bound or uploaded through this class; does nothing when
	 * none is.
	 */
	public void kglTextureStageState(int pname,int param) {
		if(lasttextarget != 0){
			glTexParameteri(lasttextarget, pname, param);
		}
	}
	/**
	 * Returns 0 when no texture is recorded as bound.
	 */
	public int kglGetTextureStageState(int pname){
		if(lasttextarget != 0){
			int t[] = new int[1];
			int target = lasttextarget;
			glGetTexLevelParameteriv(target, 0, pname, t);
			return t[0];
		} else { return 0;}
	}
	
	
	
	/**
	 * When rectangle textures are in use, that target is unbound and disabled first. A known id
	 * then disables the previous target only if it differs, so only one target stays enabled:
	 * binding a 2D texture and then a rectangle one disables 2D. An id of 0, or an id missing from
	 * tt (which dumps the stack), falls through to unbinding everything and resetting the
	 * last-bound fields to 0.
	 */
	public void kglBindTexture(int id) {
		if (GLFunction.useRectangleTexture()){
			glBindTexture(GL_TEXTURE_RECTANGLE_ARB, 0);
			glDisable(GL_TEXTURE_RECTANGLE_ARB);
		}
		if (id!=0){
			Integer boxed = (Integer)tt.get(id) ;
			if (boxed!=null){
				int target = boxed.intValue();
				if(lasttextarget != 0 && lasttextarget!=target) {
					glBindTexture(lasttextarget, 0);
					glDisable(lasttextarget);
				}
				glBindTexture(target, id );
				glEnable(target);
				
				lasttextarget = target;
				lasttexid = id;
				return;
			} else Thread.dumpStack();
		}
		
		if(lasttextarget != 0) {
			glBindTexture(lasttextarget, 0);
			glDisable(lasttextarget);
		}
		
		lasttextarget = 0;
		lasttexid = 0;
	}
	
	/**
	 * The new name has no entry in tt until kglTexImage2D uploads with it, so binding it earlier
	 * takes the unknown-id path.
	 */
	public int kglCreateTexture() {
		int t[] = new int[1];
		glGenTextures( 1, t);
		return t[0];
	}
	
	public void kglDeleteTexture(int id)
	{
		int t[] = {id};
		glDeleteTextures( 1, t);
		
		// Dropping the map entry makes a later bind of this id take the unknown-id path.
		tt.remove(id);
	}

	
	
	
	/**
	 * Binding 0 first unbinds and disables the current target. The id is then bound without being
	 * enabled, uploaded with a border of 0, and given linear filtering. Recording the target in tt
	 * allows later binds by id, and the last-bound fields make following kglTextureStageState
	 * calls act on this texture.
	 */
	public void kglTexImage2D(
		int texid,
        int target,
        int level,
        int internalformat,
        int width,
        int height,
        int border,
        int format,
        int type,
        Object pixels)
	{
		kglBindTexture(0);
		
		glBindTexture( target,texid);
		glTexImage2D(target, level, internalformat, width,height, 0, format, type, pixels);
		
		glTexParameteri(target, GL_TEXTURE_MAG_FILTER,  GL_LINEAR);
        glTexParameteri(target,GL_TEXTURE_MIN_FILTER,GL_LINEAR);

		tt.put(texid, new Integer(target));
		
		lasttexid = texid;
		lasttextarget = target;
	}
	
	/**
	 * Acts on whatever texture is currently bound to target, so the caller must bind first.
	 */
	public void kglTexSubImage2D(
		int target,
        int level,
        int xoffset,
        int yoffset,
        int width,
        int height,
        int format,
        int type,
        Object pixels)
	{
		glTexSubImage2D(target, level, xoffset, yoffset, width,height,   format, type, pixels);
	}
	
	/**
	 * Sets unpack state so the next upload reads a sub-rectangle of a larger client image: skip x
	 * pixels and y rows, rows are r pixels long, rows aligned to a bytes. For example, a 16×16
	 * tile at (32,8) in a 128-pixel-wide image takes x=32, y=8, r=128, then an upload of width and
	 * height 16.
	 */
	public void kglUnpackMode(int x, int y, int r, int a){
		glPixelStorei(GL_UNPACK_ALIGNMENT, a);
		glPixelStorei(GL_UNPACK_LSB_FIRST, 0);
		glPixelStorei(GL_UNPACK_ROW_LENGTH, r);
		glPixelStorei(GL_UNPACK_SKIP_ROWS, y);
		glPixelStorei(GL_UNPACK_SKIP_PIXELS, x);
	}	
	
	/**
	 * Target texture, region and format saved by kglStartRenderTexture for kglFinishRenderTexture.
	 */
	Texture rtex; int rx,ry,rw,rh,rfmt;
	

	/**
	 * Saves the target and region, makes sure the shared framebuffer exists and is large enough,
	 * then binds it so later drawing goes to its attachments instead of the window. It must be
	 * followed by kglFinishRenderTexture, which rebinds the default framebuffer.
	 */
	public void kglStartRenderTexture(Texture t,int x, int y, int w, int h,int fmt){
		rtex = t;
		rx = x;
		ry = y;
		rw = w;
		rh = h;
		rfmt = fmt;
		
		// The framebuffer is rebuilt only when none exists or a request exceeds its size; smaller
		// requests reuse it.
		if ( frameBuffer==0 || (w>fbWidth) || (h>fbHeight)){
			createFrameBuffer(w,h);
		}
		
		glBindFramebufferEXT( GL_FRAMEBUFFER_EXT, frameBuffer );
	}

	/**
	 * One offscreen framebuffer with its color and depth textures is shared by all instances;
	 * frameBuffer is 0 when none exists. fbWidth/fbHeight hold the allocated size.
	 */
	static int frameBuffer, fbTexRGB, fbTexDepth;
    static int fbWidth,fbHeight;
    
	/**
	 * Each dimension goes through GLImage.getPowOf2, and those sizes are stored for the size test
	 * in kglStartRenderTexture. Any old framebuffer is deleted first. The RGB and depth textures
	 * get storage but no data, with linear filtering and clamping, and are attached as color
	 * attachment 0 and depth. The default framebuffer is rebound at the end, so the caller binds
	 * it again.
	 */
	private void createFrameBuffer(int w,int h) {
	    int _w = GLImage.getPowOf2( w );
	    int _h = GLImage.getPowOf2( h ) ;

        kglDeleteFramebuffer();
        int genTextures[] = new int[1];
		
        glGenTextures( 1, genTextures );
        fbTexRGB = genTextures[0];
        glBindTexture( GL_TEXTURE_2D, fbTexRGB );
        glTexImage2D( GL_TEXTURE_2D, 0, GL_RGB, _w, _h, 0, GL_RGB, GL_UNSIGNED_BYTE, 0 );
        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR );
        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR );
        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP );
        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP );

        glGenTextures( 1, genTextures );
        fbTexDepth = genTextures[0];
        glBindTexture( GL_TEXTURE_2D, fbTexDepth );

        glTexImage2D( GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT, _w, _h, 0, GL_DEPTH_COMPONENT, GL_UNSIGNED_INT, 0 );

        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR );
        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR );

        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP );
        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP );
        glGenFramebuffersEXT( 1, genTextures );
        frameBuffer = genTextures[0];
        glBindFramebufferEXT( GL_FRAMEBUFFER_EXT, frameBuffer );
        glFramebufferTexture2DEXT( GL_FRAMEBUFFER_EXT, GL_COLOR_ATTACHMENT0_EXT, GL_TEXTURE_2D, fbTexRGB, 0 );

        glFramebufferTexture2DEXT( GL_FRAMEBUFFER_EXT, GL_DEPTH_ATTACHMENT_EXT, GL_TEXTURE_2D, fbTexDepth, 0 );


        glBindFramebufferEXT( GL_FRAMEBUFFER_EXT, 0 );
		fbWidth = _w;
		fbHeight = _h;
	}
	
	/**
	 * After a flush, a depth format registers the texture if it has no id and reallocates its
	 * storage from the rendered rw×rh region, then records it like kglTexImage2D. Any other format
	 * reads from color attachment 0 and copies into the texture's existing storage at offset 0,0,
	 * so that storage must already be at least rw×rh. In both cases the default framebuffer is
	 * rebound and rtex is cleared.
	 */
	public void kglFinishRenderTexture() {
		glFlush();
		if(rfmt == GL_DEPTH_COMPONENT) {
			if (rtex.getID()==0) rtex.register(this);
			int target = rtex.getTexTarget();
			int texid = rtex.getID();
			glBindTexture(target, texid);
			glCopyTexImage2D(target, 0, rfmt, rx, ry, rw, rh, 0);
			
			glTexParameteri(target, GL_TEXTURE_MAG_FILTER,  GL_LINEAR);
	        glTexParameteri(target,GL_TEXTURE_MIN_FILTER,GL_LINEAR);

			tt.put(texid, new Integer(target));
			lasttexid = texid;
			lasttextarget = target;
		} else {
			glReadBuffer(GL_COLOR_ATTACHMENT0_EXT);
			rtex.bind(this);
			glCopyTexSubImage2D(rtex.getTexTarget(),0,0,0,rx,ry,rw,rh);
		}
		
		glBindFramebufferEXT( GL_FRAMEBUFFER_EXT, 0 );
		rtex = null;
	}
	
	
	/**
	 * Both textures are detached before the framebuffer and textures are deleted. Resetting
	 * frameBuffer to 0 makes the next kglStartRenderTexture recreate them. Does nothing when no
	 * framebuffer exists.
	 */
	public void kglDeleteFramebuffer()
	{
        if ( frameBuffer != 0){
          glBindFramebufferEXT( GL_FRAMEBUFFER_EXT, frameBuffer );
          glFramebufferTexture2DEXT( GL_FRAMEBUFFER_EXT, GL_COLOR_ATTACHMENT0_EXT, GL_TEXTURE_2D, 0, 0 );
          glFramebufferTexture2DEXT( GL_FRAMEBUFFER_EXT, GL_DEPTH_ATTACHMENT_EXT, GL_TEXTURE_2D, 0, 0 );
          glBindFramebufferEXT( GL_FRAMEBUFFER_EXT, 0 );

          glDeleteFramebuffersEXT( 1, new int[]{ frameBuffer } );
          glDeleteTextures( 1, new int[]{ fbTexRGB } );
          glDeleteTextures( 1, new int[]{ fbTexDepth } );
          frameBuffer = 0;
        }
	}
	
	
	/**
	 * Static scratch arrays passed to glLightfv for light 0.
	 */
	static float[] amb = new float[4];
	static float[] dif = new float[4];
	/**
	 * Mode last passed to kglRenderMode, kept so its enables can be undone; static, so shared by
	 * all instances.
	 */
	static int lastrender = 0;
	/**
	 * Color from kglLightingColor, read only when lighting mode is applied.
	 */
	float ltr,ltg,ltb,lta;
	
	/**
	 * The first switch undoes what the previous mode enabled and the second enables the new one,
	 * so an unmatched value simply ends the previous mode. Calling with the same mode twice
	 * disables and then re-enables it.
	 */
	public void kglRenderMode(int m) {
		switch (lastrender) {
		case 131119: // lighting mode
			glDisable(GL_LIGHTING); glDisable(GL_COLOR_MATERIAL); break;
		case 131167: // texgen modes
		case 131183:	
			glDisable(GL_TEXTURE_GEN_S); glDisable(GL_TEXTURE_GEN_T); break;
		}
		switch (m) {
		case 131119: // lighting mode
			glEnable(GL_LIGHTING); glEnable(GL_LIGHT0); glDisable(GL_LIGHT1); glDisable(GL_LIGHT2); glDisable(GL_LIGHT3);
			// The ambient color is copied at call time, so a later kglLightingColor takes effect
			// only on the next kglRenderMode call with lighting mode.
			amb[0]=ltr;amb[1]=ltg;amb[2]=ltb;amb[3]=lta;
			glLightfv(GL_LIGHT0,GL_AMBIENT,amb);
			glLightfv(GL_LIGHT0,GL_DIFFUSE,dif);
			glLightfv(GL_LIGHT0,GL_SPECULAR,dif);
			glColorMaterial(GL_FRONT_AND_BACK,GL_AMBIENT_AND_DIFFUSE);
			glEnable(GL_COLOR_MATERIAL);
			break;
		case 131167: // texgen modes
		case 131183:
			glEnable(GL_TEXTURE_GEN_S); glEnable(GL_TEXTURE_GEN_T); break;
		}
		lastrender = m;
	}
	
	public void kglLightingColor(float r,float g,float b,float a) {
		ltr = r; ltg = g; ltb = b; lta = a;
	}
	
	/**
	 * Mode 1 selects eye-linear generation and any other value object-linear. The S plane takes
	 * matrix elements 0,4,8,12 and the T plane 1,5,9,13. Generation is not enabled here;
	 * kglRenderMode with a texgen mode does that.
	 */
	public void kglTexGen(int mode,Matrix m){
		int genmode;
		if (mode == 1) genmode = GL_EYE_LINEAR;	
		else genmode = GL_OBJECT_LINEAR;
		glTexGeni(GL_S, GL_TEXTURE_GEN_MODE, genmode);
		glTexGen4f(GL_S, GL_EYE_PLANE, m.e[0], m.e[4], m.e[8], m.e[12]);
		glTexGeni(GL_T, GL_TEXTURE_GEN_MODE, genmode);
		glTexGen4f(GL_T, GL_EYE_PLANE, m.e[1], m.e[5], m.e[9], m.e[13]);
	}
	
	
	
	/**
	 * White border returned for shadow-map lookups outside the texture, since wrapping is set to
	 * clamp-to-border.
	 */
	private final static float[] bordercolor = {1,1,1,1};
	/**
	 * Constant color that unit 0 blends toward where the shadow map's result is 0.
	 */
	float[] shadowcolor = {0.4f,0.4f,0.4f,0.5f};
	
	/**
	 * Pushes texture attributes for kglFinishShadow to restore. On the current unit the shadow
	 * texture is bound with compare mode on, and four eye-linear planes from mat (elements at
	 * stride 4, offsets 0 to 3) give each vertex projective coordinates into the map. The
	 * interpolate combiner computes primary×tex + constant×(1−tex): a compare result of 1 keeps
	 * the vertex color, 0 gives shadowcolor. Unit 1 is left active on both server and client, so
	 * the next binds and texcoord arrays go there.
	 */
	public void kglSetupShadow(Texture shadowtex,Matrix mat,int shadowc) {

		glPushAttrib( GL_TEXTURE_BIT );

		shadowtex.bind(this);
		
		// texture compare mode
		glTexParameteri( GL_TEXTURE_2D,34892,GL_COMPARE_R_TO_TEXTURE_ARB);
		glTexGeni(GL_S, GL_TEXTURE_GEN_MODE, GL_EYE_LINEAR);
		glTexGeni(GL_T, GL_TEXTURE_GEN_MODE, GL_EYE_LINEAR);
		glTexGeni(GL_R, GL_TEXTURE_GEN_MODE, GL_EYE_LINEAR);
		glTexGeni(GL_Q, GL_TEXTURE_GEN_MODE, GL_EYE_LINEAR);
		
		glTexGen4f(GL_S, GL_EYE_PLANE, mat.e[0], mat.e[4], mat.e[8], mat.e[12]);
		glTexGen4f(GL_T, GL_EYE_PLANE, mat.e[1], mat.e[5], mat.e[9], mat.e[13]);
		glTexGen4f(GL_R, GL_EYE_PLANE, mat.e[2], mat.e[6], mat.e[10], mat.e[14]);
		glTexGen4f(GL_Q, GL_EYE_PLANE, mat.e[3], mat.e[7], mat.e[11], mat.e[15]);
		glEnable(GL_TEXTURE_GEN_S);
		glEnable(GL_TEXTURE_GEN_T);
		glEnable(GL_TEXTURE_GEN_R);
		glEnable(GL_TEXTURE_GEN_Q);
		
		// The compare result is delivered as luminance so the RGB source of the combiner can read
		// it.
		glTexParameteri( GL_TEXTURE_2D,GL_DEPTH_TEXTURE_MODE, GL_LUMINANCE );
		glTexEnvfv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_COLOR, shadowcolor);
		glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_COMBINE);
		glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, GL_INTERPOLATE);
		glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_RGB, GL_PRIMARY_COLOR);
		glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE1_RGB, GL_CONSTANT);
		glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE2_RGB, GL_TEXTURE);
		glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND2_RGB, GL_SRC_COLOR);
		glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_ALPHA, GL_REPLACE);
		glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_ALPHA, GL_TEXTURE);
		glTexParameteri( GL_TEXTURE_2D,GL_TEXTURE_WRAP_S, GL_CLAMP_TO_BORDER );
		glTexParameteri( GL_TEXTURE_2D,GL_TEXTURE_WRAP_T, GL_CLAMP_TO_BORDER );
		glTexParameterfv( GL_TEXTURE_2D,GL_TEXTURE_BORDER_COLOR , bordercolor);


		
		// Unit 1 multiplies the shadowed color from unit 0 by its own texture; alpha is texture
		// alpha times vertex alpha.
		glActiveTextureARB(GL_TEXTURE1_ARB);
		glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_COMBINE);
		glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, GL_MODULATE);
		glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_RGB, GL_PREVIOUS);
		glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE1_RGB, GL_TEXTURE);
		glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_ALPHA, GL_MODULATE);
		glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_ALPHA, GL_TEXTURE);
		glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE1_ALPHA, GL_PRIMARY_COLOR);
		
		glActiveTextureARB(GL_TEXTURE1_ARB);
		glClientActiveTextureARB(GL_TEXTURE1_ARB);
	}
	
	/**
	 * The texcoord array is disabled while the client unit is still 1, so it is unit 1's array
	 * that is turned off before the client unit returns to 0. The pop restores the texture state
	 * pushed in kglSetupShadow. The shadow texture is then rebound so its compare mode can be
	 * switched off for later sampling.
	 */
	public void kglFinishShadow(Texture shadowtex)
	{
		glActiveTextureARB(GL_TEXTURE0_ARB);
		glDisableClientState(GL_TEXTURE_COORD_ARRAY);
		glClientActiveTextureARB(GL_TEXTURE0_ARB);
		glPopAttrib();
		shadowtex.bind(this);
		// texture compare mode off
		glTexParameteri( GL_TEXTURE_2D,34892, 0 );
	}
	
	public void kglPushMatrix(){ glPushMatrix(); }
	public void kglPopMatrix() { glPopMatrix(); }
	
	public void kglMultMatrix(float[] f){ glMultMatrixf(f); }
	public void kglLoadMatrix(float[] f){ glLoadMatrixf(f); }
	public void kglLoadIdentity() {glLoadIdentity(); }
	public void kglMatrixMode(int mode){ glMatrixMode(mode); }
	
	/**
	 * mode is the glGetFloatv parameter name, so f must have room for the queried value, 16 floats
	 * for a matrix.
	 */
	public void kglGetMatrix(int mode,float[] f){ glGetFloatv(mode,f); }
	
	public void kglTranslate(float x, float y, float z){ glTranslatef(x,y,z); }	
	public void kglScale(float sx, float sy, float sz){ glScalef(sx,sy,sz); }
	public void kglRotate(float angle, float x, float y, float z){ glRotatef(angle,x,y,z); }	

	public void kglOrtho(double left, double right,double bottom, double top,double zNear, double zFar) {
		glOrtho(left, right, bottom, top, zNear, zFar); 
	}
	
	public void kglPerspective(double fovy, double aspect, double zNear, double zFar){ gluPerspective(fovy,aspect,zNear,zFar); }
	
	public void kglViewport(int x, int y, int width, int height){ glViewport(x,y,width,height); }
	/**
	 * Writes x, y, width and height, so i needs at least 4 elements.
	 */
	public void kglGetViewPort(int[] i){ glGetIntegerv(GL_VIEWPORT,i); }

	public void kglPushAttrib(int bits) {
		glPushAttrib(bits);
	}

	public void kglPopAttrib() {
		glPopAttrib();
	}

	
	

	/**
	 * Native methods implemented outside Java, each wrapping the GL function of the same name.
	 * Overloads that take a GLArray forward its native reference to the long-pointer form.
	 */
	private native void glAlphaFunc(int func, float ref);
	private native void glBegin(int mode);
	private native void glBindTexture(int target, int texture);
	private native void glBlendFunc(int sfactor, int dfactor);
	private native void glClear(int mask);
	private native void glClearColor(float r, float g, float b, float a);
	private native void glColor3f(float r, float g, float b);
	private native void glColor4f(float r, float g, float b, float a);
	private native void glColor4ub(byte r, byte g, byte b, byte a);
	private native void glColorMask(boolean r, boolean g, boolean b, boolean a);
	private native void glColorMaterial(int face, int mode);
	private native void glColorPointer(int size, int type, int stride, long pointer);
	private void glColorPointer(int size, int type, int stride, GLArray arr){
		glColorPointer(size,type,stride,arr.getNativeRef());
	}

	private native void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border);
	private native void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height);
	private native void glCullFace(int mode);
	private native void glDeleteTextures(int n, int[] textures);
	private native void glDepthFunc(int func);
	private native void glDepthMask(boolean flag);
	private native void glDisable(int cap);
	private native void glDisableClientState(int array);
	private native void glDrawBuffer(int mode);
	private native void glDrawElements(int mode, int count, int type, Object indices);

	private native void glEnable(int cap);
	private native void glEnableClientState(int array);
	private native void glEnd();
	private native void glFlush();
	private native void glGenTextures(int n, int[] textures);
	private native int glGetError();
	private native void glGetFloatv(int pname, float[] params);
	private native void glGetIntegerv(int pname, int[] params);
	private native String glGetString(int name);
	private native void glGetTexLevelParameteriv(int target, int level, int pname, int[] params);
	private native void glLightfv(int light, int pname, float[] params);
	private native void glLineWidth(float width);
	private native void glLoadIdentity();
	private native void glLoadMatrixf(float[] m);
	private native void glMatrixMode(int mode);
	private native void glMultMatrixf(float[] m);
	private native void glOrtho(double left, double right, double bottom, double top, double zNear, double zFar);
	private native void glPixelStorei(int pname, int param);
	private native void glPointSize(float size);
	private native void glPolygonMode(int face, int mode);
	private native void glPolygonOffset(float factor, float units);
	private native void glPopAttrib();
	private native void glPopMatrix();
	private native void glPushAttrib(int mask);
	private native void glPushMatrix();
	private native void glReadBuffer(int mode);
	private native void glReadPixels(int x, int y, int width, int height, int format, int type,Object pixels);
	private native void glRotatef(float angle, float x, float y, float z);
	private native void glScalef(float x, float y, float z);
	private native void glScissor(int x,int y,int width,int height);
	private native void glShadeModel(int mode);
	private native void glStencilFunc(int func, int ref, int mask);
	private native void glStencilMask(int mask);
	private native void glStencilOp(int fail, int zfail, int zpass);
	private native void glTexCoord2f(float s, float t);

	private native void glTexCoordPointer(int size, int type, int stride, long pointer);
	private void glTexCoordPointer(int size, int type, int stride, GLArray arr){
		glTexCoordPointer(size,type,stride,arr.getNativeRef());
	}

	private native void glTexEnvfv(int target, int pname, float[] params);
	private native void glTexEnvi(int target, int pname, int param);
	private native void glTexGeni(int coord, int pname, int param);
	private native void glTexImage2D(int target, int level, int internalformat, int width,int height, int border, int format, int type,Object pixels);
	private native void glTexParameterfv(int target, int pname, float[] params);
	private native void glTexParameteri(int target, int pname, int param);
	private native void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width,int height, int format, int type,Object pixels);
	private native void glTranslatef(float x, float y, float z);
	private native void glVertex2f(float x, float y);
	private native void glVertex3f(float x, float y, float z);
	private native void glVertexPointer(int size, int type, int stride, long pointer);
	
	private void glVertexPointer(int size, int type, int stride, GLArray arr){
		glVertexPointer(size,type,stride,arr.getNativeRef());
	}

	private native void glViewport(int x, int y, int width, int height);


	private native void glWeightPointer(long pointer);
	
	private void glWeightPointer( GLArray arr){
		glWeightPointer(arr.getNativeRef());
	}

	private native void glColor1ui(int rgba);


	private native void glTexGen4f(int coord, int pname, float p0,float p1,float p2,float p3);

	private native void glT2fV2f(float u, float v, float x, float y); 

	private native void glT2fV3f(float u, float v, float x, float y, float z) ; 

	private native void glF1fT2fV3f(float f,float u, float v, float x, float y, float z) ; 

	private native void glC1uiT2fV3f(int rgba, float u, float v, float x, float y, float z);

	private native void glC1uiF1fT2fV3f(int rgba,float f, float u, float v, float x, float y, float z) ; 

	private native void gluPerspective(double fovy, double aspect,double zNear, double zFar);


	private native void glActiveTextureARB(int texture);
	private native void glClientActiveTextureARB(int texture);

	private native void glBindFramebufferEXT(int target, int framebuffer);
	private native void glDeleteFramebuffersEXT(int n,int[] framebuffers);
	private native void glGenFramebuffersEXT(int n,int[] framebuffers);
	private native void glFramebufferTexture2DEXT(int target,int attachment,int textarget,int texture,int level);
	

	
	
	/**
	 * Reads one pending error code. No error returns "no glerror". Any other code is thrown and
	 * caught inside this method, so it is printed with a stack trace to stderr and its message
	 * returned; nothing reaches the caller. Unknown codes are shown in hex: 255 gives "gl unknown
	 * error ff".
	 */
	@Override
	public String kglCheckError()
	{
        int e = glGetError();
        try
        {
        	switch(e)
        	{
        	case GL_NO_ERROR:
        		return "no glerror";
        	case GL_INVALID_ENUM: throw new RuntimeException( "GL_INVALID_ENUM");
        	case GL_INVALID_VALUE: throw new RuntimeException( "GL_INVALID_VALUE");
        	case GL_INVALID_OPERATION: throw new RuntimeException( "GL_INVALID_OPERATION");
        	case GL_INVALID_FRAMEBUFFER_OPERATION_EXT: throw new RuntimeException( "GL_INVALID_FRAMEBUFFER_OPERATION_EXT");
        	default:
                throw new RuntimeException( "gl unknown error " + Integer.toString( e,16 ));
        	}

        } catch (final Exception ex)
        {
                System.err.println( ex.getMessage() );
                ex.printStackTrace();
                return( ex.getMessage() );
        }
	}
	
}
