/*
 * Stand-in for the game's native surface plug-in ZalneroGeckoSurface (the Unity renderer that
 * draws the browser's SurfaceTextures is not rebuilt here). It implements the four JNI entry
 * points GeckoBridge declares and keeps the last surface event it was told about.
 */
#include <jni.h>

static jclass bridge;
static jlong frames, last_id, last_generation;

JNIEXPORT void JNICALL Java_uk_co_welvevel_zalnero_gecko_GeckoBridge_nativeInitialize(
        JNIEnv *env, jclass self, jclass value) {
    if (bridge == NULL) bridge = (*env)->NewGlobalRef(env, value);
}

static void remember(jlong id, jlong generation) {
    last_id = id;
    last_generation = generation;
}

JNIEXPORT void JNICALL Java_uk_co_welvevel_zalnero_gecko_GeckoBridge_nativeFrame(
        JNIEnv *env, jclass self, jlong id, jlong generation) {
    frames++;
    remember(id, generation);
}

JNIEXPORT void JNICALL Java_uk_co_welvevel_zalnero_gecko_GeckoBridge_nativeDetached(
        JNIEnv *env, jclass self, jlong id, jlong generation) {
    remember(id, generation);
}

JNIEXPORT void JNICALL Java_uk_co_welvevel_zalnero_gecko_GeckoBridge_nativeRecreate(
        JNIEnv *env, jclass self, jlong id, jlong generation) {
    remember(id, generation);
}
