/*
 * Extends Robolectric's camera in three ways the app's camera code meets in turn. getParameters
 * fills in the size lists and zoom when they are missing. takePicture posts the shutter, raw and
 * JPEG callbacks to a handler, and the face listener the app sets is kept so tests can push faces
 * through detectFaces. videoSizes is static and shared by every camera, so a test that changes it
 * affects all cameras whose parameters are filled afterwards.
 */
package com.velleto.xcam.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The phone's camera for a Robolectric run (the host's part): Robolectric's camera with the
 * sizes a phone offers (preview, picture and video sizes; zoom) and a shutter that delivers a
 * real JPEG of the chosen picture size, shortly after, on the opening thread's looper. The
 * picture is gray with a red top-left quarter, so a saved photo shows which way it was turned.
 * Faces: {@link #detectFaces} hands faces to the listener the app set.
 */
@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {

    /**
     * Lists in the comma-separated WxH form the platform's Camera.Parameters parses for its
     * supported-size getters.
     */
    public static final String PREVIEW_SIZES = "1920x1080,1280x720,640x480";
    public static final String PICTURE_SIZES = "1920x1080,1600x1200,1280x720,640x480";
    public static final String VIDEO_SIZES = "1920x1080,1280x720,640x480";
    /** The video sizes offered; null: a camera that has none of its own (it records at preview sizes). */
    public static String videoSizes = VIDEO_SIZES;

    @RealObject
    private Camera camera;
    private Camera.FaceDetectionListener faceListener;
    /**
     * The handler is bound to the looper of the thread that creates the shadow, falling back to
     * the main looper; picture callbacks run only when that looper is idled.
     */
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        // max-zoom is the marker for parameters not yet filled in here; when it is present the
        // values are left as they are.
        if (parameters.get("max-zoom") == null) {
            parameters.set("preview-size-values", PREVIEW_SIZES);
            parameters.set("picture-size-values", PICTURE_SIZES);
            // When videoSizes is null, no video-size-values key is set, so the parameters report
            // no video sizes of their own.
            if (videoSizes != null) {
                parameters.set("video-size-values", videoSizes);
            }
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "99");
            parameters.set("zoom", "0");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        // The size is read when takePicture is called, so a picture size set before the posted
        // task runs does not change this shot.
        final Camera.Size size = getParameters().getPictureSize();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    // The raw callback gets null data, as on devices that give no raw buffer.
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    // The JPEG is encoded only inside the posted task, after shutter and raw,
                    // matching the order of the platform's callbacks.
                    jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
                }
            }
        });
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        faceListener = listener;
    }

    /** Reports faces to the app's face detection listener, as the camera would. */
    public void detectFaces(Camera.Face[] faces) {
        // Faces sent before the app sets a listener are dropped.
        if (faceListener != null) {
            faceListener.onFaceDetection(faces, camera);
        }
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red rectangle covers the top-left quarter: for 1920x1080 that is (0,0) to (960,540).
        canvas.drawRect(0, 0, width / 2f, height / 2f, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
