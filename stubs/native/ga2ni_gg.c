/*
 * Stands in for ga2ni_gg, the server side of the nProtect GameGuard anti-cheat
 * (GameGuardCSAuthManager). It starts, then refuses every user: no user session opens, no
 * challenge is made and every answer fails, so the channel server logs GameGuard users out.
 */
#include <jni.h>

/* ga2.server.GameGuardCSAuthManager */
JNIEXPORT jint JNICALL Java_ga2_server_GameGuardCSAuthManager_nativeGameGuardCSAuth3Init
	(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_ga2_server_GameGuardCSAuthManager_nativeGameGuardCSAuth3Close
	(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL Java_ga2_server_GameGuardCSAuthManager_nativeGameGuardCSAuth3UserInit
	(JNIEnv *env, jobject self, jboolean useNetworkingSDK) { return 0; }
JNIEXPORT jint JNICALL Java_ga2_server_GameGuardCSAuthManager_nativeGameGuardCSAuth3UserClose
	(JNIEnv *env, jobject self, jint UserPointer) { return 0; }
JNIEXPORT jbyteArray JNICALL Java_ga2_server_GameGuardCSAuthManager_nativeGameGuardCSAuth3UserGet
	(JNIEnv *env, jobject self, jint UserPointer) { return NULL; }
JNIEXPORT jint JNICALL Java_ga2_server_GameGuardCSAuthManager_nativeGameGuardCSAuth3UserCheck
	(JNIEnv *env, jobject self, jint UserPointer, jbyteArray CSAuth3Packet) { return 0; }
JNIEXPORT jint JNICALL Java_ga2_server_GameGuardCSAuthManager_nativeGameGuardDecryptHackData
	(JNIEnv *env, jobject self, jbyteArray key, jbyteArray packet) { return 0; }
