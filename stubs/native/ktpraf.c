/*
 * Stands in for ktpraf, the platform library behind the consoles: GL-like rendering (GLGraphics),
 * system fonts, pbuffers, game pads, Vorbis decoding, vector movies and the hardware id. Nothing is
 * drawn, played or read from a device; each function returns the plainest value that lets the Java
 * side go on. Kept is only what the Java side reads back: texture sizes and formats, and fixed
 * font metrics.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Per texture id, what kglGetTextureStageState reports after kglTexImage2D. */
typedef struct {
	int used, width, height, format;
} Texture;

static Texture *textures;
static int texturenum, bound;

static Texture *texture(int id)
{
	return id > 0 && id < texturenum && textures[id].used ? &textures[id] : NULL;
}

/* Fixed font metrics: a glyph is the font size high, 4/5 of it above the baseline, and half as
   wide as high below U+0100. */
static int ascent(int size)
{
	return size - size / 5;
}

/* raldelin.gfx.GLGraphics */
JNIEXPORT jstring JNICALL Java_raldelin_gfx_GLGraphics_n_1kglGetString
	(JNIEnv *env, jobject self, jint name)
{
	return (*env)->NewStringUTF(env, "");
}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglFlush
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglClear__I
	(JNIEnv *env, jobject self, jint mask) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglClear__IIIII
	(JNIEnv *env, jobject self, jint mask, jint x, jint y, jint w, jint h) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglClearColor
	(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b, jfloat a) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglReadBuffer
	(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglReadPixels
	(JNIEnv *env, jobject self, jint x, jint y, jint width, jint height, jint format, jint type, jobject pixels) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglAlphaFunc
	(JNIEnv *env, jobject self, jint func, jfloat ref) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglColorMask
	(JNIEnv *env, jobject self, jboolean b) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglDepthFunc
	(JNIEnv *env, jobject self, jint func) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglDepthMask
	(JNIEnv *env, jobject self, jboolean b) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglCullFace
	(JNIEnv *env, jobject self, jint f) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglSetEnable
	(JNIEnv *env, jobject self, jint s, jboolean b) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglStencilFunc
	(JNIEnv *env, jobject self, jint func, jint ref, jint mask) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglStencilOp
	(JNIEnv *env, jobject self, jint fail, jint zfail, jint zpass) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglFillMode
	(JNIEnv *env, jobject self, jint v) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglLineWidth
	(JNIEnv *env, jobject self, jfloat f) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglPointSize
	(JNIEnv *env, jobject self, jfloat f) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglShadeModel
	(JNIEnv *env, jobject self, jint v) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglPolygonOffset
	(JNIEnv *env, jobject self, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglSetBlend
	(JNIEnv *env, jobject self, jint blend) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglScissor
	(JNIEnv *env, jobject self, jint x, jint y, jint width, jint height) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglBegin
	(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglEnd
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglColor3f
	(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglColor4f
	(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b, jfloat a) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglColor1ui
	(JNIEnv *env, jobject self, jint rgba) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglColor4ub
	(JNIEnv *env, jobject self, jbyte r, jbyte g, jbyte b, jbyte a) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglVertex2f
	(JNIEnv *env, jobject self, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglVertex3f
	(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglTexCoord2f
	(JNIEnv *env, jobject self, jfloat u, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglT2fV2f
	(JNIEnv *env, jobject self, jfloat u, jfloat v, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglPointer
	(JNIEnv *env, jobject self, jint type, jlong ref) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglDrawIndexed
	(JNIEnv *env, jobject self, jint mode, jint start, jint end, jint count, jint type, jobject indices) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglDrawIndexedR
	(JNIEnv *env, jobject self, jint mode, jint start, jint end, jint count, jint type, jlong indices) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglTextureStage
	(JNIEnv *env, jobject self, jint s) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglTextureStageState
	(JNIEnv *env, jobject self, jint pname, jint param) {}
JNIEXPORT jint JNICALL Java_raldelin_gfx_GLGraphics_n_1kglGetTextureStageState
	(JNIEnv *env, jobject self, jint pname)
{
	Texture *t = texture(bound);
	if (t == NULL) return 0;
	switch (pname) {
	case 4096: return t->width;
	case 4097: return t->height;
	case 4099: return t->format;
	}
	return 0;
}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglBindTexture
	(JNIEnv *env, jobject self, jint id)
{
	bound = id;
}
JNIEXPORT jint JNICALL Java_raldelin_gfx_GLGraphics_n_1kglCreateTexture
	(JNIEnv *env, jobject self)
{
	int id = 1;
	while (id < texturenum && textures[id].used) id++;
	if (id >= texturenum) {
		int n = texturenum * 2 + 16;
		Texture *t = realloc(textures, n * sizeof(Texture));
		if (t == NULL) return 0;
		memset(t + texturenum, 0, (n - texturenum) * sizeof(Texture));
		textures = t;
		texturenum = n;
	}
	memset(&textures[id], 0, sizeof(Texture));
	textures[id].used = 1;
	return id;
}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglDeleteTexture
	(JNIEnv *env, jobject self, jint id)
{
	Texture *t = texture(id);
	if (t != NULL) t->used = 0;
	if (bound == id) bound = 0;
}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglTexImage2D
	(JNIEnv *env, jobject self, jint texid, jint target, jint level, jint internalformat, jint width, jint height, jint flags, jint format, jint type, jobject pixels)
{
	Texture *t = texture(texid);
	bound = texid;
	if (t == NULL || level != 0) return;
	t->width = width;
	t->height = height;
	t->format = internalformat;
}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglTexSubImage2D
	(JNIEnv *env, jobject self, jint target, jint level, jint xoffset, jint yoffset, jint width, jint height, jint format, jint type, jobject pixels) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglUnpackMode
	(JNIEnv *env, jobject self, jint x, jint y, jint r, jint a) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglStartRenderTexture
	(JNIEnv *env, jobject self, jint id, jint x, jint y, jint w, jint h, jint fmt) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglFinishRenderTexture
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglRenderMode
	(JNIEnv *env, jobject self, jint m) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglLightingColor
	(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b, jfloat a) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglTexGen
	(JNIEnv *env, jobject self, jint mode, jfloatArray param) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglDepthWrite
	(JNIEnv *env, jobject self, jint b) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglSetupShadow
	(JNIEnv *env, jobject self, jint texid, jfloatArray mat, jint shadowc) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglFinishShadow
	(JNIEnv *env, jobject self, jint texid) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglSetMatrix
	(JNIEnv *env, jobject self, jint mode, jfloatArray f) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglViewPort
	(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglPushAttrib
	(JNIEnv *env, jobject self, jint bits) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphics_n_1kglPopAttrib
	(JNIEnv *env, jobject self) {}

/* raldelin.gfx.font.SystemFont */
JNIEXPORT jlong JNICALL Java_raldelin_gfx_font_SystemFont_n_1activateFont
	(JNIEnv *env, jclass cls, jstring fontfile) { return 0; }
JNIEXPORT jlong JNICALL Java_raldelin_gfx_font_SystemFont_n_1init
	(JNIEnv *env, jobject self, jstring fontname, jint fsize, jint flags)
{
	jclass c = (*env)->GetObjectClass(env, self);
	int asc = ascent(fsize);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "canvasw", "I"), fsize);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "canvash", "I"), fsize);
	(*env)->SetFloatField(env, self, (*env)->GetFieldID(env, c, "height", "F"), fsize);
	(*env)->SetFloatField(env, self, (*env)->GetFieldID(env, c, "avascent", "F"), asc);
	(*env)->SetFloatField(env, self, (*env)->GetFieldID(env, c, "avdescent", "F"), fsize - asc);
	return 0;
}
JNIEXPORT void JNICALL Java_raldelin_gfx_font_SystemFont_n_1setAltFont
	(JNIEnv *env, jobject self, jlong ref, jstring fontname, jint fsize, jint flags, jint xoffs, jint yoffs) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_font_SystemFont_n_1initCharacter
	(JNIEnv *env, jobject self, jlong ref, jchar c, jobject ch)
{
	jclass k = (*env)->GetObjectClass(env, ch);
	jfieldID fontsize = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "fontsize", "I");
	int size = (*env)->GetIntField(env, self, fontsize);
	int asc = ascent(size);
	int w = c < 0x20 ? 0 : c < 0x100 ? (size + 1) / 2 : size;
	(*env)->SetIntField(env, ch, (*env)->GetFieldID(env, k, "cwidth", "I"), w);
	(*env)->SetIntField(env, ch, (*env)->GetFieldID(env, k, "cheight", "I"), size);
	(*env)->SetIntField(env, ch, (*env)->GetFieldID(env, k, "cy", "I"), -asc);
	(*env)->SetFloatField(env, ch, (*env)->GetFieldID(env, k, "ascent", "F"), asc);
	(*env)->SetFloatField(env, ch, (*env)->GetFieldID(env, k, "descent", "F"), size - asc);
	(*env)->SetFloatField(env, ch, (*env)->GetFieldID(env, k, "advance", "F"), w);
	(*env)->SetFloatField(env, ch, (*env)->GetFieldID(env, k, "lsb", "F"), 0.0f);
}
JNIEXPORT void JNICALL Java_raldelin_gfx_font_SystemFont_n_1createCache
	(JNIEnv *env, jobject self, jlong ref, jchar c, jint allocx, jint ally, jint cw, jint ch, jfloat asc, jfloat desc, jfloat lsb, jboolean usealt) {}

/* raldelin.gfx.PBuffer */
JNIEXPORT jlong JNICALL Java_raldelin_gfx_PBuffer_createCompatibleNative
	(JNIEnv *env, jclass cls, jint width, jint height, jint target, jint mipmaplevel) { return 0; }
JNIEXPORT jlong JNICALL Java_raldelin_gfx_PBuffer_createNative
	(JNIEnv *env, jclass cls, jint width, jint height, jint target, jint format, jint depth, jint stencil, jint mipmaplevel) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_gfx_PBuffer_disposeNative
	(JNIEnv *env, jclass cls, jlong ref) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_PBuffer_makeCurrentNative
	(JNIEnv *env, jobject self, jlong ref, jint face, jint screen) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_PBuffer_freeNative
	(JNIEnv *env, jobject self, jlong ref, jlong texref) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_PBuffer_texImageNative
	(JNIEnv *env, jobject self, jlong ref) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_PBuffer_bindTextureNative
	(JNIEnv *env, jobject self, jlong ref) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_PBuffer_freeTextureNative
	(JNIEnv *env, jobject self, jlong ref) {}

/* raldelin.app.Controller */
JNIEXPORT void JNICALL Java_raldelin_app_Controller_n_1poll
	(JNIEnv *env, jclass cls, jlong ref) {}
JNIEXPORT jint JNICALL Java_raldelin_app_Controller_n_1getNumButtons
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_Controller_n_1isButtonPressed
	(JNIEnv *env, jclass cls, jlong ref, jint id) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_raldelin_app_Controller_n_1getNumAxes
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_Controller_n_1getAxesValue
	(JNIEnv *env, jclass cls, jlong ref, jint id) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_app_Controller_n_1getNumHatSwitches
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_Controller_n_1getHatSwitchValue
	(JNIEnv *env, jclass cls, jlong ref, jint id) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_Controller_n_1dispose
	(JNIEnv *env, jclass cls, jlong ref) {}
JNIEXPORT jboolean JNICALL Java_raldelin_app_Controller_n_1hasForceFeedback
	(JNIEnv *env, jclass cls, jlong ref) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_Controller_n_1setForceFeedback
	(JNIEnv *env, jclass cls, jlong ref, jfloat power, jfloat limit, jint millisec) { return JNI_FALSE; }

/* raldelin.app.VecMovie */
JNIEXPORT jlong JNICALL Java_raldelin_app_VecMovie_n_1init
	(JNIEnv *env, jclass cls, jbyteArray data, jint offs, jint len, jint wi, jint he) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_VecMovie_n_1dispose
	(JNIEnv *env, jclass cls, jlong mref) {}
JNIEXPORT void JNICALL Java_raldelin_app_VecMovie_n_1setSize
	(JNIEnv *env, jclass cls, jlong mref, jint wi, jint he) {}
JNIEXPORT void JNICALL Java_raldelin_app_VecMovie_n_1drawToTexture
	(JNIEnv *env, jclass cls, jlong mref, jint idx, jint f, jint phase) {}
JNIEXPORT jfloat JNICALL Java_raldelin_app_VecMovie_n_1getParamf
	(JNIEnv *env, jclass cls, jlong mref, jint pid) { return 0; }
JNIEXPORT jlong JNICALL Java_raldelin_app_VecMovie_n_1getRootClip
	(JNIEnv *env, jclass cls, jlong mref) { return 0; }
JNIEXPORT jlong JNICALL Java_raldelin_app_VecMovie_n_1getHitClip
	(JNIEnv *env, jclass cls, jlong mref, jint x, jint y) { return 0; }
JNIEXPORT jobject JNICALL Java_raldelin_app_VecMovie_n_1getClipParamv
	(JNIEnv *env, jclass cls, jlong cref, jint pid) { return NULL; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_VecMovie_n_1getClipParamf
	(JNIEnv *env, jclass cls, jlong cref, jint pid) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_VecMovie_n_1moveClipFrame
	(JNIEnv *env, jclass cls, jlong mref, jlong cref, jint f) {}

/* raldelin.app.VorbisSong */
JNIEXPORT jlong JNICALL Java_raldelin_app_VorbisSong_n_1init
	(JNIEnv *env, jobject self, jbyteArray data) { return 0; }
JNIEXPORT jlong JNICALL Java_raldelin_app_VorbisSong_n_1dispose
	(JNIEnv *env, jobject self, jlong ref) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_VorbisSong_n_1decode
	(JNIEnv *env, jobject self, jlong ref, jint startFrame, jint endFrame, jfloat volume, jobject dest) {}

/* ga2.client.HWIdentifier */
JNIEXPORT jstring JNICALL Java_ga2_client_HWIdentifier_n_1getHWID
	(JNIEnv *env, jclass cls) { return NULL; }

/*
 * The Windows and Mac classes. Console.getConsole() never loads them on Linux; their functions are
 * here so that every native method of the project has one.
 */

/* raldelin.app.win32.WinConsole */
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1init
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jobjectArray JNICALL Java_raldelin_app_win32_WinConsole_n_1getDisplayModeList
	(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_WinConsole_n_1isDisplayAvailable
	(JNIEnv *env, jclass cls, jint width, jint height, jint colordepth, jint refreshrate) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_WinConsole_n_1createWindow
	(JNIEnv *env, jclass cls, jstring title, jint w, jint h, jint winmode) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_WinConsole_n_1createFullWindow
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_WinConsole_n_1createDisplay
	(JNIEnv *env, jclass cls, jint width, jint height, jint colordepth, jint refreshrate) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_WinConsole_n_1disposeDisplay
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jobjectArray JNICALL Java_raldelin_app_win32_WinConsole_n_1getPixelFormatList
	(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jobject JNICALL Java_raldelin_app_win32_WinConsole_n_1getDisplayMode
	(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jint JNICALL Java_raldelin_app_win32_WinConsole_n_1getScreenSize
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_app_win32_WinConsole_n_1getWindowHandle
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1update
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jobject JNICALL Java_raldelin_app_win32_WinConsole_n_1peekEvent
	(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1enableDrop
	(JNIEnv *env, jclass cls, jboolean b) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1minimize
	(JNIEnv *env, jclass cls, jboolean b) {}
JNIEXPORT jobject JNICALL Java_raldelin_app_win32_WinConsole_n_1command
	(JNIEnv *env, jclass cls, jint id, jobject o) { return NULL; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_WinConsole_n_1isForeProcess
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_raldelin_app_win32_WinConsole_n_1getMousePos
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1setMousePos
	(JNIEnv *env, jclass cls, jint x, jint y) {}
JNIEXPORT jint JNICALL Java_raldelin_app_win32_WinConsole_n_1getModifiers
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_WinConsole_n_1isKeyPressed
	(JNIEnv *env, jclass cls, jint key) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1setCursorVisible
	(JNIEnv *env, jclass cls, jboolean b) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1disableEvents
	(JNIEnv *env, jclass cls, jintArray id) {}
JNIEXPORT jlong JNICALL Java_raldelin_app_win32_WinConsole_n_1getTimeMillis
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1enableScreenSaver
	(JNIEnv *env, jclass cls, jboolean b) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1enableInputMethods
	(JNIEnv *env, jclass cls, jboolean b) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1setInputMethodPassiveMode
	(JNIEnv *env, jclass cls, jboolean floating) {}
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_WinConsole_n_1setInputMethodActiveMode
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1setCandidateLocation
	(JNIEnv *env, jclass cls, jint x, jint y) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1selectInlineWeb
	(JNIEnv *env, jclass cls, jint idx) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1setInlineWebURL
	(JNIEnv *env, jclass cls, jstring url) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1showInlineWeb
	(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1hideInlineWeb
	(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1setInlineWebParam
	(JNIEnv *env, jclass cls, jstring key, jstring val) {}
JNIEXPORT jstring JNICALL Java_raldelin_app_win32_WinConsole_n_1getInlineWebURL
	(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jstring JNICALL Java_raldelin_app_win32_WinConsole_n_1getInlineWebParam
	(JNIEnv *env, jclass cls, jstring key) { return NULL; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1createGraphics
	(JNIEnv *env, jclass cls, jlong ref) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1disposeGraphics
	(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1swapBuffers
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_WinConsole_n_1makeCurrent
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_WinConsole_n_1free
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jobjectArray JNICALL Java_raldelin_app_win32_WinConsole_n_1scanControllers
	(JNIEnv *env, jclass cls) { return NULL; }

/* raldelin.app.win32.AudioManagerWin32 */
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_AudioManagerWin32_initNative
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_AudioManagerWin32_setPanNative
	(JNIEnv *env, jclass cls, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_AudioManagerWin32_setVolumeNative
	(JNIEnv *env, jclass cls, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_AudioManagerWin32_setListenerNative
	(JNIEnv *env, jclass cls, jfloat px, jfloat py, jfloat pz, jfloat fx, jfloat fy, jfloat fz, jfloat ux, jfloat uy, jfloat uz) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_AudioManagerWin32_setSpeakerNative
	(JNIEnv *env, jclass cls, jint v) {}
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_AudioManagerWin32_getPanNative
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_AudioManagerWin32_getVolumeNative
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_AudioManagerWin32_getListenerNative
	(JNIEnv *env, jclass cls, jfloatArray d) {}
JNIEXPORT jint JNICALL Java_raldelin_app_win32_AudioManagerWin32_getSpeakerNative
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_AudioManagerWin32_commitNative
	(JNIEnv *env, jclass cls) {}

/* raldelin.app.win32.ClipSoundContextWin32 */
JNIEXPORT jlong JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_initNative
	(JNIEnv *env, jclass cls, jfloat freq, jint bits, jint channel, jobject dat, jint bytes, jbyte flags, jint algo, jint bufnum) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_disposeNative
	(JNIEnv *env, jclass cls, jlong ref) {}
JNIEXPORT jlong JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_createSoundNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat volume, jfloat pan, jfloat pitch, jfloat mindist, jfloat maxdist) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_disposeSoundNative
	(JNIEnv *env, jclass cls, jlong ref) {}
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_playNative
	(JNIEnv *env, jclass cls, jlong ref, jint bufidx, jboolean loop) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_stopNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_playingNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_getFreeBufferIndexNative
	(JNIEnv *env, jclass cls, jlong ref, jint rhint) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_setPanNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_setVolumeNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_setPitchNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_setCursorNative
	(JNIEnv *env, jclass cls, jlong ref, jint v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_setMinDistanceNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_setMaxDistanceNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_setPositionNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_getPanNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_getVolumeNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_getPitchNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_getMinDistanceNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_getMaxDistanceNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_getPositionNative
	(JNIEnv *env, jclass cls, jlong ref, jfloatArray d) {}
JNIEXPORT jint JNICALL Java_raldelin_app_win32_ClipSoundContextWin32_getCursorNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }

/* raldelin.app.win32.KDJSoundContextWin32 */
JNIEXPORT jlong JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1init
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1dispose
	(JNIEnv *env, jclass cls, jlong ref) {}
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1play
	(JNIEnv *env, jclass cls, jlong ref, jboolean loop) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1stop
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1playing
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1setPan
	(JNIEnv *env, jclass cls, jlong ref, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1setVolume
	(JNIEnv *env, jclass cls, jlong ref, jfloat v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1setPitch
	(JNIEnv *env, jclass cls, jlong ref, jfloat v) {}
JNIEXPORT jboolean JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1setKDJSongFile
	(JNIEnv *env, jclass cls, jlong ref, jstring name) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1setKDJTrick
	(JNIEnv *env, jclass cls, jlong ref, jint v) {}
JNIEXPORT void JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1writeStream
	(JNIEnv *env, jclass cls, jlong ref, jobject obj) {}
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1getPan
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1getVolume
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1getPitch
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_win32_KDJSoundContextWin32_n_1getStreamSize
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }

/* raldelin.app.mac.MacConsole */
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1init
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jobjectArray JNICALL Java_raldelin_app_mac_MacConsole_n_1getDisplayModeList
	(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MacConsole_n_1isDisplayAvailable
	(JNIEnv *env, jclass cls, jint width, jint height, jint colordepth, jint refreshrate) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MacConsole_n_1createWindow
	(JNIEnv *env, jclass cls, jstring title, jint w, jint h, jint winmode) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MacConsole_n_1createFullWindow
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MacConsole_n_1createDisplay
	(JNIEnv *env, jclass cls, jint width, jint height, jint colordepth, jint refreshrate) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MacConsole_n_1disposeDisplay
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jobjectArray JNICALL Java_raldelin_app_mac_MacConsole_n_1getPixelFormatList
	(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jobject JNICALL Java_raldelin_app_mac_MacConsole_n_1getDisplayMode
	(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jint JNICALL Java_raldelin_app_mac_MacConsole_n_1getScreenSize
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1update
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jobject JNICALL Java_raldelin_app_mac_MacConsole_n_1peekEvent
	(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1enableDrop
	(JNIEnv *env, jclass cls, jboolean enable) {}
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MacConsole_n_1isForeProcess
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_raldelin_app_mac_MacConsole_n_1getMousePos
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1setMousePos
	(JNIEnv *env, jclass cls, jint x, jint y) {}
JNIEXPORT jint JNICALL Java_raldelin_app_mac_MacConsole_n_1getModifiers
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MacConsole_n_1isKeyPressed
	(JNIEnv *env, jclass cls, jint key) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1setCursorVisible
	(JNIEnv *env, jclass cls, jboolean visible) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1disableEvents
	(JNIEnv *env, jclass cls, jintArray id) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1enableScreenSaver
	(JNIEnv *env, jclass cls, jboolean enable) {}
JNIEXPORT jlong JNICALL Java_raldelin_app_mac_MacConsole_n_1getTimeMillis
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1enableInputMethods
	(JNIEnv *env, jclass cls, jboolean enable) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1setInputMethodPassiveMode
	(JNIEnv *env, jclass cls, jboolean floating) {}
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MacConsole_n_1setInputMethodActiveMode
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1setCandidateLocation
	(JNIEnv *env, jclass cls, jint x, jint y) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1selectInlineWeb
	(JNIEnv *env, jclass cls, jint idx) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1setInlineWebURL
	(JNIEnv *env, jclass cls, jstring url) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1showInlineWeb
	(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1hideInlineWeb
	(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1createGraphics
	(JNIEnv *env, jclass cls, jlong pfref) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1disposeGraphics
	(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1swapBuffers
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MacConsole_n_1makeCurrent
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_MacConsole_n_1free
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jobjectArray JNICALL Java_raldelin_app_mac_MacConsole_n_1scanControllers
	(JNIEnv *env, jclass cls) { return NULL; }

/* raldelin.gfx.GLGraphicsMac */
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glAlphaFunc
	(JNIEnv *env, jobject self, jint func, jfloat ref) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glBegin
	(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glBindTexture
	(JNIEnv *env, jobject self, jint target, jint texture) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glBlendFunc
	(JNIEnv *env, jobject self, jint sfactor, jint dfactor) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glClear
	(JNIEnv *env, jobject self, jint mask) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glClearColor
	(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b, jfloat a) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glColor3f
	(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glColor4f
	(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b, jfloat a) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glColor4ub
	(JNIEnv *env, jobject self, jbyte r, jbyte g, jbyte b, jbyte a) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glColorMask
	(JNIEnv *env, jobject self, jboolean r, jboolean g, jboolean b, jboolean a) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glColorMaterial
	(JNIEnv *env, jobject self, jint face, jint mode) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glColorPointer
	(JNIEnv *env, jobject self, jint size, jint type, jint stride, jlong pointer) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glCopyTexImage2D
	(JNIEnv *env, jobject self, jint target, jint level, jint internalformat, jint x, jint y, jint width, jint height, jint border) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glCopyTexSubImage2D
	(JNIEnv *env, jobject self, jint target, jint level, jint xoffset, jint yoffset, jint x, jint y, jint width, jint height) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glCullFace
	(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glDeleteTextures
	(JNIEnv *env, jobject self, jint n, jintArray textures) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glDepthFunc
	(JNIEnv *env, jobject self, jint func) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glDepthMask
	(JNIEnv *env, jobject self, jboolean flag) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glDisable
	(JNIEnv *env, jobject self, jint cap) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glDisableClientState
	(JNIEnv *env, jobject self, jint array) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glDrawBuffer
	(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glDrawElements
	(JNIEnv *env, jobject self, jint mode, jint count, jint type, jobject indices) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glEnable
	(JNIEnv *env, jobject self, jint cap) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glEnableClientState
	(JNIEnv *env, jobject self, jint array) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glEnd
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glFlush
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glGenTextures
	(JNIEnv *env, jobject self, jint n, jintArray textures) {}
JNIEXPORT jint JNICALL Java_raldelin_gfx_GLGraphicsMac_glGetError
	(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glGetFloatv
	(JNIEnv *env, jobject self, jint pname, jfloatArray params) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glGetIntegerv
	(JNIEnv *env, jobject self, jint pname, jintArray params) {}
JNIEXPORT jstring JNICALL Java_raldelin_gfx_GLGraphicsMac_glGetString
	(JNIEnv *env, jobject self, jint name) { return NULL; }
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glGetTexLevelParameteriv
	(JNIEnv *env, jobject self, jint target, jint level, jint pname, jintArray params) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glLightfv
	(JNIEnv *env, jobject self, jint light, jint pname, jfloatArray params) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glLineWidth
	(JNIEnv *env, jobject self, jfloat width) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glLoadIdentity
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glLoadMatrixf
	(JNIEnv *env, jobject self, jfloatArray m) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glMatrixMode
	(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glMultMatrixf
	(JNIEnv *env, jobject self, jfloatArray m) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glOrtho
	(JNIEnv *env, jobject self, jdouble left, jdouble right, jdouble bottom, jdouble top, jdouble zNear, jdouble zFar) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glPixelStorei
	(JNIEnv *env, jobject self, jint pname, jint param) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glPointSize
	(JNIEnv *env, jobject self, jfloat size) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glPolygonMode
	(JNIEnv *env, jobject self, jint face, jint mode) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glPolygonOffset
	(JNIEnv *env, jobject self, jfloat factor, jfloat units) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glPopAttrib
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glPopMatrix
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glPushAttrib
	(JNIEnv *env, jobject self, jint mask) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glPushMatrix
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glReadBuffer
	(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glReadPixels
	(JNIEnv *env, jobject self, jint x, jint y, jint width, jint height, jint format, jint type, jobject pixels) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glRotatef
	(JNIEnv *env, jobject self, jfloat angle, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glScalef
	(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glScissor
	(JNIEnv *env, jobject self, jint x, jint y, jint width, jint height) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glShadeModel
	(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glStencilFunc
	(JNIEnv *env, jobject self, jint func, jint ref, jint mask) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glStencilMask
	(JNIEnv *env, jobject self, jint mask) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glStencilOp
	(JNIEnv *env, jobject self, jint fail, jint zfail, jint zpass) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTexCoord2f
	(JNIEnv *env, jobject self, jfloat s, jfloat t) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTexCoordPointer
	(JNIEnv *env, jobject self, jint size, jint type, jint stride, jlong pointer) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTexEnvfv
	(JNIEnv *env, jobject self, jint target, jint pname, jfloatArray params) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTexEnvi
	(JNIEnv *env, jobject self, jint target, jint pname, jint param) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTexGeni
	(JNIEnv *env, jobject self, jint coord, jint pname, jint param) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTexImage2D
	(JNIEnv *env, jobject self, jint target, jint level, jint internalformat, jint width, jint height, jint border, jint format, jint type, jobject pixels) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTexParameterfv
	(JNIEnv *env, jobject self, jint target, jint pname, jfloatArray params) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTexParameteri
	(JNIEnv *env, jobject self, jint target, jint pname, jint param) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTexSubImage2D
	(JNIEnv *env, jobject self, jint target, jint level, jint xoffset, jint yoffset, jint width, jint height, jint format, jint type, jobject pixels) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTranslatef
	(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glVertex2f
	(JNIEnv *env, jobject self, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glVertex3f
	(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glVertexPointer
	(JNIEnv *env, jobject self, jint size, jint type, jint stride, jlong pointer) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glViewport
	(JNIEnv *env, jobject self, jint x, jint y, jint width, jint height) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glWeightPointer
	(JNIEnv *env, jobject self, jlong pointer) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glColor1ui
	(JNIEnv *env, jobject self, jint rgba) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glTexGen4f
	(JNIEnv *env, jobject self, jint coord, jint pname, jfloat p0, jfloat p1, jfloat p2, jfloat p3) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glT2fV2f
	(JNIEnv *env, jobject self, jfloat u, jfloat v, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glT2fV3f
	(JNIEnv *env, jobject self, jfloat u, jfloat v, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glF1fT2fV3f
	(JNIEnv *env, jobject self, jfloat f, jfloat u, jfloat v, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glC1uiT2fV3f
	(JNIEnv *env, jobject self, jint rgba, jfloat u, jfloat v, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glC1uiF1fT2fV3f
	(JNIEnv *env, jobject self, jint rgba, jfloat f, jfloat u, jfloat v, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_gluPerspective
	(JNIEnv *env, jobject self, jdouble fovy, jdouble aspect, jdouble zNear, jdouble zFar) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glActiveTextureARB
	(JNIEnv *env, jobject self, jint texture) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glClientActiveTextureARB
	(JNIEnv *env, jobject self, jint texture) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glBindFramebufferEXT
	(JNIEnv *env, jobject self, jint target, jint framebuffer) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glDeleteFramebuffersEXT
	(JNIEnv *env, jobject self, jint n, jintArray framebuffers) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glGenFramebuffersEXT
	(JNIEnv *env, jobject self, jint n, jintArray framebuffers) {}
JNIEXPORT void JNICALL Java_raldelin_gfx_GLGraphicsMac_glFramebufferTexture2DEXT
	(JNIEnv *env, jobject self, jint target, jint attachment, jint textarget, jint texture, jint level) {}

/* raldelin.app.mac.AudioManagerMac */
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_AudioManagerMac_initAudio
	(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_AudioManagerMac_setPanNative
	(JNIEnv *env, jclass cls, jfloat pan) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_AudioManagerMac_setVolumeNative
	(JNIEnv *env, jclass cls, jfloat volume) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_AudioManagerMac_setListenerNative
	(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z, jfloat fx, jfloat fy, jfloat fz, jfloat ux, jfloat uy, jfloat uz) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_AudioManagerMac_setSpeakerNative
	(JNIEnv *env, jclass cls, jint speaker) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_AudioManagerMac_setDistanceFactorNative
	(JNIEnv *env, jclass cls, jfloat factor) {}
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_AudioManagerMac_getPanNative
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_AudioManagerMac_getVolumeNative
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_AudioManagerMac_getListenerNative
	(JNIEnv *env, jclass cls, jfloatArray listener) {}
JNIEXPORT jint JNICALL Java_raldelin_app_mac_AudioManagerMac_getSpeakerNative
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_AudioManagerMac_getDistanceFactorNative
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_AudioManagerMac_commitNative
	(JNIEnv *env, jclass cls) {}

/* raldelin.app.mac.ClipSoundContextMac */
JNIEXPORT jlong JNICALL Java_raldelin_app_mac_ClipSoundContextMac_initNative
	(JNIEnv *env, jclass cls, jfloat freq, jint samplebits, jint channel, jobject wave, jint waveLimit, jint algo, jint bufnum) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_ClipSoundContextMac_disposeNative
	(JNIEnv *env, jclass cls, jlong ref) {}
JNIEXPORT jlong JNICALL Java_raldelin_app_mac_ClipSoundContextMac_createSoundNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat volume, jfloat pan, jfloat pitch, jfloat mindist, jfloat maxdist) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_ClipSoundContextMac_disposeSoundNative
	(JNIEnv *env, jclass cls, jlong ref) {}
JNIEXPORT jint JNICALL Java_raldelin_app_mac_ClipSoundContextMac_playNative
	(JNIEnv *env, jclass cls, jlong ref, jboolean loop, jint rhint, jintArray orgref, jint bufnum) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_app_mac_ClipSoundContextMac_stopNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_app_mac_ClipSoundContextMac_playingNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_ClipSoundContextMac_setPanNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat pan) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_ClipSoundContextMac_setVolumeNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat volume) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_ClipSoundContextMac_setPitchNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat pitch) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_ClipSoundContextMac_setMinDistanceNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat mindist) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_ClipSoundContextMac_setMaxDistanceNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat maxdist) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_ClipSoundContextMac_setPositionNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_ClipSoundContextMac_getPanNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_ClipSoundContextMac_getVolumeNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_ClipSoundContextMac_getPitchNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_ClipSoundContextMac_getMinDistanceNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_ClipSoundContextMac_getMaxDistanceNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_ClipSoundContextMac_getPositionNative
	(JNIEnv *env, jclass cls, jlong ref, jfloatArray pos) {}

/* raldelin.app.mac.MediaSoundContextMac */
JNIEXPORT jlong JNICALL Java_raldelin_app_mac_MediaSoundContextMac_initNative
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jlong JNICALL Java_raldelin_app_mac_MediaSoundContextMac_initThreadNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MediaSoundContextMac_openNative
	(JNIEnv *env, jclass cls, jlong ref, jstring name) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_MediaSoundContextMac_disposeNative
	(JNIEnv *env, jclass cls, jlong ref) {}
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MediaSoundContextMac_playNative
	(JNIEnv *env, jclass cls, jlong ref, jboolean loop) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_raldelin_app_mac_MediaSoundContextMac_stopNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_app_mac_MediaSoundContextMac_playingNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jboolean JNICALL Java_raldelin_app_mac_MediaSoundContextMac_taskNative
	(JNIEnv *env, jclass cls, jlong ref) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_raldelin_app_mac_MediaSoundContextMac_writeStream
	(JNIEnv *env, jclass cls, jlong ref, jfloatArray samples, jint read) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MediaSoundContextMac_setPanNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat pan) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MediaSoundContextMac_setVolumeNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat volume) {}
JNIEXPORT void JNICALL Java_raldelin_app_mac_MediaSoundContextMac_setPitchNative
	(JNIEnv *env, jclass cls, jlong ref, jfloat pitch) {}
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_MediaSoundContextMac_getPanNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_MediaSoundContextMac_getVolumeNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_MediaSoundContextMac_getPitchNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jfloat JNICALL Java_raldelin_app_mac_MediaSoundContextMac_getStreamSizeNative
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
