/*
 * Stand-in for the game core, the native library "naruto" (the emulator and renderer, which is
 * not here and is not rebuilt): the four functions that com.solsarex.port.NarutoActivity declares,
 * with plain behaviour so that the game screen's panels run. It emulates, draws and measures
 * nothing.
 */
#include <jni.h>

/* The shaders it reports as prepared, one more on each call. */
#define SHADER_COUNT 20

static jint pad[7];
static jboolean showStats = JNI_TRUE;
static jint shadersPrepared;

/* Keeps the last pad state it is given. */
JNIEXPORT void JNICALL Java_com_solsarex_port_NarutoActivity_nativeSetTouch(JNIEnv *env, jclass type,
        jint buttons, jint leftX, jint leftY, jint rightX, jint rightY, jint leftTrigger, jint rightTrigger) {
    jint state[7] = {buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger};
    for (int i = 0; i < 7; i++) pad[i] = state[i];
}

JNIEXPORT void JNICALL Java_com_solsarex_port_NarutoActivity_nativeSetShowStats(JNIEnv *env, jclass type, jboolean show) {
    showStats = show;
}

/* {done, total} while shaders are being prepared, then {0, 0}. */
JNIEXPORT jintArray JNICALL Java_com_solsarex_port_NarutoActivity_nativeShaderPrepare(JNIEnv *env, jclass type) {
    jint progress[2] = {0, 0};
    if (shadersPrepared < SHADER_COUNT) {
        progress[0] = ++shadersPrepared;
        progress[1] = SHADER_COUNT;
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, progress);
    return result;
}

/* FPS, CPU %, CPU MHz, GPU % and GPU MHz, all unknown (-1); null while the stats are off. */
JNIEXPORT jfloatArray JNICALL Java_com_solsarex_port_NarutoActivity_nativeStatsValues(JNIEnv *env, jclass type) {
    if (!showStats) return NULL;
    jfloat values[5] = {-1, -1, -1, -1, -1};
    jfloatArray result = (*env)->NewFloatArray(env, 5);
    (*env)->SetFloatArrayRegion(env, result, 0, 5, values);
    return result;
}
