// Stand-in for the ArcSoft face tracking engine (a licensed engine that can't be had here):
// activation is a licence check this stand-in always refuses, so no face is ever tracked.
package com.arcsoft.facetracking;

import java.util.List;

/**
 * A face tracking engine without a licence. {@link #AFT_FSDK_InitialFaceEngine} answers
 * {@link AFT_FSDKError#MERR_NO_LICENCE} whatever the app id and key;
 * {@link #AFT_FSDK_FaceFeatureDetect} then answers the same code and finds no faces.
 */
public class AFT_FSDKEngine {

    /** Orientation priority: all orientations, 0 degrees first. */
    public static final int AFT_OPF_0_HIGHER_EXT = 5;

    /** Frame format: NV21 (YUV 4:2:0, interleaved VU plane). */
    public static final int CP_PAF_NV21 = 2049;

    public AFT_FSDKError AFT_FSDK_InitialFaceEngine(String appId, String sdkKey, int orientPriority,
                                                   int scale, int maxFaceNumber) {
        // The orientPriority, scale and maxFaceNumber arguments are ignored as well. The real
        // engine, given a valid app id and key, initialises and answers MOK.
        return new AFT_FSDKError(AFT_FSDKError.MERR_NO_LICENCE);
    }

    /** Finds no faces: clears result and answers the "not licensed / not initialised" code. */
    public AFT_FSDKError AFT_FSDK_FaceFeatureDetect(byte[] data, int width, int height, int format,
                                                  List<AFT_FSDKFace> result) {
        if (result != null) {
            result.clear();
        }
        return new AFT_FSDKError(AFT_FSDKError.MERR_NO_LICENCE);
    }

    public AFT_FSDKError AFT_FSDK_UninitialFaceEngine() {
        return new AFT_FSDKError(AFT_FSDKError.MOK);
    }
}
