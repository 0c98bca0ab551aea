/*
 * Stands in for gcmlj, the JNI side of the publisher's multi-launcher
 * (raldelin.util.MultiLauncherInterface). No launcher window is ever found, so none is shown.
 */
#include <jni.h>

/* raldelin.util.MultiLauncherInterface */
JNIEXPORT jint JNICALL Java_raldelin_util_MultiLauncherInterface_nativeSetGameID
	(JNIEnv *env, jclass cls, jbyteArray gameID) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_util_MultiLauncherInterface_nativeSetURL
	(JNIEnv *env, jclass cls, jbyteArray url) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_util_MultiLauncherInterface_nativeGetHWNDFromWindowName
	(JNIEnv *env, jclass cls, jbyteArray windowName) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_util_MultiLauncherInterface_nativeShowMultiLauncher
	(JNIEnv *env, jclass cls, jint hwnd) { return 0; }
JNIEXPORT jint JNICALL Java_raldelin_util_MultiLauncherInterface_nativeCloseMultiLauncher
	(JNIEnv *env, jclass cls, jint hwnd) { return 0; }
