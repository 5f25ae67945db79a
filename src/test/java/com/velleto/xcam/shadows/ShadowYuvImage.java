/*
 * Converts the image's NV21 bytes pixel by pixel into an ARGB array covering only the requested
 * rectangle, then hands the array to a Bitmap for JPEG encoding and returns whether encoding
 * succeeded.
 */
package com.velleto.xcam.shadows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The platform's JPEG encoder for YUV images, which Robolectric lacks (its YuvImage.compressToJpeg
 * always answers false): the NV21 pixels of the rectangle are turned to RGB (BT.601) and encoded
 * by Bitmap.compress. Other formats are refused, as before.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // An empty rectangle returns false before any pixel is read.
        if (image.getYuvFormat() != ImageFormat.NV21 || rect.isEmpty()) {
            return false;
        }
        byte[] yuv = image.getYuvData();
        int height = image.getHeight(), stride = image.getStrides()[0];
        int[] pixels = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // Luma is stored offset by 16, so 16 maps to black.
                int l = (yuv[y * stride + x] & 0xff) - 16;
                // In NV21 the chroma plane starts after stride times height luma bytes and holds
                // one VU pair per 2x2 block; for x=5, y=3 the pair is in chroma row 1 at column 4.
                int uv = stride * height + (y / 2) * image.getStrides()[1] + (x & ~1);
                // NV21 stores V before U, and both are centred on 128.
                int v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                int r = clamp(1.164f * l + 1.596f * v);
                int g = clamp(1.164f * l - 0.392f * u - 0.813f * v);
                int b = clamp(1.164f * l + 2.017f * u);
                // The result is opaque ARGB, placed relative to the rectangle's top-left corner.
                pixels[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        bitmap.recycle();
        return ok;
    }

    private static int clamp(float c) {
        // Rounds, then limits the channel to 0..255 so out-of-range sums do not spill into other
        // channels.
        return Math.max(0, Math.min(255, Math.round(c)));
    }
}
