/*
 * Runs the selfie-stick camera screen: stick packets arrive by broadcast and drive camera actions,
 * while a worker thread steers the stick toward a face. The main handler stores each frame into
 * one of two yuvBytes slots and wakes FaceWorker through wait/notify on the activity. The worker
 * calls faceHandle, which detects faces (process() while recording, camera Face results otherwise)
 * or follows a locked face with CMT. Each result becomes a stick command from 自拍杆控制函数 and an
 * overlay bitmap posted back as message 1. myViewMode is the shared state: a tap or a stick button
 * sets START_CMT, and the next frame opens CMT and moves to VIEW_MODE_CMT.
 */
package com.velleto.xcam.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.bt.XcamBleCallback;
import com.velleto.xcam.camera.XcamCamera;
import com.velleto.xcam.utils.MyUtils;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.xcam.cmt.CMT;

/**
 * Implements XcamBleCallback so the application can report connect and disconnect here; incoming
 * stick data is handled from the broadcast path rather than from 收到锐拍蓝牙数据.
 */
public class SelfieStickActivity extends Camera2Activity implements XcamBleCallback {

    private static final String TAG = "飞鱼X1拍摄界面";
    /**
     * Each control exists four times, with suffixes 0, 2, 4 and 6, and every method below updates
     * all four together so the copies stay in step.
     */
    protected TextView 蓝牙电量文本框0;
    protected TextView 蓝牙电量文本框2;
    protected TextView 蓝牙电量文本框4;
    protected TextView 蓝牙电量文本框6;
    protected ImageView 跟踪按钮0;
    protected ImageView 跟踪按钮2;
    protected ImageView 跟踪按钮4;
    protected ImageView 跟踪按钮6;
    protected ImageView 人脸锁定按钮0;
    protected ImageView 人脸锁定按钮2;
    protected ImageView 人脸锁定按钮4;
    protected ImageView 人脸锁定按钮6;

    protected ImageView 连接蓝牙按钮0;
    protected ImageView 连接蓝牙按钮2;
    protected ImageView 连接蓝牙按钮4;
    protected ImageView 连接蓝牙按钮6;

    /**
     * This is the overlay the worker draws face boxes on, and it also receives the touches that
     * pick a face to lock.
     */
    protected ImageView 人脸识别框视图;
    public RelativeLayout 界面布局;

    // 触摸事件的监听器
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                // On release the touch is matched against the boxes of the last detection. A hit
                // with area over 100 starts CMT on that box and consumes the event, while any
                // checked box that is missed or too small drops back to plain detection.
                case MotionEvent.ACTION_UP:
                    // 松开时若点中某个人脸框，则锁定该人脸并启动CMT跟踪
                    if (null != rects) {
                        for (RectF rect : rects) {
                            if (是否在录像) {
                                // While recording, rects holds the unflipped boxes from process().
                                // They are mirrored vertically here the same way faceHandle
                                // mirrors them for drawing, so the touch is tested where the box
                                // appears. Example with 人脸识别分辨率高 480: top 100 and bottom 200
                                // become top 280 and bottom 380.
                                rect = new RectF(rect.left, 人脸识别分辨率高 - rect.bottom, rect.right, 人脸识别分辨率高 - rect.top);
                            }
                            // Screen coordinates are divided by 人脸识别分辨率比例 to reach detection
                            // resolution; with a ratio of 2, a tap at (400, 300) tests (200, 150).
                            int x = (int) (event.getX() / 人脸识别分辨率比例);
                            int y = (int) (event.getY() / 人脸识别分辨率比例);
                            if (rect.contains(x, y)) {
                                Rect r = new Rect(new Point(rect.left, rect.top), new Point(rect.right, rect.bottom));
                                // Boxes of 100 square units or less are rejected; for example a
                                // 9x9 box (area 81) does not start tracking.
                                if (r.area() > 100) {
                                    myTrackedBox = r;
                                    myViewMode = START_CMT;
                                    显示消息(getString(R.string.face_locking));
                                    return true;
                                } else {
                                    myViewMode = VIEW_MODE_RGBA;
                                }
                            } else {
                                myViewMode = VIEW_MODE_RGBA;
                            }
                        }
                    }
                    // Reached whenever no face was hit, including when rects is null, so an
                    // ordinary tap still goes to 屏幕点击事件.
                    屏幕点击事件(null);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Cleared when a home-key close-dialogs broadcast arrives and set again in onRestart. This
     * limits the recording handling in mReceiver to the first such broadcast while the screen is
     * in front.
     */
    private boolean 是否在前台 = true;

    @Override
    public void 加载界面() {
        setContentView(R.layout.activity_selfie_stick);
    }

    @Override
    public void 初始化界面() {
        // The camera ID is set before super.初始化界面 so it is already in place when the parent's
        // initialization runs.
        XcamCamera.摄像头ID = XcamCamera.前置摄像头;
        super.初始化界面();
        界面布局 = 通过ID寻找视图(R.id.界面布局);
        人脸识别框视图 = 通过ID寻找视图(R.id.XcamImageView);
        // 注册触摸事件
        人脸识别框视图.setOnTouchListener(onTouchListener);
        跟踪按钮0 = 通过ID寻找视图(R.id.跟踪按钮0);
        跟踪按钮2 = 通过ID寻找视图(R.id.跟踪按钮2);
        跟踪按钮4 = 通过ID寻找视图(R.id.跟踪按钮4);
        跟踪按钮6 = 通过ID寻找视图(R.id.跟踪按钮6);

        人脸锁定按钮0 = 通过ID寻找视图(R.id.人脸锁定按钮0);
        人脸锁定按钮2 = 通过ID寻找视图(R.id.人脸锁定按钮2);
        人脸锁定按钮4 = 通过ID寻找视图(R.id.人脸锁定按钮4);
        人脸锁定按钮6 = 通过ID寻找视图(R.id.人脸锁定按钮6);


        连接蓝牙按钮0 = 通过ID寻找视图(R.id.连接蓝牙按钮0);
        连接蓝牙按钮2 = 通过ID寻找视图(R.id.连接蓝牙按钮2);
        连接蓝牙按钮4 = 通过ID寻找视图(R.id.连接蓝牙按钮4);
        连接蓝牙按钮6 = 通过ID寻找视图(R.id.连接蓝牙按钮6);

        蓝牙电量文本框0 = 通过ID寻找视图(R.id.蓝牙电量文本框0);
        蓝牙电量文本框2 = 通过ID寻找视图(R.id.蓝牙电量文本框2);
        蓝牙电量文本框4 = 通过ID寻找视图(R.id.蓝牙电量文本框4);
        蓝牙电量文本框6 = 通过ID寻找视图(R.id.蓝牙电量文本框6);

        // The face engine is initialized here and released in onDestroy. Its error code is only
        // logged, and setup continues regardless of the result.
        err = engine.AFT_FSDK_InitialFaceEngine(appid, ft_key, 5, 16, 5);
        Log.d("com.arcsoft", "AFT_FSDK_InitialFaceEngine =" + err.getCode());

        // The worker starts now but blocks in wait until the main handler delivers a frame with
        // message 0, or until onDestroy sets stopFaceThread.
        faceThread = new Thread(new FaceWorker());
        faceThread.start();

    }

    @Override
    public void 初始化蓝牙() {
        // 将当前蓝牙事件设置为这个
        锐拍应用.设置蓝牙事件(this);

        // Registers mReceiver for stick data and close-system-dialogs broadcasts; onDestroy
        // unregisters it.
        注册接收蓝牙数据事件();

        // The icons show the link state at the moment of setup; later changes arrive through
        // 锐拍蓝牙连接 and 锐拍蓝牙断开.
        if (锐拍应用.蓝牙是否连接) {
            连接蓝牙按钮0.setImageResource(R.mipmap.bt_c);
            连接蓝牙按钮2.setImageResource(R.mipmap.bt_c);
            连接蓝牙按钮4.setImageResource(R.mipmap.bt_c);
            连接蓝牙按钮6.setImageResource(R.mipmap.bt_c);
        } else {
            连接蓝牙按钮0.setImageResource(R.mipmap.bt_nc);
            连接蓝牙按钮2.setImageResource(R.mipmap.bt_nc);
            连接蓝牙按钮4.setImageResource(R.mipmap.bt_nc);
            连接蓝牙按钮6.setImageResource(R.mipmap.bt_nc);
        }

    }

    @Override
    public void 锐拍蓝牙连接() {
        // View changes are posted with runOnUiThread so this callback can arrive on any thread;
        // 记录使用 runs there too, before the success message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                记录使用();
                显示消息(getString(R.string.bluetooth_connectivity_successful));
                连接蓝牙按钮0.setImageResource(R.mipmap.bt_c);
                连接蓝牙按钮2.setImageResource(R.mipmap.bt_c);
                连接蓝牙按钮4.setImageResource(R.mipmap.bt_c);
                连接蓝牙按钮6.setImageResource(R.mipmap.bt_c);
            }
        });
    }

    @Override
    public void 锐拍蓝牙断开() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                显示消息(getString(R.string.bluetooth_connectivity_disconnected));
                连接蓝牙按钮0.setImageResource(R.mipmap.bt_nc);
                连接蓝牙按钮2.setImageResource(R.mipmap.bt_nc);
                连接蓝牙按钮4.setImageResource(R.mipmap.bt_nc);
                连接蓝牙按钮6.setImageResource(R.mipmap.bt_nc);
            }
        });
    }

    /**
     * The device dialog opens only when no link exists. When 屏幕方向 is 0 or 4, the layout is hidden
     * and landscape is requested first, and 界面布局 is passed to the dialog.
     */
    public void 连接蓝牙(View view) {
        if (锐拍应用.蓝牙是否连接) {
            显示消息(getResources().getString(R.string.bluetooth_is_connectivity));
        } else {
            if (屏幕方向 == 0 || 屏幕方向 == 4) {
                界面布局.setVisibility(View.INVISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            锐拍应用.显示选择蓝牙连接对话框(this, "锐拍T3", 界面布局);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void 收到锐拍蓝牙数据(byte[] 数据) {
        // Packets are not acted on here; stick data is processed from the broadcast in mReceiver
        // through 收到广播锐拍蓝牙数据.
        Log.i(TAG, "收到飞鱼蓝牙数据2");
    }

    /**
     * Reads one stick packet: byte 1 is shown as the battery percent, byte 2 selects a camera
     * action, byte 3 a tracking action and byte 4 a lock or burst action. All three switches are
     * checked on the same packet.
     */
    public void 收到广播锐拍蓝牙数据(byte[] 数据) {
        // Packets shorter than 5 bytes are ignored because indices up to 4 are read, and only
        // packets whose first byte is 0x35 are acted on.
        if (数据 == null || 数据.length < 5) {
            return;
        }
        if (数据[0] == 0x35) {
            int 电量 = 数据[1];
            显示电量(蓝牙电量文本框0, 电量);
            显示电量(蓝牙电量文本框2, 电量);
            显示电量(蓝牙电量文本框4, 电量);
            显示电量(蓝牙电量文本框6, 电量);

            switch (数据[2]) {
                case 0x08://焦距+
                    int 变焦等级 = 锐拍摄像头.焦距增加();
                    Log.i("ASDFG", 变焦等级 + "");
                    // Zoom also weakens stick control through 控制力度 = 1 - 0.025 × level. For
                    // example, level 4 gives 0.9, so 自拍杆控制函数 moves the stick 10% less away from
                    // center.
                    控制力度 = 1 - 0.025 * 变焦等级;
                    break;
                case 0x10://焦距-
                    int 变焦等级2 = 锐拍摄像头.焦距减小();
                    Log.i("ASDFG", 变焦等级2 + "");
                    控制力度 = 1 - 0.025 * 变焦等级2;
                    break;
                case 0x20://快门
                    快门();
                    break;
                case 0x28://拍照录像切换
                    // The mode is switched directly. The listeners are then detached while the
                    // switches toggle, so the toggles only update their look and the listeners do
                    // not act on the change; they are reattached afterwards.
                    拍照或录像(!拍照或视频);
                    拍照或录像选择开关0.setCheckedChangeListener(null);
                    拍照或录像选择开关2.setCheckedChangeListener(null);
                    拍照或录像选择开关4.setCheckedChangeListener(null);
                    拍照或录像选择开关6.setCheckedChangeListener(null);
                    拍照或录像选择开关0.toggle();
                    拍照或录像选择开关2.toggle();
                    拍照或录像选择开关4.toggle();
                    拍照或录像选择开关6.toggle();

                    拍照或录像选择开关0.setCheckedChangeListener(checkedChangeListener0);
                    拍照或录像选择开关2.setCheckedChangeListener(checkedChangeListener2);
                    拍照或录像选择开关4.setCheckedChangeListener(checkedChangeListener4);
                    拍照或录像选择开关6.setCheckedChangeListener(checkedChangeListener6);
                    break;
                case 0x30://切换摄像头
                    切换摄像头(null);
                    break;
                default:
                    break;
            }
            switch (数据[3]) {
                case 0x01: //人脸识别跟踪关闭
                    是否跟踪 = false;
                    跟踪按钮0.setImageResource(R.mipmap.distrack);
                    跟踪按钮2.setImageResource(R.mipmap.distrack);
                    跟踪按钮4.setImageResource(R.mipmap.distrack);
                    跟踪按钮6.setImageResource(R.mipmap.distrack);
                    // Turning tracking off from the stick clears only the flag, the icons and the
                    // overlay image. Unlike 跟踪, it leaves camera face recognition and the timers
                    // as they are.
                    人脸识别框视图.setImageBitmap(null);
                    break;
                case 0x20://切换人脸识别跟踪
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Toggles tracking exactly as the on-screen button does.
                            跟踪(null);
                        }
                    });
                    break;
                default:
                    break;
            }
            switch (数据[4]) {
                case 0x20://跟踪时锁定/取消锁定最大人脸，否则拍照模式下连拍
                    // rects stays null until the first detection. Before that, or when tracking is
                    // off, this falls through to the burst branch when 拍照或视频 is set.
                    if (是否跟踪 && null != rects) {
                        // A second press while CMT is running cancels the lock and returns before
                        // the largest face is searched.
                        if (myViewMode == VIEW_MODE_CMT) {
                            myViewMode = VIEW_MODE_RGBA;
                            显示消息(getString(R.string.canceling_face_locking));
                            return;
                        }
                        // The largest box by area wins, with recording boxes flipped as in
                        // faceHandle. With no boxes, maxRect stays empty, its area is 0 and
                        // nothing is locked.
                        RectF maxRect = new RectF(0, 0, 0, 0);
                        for (RectF rect : rects) {
                            if (是否在录像) {
                                rect = new RectF(rect.left, 人脸识别分辨率高 - rect.bottom, rect.right, 人脸识别分辨率高 - rect.top);
                            }
                            if (rect.width() * rect.height() > maxRect.width() * maxRect.height()) {
                                maxRect = new RectF(rect);
                            }
                        }

                        Rect r = new Rect(new Point(maxRect.left, maxRect.top), new Point(maxRect.right, maxRect.bottom));
                        if (r.area() > 100) {
                            myTrackedBox = r;
                            myViewMode = START_CMT;
                            显示消息(getString(R.string.face_locking));
                        }
                    } else if (拍照或视频) {
                        锐拍摄像头.连拍5张();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    public void 注册接收蓝牙数据事件() {
        final IntentFilter filter = new IntentFilter();
        // The action string must match the one the sender broadcasts with, and the payload is read
        // from the XCAM_BLE_DATA extra.
        filter.addAction("com.velleto.xcam.application.XcamApplication.XCAM_BLE_DATA");
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void 进入录像界面(int 录像状态) {
        super.进入录像界面(录像状态);
        if (录像状态 == 0) {
            跟踪按钮0.setVisibility(View.INVISIBLE);
            跟踪按钮2.setVisibility(View.INVISIBLE);
            跟踪按钮4.setVisibility(View.INVISIBLE);
            跟踪按钮6.setVisibility(View.INVISIBLE);

            连接蓝牙按钮0.setVisibility(View.INVISIBLE);
            连接蓝牙按钮2.setVisibility(View.INVISIBLE);
            连接蓝牙按钮4.setVisibility(View.INVISIBLE);
            连接蓝牙按钮6.setVisibility(View.INVISIBLE);

            蓝牙电量文本框0.setVisibility(View.INVISIBLE);
            蓝牙电量文本框2.setVisibility(View.INVISIBLE);
            蓝牙电量文本框4.setVisibility(View.INVISIBLE);
            蓝牙电量文本框6.setVisibility(View.INVISIBLE);
        } else if (录像状态 == 1) {
            跟踪按钮0.setVisibility(View.VISIBLE);
            跟踪按钮2.setVisibility(View.VISIBLE);
            跟踪按钮4.setVisibility(View.VISIBLE);
            跟踪按钮6.setVisibility(View.VISIBLE);

            连接蓝牙按钮0.setVisibility(View.VISIBLE);
            连接蓝牙按钮2.setVisibility(View.VISIBLE);
            连接蓝牙按钮4.setVisibility(View.VISIBLE);
            连接蓝牙按钮6.setVisibility(View.VISIBLE);


            蓝牙电量文本框0.setVisibility(View.VISIBLE);
            蓝牙电量文本框2.setVisibility(View.VISIBLE);
            蓝牙电量文本框4.setVisibility(View.VISIBLE);
            蓝牙电量文本框6.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The text color is reset to white on each update so a battery that recovers loses the red
     * color. For example, 7 shows "7%" in red with the warning message, while 10 stays white.
     */
    private void 显示电量(TextView 蓝牙电量文本框, int 电量) {
        蓝牙电量文本框.setText(电量 + "%");
        蓝牙电量文本框.setTextColor(getResources().getColor(R.color.colorWhite));
        if (电量 < 10) {
            显示消息(getString(R.string.selfie_stick_ps1));
            蓝牙电量文本框.setTextColor(getResources().getColor(R.color.colorRed));
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and 收到广播锐拍蓝牙数据 can touch
     * views directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velleto.xcam.application.XcamApplication.XCAM_BLE_DATA".equals(action)) {
                byte[] data = intent.getByteArrayExtra("XCAM_BLE_DATA");
                // The length check repeats the one in 收到广播锐拍蓝牙数据 so short payloads are not logged.
                if (data == null || data.length < 5) {
                    return;
                }
                Log.i("BLE", MyUtils.bytesToHexString(data));
                收到广播锐拍蓝牙数据(data);
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String SYSTEM_REASON = "reason";
                String SYSTEM_HOME_KEY = "homekey";// home key
                String SYSTEM_HOME_KEY_LONG = "recentapps";// long home key
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // While in front and recording in one of the three listed 录像模式 values, 录像() is
                // called once; any other mode value makes no call. The flag is cleared either way,
                // so repeated home broadcasts do nothing until onRestart.
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {//短按home键
                    if (是否在前台) {
                        if (是否在录像) {
                            if ("默认".equals(录像模式)) {
                                录像();
                            } else if ("15s短视频".equals(录像模式)) {
                                录像();
                            } else if ("30s短视频".equals(录像模式)) {
                                录像();
                            }
                        }
                    }
                    是否在前台 = false;
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {//长按Home键
                    if (是否在前台) {
                        if (是否在录像) {
                            if ("默认".equals(录像模式)) {
                                录像();
                            } else if ("15s短视频".equals(录像模式)) {
                                录像();
                            } else if ("30s短视频".equals(录像模式)) {
                                录像();
                            }
                        }
                    }
                    是否在前台 = false;
                }
            }
        }
    };


    @Override
    public void onDestroy() {
        // The receiver is removed first so no packet is handled during teardown. The worker is
        // released next, the face engine is uninitialized, and the parent runs last.
        unregisterReceiver(mReceiver);
        // 唤醒正在等待新帧的人脸处理线程，让它退出
        synchronized (this) {
            // The flag is set and notify called under the same monitor the worker waits on, so the
            // worker either sees the flag before waiting or is woken from wait.
            stopFaceThread = true;
            notify();
        }
        err = engine.AFT_FSDK_UninitialFaceEngine();
        Log.d("com.arcsoft", "AFT_FSDK_UninitialFaceEngine =" + err.getCode());

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-arms the home-key handling in mReceiver.
        是否在前台 = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Changed only by 跟踪 and by the stick's 0x01 command. faceHandle reads it on the worker to
     * choose between processing and sleeping.
     */
    public boolean 是否跟踪 = false;
    /**
     * When set, photo-mode detection takes a picture once the largest face holds still; see
     * faceHandle.
     */
    public boolean 是否启用人脸锁定 = false;

    /**
     * Toggles tracking and everything tied to it: camera face recognition, the overlay, the
     * face-lock buttons and any running still-photo countdown.
     */
    public void 跟踪(View view) {
        if (是否跟踪) {
            是否跟踪 = false;
            跟踪按钮0.setImageResource(R.mipmap.distrack);
            跟踪按钮2.setImageResource(R.mipmap.distrack);
            跟踪按钮4.setImageResource(R.mipmap.distrack);
            跟踪按钮6.setImageResource(R.mipmap.distrack);

            人脸识别框视图.setVisibility(View.INVISIBLE);
            人脸识别框视图.setImageBitmap(null);
            锐拍摄像头.关闭人脸识别();
            // 静止拍照定时器 is nulled so faceHandle can start a new one later; 定时器 is only cancelled.
            if (null != 静止拍照定时器) {
                静止拍照定时器.cancel();
                静止拍照定时器 = null;
            }
            if (null != 定时器) {
                定时器.cancel();
            }
            倒计时文本框.setVisibility(View.INVISIBLE);

            人脸锁定按钮0.setVisibility(View.INVISIBLE);
            人脸锁定按钮2.setVisibility(View.INVISIBLE);
            人脸锁定按钮4.setVisibility(View.INVISIBLE);
            人脸锁定按钮6.setVisibility(View.INVISIBLE);

        } else {
            是否跟踪 = true;
            跟踪按钮0.setImageResource(R.mipmap.track);
            跟踪按钮2.setImageResource(R.mipmap.track);
            跟踪按钮4.setImageResource(R.mipmap.track);
            跟踪按钮6.setImageResource(R.mipmap.track);

            人脸识别框视图.setVisibility(View.VISIBLE);
            锐拍摄像头.开启人脸识别();
            人脸锁定按钮0.setVisibility(View.VISIBLE);
            人脸锁定按钮2.setVisibility(View.VISIBLE);
            人脸锁定按钮4.setVisibility(View.VISIBLE);
            人脸锁定按钮6.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Toggles the still-face auto photo. Turning it off also cancels a pending countdown and hides
     * its text.
     */
    public void 人脸锁定(View view) {
        if (是否启用人脸锁定) {
            是否启用人脸锁定 = false;
            人脸锁定按钮0.setImageResource(R.mipmap.facelock_w);
            人脸锁定按钮2.setImageResource(R.mipmap.facelock_w);
            人脸锁定按钮4.setImageResource(R.mipmap.facelock_w);
            人脸锁定按钮6.setImageResource(R.mipmap.facelock_w);

            if (null != 静止拍照定时器) {
                静止拍照定时器.cancel();
                静止拍照定时器 = null;
            }
            if (null != 定时器) {
                定时器.cancel();
            }
            倒计时文本框.setVisibility(View.INVISIBLE);
        } else {
            是否启用人脸锁定 = true;
            人脸锁定按钮0.setImageResource(R.mipmap.facelock_b);
            人脸锁定按钮2.setImageResource(R.mipmap.facelock_b);
            人脸锁定按钮4.setImageResource(R.mipmap.facelock_b);
            人脸锁定按钮6.setImageResource(R.mipmap.facelock_b);
        }
    }

    /**
     * After the parent switches cameras, face recognition is re-applied to match 是否跟踪.
     */
    @Override
    public void 切换摄像头(View view) {
        super.切换摄像头(view);
        if (是否跟踪) {
            锐拍摄像头.开启人脸识别();
        } else {
            锐拍摄像头.关闭人脸识别();
        }
    }

    @Override
    public void 主线程处理程序执行函数(Message 消息) {
        switch (消息.what) {
            case 0:
                byte[] YUV = (byte[]) 消息.obj;
                synchronized (SelfieStickActivity.this) {// 存入新帧并唤醒人脸处理线程
                    // The frame goes into the slot the worker is not reading. If the worker is
                    // still busy, a later frame overwrites this one, so only the newest frame is
                    // processed.
                    yuvBytes[faceChainIdx] = YUV;
                    faceFrameReady = true;
                    SelfieStickActivity.this.notify();
                }
                break;
            case 1:
                人脸识别框视图.setImageBitmap((Bitmap) 消息.obj);
                break;
            case 2:
                try {
                    // Exceptions from sending are caught and printed so a failed write does not
                    // escape the main thread's handler.
                    锐拍应用.蓝牙发送数据((byte[]) 消息.obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 10:
                faces = (Camera.Face[]) 消息.obj;
                break;
            default:
                break;
        }
    }

    /**
     * Consumer loop for the frame double buffer; it runs until stopFaceThread is set.
     */
    private class FaceWorker implements Runnable {

        @Override
        public void run() {
            long startTimeCMT;//定义一个CV_TT_CMT的开始时间戳
            long consumingTimeCMT;//定义CV_TT_CMT的耗时
            boolean 有新帧;
            do {
                startTimeCMT = System.nanoTime();
                synchronized (SelfieStickActivity.this) {// 等待新帧到来
                    try {
                        // The loop around wait guards against spurious wakeups. An interrupt is
                        // only printed, and the flags are read anyway.
                        while (!faceFrameReady && !stopFaceThread)
                            SelfieStickActivity.this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The flag is copied inside the lock. After a stop with no new frame, 有新帧 is
                    // false and faceHandle is skipped.
                    有新帧 = faceFrameReady;
                    if (faceFrameReady) {
                        // Flipping the index hands the just-filled slot to this thread as
                        // yuvBytes[1 - faceChainIdx] and points the main handler at the other
                        // slot. Example: a frame is stored in slot 0 while the index is 0; the
                        // index becomes 1, the worker reads slot 0, and the next frame goes to
                        // slot 1.
                        faceChainIdx = 1 - faceChainIdx;
                        faceFrameReady = false; //在锁内清除，不会盖掉随后到来的新帧
                    }
                }
                if (!stopFaceThread && 有新帧) {

                    // faceHandle reads this same slot on every path, so this one check covers them
                    // all.
                    if (yuvBytes[1 - faceChainIdx].length != 0)//防止取得数据导致FC
                        faceHandle();
                }
                // The timing includes the wait as well as processing; for example, 45,000,000 ns
                // is logged as 45.
                consumingTimeCMT = System.nanoTime() - startTimeCMT; //这里的单位为纳秒，100ms=100000000纳秒
                Log.i(TAG, "CMT.Time:" + consumingTimeCMT / 1000 / 1000 + "毫秒");
            } while (!stopFaceThread);
            Log.d(TAG, "Finish processing thread");
        }
    }

    /**
     * Builds one 11-byte stick command from a horizontal face position. y is not used, and the X
     * field is always 5000.
     */
    private void 自拍杆控制函数(float x, float y) {
        byte[] data = {0x0a, 0x35, 0x01, 0x13, (byte) 0x88, 0x13, (byte) 0x88, 00, 00, 0x51, 00};
        int Y值 = 5000;
        int X值 = 5000;

        // The horizontal position maps to 0–10000 across the detection width, mirrored for the
        // front camera. With width 640 and x 160, the rear camera gives 2500 and the front gives
        // 7500; a centered face at 320 gives 5000 on both.
        if (XcamCamera.摄像头ID == XcamCamera.后置摄像头) {
            Y值 = (int) (x / 人脸识别分辨率宽 * 10000f);
        } else if (XcamCamera.摄像头ID == XcamCamera.前置摄像头) {
            Y值 = 10000 - (int) (x / 人脸识别分辨率宽 * 10000f);
        }
        // The distance from 5000 is scaled by 控制力度; with 2500 and 0.9, the value sent is (−2500 ×
        // 0.9) + 5000 = 2750.
        byte[] bytesY = MyUtils.intToBytes((int) ((Y值 - 5000) * 控制力度) + 5000);
        byte[] bytesX = MyUtils.intToBytes(X值);
        // Bytes 1 and 0 from MyUtils.intToBytes replace the template's values at positions 3–4 and
        // 5–6.
        data[3] = bytesY[1];
        data[4] = bytesY[0];
        data[5] = bytesX[1];
        data[6] = bytesX[0];

        // The last byte is filled after all the fields, with MyUtils.getXor over the array while
        // data[10] is still 0.
        data[10] = MyUtils.getXor(data);
        锐拍应用.蓝牙发送数据(data);
        Log.i("Send BLE Data", MyUtils.bytesToHexString(data));
    }

    /**
     * Processes the frame in yuvBytes[1 - faceChainIdx] on the worker thread according to
     * myViewMode. When tracking is off it sleeps 500 ms, so frames arriving meanwhile collapse
     * into the newest.
     */
    public void faceHandle() {

        if (是否跟踪) {
            switch (myViewMode) {
                case VIEW_MODE_RGBA:
                    Log.d(TAG, "CMT Ready");
                    // Recording runs process() on the raw frame; otherwise the code relies on the
                    // Face array from message 10.
                    if (是否在录像) {
                        rects = process(yuvBytes[1 - faceChainIdx], 人脸识别分辨率宽, 人脸识别分辨率高);
                        Bitmap bitmap = Bitmap.createBitmap(人脸识别分辨率宽, 人脸识别分辨率高, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint();
                        paint.setColor(Color.RED);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2);
                        RectF maxRect = new RectF(0, 0, 0, 0);
                        for (RectF rect : rects) {
                            // Boxes from process() are flipped vertically for drawing only. rects
                            // keeps the unflipped values, which is why the touch and stick-button
                            // code flip them again.
                            rect = new RectF(rect.left, 人脸识别分辨率高 - rect.bottom, rect.right, 人脸识别分辨率高 - rect.top);
                            paint.setColor(Color.WHITE);
                            canvas.drawRect(rect, paint);
                            // Every face is outlined white, and the largest by area is redrawn
                            // green and drives the stick. With no faces, maxRect stays empty and
                            // no command is sent.
                            if (rect.width() * rect.height() > maxRect.width() * maxRect.height()) {
                                maxRect = new RectF(rect);
                            }
                        }
                        if (maxRect.width() * maxRect.height() > 0) {
                            paint.setColor(Color.GREEN);
                            canvas.drawRect(maxRect, paint);
                            自拍杆控制函数(maxRect.centerX(), maxRect.centerY());
                        }
                        Message message = 主线程处理程序.obtainMessage();
                        message.what = 1;
                        message.obj = bitmap;
                        message.sendToTarget();//交给主线程显示识别框
                        break;
                    } else {
                        Log.i("face system time", "程序运行时间1： " + 100 + "ms");
                        // faces holds whatever message 10 last stored. If it is null or empty, the
                        // code below clears the overlay and cancels the countdowns.
                        if (null != faces && faces.length >= 1) {
                            boolean myMirror = XcamCamera.摄像头ID == XcamCamera.前置摄像头;
                            // Maps camera face coordinates into detection resolution, mirrored for
                            // the front camera and with a 90-degree rotation; postRotate(0) leaves
                            // the matrix unchanged.
                            MyUtils.prepareMatrix(mMatrix, myMirror, 90, 人脸识别分辨率宽, 人脸识别分辨率高);
                            mMatrix.postRotate(0);
                            RectF[] rects = new RectF[faces.length];
                            for (int i = 0; i < faces.length; i++) {
                                mRect.set(faces[i].rect);
                                mMatrix.mapRect(mRect);
                                // Coordinates are truncated to whole numbers before they are
                                // stored.
                                rects[i] = new RectF((int) mRect.left, (int) mRect.top, (int) mRect.right, (int) mRect.bottom);
                            }
                            // Unlike the recording path, these boxes are stored already in display
                            // orientation.
                            this.rects = rects;
                            Bitmap bitmap = Bitmap.createBitmap(人脸识别分辨率宽, 人脸识别分辨率高, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            Paint paint = new Paint();
                            paint.setColor(Color.RED);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(2);
                            RectF maxRect = new RectF(0, 0, 0, 0);
                            for (RectF rect : rects) {
                                paint.setColor(Color.WHITE);
                                canvas.drawRect(rect, paint);
                                if (rect.width() * rect.height() > maxRect.width() * maxRect.height()) {
                                    maxRect = new RectF(rect);
                                }
                            }
                            if (maxRect.width() * maxRect.height() > 0) {
                                paint.setColor(Color.GREEN);
                                canvas.drawRect(maxRect, paint);
                                自拍杆控制函数(maxRect.centerX(), maxRect.centerY());
                            }
                            // The stillness check tests whether the largest face's center stays
                            // inside a 40x40 box around an earlier center. Example: a center of
                            // (200, 150) sets the box to (180, 130, 220, 170). A next center of
                            // (210, 160) is inside, so the countdown continues, while (230, 150)
                            // recenters the box and cancels the countdown.
                            if (是否启用人脸锁定 && this.人脸静止区域.contains(maxRect.centerX(), maxRect.centerY())) {
                                // A null timer means no countdown is running, so only one is
                                // started while the face stays still. It is created on the UI
                                // thread because CountDownTimer needs a looper.
                                if (null == 静止拍照定时器) {
                                    SelfieStickActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 人脸静止3秒后开始3秒倒计时拍照
                                            静止拍照定时器 = new CountDownTimer(3000, 1000) {
                                                public void onTick(long millisUntilFinished) {
                                                }

                                                public void onFinish() {
                                                    // After 3 s of stillness, the countdown text is
                                                    // shown starting at 3 and brought above the preview.
                                                    倒计时文本框.setText("3");
                                                    倒计时文本框.setVisibility(View.VISIBLE);
                                                    倒计时文本框.bringToFront();

                                                    if (null != 定时器) {
                                                        定时器.cancel();
                                                    }
                                                    // Runs 3100 ms with 1000 ms ticks. The extra 100 ms
                                                    // makes the first tick read 3 after integer
                                                    // division, then 2 and 1, before onFinish takes the
                                                    // photo.
                                                    定时器 = new CountDownTimer(3100, 1000) {
                                                        public void onTick(long millisUntilFinished) {
                                                            倒计时文本框.setText(millisUntilFinished / 1000 + "");
                                                        }

                                                        public void onFinish() {
                                                            倒计时文本框.setVisibility(View.INVISIBLE);
                                                            // 静止拍照定时器 is cleared after the photo, so a face that
                                                            // stays still starts a new cycle.
                                                            锐拍摄像头.拍照();
                                                            静止拍照定时器.cancel();
                                                            静止拍照定时器 = null;
                                                        }
                                                    };
                                                    定时器.start();
                                                }
                                            };
                                            静止拍照定时器.start();
                                        }
                                    });
                                }
                            } else {
                                // Otherwise (lock off, or the face moved), the reference box is
                                // recentered on the current face and any countdown is cancelled.
                                this.人脸静止区域 = new RectF(maxRect.centerX() - 20, maxRect.centerY() - 20, maxRect.centerX() + 20, maxRect.centerY() + 20);
                                SelfieStickActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != 静止拍照定时器) {
                                            静止拍照定时器.cancel();
                                            静止拍照定时器 = null;
                                        }
                                        if (null != 定时器) {
                                            定时器.cancel();
                                        }
                                        倒计时文本框.setVisibility(View.INVISIBLE);
                                    }
                                });

                            }
                            Message message = 主线程处理程序.obtainMessage();
                            message.what = 1;
                            message.obj = bitmap;
                            message.sendToTarget();//交给主线程显示识别框
                            break;
                        }
                        // Reached when no face is reported. A fresh transparent bitmap clears the
                        // overlay, and the countdowns stop.
                        Message message = 主线程处理程序.obtainMessage();
                        message.what = 1;
                        message.obj = Bitmap.createBitmap(人脸识别分辨率宽, 人脸识别分辨率高, Bitmap.Config.ARGB_8888);
                        message.sendToTarget();
                        SelfieStickActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != 静止拍照定时器) {
                                    静止拍照定时器.cancel();
                                    静止拍照定时器 = null;
                                }
                                if (null != 定时器) {
                                    定时器.cancel();
                                }
                                倒计时文本框.setVisibility(View.INVISIBLE);
                            }
                        });

                    break;

                }
                case VIEW_MODE_CMT:
                     {
                    // Follows the locked face. The frame is converted to grayscale, shrunk to
                    // object resolution and flipped vertically, matching the image OpenCMT was
                    // given.
                    Log.i(TAG, "ProcessCMT");
                    long startTimeCMT = System.nanoTime();//定义一个CV_TT_CMT的开始时间戳
                    // mYuv holds height × 1.5 rows, the size of a 4:2:0 frame, and
                    // COLOR_YUV2GRAY_420 keeps only the first height rows.
                    mYuv.put(0, 0, yuvBytes[1 - faceChainIdx]);

                    Imgproc.cvtColor(mYuv, mGray, Imgproc.COLOR_YUV2GRAY_420);
                    Size size = new Size(物体识别分辨率宽, 物体识别分辨率高);
                    Imgproc.resize(mGray, mGray, size);
                    Core.flip(mGray, mGray, 0);

                    // ProcessCMT works on the native Mat address, and its box is then read with
                    // CMTgetRect.
                    CMT.ProcessCMT(mGray.getNativeObjAddr());
                    int[] facepoints = CMT.CMTgetRect();
                    // A null result, or 0 at index 8, clears the overlay and sends no stick
                    // command. myViewMode stays CMT, so the next frame tries again.
                    if (facepoints == null) {
                        SelfieStickActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                人脸识别框视图.setImageBitmap(null);
                            }
                        });
                        break;
                    }
                    if (facepoints[8] == 0) {
                        SelfieStickActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                人脸识别框视图.setImageBitmap(null);
                            }
                        });
                        break;
                    }
                    // Indices 0–1 and 6–7 are used as opposite corners. They are scaled by
                    // 物体识别分辨率比例 back to detection resolution; for example, with ratio 2 a corner
                    // at (60, 40) becomes (120, 80).
                    org.opencv.core.Point cmtLeftTopPoint = new org.opencv.core.Point(facepoints[0], facepoints[1]);
                    org.opencv.core.Point cmtRightBottomPoint = new org.opencv.core.Point(facepoints[6], facepoints[7]);
                    Rect rect = new Rect(cmtLeftTopPoint, cmtRightBottomPoint);
                    org.opencv.core.Point point = MyUtils.getCenterPoint(rect);
                    Log.i("CMTCMT", "CMT.Point:" + point);
                    CMTrect = new android.graphics.Rect((int) (facepoints[0] * 物体识别分辨率比例), (int) (facepoints[1] * 物体识别分辨率比例), (int) (facepoints[6] * 物体识别分辨率比例), (int) (facepoints[7] * 物体识别分辨率比例));
                    // The stick follows the center of the scaled box, as in the detection path.
                    自拍杆控制函数(CMTrect.centerX(), CMTrect.centerY());

                    Bitmap bitmap = Bitmap.createBitmap(人脸识别分辨率宽, 人脸识别分辨率高, Bitmap.Config.ARGB_8888);//在主线程显示
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.GREEN);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    canvas.drawRect(facepoints[0] * 物体识别分辨率比例, facepoints[1] * 物体识别分辨率比例, facepoints[6] * 物体识别分辨率比例, facepoints[7] * 物体识别分辨率比例, paint);
                    Message message = 主线程处理程序.obtainMessage();
                    message.what = 1;
                    message.obj = bitmap;
                    message.sendToTarget();//交给主线程显示识别框
                    long consumingTime = System.nanoTime() - startTimeCMT; //这里的单位为纳秒，100ms=100000000纳秒
                    Log.i(TAG, "ProcessCMT.Time:" + consumingTime / 1000 / 1000 + "毫秒");
                    break;
                }
                case START_CMT:
                     {
                    //用选中的人脸区域初始化CMT
                    Log.i(TAG, "OpenCMT");
                    mYuv.put(0, 0, yuvBytes[1 - faceChainIdx]);

                    Imgproc.cvtColor(mYuv, mGray, Imgproc.COLOR_YUV2GRAY_420);
                    Size size = new Size(物体识别分辨率宽, 物体识别分辨率高);
                    Imgproc.resize(mGray, mGray, size);
                    Core.flip(mGray, mGray, 0);

                    // myTrackedBox is in detection coordinates and is divided by 物体识别分辨率比例. With
                    // ratio 2, a 60×60 box at (100, 80) opens as a 30×30 box at (50, 40). No
                    // overlay is sent on this frame.
                    CMT.OpenCMT(mGray.getNativeObjAddr(),
                            (long) (myTrackedBox.x / 物体识别分辨率比例),
                            (long) (myTrackedBox.y / 物体识别分辨率比例),
                            (long) (myTrackedBox.width / 物体识别分辨率比例),
                            (long) (myTrackedBox.height / 物体识别分辨率比例));
                    // Switching the mode here sends the next frame through ProcessCMT.
                    myViewMode = VIEW_MODE_CMT;
                    break;
                }
            }
        } else {
            try {
                // Sleeping while tracking is off keeps the worker from handling every frame.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Written on the main thread by message 10 and read by the worker in photo mode.
     */
    private Camera.Face[] faces;
    /**
     * Holds the last detected boxes, shared by faceHandle, the touch listener and the stick lock
     * button; it is null until the first detection.
     */
    private RectF[] rects;
    /**
     * Non-null while the 3 s stillness wait or the following countdown is active. Every cancel
     * path nulls it so a new one can start.
     */
    private CountDownTimer 静止拍照定时器;
    /**
     * Reused across frames on the worker thread.
     */
    private Matrix mMatrix = new Matrix();
    private RectF mRect = new RectF();
    /**
     * Stick gain derived from the zoom level; 1.0 means no scaling.
     */
    private double 控制力度 = 1.0;
    /**
     * Set by the main handler and cleared by the worker, both under the activity's monitor.
     */
    private boolean faceFrameReady = false;
    /**
     * Index of the slot the main handler writes next; the worker reads the other one.
     */
    private int faceChainIdx = 0;
    private byte[][] yuvBytes = new byte[2][];
    private Thread faceThread;
    private boolean stopFaceThread;
    /**
     * Sized as a 4:2:0 frame with height plus half-height rows; for example, a height of 480 gives
     * 720 rows.
     */
    private Mat mYuv = new Mat(人脸识别分辨率高 + 人脸识别分辨率高 / 2, 人脸识别分辨率宽, CvType.CV_8UC1);
    /**
     * Gray output; after the resize it holds the object-resolution image passed to CMT.
     */
    private Mat mGray = new Mat(人脸识别分辨率高 + 人脸识别分辨率高 / 2, 人脸识别分辨率宽, CvType.CV_8UC1);
    /**
     * State for faceHandle; it starts at 0, which equals VIEW_MODE_RGBA.
     */
    private int myViewMode = 0;
    private final int VIEW_MODE_RGBA = 0;
    private final int VIEW_MODE_CMT = 1;
    private final int START_CMT = 2;
    /**
     * The box to lock, in detection coordinates. It is set before myViewMode becomes START_CMT and
     * read on the next frame.
     */
    private org.opencv.core.Rect myTrackedBox;
    /**
     * Reference 40x40 box for the stillness check. It starts empty, and an empty RectF contains no
     * point, so the first check always recenters it.
     */
    private RectF 人脸静止区域 = new RectF(0, 0, 0, 0);
    /**
     * The last CMT box scaled to detection resolution, used for the stick command.
     */
    private android.graphics.Rect CMTrect;
}
