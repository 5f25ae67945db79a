/*
 * Calls the app's native CMT functions directly on OpenCV Mats. One test starts tracking a random
 * 30x30 patch, moves it and checks the reported rectangle and flag, then checks the flag on a
 * blank frame. The other cuts two overlapping strips from one synthetic scene, expects the
 * stitcher to join them, and expects it to refuse a strip from a different scene.
 */
package com.velleto.xcam.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.xcam.cmt.CMT;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

/** native-lib: the tracker and the stitcher. */
@RunWith(RobolectricTestRunner.class)
public class NativeTrackingTest {

    @Before
    public void loadLibraries() throws Exception {
        // Class.forName initializes MainActivity, running its static initializers before any CMT
        // call.
        Class.forName("com.velleto.xcam.activity.MainActivity");
    }

    private static Mat flat() {
        // A 120x160 single-channel frame of uniform gray 128, with no features to track.
        return new Mat(120, 160, CvType.CV_8UC1, new Scalar(128));
    }

    @Test
    public void trackerFollowsShiftedPatternAndReportsLoss() {
        Mat first = flat();
        Mat block = new Mat(30, 30, CvType.CV_8UC1);
        // Random texture gives the tracker distinct points; it sits at rows 40..70 and columns
        // 40..70, matching the box passed to OpenCMT as x 40, y 40, width 30, height 30.
        Core.randu(block, 0, 256);
        block.copyTo(first.submat(40, 70, 40, 70));
        CMT.OpenCMT(first.getNativeObjAddr(), 40, 40, 30, 30);

        Mat shifted = flat();
        // The same patch moved 10 right and 5 down, to columns 50..80 and rows 45..75.
        block.copyTo(shifted.submat(45, 75, 50, 80));
        CMT.ProcessCMT(shifted.getNativeObjAddr());
        int[] r = CMT.CMTgetRect();
        assertEquals(9, r.length);
        assertEquals(1, r[8]);
        // r[0], r[1] should lie within 2 px of the new top-left (50,45) and r[6], r[7] near the
        // bottom-right (80,75); r[8] is 1 while the patch is found.
        assertTrue(Arrays.toString(r), Math.abs(r[0] - 50) <= 2 && Math.abs(r[1] - 45) <= 2);
        assertTrue(Arrays.toString(r), Math.abs(r[6] - 80) <= 2 && Math.abs(r[7] - 75) <= 2);

        // A flat frame has nothing to match, so the flag in r[8] drops to 0.
        CMT.ProcessCMT(flat().getNativeObjAddr());
        assertEquals(0, CMT.CMTgetRect()[8]);
    }

    /**
     * A 400x160 colour scene of 150 filled circles and rectangles; the fixed seed makes each
     * seed's scene the same on every run.
     */
    private static Mat scene(int seed) {
        Mat s = new Mat(160, 400, CvType.CV_8UC3, new Scalar(90, 90, 90));
        Random r = new Random(seed);
        for (int i = 0; i < 150; i++) {
            Scalar c = new Scalar(r.nextInt(256), r.nextInt(256), r.nextInt(256));
            Point p = new Point(r.nextInt(400), r.nextInt(160));
            if (i % 2 == 0) {
                Imgproc.circle(s, p, 3 + r.nextInt(10), c, -1);
            } else {
                Imgproc.rectangle(s, p, new Point(p.x + 4 + r.nextInt(16), p.y + 4 + r.nextInt(16)), c, -1);
            }
        }
        return s;
    }

    private static int stitch(Mat out, Mat a, Mat b) {
        // Passes the three Mats by native address; the remaining arguments are all zero.
        return CMT.stitcher(out.getNativeObjAddr(), a.getNativeObjAddr(), b.getNativeObjAddr(),
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void stitchesOverlappingImagesAndRefusesUnrelatedOnes() {
        Mat s = scene(7);
        // Left covers columns 0..240 and right 160..400, so they share 80 columns; a join should
        // be wider than 300.
        Mat left = s.submat(0, 160, 0, 240).clone();
        Mat right = s.submat(0, 160, 160, 400).clone();
        Mat out = new Mat();
        assertEquals(0, stitch(out, left, right));
        assertTrue(out.size().toString(), out.cols() > 300 && out.rows() > 100);

        // Seed 99 gives unrelated content, for which stitch returns -1.
        Mat other = scene(99).submat(0, 160, 0, 240).clone();
        assertEquals(-1, stitch(new Mat(), left, other));
    }
}
