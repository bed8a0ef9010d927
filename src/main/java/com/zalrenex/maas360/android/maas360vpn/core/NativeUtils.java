/*
 * Declares native routines from the opvpnutil and jbcrypto libraries. Both libraries are loaded
 * when the class first initializes, so any use fails with an UnsatisfiedLinkError if either cannot
 * be loaded.
 */
package com.zalrenex.maas360.android.maas360vpn.core;

public class NativeUtils {

    public static void decryptCbc(byte[] from, int fromOfs, int size, final byte[] key,
                                  final byte[] iv, byte[] to) {
        // Forwards its arguments unchanged to the native CBC decryption routine.
        cbcdecrypt(from, fromOfs, size, key, iv, to);
    }

    public static native void cbcdecrypt(byte[] from, int fromOfs, int size, final byte[] key,
                                  final byte[] iv, byte[] to);

    public static native void jniclose(int fdint);

    public static native String[] getIfconfig();

    public native static String getNativeAPI();

    static {
        System.loadLibrary("opvpnutil");
        System.loadLibrary("jbcrypto");
    }
}
