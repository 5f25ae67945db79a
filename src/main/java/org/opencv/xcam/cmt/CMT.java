/*
 * Declares the Java side of a native single-object tracker and a panorama stitcher. Every image is
 * passed as the native address of an OpenCV Mat, so each Mat must stay allocated while the call
 * runs. Tracking is a sequence on shared native state: OpenCMT once on a first frame, ProcessCMT
 * for each later frame, then CMTgetRect to read the box corners.
 */
package org.opencv.xcam.cmt;

/**
 * JNI entry points of the native library "native-lib" (src/main/cpp/cmt.cpp):
 * a single global object tracker and a panorama stitcher built on OpenCV.
 * The library is loaded by MainActivity, not here.
 */
public class CMT {

    /**
     * The private constructor keeps callers outside this class from making instances; everything
     * here is a static native.
     */
    private CMT() {
    }

    /** Starts tracking the box (x, y, w, h) in the image at Mat address matAddrGray (CV_8UC1, or 8UC3/8UC4). */
    public static native void OpenCMT(long matAddrGray, long x, long y, long w, long h);

    /** Follows the tracked box into the next image (same size and type as given to OpenCMT). */
    public static native void ProcessCMT(long matAddrGray);

    /**
     * null before OpenCMT; otherwise int[9]: top-left x,y [0],[1]; top-right x,y [2],[3];
     * bottom-left x,y [4],[5]; bottom-right x,y [6],[7]; [8] is 1 while the object is found, 0 when lost.
     */
    public static native int[] CMTgetRect();

    /**
     * Stitches the images at the non-zero addresses in0..in23 (CV_8UC3, or 8UC1/8UC4) into the Mat at
     * address out (CV_8UC3, same channel order as the inputs). Returns 0 on success, -1 when they cannot be stitched.
     */
    public static native int stitcher(long out,
            long in0, long in1, long in2, long in3, long in4, long in5,
            long in6, long in7, long in8, long in9, long in10, long in11,
            long in12, long in13, long in14, long in15, long in16, long in17,
            long in18, long in19, long in20, long in21, long in22, long in23);
}
