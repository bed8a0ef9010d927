/*
 * Stand-in for the app's native library libopvpnutil.so (natives of
 * com.zalrenex.maas360.android.maas360vpn.core.NativeUtils), built for this host by the pom with
 * gcc. getIfconfig lists this machine's IPv4 interfaces (getifaddrs) as triples of name, address
 * and netmask; jniclose closes a descriptor; getNativeAPI names this machine's architecture (uname).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <sys/utsname.h>
#include <unistd.h>

static jstring ipv4_string(JNIEnv *env, struct sockaddr *addr) {
    char buf[INET_ADDRSTRLEN];
    if (addr == NULL || inet_ntop(AF_INET, &((struct sockaddr_in *) addr)->sin_addr, buf, sizeof buf) == NULL)
        return NULL;
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jobjectArray JNICALL
Java_com_zalrenex_maas360_android_maas360vpn_core_NativeUtils_getIfconfig(JNIEnv *env, jclass clazz) {
    struct ifaddrs *list, *ifa;
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if (getifaddrs(&list) != 0)
        return (*env)->NewObjectArray(env, 0, stringClass, NULL);
    int count = 0;
    for (ifa = list; ifa != NULL; ifa = ifa->ifa_next)
        if (ifa->ifa_addr != NULL && ifa->ifa_addr->sa_family == AF_INET)
            count++;
    jobjectArray result = (*env)->NewObjectArray(env, count * 3, stringClass, NULL);
    int i = 0;
    for (ifa = list; ifa != NULL && result != NULL; ifa = ifa->ifa_next) {
        if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_INET)
            continue;
        (*env)->SetObjectArrayElement(env, result, i++, (*env)->NewStringUTF(env, ifa->ifa_name));
        (*env)->SetObjectArrayElement(env, result, i++, ipv4_string(env, ifa->ifa_addr));
        (*env)->SetObjectArrayElement(env, result, i++, ipv4_string(env, ifa->ifa_netmask));
    }
    freeifaddrs(list);
    return result;
}

JNIEXPORT void JNICALL
Java_com_zalrenex_maas360_android_maas360vpn_core_NativeUtils_jniclose(JNIEnv *env, jclass clazz, jint fd) {
    close(fd);
}

JNIEXPORT jstring JNICALL
Java_com_zalrenex_maas360_android_maas360vpn_core_NativeUtils_getNativeAPI(JNIEnv *env, jclass clazz) {
    struct utsname name;
    if (uname(&name) != 0)
        return (*env)->NewStringUTF(env, "unknown");
    return (*env)->NewStringUTF(env, name.machine);
}
