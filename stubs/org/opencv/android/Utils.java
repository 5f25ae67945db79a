// Stand-in for OpenCV's Android helper class (Debian's OpenCV jar has no Android part):
// copies pixels between an ARGB_8888 Bitmap and an RGBA Mat through the OpenCV Java API.
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    private Utils() {
    }

    /**
     * Makes mat a CV_8UC4 RGBA copy of the bitmap, the size of the bitmap. The bytes are copied
     * as the bitmap holds them (R, G, B, A; colours premultiplied by alpha). A bitmap in another
     * config is first converted to ARGB_8888.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null || mat == null) {
            throw new IllegalArgumentException("bitmap and mat must not be null");
        }
        Bitmap src = bmp;
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            src = bmp.copy(Bitmap.Config.ARGB_8888, false);
        }
        try {
            int width = src.getWidth();
            int height = src.getHeight();
            int stride = src.getRowBytes();
            int rowLength = width * 4;
            ByteBuffer buffer = ByteBuffer.allocate(stride * height);
            src.copyPixelsToBuffer(buffer);
            byte[] pixels = buffer.array();

            mat.create(height, width, CvType.CV_8UC4);
            if (mat.isContinuous() && stride == rowLength) {
                mat.put(0, 0, pixels);
            } else {
                for (int row = 0; row < height; row++) {
                    mat.put(row, 0, pixels, row * stride, rowLength);
                }
            }
        } finally {
            if (src != bmp) {
                src.recycle();
            }
        }
    }

    /**
     * Copies mat into the bitmap, which must be a mutable ARGB_8888 bitmap of the mat's size.
     * mat may be CV_8UC4 (RGBA, copied as is), CV_8UC3 (RGB) or CV_8UC1 (gray); the last two are
     * converted to RGBA (alpha 255) first.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (bmp == null || mat == null) {
            throw new IllegalArgumentException("mat and bitmap must not be null");
        }
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("the bitmap must be ARGB_8888");
        }
        int width = mat.cols();
        int height = mat.rows();
        if (bmp.getWidth() != width || bmp.getHeight() != height) {
            throw new IllegalArgumentException("the bitmap is " + bmp.getWidth() + "x" + bmp.getHeight()
                    + " but the mat is " + width + "x" + height);
        }

        Mat rgba = mat;
        int type = mat.type();
        if (type == CvType.CV_8UC1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (type == CvType.CV_8UC3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else if (type != CvType.CV_8UC4) {
            throw new IllegalArgumentException("the mat must be CV_8UC1, CV_8UC3 or CV_8UC4, not "
                    + CvType.typeToString(type));
        }
        try {
            int stride = bmp.getRowBytes();
            int rowLength = width * 4;
            byte[] pixels = new byte[stride * height];
            if (rgba.isContinuous() && stride == rowLength) {
                rgba.get(0, 0, pixels);
            } else {
                byte[] row = new byte[rowLength];
                for (int r = 0; r < height; r++) {
                    rgba.get(r, 0, row);
                    System.arraycopy(row, 0, pixels, r * stride, rowLength);
                }
            }
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        } finally {
            if (rgba != mat) {
                rgba.release();
            }
        }
    }
}
