/*
 * Stand-in for libmtlib, the game's native engine, which is not part of this project.
 * It implements the native methods that the Java layer declares: each call writes one line
 * with its arguments to stdout, or to the file that the environment variable MTLIB_LOG names;
 * nativeMain, which comes every frame, only on the first frame and every 30th. nativeSignGetSave answers what
 * nativeSignSetSave was last given. The recovery questions are answered from the settings
 * MTLIB_SP_RECOVERY and MTLIB_CP_RECOVERY, read from the environment as MTLIB_LOG is, each
 * "id:seconds" (the notification id, the seconds until full recovery): set, the engine asks for
 * that notification; unset or empty, it asks for none and answers 0. The other getters answer
 * zero or false. Nothing calls back into Java.
 *
 * The same library stands in for the device's EGL driver: the natives of
 * com.google.android.gles_jni.EGLImpl and GLImpl that CustomView reaches. The JVM also looks
 * natives up in agent libraries, hence Agent_OnLoad.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *out;
static int signSave;
static long frames;

static void trace(const char *fmt, ...) {
    if (!out) {
        const char *path = getenv("MTLIB_LOG");
        out = path ? fopen(path, "a") : NULL;
        if (!out) out = stdout;
    }
    va_list ap;
    va_start(ap, fmt);
    fputs("[mtlib] ", out);
    vfprintf(out, fmt, ap);
    fputc('\n', out);
    fflush(out);
    va_end(ap);
}

static void traceString(const char *name, JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    trace("%s(%s)", name, c ? c : "null");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) { return 0; }

#define MAIN(name) JNICALL Java_com_sytetro_mtlib_MainActivity_##name
#define RENDERER(name) JNICALL Java_com_sytetro_mtlib_GLRenderer_##name

/* MainActivity */
JNIEXPORT void MAIN(nativeAutoTap)(JNIEnv *e, jclass c) { trace("nativeAutoTap()"); }
JNIEXPORT void MAIN(nativeResumeCallback)(JNIEnv *e, jclass c) { trace("nativeResumeCallback()"); }
JNIEXPORT void MAIN(nativeSuspendCallback)(JNIEnv *e, jclass c) { trace("nativeSuspendCallback()"); }
JNIEXPORT void MAIN(nativeInitializeOpenSL)(JNIEnv *e, jclass c) { trace("nativeInitializeOpenSL()"); }
JNIEXPORT void MAIN(nativeReleaseOpenSL)(JNIEnv *e, jclass c) { trace("nativeReleaseOpenSL()"); }
JNIEXPORT jint MAIN(nativeGetMyPageMenuTableStatus)(JNIEnv *e, jclass c) { trace("nativeGetMyPageMenuTableStatus()"); return 0; }
JNIEXPORT void MAIN(nativeWebViewSetDisable)(JNIEnv *e, jclass c, jboolean v) { trace("nativeWebViewSetDisable(%s)", v ? "true" : "false"); }
JNIEXPORT void MAIN(nativeSetDeviceId)(JNIEnv *e, jclass c) { trace("nativeSetDeviceId()"); }
JNIEXPORT void MAIN(nativeSignSetSave)(JNIEnv *e, jclass c, jint v) { trace("nativeSignSetSave(%d)", v); signSave = v; }
JNIEXPORT jint MAIN(nativeSignGetSave)(JNIEnv *e, jclass c) { trace("nativeSignGetSave() = %d", signSave); return signSave; }

/* A recovery to notify of, from the setting that names it ("id:seconds"); none: all zero. */
struct recovery { jboolean set; jint id; jdouble sec; };
static struct recovery recovery(const char *setting) {
    struct recovery none = {JNI_FALSE, 0, 0}, r = {JNI_TRUE, 0, 0};
    const char *v = getenv(setting);
    return v && sscanf(v, "%d:%lf", &r.id, &r.sec) == 2 ? r : none;
}
#define RECOVERY(KIND) \
    JNIEXPORT jboolean MAIN(nativeShouldNotifyOf##KIND##Recovery)(JNIEnv *e, jclass c) { \
        jboolean v = recovery("MTLIB_" #KIND "_RECOVERY").set; \
        trace("nativeShouldNotifyOf" #KIND "Recovery() = %s", v ? "true" : "false"); return v; } \
    JNIEXPORT jdouble MAIN(nativeGetTimeUntil##KIND##FullRecovery)(JNIEnv *e, jclass c) { \
        jdouble v = recovery("MTLIB_" #KIND "_RECOVERY").sec; \
        trace("nativeGetTimeUntil" #KIND "FullRecovery() = %g", v); return v; } \
    JNIEXPORT jint MAIN(nativeGetRecover##KIND##Id)(JNIEnv *e, jclass c) { \
        jint v = recovery("MTLIB_" #KIND "_RECOVERY").id; \
        trace("nativeGetRecover" #KIND "Id() = %d", v); return v; }
RECOVERY(SP)
RECOVERY(CP)

/* GLRenderer */
JNIEXPORT void RENDERER(nativeInit)(JNIEnv *e, jobject o, jint v) { trace("nativeInit(%d)", v); }
JNIEXPORT void RENDERER(nativeMain)(JNIEnv *e, jobject o, jint skip) {
    if (++frames == 1 || frames % 30 == 0) trace("nativeMain(%d) frame %ld", skip, frames);
}
JNIEXPORT void RENDERER(nativeAddTouchEvent)(JNIEnv *e, jobject o, jint action, jint x, jint y, jint id) {
    trace("nativeAddTouchEvent(%d, %d, %d, %d)", action, x, y, id);
}
JNIEXPORT void RENDERER(nativeSendTaskData)(JNIEnv *e, jobject o, jbyteArray data, jint result, jint sender) {
    jsize n = data ? (*e)->GetArrayLength(e, data) : 0;
    trace("nativeSendTaskData(%d bytes, %d, %d)", n, result, sender);
}
JNIEXPORT void RENDERER(nativeSendTextureData)(JNIEnv *e, jobject o, jint imageId, jint texId, jint w, jint h,
        jint texW, jint texH, jfloat scale, jint horo, jint sender) {
    trace("nativeSendTextureData(%d, %d, %d, %d, %d, %d, %.2f, %d, %d)", imageId, texId, w, h, texW, texH, scale, horo, sender);
}
JNIEXPORT void RENDERER(nativeSendDownload)(JNIEnv *e, jobject o, jint result, jint sender) { trace("nativeSendDownload(%d, %d)", result, sender); }
JNIEXPORT void RENDERER(nativeGestureBegin)(JNIEnv *e, jobject o) { trace("nativeGestureBegin()"); }
JNIEXPORT void RENDERER(nativeGestureScale)(JNIEnv *e, jobject o, jfloat r) { trace("nativeGestureScale(%.3f)", r); }
JNIEXPORT void RENDERER(nativeGestureEnd)(JNIEnv *e, jobject o) { trace("nativeGestureEnd()"); }
JNIEXPORT void RENDERER(nativeCleanup)(JNIEnv *e, jobject o) { trace("nativeCleanup()"); }

/* ui wrappers and GCM */
JNIEXPORT void JNICALL Java_com_sytetro_mtlib_ui_EditTextWrapper_nativeEditComplete(JNIEnv *e, jobject o, jstring s) {
    traceString("nativeEditComplete", e, s);
}
JNIEXPORT void JNICALL Java_com_sytetro_mtlib_ui_VideoViewWrapper_nativeMoviePlayBackStateDidChange(JNIEnv *e, jobject o, jint s) {
    trace("nativeMoviePlayBackStateDidChange(%d)", s);
}
JNIEXPORT void JNICALL Java_com_sytetro_mtlib_ui_WebViewWrapper_nativeMoveScene(JNIEnv *e, jobject o, jstring s) {
    traceString("nativeMoveScene", e, s);
}
JNIEXPORT void JNICALL Java_com_sytetro_mtlib_gcm_GcmController_nativeDidReceiveRemoteNotification(JNIEnv *e, jclass c, jstring s) {
    traceString("nativeDidReceiveRemoteNotification", e, s);
}
JNIEXPORT void JNICALL Java_com_sytetro_mtlib_gcm_GcmController_nativeDidRegisterForRemoteNotificationsWithDeviceToken(JNIEnv *e, jclass c, jstring s) {
    traceString("nativeDidRegisterForRemoteNotificationsWithDeviceToken", e, s);
}

/* The device's EGL driver: one display, one config, one context and surface handles. */
#define EGL(name) JNICALL Java_com_google_android_gles_1jni_EGLImpl_##name
JNIEXPORT void EGL(_1nativeClassInit)(JNIEnv *e, jclass c) { }
JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *e, jclass c) { }
JNIEXPORT jlong EGL(_1eglGetDisplay)(JNIEnv *e, jobject o, jobject id) { return 1; }
JNIEXPORT jboolean EGL(eglInitialize)(JNIEnv *e, jobject o, jobject d, jintArray version) {
    if (version && (*e)->GetArrayLength(e, version) >= 2) {
        jint v[2] = {1, 4};
        (*e)->SetIntArrayRegion(e, version, 0, 2, v);
    }
    return JNI_TRUE;
}
JNIEXPORT jboolean EGL(eglChooseConfig)(JNIEnv *e, jobject o, jobject d, jintArray spec, jobjectArray configs,
        jint size, jintArray num) {
    jint n = 0;
    if (configs && size > 0) {
        jclass cls = (*e)->FindClass(e, "com/google/android/gles_jni/EGLConfigImpl");
        jmethodID init = (*e)->GetMethodID(e, cls, "<init>", "(J)V");
        (*e)->SetObjectArrayElement(e, configs, 0, (*e)->NewObject(e, cls, init, (jlong) 1));
        n = 1;
    }
    if (num) (*e)->SetIntArrayRegion(e, num, 0, 1, &n);
    return JNI_TRUE;
}
JNIEXPORT jboolean EGL(eglGetConfigAttrib)(JNIEnv *e, jobject o, jobject d, jobject config, jint attr, jintArray value) {
    /* EGL_ALPHA_SIZE 0x3021, EGL_BLUE_SIZE 0x3022, EGL_GREEN_SIZE 0x3023, EGL_RED_SIZE 0x3024 */
    jint v = (attr >= 0x3021 && attr <= 0x3024) ? 8 : 0;
    (*e)->SetIntArrayRegion(e, value, 0, 1, &v);
    return JNI_TRUE;
}
JNIEXPORT jlong EGL(_1eglCreateContext)(JNIEnv *e, jobject o, jobject d, jobject c, jobject share, jintArray a) { return 1; }
JNIEXPORT jlong EGL(_1eglCreateWindowSurface)(JNIEnv *e, jobject o, jobject d, jobject c, jobject win, jintArray a) { return 1; }
JNIEXPORT jboolean EGL(eglMakeCurrent)(JNIEnv *e, jobject o, jobject d, jobject draw, jobject read, jobject c) { return JNI_TRUE; }
JNIEXPORT jboolean EGL(eglSwapBuffers)(JNIEnv *e, jobject o, jobject d, jobject s) { return JNI_TRUE; }
JNIEXPORT jboolean EGL(eglDestroySurface)(JNIEnv *e, jobject o, jobject d, jobject s) { return JNI_TRUE; }
JNIEXPORT jboolean EGL(eglDestroyContext)(JNIEnv *e, jobject o, jobject d, jobject c) { return JNI_TRUE; }
JNIEXPORT jboolean EGL(eglTerminate)(JNIEnv *e, jobject o, jobject d) { return JNI_TRUE; }
