/*
 * Stand-in for the game engine, libmybrute.so: a plain JNI library that implements every native
 * method of com.vallenex.mybrute.JNICall and logs each call, with its arguments, through
 * android.util.Log (tag "mybrute"). It renders nothing and never calls back into the Java side.
 * The only state it keeps: the item unlock (started by nativeUnlockItem, finished by the next
 * nativeUpdateUnlock, successful when the transaction is not empty) and the items unlocked so far
 * (reported by nativeIsContentDisabled).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define MAX_ITEMS 256

static int unlock_item, unlock_running, unlock_result;
static int unlocked[MAX_ITEMS], unlocked_count;

static void logf_(JNIEnv *env, const char *fmt, ...) {
    char buf[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(buf, sizeof buf, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "mybrute");
    jstring text = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string (null allowed) into buf. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define FN(name) JNICALL Java_com_vallenex_mybrute_JNICall_##name

JNIEXPORT void FN(nativeInit)(JNIEnv *env, jobject self, jboolean connected, jint width, jint height,
        jstring imei, jstring model, jstring lang, jstring os, jfloat longitude, jfloat latitude, jint checksum) {
    char b1[256], b2[256], b3[256], b4[256];
    logf_(env, "nativeInit(connected=%d, width=%d, height=%d, imei=%s, model=%s, lang=%s, os=%s, longitude=%.4f, latitude=%.4f, checksum=%d)",
          connected, width, height, str(env, imei, b1, sizeof b1), str(env, model, b2, sizeof b2),
          str(env, lang, b3, sizeof b3), str(env, os, b4, sizeof b4), longitude, latitude, checksum);
}

JNIEXPORT void FN(nativeResize)(JNIEnv *env, jobject self, jint w, jint h) { logf_(env, "nativeResize(%d, %d)", w, h); }
JNIEXPORT void FN(nativeRender)(JNIEnv *env, jobject self) { logf_(env, "nativeRender()"); }
JNIEXPORT void FN(nativeDone)(JNIEnv *env, jobject self) { logf_(env, "nativeDone()"); }
JNIEXPORT void FN(nativeQuit)(JNIEnv *env, jobject self) { logf_(env, "nativeQuit()"); }
JNIEXPORT void FN(nativeExit)(JNIEnv *env, jobject self) { logf_(env, "nativeExit()"); }

JNIEXPORT void FN(nativeSetVolume)(JNIEnv *env, jobject self, jfloat v) { logf_(env, "nativeSetVolume(%.1f)", v); }

JNIEXPORT jboolean FN(nativeIsContentDisabled)(JNIEnv *env, jobject self, jint content) {
    jboolean disabled = JNI_FALSE;
    for (int i = 0; i < unlocked_count; i++)
        if (unlocked[i] == content) disabled = JNI_TRUE;
    logf_(env, "nativeIsContentDisabled(%d) = %d", content, disabled);
    return disabled;
}

JNIEXPORT void FN(nativePause)(JNIEnv *env, jobject self) { logf_(env, "nativePause()"); }
JNIEXPORT void FN(nativeResume)(JNIEnv *env, jobject self) { logf_(env, "nativeResume()"); }

JNIEXPORT jboolean FN(nativeGetUnlockItem)(JNIEnv *env, jobject self) {
    logf_(env, "nativeGetUnlockItem() = %d", unlock_result);
    return unlock_result ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(nativeIsUnlockRunning)(JNIEnv *env, jobject self) {
    logf_(env, "nativeIsUnlockRunning() = %d", unlock_running);
    return unlock_running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(nativeSetFile)(JNIEnv *env, jobject self, jobject fd, jlong offset, jlong length) {
    logf_(env, "nativeSetFile(fd=%s, offset=%lld, length=%lld)", fd ? "open" : "null", (long long) offset, (long long) length);
}

JNIEXPORT void FN(nativeTouchEventDown)(JNIEnv *env, jobject self, jfloat x, jfloat y) { logf_(env, "nativeTouchEventDown(%.1f, %.1f)", x, y); }
JNIEXPORT void FN(nativeTouchEventDragged)(JNIEnv *env, jobject self, jfloat x, jfloat y) { logf_(env, "nativeTouchEventDragged(%.1f, %.1f)", x, y); }
JNIEXPORT void FN(nativeTouchEventUp)(JNIEnv *env, jobject self, jfloat x, jfloat y) { logf_(env, "nativeTouchEventUp(%.1f, %.1f)", x, y); }

JNIEXPORT void FN(nativeSendTextValue)(JNIEnv *env, jobject self, jstring value) {
    char b[256];
    logf_(env, "nativeSendTextValue(%s)", str(env, value, b, sizeof b));
}

JNIEXPORT void FN(nativeSendBox)(JNIEnv *env, jobject self, jint count) { logf_(env, "nativeSendBox(%d)", count); }
JNIEXPORT void FN(nativeKeyDown)(JNIEnv *env, jobject self, jint keyCode) { logf_(env, "nativeKeyDown(%d)", keyCode); }
JNIEXPORT void FN(nativeUpdateHttpConnections)(JNIEnv *env, jobject self, jint count) { logf_(env, "nativeUpdateHttpConnections(%d)", count); }

JNIEXPORT void FN(nativeUpdateUnlock)(JNIEnv *env, jobject self, jint count) {
    if (unlock_running) {
        unlock_running = 0;
        if (unlock_result && unlocked_count < MAX_ITEMS) unlocked[unlocked_count++] = unlock_item;
    }
    logf_(env, "nativeUpdateUnlock(%d)", count);
}

JNIEXPORT void FN(nativeUnlockItem)(JNIEnv *env, jobject self, jint item, jint quantity, jstring transaction, jstring receipt) {
    char b1[256], b2[512];
    const char *t = str(env, transaction, b1, sizeof b1);
    unlock_item = item;
    unlock_running = 1;
    unlock_result = transaction != NULL && t[0] != '\0';
    logf_(env, "nativeUnlockItem(%d, %d, %s, %s)", item, quantity, t, str(env, receipt, b2, sizeof b2));
}
