/*
 * Stand-in for the native offline evaluation engine liboralEdu behind cn.gardario.oralEdu. It is
 * a plain engine, not a speech recognizer: init checks the unpacked model, start takes the
 * reference text, recognize measures the 16 kHz 16-bit PCM it is fed (length, loudness, the
 * share of voiced 10 ms frames), and getResult reports a JSON result computed from those and the
 * text. Codes: 0 ok, -1 unknown, -2 wrong state, -3 wrong reference, -4 wrong data,
 * -7 text too long, -8 text empty (as oralEdu.getError maps them).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define OK 0
#define ERR_UNKNOWN (-1)
#define ERR_STATE (-2)
#define ERR_REFERENCE (-3)
#define ERR_DATA (-4)
#define ERR_TEXT_TOO_LONG (-7)
#define ERR_TEXT_EMPTY (-8)

#define MODEL_FILE "oralEdu.model"
#define MODEL_MAGIC "ORALEDU-MODEL"
#define MAX_TEXT 4096
#define FRAME_SAMPLES 160   /* 10 ms at 16 kHz */
#define VOICED_RMS 500.0

enum { UNINITIALIZED, IDLE, RUNNING, STOPPED };

static int state = UNINITIALIZED;
static char text[MAX_TEXT + 1];
static char serviceType[64];
static long samples;
static double sumSquares;
static long frames, voicedFrames;
static double frameSum;
static int frameFill;
static char *result;

static void reset_session(void) {
    samples = 0;
    sumSquares = 0;
    frames = voicedFrames = 0;
    frameSum = 0;
    frameFill = 0;
    free(result);
    result = NULL;
}

static int check_model(const char *dir) {
    char path[4096];
    char head[sizeof(MODEL_MAGIC)] = {0};
    snprintf(path, sizeof(path), "%s/%s", dir, MODEL_FILE);
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return ERR_REFERENCE;
    }
    size_t n = fread(head, 1, sizeof(MODEL_MAGIC) - 1, f);
    fclose(f);
    return n == sizeof(MODEL_MAGIC) - 1 && strcmp(head, MODEL_MAGIC) == 0 ? OK : ERR_DATA;
}

JNIEXPORT jint JNICALL Java_cn_gardario_oralEdu_init(JNIEnv *env, jclass cls, jstring dir, jshort mic) {
    if (dir == NULL) {
        return ERR_REFERENCE;
    }
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    int r = check_model(d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    if (r == OK) {
        reset_session();
        state = IDLE;
    }
    return r;
}

JNIEXPORT jint JNICALL Java_cn_gardario_oralEdu_setOptionInt(JNIEnv *env, jclass cls, jint option, jint value) {
    return state == UNINITIALIZED ? ERR_STATE : OK;
}

JNIEXPORT jint JNICALL Java_cn_gardario_oralEdu_setOptionString(JNIEnv *env, jclass cls, jint option, jstring value) {
    return state == UNINITIALIZED ? ERR_STATE : OK;
}

/* called as start(serviceType, text, workDir) */
JNIEXPORT jint JNICALL Java_cn_gardario_oralEdu_start(JNIEnv *env, jclass cls, jstring type, jstring ref, jstring workDir) {
    if (state != IDLE && state != STOPPED) {
        return ERR_STATE;
    }
    const char *t = ref == NULL ? NULL : (*env)->GetStringUTFChars(env, ref, NULL);
    int r = OK;
    if (t == NULL || t[0] == '\0') {
        r = ERR_TEXT_EMPTY;
    } else if (strlen(t) > MAX_TEXT) {
        r = ERR_TEXT_TOO_LONG;
    } else {
        strcpy(text, t);
    }
    if (t != NULL) {
        (*env)->ReleaseStringUTFChars(env, ref, t);
    }
    if (r != OK) {
        return r;
    }
    serviceType[0] = '\0';
    if (type != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, type, NULL);
        snprintf(serviceType, sizeof(serviceType), "%s", s);
        (*env)->ReleaseStringUTFChars(env, type, s);
    }
    reset_session();
    state = RUNNING;
    return OK;
}

static double rms(const jbyte *buf, int n) {
    double sum = 0;
    for (int i = 0; i + 1 < n; i += 2) {
        short s = (short) ((buf[i] & 0xff) | ((buf[i + 1] & 0xff) << 8));
        sum += (double) s * s;
    }
    return n >= 2 ? sqrt(sum / (n / 2)) : 0;
}

JNIEXPORT jint JNICALL Java_cn_gardario_oralEdu_isactive(JNIEnv *env, jclass cls, jbyteArray buf, jint len) {
    if (buf == NULL || len < 0 || len > (*env)->GetArrayLength(env, buf)) {
        return ERR_DATA;
    }
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    double level = rms(b, len);
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    return level > VOICED_RMS ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_cn_gardario_oralEdu_recognize(JNIEnv *env, jclass cls, jbyteArray buf, jint len) {
    if (state != RUNNING) {
        return ERR_STATE;
    }
    if (buf == NULL || len < 0 || len % 2 != 0 || len > (*env)->GetArrayLength(env, buf)) {
        return ERR_DATA;
    }
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    for (int i = 0; i + 1 < len; i += 2) {
        short s = (short) ((b[i] & 0xff) | ((b[i + 1] & 0xff) << 8));
        double sq = (double) s * s;
        samples++;
        sumSquares += sq;
        frameSum += sq;
        if (++frameFill == FRAME_SAMPLES) {
            frames++;
            if (sqrt(frameSum / FRAME_SAMPLES) > VOICED_RMS) {
                voicedFrames++;
            }
            frameSum = 0;
            frameFill = 0;
        }
    }
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    return OK;
}

static void append_escaped(char *out, size_t cap, const char *s) {
    size_t n = strlen(out);
    for (; *s && n + 7 < cap; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            out[n++] = '\\';
            out[n++] = c;
        } else if (c < 0x20) {
            n += snprintf(out + n, cap - n, "\\u%04x", c);
        } else {
            out[n++] = c;
        }
    }
    out[n] = '\0';
}

static int count_words(const char *s) {
    int words = 0, in = 0;
    for (; *s; s++) {
        int space = *s == ' ' || *s == '\t' || *s == '\n' || *s == '\r';
        if (!space && !in) {
            words++;
        }
        in = !space;
    }
    return words;
}

JNIEXPORT jint JNICALL Java_cn_gardario_oralEdu_stop(JNIEnv *env, jclass cls) {
    if (state != RUNNING) {
        return ERR_STATE;
    }
    double seconds = samples / 16000.0;
    double speech = voicedFrames * 0.01;
    double level = samples > 0 ? sqrt(sumSquares / samples) : 0;
    int volume = level > 1 ? (int) (20 * log10(level / 32768.0) + 100) : 0;
    int words = count_words(text);
    /* about 0.4 s of speech a word counts as fully read */
    double expected = words * 0.4;
    double fluency = expected > 0 ? speech / expected : 0;
    int score = (int) (100 * (fluency > 1 ? 1 : fluency) + 0.5);
    size_t cap = strlen(text) * 6 + 1024;
    result = malloc(cap);
    if (result == NULL) {
        return ERR_UNKNOWN;
    }
    strcpy(result, "{\"engine\":\"offline\",\"serviceType\":\"");
    append_escaped(result, cap, serviceType);
    strcat(result, "\",\"refText\":\"");
    append_escaped(result, cap, text);
    size_t n = strlen(result);
    snprintf(result + n, cap - n,
             "\",\"words\":%d,\"duration\":%.2f,\"speech\":%.2f,\"volume\":%d,\"score\":%d}",
             words, seconds, speech, volume < 0 ? 0 : volume, score);
    state = STOPPED;
    return OK;
}

JNIEXPORT jstring JNICALL Java_cn_gardario_oralEdu_getResult(JNIEnv *env, jclass cls) {
    return result == NULL ? NULL : (*env)->NewStringUTF(env, result);
}

JNIEXPORT jint JNICALL Java_cn_gardario_oralEdu_cancel(JNIEnv *env, jclass cls) {
    if (state == UNINITIALIZED) {
        return ERR_STATE;
    }
    reset_session();
    state = IDLE;
    return OK;
}

JNIEXPORT void JNICALL Java_cn_gardario_oralEdu_release(JNIEnv *env, jclass cls) {
    reset_session();
    state = UNINITIALIZED;
}

/* 0 when the file can be read whole, -4 otherwise */
JNIEXPORT jint JNICALL Java_cn_gardario_oralEdu_crcCheck(JNIEnv *env, jclass cls, jstring path) {
    if (path == NULL) {
        return ERR_DATA;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) {
        return ERR_DATA;
    }
    char chunk[4096];
    while (fread(chunk, 1, sizeof(chunk), f) == sizeof(chunk)) {
    }
    int r = ferror(f) ? ERR_DATA : OK;
    fclose(f);
    return r;
}

typedef struct {
    char globalDir[4096];
    int tags;
} compiler_t;

JNIEXPORT jlong JNICALL Java_cn_gardario_oralEdu_initUserDataCompiler(JNIEnv *env, jclass cls, jstring globalDir) {
    if (globalDir == NULL) {
        return 0;
    }
    compiler_t *c = calloc(1, sizeof(compiler_t));
    if (c == NULL) {
        return 0;
    }
    const char *d = (*env)->GetStringUTFChars(env, globalDir, NULL);
    snprintf(c->globalDir, sizeof(c->globalDir), "%s", d);
    (*env)->ReleaseStringUTFChars(env, globalDir, d);
    return (jlong) (intptr_t) c;
}

/* writes the custom string, one tag a line, to destDir/userdata.txt */
JNIEXPORT jint JNICALL Java_cn_gardario_oralEdu_compileUserData(JNIEnv *env, jclass cls, jlong handle, jstring destDir, jstring custom) {
    compiler_t *c = (compiler_t *) (intptr_t) handle;
    if (c == NULL || destDir == NULL || custom == NULL) {
        return ERR_DATA;
    }
    const char *d = (*env)->GetStringUTFChars(env, destDir, NULL);
    char path[4200];
    snprintf(path, sizeof(path), "%s/userdata.txt", d);
    (*env)->ReleaseStringUTFChars(env, destDir, d);
    FILE *f = fopen(path, "w");
    if (f == NULL) {
        return ERR_UNKNOWN;
    }
    const char *s = (*env)->GetStringUTFChars(env, custom, NULL);
    fputs(s, f);
    c->tags = 0;
    for (const char *p = s; *p; p++) {
        if ((p == s || p[-1] == '\n') && *p != '\n') {
            c->tags++;
        }
    }
    (*env)->ReleaseStringUTFChars(env, custom, s);
    fclose(f);
    return OK;
}

JNIEXPORT void JNICALL Java_cn_gardario_oralEdu_destroyUserDataCompiler(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL Java_cn_gardario_oralEdu_getTagsInfo(JNIEnv *env, jclass cls, jlong handle) {
    compiler_t *c = (compiler_t *) (intptr_t) handle;
    if (c == NULL) {
        return NULL;
    }
    char info[64];
    snprintf(info, sizeof(info), "{\"tags\":%d}", c->tags);
    return (*env)->NewStringUTF(env, info);
}
