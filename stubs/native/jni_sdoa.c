/*
 * Stands in for jni_sdoa, the Shanda (SDOA) sign-in, billing, anti-addiction and GPK packet coding
 * library of UserDatabaseShanda. Sign-in refuses every session, the order string is empty and the
 * user info search finds nothing. GPK coding leaves packets as they are, as the client's SDOAClient
 * stand-in does.
 */
#include <jni.h>

/* ga2.server.db.UserDatabaseShanda */
JNIEXPORT jint JNICALL Java_ga2_server_db_UserDatabaseShanda_getSDOAUserInfo
	(JNIEnv *env, jclass cls, jstring session, jstring ip, jobjectArray info) { return -1; }
JNIEXPORT jint JNICALL Java_ga2_server_db_UserDatabaseShanda_fcmOpen
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_ga2_server_db_UserDatabaseShanda_fcmClose
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jint JNICALL Java_ga2_server_db_UserDatabaseShanda_fcmOnline
	(JNIEnv *env, jclass cls, jstring ptId, jstring uid, jstring ip) { return 0; }
JNIEXPORT void JNICALL Java_ga2_server_db_UserDatabaseShanda_fcmOffline
	(JNIEnv *env, jclass cls, jstring ptId, jstring uid, jstring ip) {}
JNIEXPORT void JNICALL Java_ga2_server_db_UserDatabaseShanda_fcmQuery
	(JNIEnv *env, jclass cls, jstring ptId, jstring uid, jstring ip) {}
JNIEXPORT jint JNICALL Java_ga2_server_db_UserDatabaseShanda_getAuthBusinessUserInfo
	(JNIEnv *env, jclass cls, jint searchType, jstring searchKey, jintArray keyIds, jintArray keyIdResults, jobjectArray keyValues) { return 0; }
JNIEXPORT void JNICALL Java_ga2_server_db_UserDatabaseShanda_openOrderHandle
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jstring JNICALL Java_ga2_server_db_UserDatabaseShanda_buildOrderString
	(JNIEnv *env, jclass cls, jstring uid, jstring sessionId, jint amount, jint currency, jint itemnum, jstring items, jstring extdata)
{
	return (*env)->NewStringUTF(env, "");
}
JNIEXPORT void JNICALL Java_ga2_server_db_UserDatabaseShanda_closeOrderHandle
	(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_ga2_server_db_UserDatabaseShanda_openGPK
	(JNIEnv *env, jclass cls) {}
JNIEXPORT jint JNICALL Java_ga2_server_db_UserDatabaseShanda_getGPKIndex
	(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jbyteArray JNICALL Java_ga2_server_db_UserDatabaseShanda_getGPKDynamicCode
	(JNIEnv *env, jclass cls, jint type)
{
	return (*env)->NewByteArray(env, 0);
}
JNIEXPORT void JNICALL Java_ga2_server_db_UserDatabaseShanda_decodeGPK
	(JNIEnv *env, jclass cls, jint type, jbyteArray data, jint offset, jint len) {}
JNIEXPORT void JNICALL Java_ga2_server_db_UserDatabaseShanda_encodeGPK
	(JNIEnv *env, jclass cls, jint type, jbyteArray data, jint offset, jint len) {}
JNIEXPORT void JNICALL Java_ga2_server_db_UserDatabaseShanda_closeGPK
	(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_ga2_server_db_UserDatabaseShanda_reloadGPK
	(JNIEnv *env, jclass cls) {}
