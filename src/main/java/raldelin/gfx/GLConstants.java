package raldelin.gfx;

/**
 * The OpenGL constants used with GLGraphics: those of GLConstantsX plus the later core and
 * extension names the code uses, all with their standard values, and the KGL_ aliases of some
 * primitive and shading modes.
 */
public interface GLConstants extends GLConstantsX{
	int GL_BGRA=32993;
	int GL_TEXTURE_RECTANGLE=34037;
	int GL_TEXTURE_RECTANGLE_ARB=34037;
	int GL_UNSIGNED_BYTE_3_3_2_EXT=32818;
	int GL_UNSIGNED_SHORT_4_4_4_4_EXT=32819;
	int GL_COMBINE=34160;
	int GL_COMBINE_RGB=34161;
	int GL_COMBINE_ALPHA=34162;
	int GL_INTERPOLATE=34165;
	int GL_CONSTANT=34166;
	int GL_PRIMARY_COLOR=34167;
	int GL_PREVIOUS=34168;
	int GL_SOURCE0_RGB=34176;
	int GL_SOURCE1_RGB=34177;
	int GL_SOURCE2_RGB=34178;
	int GL_SOURCE0_ALPHA=34184;
	int GL_SOURCE1_ALPHA=34185;
	int GL_OPERAND2_RGB=34194;
	int GL_DEPTH_TEXTURE_MODE=34891;

	int KGL_LINES=GL_LINES;
	int KGL_QUADS=GL_QUADS;
	int KGL_QUAD_STRIP=GL_QUAD_STRIP;
	int KGL_SMOOTH=GL_SMOOTH;
}
