/* Stand-in for the game engine's (UE4) side of the JNI bridge: the native callbacks that the com.evbenix classes
 * call. It records each call as one line, "name" or "name:arg[:arg]", until com.evbenix.UE4Engine.takeCalls()
 * takes them. Built by the Maven build (pom.xml, execution engine-natives) into target/native/libue4engine.so. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static char calls[16384];
static size_t used;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void record(const char *name, const char *a, const char *b) {
    pthread_mutex_lock(&lock);
    int n = snprintf(calls + used, sizeof calls - used, "%s%s%s%s%s\n", name, a ? ":" : "", a ? a : "", b ? ":" : "", b ? b : "");
    if (n > 0) used = used + n < sizeof calls ? used + n : sizeof calls - 1;
    pthread_mutex_unlock(&lock);
}

/* A Java string argument; null is recorded as "null". */
static void record_string(JNIEnv *env, const char *name, jstring s, const char *b) {
    const char *text = s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
    record(name, text, b);
    if (s) (*env)->ReleaseStringUTFChars(env, s, text);
}

JNIEXPORT jstring JNICALL Java_com_evbenix_UE4Engine_takeCalls(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring all = (*env)->NewStringUTF(env, calls);
    used = 0;
    calls[0] = 0;
    pthread_mutex_unlock(&lock);
    return all;
}

#define IRON(name) JNIEXPORT void JNICALL Java_com_evbenix_cbironsource_UE4IronSource_##name
#define SECURITY(name) JNIEXPORT void JNICALL Java_com_evbenix_ZalvovanSSecurity_ZalvovanSUE4Security_##name

IRON(nativeRewardedVideoAdOpened)(JNIEnv *env, jobject self) { record("AdOpened", NULL, NULL); }
IRON(nativeRewardedVideoAdStarted)(JNIEnv *env, jobject self) { record("AdStarted", NULL, NULL); }
IRON(nativeRewardedVideoAdEnded)(JNIEnv *env, jobject self) { record("AdEnded", NULL, NULL); }
IRON(nativeRewardedVideoAdRewarded)(JNIEnv *env, jobject self, jstring placement) { record_string(env, "AdRewarded", placement, NULL); }
IRON(nativeRewardedVideoAdClosed)(JNIEnv *env, jobject self) { record("AdClosed", NULL, NULL); }
IRON(nativeRewardedVideoAvailabilityChanged)(JNIEnv *env, jobject self, jboolean available) {
    record("AvailabilityChanged", available ? "true" : "false", NULL);
}
IRON(nativeRewardedVideoAdShowFailed)(JNIEnv *env, jobject self, jstring message, jint code) {
    char number[16];
    snprintf(number, sizeof number, "%d", (int) code);
    record_string(env, "AdShowFailed", message, number);
}
IRON(nativeRewardedVideoAdClicked)(JNIEnv *env, jobject self, jstring placement) { record_string(env, "AdClicked", placement, NULL); }

SECURITY(nativeInitResult)(JNIEnv *env, jobject self) { record("InitResult", NULL, NULL); }
SECURITY(nativeStartGameResult)(JNIEnv *env, jobject self) { record("StartGameResult", NULL, NULL); }
SECURITY(nativeGetCertValueResult)(JNIEnv *env, jobject self, jstring value) { record_string(env, "GetCertValueResult", value, NULL); }
SECURITY(nativeDetectAppFalsificationResult)(JNIEnv *env, jobject self) { record("DetectAppFalsificationResult", NULL, NULL); }
