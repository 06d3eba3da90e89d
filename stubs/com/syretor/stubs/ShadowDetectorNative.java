package com.syretor.stubs;

import com.syretor.amy.jni.NativeReturnCode;
import com.syretor.jni.DetectorNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native detector library "signal_detector", which cannot be had here: a
 * Robolectric shadow of {@link DetectorNative}. It does not recognise signals: every loaded
 * detector fires on a chunk whose peak amplitude reaches DETECTION_LEVEL. It knows no licence.
 */
@Implements(DetectorNative.class)
public class ShadowDetectorNative {
    public static final int CHUNK_SIZE = 1024;
    public static final int DETECTION_LEVEL = 8000;
    private static final int INVALID_CONFIGURATION = NativeReturnCode.INVALID_CONFIGURATION.getCode();

    private static final List<Integer> detectors = new ArrayList<>();

    @Resetter
    public static void reset() {
        detectors.clear();
    }

    @Implementation
    protected static void loadLibrary() {
    }

    @Implementation
    protected static synchronized int clearAllInternalState() {
        return 1;
    }

    @Implementation
    protected static synchronized int unloadAllDetectors() {
        detectors.clear();
        return 1;
    }

    /**
     * Gives a non-blank config the next id, from 0.
     */
    @Implementation
    protected static synchronized int loadDetector(int sampleRate, String config) {
        if (config == null || config.trim().isEmpty()) {
            return INVALID_CONFIGURATION;
        }
        int configId = detectors.size();
        detectors.add(configId);
        return configId;
    }

    /**
     * The ids of all loaded detectors when the chunk is loud enough, else none.
     */
    @Implementation
    protected static synchronized int[] pushSamples(short[] samples) {
        int peak = 0;
        for (short sample : samples) {
            peak = Math.max(peak, Math.abs(sample));
        }
        if (peak < DETECTION_LEVEL) {
            return new int[0];
        }
        int[] ids = new int[detectors.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = detectors.get(i);
        }
        return ids;
    }

    @Implementation
    protected static int preferredChunkSize() {
        return CHUNK_SIZE;
    }

    /**
     * No licence key exists: every licence is refused.
     */
    @Implementation
    protected static int verifyLicense(String license, String password) {
        return 0;
    }
}
