/*
 * Stands in for gani_gg, the client side of the nProtect GameGuard anti-cheat (GameGuardImpl,
 * loaded after NPGameDLL). GameGuard can't be had here, so it refuses: start-up and every check
 * answer "GameGuard not found" and every server challenge fails, and the client logs out as it
 * does whenever GameGuard fails.
 */
#include <jni.h>

#define NPGAMEMON_ERROR_NFOUND_GG 153
/* GameGuardImpl takes Auth3 results from 3000 up as failed. */
#define AUTH3_FAILED 3000

/* ga2.client.GameGuardImpl */
JNIEXPORT jint JNICALL Java_ga2_client_GameGuardImpl_nativeGameGuardInit
	(JNIEnv *env, jobject self, jbyteArray filename) { return NPGAMEMON_ERROR_NFOUND_GG; }
JNIEXPORT void JNICALL Java_ga2_client_GameGuardImpl_nativeGameGuardClose
	(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_ga2_client_GameGuardImpl_nativeGameGuardSetHWND
	(JNIEnv *env, jobject self, jint hwnd) {}
JNIEXPORT jint JNICALL Java_ga2_client_GameGuardImpl_nativeGameGuardSend
	(JNIEnv *env, jobject self, jbyteArray message) { return 0; }
JNIEXPORT jint JNICALL Java_ga2_client_GameGuardImpl_nativeGameGuardCheck
	(JNIEnv *env, jobject self) { return NPGAMEMON_ERROR_NFOUND_GG; }
JNIEXPORT jint JNICALL Java_ga2_client_GameGuardImpl_nativeGameGuardAuth3
	(JNIEnv *env, jobject self, jbyteArray authInfo, jint serverNumber) { return AUTH3_FAILED; }
JNIEXPORT jbyteArray JNICALL Java_ga2_client_GameGuardImpl_nativeGameGuardAuth3Result
	(JNIEnv *env, jobject self, jint state, jint serverNumber) { return NULL; }
JNIEXPORT jbyteArray JNICALL Java_ga2_client_GameGuardImpl_nativeGameGuardGetInfo
	(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jbyteArray JNICALL Java_ga2_client_GameGuardImpl_nativeGameGuardGetHackInfo
	(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_ga2_client_GameGuardImpl_showMessage
	(JNIEnv *env, jobject self, jbyteArray title, jbyteArray msg, jlong flags) {}
