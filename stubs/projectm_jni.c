/* Stand-in for libprojectm_jni, the native projectM visualizer behind viz/NativeBridge.kt.
 * It draws nothing: it checks presets and counts what it is fed, so the Kotlin side runs. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { jint w, h; long presets, pcm_frames, rendered; } Pm;

static volatile int preset_failed;

#define FN(name) JNICALL Java_org_bradelio_tarv_viz_NativeBridge_##name
#define PM(h) ((Pm *)(intptr_t)(h))

/* A preset is a readable file with a "[preset" section header. */
static int is_preset(const char *path) {
    FILE *f = fopen(path, "r");
    char line[1024];
    int ok = 0;
    if (!f) return 0;
    while (!ok && fgets(line, sizeof line, f)) ok = strncmp(line, "[preset", 7) == 0;
    fclose(f);
    return ok;
}

JNIEXPORT jlong FN(create)(JNIEnv *env, jobject thiz) {
    return (jlong)(intptr_t)calloc(1, sizeof(Pm));
}

JNIEXPORT void FN(destroy)(JNIEnv *env, jobject thiz, jlong h) {
    free(PM(h));
}

JNIEXPORT void FN(setWindowSize)(JNIEnv *env, jobject thiz, jlong h, jint w, jint ht) {
    Pm *p = PM(h);
    if (p) { p->w = w; p->h = ht; }
}

JNIEXPORT void FN(loadPreset)(JNIEnv *env, jobject thiz, jlong h, jstring path, jboolean smooth) {
    Pm *p = PM(h);
    const char *s = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    if (p && s && is_preset(s)) p->presets++;
    else preset_failed = 1;
    if (s) (*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT void FN(addPcmInt16)(JNIEnv *env, jobject thiz, jlong h, jshortArray pcm, jint frames,
                               jint channels) {
    Pm *p = PM(h);
    if (p && pcm && frames > 0) p->pcm_frames += frames;
}

JNIEXPORT void FN(renderFrame)(JNIEnv *env, jobject thiz, jlong h) {
    Pm *p = PM(h);
    if (p) p->rendered++;
}

JNIEXPORT jboolean FN(consumePresetFailed)(JNIEnv *env, jobject thiz) {
    return __sync_lock_test_and_set(&preset_failed, 0) ? JNI_TRUE : JNI_FALSE;
}
