/*
 * Stands in for vorbistool, the Ogg Vorbis editor behind raldelin.tool.VorbisTool. No file opens,
 * so VorbisTool.open throws its IOException.
 */
#include <jni.h>

/* raldelin.tool.VorbisTool */
JNIEXPORT jlong JNICALL Java_raldelin_tool_VorbisTool_n_1open
	(JNIEnv *env, jclass cls, jbyteArray b, jint offs, jint len) { return 0; }
JNIEXPORT jbyteArray JNICALL Java_raldelin_tool_VorbisTool_n_1save
	(JNIEnv *env, jclass cls, jlong ref) { return NULL; }
JNIEXPORT jobject JNICALL Java_raldelin_tool_VorbisTool_n_1toSoundSource
	(JNIEnv *env, jclass cls, jlong ref) { return NULL; }
JNIEXPORT jint JNICALL Java_raldelin_tool_VorbisTool_n_1getCommentNum
	(JNIEnv *env, jclass cls, jlong ref) { return 0; }
JNIEXPORT jstring JNICALL Java_raldelin_tool_VorbisTool_n_1getCommentVendor
	(JNIEnv *env, jclass cls, jlong ref) { return NULL; }
JNIEXPORT void JNICALL Java_raldelin_tool_VorbisTool_n_1setCommentVendor
	(JNIEnv *env, jclass cls, jlong ref, jstring s) {}
JNIEXPORT jbyteArray JNICALL Java_raldelin_tool_VorbisTool_n_1getCommentAt
	(JNIEnv *env, jclass cls, jlong ref, jint i) { return NULL; }
JNIEXPORT void JNICALL Java_raldelin_tool_VorbisTool_n_1addComment
	(JNIEnv *env, jclass cls, jlong ref, jbyteArray b) {}
JNIEXPORT void JNICALL Java_raldelin_tool_VorbisTool_n_1setCommentAt
	(JNIEnv *env, jclass cls, jlong ref, jint i, jbyteArray b) {}
