/* Stand-in for the maker's libPackageTransform.so (not served), the PS to MP4 remuxer behind
 * com.hikvision.packagetransform.PackageTransform. Only startTransform, the one native the code
 * calls, has a body: called as TransformApi calls it (source path, save path, scratch path,
 * header type, 11, 0), it copies the source stream into the save file. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL
Java_com_hikvision_packagetransform_PackageTransform_startTransform(JNIEnv *env, jclass cls,
        jstring source, jstring save, jstring scratch, jint headerType, jint protocol, jint isGB28181)
{
    const char *src = (*env)->GetStringUTFChars(env, source, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, save, NULL);
    FILE *in = fopen(src, "rb");
    FILE *out = in ? fopen(dst, "wb") : NULL;
    int ok = out != NULL;
    char buf[65536];
    size_t n;
    while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) {
        ok = fwrite(buf, 1, n, out) == n;
    }
    ok = ok && !ferror(in);
    if (out && fclose(out) != 0) {
        ok = 0;
    }
    if (in) {
        fclose(in);
    }
    (*env)->ReleaseStringUTFChars(env, source, src);
    (*env)->ReleaseStringUTFChars(env, save, dst);
    return ok ? JNI_TRUE : JNI_FALSE;
}
