/*
 * native-lib: the app's JNI library. It holds what the Kotlin code declares `external`:
 *  - KeyGenerator.getKey: the database key, derived from the device's unique id (SHA-256, hex);
 *  - RootedDeviceDetector: checks for signs of a rooted or tampered device on the device it runs on
 *    (build properties read from android.os.Build, su/busybox/Superuser/Magisk files, hooking
 *    libraries mapped into this process, SELinux mode, read-write system mounts);
 *  - TextInformationHelper.getHTMLContent: converts RTF text to HTML (ISO-8859-1 bytes).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* ---------- SHA-256 ---------- */

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(uint32_t h[8], const unsigned char *p) {
    uint32_t w[64], a, b, c, d, e, f, g, k, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++)
        w[i] = (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10)) + w[i - 7] +
               (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 16];
    a = h[0]; b = h[1]; c = h[2]; d = h[3]; e = h[4]; f = h[5]; g = h[6]; k = h[7];
    for (i = 0; i < 64; i++) {
        t1 = k + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        k = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += k;
}

static void sha256(const unsigned char *data, size_t len, unsigned char out[32]) {
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    unsigned char block[64];
    size_t i, rest;
    uint64_t bits = (uint64_t)len * 8;
    for (i = 0; i + 64 <= len; i += 64) sha256_block(h, data + i);
    rest = len - i;
    memset(block, 0, 64);
    memcpy(block, data + i, rest);
    block[rest] = 0x80;
    if (rest >= 56) {
        sha256_block(h, block);
        memset(block, 0, 64);
    }
    for (i = 0; i < 8; i++) block[63 - i] = (unsigned char)(bits >> (8 * i));
    sha256_block(h, block);
    for (i = 0; i < 8; i++) {
        out[4 * i] = h[i] >> 24; out[4 * i + 1] = h[i] >> 16; out[4 * i + 2] = h[i] >> 8; out[4 * i + 3] = h[i];
    }
}

/* The key: hex SHA-256 of the id under the app's key label, so each device id gives its own key. */
JNIEXPORT jstring JNICALL
Java_com_beltalia_emismobile_framework_cryptography_KeyGenerator_getKey(JNIEnv *env, jobject thiz, jstring param) {
    static const char label[] = "care-visits-db-key:";
    const char *id;
    unsigned char digest[32];
    char hex[65];
    size_t idlen;
    unsigned char *buffer;
    int i;
    if (param == NULL) return NULL;
    id = (*env)->GetStringUTFChars(env, param, NULL);
    if (id == NULL) return NULL;
    idlen = strlen(id);
    buffer = malloc(sizeof(label) - 1 + idlen);
    memcpy(buffer, label, sizeof(label) - 1);
    memcpy(buffer + sizeof(label) - 1, id, idlen);
    sha256(buffer, sizeof(label) - 1 + idlen, digest);
    free(buffer);
    (*env)->ReleaseStringUTFChars(env, param, id);
    for (i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", digest[i]);
    return (*env)->NewStringUTF(env, hex);
}

/* ---------- root checks ---------- */

/* A field of android.os.Build (or Build.VERSION when version is set), or "" when unset. */
static void build_field(JNIEnv *env, const char *name, char *out, size_t size) {
    jclass cls = (*env)->FindClass(env, "android/os/Build");
    jfieldID fid;
    jstring value;
    out[0] = 0;
    if (cls == NULL) { (*env)->ExceptionClear(env); return; }
    fid = (*env)->GetStaticFieldID(env, cls, name, "Ljava/lang/String;");
    if (fid == NULL) { (*env)->ExceptionClear(env); return; }
    value = (jstring)(*env)->GetStaticObjectField(env, cls, fid);
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        if (chars != NULL) {
            snprintf(out, size, "%s", chars);
            (*env)->ReleaseStringUTFChars(env, value, chars);
        }
    }
}

static int build_contains(JNIEnv *env, const char *name, const char *text) {
    char value[512];
    build_field(env, name, value, sizeof(value));
    return strstr(value, text) != NULL;
}

static int any_exists(const char *const *paths) {
    for (; *paths; paths++)
        if (access(*paths, F_OK) == 0) return 1;
    return 0;
}

static const char *const SU_PATHS[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
    "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
    "/data/local/su", "/cache/su", "/data/su", "/dev/su", NULL};

/* A file in /proc/self/maps whose path holds one of the given names. */
static int maps_contain(const char *const *names) {
    char line[1024];
    int found = 0;
    FILE *maps = fopen("/proc/self/maps", "r");
    if (maps == NULL) return 0;
    while (!found && fgets(line, sizeof(line), maps)) {
        const char *const *n;
        for (n = names; *n; n++)
            if (strstr(line, *n)) { found = 1; break; }
    }
    fclose(maps);
    return found;
}

#define CHECK(name) JNIEXPORT jboolean JNICALL Java_com_beltalia_emismobile_framework_util_RootedDeviceDetector_##name(JNIEnv *env, jobject thiz)

CHECK(isNotFoundReleaseKeys) { return !build_contains(env, "TAGS", "release-keys"); }
CHECK(isDetectedTestKeys) { return build_contains(env, "TAGS", "test-keys"); }
CHECK(isDetectedDevKeys) { return build_contains(env, "TAGS", "dev-keys"); }
CHECK(isTestBuildDisplay) { return build_contains(env, "DISPLAY", "test-keys"); }
CHECK(isTestFingerPrint) { return build_contains(env, "FINGERPRINT", "test-keys"); }
CHECK(isProductRootedGeneric) { return build_contains(env, "PRODUCT", "generic"); }
CHECK(isProductRootedSDK) { return build_contains(env, "PRODUCT", "sdk"); }

CHECK(isFoundRootedHardware) {
    char hardware[256];
    build_field(env, "HARDWARE", hardware, sizeof(hardware));
    return strcmp(hardware, "goldfish") == 0 || strcmp(hardware, "ranchu") == 0 || strcmp(hardware, "vbox86") == 0;
}

CHECK(isSuExists) { return any_exists(SU_PATHS); }

CHECK(isFoundSuBinary) {
    const char *const *p;
    struct stat st;
    for (p = SU_PATHS; *p; p++)
        if (stat(*p, &st) == 0 && S_ISREG(st.st_mode) && (st.st_mode & S_IXUSR)) return 1;
    return 0;
}

CHECK(isFoundBusyboxBinary) {
    static const char *const paths[] = {"/system/bin/busybox", "/system/xbin/busybox", "/sbin/busybox", "/su/bin/busybox",
        "/data/local/xbin/busybox", "/data/local/bin/busybox", "/system/sd/xbin/busybox", "/data/adb/magisk/busybox", NULL};
    return any_exists(paths);
}

CHECK(isAccessedSuperuserApk) {
    static const char *const paths[] = {"/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/Superuser",
        "/system/app/SuperSU", "/system/etc/init.d/99SuperSUDaemon", "/system/xbin/daemonsu", NULL};
    return any_exists(paths);
}

CHECK(isFoundXposed) {
    static const char *const paths[] = {"/system/framework/XposedBridge.jar", "/system/lib/libxposed_art.so",
        "/system/lib64/libxposed_art.so", "/system/xposed.prop", NULL};
    static const char *const libs[] = {"XposedBridge", "libxposed", "edxp", "lspd", NULL};
    return any_exists(paths) || maps_contain(libs);
}

CHECK(isFoundResetprop) {
    static const char *const paths[] = {"/data/adb/magisk", "/sbin/.magisk", "/data/adb/magisk/resetprop", "/sbin/resetprop",
        "/system/bin/resetprop", "/data/adb/ksu", NULL};
    return any_exists(paths);
}

CHECK(isFoundHooks) {
    static const char *const libs[] = {"frida", "gum-js-loop", "libsubstrate", "cydia", "libriru", "zygisk", NULL};
    return maps_contain(libs);
}

/* ro.debuggable=1 or ro.secure=0, read through android.os.SystemProperties. */
static int property_is(JNIEnv *env, const char *key, const char *value) {
    jclass cls = (*env)->FindClass(env, "android/os/SystemProperties");
    jmethodID get;
    jstring result, jkey;
    int equal = 0;
    if (cls == NULL) { (*env)->ExceptionClear(env); return 0; }
    get = (*env)->GetStaticMethodID(env, cls, "get", "(Ljava/lang/String;)Ljava/lang/String;");
    if (get == NULL) { (*env)->ExceptionClear(env); return 0; }
    jkey = (*env)->NewStringUTF(env, key);
    result = (jstring)(*env)->CallStaticObjectMethod(env, cls, get, jkey);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    if (result != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, result, NULL);
        equal = chars != NULL && strcmp(chars, value) == 0;
        if (chars != NULL) (*env)->ReleaseStringUTFChars(env, result, chars);
    }
    return equal;
}

CHECK(isFoundDangerousProps) { return property_is(env, "ro.debuggable", "1") || property_is(env, "ro.secure", "0"); }

CHECK(isPermissiveSelinux) {
    char mode = 0;
    FILE *f = fopen("/sys/fs/selinux/enforce", "r");
    if (f == NULL) return 0;
    if (fread(&mode, 1, 1, f) != 1) mode = 0;
    fclose(f);
    return mode == '0';
}

/* A system directory mounted read-write. */
CHECK(isFoundWrongPathPermission) {
    static const char *const dirs[] = {"/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", NULL};
    char device[256], point[256], type[64], options[512];
    int found = 0;
    FILE *mounts = fopen("/proc/mounts", "r");
    if (mounts == NULL) return 0;
    while (!found && fscanf(mounts, "%255s %255s %63s %511s %*d %*d", device, point, type, options) == 4) {
        const char *const *d;
        for (d = dirs; *d; d++)
            if (strcmp(point, *d) == 0 && (strncmp(options, "rw,", 3) == 0 || strcmp(options, "rw") == 0)) found = 1;
    }
    fclose(mounts);
    return found;
}

/* 1 when "which su" through the system's shell finds su, else 0. */
JNIEXPORT jint JNICALL
Java_com_beltalia_emismobile_framework_util_RootedDeviceDetector_canExecuteSuCommand(JNIEnv *env, jobject thiz) {
    char line[256];
    int found = 0;
    FILE *p;
    if (access("/system/xbin/which", X_OK) != 0) return 0;
    p = popen("/system/xbin/which su", "r");
    if (p == NULL) return 0;
    if (fgets(line, sizeof(line), p) != NULL && line[0] == '/') found = 1;
    pclose(p);
    return found;
}

/* ---------- RTF to HTML ---------- */

typedef struct {
    char *data;
    size_t len, cap;
} Buffer;

static void put(Buffer *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        while (b->len + n + 1 > b->cap) b->cap = b->cap ? b->cap * 2 : 1024;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
}

static void puts_(Buffer *b, const char *s) { put(b, s, strlen(s)); }

/* One character of text (ISO-8859-1 code point, or a numeric reference above it). */
static void put_char(Buffer *b, long c) {
    char tmp[32];
    if (c == '&') puts_(b, "&amp;");
    else if (c == '<') puts_(b, "&lt;");
    else if (c == '>') puts_(b, "&gt;");
    else if (c >= 0 && c < 256) { char ch = (char)c; put(b, &ch, 1); }
    else { snprintf(tmp, sizeof(tmp), "&#%ld;", c); puts_(b, tmp); }
}

typedef struct {
    int skip, bold, italic, underline, uc;
} State;

static void set_style(Buffer *b, State *s, int bold, int italic, int underline) {
    if (s->underline && !underline) puts_(b, "</u>");
    if (s->italic && !italic) puts_(b, "</i>");
    if (s->bold && !bold) puts_(b, "</b>");
    if (!s->bold && bold) puts_(b, "<b>");
    if (!s->italic && italic) puts_(b, "<i>");
    if (!s->underline && underline) puts_(b, "<u>");
    s->bold = bold; s->italic = italic; s->underline = underline;
}

static int is_skipped_destination(const char *word) {
    static const char *const skipped[] = {"fonttbl", "colortbl", "stylesheet", "info", "pict", "header", "footer",
        "headerl", "headerr", "footerl", "footerr", "listtable", "listoverridetable", "rsidtbl", "generator",
        "themedata", "colorschememapping", "latentstyles", "datastore", "xmlnstbl", "object", NULL};
    const char *const *s;
    for (s = skipped; *s; s++)
        if (strcmp(word, *s) == 0) return 1;
    return 0;
}

static void rtf_to_html(const char *rtf, Buffer *out) {
    State stack[128];
    int depth = 0;
    State cur = {0, 0, 0, 0, 1};
    const char *p = rtf;
    puts_(out, "<html><body>");
    while (*p) {
        char c = *p;
        if (c == '{') {
            if (depth < 127) stack[depth++] = cur;
            p++;
        } else if (c == '}') {
            if (depth > 0) {
                State prev = stack[--depth];
                if (!cur.skip) set_style(out, &cur, prev.bold, prev.italic, prev.underline);
                cur = prev;
            }
            p++;
        } else if (c == '\\') {
            p++;
            if (*p == '\\' || *p == '{' || *p == '}') {
                if (!cur.skip) put_char(out, (unsigned char)*p);
                p++;
            } else if (*p == '\'') {
                unsigned int v = 0;
                if (p[1] && p[2] && sscanf(p + 1, "%2x", &v) == 1) {
                    if (!cur.skip) put_char(out, v);
                    p += 3;
                } else p++;
            } else if (*p == '*') {
                cur.skip = 1;
                p++;
            } else if (*p == '~') {
                if (!cur.skip) puts_(out, "&nbsp;");
                p++;
            } else if (*p == '-' || *p == '_') {
                if (!cur.skip && *p == '_') put_char(out, '-');
                p++;
            } else if ((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z')) {
                char word[32];
                int n = 0, has_param = 0;
                long param = 0, sign = 1;
                while ((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z')) {
                    if (n < 31) word[n++] = *p;
                    p++;
                }
                word[n] = 0;
                if (*p == '-') { sign = -1; p++; }
                while (*p >= '0' && *p <= '9') { param = param * 10 + (*p - '0'); has_param = 1; p++; }
                param *= sign;
                if (*p == ' ') p++;
                if (is_skipped_destination(word)) { cur.skip = 1; continue; }
                if (cur.skip) continue;
                if (strcmp(word, "par") == 0 || strcmp(word, "line") == 0) puts_(out, "<br>");
                else if (strcmp(word, "tab") == 0) puts_(out, "&emsp;");
                else if (strcmp(word, "b") == 0) set_style(out, &cur, !has_param || param != 0, cur.italic, cur.underline);
                else if (strcmp(word, "i") == 0) set_style(out, &cur, cur.bold, !has_param || param != 0, cur.underline);
                else if (strcmp(word, "ul") == 0) set_style(out, &cur, cur.bold, cur.italic, !has_param || param != 0);
                else if (strcmp(word, "ulnone") == 0) set_style(out, &cur, cur.bold, cur.italic, 0);
                else if (strcmp(word, "plain") == 0) set_style(out, &cur, 0, 0, 0);
                else if (strcmp(word, "uc") == 0) cur.uc = (int)param;
                else if (strcmp(word, "u") == 0) {
                    int k;
                    put_char(out, param < 0 ? param + 65536 : param);
                    /* skip the fallback characters that follow \uN */
                    for (k = 0; k < cur.uc && *p; k++) {
                        if (*p == '\\' && p[1] == '\'') p += 4; else p++;
                    }
                } else if (strcmp(word, "emdash") == 0) put_char(out, 8212);
                else if (strcmp(word, "endash") == 0) put_char(out, 8211);
                else if (strcmp(word, "bullet") == 0) put_char(out, 8226);
                else if (strcmp(word, "lquote") == 0) put_char(out, 8216);
                else if (strcmp(word, "rquote") == 0) put_char(out, 8217);
                else if (strcmp(word, "ldblquote") == 0) put_char(out, 8220);
                else if (strcmp(word, "rdblquote") == 0) put_char(out, 8221);
            } else if (*p == '\n' || *p == '\r') {
                if (!cur.skip) puts_(out, "<br>");
                p++;
            } else if (*p) {
                p++;
            }
        } else if (c == '\r' || c == '\n') {
            p++;
        } else {
            if (!cur.skip) put_char(out, (unsigned char)c);
            p++;
        }
    }
    set_style(out, &cur, 0, 0, 0);
    puts_(out, "</body></html>");
}

JNIEXPORT jbyteArray JNICALL
Java_com_beltalia_emismobile_framework_util_TextInformationHelper_getHTMLContent(JNIEnv *env, jclass cls, jstring rtf) {
    const jchar *chars;
    jsize length, i;
    char *latin;
    Buffer out = {NULL, 0, 0};
    jbyteArray result;
    if (rtf == NULL) return NULL;
    /* RTF is 7-bit text; characters above ISO-8859-1 are kept as numeric references. */
    length = (*env)->GetStringLength(env, rtf);
    chars = (*env)->GetStringChars(env, rtf, NULL);
    if (chars == NULL) return NULL;
    latin = malloc((size_t)length * 8 + 1);
    {
        size_t n = 0;
        for (i = 0; i < length; i++) {
            if (chars[i] < 256) latin[n++] = (char)chars[i];
            else n += (size_t)sprintf(latin + n, "\\u%d?", (int)(short)chars[i]);
        }
        latin[n] = 0;
    }
    (*env)->ReleaseStringChars(env, rtf, chars);
    rtf_to_html(latin, &out);
    free(latin);
    result = (*env)->NewByteArray(env, (jsize)out.len);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize)out.len, (const jbyte *)out.data);
    free(out.data);
    return result;
}
