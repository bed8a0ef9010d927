/*
 * Stand-in for the app's native library libjbcrypto.so (NativeUtils.cbcdecrypt), built for this
 * host by the pom with gcc. Real AES-CBC needs OpenSSL, which is not available here, and no code
 * of the app reaches NativeUtils.decryptCbc/cbcdecrypt, so this stand-in only exists for
 * NativeUtils' System.loadLibrary("jbcrypto") and throws UnsupportedOperationException if called.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_zalrenex_maas360_android_maas360vpn_core_NativeUtils_cbcdecrypt(JNIEnv *env, jclass clazz,
        jbyteArray from, jint fromOfs, jint size, jbyteArray key, jbyteArray iv, jbyteArray to) {
    jclass unsupported = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
    if (unsupported != NULL)
        (*env)->ThrowNew(env, unsupported, "cbcdecrypt: AES-CBC is not available in this stand-in");
}
