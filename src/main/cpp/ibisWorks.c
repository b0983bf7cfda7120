/*
 * ibisWorks: MainActivity.makeDeviceInfo(command, version, key).
 * Reads the device through the static getters of util/SystemUtil and returns the Base64
 * (standard alphabet, one line) of a UTF-8 JSON object. A getter's exception goes on to the caller.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *data;
    size_t len, cap;
} Buffer;

static void append(Buffer *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static void appendText(Buffer *b, const char *s) {
    append(b, s, strlen(s));
}

/* Appends "name": and the string as a JSON string in UTF-8, after a comma but for the first. */
static void appendString(JNIEnv *env, Buffer *b, const char *name, jstring value) {
    char tmp[8];
    appendText(b, b->len > 1 ? ",\"" : "\"");
    appendText(b, name);
    appendText(b, "\":");
    if (value == NULL) {
        appendText(b, "null");
        return;
    }
    jsize n = (*env)->GetStringLength(env, value);
    const jchar *c = (*env)->GetStringChars(env, value, NULL);
    appendText(b, "\"");
    for (jsize i = 0; i < n; i++) {
        unsigned long u = c[i];
        int len;
        if (u == '"' || u == '\\') {
            snprintf(tmp, sizeof tmp, "\\%c", (char) u);
            len = 2;
        } else if (u < 0x20) {
            len = snprintf(tmp, sizeof tmp, "\\u%04lx", u);
        } else if (u < 0x80) {
            tmp[0] = (char) u;
            len = 1;
        } else if (u < 0x800) {
            tmp[0] = (char) (0xC0 | u >> 6);
            tmp[1] = (char) (0x80 | (u & 0x3F));
            len = 2;
        } else if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
            tmp[0] = (char) (0xF0 | u >> 18);
            tmp[1] = (char) (0x80 | (u >> 12 & 0x3F));
            tmp[2] = (char) (0x80 | (u >> 6 & 0x3F));
            tmp[3] = (char) (0x80 | (u & 0x3F));
            len = 4;
        } else if (u >= 0xD800 && u < 0xE000) {
            len = snprintf(tmp, sizeof tmp, "\\u%04lx", u); /* a lone surrogate */
        } else {
            tmp[0] = (char) (0xE0 | u >> 12);
            tmp[1] = (char) (0x80 | (u >> 6 & 0x3F));
            tmp[2] = (char) (0x80 | (u & 0x3F));
            len = 3;
        }
        append(b, tmp, len);
    }
    appendText(b, "\"");
    (*env)->ReleaseStringChars(env, value, c);
}

static void appendNumber(Buffer *b, const char *name, long long value) {
    char tmp[64];
    snprintf(tmp, sizeof tmp, ",\"%s\":%lld", name, value);
    appendText(b, tmp);
}

/* Calls SystemUtil.name(); returns 0 when it threw. */
static int appendGetter(JNIEnv *env, Buffer *b, jclass util, const char *name, const char *field) {
    jmethodID m = (*env)->GetStaticMethodID(env, util, name, "()Ljava/lang/String;");
    if (m == NULL) return 0;
    jstring s = (*env)->CallStaticObjectMethod(env, util, m);
    if ((*env)->ExceptionCheck(env)) return 0;
    appendString(env, b, field, s);
    (*env)->DeleteLocalRef(env, s);
    return 1;
}

static int appendLongGetter(JNIEnv *env, Buffer *b, jclass util, const char *name, const char *field) {
    jmethodID m = (*env)->GetStaticMethodID(env, util, name, "()J");
    if (m == NULL) return 0;
    jlong v = (*env)->CallStaticLongMethod(env, util, m);
    if ((*env)->ExceptionCheck(env)) return 0;
    appendNumber(b, field, v);
    return 1;
}

static char *base64(const unsigned char *in, size_t n) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char *out = malloc((n + 2) / 3 * 4 + 1), *p = out;
    for (size_t i = 0; i < n; i += 3) {
        unsigned long v = (unsigned long) in[i] << 16;
        if (i + 1 < n) v |= (unsigned long) in[i + 1] << 8;
        if (i + 2 < n) v |= in[i + 2];
        *p++ = table[v >> 18 & 0x3F];
        *p++ = table[v >> 12 & 0x3F];
        *p++ = i + 1 < n ? table[v >> 6 & 0x3F] : '=';
        *p++ = i + 2 < n ? table[v & 0x3F] : '=';
    }
    *p = '\0';
    return out;
}

JNIEXPORT jstring JNICALL
Java_jp_ne_cytemex_ibisWorks_MainActivity_makeDeviceInfo(JNIEnv *env, jobject thiz, jstring command,
                                                         jint version, jstring key) {
    (void) thiz;
    jclass util = (*env)->FindClass(env, "jp/ne/cytemex/ibisWorks/util/SystemUtil");
    if (util == NULL) return NULL;

    Buffer b = {NULL, 0, 0};
    appendText(&b, "{");
    appendString(env, &b, "command", command);
    appendNumber(&b, "version", version);
    appendString(env, &b, "key", key);
    int ok = appendGetter(env, &b, util, "getHost", "host")
             && appendGetter(env, &b, util, "getVenderName", "venderName")
             && appendGetter(env, &b, util, "getDeviceName", "deviceName")
             && appendGetter(env, &b, util, "getOsVersion", "osVersion")
             && appendGetter(env, &b, util, "getDeviceId", "deviceId")
             && appendGetter(env, &b, util, "getCpu", "cpu")
             && appendLongGetter(env, &b, util, "getMemory", "memory")
             && appendLongGetter(env, &b, util, "getStorage", "storage");
    jstring result = NULL;
    if (ok) {
        appendText(&b, "}");
        char *encoded = base64((const unsigned char *) b.data, b.len);
        result = (*env)->NewStringUTF(env, encoded);
        free(encoded);
    }
    free(b.data);
    (*env)->DeleteLocalRef(env, util);
    return result;
}
