/*
 * Stand-in for the native voice activity detector libvad behind cn.gardario.vad.VAD: a small
 * energy-based VAD. A frame of 16-bit little-endian PCM counts as speech when its RMS level is
 * above a fixed threshold.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define SPEECH_RMS 500.0

typedef struct {
    int sampleRate;
    int frameMs;
} vad_t;

JNIEXPORT jlong JNICALL Java_cn_gardario_vad_VAD_init(JNIEnv *env, jobject self, jint sampleRate, jint frameMs) {
    if (sampleRate <= 0 || frameMs <= 0) {
        return 0;
    }
    vad_t *vad = malloc(sizeof(vad_t));
    if (vad == NULL) {
        return 0;
    }
    vad->sampleRate = sampleRate;
    vad->frameMs = frameMs;
    return (jlong) (intptr_t) vad;
}

/* 1 for a frame of speech, 0 for silence, -1 for a bad handle or frame */
JNIEXPORT jint JNICALL Java_cn_gardario_vad_VAD_process(JNIEnv *env, jobject self, jlong handle, jbyteArray wave) {
    if (handle == 0 || wave == NULL) {
        return -1;
    }
    jsize len = (*env)->GetArrayLength(env, wave);
    int samples = len / 2;
    if (samples == 0) {
        return 0;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, wave, NULL);
    double sum = 0;
    for (int i = 0; i < samples; i++) {
        short s = (short) ((bytes[2 * i] & 0xff) | ((bytes[2 * i + 1] & 0xff) << 8));
        sum += (double) s * s;
    }
    (*env)->ReleaseByteArrayElements(env, wave, bytes, JNI_ABORT);
    return sqrt(sum / samples) > SPEECH_RMS ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_cn_gardario_vad_VAD_release(JNIEnv *env, jobject self, jlong handle) {
    if (handle == 0) {
        return -1;
    }
    free((void *) (intptr_t) handle);
    return 0;
}
