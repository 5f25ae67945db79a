/*
 * Exercises the camera screens under Robolectric, using camera sizes from ShadowPhoneCamera. open
 * builds a real screen and hands its two TextureViews their surfaces, as the system would. Tests
 * then press views and advance the main looper's clock with idleFor for countdowns and recording
 * timers. Results are checked as files under XCAM/Photo and XCAM/Video on mounted external
 * storage, and as view text and toasts. Device input comes from broadcast BLE frames, sensor
 * events and the Bluetooth shadows. The local SOAP server writes what it receives to a properties
 * file, which one test reads back.
 */
package com.velleto.xcam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.Camera2Activity;
import com.velleto.xcam.activity.Camera2sActivity;
import com.velleto.xcam.activity.SelfieStickActivity;
import com.velleto.xcam.application.XcamApplication;
import com.velleto.xcam.extras.Gimbal;
import com.velleto.xcam.server.XcamWebServiceStub;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** The camera screens' photo, video and device jobs, through the real screens (portrait, group 2). */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {

    /**
     * This is the action of the frame broadcast; frame() sends it so the screens react as if the
     * device had reported data.
     */
    private static final String BLE_DATA = "com.velleto.xcam.application.XcamApplication.XCAM_BLE_DATA";

    private final List<ActivityController<?>> started = new ArrayList<>();
    private XcamWebServiceStub server;
    /**
     * This is the file the server writes what it receives into. It is deleted right after
     * creation, so its appearing later shows the server has written.
     */
    private Path serverData;

    @Before
    public void setUp() throws Exception {
        Class.forName("com.velleto.xcam.activity.MainActivity");
        // External storage is marked as mounted, so the screens can save photos and videos to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The camera choice is static, so it is reset to the back camera before every test.
        XcamCamera.摄像头ID = XcamCamera.后置摄像头;
        serverData = Files.createTempFile("xcam-log", ".properties");
        Files.delete(serverData);
        server = XcamWebServiceStub.start(0, serverData);
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
                .putString(MyUtils.网络服务地址键, server.getSoapUrl()).commit();
    }

    @After
    public void tearDown() {
        // Every opened screen is destroyed, so nothing it registered outlives the test.
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void 单张拍照_照片按后置摄像头和竖屏转正存到XCAM_Photo() {
        Camera2sActivity a = open(Camera2sActivity.class);
        click(a, R.id.快门按钮2);

        // The photo is saved by a background task, so the test waits for the file and its toast.
        Bitmap photo = waitForPhoto(1);
        // Saved upright for portrait: 1080 wide and 1920 high.
        assertEquals(1080, photo.getWidth());
        assertEquals(1920, photo.getHeight());
        // the sensor's red top-left quarter is turned 90 degrees clockwise: top-right
        assertRed(photo, photo.getWidth() - 20, 20);
        assertGray(photo, 20, 20);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.photo_saved)));
    }

    @Test
    public void 延时3秒拍照_倒计时后拍_前置摄像头镜像() {
        SelfieStickActivity a = open(SelfieStickActivity.class);
        // Opens the mode panel, which holds the 3-second delay button.
        click(a, R.id.设置模式按钮2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.拍照模式选择布局2).getVisibility());
        click(a, R.id.延时3s拍照按钮2);
        click(a, R.id.快门按钮2);

        TextView countdown = a.findViewById(R.id.倒计时文本框);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("3", countdown.getText().toString());
        // The countdown steps once per second of looper time, and no photo exists before it ends.
        idleFor(1000);
        assertEquals("2", countdown.getText().toString());
        idleFor(1000);
        assertEquals("1", countdown.getText().toString());
        assertEquals(0, photos().length);

        // Another 1200 ms passes the end of the third second, so the countdown hides and the photo
        // is taken.
        idleFor(1200);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        Bitmap photo = waitForPhoto(1);
        assertEquals(1080, photo.getWidth());
        // front camera: turned 270 degrees and mirrored, the red quarter ends bottom-right
        assertRed(photo, photo.getWidth() - 20, photo.getHeight() - 20);
        assertGray(photo, 20, photo.getHeight() - 20);
    }

    @Test
    public void 录像_快门开始和停止_显示录像时间() {
        Camera2sActivity a = open(Camera2sActivity.class);
        // The switch sets the static flag in Camera2Activity to video, and the matching switch in
        // the other layout is checked as well.
        click(a, R.id.拍照或录像选择开关2);
        assertFalse(Camera2Activity.拍照或视频);
        assertTrue(((android.widget.CompoundButton) a.findViewById(R.id.拍照或录像选择开关0)).isChecked());

        click(a, R.id.快门按钮2);
        assertTrue(a.是否在录像);
        // Recording creates its file when it starts.
        assertEquals(1, videos().length);
        TextView time = a.findViewById(R.id.录像时间文本框2);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Slightly over two seconds lets the timer tick twice, so it reads 00:00:02.
        idleFor(2100);
        assertEquals("00:00:02", time.getText().toString());

        click(a, R.id.快门按钮2);
        assertFalse(a.是否在录像);
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertEquals(a.getString(R.string.stop_recording), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void 录像15秒短视频自动停止_Home键停止录像() {
        SelfieStickActivity a = open(SelfieStickActivity.class);
        click(a, R.id.拍照或录像选择开关2);
        click(a, R.id.设置模式按钮2);
        // In 15-second mode recording stops by itself: it is still running at 14 s and stopped by
        // 15.5 s.
        click(a, R.id.录像15秒按钮2);
        click(a, R.id.快门按钮2);
        assertTrue(a.是否在录像);
        idleFor(14000);
        assertTrue(a.是否在录像);
        idleFor(1500);
        assertFalse(a.是否在录像);

        click(a, R.id.设置模式按钮2);
        click(a, R.id.默认录像按钮2);
        click(a, R.id.快门按钮2);
        assertTrue(a.是否在录像);
        // The close-system-dialogs broadcast with reason "homekey", which Android sends when Home
        // is pressed, also stops recording.
        a.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertFalse(a.是否在录像);
        // Each recording leaves one file: the timed one and this one.
        assertEquals(2, videos().length);
    }

    @Test
    public void 选择照片分辨率_改变照片尺寸() {
        Camera2sActivity a = open(Camera2sActivity.class);
        // The resolution option is found by its text inside the portrait top bar.
        clickText(a, R.id.竖屏顶部布局2, a.getString(R.string.camera_resolution));
        ListView list = a.findViewById(R.id.照片分辨率选择列表2);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount()); // the sizes 1280 wide or more
        // Row 2 reads 1280x720; clicking it selects that photo size.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("1280x720  (16:9)", ((TextView) row.findViewById(R.id.rpTextView)).getText().toString());
        row.performClick();

        // A screen tap with no event closes the list.
        a.屏幕点击事件(null);
        assertEquals(View.INVISIBLE, list.getVisibility());
        click(a, R.id.快门按钮2);
        Bitmap photo = waitForPhoto(1);
        // The portrait photo uses the chosen size turned upright: 720 wide and 1280 high.
        assertEquals(720, photo.getWidth());
        assertEquals(1280, photo.getHeight());
    }

    @Test
    public void 只接预览视图的渲染器_也画帧() {
        // A renderer is built on a single TextureView outside any screen and fed one frame; the
        // test passes if nothing throws.
        TextureView preview = new TextureView(RuntimeEnvironment.getApplication());
        preview.setSurfaceTexture(new SurfaceTexture(2));
        XcamCameraGLRenderer renderer = new XcamCameraGLRenderer();
        renderer.初始化(RuntimeEnvironment.getApplication(), preview, 1);
        renderer.onFrameAvailable(renderer.初始化OpenGL纹理());
    }

    @Test
    public void 相机没有单独的视频尺寸_录像用预览尺寸() {
        // The camera reports no separate video sizes. The field is static, so finally restores it
        // for later tests.
        ShadowPhoneCamera.videoSizes = null;
        try {
            Camera2sActivity a = open(Camera2sActivity.class);
            assertEquals(2, ((ListView) a.findViewById(R.id.录像分辨率选择列表2)).getAdapter().getCount()); // 1920x1080, 1280x720
        } finally {
            ShadowPhoneCamera.videoSizes = ShadowPhoneCamera.VIDEO_SIZES;
        }
    }

    @Test
    public void 锐拍2s电量帧_显示电量_低于10提示() {
        Camera2sActivity a = open(Camera2sActivity.class);
        TextView battery = a.findViewById(R.id.蓝牙电量文本框2);
        // The two frames differ in one byte, and the shown level follows it: 55% in white, then 5%
        // in red with a low-power toast. The other layout's battery view shows the same value.
        frame(new byte[]{0x24, 0x12, 0, 0, 0, 0, 0, 55, 0, 0});
        assertEquals("55%", battery.getText().toString());
        assertEquals(a.getResources().getColor(R.color.colorWhite), battery.getCurrentTextColor());

        frame(new byte[]{0x24, 0x12, 0, 0, 0, 0, 0, 5, 0, 0});
        assertEquals("5%", ((TextView) a.findViewById(R.id.蓝牙电量文本框0)).getText().toString());
        assertEquals(a.getResources().getColor(R.color.colorRed), battery.getCurrentTextColor());
        assertEquals(a.getString(R.string.power_low), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void 锐拍T3帧_电量和快门拍照_低于10提示() {
        SelfieStickActivity a = open(SelfieStickActivity.class);
        // A frame in the other format shows its level and also leads to one saved photo.
        frame(new byte[]{0x35, 80, 0x20, 0, 0});
        assertEquals("80%", ((TextView) a.findViewById(R.id.蓝牙电量文本框2)).getText().toString());
        assertNotNull(waitForPhoto(1));

        // This frame gives 5% and a toast about the battery being under 10%.
        frame(new byte[]{0x35, 5, 0, 0, 0});
        assertEquals("5%", ((TextView) a.findViewById(R.id.蓝牙电量文本框2)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("电量低于10%"));
    }

    @Test
    public void 锐拍T3连接按钮_找到锐拍T3设备() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        SelfieStickActivity a = open(SelfieStickActivity.class);
        click(a, R.id.连接蓝牙按钮2);

        BluetoothDevice stick = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(stick).setName("X-CAM T3");
        // The device turns up as an LE scan result carrying its name. 3.2 s of looper time lets
        // the scan run and the screen announce the device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(stick, null, -50, 0));
        idleFor(3200);
        assertEquals(a.getString(R.string.device_ps2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void 打开拍摄界面后连上设备_记录使用日志和设备地址() throws Exception {
        open(Camera2sActivity.class);
        // Connecting after the screen opened makes the app send a usage log. The server records it
        // in serverData, which is polled until the first entry has a device address.
        Gimbal.connect((XcamApplication) RuntimeEnvironment.getApplication());
        Properties log = new Properties();
        waitFor(() -> {
            if (!serverData.toFile().exists()) {
                return false;
            }
            // The file may be read while the server is still writing it, so a read error just
            // means polling again.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(serverData.toFile()), StandardCharsets.UTF_8)) {
                log.load(in);
            } catch (Exception e) {
                return false;
            }
            return log.getProperty("log.0.MacAdd") != null;
        });
        assertEquals(Gimbal.MAC, log.getProperty("log.0.MacAdd"));
        assertEquals("Camera2sActivity", log.getProperty("log.0.AModuleID"));
    }

    @Test
    public void 手机横放_显示横屏控件且照片按横屏保存() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer has to exist before the screen opens; until an event arrives, the
        // portrait layout is shown.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Camera2sActivity a = open(Camera2sActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.方向布局2).getVisibility());

        // right side up: the gravity along the phone's x axis
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0, 0}).build());
        // After the event the orientation field is 0 and the layouts swap.
        assertEquals(0, a.屏幕方向);
        assertEquals(View.VISIBLE, a.findViewById(R.id.方向布局0).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.方向布局2).getVisibility());

        click(a, R.id.快门按钮0);
        Bitmap photo = waitForPhoto(1);
        // The landscape shutter saves a photo 1920 wide with red at the top-left, so the image is
        // not rotated.
        assertEquals(1920, photo.getWidth());
        assertRed(photo, 20, 20);
    }

    // ------------------------------------------------------------------ helpers

    /** Opens a screen as Android would, then the host delivers the preview surfaces. */
    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        started.add(c);
        T a = c.get();
        TextureView copy = a.findViewById(R.id.摄像头预览拷贝视图);
        TextureView preview = a.findViewById(R.id.预览渲染视图);
        // Both TextureViews get surfaces, but only the preview's listener is called, with a
        // portrait 1080x1920 size.
        copy.setSurfaceTexture(new SurfaceTexture(1));
        preview.setSurfaceTexture(new SurfaceTexture(2));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 1080, 1920);
        idle();
        return a;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void clickText(Activity a, int group, String text) {
        // findText searches depth-first for the first TextView under group whose text matches
        // exactly; the test fails if none does.
        View v = findText(a.findViewById(group), text);
        assertNotNull(text, v);
        v.performClick();
        idle();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void frame(byte[] data) {
        // The frame is sent system-wide under the extra "XCAM_BLE_DATA", and idle delivers it on
        // the main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BLE_DATA).putExtra("XCAM_BLE_DATA", data));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the looper's clock forward by ms and runs whatever falls due, which drives the
        // countdown and recording timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Unlike idleFor, this lets real time pass, for saves and network work on other threads, and
     * fails after 15 seconds.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static File[] list(String folder) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "XCAM/" + folder).listFiles();
        // listFiles returns null when the folder does not exist yet, which counts as no files.
        return files == null ? new File[0] : files;
    }

    private static File[] photos() {
        return list("Photo");
    }

    private static File[] videos() {
        return list("Video");
    }

    /** Waits for the count-th photo and its toast (SavePictureTask done), and decodes it. */
    private static Bitmap waitForPhoto(int count) {
        // The count must match exactly, so an extra photo also ends in a timeout. The check also
        // needs a toast naming a .jpg.
        waitFor(() -> photos().length == count && ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains(".jpg"));
        try {
            byte[] jpeg = Files.readAllBytes(photos()[count - 1].toPath());
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertRed(Bitmap b, int x, int y) {
        int c = b.getPixel(x, y);
        // Passes when red is above 200 and green below 60; the hex colour is the failure message.
        assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 60);
    }

    private static void assertGray(Bitmap b, int x, int y) {
        int c = b.getPixel(x, y);
        // Gray here means red and green within 30 of each other, which rules out the red quarter.
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.green(c)) < 30);
    }
}
