/* Stand-in for libcps, the anti-cheat's native library: the JNI functions that CPSHelper calls.
 * It keeps the game, app and user it is given, takes the hack-tool list from the system property cps.hdb
 * (comma-separated package names) and logs through android.util.Log, tag "CPS". */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char game_id[256], app_sn[256], user_id[256];

static void keep(JNIEnv *env, jstring value, char *into, size_t size)
{
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(into, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void log_cps(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "CPS"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_torlevel_cps_CPSHelper_SetGameInfo(JNIEnv *env, jobject self, jstring gameId, jstring secretKey)
{
    keep(env, gameId, game_id, sizeof game_id);
}

JNIEXPORT void JNICALL Java_com_torlevel_cps_CPSHelper_ProtectStart(JNIEnv *env, jobject self, jstring appKey)
{
    char message[600];
    keep(env, appKey, app_sn, sizeof app_sn);
    snprintf(message, sizeof message, "protection started for app %s, game %s", app_sn, game_id);
    log_cps(env, message);
}

JNIEXPORT void JNICALL Java_com_torlevel_cps_CPSHelper_SetUserInfo(JNIEnv *env, jobject self, jstring userId, jstring account, jstring token)
{
    char name[256], message[600];
    keep(env, userId, user_id, sizeof user_id);
    keep(env, account, name, sizeof name);
    snprintf(message, sizeof message, "user %s (%s)", user_id, name);
    log_cps(env, message);
}

JNIEXPORT void JNICALL Java_com_torlevel_cps_CPSHelper_LoadHDBInfo(JNIEnv *env, jobject self)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring hdb = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "cps.hdb"));
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "AddHDBInfo", "(Ljava/lang/String;)V");
    char list[4096];
    if (hdb == NULL)
        return;
    keep(env, hdb, list, sizeof list);
    for (char *rest = list, *name; (name = strsep(&rest, ",")) != NULL;)
        if (*name)
            (*env)->CallVoidMethod(env, self, add, (*env)->NewStringUTF(env, name));
}

JNIEXPORT void JNICALL Java_com_torlevel_cps_CPSHelper_FindHTools(JNIEnv *env, jobject self, jstring processName)
{
    char name[256], message[1100];
    keep(env, processName, name, sizeof name);
    snprintf(message, sizeof message, "hack tool %s found: app %s, game %s, user %s", name, app_sn, game_id, user_id);
    log_cps(env, message);
}

JNIEXPORT void JNICALL Java_com_torlevel_cps_CPSHelper_ProtectStop(JNIEnv *env, jobject self)
{
    log_cps(env, "protection stopped");
}
