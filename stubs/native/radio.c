/*
 * Stands in for radio, the internet radio receiver behind radio.RadioReceiver (MAIN's
 * RadioPlayer). Nothing is received: init and start fail and the connection state stays
 * STATE_INIT.
 */
#include <jni.h>

/* radio.RadioReceiver */
JNIEXPORT jboolean JNICALL Java_radio_RadioReceiver_init
	(JNIEnv *env, jobject self, jint screenPtr) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_radio_RadioReceiver_resetScreenPtr
	(JNIEnv *env, jobject self, jint screenPtr) {}
JNIEXPORT void JNICALL Java_radio_RadioReceiver_setServer
	(JNIEnv *env, jobject self, jintArray ip, jintArray port, jstring uid) {}
JNIEXPORT jboolean JNICALL Java_radio_RadioReceiver_start
	(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_radio_RadioReceiver_stop
	(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_radio_RadioReceiver_release
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_radio_RadioReceiver_setSettingValues
	(JNIEnv *env, jobject self, jintArray values) {}
JNIEXPORT void JNICALL Java_radio_RadioReceiver_getConnectionState
	(JNIEnv *env, jobject self, jintArray state) {}
JNIEXPORT jint JNICALL Java_radio_RadioReceiver_debugCtrl
	(JNIEnv *env, jobject self, jint cmd, jint arg) { return 0; }
