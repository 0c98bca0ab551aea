/*
 * Stands in for voice, the voice chat engine behind ga2.vc.client.VoiceChat, loaded by
 * ClientVoiceChatManager.initLibrary. init and startNetwork fail; nobody is connected or speaking.
 */
#include <jni.h>

/* ga2.vc.client.VoiceChat */
JNIEXPORT jboolean JNICALL Java_ga2_vc_client_VoiceChat_init
	(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_ga2_vc_client_VoiceChat_startNetwork
	(JNIEnv *env, jobject self, jint port, jint stunServerIP, jint stunServerPort) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_ga2_vc_client_VoiceChat_release
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_ga2_vc_client_VoiceChat_addPlayer
	(JNIEnv *env, jobject self, jint id, jint ip, jint port) {}
JNIEXPORT void JNICALL Java_ga2_vc_client_VoiceChat_removePlayer
	(JNIEnv *env, jobject self, jint id) {}
JNIEXPORT void JNICALL Java_ga2_vc_client_VoiceChat_setMyID
	(JNIEnv *env, jobject self, jint myID) {}
JNIEXPORT void JNICALL Java_ga2_vc_client_VoiceChat_reset
	(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL Java_ga2_vc_client_VoiceChat_getSpeakingPlayerIDs
	(JNIEnv *env, jobject self, jintArray ids) { return 0; }
JNIEXPORT jboolean JNICALL Java_ga2_vc_client_VoiceChat_isSelfSpeaking
	(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_ga2_vc_client_VoiceChat_getSettingValues
	(JNIEnv *env, jobject self, jintArray values) { return 0; }
JNIEXPORT void JNICALL Java_ga2_vc_client_VoiceChat_setSettingValues
	(JNIEnv *env, jobject self, jintArray settingValues) {}
JNIEXPORT jint JNICALL Java_ga2_vc_client_VoiceChat_getSettingDisplayValues
	(JNIEnv *env, jobject self, jintArray values) { return 0; }
JNIEXPORT jint JNICALL Java_ga2_vc_client_VoiceChat_getConnectedPlayerSize
	(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_ga2_vc_client_VoiceChat_beginLoopBackMode
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_ga2_vc_client_VoiceChat_endLoopBackMode
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_ga2_vc_client_VoiceChat_setIDType
	(JNIEnv *env, jobject self, jint idtype) {}
JNIEXPORT void JNICALL Java_ga2_vc_client_VoiceChat_setDebugDumping
	(JNIEnv *env, jobject self, jboolean debugDumping) {}
JNIEXPORT jint JNICALL Java_ga2_vc_client_VoiceChat_debugCtrl
	(JNIEnv *env, jobject self, jint command, jint param) { return 0; }
