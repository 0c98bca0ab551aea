/*
 * Shared integer codes for blend modes, render and lighting flags, generation levels, mixture
 * kinds, effect kinds, attribute kinds and LFO wave shapes, all compared by value.
 */
package raldelin.gfx;

/**
 * KGLシステムの基本型や定数
 */
public interface KGLConstants {
	/**
	 * Blend modes run from 0 to 5 in a single numbering.
	 */
	public static final int KGL_BLEND_OFF = 0;
	public static final int KGL_BLEND_BLEND = 1;
	public static final int KGL_BLEND_ADD = 2;
	public static final int KGL_BLEND_MULT = 3;
	public static final int KGL_BLEND_ALPHA_ADD = 4;
	public static final int KGL_BLEND_BEVEL_ADD = 5;
	
	/**
	 * KGL_NOLIGHT is zero, unlike the other flags in this group.
	 */
	public static final int KGL_TEXTURE_RENDER = 0x0001;
	public static final int KGL_NOLIGHT = 0x0000;
	public static final int KGL_LIGHTING = 0x2002f;
	public static final int KGL_FLUSH = 0x2003f;
	public static final int KGL_STENCIL = 0x2004f;
	public static final int KGL_TEXGEN_EYELINEAR = 0x2005f;
	public static final int KGL_TEXGEN_OBJECTLINEAR = 0x2006f;
	/**
	 * Generation levels are the consecutive integers 0 to 5.
	 */
	public static final int KGL_GENLEVEL_0 = 0;
	public static final int KGL_GENLEVEL_1 = 1;
	public static final int KGL_GENLEVEL_2 = 2;
	public static final int KGL_GENLEVEL_3 = 3;
	public static final int KGL_GENLEVEL_4 = 4;
	public static final int KGL_GENLEVEL_5 = 5;
	
	public static final int MIXTURE_NONE = 0;
	public static final int MIXTURE_CAMERA = 1;
	public static final int MIXTURE_OBJECT = 2;
	
	/**
	 * Effect kinds 0 to 3 reuse values also taken by the mixture, blend and attribute codes, so
	 * the group a value belongs to must be known from context.
	 */
	public static final int KGL_EFX_ATTRIBUTE = 0;
	public static final int KGL_EFX_MOTION = 1;
	public static final int KGL_EFX_JOINT = 2;
	public static final int KGL_EFX_OVERRAY = 3;	
	
	// attribute
	public static final int COLOR = 0;
	public static final int POS = 1;
	public static final int SCALE = 2;
	public static final int ROT = 3;
	public static final int MODE = 4;
	public static final int BLEND = 5;
	public static final int COLOR_FADE = 6;
	public static final int COLOR_FLUSH = 7;
	public static final int TEXFRAME = 8;
	
	/**
	 * LFO shapes run from 10 to 16 and do not overlap the attribute codes 0 to 8 above.
	 */
	public static final int LFO_SIN = 10;
	public static final int LFO_COS = 11;
	public static final int LFO_SAW = 12;
	public static final int LFO_TRI = 13;
	public static final int LFO_PULSE = 14;
	public static final int LFO_PULSE2 = 15;
	public static final int LFO_PULSE3 = 16;
}
