/*
 * Robolectric tests for Camera2sActivity in portrait with the rear camera. They cover the panorama
 * capture and stitch, time-lapse recording, remote control through IPCameraActivity, shutdown when
 * the screen closes, and the acceleration calibration entry. Every screen is opened through open,
 * which records its controller in started, so tearDown can destroy the screens. click runs posted
 * main-looper work after each click, and text finds a control by its visible label. Results that
 * other threads produce are polled with waitFor. scene and nv21 build deterministic picture and
 * frame inputs.
 */
package com.velleto.xcam.extras;

import static com.velleto.xcam.extras.Gimbal.idleFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.*;
import com.velleto.xcam.camera.XcamCamera;
import com.velleto.xcam.task.StitcherTask;
import com.velleto.xcam.thread.ControlServerThread;
import com.velleto.xcam.utils.MyUtils;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Camera2sActivity's panorama, time-lapse, remote and calibration jobs, in portrait (group 2). */
@RunWith(RobolectricTestRunner.class)
public class Camera2sExtrasTest {
    /**
     * Filled by open in opening order; tearDown walks it backwards, so screens opened from the
     * camera screen are destroyed before it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Class.forName("com.velleto.xcam.activity.MainActivity");
        // Saved photos and recordings land under XCAM/Photo and XCAM/TimeLapse on this storage,
        // which the tests list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // All tests use the rear camera.
        XcamCamera.摄像头ID = XcamCamera.后置摄像头;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The IP camera address is where the remote screen sends before any frame has arrived.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit() // the use log goes nowhere
                .putString(MyUtils.网络服务地址键, "http://127.0.0.1:9/")
                .putString(MyUtils.IP摄像头地址键, "127.0.0.1").commit();
    }

    @After
    public void tearDown() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
    }

    @Test
    public void panoramaCachesTurnedPicturesAndSavesTheStitchedPhotoOrToastsAFailure() throws Exception {
        Camera2sActivity a = openCamera();
        Gimbal gimbal = Gimbal.connect(a.锐拍应用);
        click(a.findViewById(R.id.设置模式按钮2));
        // Selects the 90-degree panorama mode, which hides the tracking button.
        click(a.findViewById(R.id.全景90度按钮2));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.跟踪按钮2).getVisibility());
        click(a.findViewById(R.id.快门按钮2));
        assertEquals("3", ((TextView) a.findViewById(R.id.倒计时文本框)).getText().toString());
        idleFor(3200);
        // After the three-second countdown the device receives an empty command.
        assertArrayEquals(new byte[0], gimbal.lastWrite()); // the start, sent to the device

        // The live cache list: pictures taken by 拍摄全景照片 show up in it from another thread, hence
        // the waitFor.
        List<Bitmap> cache = a.锐拍摄像头.获取全景缓存照片();
        a.锐拍摄像头.拍摄全景照片();
        waitFor(() -> cache.size() == 1);
        assertEquals(1280, cache.get(0).getWidth()); // a portrait picture, scaled and turned
        assertEquals(720, cache.get(0).getHeight());
        a.锐拍摄像头.recycleAllBitmap();
        Bitmap scene = scene(2400);
        // Three 1280-wide slices at x = 0, 560 and 1120; neighbours overlap by 720 columns and the
        // last ends exactly at the scene's 2400th column.
        for (int x = 0; x <= 1120; x += 560) {
            cache.add(Bitmap.createBitmap(scene, x, 0, 1280, 720));
        }
        new StitcherTask(a).execute(cache);
        // The stitch shows a progress dialog, then starts the next screen once the photo is saved.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        File[] photos = new File(Environment.getExternalStorageDirectory(), "XCAM/Photo").listFiles();
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        Bitmap panorama = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The slices span 2400 columns of the scene; the check only asks for more than 1800.
        assertTrue(panorama.getWidth() > 1800);

        // The started intent opens PPhotoFilterActivity, which must show the same saved panorama.
        ImageView shown = open(PPhotoFilterActivity.class, next).findViewById(R.id.photoImageView);
        assertEquals(panorama.getWidth(), ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        cache.add(scene(1280)); // unrelated pictures: the stitch fails
        cache.add(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        a.屏幕方向 = 0; // held sideways: stitching hides the screen and turns it to landscape
        new StitcherTask(a).execute(cache);
        // A failed stitch only toasts panorama_ps1; no screen is started and no second photo is
        // saved.
        waitFor(() -> a.getString(R.string.panorama_ps1).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.VISIBLE, a.界面布局.getVisibility()); // the screen is back as it was
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(1, photos[0].getParentFile().listFiles().length);
    }

    @Test
    public void timeLapseCountsDownThenRecordsToTimeLapseUntilTheShutterAgain() throws Exception {
        Camera2sActivity a = openCamera();
        Gimbal gimbal = Gimbal.connect(a.锐拍应用);
        // Switches to video before picking time-lapse, which swaps the top bar for the time-lapse
        // bar.
        click(a.findViewById(R.id.拍照或录像选择开关2));
        click(a.findViewById(R.id.设置模式按钮2));
        click(a.findViewById(R.id.延时摄影按钮2));
        ViewGroup bar = a.findViewById(R.id.竖屏顶部延时摄影布局2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.竖屏顶部布局2).getVisibility());
        // Clicking the camera_zoom_in label sets the time ratio to 30.
        click(text(bar, a.getString(R.string.camera_zoom_in)));
        assertEquals("30", ((TextView) a.findViewById(R.id.时间比例文本框2)).getText().toString());
        click(text(bar, a.getString(R.string.clockwise)));
        click(text(bar, a.getString(R.string.at_rest)));
        // After the clicks the bar is expected to offer the cnti_clockwise and medium_speed
        // labels.
        assertNotNull(text(bar, a.getString(R.string.cnti_clockwise)));
        assertNotNull(text(bar, a.getString(R.string.medium_speed)));

        View shutter = a.findViewById(R.id.快门按钮2);
        click(shutter);
        assertFalse(a.是否在录像);
        // Recording starts only after the three-second countdown; it creates one file in
        // XCAM/TimeLapse and writes ten zero bytes to the device.
        idleFor(3200);
        assertTrue(a.是否在录像);
        assertTrue(shutter.isShown());
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "XCAM/TimeLapse").listFiles().length);
        assertArrayEquals(new byte[10], gimbal.lastWrite());
        // A second shutter press stops the recording and shows the stop_recording toast.
        click(shutter);
        assertFalse(a.是否在录像);
        assertEquals(a.getString(R.string.stop_recording), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteSendsFramesToTheIPCameraScreenAndWritesItsCommandsToTheDevice() throws Exception {
        Camera2sActivity a = openCamera();
        Gimbal gimbal = Gimbal.connect(a.锐拍应用);
        click(a.findViewById(R.id.远程按钮2));
        click(a.findViewById(R.id.设置按钮2));
        click(text(a.findViewById(R.id.设置布局2), a.getString(R.string.camera_remote_control)));
        // The settings entry starts IPCameraActivity; open builds it from that intent.
        IPCameraActivity remote = open(IPCameraActivity.class, shadowOf(a).getNextStartedActivity());
        click(remote.findViewById(R.id.goLeftTextView)); // before any frame: to the address in the settings
        // The command leaves over the network and comes back to the device on other threads, so it
        // is polled.
        waitFor(() -> Arrays.equals("GoLeft".getBytes(StandardCharsets.UTF_8), gimbal.lastWrite()));

        // Message 0 carries a frame to the camera screen, which passes it on to the remote screen.
        a.主线程处理程序.obtainMessage(0, nv21()).sendToTarget();
        ImageView view = remote.findViewById(R.id.imageView);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Light half first in the buffer, and bottom row first, so the bottom of the shown picture
        // is light and the top is dark.
        assertEquals(640, shown.getHeight());
        assertTrue(Color.red(shown.getPixel(180, 20)) < 60); // the picture's top is dark
        assertTrue(Color.red(shown.getPixel(180, 620)) > 200);

        click(remote.findViewById(R.id.shutterImageView)); // to the frame's sender
        waitFor(() -> Arrays.equals("Shutter".getBytes(StandardCharsets.UTF_8), gimbal.lastWrite()));
        // Turns remote control off again.
        click(a.findViewById(R.id.远程按钮2)); // off
    }

    @Test
    public void closingTheScreenStopsBatteryPollingAndTheRemoteServer() throws Exception {
        Camera2sActivity a = openCamera();
        Gimbal gimbal = Gimbal.connect(a.锐拍应用);
        click(a.findViewById(R.id.远程按钮2));
        // Removed from started, so tearDown does not destroy it a second time.
        started.remove(started.size() - 1).pause().stop().destroy();
        a.锐拍应用.蓝牙发送数据(new byte[]{7});
        // In 16 seconds no battery poll or other command may follow the known write of {7}.
        idleFor(16000);
        assertArrayEquals(new byte[]{7}, gimbal.lastWrite());
        // The constructor throws if the remote server still holds the port.
        new DatagramSocket(ControlServerThread.PORT).close(); // the remote's port is free again
    }

    @Test
    public void calibrationAsksForTheDeviceThenOpensTheScreen() throws Exception {
        Camera2sActivity a = openCamera();
        click(a.findViewById(R.id.设置按钮2));
        View menu = a.findViewById(R.id.设置布局2);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // setUp connects no device, so the first try only hides the menu and toasts that the
        // device is disconnected.
        click(text(menu, a.getString(R.string.camera_calibrate_acceleration)));
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals(a.getString(R.string.bluetooth_connectivity_disconnected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        Gimbal.connect(a.锐拍应用);
        click(text(menu, a.getString(R.string.camera_calibrate_acceleration)));
        // With a device connected, the same entry first asks for confirmation; the positive button
        // opens AccelerationActivity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(AccelerationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the screen, then the host delivers the preview surfaces. */
    private Camera2sActivity openCamera() {
        Camera2sActivity a = open(Camera2sActivity.class, null);
        TextureView preview = a.findViewById(R.id.预览渲染视图);
        ((TextureView) a.findViewById(R.id.摄像头预览拷贝视图)).setSurfaceTexture(new SurfaceTexture(1));
        preview.setSurfaceTexture(new SurfaceTexture(2));
        // The test calls the availability listener itself, with a 1080x1920 size, then runs the
        // work it posts.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 1080, 1920);
        idleFor(0);
        return a;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and makes the screen visible.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    private static void click(View v) {
        v.performClick();
        // Runs main-looper work posted by the click before the next assertion.
        idleFor(0);
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the label exactly, or
     * null; for a view that is not a ViewGroup, the loop never runs.
     */
    private static View text(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = text(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for up to 30 seconds, running posted main-looper work and sleeping 20 ms between
        // checks so background threads can progress; it fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(0);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Coloured blocks, 720 high: any slice has corners to match. */
    private static Bitmap scene(int w) {
        Bitmap b = Bitmap.createBitmap(w, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // Fixed seed 7, so the same width always gives the same picture; different widths give
        // different pictures because the positions depend on w.
        Random r = new Random(7);
        Paint p = new Paint();
        // w·720/2000 rectangles: 864 for width 2400 and 460 for width 1280, each 10 to 69 pixels
        // per side, opaque and clipped at the edges.
        for (int i = 0; i < w * 720 / 2000; i++) {
            p.setColor(0xff000000 | r.nextInt(0xffffff));
            int x = r.nextInt(w), y = r.nextInt(720);
            canvas.drawRect(x, y, x + 10 + r.nextInt(60), y + 10 + r.nextInt(60), p);
        }
        return b;
    }

    /** A 360x640 NV21 frame, as the renderer gives the screen: bottom row first; a light bottom half, a dark top. */
    private static byte[] nv21() {
        byte[] f = new byte[360 * 640 * 3 / 2];
        for (int i = 0; i < 360 * 640; i++) {
            // The first 115200 luma bytes are 235 and the other 115200 are 16.
            f[i] = (byte) (i < 360 * 320 ? 235 : 16);
        }
        // All chroma bytes at 128 keep the frame grey.
        Arrays.fill(f, 360 * 640, f.length, (byte) 128);
        return f;
    }
}
