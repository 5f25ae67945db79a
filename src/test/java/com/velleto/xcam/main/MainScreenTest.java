/*
 * Drives MainActivity under Robolectric: the tab bar and its fragments, the about screen, the
 * media list, the Bluetooth scan-and-connect dialog, the delivery of device data and the version
 * check. setUp grants the permissions, starts a local web-service stub whose URL it stores in the
 * app's preferences, reports the installed version as the latest and clears ClientManager's static
 * client, so each test starts from the same state. Devices are faked with Robolectric's adapter,
 * scanner and GATT shadows. Work that finishes off the main thread is awaited by idling the main
 * looper in a polling loop.
 */
package com.velleto.xcam.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.AboutUsActivity;
import com.velleto.xcam.activity.Camera2sActivity;
import com.velleto.xcam.activity.MainActivity;
import com.velleto.xcam.activity.MediaActivity;
import com.velleto.xcam.activity.VideoActivity;
import com.velleto.xcam.application.XcamApplication;
import com.velleto.xcam.bt.ClientManager;
import com.velleto.xcam.bt.XcamBleCallback;
import com.velleto.xcam.server.XcamWebServiceStub;
import com.velleto.xcam.ui.fragment.MainDeviceFragment;
import com.velleto.xcam.ui.fragment.MainMediaFragment;
import com.velleto.xcam.ui.fragment.MainNewsFragment;
import com.velleto.xcam.utils.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 9 (main screen) and issue 2's start test: MainActivity and what its tabs open. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The single remote device every Bluetooth test advertises; it is checked again in the dialog
     * row and in the application's mac field.
     */
    private static final String 设备地址 = "AA:BB:CC:00:11:22";

    private Application app;
    private XcamWebServiceStub 服务器;
    /**
     * The installed version code, read once so tests can report either the same version or one
     * above it.
     */
    private int 版本号;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted as on a phone that said yes before, so BaseActivity starts no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The URL stored below uses whatever port getPort reports for this stub.
        服务器 = XcamWebServiceStub.start(0);
        // commit writes synchronously, so the address is in place before any activity reads it.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString(MyUtils.网络服务地址键, "http://127.0.0.1:" + 服务器.getPort()
                        + "/cgi-bin/XCAMMobileWebSvr.dll/soap/IXCAMMobileWebSvr").commit();
        版本号 = MyUtils.getAppVersionCode(app);
        // Reporting the installed version as the latest keeps the check at start-up from showing a
        // dialog; the new-version test raises it by one.
        服务器.setLatestVersion(版本号, "http://127.0.0.1/xcam.apk");
        // ClientManager keeps one client for the process; give it this test's application.
        Field client = ClientManager.class.getDeclaredField("mClient");
        client.setAccessible(true);
        client.set(null, null);
    }

    @After
    public void tearDown() {
        // Tests that already stopped the server reach this second stop as well.
        服务器.stop();
    }

    @Test
    public void 启动后显示设备页() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The device tab is selected at start: its label is deep gray while the others stay gray.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_layout) instanceof MainDeviceFragment);
        assertEquals(颜色(R.color.colorDeepGray), 文字颜色(activity, R.id.device_TextView));
        assertEquals(颜色(R.color.colorGray), 文字颜色(activity, R.id.user_TextView));
        ListView 设备列表 = activity.findViewById(R.id.deviceListView);
        // Exactly two entries, in the order 点击产品 relies on: position 0 leads to Camera2sActivity,
        // position 1 to the other product.
        assertEquals(2, 设备列表.getAdapter().getCount());
        assertEquals("锐拍2s", 设备列表.getAdapter().getItem(0));
        assertEquals("锐拍T3", 设备列表.getAdapter().getItem(1));
    }

    @Test
    public void 切换页签换页面和颜色_资讯打开官网() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.media_TextView).performClick();
        // Idling lets the fragment transaction started by the click commit before the frame layout
        // is inspected.
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_layout) instanceof MainMediaFragment);
        assertEquals(颜色(R.color.colorDeepGray), 文字颜色(activity, R.id.media_TextView));
        assertEquals(颜色(R.color.colorGray), 文字颜色(activity, R.id.device_TextView));

        activity.findViewById(R.id.news_TextView).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_layout) instanceof MainNewsFragment);
        assertEquals(颜色(R.color.colorDeepGray), 文字颜色(activity, R.id.news_TextView));
        assertEquals(颜色(R.color.colorGray), 文字颜色(activity, R.id.media_TextView));
        // Only the intent is checked; no browser runs, so getNextStartedActivity returns what the
        // button asked for.
        activity.findViewById(R.id.openWebButton).performClick();
        Intent 网页 = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, 网页.getAction());
        assertEquals("http://www.vendor.example/", 网页.getDataString());
    }

    @Test
    public void 关于我们显示版本并打开官网() {
        MainActivity main = 打开我的页面();
        main.findViewById(R.id.aboutUsRelativeLayout).performClick();
        Intent 关于 = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), 关于.getComponent().getClassName());

        // The activity is built from the captured intent, so it sees the same extras MainActivity
        // put in.
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class, 关于).setup().get();
        assertEquals(MyUtils.getAppVersionName(app), ((TextView) activity.findViewById(R.id.versionTextView)).getText().toString());
        activity.findViewById(R.id.openWEBButton).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void 找到一台设备自动连接并打开相机界面() {
        // Bluetooth is on and the scan result is queued before the activity exists, so the first
        // LE scan the dialog starts finds this device.
        蓝牙(true);
        广播设备("X-CAM 2S", null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        点击产品(activity, 0);
        AlertDialog 对话框 = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(对话框.isShowing());
        ListView 列表 = 对话框.findViewById(R.id.BlueToothListView);
        // One row, because exactly one scan result was added.
        assertEquals(1, 列表.getAdapter().getCount());
        View 行 = 列表.getAdapter().getView(0, null, 列表);
        assertEquals(设备地址, ((TextView) 行.findViewById(R.id.mac)).getText().toString());

        // Advancing the clock 3.2 s runs every step due in that span; the test expects by then a
        // toast, the dialog closed and the camera screen started.
        ShadowLooper.idleMainLooper(3200, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.device_ps2), ShadowToast.getTextOfLatestToast());
        assertFalse(对话框.isShowing());
        Intent 相机 = shadowOf(activity).getNextStartedActivity();
        assertEquals(Camera2sActivity.class.getName(), 相机.getComponent().getClassName());
    }

    @Test
    public void 没有设备或蓝牙关闭时提示() {
        蓝牙(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        点击产品(activity, 1);
        Dialog 对话框 = ShadowDialog.getLatestDialog();
        对话框.onBackPressed(); // 返回键不关闭，只有关闭按钮停止搜索
        assertTrue(对话框.isShowing());
        // With no device advertised, 3.2 s later the dialog stays open with the list shown and the
        // progress bar hidden, and a toast tells the user.
        ShadowLooper.idleMainLooper(3200, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.device_ps3), ShadowToast.getTextOfLatestToast());
        assertTrue(对话框.isShowing());
        assertEquals(View.VISIBLE, 对话框.findViewById(R.id.BlueToothListView).getVisibility());
        assertEquals(View.GONE, 对话框.findViewById(R.id.progressBar).getVisibility());
        ((AlertDialog) 对话框).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        蓝牙(false);
        // Resetting the shadow makes getLatestDialog null unless the next click opens a new
        // dialog, which the last assert rules out.
        ShadowDialog.reset();
        点击产品(activity, 0);
        assertEquals(app.getString(R.string.please_open_bluetooth), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void 收到设备数据发广播并回调() {
        蓝牙(true);
        // A one-element array lets the anonymous interceptor hand the characteristic it creates
        // back to the test body after connect.
        final BluetoothGattCharacteristic[] 读通道 = new BluetoothGattCharacteristic[1];
        广播设备("X-CAM T3", new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                // The gimbal: service fff0 with the write channel and a notifying read channel.
                BluetoothGattService 服务 = new BluetoothGattService(XcamApplication.UUID_蓝牙服务,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                服务.addCharacteristic(new BluetoothGattCharacteristic(XcamApplication.UUID_蓝牙写通道,
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                读通道[0] = new BluetoothGattCharacteristic(XcamApplication.UUID_蓝牙读通道,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                // The standard Client Characteristic Configuration descriptor, through which
                // notifications on the read channel are switched on.
                读通道[0].addDescriptor(new BluetoothGattDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                服务.addCharacteristic(读通道[0]);
                shadowOf(gatt).addDiscoverableService(服务);
                // Without this the shadow does not accept notifications for the characteristic,
                // and the app's subscription to it would not take effect.
                shadowOf(gatt).allowCharacteristicNotification(读通道[0]);
                // Reports the link as connected to the app's callback as soon as it opens the GATT
                // connection.
                shadowOf(gatt).notifyConnection(设备地址);
            }
        });
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        XcamApplication 应用 = (XcamApplication) activity.getApplication();
        final List<byte[]> 广播数据 = new ArrayList<>();
        final List<byte[]> 回调数据 = new ArrayList<>();
        // Listens for the same action string the app broadcasts device data under, so the test can
        // count the broadcasts.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                广播数据.add(intent.getByteArrayExtra("XCAM_BLE_DATA"));
            }
        }, new IntentFilter("com.velleto.xcam.application.XcamApplication.XCAM_BLE_DATA"), Context.RECEIVER_NOT_EXPORTED);
        // The callback stands beside the broadcast; the test expects each bytes array on both
        // paths.
        应用.设置蓝牙事件(new XcamBleCallback() {
            public void 锐拍蓝牙连接() { }
            public void 锐拍蓝牙断开() { }
            public void 收到锐拍蓝牙数据(byte[] 数据) {
                回调数据.add(数据);
            }
        });

        点击产品(activity, 1);
        ShadowLooper.idleMainLooper(3200, TimeUnit.MILLISECONDS);
        // The extra idle runs tasks posted while the clock was advanced, such as the connection
        // callbacks.
        idle();
        assertTrue(应用.蓝牙是否连接);
        assertEquals(设备地址, 应用.mac);

        // Index 0 is safe because this test opens exactly one GATT connection to the address.
        BluetoothGatt gatt = shadowOf(远程设备()).getBluetoothGatts().get(0);
        byte[] 数据 = {0x35, 50, 0, 0, 0};
        // Calls the app's own GATT callback directly with the notification bytes, as the stack
        // would on a value change.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, 读通道[0], 数据);
        idle();
        // Exactly one copy on each path: a duplicate broadcast or callback would fail these
        // counts.
        assertEquals(1, 广播数据.size());
        assertArrayEquals(数据, 广播数据.get(0));
        assertEquals(1, 回调数据.size());
        assertArrayEquals(数据, 回调数据.get(0));
    }

    @Test
    public void 媒体页列出文件_视频打开播放界面() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.media_TextView).performClick();
        idle();
        ListView 列表 = activity.findViewById(R.id.mediaListView);
        // Before any file is written the list is empty.
        assertEquals(0, 列表.getAdapter().getCount());

        String 根目录 = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The two files get modification times 1000 and 2000 ms, so the video is the newer one;
        // the asserts below expect it on the first row.
        File 照片 = 保存文件(根目录 + "/XCAM/Photo/20240101120000", 1000L);
        File 视频 = 保存文件(根目录 + "/XCAM/Video/20240102120000", 2000L);
        // Leaving the tab and coming back makes the media fragment build its list again and so
        // pick up the files just written.
        activity.findViewById(R.id.device_TextView).performClick();
        idle();
        activity.findViewById(R.id.media_TextView).performClick();
        idle();
        列表 = activity.findViewById(R.id.mediaListView);
        assertEquals(2, 列表.getAdapter().getCount());
        View 第一行 = 列表.getAdapter().getView(0, null, 列表);
        assertEquals(视频.getName(), ((TextView) 第一行.findViewById(R.id.mediaNameTextView)).getText().toString());

        // Clicking the video row opens VideoActivity with the file's absolute path in the path
        // extra.
        列表.performItemClick(第一行, 0, 0);
        Intent 播放 = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), 播放.getComponent().getClassName());
        assertEquals(视频.getAbsolutePath(), 播放.getStringExtra("path"));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, 播放).setup().get();
        // Right after setup the play button is invisible.
        assertEquals(View.INVISIBLE, video.findViewById(R.id.videoPlay).getVisibility());
        assertEquals(照片.getName(), ((TextView) 列表.getAdapter().getView(1, null, 列表)
                .findViewById(R.id.mediaNameTextView)).getText().toString());

        // The remote screen's media button opens the same list in MediaActivity.
        MediaActivity media = Robolectric.setupActivity(MediaActivity.class);
        // MediaActivity finds the same two files in the same folders.
        idle();
        assertEquals(2, ((ListView) media.findViewById(R.id.container).findViewById(R.id.mediaListView)).getAdapter().getCount());
    }

    @Test
    public void 有新版本时显示下载对话框() {
        服务器.setLatestVersion(版本号 + 1, "http://127.0.0.1/xcam-new.apk");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The version check completes off the main thread, so the test polls until the dialog
        // appears.
        等到(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog 对话框 = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(对话框.isShowing());
        // The positive button opens the download URL the server reported.
        对话框.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent 下载 = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, 下载.getAction());
        assertEquals("http://127.0.0.1/xcam-new.apk", 下载.getDataString());
    }

    @Test
    public void 没有新版本或网络失败只在按钮检查时提示() {
        MainActivity activity = 打开我的页面();
        activity.findViewById(R.id.detectionUpdateButton).performClick();
        // Only a toast from the button's check is counted; the check at start-up returned before
        // it and added none.
        等到(() -> ShadowToast.shownToastCount() > 0);
        // The start's check ran first on the same serial executor and showed nothing.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.main_latest_version), ShadowToast.getTextOfLatestToast());

        // With the server down the next check fails, and the failure toast shows only because the
        // button asked; no dialog appears in either case.
        服务器.stop();
        activity.findViewById(R.id.detectionUpdateButton).performClick();
        等到(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(app.getString(R.string.main_check_version_fail), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Opens MainActivity on its user tab and checks the tab took the selected colour.
     */
    private MainActivity 打开我的页面() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.user_TextView).performClick();
        idle();
        assertEquals(颜色(R.color.colorDeepGray), 文字颜色(activity, R.id.user_TextView));
        return activity;
    }

    private void 点击产品(Activity activity, int 位置) {
        ListView 设备列表 = activity.findViewById(R.id.deviceListView);
        // The row view is taken from the adapter because the list is not laid out in the test; the
        // position doubles as the row id.
        设备列表.performItemClick(设备列表.getAdapter().getView(位置, null, 设备列表), 位置, 位置);
        idle();
    }

    private static BluetoothAdapter 适配器() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    private static BluetoothDevice 远程设备() {
        return 适配器().getRemoteDevice(设备地址);
    }

    private static void 蓝牙(boolean 打开) {
        shadowOf(适配器()).setEnabled(打开);
    }

    /** A device advertising its name, seen by the next LE scan; the interceptor plays its GATT side. */
    private static void 广播设备(String 名字, ShadowBluetoothDevice.BluetoothGattConnectionInterceptor 设备端) {
        // Builds one advertising structure: a length byte counting the type byte and the name,
        // type 0x09 for the complete local name, then the name; for an eight-byte name that is 9,
        // 0x09 and the eight bytes, ten in all.
        byte[] 名字字节 = 名字.getBytes(StandardCharsets.UTF_8);
        byte[] 广播 = new byte[名字字节.length + 2];
        广播[0] = (byte) (名字字节.length + 1);
        广播[1] = 0x09;
        System.arraycopy(名字字节, 0, 广播, 2, 名字字节.length);
        BluetoothDevice 设备 = 远程设备();
        // Without an interceptor the device gets no GATT behaviour from the test.
        if (设备端 != null) {
            shadowOf(设备).setGattConnectionInterceptor(设备端);
        }
        // RSSI -50 and timestamp 0; the scan result carries the parsed record, so the app can read
        // the name from it.
        shadowOf(适配器().getBluetoothLeScanner()).addScanResult(
                new ScanResult(设备, ScanRecord.parseFromBytes(广播), -50, 0));
    }

    private static File 保存文件(String 路径, long 时间) throws Exception {
        File 文件 = new File(路径);
        // Creates the XCAM folders under external storage, which the test runs start without.
        文件.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(文件)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The modification time is set after closing, since writing would change it again.
        文件.setLastModified(时间);
        return 文件;
    }

    private int 颜色(int id) {
        // Resources.getColor without a theme, matching the colours the labels were set from.
        return app.getResources().getColor(id);
    }

    private static int 文字颜色(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (AsyncTasks run on real threads), at most 10 s. */
    private static void 等到(Callable<Boolean> 条件) {
        // The limit is wall-clock time, because the awaited work runs on real threads while the
        // looper clock is paused.
        long 截止 = System.currentTimeMillis() + 10000;
        try {
            while (!条件.call()) {
                // The AssertionError this throws is not an Exception, so it passes the catch below
                // unchanged; only failures of the condition itself are wrapped.
                assertTrue("timed out", System.currentTimeMillis() < 截止);
                idle();
                // Sleeping gives the background threads time before the next idle delivers what
                // they posted.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
