/* Stand-in for the maker's libvideostabilizer.so (not served), the OpenCV video stabilizer behind
 * com.talvanor.videostabilizer.VideoStabilizerLib. processVideo copies the input video into the
 * output directory as <name>_stabilized.<ext>, reporting progress 0..100 to the listener as it
 * goes, and answers the result map that HatVideoStabilizerPlugin reads; cancel() stops a running
 * copy. nativeInitAssetManager keeps the work directory. */
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject listener;            /* global ref, guarded by lock */
static atomic_int cancelled;
static char workDir[PATH_MAX];

JNIEXPORT void JNICALL
Java_com_talvanor_videostabilizer_VideoStabilizerLib_nativeInitAssetManager(JNIEnv *env, jclass cls,
        jobject assetManager, jstring dir)
{
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(workDir, sizeof workDir, "%s", path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
}

JNIEXPORT void JNICALL
Java_com_talvanor_videostabilizer_VideoStabilizerLib_setProgressCallback(JNIEnv *env, jobject self,
        jobject callback)
{
    pthread_mutex_lock(&lock);
    if (listener) {
        (*env)->DeleteGlobalRef(env, listener);
    }
    listener = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_talvanor_videostabilizer_VideoStabilizerLib_cancel(JNIEnv *env, jobject self)
{
    atomic_store(&cancelled, 1);
}

/* Calls listener.onProgress(percent); false when it threw. */
static int report(JNIEnv *env, int percent)
{
    pthread_mutex_lock(&lock);
    jobject l = listener ? (*env)->NewLocalRef(env, listener) : NULL;
    pthread_mutex_unlock(&lock);
    if (!l) {
        return 1;
    }
    jclass type = (*env)->GetObjectClass(env, l);
    (*env)->CallVoidMethod(env, l, (*env)->GetMethodID(env, type, "onProgress", "(I)V"), percent);
    (*env)->DeleteLocalRef(env, type);
    (*env)->DeleteLocalRef(env, l);
    return !(*env)->ExceptionCheck(env);
}

static void put(JNIEnv *env, jobject map, const char *key, jobject value)
{
    jclass type = (*env)->GetObjectClass(env, map);
    jmethodID putId = (*env)->GetMethodID(env, type, "put",
            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jstring name = (*env)->NewStringUTF(env, key);
    jobject old = (*env)->CallObjectMethod(env, map, putId, name, value);
    (*env)->DeleteLocalRef(env, old);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, type);
}

static jobject box(JNIEnv *env, const char *type, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, type);
    char valueOf[64];
    snprintf(valueOf, sizeof valueOf, "(%s)L%s;", sig, type);
    va_list args;
    va_start(args, sig);
    jobject boxed = (*env)->CallStaticObjectMethodV(env, cls,
            (*env)->GetStaticMethodID(env, cls, "valueOf", valueOf), args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
    return boxed;
}

static long long nowMs(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

JNIEXPORT jobject JNICALL
Java_com_talvanor_videostabilizer_VideoStabilizerLib_processVideo(JNIEnv *env, jobject self,
        jstring inputPath, jstring outputDir, jobject config)
{
    long long start = nowMs();
    atomic_store(&cancelled, 0);
    const char *in = (*env)->GetStringUTFChars(env, inputPath, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, outputDir, NULL);

    /* <dir>/<name>_stabilized.<ext>, name and ext from the input's file name */
    const char *base = strrchr(in, '/') ? strrchr(in, '/') + 1 : in;
    const char *dot = strrchr(base, '.');
    if (dot == base) {
        dot = NULL;
    }
    char out[PATH_MAX];
    snprintf(out, sizeof out, "%s/%.*s_stabilized%s", dir,
            (int) (dot ? dot - base : (long) strlen(base)), base, dot ? dot : "");

    int code = 0;
    const char *message = NULL;
    FILE *src = fopen(in, "rb");
    FILE *dst = NULL;
    if (!src) {
        code = -1;
        message = strerror(errno);
    } else if (!(dst = fopen(out, "wb"))) {
        code = -5;
        message = strerror(errno);
    }
    struct stat st;
    long long total = src && fstat(fileno(src), &st) == 0 ? st.st_size : 0, done = 0;
    int percent = 0;
    if (!code && !report(env, 0)) {
        code = -4;
    }
    char buf[65536];
    size_t n;
    while (!code && (n = fread(buf, 1, sizeof buf, src)) > 0) {
        if (atomic_load(&cancelled)) {
            code = -6;
            message = "cancelled";
        } else if (fwrite(buf, 1, n, dst) != n) {
            code = -3;
            message = strerror(errno);
        } else {
            done += n;
            if (total > 0 && done < total && done * 100 / total > percent) {
                percent = (int) (done * 100 / total);
                if (!report(env, percent)) {
                    code = -4;
                }
            }
        }
    }
    if (!code && ferror(src)) {
        code = -3;
        message = strerror(errno);
    }
    if (dst && fclose(dst) != 0 && !code) {
        code = -3;
        message = strerror(errno);
    }
    if (src) {
        fclose(src);
    }
    if (!code && !report(env, 100)) {
        code = -4;
    }
    if (code && dst) {
        unlink(out);
    }
    (*env)->ReleaseStringUTFChars(env, inputPath, in);
    (*env)->ReleaseStringUTFChars(env, outputDir, dir);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;    /* the listener threw: it reaches the caller */
    }

    jclass mapType = (*env)->FindClass(env, "java/util/HashMap");
    jobject result = (*env)->NewObject(env, mapType, (*env)->GetMethodID(env, mapType, "<init>", "()V"));
    put(env, result, "success", box(env, "java/lang/Boolean", "Z", (jboolean) (code == 0)));
    put(env, result, "errorCode", box(env, "java/lang/Integer", "I", (jint) code));
    if (code) {
        put(env, result, "errorMessage", (*env)->NewStringUTF(env, message ? message : "failed"));
    } else {
        put(env, result, "outputPath", (*env)->NewStringUTF(env, out));
    }
    put(env, result, "processingTimeMs", box(env, "java/lang/Long", "J", (jlong) (nowMs() - start)));
    return result;
}
