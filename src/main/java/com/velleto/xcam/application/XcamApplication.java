/*
 * Sets up crash reporting when the process starts and owns the app's single BLE link to the camera
 * devices. Each dialog method checks that Bluetooth is on, shows a device picker and starts a BLE
 * scan whose results are filtered by product name. After about 3.1 s a timer either connects to a
 * lone match by itself or leaves the list for the user to tap. Connecting registers a status
 * listener that records the address, subscribes to the read characteristic and sets the connected
 * flag. Incoming data is broadcast and passed to the single registered callback. The picker, scan,
 * send and disconnect code all share instance fields (device list, adapter, list view, dialog,
 * timer, product name, address), so each new dialog call replaces the state of the previous one.
 */
package com.velleto.xcam.application;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.mob.MobApplication;
import com.velleto.xcam.R;
import com.velleto.xcam.activity.Camera2Activity;
import com.velleto.xcam.activity.Camera2sActivity;
import com.velleto.xcam.activity.SelfieStickActivity;
import com.velleto.xcam.bt.ClientManager;
import com.velleto.xcam.bt.DeviceListAdapter;
import com.velleto.xcam.bt.XcamBleCallback;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DISCONNECTED;

public class XcamApplication extends MobApplication {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String 标签 = "XcamApplication";

    /*
    *存放查找到的蓝牙设备 */
    private List<SearchResult> mDevices;

    /*
    * ListView适配器
    * */
    private DeviceListAdapter mAdapter;

    /**
     * Timer for the scan window of the picker now open. Each dialog call creates it, and Close,
     * enter camera or a single-match connect cancel it and set it to null, which is why every
     * handler checks for null before cancelling.
     */
    public CountDownTimer cdt;

    /*
    * 产品名字来自avtivity
    * */
    private String 设备名字;

    // 蓝牙连接后保存到的蓝牙地址
    public String mac;

    /**
     * Only the connection status listener sets this true or false; 蓝牙发送数据 reads it to decide
     * whether to write at all. It starts as false, so the boxed value is never null.
     */
    public Boolean 蓝牙是否连接 = false;

    /*填写设备服务号 */
    public static final UUID UUID_蓝牙服务 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /*填写设备写特征值*/
    public static final UUID UUID_蓝牙写通道 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /*填写设备读特征值*/
    public static final UUID UUID_蓝牙读通道 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /*腾讯崩溃分析*/
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(标签,"onCreate");
        Context context = getApplicationContext();
        // 获取当前包名
        String packageName = context.getPackageName();
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Crash reports upload only from the main process. The value is true when the name read
        // from /proc equals the package name, or when it could not be read (null). A secondary
        // process, named with a ':' suffix after the package name, gets false.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // 初始化Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);

        /*初始化蓝牙*/
        mDevices = new ArrayList<>();
        // Every use in this class takes the client from ClientManager again. This listener only
        // logs Bluetooth being switched on or off; it touches neither the connection flag nor the
        // device list.
        ClientManager.getClient(this).registerBluetoothStateListener(new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                Log.i(标签, String.format("onBluetoothStateChanged %b", openOrClosed));
            }
        });
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline, for example /proc/1234/cmdline for pid 1234.
     * That file holds NUL-separated arguments, and trim strips the trailing NULs because
     * String.trim removes every char up to U+0020. Returns null when the file is empty or when
     * anything is thrown, and the reader is closed in finally on every path.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            // Guards the null that readLine returns at end of file, so trim is never called on
            // null.
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    //显示选择蓝牙对话框
    private AlertDialog selectDevicedialog;
    //蓝牙设备的列表
    private ListView deviceListView;
    /**
     * @param activity     主界面类
     * @param 设备名字         产品名称
     * @param 是否跳转 true增加(进入相机)按钮
     */
    public void 显示选择蓝牙连接对话框(final Activity activity, final String 设备名字, final boolean 是否跳转) {
        // With Bluetooth off, only a toast is shown and nothing else runs. Otherwise the product
        // name, adapter, list view, dialog and timer fields are all overwritten, so a later call
        // to any overload replaces this picker's state.
        if (!ClientManager.getClient(this).isBluetoothOpened()) {
            Toast.makeText(activity, getString(R.string.please_open_bluetooth), Toast.LENGTH_SHORT).show();
        } else {
            // Stored in the field before the scan starts, because onDeviceFounded filters results
            // by this field, not by the parameter.
            this.设备名字 = 设备名字;
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(activity);
            normalDialog.setTitle(getString(R.string.connect_device));
            final View blueToothView = LayoutInflater.from(activity).inflate(R.layout.connect_bluetooth_dialog, null);
            normalDialog.setView(blueToothView);
            // Cancels the timer so onFinish does not run after the picker is gone, and stops the
            // scan. AlertDialog's own button handling dismisses the dialog.
            normalDialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(标签,"关闭按钮");
                    if (cdt != null) {
                        cdt.cancel();
                        cdt = null;
                    }
                    ClientManager.getClient(XcamApplication.this).stopSearch();
                }
            });

            //不按进入相机的时候屏蔽这个代码
            if (是否跳转) {
                // Added only when 是否跳转 is true. It navigates without connecting: it stops the
                // timer and the scan, then starts the camera screen chosen by product name. Any
                // other name starts nothing.
                normalDialog.setPositiveButton(getString(R.string.enter_camera),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(标签,"进入相机按钮");
                                if (cdt != null) {
                                    cdt.cancel();
                                    cdt = null;
                                }
                                ClientManager.getClient(XcamApplication.this).stopSearch();

                                /*跳转相机界面*/
                                if("锐拍2s".equals(设备名字)){
                                    Log.i(标签,"示例2s");
                                    Intent intent = new Intent(activity, Camera2sActivity.class);
                                    activity.startActivity(intent);

                                }else if("锐拍T3".equals(设备名字)){
                                    Log.i(标签,"示例T3");
                                    Intent intent = new Intent(activity, SelfieStickActivity.class);
                                    activity.startActivity(intent);
                                }

                            }
                        });
            }


            final ProgressBar progressBar = (ProgressBar) blueToothView.findViewById(R.id.progressBar);
            deviceListView = (ListView) blueToothView.findViewById(R.id.BlueToothListView);
            // Each call gets a new adapter. mSearchResponse pushes results into whichever adapter
            // this field holds, so the latest picker is the one that fills.
            mAdapter = new DeviceListAdapter(activity);
            deviceListView.setAdapter(mAdapter);
            // A row tap connects to the address shown in that row's R.id.mac text, not to an entry
            // looked up in mDevices by position. The scan is stopped and the dialog dismissed
            // first. The status listener is registered for the address before connect is issued;
            // that listener is where the address, notifications and flag get set.
            deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    TextView textView =(TextView) view.findViewById(R.id.mac);
                    String mac = textView.getText().toString();
                    ClientManager.getClient(XcamApplication.this).stopSearch();
                    // Dismissing ends the picker but leaves the timer running, so its onFinish
                    // still runs later with whatever mDevices holds then.
                    selectDevicedialog.dismiss();
                    ClientManager.getClient(XcamApplication.this).registerConnectStatusListener(mac, mBleConnectStatusListener);
                    // The response only logs success. A failed connect shows nothing here, and
                    // connection state comes only from the status listener.
                    ClientManager.getClient(XcamApplication.this).connect(mac, new BleConnectResponse() {
                        @Override
                        public void onResponse(int code, BleGattProfile data) {
                            if (code == REQUEST_SUCCESS) {
                                Log.i(标签, "连接成功1");
                            }
                        }
                    });

                    // Navigation follows right after connect is issued, without waiting for the
                    // result, so the camera screen can open while the link is still forming.
                    if (是否跳转) {
                        /*跳转相机界面*/
                        if("锐拍2s".equals(设备名字)){
                            Log.i(标签,"连接示例2s");
                            Intent intent = new Intent(activity, Camera2sActivity.class);
                            activity.startActivity(intent);

                        }else if("锐拍T3".equals(设备名字)){
                            Log.i(标签,"连接示例T3");
                            Intent intent = new Intent(activity, SelfieStickActivity.class);
                            activity.startActivity(intent);
                        }
                    }




                }
            });

            /*只搜索3秒*/
            cdt = new CountDownTimer(3100, 1000) {
                // Runs 3100 ms with 1000 ms ticks, and onTick is empty, so only onFinish matters.
                // It fires about 100 ms after the first 3000 ms scan round would end and acts on
                // the number of matches collected by then.
                @Override
                public void onTick(long millisUntilFinished) { //计时过程显示
                }

                @Override
                public void onFinish() { //计时完毕时触发
                    // Exactly one match connects by itself. Example: with 设备名字 "锐拍T3" and one
                    // device named "RPXMT3" found, the size is 1, so its address is connected, the
                    // dialog dismissed and, when 是否跳转 is true, SelfieStickActivity started.
                    // Calling cancel inside onFinish has no effect on a timer that has already
                    // finished.
                    if (mDevices.size() == 1) {
                        cdt.cancel();
                        cdt = null;
                        Toast.makeText(activity, getString(R.string.device_ps2), Toast.LENGTH_SHORT).show();
                        /*连接*/
                        String mac = mDevices.get(0).getAddress();
                        ClientManager.getClient(XcamApplication.this).stopSearch();
                        ClientManager.getClient(XcamApplication.this).registerConnectStatusListener(mac, mBleConnectStatusListener);
                        ClientManager.getClient(XcamApplication.this).connect(mac, new BleConnectResponse() {
                            @Override
                            public void onResponse(int code, BleGattProfile data) {
                                if (code == REQUEST_SUCCESS) {
                                    Log.i(标签, "连接成功1");
                                }
                            }
                        });
                        // A failure in dismiss is only printed, so the navigation below still
                        // runs.
                        try {
                            selectDevicedialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        /*如果有跳转界面的话直接进入界面*/
                        if (是否跳转) {
                            /*跳转相机界面*/
                            if("锐拍2s".equals(设备名字)){
                                Intent intent = new Intent(activity, Camera2sActivity.class);
                                activity.startActivity(intent);

                            }else if("锐拍T3".equals(设备名字)){
                                Intent intent = new Intent(activity, SelfieStickActivity.class);
                                activity.startActivity(intent);
                            }
                        }

                    } else if (mDevices.size() == 0) {
                        // With no match the scan is left running, so devices found later still
                        // appear in the list while the user waits or presses Close.
                        Toast.makeText(activity, getString(R.string.device_ps3), Toast.LENGTH_SHORT).show();
                        selectDevicedialog.show();
                    } else if (mDevices.size() > 1) {
                        // With several matches the user must pick a row; nothing in this branch
                        // calls stopSearch, so the list keeps filling.
                        Toast.makeText(activity, getString(R.string.device_ps4), Toast.LENGTH_SHORT).show();
                        selectDevicedialog.show();
                    }
                    // Runs in every branch: the list replaces the progress bar once the wait ends,
                    // even after a single-match connect has dismissed the dialog.
                    deviceListView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            };

            selectDevicedialog = normalDialog.create();
            // Neither a touch outside the dialog nor the back key closes it. Only Close, a row tap
            // or an auto-connect dismisses it.
            selectDevicedialog.setCanceledOnTouchOutside(false);
            selectDevicedialog.setCancelable(false);
            selectDevicedialog.show();
            // The list is hidden and the spinner shown during the wait; onFinish swaps them back.
            deviceListView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The timer starts before the scan is requested, and from here both run on their own.
            // onSearchStarted clears mDevices, so the count in onFinish covers only this scan.
            cdt.start();
            Log.i(标签,"显示对话框");
            SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 100) // 扫BLE设备100次，每次3s
                .build();
            // Results arrive at the shared mSearchResponse, which adds matches to mDevices and
            // refreshes mAdapter.
            ClientManager.getClient(XcamApplication.this).search(request, mSearchResponse);
        }
    }


    /**
     * Same flow as the Activity overload, except that every message goes to the activity's 显示消息
     * instead of a toast, so the activity decides how it is shown.
     */
    public void 显示选择蓝牙连接对话框(final Camera2Activity activity, final String 设备名字, final boolean 是否跳转) {
        if (!ClientManager.getClient(this).isBluetoothOpened()) {
            activity.显示消息(getString(R.string.please_open_bluetooth));
        } else {
            this.设备名字 = 设备名字;
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(activity);
            normalDialog.setTitle(getString(R.string.connect_device));
            final View blueToothView = LayoutInflater.from(activity).inflate(R.layout.connect_bluetooth_dialog, null);
            normalDialog.setView(blueToothView);
            normalDialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(标签,"关闭按钮");
                    if (cdt != null) {
                        cdt.cancel();
                        cdt = null;
                    }
                    ClientManager.getClient(XcamApplication.this).stopSearch();
                }
            });

            //不按进入相机的时候屏蔽这个代码
            if (是否跳转) {
                normalDialog.setPositiveButton(getString(R.string.enter_camera),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(标签,"进入相机按钮");
                                if (cdt != null) {
                                    cdt.cancel();
                                    cdt = null;
                                }
                                ClientManager.getClient(XcamApplication.this).stopSearch();

                                /*跳转相机界面*/
                                if("锐拍2s".equals(设备名字)){
                                    Log.i(标签,"示例2s");
                                    Intent intent = new Intent(activity, Camera2sActivity.class);
                                    activity.startActivity(intent);

                                }else if("锐拍T3".equals(设备名字)){
                                    Log.i(标签,"示例T3");
                                    Intent intent = new Intent(activity, SelfieStickActivity.class);
                                    activity.startActivity(intent);
                                }

                            }
                        });
            }


            final ProgressBar progressBar = (ProgressBar) blueToothView.findViewById(R.id.progressBar);
            deviceListView = (ListView) blueToothView.findViewById(R.id.BlueToothListView);
            mAdapter = new DeviceListAdapter(activity);
            deviceListView.setAdapter(mAdapter);
            deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    TextView textView =(TextView) view.findViewById(R.id.mac);
                    String mac = textView.getText().toString();
                    ClientManager.getClient(XcamApplication.this).stopSearch();
                    selectDevicedialog.dismiss();
                    ClientManager.getClient(XcamApplication.this).registerConnectStatusListener(mac, mBleConnectStatusListener);
                    ClientManager.getClient(XcamApplication.this).connect(mac, new BleConnectResponse() {
                        @Override
                        public void onResponse(int code, BleGattProfile data) {
                            if (code == REQUEST_SUCCESS) {
                                Log.i(标签, "连接成功1");
                            }
                        }
                    });

                    if (是否跳转) {
                        /*跳转相机界面*/
                        if("锐拍2s".equals(设备名字)){
                            Log.i(标签,"连接示例2s");
                            Intent intent = new Intent(activity, Camera2sActivity.class);
                            activity.startActivity(intent);

                        }else if("锐拍T3".equals(设备名字)){
                            Log.i(标签,"连接示例T3");
                            Intent intent = new Intent(activity, SelfieStickActivity.class);
                            activity.startActivity(intent);
                        }
                    }




                }
            });

            /*只搜索3秒*/
            cdt = new CountDownTimer(3100, 1000) {
                @Override
                public void onTick(long millisUntilFinished) { //计时过程显示
                }

                @Override
                public void onFinish() { //计时完毕时触发
                    if (mDevices.size() == 1) {
                        cdt.cancel();
                        cdt = null;
                        activity.显示消息(getString(R.string.device_ps2));
                        /*连接*/
                        String mac = mDevices.get(0).getAddress();
                        ClientManager.getClient(XcamApplication.this).stopSearch();
                        ClientManager.getClient(XcamApplication.this).registerConnectStatusListener(mac, mBleConnectStatusListener);
                        ClientManager.getClient(XcamApplication.this).connect(mac, new BleConnectResponse() {
                            @Override
                            public void onResponse(int code, BleGattProfile data) {
                                if (code == REQUEST_SUCCESS) {
                                    Log.i(标签, "连接成功1");
                                }
                            }
                        });
                        try {
                            selectDevicedialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        /*如果有跳转界面的话直接进入界面*/
                        if (是否跳转) {
                            /*跳转相机界面*/
                            if("锐拍2s".equals(设备名字)){
                                Intent intent = new Intent(activity, Camera2sActivity.class);
                                activity.startActivity(intent);

                            }else if("锐拍T3".equals(设备名字)){
                                Intent intent = new Intent(activity, SelfieStickActivity.class);
                                activity.startActivity(intent);
                            }
                        }

                    } else if (mDevices.size() == 0) {
                        activity.显示消息(getString(R.string.device_ps3));
                        selectDevicedialog.show();
                    } else if (mDevices.size() > 1) {
                        activity.显示消息(getString(R.string.device_ps4));
                        selectDevicedialog.show();
                    }
                    deviceListView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            };

            selectDevicedialog = normalDialog.create();
            selectDevicedialog.setCanceledOnTouchOutside(false);
            selectDevicedialog.setCancelable(false);
            selectDevicedialog.show();
            deviceListView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            cdt.start();
            Log.i(标签,"显示对话框");
            SearchRequest request = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(3000, 100) // 扫BLE设备100次，每次3s
                    .build();
            ClientManager.getClient(XcamApplication.this).search(request, mSearchResponse);
        }
    }



    /**
     * Has no enter-camera button and no navigation. Instead, the Bluetooth-off path, Close, a row
     * tap and a single-match connect each set the activity to portrait and make 界面布局 visible. In
     * the no-match and several-match branches nothing is restored until the user presses Close or
     * taps a row.
     */
    public void 显示选择蓝牙连接对话框(final Camera2Activity activity, final String 设备名字, final RelativeLayout 界面布局) {
        if (!ClientManager.getClient(this).isBluetoothOpened()) {
            Toast.makeText(activity, getString(R.string.please_open_bluetooth), Toast.LENGTH_SHORT).show();
            /*屏幕竖屏*/
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            /*显示菜单栏 */
            界面布局.setVisibility(RelativeLayout.VISIBLE);
        } else {
            this.设备名字 = 设备名字;
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(activity);
            normalDialog.setTitle(getString(R.string.connect_device));
            final View blueToothView = LayoutInflater.from(activity).inflate(R.layout.connect_bluetooth_dialog, null);
            normalDialog.setView(blueToothView);
            normalDialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(标签,"关闭按钮");
                    if (cdt != null) {
                        cdt.cancel();
                        cdt = null;
                    }
                    ClientManager.getClient(XcamApplication.this).stopSearch();
                    /*屏幕竖屏*/
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    /*显示菜单栏 */
                    界面布局.setVisibility(RelativeLayout.VISIBLE);
                }
            });


            final ProgressBar progressBar = (ProgressBar) blueToothView.findViewById(R.id.progressBar);
            deviceListView = (ListView) blueToothView.findViewById(R.id.BlueToothListView);
            mAdapter = new DeviceListAdapter(activity);
            deviceListView.setAdapter(mAdapter);
            deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    TextView textView =(TextView) view.findViewById(R.id.mac);
                    String mac = textView.getText().toString();
                    ClientManager.getClient(XcamApplication.this).stopSearch();
                    selectDevicedialog.dismiss();
                    ClientManager.getClient(XcamApplication.this).registerConnectStatusListener(mac, mBleConnectStatusListener);
                    ClientManager.getClient(XcamApplication.this).connect(mac, new BleConnectResponse() {
                        @Override
                        public void onResponse(int code, BleGattProfile data) {
                            if (code == REQUEST_SUCCESS) {
                                Log.i(标签, "连接成功1");
                            }
                        }
                    });
                    /*屏幕竖屏*/
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    /*显示菜单栏 */
                    界面布局.setVisibility(RelativeLayout.VISIBLE);
                }
            });

            /*只搜索3秒*/
            cdt = new CountDownTimer(3100, 1000) {
                @Override
                public void onTick(long millisUntilFinished) { //计时过程显示
                }

                @Override
                public void onFinish() { //计时完毕时触发
                    if (mDevices.size() == 1) {
                        cdt.cancel();
                        cdt = null;
                        Toast.makeText(activity, getString(R.string.device_ps2), Toast.LENGTH_SHORT).show();
                        /*连接*/
                        String mac = mDevices.get(0).getAddress();
                        ClientManager.getClient(XcamApplication.this).stopSearch();
                        ClientManager.getClient(XcamApplication.this).registerConnectStatusListener(mac, mBleConnectStatusListener);
                        ClientManager.getClient(XcamApplication.this).connect(mac, new BleConnectResponse() {
                            @Override
                            public void onResponse(int code, BleGattProfile data) {
                                if (code == REQUEST_SUCCESS) {
                                    Log.i(标签, "连接成功1");
                                }
                            }
                        });
                        // Orientation and layout are restored inside the try, after dismiss, so
                        // they run only if dismiss returns normally.
                        try {
                            selectDevicedialog.dismiss();
                            /*屏幕竖屏*/
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            /*显示菜单栏 */
                            界面布局.setVisibility(RelativeLayout.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (mDevices.size() == 0) {
                        Toast.makeText(activity, getString(R.string.device_ps3), Toast.LENGTH_SHORT).show();
                        selectDevicedialog.show();
                    } else if (mDevices.size() > 1) {
                        Toast.makeText(activity, getString(R.string.device_ps4), Toast.LENGTH_SHORT).show();
                        selectDevicedialog.show();
                    }
                    deviceListView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            };

            selectDevicedialog = normalDialog.create();
            selectDevicedialog.setCanceledOnTouchOutside(false);
            selectDevicedialog.setCancelable(false);
            selectDevicedialog.show();
            deviceListView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            cdt.start();
            Log.i(标签,"显示对话框");
            SearchRequest request = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(3000, 100) // 扫BLE设备100次，每次3s
                    .build();
            ClientManager.getClient(XcamApplication.this).search(request, mSearchResponse);
        }
    }

    /**
     * One response object serves every picker. It reads the 设备名字 and mAdapter fields when each
     * callback arrives, so it feeds whichever dialog call ran last.
     */
    private final SearchResponse mSearchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            Log.i(标签, "onSearchStarted");
            // Clearing here resets the list at the start of each scan. The list object stays the
            // same one that is handed to the adapter.
            mDevices.clear();
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            // contains uses SearchResult's equals, so a repeated report of a device already in the
            // list is skipped.
            if (!mDevices.contains(device)) {
                String 蓝牙名字 = device.getName();
                // Only advertised names listed for the current product are kept. Example: with
                // 设备名字 "锐拍2s", a device named "X-CAM 2S" is added and one named "X-CAM T3" is not.
                // A null name matches nothing, and any other product name keeps nothing, so the
                // timer reports no device.
                if("锐拍2s".equals(设备名字)){
                    if("<X-CAM SIGHT2S>".equals(蓝牙名字)){
                        mDevices.add(device);
                    }else if("X-CAM 2S".equals(蓝牙名字)){
                        mDevices.add(device);
                    }else if("RPXM2S".equals(蓝牙名字)){
                        mDevices.add(device);
                    }
                }else if("锐拍T3".equals(设备名字)){
                    if("X-CAM T3".equals(蓝牙名字)){
                        mDevices.add(device);
                    }else if("RPXMT3".equals(蓝牙名字)){
                        mDevices.add(device);
                    }
                }
                // The adapter is refreshed for every new device report, including reports that
                // were not added.
                mAdapter.setDataList(mDevices);
            }
        }

        @Override
        public void onSearchStopped() {
            Log.i(标签, "onSearchStarted");
        }

        @Override
        public void onSearchCanceled() {
            Log.i(标签, "onSearchCanceled");
        }
    };

    public String lastStatusMac="";
    /**
     * On connect, the address goes to both mac and lastStatusMac and notifications on the read
     * characteristic are requested. On disconnect only lastStatusMac and the flag change, so mac keeps the
     * last address until 断开蓝牙连接 clears it.
     */
    private final BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            if (status == STATUS_CONNECTED) {
                // The address from the event, not the tapped row, becomes the target for writes
                // and for 断开蓝牙连接.
                XcamApplication.this.mac = mac;
                lastStatusMac=mac;
                Log.i(标签, "XcamApplication.this.mac：" + XcamApplication.this.mac);
                /*监听蓝牙数据*/
                ClientManager.getClient(XcamApplication.this).notify(mac, UUID_蓝牙服务,
                        UUID_蓝牙读通道, mNotifyRsp);
                // The flag is set once notify has been requested, not once it succeeds, so writes
                // can begin before mNotifyRsp.onResponse reports the subscription.
                蓝牙是否连接 = true;
                // Callback calls are skipped when none is set.
                if(蓝牙连接事件 != null){
                    蓝牙连接事件.锐拍蓝牙连接();
                }
                Log.i(标签, "连接成功2");

            } else if (status == STATUS_DISCONNECTED) {
                // On disconnect only the flag and lastStatusMac change; no unnotify or cleanup
                // runs here.
                lastStatusMac=mac;
                蓝牙是否连接 = false;
                if(蓝牙连接事件 != null){
                    蓝牙连接事件.锐拍蓝牙断开();
                }
                Log.i(标签, "连接断开");
            }
        }
    };

    /*通知蓝牙数据*/
    private final BleNotifyResponse mNotifyRsp = new BleNotifyResponse() {
        // Incoming data goes out as the XCAM_BLE_DATA broadcast and to the registered callback.
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            Log.i(标签, "收到示例蓝牙数据1");
            // Receivers must match this action string and extra key; the extra holds the raw
            // notified bytes.
            Intent intent = new Intent("com.velleto.xcam.application.XcamApplication.XCAM_BLE_DATA");
            intent.putExtra("XCAM_BLE_DATA", value);
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            if (蓝牙连接事件 != null) {
                蓝牙连接事件.收到锐拍蓝牙数据(value);
            }
        }

        @Override
        public void onResponse(int code) {
            // Answers the notify request; only success is logged.
            if (code == REQUEST_SUCCESS) {
                Log.i(标签, "注册接收事件");
            }
        }
    };

    /*蓝牙发送数据*/
    public void 蓝牙发送数据(byte[] data) {
        // When the flag is false the data is dropped without a message. The write response is
        // ignored and exceptions are only printed, so the caller never learns whether the bytes
        // reached the device.
        if (蓝牙是否连接) {
            try {
                // Data goes to the write characteristic of the same service whose read
                // characteristic was subscribed, at the address last reported connected.
                ClientManager.getClient(XcamApplication.this).write(mac, UUID_蓝牙服务,UUID_蓝牙写通道, data, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




    /*断开蓝牙连接*/
    public void 断开蓝牙连接() {
        /*取消监听蓝牙的数据*/
        if(mac != null){
            // Runs only while an address is known: it unsubscribes, disconnects, then calls
            // clearRequest and refreshCache for that address. 蓝牙是否连接 is not changed here; it
            // becomes false when the status listener gets the disconnect event.
            ClientManager.getClient(XcamApplication.this).unnotify(mac, UUID_蓝牙服务,
                    UUID_蓝牙读通道, new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
            /*断开连接*/
            ClientManager.getClient(XcamApplication.this).disconnect(mac);
            ClientManager.getClient(XcamApplication.this).clearRequest(mac, 1);
            ClientManager.getClient(XcamApplication.this).refreshCache(mac);
            // Cleared after the four calls above have used the address, so a second call does
            // nothing.
            mac = null;
        }

    }

    /*蓝牙状态监听器*/
    private XcamBleCallback 蓝牙连接事件;
    /**
     * Only one callback is held. Setting a new one replaces the old, and null stops connect,
     * disconnect and data events.
     */
    public void 设置蓝牙事件(XcamBleCallback 蓝牙连接事件){
        this.蓝牙连接事件 = 蓝牙连接事件;
    }
}
