/*
 * Declares JNI bindings to the native signal_detector library. The static block loads the library
 * when the class is initialized, so the first call to any native method triggers loading.
 */
package com.syretor.jni;

public class DetectorNative {
    public static void loadLibrary(){
        System.loadLibrary("signal_detector");
    }
    public static native int clearAllInternalState();
    public static native int unloadAllDetectors();
    public static native int loadDetector(int sampleRate, String lua_source);
    public static native int[] pushSamples(short[] samples);
    public static native int preferredChunkSize();
    public static native int verifyLicense(String datapath, String configPath);

    static {
        loadLibrary();
    }
}
