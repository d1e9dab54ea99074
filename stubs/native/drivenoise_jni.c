/*
 * Stand-in for the native engine-sound library drivenoise_jni (not part of this tree; the real one
 * is not rebuilt here). It is a plain engine for tests and local runs, with exactly the JNI
 * functions that app.branorel.central.audio.NativeAudioEngine declares:
 *  - a simple rpm / virtual gear / load model driven by speed, pedals, power and the engine
 *    configs (EngineParams JSON: idle/redline/upshift/downshift rpm, responsiveness, rev gain,
 *    low-speed rev, kickdown throttle, gear_ratios in rpm per km/h, or gears {count, top_speed_kmh});
 *  - the engine configs handed back as the JSON text last set ("" before any; gear_ratios added when
 *    only gears were given), voice layers as JSON
 *    (one layer per sample file of the loaded package or folder, with its gain/mute mix);
 *  - sample bytes copied (the caller zeroes its array after the call);
 *  - a plain tone whose pitch follows rpm, at the master volume, shaped by the global and layer EQ.
 * Built by the Maven build with the machine's gcc against the JDK's JNI headers (pom.xml).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_GEARS 12
#define MAX_LAYERS 16
#define EQ_BANDS 13
#define EQ_CHANNELS 4
#define CURVE_POINTS 128
#define SCOPE 1024

typedef struct {
    float idle, redline, up, down, responsiveness, rev_gain, rev_low_kmh, kickdown, load_ref_kw;
    float ratios[MAX_GEARS];
    int gears;
} Config;

typedef struct { char label[64]; float gain_db; int mute; } Layer;

typedef struct {
    pthread_mutex_t lock;
    int sample_rate;
    char *base_json, *sport_json;
    Config base, sport;
    int sport_mode;
    float speed, throttle, brake, power_kw;
    float rpm, load, signed_load;
    int gear;
    float master;
    float global_eq[EQ_BANDS * 3];
    float layer_eq[EQ_CHANNELS * EQ_BANDS * 3];
    int analyzer_channel;
    Layer layers[MAX_LAYERS];
    int layer_count;
    int loaded;
    unsigned char *samples;
    size_t samples_len;
    double phase;
    float scope[SCOPE];
} Engine;

static void config_defaults(Config *c) {
    static const float r[] = {90, 55, 38, 28, 22, 18};
    c->idle = 750; c->redline = 7500; c->up = 6500; c->down = 2800;
    c->responsiveness = 6; c->rev_gain = 2500; c->rev_low_kmh = 25; c->kickdown = 0.85f;
    c->load_ref_kw = 250;
    c->gears = 6;
    memcpy(c->ratios, r, sizeof r);
}

/* Reads the number after "key": in js into out; 0 when the key is absent or not a number. */
static int json_num(const char *js, const char *key, double *out) {
    char pat[80];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = strstr(js, pat);
    if (!p) return 0;
    p += strlen(pat);
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    if (*p != ':') return 0;
    char *end;
    double v = strtod(p + 1, &end);
    if (end == p + 1) return 0;
    *out = v;
    return 1;
}

static void json_float(const char *js, const char *key, float *field) {
    double v;
    if (json_num(js, key, &v)) *field = (float) v;
}

static void config_parse(Config *c, const char *js) {
    config_defaults(c);
    json_float(js, "idle_rpm", &c->idle);
    json_float(js, "redline_rpm", &c->redline);
    json_float(js, "upshift_rpm", &c->up);
    json_float(js, "downshift_rpm", &c->down);
    json_float(js, "responsiveness", &c->responsiveness);
    json_float(js, "rev_gain", &c->rev_gain);
    json_float(js, "rev_low_speed_kmh", &c->rev_low_kmh);
    json_float(js, "kickdown_throttle", &c->kickdown);
    json_float(js, "load_power_ref_kw", &c->load_ref_kw);
    const char *g = strstr(js, "\"gear_ratios\"");
    if (g && (g = strchr(g, '['))) {
        int n = 0;
        const char *p = g + 1;
        while (n < MAX_GEARS) {
            char *end;
            double v = strtod(p, &end);
            if (end == p) break;
            c->ratios[n++] = (float) v;
            p = end;
            while (*p == ' ' || *p == ',') p++;
        }
        if (n > 0) c->gears = n;
        return;
    }
    /* The editor may send a gear count and top speed instead of ratios: the last gear reaches the
     * redline at top speed and the first gear is five times shorter, spaced geometrically. */
    const char *gs = strstr(js, "\"gears\"");
    double count, top;
    if (gs && json_num(gs, "count", &count) && json_num(gs, "top_speed_kmh", &top) && count >= 1 && top > 1) {
        int n = (int) count > MAX_GEARS ? MAX_GEARS : (int) count;
        float last = c->redline / (float) top;
        for (int i = 0; i < n; i++)
            c->ratios[i] = n == 1 ? last : last * powf(5.0f, (float) (n - 1 - i) / (float) (n - 1));
        c->gears = n;
    }
}

static const Config *active(Engine *e) { return e->sport_mode && e->sport_json ? &e->sport : &e->base; }

static float clampf(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

static void eq_defaults(float *bands, int channels) {
    static const float freq[EQ_BANDS] = {31, 50, 80, 125, 200, 315, 500, 800, 1250, 2000, 3150, 5000, 8000};
    for (int c = 0; c < channels; c++)
        for (int b = 0; b < EQ_BANDS; b++) {
            float *p = bands + (c * EQ_BANDS + b) * 3;
            p[0] = freq[b]; p[1] = 0; p[2] = 1;
        }
}

/* Gain in dB of a 13-band set of (frequency Hz, gain dB, Q) bells at frequency f. */
static float eq_db(const float *bands, float f) {
    float db = 0;
    for (int b = 0; b < EQ_BANDS; b++) {
        const float *p = bands + b * 3;
        if (p[0] <= 0) continue;
        float x = log2f(f / p[0]) * (p[2] > 0 ? p[2] : 1) * 2;
        db += p[1] / (1 + x * x);
    }
    return db;
}

static float curve_freq(int i) { return 20.0f * powf(1000.0f, (float) i / (CURVE_POINTS - 1)); }

static jstring new_string(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static void add_layer(Engine *e, const char *name, size_t len) {
    const char *slash = memrchr(name, '/', len);
    if (slash) { len -= (size_t) (slash + 1 - name); name = slash + 1; }
    const char *dot = memrchr(name, '.', len);
    if (dot) len = (size_t) (dot - name);
    if (len == 0 || e->layer_count >= MAX_LAYERS) return;
    Layer *l = &e->layers[e->layer_count++];
    if (len >= sizeof l->label) len = sizeof l->label - 1;
    memcpy(l->label, name, len);
    l->label[len] = 0;
    l->gain_db = 0;
    l->mute = 0;
}

static uint64_t le(const unsigned char *p, int n) {
    uint64_t v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | p[i];
    return v;
}

/* Reads the entry names of an EVSAMP01 container; every entry but manifest.json is a layer. */
static int load_container(Engine *e, const unsigned char *b, size_t n) {
    if (n < 16 || memcmp(b, "EVSAMP01", 8) != 0 || le(b + 8, 4) != 1) return 0;
    uint32_t count = (uint32_t) le(b + 12, 4);
    size_t off = 16;
    e->layer_count = 0;
    for (uint32_t i = 0; i < count; i++) {
        if (off + 29 > n) return 0;
        uint32_t name_len = (uint32_t) le(b + off, 4);
        uint64_t stored = le(b + off + 12, 8);
        off += 29;
        if (name_len == 0 || name_len > 4096 || off + name_len > n || stored > n - off - name_len) return 0;
        if (!(name_len == 13 && memcmp(b + off, "manifest.json", 13) == 0))
            add_layer(e, (const char *) b + off, name_len);
        off += name_len + stored;
    }
    return 1;
}

static void keep_samples(Engine *e, const unsigned char *b, size_t n) {
    free(e->samples);
    e->samples = malloc(n ? n : 1);
    memcpy(e->samples, b, n);
    e->samples_len = n;
}

/* A folder lists its sample files as layers; a file path is read as a container. */
static void load_path(Engine *e, const char *path) {
    e->layer_count = 0;
    e->loaded = 1;
    DIR *d = opendir(path);
    if (d) {
        struct dirent *de;
        while ((de = readdir(d))) {
            if (de->d_name[0] == '.' || strcmp(de->d_name, "manifest.json") == 0) continue;
            add_layer(e, de->d_name, strlen(de->d_name));
        }
        closedir(d);
        return;
    }
    FILE *f = fopen(path, "rb");
    if (!f) return;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *buf = n > 0 ? malloc((size_t) n) : NULL;
    if (buf && fread(buf, 1, (size_t) n, f) == (size_t) n) {
        keep_samples(e, buf, (size_t) n);
        if (!load_container(e, buf, (size_t) n)) add_layer(e, path, strlen(path));
    }
    free(buf);
    fclose(f);
}

#define ENGINE(ptr) ((Engine *) (intptr_t) (ptr))
#define FN(name) Java_app_branorel_central_audio_NativeAudioEngine_##name

JNIEXPORT jlong JNICALL FN(nativeNew)(JNIEnv *env, jobject thiz, jint sampleRate) {
    Engine *e = calloc(1, sizeof *e);
    if (!e) return 0;
    pthread_mutex_init(&e->lock, NULL);
    e->sample_rate = sampleRate > 0 ? sampleRate : 48000;
    config_defaults(&e->base);
    config_defaults(&e->sport);
    e->rpm = e->base.idle;
    e->gear = 1;
    e->master = 1;
    eq_defaults(e->global_eq, 1);
    eq_defaults(e->layer_eq, EQ_CHANNELS);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL FN(nativeFree)(JNIEnv *env, jobject thiz, jlong ptr) {
    Engine *e = ENGINE(ptr);
    pthread_mutex_destroy(&e->lock);
    free(e->base_json); free(e->sport_json); free(e->samples);
    free(e);
}

JNIEXPORT void JNICALL FN(nativeUpdate)(JNIEnv *env, jobject thiz, jlong ptr, jfloat speed, jfloat throttle,
                                        jfloat brake, jfloat powerKw, jfloat incline) {
    Engine *e = ENGINE(ptr);
    pthread_mutex_lock(&e->lock);
    e->speed = speed > 0 ? speed : 0;
    e->throttle = clampf(throttle, 0, 1);
    e->brake = clampf(brake, 0, 1);
    e->power_kw = powerKw;
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeSetDriveMode)(JNIEnv *env, jobject thiz, jlong ptr, jboolean sport) {
    Engine *e = ENGINE(ptr);
    pthread_mutex_lock(&e->lock);
    e->sport_mode = sport == JNI_TRUE;
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeTick)(JNIEnv *env, jobject thiz, jlong ptr, jfloat dt) {
    Engine *e = ENGINE(ptr);
    pthread_mutex_lock(&e->lock);
    const Config *c = active(e);
    if (e->gear > c->gears) e->gear = c->gears;
    if (e->speed < 1) e->gear = 1;
    /* One shift per tick: up past the upshift rpm, down under the downshift rpm or on kickdown
     * when the lower gear stays under the upshift rpm. */
    float wheel = e->speed * c->ratios[e->gear - 1];
    if (wheel > c->up && e->gear < c->gears) e->gear++;
    else if (e->gear > 1) {
        float lower = e->speed * c->ratios[e->gear - 2];
        if ((wheel < c->down || e->throttle >= c->kickdown) && lower < c->up) e->gear--;
    }
    float target = e->speed * c->ratios[e->gear - 1];
    if (target < c->idle) target = c->idle;
    if (c->rev_low_kmh > 0 && e->speed < c->rev_low_kmh) {
        float free_rev = c->idle + e->throttle * c->rev_gain * (1 - e->speed / c->rev_low_kmh);
        if (free_rev > target) target = free_rev;
    }
    target = clampf(target, 0, c->redline);
    float k = clampf(c->responsiveness * dt, 0, 1);
    e->rpm += (target - e->rpm) * k;
    e->load = e->throttle;
    float sl = isfinite(e->power_kw) && c->load_ref_kw > 0 ? e->power_kw / c->load_ref_kw : e->throttle - e->brake;
    e->signed_load = clampf(sl, -1, 1);
    pthread_mutex_unlock(&e->lock);
}

#define GETTER(name, type, expr) \
    JNIEXPORT type JNICALL FN(name)(JNIEnv *env, jobject thiz, jlong ptr) { \
        Engine *e = ENGINE(ptr); \
        pthread_mutex_lock(&e->lock); \
        type v = (expr); \
        pthread_mutex_unlock(&e->lock); \
        return v; \
    }

GETTER(nativeRpm, jfloat, e->rpm)
GETTER(nativeGear, jint, e->gear)
GETTER(nativeLoad, jfloat, e->load)
GETTER(nativeSignedLoad, jfloat, e->signed_load)
GETTER(nativeEffectiveUpshiftRpm, jfloat, active(e)->up)
GETTER(nativeEffectiveDownshiftRpm, jfloat, active(e)->down)

/* Per-layer gains are kept by the Kotlin side; the stand-in plays one tone, so only master counts. */
JNIEXPORT void JNICALL FN(nativeSetLayerGains)(JNIEnv *env, jobject thiz, jlong ptr, jfloat eOn, jfloat eOver,
                                               jfloat xOn, jfloat xOver, jfloat master, jfloat lpfHz) {
    Engine *e = ENGINE(ptr);
    pthread_mutex_lock(&e->lock);
    e->master = master;
    pthread_mutex_unlock(&e->lock);
}

static void copy_floats(JNIEnv *env, Engine *e, jfloatArray arr, float *dst, jsize max) {
    jsize n = (*env)->GetArrayLength(env, arr);
    pthread_mutex_lock(&e->lock);
    (*env)->GetFloatArrayRegion(env, arr, 0, n < max ? n : max, dst);
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeSetLayerEq)(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray values) {
    copy_floats(env, ENGINE(ptr), values, ENGINE(ptr)->layer_eq, EQ_CHANNELS * EQ_BANDS * 3);
}

JNIEXPORT void JNICALL FN(nativeSetMasterVolume)(JNIEnv *env, jobject thiz, jlong ptr, jfloat gain) {
    Engine *e = ENGINE(ptr);
    pthread_mutex_lock(&e->lock);
    e->master = gain;
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeSetGlobalEq)(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray values) {
    copy_floats(env, ENGINE(ptr), values, ENGINE(ptr)->global_eq, EQ_BANDS * 3);
}

JNIEXPORT jstring JNICALL FN(nativeVoiceLayers)(JNIEnv *env, jobject thiz, jlong ptr) {
    Engine *e = ENGINE(ptr);
    char out[MAX_LAYERS * 200 + 4];
    size_t o = 0;
    pthread_mutex_lock(&e->lock);
    out[o++] = '[';
    for (int i = 0; i < e->layer_count; i++) {
        o += (size_t) snprintf(out + o, sizeof out - o, "%s{\"label\":\"", i ? "," : "");
        for (const char *s = e->layers[i].label; *s; s++) {
            unsigned char ch = (unsigned char) *s;
            if (ch == '"' || ch == '\\') { out[o++] = '\\'; out[o++] = (char) ch; }
            else if (ch < 0x20) o += (size_t) snprintf(out + o, sizeof out - o, "\\u%04x", ch);
            else out[o++] = (char) ch;
        }
        o += (size_t) snprintf(out + o, sizeof out - o, "\",\"gain_db\":%.2f,\"mute\":%s}",
                               e->layers[i].gain_db, e->layers[i].mute ? "true" : "false");
    }
    out[o++] = ']';
    out[o] = 0;
    pthread_mutex_unlock(&e->lock);
    return new_string(env, out);
}

JNIEXPORT void JNICALL FN(nativeSetVoiceLayerMix)(JNIEnv *env, jobject thiz, jlong ptr, jint index, jfloat gainDb,
                                                  jboolean mute) {
    Engine *e = ENGINE(ptr);
    pthread_mutex_lock(&e->lock);
    if (index >= 0 && index < e->layer_count) {
        e->layers[index].gain_db = gainDb;
        e->layers[index].mute = mute == JNI_TRUE;
    }
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeSetAnalyzerChannel)(JNIEnv *env, jobject thiz, jlong ptr, jint channel) {
    Engine *e = ENGINE(ptr);
    pthread_mutex_lock(&e->lock);
    e->analyzer_channel = channel < 0 ? 0 : channel >= EQ_CHANNELS ? EQ_CHANNELS - 1 : channel;
    pthread_mutex_unlock(&e->lock);
}

/* spectrum: level in dB of the last rendered block (left channel) at 128 log-spaced points from
 * 20 Hz to 20 kHz; eq: global plus the analysed channel's layer EQ, in dB, at the same points. */
JNIEXPORT void JNICALL FN(nativeAnalysis)(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray spectrum, jfloatArray eq) {
    Engine *e = ENGINE(ptr);
    float spec[CURVE_POINTS], curve[CURVE_POINTS];
    pthread_mutex_lock(&e->lock);
    for (int i = 0; i < CURVE_POINTS; i++) {
        float f = curve_freq(i);
        double w = 2 * M_PI * f / e->sample_rate, re = 0, im = 0;
        for (int n = 0; n < SCOPE; n++) { re += e->scope[n] * cos(w * n); im -= e->scope[n] * sin(w * n); }
        spec[i] = 20 * log10f((float) (sqrt(re * re + im * im) * 2 / SCOPE) + 1e-9f);
        curve[i] = eq_db(e->global_eq, f) + eq_db(e->layer_eq + e->analyzer_channel * EQ_BANDS * 3, f);
    }
    pthread_mutex_unlock(&e->lock);
    (*env)->SetFloatArrayRegion(env, spectrum, 0, CURVE_POINTS, spec);
    (*env)->SetFloatArrayRegion(env, eq, 0, CURVE_POINTS, curve);
}

static void set_path(JNIEnv *env, jlong ptr, jstring dir) {
    Engine *e = ENGINE(ptr);
    char *path = dup_jstring(env, dir);
    pthread_mutex_lock(&e->lock);
    if (path) load_path(e, path);
    pthread_mutex_unlock(&e->lock);
    free(path);
}

JNIEXPORT void JNICALL FN(nativeSetSamples)(JNIEnv *env, jobject thiz, jlong ptr, jstring dir) { set_path(env, ptr, dir); }
JNIEXPORT void JNICALL FN(nativeSetSamplesSimple)(JNIEnv *env, jobject thiz, jlong ptr, jstring dir) { set_path(env, ptr, dir); }
JNIEXPORT void JNICALL FN(nativeSetSamplesCrank)(JNIEnv *env, jobject thiz, jlong ptr, jstring dir) { set_path(env, ptr, dir); }
JNIEXPORT void JNICALL FN(nativeSetEngProfile)(JNIEnv *env, jobject thiz, jlong ptr, jstring path) { set_path(env, ptr, path); }

/* The stand-in plays the same tone for every model preset, so choosing one reloads the source. */
JNIEXPORT void JNICALL FN(nativeSetSamplesPreset)(JNIEnv *env, jobject thiz, jlong ptr, jstring dir, jstring preset) {
    set_path(env, ptr, dir);
}

JNIEXPORT jboolean JNICALL FN(nativeSetSamplesBytes)(JNIEnv *env, jobject thiz, jlong ptr, jbyteArray bytes) {
    Engine *e = ENGINE(ptr);
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
    pthread_mutex_lock(&e->lock);
    int ok = load_container(e, (const unsigned char *) b, (size_t) n);
    if (ok) { keep_samples(e, (const unsigned char *) b, (size_t) n); e->loaded = 1; }
    pthread_mutex_unlock(&e->lock);
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeSetSamplesBytesPreset)(JNIEnv *env, jobject thiz, jlong ptr, jbyteArray bytes,
                                                           jstring preset) {
    return FN(nativeSetSamplesBytes)(env, thiz, ptr, bytes);
}

/* Parses a config and keeps its text; a config given as gears {count, top_speed_kmh} is handed
 * back with the gear_ratios derived from it, so EngineParams.parse reads the same gears. */
static char *keep_config(Config *c, char *js) {
    config_parse(c, js);
    char *close = strrchr(js, '}');
    if (strstr(js, "\"gear_ratios\"") || !strstr(js, "\"gears\"") || !close) return js;
    size_t head = (size_t) (close - js), cap = head + 32 + (size_t) c->gears * 24;
    char *out = malloc(cap);
    memcpy(out, js, head);
    size_t o = head + (size_t) snprintf(out + head, cap - head, ",\"gear_ratios\":[");
    for (int i = 0; i < c->gears; i++) o += (size_t) snprintf(out + o, cap - o, "%s%.4f", i ? "," : "", c->ratios[i]);
    snprintf(out + o, cap - o, "]}");
    free(js);
    return out;
}

static void set_json(JNIEnv *env, Engine *e, jstring base, jstring sport) {
    char *b = dup_jstring(env, base), *s = dup_jstring(env, sport);
    pthread_mutex_lock(&e->lock);
    if (b) { free(e->base_json); e->base_json = keep_config(&e->base, b); }
    if (s) { free(e->sport_json); e->sport_json = keep_config(&e->sport, s); }
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL FN(nativeSetEngineJson)(JNIEnv *env, jobject thiz, jlong ptr, jstring json) {
    set_json(env, ENGINE(ptr), json, NULL);
}

JNIEXPORT void JNICALL FN(nativeSetEngineConfigs)(JNIEnv *env, jobject thiz, jlong ptr, jstring base, jstring sport) {
    set_json(env, ENGINE(ptr), base, sport);
}

JNIEXPORT jstring JNICALL FN(nativeGetEngineJson)(JNIEnv *env, jobject thiz, jlong ptr) {
    Engine *e = ENGINE(ptr);
    pthread_mutex_lock(&e->lock);
    jstring s = new_string(env, e->base_json);
    pthread_mutex_unlock(&e->lock);
    return s;
}

JNIEXPORT jstring JNICALL FN(nativeGetEngineSportJson)(JNIEnv *env, jobject thiz, jlong ptr) {
    Engine *e = ENGINE(ptr);
    pthread_mutex_lock(&e->lock);
    jstring s = new_string(env, e->sport_json);
    pthread_mutex_unlock(&e->lock);
    return s;
}

JNIEXPORT void JNICALL FN(nativeRender)(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray out, jint len) {
    Engine *e = ENGINE(ptr);
    jsize n = (*env)->GetArrayLength(env, out);
    if (len > n) len = n;
    float *buf = malloc(sizeof(float) * (size_t) (len > 0 ? len : 1));
    pthread_mutex_lock(&e->lock);
    /* Four firing pulses per revolution: 50 Hz at 750 rpm, 500 Hz at 7500 rpm. */
    float f = e->rpm / 15.0f;
    float mix = 0;
    int audible = 0;
    for (int i = 0; i < e->layer_count; i++)
        if (!e->layers[i].mute) { mix += powf(10, e->layers[i].gain_db / 20); audible++; }
    mix = e->layer_count == 0 ? 1 : audible ? mix / e->layer_count : 0;
    float eq = 0;
    for (int c = 0; c < EQ_CHANNELS; c++) eq += eq_db(e->layer_eq + c * EQ_BANDS * 3, f);
    float amp = e->loaded ? 0.25f * e->master * mix * (0.4f + 0.6f * e->load)
                            * powf(10, (eq_db(e->global_eq, f) + eq / EQ_CHANNELS) / 20) : 0;
    double step = 2 * M_PI * f / e->sample_rate;
    for (int i = 0; i + 1 < len; i += 2) {
        float v = clampf(amp * (float) sin(e->phase), -1, 1);
        e->phase += step;
        if (e->phase > 2 * M_PI) e->phase -= 2 * M_PI;
        buf[i] = buf[i + 1] = v;
        e->scope[(i / 2) % SCOPE] = v;
    }
    if (len & 1) buf[len - 1] = 0;
    pthread_mutex_unlock(&e->lock);
    (*env)->SetFloatArrayRegion(env, out, 0, len, buf);
    free(buf);
}
