/*
 * Stand-in for the native "purchase" library. It holds no key and makes none: both getKey
 * functions return the same placeholder text, long enough for the 392 characters their callers
 * cut from it.
 */
#include <jni.h>
#include <string.h>

static jbyteArray placeholder(JNIEnv *env) {
    char text[400];
    const char *word = "NO-KEY-PLACEHOLDER-";
    size_t n = strlen(word);
    for (size_t i = 0; i < sizeof(text); i++) {
        text[i] = word[i % n];
    }
    jbyteArray result = (*env)->NewByteArray(env, sizeof(text));
    (*env)->SetByteArrayRegion(env, result, 0, sizeof(text), (const jbyte *) text);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_jp_or_velrevex_trial_accesslogger_MainActivity_getKey(JNIEnv *env, jclass cls, jobject context, jobject verify) {
    return placeholder(env);
}

JNIEXPORT jbyteArray JNICALL
Java_jp_or_velrevex_trial_accesslogger_fragment_PurchaseFragment_getKey(JNIEnv *env, jclass cls, jobject context, jobject verify) {
    return placeholder(env);
}
