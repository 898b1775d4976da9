/*
 * Stand-in for whisper.cpp's JNI bridge (libwhisper_jni.so behind ev.mana.stt.WhisperNative).
 *
 * No speech recognition: "init" checks that the model file is readable and returns a context;
 * "full transcribe" splits the 16 kHz float samples into voiced spans by frame energy and gives
 * each span a text that describes it (duration and loudness, in words). Times are milliseconds,
 * as WhisperStt stores them in SttSegment.startMs/endMs. The detected language is the requested
 * one, or "de" for "auto".
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define SAMPLE_RATE 16000
#define FRAME 320             /* 20 ms */
#define MAX_GAP_FRAMES 15     /* pauses up to 300 ms stay inside a span */
#define MIN_SPAN_FRAMES 5     /* spans under 100 ms are clicks, not speech */
#define MAX_SEG_MS 30000      /* whisper's window: longer spans are cut */

typedef struct {
    char *text;
    jlong t0, t1;
} segment;

typedef struct {
    segment *segs;
    int n, cap;
    char lang[16];
} context;

static void clear_segments(context *ctx) {
    for (int i = 0; i < ctx->n; i++) free(ctx->segs[i].text);
    ctx->n = 0;
}

static int add_segment(context *ctx, const float *pcm, long from, long to, int german) {
    if (ctx->n == ctx->cap) {
        int cap = ctx->cap ? ctx->cap * 2 : 16;
        segment *s = realloc(ctx->segs, (size_t)cap * sizeof(segment));
        if (!s) return -1;
        ctx->segs = s;
        ctx->cap = cap;
    }
    double sum = 0;
    for (long i = from; i < to; i++) sum += (double)pcm[i] * pcm[i];
    double rms = sqrt(sum / (double)(to - from));
    double db = 20.0 * log10(rms > 1e-9 ? rms : 1e-9);
    const char *level = db < -30 ? (german ? "leise" : "quiet")
                      : db < -18 ? (german ? "mittellaut" : "at normal volume")
                      : (german ? "laut" : "loud");
    jlong t0 = (jlong)from * 1000 / SAMPLE_RATE, t1 = (jlong)to * 1000 / SAMPLE_RATE;
    long tenths = (long)((t1 - t0 + 50) / 100);
    char buf[160];
    if (german)
        snprintf(buf, sizeof buf, " Sprachabschnitt von %ld,%ld Sekunden, %s (%.0f dBFS).",
                 tenths / 10, tenths % 10, level, db);
    else
        snprintf(buf, sizeof buf, " Speech of %ld.%ld seconds, %s (%.0f dBFS).",
                 tenths / 10, tenths % 10, level, db);
    char *text = malloc(strlen(buf) + 1);
    if (!text) return -1;
    strcpy(text, buf);
    ctx->segs[ctx->n].text = text;
    ctx->segs[ctx->n].t0 = t0;
    ctx->segs[ctx->n].t1 = t1;
    ctx->n++;
    return 0;
}

static int cmp_float(const void *a, const void *b) {
    float x = *(const float *)a, y = *(const float *)b;
    return (x > y) - (x < y);
}

static context *ctx_of(jlong ptr) { return (context *)(intptr_t)ptr; }

JNIEXPORT jlong JNICALL
Java_ev_mana_stt_WhisperNative_nativeInitContext(JNIEnv *env, jobject self, jstring modelPath) {
    (void)self;
    if (!modelPath) return 0;
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    if (!path) return 0;
    struct stat st;
    FILE *f = NULL;
    if (stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0) f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (!f) return 0;
    fclose(f);
    context *ctx = calloc(1, sizeof(context));
    return (jlong)(intptr_t)ctx;
}

JNIEXPORT void JNICALL
Java_ev_mana_stt_WhisperNative_nativeFreeContext(JNIEnv *env, jobject self, jlong ptr) {
    (void)env; (void)self;
    context *ctx = ctx_of(ptr);
    if (!ctx) return;
    clear_segments(ctx);
    free(ctx->segs);
    free(ctx);
}

JNIEXPORT jint JNICALL
Java_ev_mana_stt_WhisperNative_nativeFullTranscribe(JNIEnv *env, jobject self, jlong ptr, jfloatArray audio,
                                                    jstring language, jint nThreads, jboolean translate) {
    (void)self; (void)nThreads;
    context *ctx = ctx_of(ptr);
    if (!ctx) return -1;
    if (!audio) return -2;
    clear_segments(ctx);

    const char *lang = language ? (*env)->GetStringUTFChars(env, language, NULL) : NULL;
    const char *chosen = (!lang || !*lang || strcmp(lang, "auto") == 0) ? "de" : lang;
    snprintf(ctx->lang, sizeof ctx->lang, "%s", chosen);
    if (lang) (*env)->ReleaseStringUTFChars(env, language, lang);
    int german = !translate && strcmp(ctx->lang, "de") == 0;

    jsize len = (*env)->GetArrayLength(env, audio);
    long frames = len / FRAME;
    if (frames == 0) return 0;
    float *pcm = (*env)->GetFloatArrayElements(env, audio, NULL);
    float *rms = malloc((size_t)frames * sizeof(float));
    float *sorted = malloc((size_t)frames * sizeof(float));
    if (!pcm || !rms || !sorted) {
        free(rms); free(sorted);
        if (pcm) (*env)->ReleaseFloatArrayElements(env, audio, pcm, JNI_ABORT);
        return -3;
    }

    float peak = 0;
    for (long f = 0; f < frames; f++) {
        double sum = 0;
        for (int i = 0; i < FRAME; i++) {
            float s = pcm[f * FRAME + i];
            sum += (double)s * s;
        }
        rms[f] = sorted[f] = (float)sqrt(sum / FRAME);
        if (rms[f] > peak) peak = rms[f];
    }
    /* Threshold above the noise floor (10th percentile), but never above half the loudest frame. */
    qsort(sorted, (size_t)frames, sizeof(float), cmp_float);
    float floor_level = sorted[frames / 10];
    float thr = fminf(3.0f * floor_level, 0.5f * peak);
    if (thr < 0.01f) thr = 0.01f;
    free(sorted);

    int rc = 0;
    long f = 0;
    while (f < frames && rc == 0) {
        if (rms[f] <= thr) { f++; continue; }
        long start = f, last = f, gap = 0;
        for (f++; f < frames; f++) {
            if (rms[f] > thr) { last = f; gap = 0; }
            else if (++gap > MAX_GAP_FRAMES) break;
        }
        if (last - start + 1 < MIN_SPAN_FRAMES) continue;
        long from = start * FRAME, to = (last + 1) * FRAME;
        long max_len = (long)MAX_SEG_MS * SAMPLE_RATE / 1000;
        for (long a = from; a < to && rc == 0; a += max_len)
            rc = add_segment(ctx, pcm, a, a + max_len < to ? a + max_len : to, german);
    }
    free(rms);
    (*env)->ReleaseFloatArrayElements(env, audio, pcm, JNI_ABORT);
    if (rc != 0) clear_segments(ctx);
    return rc == 0 ? 0 : -3;
}

JNIEXPORT jint JNICALL
Java_ev_mana_stt_WhisperNative_nativeSegmentCount(JNIEnv *env, jobject self, jlong ptr) {
    (void)env; (void)self;
    context *ctx = ctx_of(ptr);
    return ctx ? ctx->n : 0;
}

static segment *segment_at(JNIEnv *env, jlong ptr, jint index) {
    context *ctx = ctx_of(ptr);
    if (!ctx || index < 0 || index >= ctx->n) {
        jclass ex = (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException");
        if (ex) (*env)->ThrowNew(env, ex, "segment index out of range");
        return NULL;
    }
    return &ctx->segs[index];
}

JNIEXPORT jstring JNICALL
Java_ev_mana_stt_WhisperNative_nativeSegmentText(JNIEnv *env, jobject self, jlong ptr, jint index) {
    (void)self;
    segment *s = segment_at(env, ptr, index);
    return s ? (*env)->NewStringUTF(env, s->text) : NULL;
}

JNIEXPORT jlong JNICALL
Java_ev_mana_stt_WhisperNative_nativeSegmentT0(JNIEnv *env, jobject self, jlong ptr, jint index) {
    (void)self;
    segment *s = segment_at(env, ptr, index);
    return s ? s->t0 : 0;
}

JNIEXPORT jlong JNICALL
Java_ev_mana_stt_WhisperNative_nativeSegmentT1(JNIEnv *env, jobject self, jlong ptr, jint index) {
    (void)self;
    segment *s = segment_at(env, ptr, index);
    return s ? s->t1 : 0;
}

JNIEXPORT jstring JNICALL
Java_ev_mana_stt_WhisperNative_nativeDetectedLanguage(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    context *ctx = ctx_of(ptr);
    return ctx && ctx->lang[0] ? (*env)->NewStringUTF(env, ctx->lang) : NULL;
}
