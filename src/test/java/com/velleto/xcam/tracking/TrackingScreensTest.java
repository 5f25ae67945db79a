/*
 * Opens Camera2sActivity or SelfieStickActivity with Robolectric, gives their TextureViews
 * surfaces and connects the Gimbal test device through the app's Bluetooth client. Tests then feed
 * faces through ShadowPhoneCamera and synthetic NV21 frames through the activity's 主线程处理程序. They
 * read the face-box bitmap the screen shows in its ImageView and compare the packet last written
 * to the gimbal. Private state is reached by reflection, and waits idle the main looper
 * repeatedly, sleeping between tries, until the expected change appears or 15 s pass.
 */
package com.velleto.xcam.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.Camera2Activity;
import com.velleto.xcam.activity.Camera2sActivity;
import com.velleto.xcam.activity.SelfieStickActivity;
import com.velleto.xcam.application.XcamApplication;
import com.velleto.xcam.bt.ClientManager;
import com.velleto.xcam.camera.XcamCamera;
import com.velleto.xcam.extras.Gimbal;
import com.velleto.xcam.shadows.ShadowPhoneCamera;
import com.velleto.xcam.utils.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Both camera screens: camera faces and frames → face boxes and gimbal packets; locking; face lock. */
@RunWith(RobolectricTestRunner.class)
public class TrackingScreensTest {
    /**
     * The colours the tests expect on the drawn boxes, in ARGB: green for the face being followed,
     * white for others.
     */
    private static final int GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;

    /**
     * Kept from open so tearDown can pause, stop and destroy whichever screen the test opened.
     */
    private ActivityController<? extends Camera2Activity> controller;
    private Gimbal gimbal;

    @Before
    public void setUp() throws Exception {
        // Initializing MainActivity runs its static initializers before either screen starts.
        Class.forName("com.velleto.xcam.activity.MainActivity");
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
                .putString(MyUtils.网络服务地址键, "http://127.0.0.1:1/").commit();
        // The static camera choice is set before a screen opens, since it is shared across tests.
        XcamCamera.摄像头ID = XcamCamera.后置摄像头;
        field(ClientManager.class, "mClient").set(null, null); // a client for this test's application
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        field(ClientManager.class, "mClient").set(null, null);
    }

    @Test
    public void 锐拍2s_人脸成框并发包_点框锁定跟踪_丢失清框() throws Exception {
        Camera2sActivity a = open(Camera2sActivity.class);
        click(a, R.id.跟踪按钮2);
        // rear camera: the big face maps to (36,64)-(144,256) on the 360x640 box view, centre (90,160)
        faces(a, new Rect(-800, 200, -200, 800), new Rect(100, -300, 300, -100));
        // Green at x=36 on row 160 is the big face's left edge; white at (198,384) belongs to the
        // other face.
        Bitmap box = frame(a, 0);
        assertEquals(GREEN, box.getPixel(36, 160));
        assertEquals(WHITE, box.getPixel(198, 384));
        // steer toward (90,160): x (180-90)*0.6 = 54 at [5..6], y (160-320)*0.6 = -96 at [3..4]
        assertArrayEquals(new byte[]{0, 0, 0, (byte) 0xA0, (byte) 0xFF, 54, 0, 0, 0, 0}, lastWrite());

        // The tap is given in 360-wide box units and scaled to screen pixels inside tap.
        tap(a, 90, 160);
        assertEquals(a.getString(R.string.face_locking), ShadowToast.getTextOfLatestToast());
        followShiftedFace(a);
        // Bytes 5 and 6 form a little-endian signed X; with the face centre moved from 90 to 110,
        // (180-110)*0.6 gives 42, inside the asserted range.
        short x = (short) ((lastWrite()[5] & 0xff) | lastWrite()[6] << 8);
        assertTrue("steers less right once the target moved right: " + x, x > 30 && x < 50);
    }

    @Test
    public void T3_人脸成框并发包_锁定键跟踪_丢失清框() throws Exception {
        SelfieStickActivity a = open(SelfieStickActivity.class);
        click(a, R.id.跟踪按钮2);
        // zoom-out at the widest zoom keeps full strength; the lock key locks no face too small to follow
        ble(new byte[]{0x35, 50, 0x10, 0, 0});
        // A 20x20 face is small enough that the lock key that follows must not lock it.
        faces(a, new Rect(0, 0, 20, 20));
        frame(a, 0);
        ble(new byte[]{0x35, 50, 0, 0, 0x20});
        assertNotEquals(a.getString(R.string.face_locking), ShadowToast.getTextOfLatestToast());
        // front camera, mirrored: the big face again maps to (36,64)-(144,256)
        faces(a, new Rect(200, 200, 800, 800), new Rect(-300, -300, -100, -100));
        Bitmap box = frame(a, 0);
        assertEquals(GREEN, box.getPixel(36, 160));
        assertEquals(WHITE, box.getPixel(198, 384));
        // Y = 10000 - 90/360*10000 = 7500 (0x1D4C), X = 5000, xor at [10]
        assertArrayEquals(new byte[]{0x0a, 0x35, 0x01, 0x1D, 0x4C, 0x13, (byte) 0x88, 0, 0, 0x51, (byte) 0xA5}, lastWrite());

        ble(new byte[]{0x35, 50, 0, 0, 0x20});
        assertEquals(a.getString(R.string.face_locking), ShadowToast.getTextOfLatestToast());
        followShiftedFace(a);
        // Big-endian Y from bytes 3 and 4; a centre at x=110 gives 10000 - 110/360*10000, about
        // 6944.
        int y = (lastWrite()[3] & 0xff) << 8 | (lastWrite()[4] & 0xff);
        assertTrue("steers toward the moved target: " + y, y > 6600 && y < 7300);
    }

    @Test
    public void 人脸锁定_静止3秒开始倒计时_移开取消() throws Exception {
        SelfieStickActivity a = open(SelfieStickActivity.class);
        click(a, R.id.跟踪按钮2);
        click(a, R.id.人脸锁定按钮2);
        TextView countdown = a.findViewById(R.id.倒计时文本框);
        Rect face = new Rect(200, 200, 800, 800);
        faces(a, face);
        // Two frames with the same face give the screen a still face.
        frame(a, 0);
        frame(a, 0);
        // 2000 ms is not yet enough; after another 1100 ms, 3.1 s in all, the countdown shows 3.
        idleFor(2000);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        idleFor(1100);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("3", countdown.getText().toString());

        // Moving the face 300 driver units sideways is enough for the screen to drop the
        // countdown.
        face.offset(300, 0);
        faces(a, face);
        frame(a, 0);
        idle();
        assertEquals(View.INVISIBLE, countdown.getVisibility());
    }

    /** Frames for a locked face at (36,64)-(144,256): start, then the face 20 px to the right, then gone. */
    private void followShiftedFace(Camera2Activity a) throws Exception {
        // The first frame with dx 0 hands the texture under the locked box to the tracker, which
        // then switches myViewMode to 1.
        sendFrame(a, 0);
        waitFor(() -> get(a, "myViewMode").equals(1)); // OpenCMT done
        Bitmap box = frame(a, 20);
        int left = 0;
        // Scans row 160 from the left for the first green pixel, stopping at 359 so it stays
        // inside the 360-wide bitmap.
        while (left < 359 && box.getPixel(left, 160) != GREEN) {
            left++;
        }
        // The box should follow the texture moved 20 px right, from x=36 to about 56.
        assertTrue("CMT box left edge near 56: " + left, Math.abs(left - 56) <= 7);
        // A frame without texture makes the tracker lose the face; the screen then removes the box
        // bitmap.
        sendFrame(a, -1);
        waitFor(() -> shown(a) == null);
    }

    private <T extends Camera2Activity> T open(Class<T> type) throws Exception {
        // setup runs create, start, resume and makes the activity visible before the surfaces are
        // supplied.
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        controller = c;
        T a = c.get();
        TextureView preview = a.findViewById(R.id.预览渲染视图);
        ((TextureView) a.findViewById(R.id.摄像头预览拷贝视图)).setSurfaceTexture(new SurfaceTexture(1));
        preview.setSurfaceTexture(new SurfaceTexture(2));
        // The app's surface listener is called directly with 1080x1920, as if the preview surface
        // had just been created.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 1080, 1920);
        idle();
        // The gimbal is connected only once the camera path is set up, so every packet the test
        // reads comes after it.
        connectDevice((XcamApplication) a.getApplication());
        return a;
    }

    /** The 2s device of the extras tests, connected through the app's client and its status listener. */
    private void connectDevice(XcamApplication app) throws Exception {
        gimbal = Gimbal.connect(app);
        // Several idles let the connection steps posted one after another complete before the flag
        // is checked.
        for (int i = 0; i < 5; i++) {
            idle();
        }
        assertTrue(app.蓝牙是否连接);
    }

    private byte[] lastWrite() {
        // Idling first carries out any write still queued on the main looper.
        idle();
        return gimbal.lastWrite();
    }

    /** The camera reports faces (driver coordinates) to the listener the app set. */
    private static void faces(Camera2Activity a, Rect... rects) throws Exception {
        Camera.Face[] faces = new Camera.Face[rects.length];
        for (int i = 0; i < rects.length; i++) {
            faces[i] = new Camera.Face();
            faces[i].rect = new Rect(rects[i]);
            faces[i].score = 100;
        }
        // The Camera object is read from the field 摄像头 of the screen's 锐拍摄像头, and its shadow
        // delivers the faces.
        ShadowPhoneCamera camera = Shadow.extract(get(a.锐拍摄像头, "摄像头"));
        camera.detectFaces(faces);
        idle();
    }

    /**
     * An NV21 360x640 frame as the GL read-back gives it (rows bottom-up): flat gray with a
     * blocky texture over the face box (36,64)-(144,256) moved dx to the right; dx < 0: no texture.
     */
    private static void sendFrame(Camera2Activity a, int dx) {
        // 360x640 luma bytes plus half as many for chroma, 345600 in all; 128 everywhere is mid
        // gray with neutral colour.
        byte[] nv21 = new byte[360 * 640 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        Random r = new Random(3);
        // One random value per 8x8 block: 14 columns cover the 108-px width and 24 rows the 192-px
        // height; seed 3 gives every frame the same texture.
        byte[] blocks = new byte[14 * 24];
        r.nextBytes(blocks);
        for (int y = 64; y < 256 && dx >= 0; y++) {
            for (int x = 36; x < 144; x++) {
                // Rows are written bottom-up: face row y=64 goes to buffer row 575.
                nv21[(639 - y) * 360 + x + dx] = blocks[(y - 64) / 8 * 14 + (x - 36) / 8];
            }
        }
        // Message what 0 with the bytes as obj.
        Message m = a.主线程处理程序.obtainMessage(0, nv21);
        m.sendToTarget();
        idle();
    }

    /** Sends a frame and waits for the face-box view to get the box drawn from it. */
    private static Bitmap frame(Camera2Activity a, int dx) {
        Bitmap before = shown(a);
        sendFrame(a, dx);
        // The new bitmap is compared by reference, so a redraw with any new bitmap counts even
        // when its pixels are unchanged.
        waitFor(() -> shown(a) != null && shown(a) != before);
        return shown(a);
    }

    private static void ble(byte[] data) {
        // The action and extra the app's data receiver listens for, so the screen handles the
        // bytes as though the device sent them.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.velleto.xcam.application.XcamApplication.XCAM_BLE_DATA")
                .putExtra("XCAM_BLE_DATA", data));
        idle();
    }

    /** The box bitmap the face-box view shows, or null. */
    private static Bitmap shown(Activity a) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(R.id.XcamImageView)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    private static void tap(Activity a, float x, float y) {
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Screen pixels per box unit: a 1080-pixel-wide screen gives 3.
        float s = dm.widthPixels / 360f;
        View view = a.findViewById(R.id.XcamImageView);
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point, read by the view as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * s, y * s, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x * s, y * s, 0));
        idle();
    }

    private static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        idle();
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Walks up the superclass chain, so fields declared in Camera2Activity are found on
        // instances of its subclasses.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    private static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) {
        // 15 s of wall-clock time; each try idles the main looper and sleeps 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
