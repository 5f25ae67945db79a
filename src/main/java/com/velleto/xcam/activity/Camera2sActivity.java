/*
 * Turns camera frames into ten-byte Bluetooth control frames that steer toward a detected face or
 * a box the user drew, and runs the photo and video modes that go with it. Camera frames reach
 * 主线程处理程序执行函数 as YUV bytes and are placed in a two-slot buffer. FaceWorker takes them on its own
 * thread and calls faceHandle, which either detects faces or runs the CMT calls on the chosen box,
 * sends a control frame through 锐拍2s控制函数 and posts an overlay bitmap back to the main thread.
 * Incoming Bluetooth frames arrive through a broadcast receiver and drive the battery display,
 * calibration, shutter, panorama stitching, zoom and tracking state. Button handlers switch modes,
 * keep four copies of each control (screen orientations 0, 2, 4 and 6) in step, and run countdown
 * timers before capture, while the activity object itself is the monitor for the frame hand-off.
 */
package com.velleto.xcam.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.bt.XcamBleCallback;
import com.velleto.xcam.camera.XcamCamera;
import com.velleto.xcam.task.StitcherTask;
import com.velleto.xcam.thread.ControlServerThread;
import com.velleto.xcam.thread.SendImageThread;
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
 * 锐拍2s拍摄界面
 */

public class Camera2sActivity extends Camera2Activity implements XcamBleCallback {
    private static final String TAG = "锐拍2s拍摄界面";

    /**
     * Created fresh each time 远程 turns remote control on, with the main-thread handler passed in;
     * closed by 远程 when turned off and by onDestroy while 是否开启远程 is true, so it stays null until
     * remote control is first enabled.
     */
    private ControlServerThread controlServerThread; //开启远程控制服务器线程
    /**
     * Hidden by 连接蓝牙 before it forces landscape orientation, and handed to the connection dialog
     * together with this activity.
     */
    public RelativeLayout 界面布局;
    protected ImageView 人脸识别框视图;
    /**
     * Each control exists four times, one per value of 屏幕方向 (0, 2, 4, 6); the handlers below
     * update all four together so whichever copy is on screen shows the same state.
     */
    protected ImageView 连接蓝牙按钮0, 连接蓝牙按钮2, 连接蓝牙按钮4, 连接蓝牙按钮6;    //0，2，4，6，方向
    protected TextView 蓝牙电量文本框0, 蓝牙电量文本框2, 蓝牙电量文本框4, 蓝牙电量文本框6;
    protected RelativeLayout 设置布局0, 设置布局2, 设置布局4, 设置布局6;
    protected ImageView 跟踪按钮0, 跟踪按钮2, 跟踪按钮4, 跟踪按钮6;
    protected ImageView 人脸锁定按钮0, 人脸锁定按钮2, 人脸锁定按钮4, 人脸锁定按钮6;
    protected ImageView 远程按钮0, 远程按钮2, 远程按钮4, 远程按钮6;
    protected ImageView 设置按钮0, 设置按钮2, 设置按钮4, 设置按钮6;
    protected LinearLayout 横屏右边延时摄影布局0, 竖屏顶部延时摄影布局2, 横屏右边延时摄影布局4, 竖屏顶部延时摄影布局6;
    protected TextView 时间比例文本框0, 时间比例文本框2, 时间比例文本框4, 时间比例文本框6;
    protected TextView 全景90度按钮0, 全景90度按钮2, 全景90度按钮4, 全景90度按钮6;
    protected TextView 全景180度按钮0, 全景180度按钮2, 全景180度按钮4, 全景180度按钮6;
    protected TextView 全景360度按钮0, 全景360度按钮2, 全景360度按钮4, 全景360度按钮6;
    protected TextView 延时摄影按钮0, 延时摄影按钮2, 延时摄影按钮4, 延时摄影按钮6;
    protected TextView 移动变焦按钮0, 移动变焦按钮2, 移动变焦按钮4, 移动变焦按钮6;
    protected ProgressBar 移动变焦进度条0, 移动变焦进度条2, 移动变焦进度条4, 移动变焦进度条6;
    protected LinearLayout 横屏右边录像布局0, 竖屏顶部录像布局2, 横屏右边录像布局4, 竖屏顶部录像布局6;

    /**
     * Three-second stillness timer started by faceHandle when a locked face holds still; null
     * means no stillness countdown is pending, and faceHandle checks for null before starting
     * another one.
     */
    private CountDownTimer 静止拍照定时器;
    //取消静止拍照倒计时（关闭跟踪或人脸锁定、人脸消失或移开时），在主线程运行
    private final Runnable 取消静止拍照倒计时 = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread, either posted there by faceHandle through runOnUiThread or
            // called directly by 跟踪 and 人脸锁定, because the timers and the countdown text view
            // belong to that thread. Clearing the field lets faceHandle start a fresh stillness
            // timer later.
            if (静止拍照定时器 != null) {
                静止拍照定时器.cancel();
                静止拍照定时器 = null;
            }
            // 定时器 is the shared visible countdown; once a stillness timer has finished it holds
            // the follow-up countdown that ends in 锐拍摄像头.拍照(), so cancelling it here stops that
            // capture as well.
            if (定时器 != null) {
                定时器.cancel();
            }
            倒计时文本框.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Finger-down point in view pixels, the first corner of the drag box; set on ACTION_DOWN and
     * read on every move and on release.
     */
    private float downX = 0;
    private float downY = 0;

    /**
     * Finger-up point in view pixels, the opposite corner of the drag box.
     */
    private float upX = 0;
    private float upY = 0;

    /**
     * Last CMT box scaled back to face-detection pixels; set in faceHandle while tracking and
     * cleared when a short tap drops back to detection mode.
     */
    private android.graphics.Rect CMTrect;
    /**
     * True between ACTION_DOWN and ACTION_UP; faceHandle skips detection while it is set, so rects
     * and the overlay stay fixed while the user draws a box.
     */
    private boolean 是否按下;
    /**
     * Turns a drag on the overlay into a tracking box and a tap into a face pick. A drag whose
     * box, scaled to detection resolution, has area above 100 starts CMT on it; anything smaller
     * counts as a tap that selects the detected face under the finger, or else falls back to plain
     * detection mode.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://屏幕按下时
                    是否按下 = true;
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE://屏幕移动时
                    // The drag outline is drawn only while tracking is on; with tracking off a
                    // drag just ends as a screen tap.
                    if (是否跟踪) {
                        float x = event.getX();
                        float y = event.getY();

                        // A new screen-sized bitmap is built on every move event so the previous
                        // outline disappears; the green stroke runs from the down point to the
                        // current finger position.
                        Bitmap bitmap = Bitmap.createBitmap(屏幕宽, 屏幕高, Bitmap.Config.ARGB_8888);//创建图像
                        Canvas canvas = new Canvas(bitmap);

                        Paint paint = new Paint();
                        paint.setColor(Color.GREEN); //设置画笔绿色

                        paint.setStyle(Paint.Style.STROKE); //设置填充样式
                        paint.setStrokeWidth(4); //设置画笔宽度
                        canvas.drawRect(downX, downY, x, y, paint);
                        人脸识别框视图.setVisibility(View.VISIBLE);
                        人脸识别框视图.setImageBitmap(bitmap);
                    }
                    break;
                case MotionEvent.ACTION_UP://当触屏离开
                    是否按下 = false;
                    // 屏幕点击事件 is called on every release, drag or tap, with a null view and before
                    // any tracking logic.
                    屏幕点击事件(null);
                    if (是否跟踪) {
                        // Clears the drag outline; the next overlay from faceHandle replaces this
                        // view's image anyway.
                        人脸识别框视图.setImageBitmap(null);
                        upX = event.getX();
                        upY = event.getY();

                        // Both corners are divided by 人脸识别分辨率比例 to move from view pixels into
                        // detection-frame pixels. With a ratio of 2, a drag from (100, 100) to
                        // (140, 130) gives a box from (50, 50) to (70, 65): 20 by 15, area 300,
                        // which passes the check below and starts CMT.
                        Rect trackedBox = new Rect(new Point(downX / 人脸识别分辨率比例, downY / 人脸识别分辨率比例), new Point(upX / 人脸识别分辨率比例, upY / 人脸识别分辨率比例));
                        // Boxes with area 100 or less are handled as a tap, not as a drawn box.
                        if (trackedBox.area() > 100) {
                            myTrackedBox = trackedBox;
                            // faceHandle sees START_CMT on its next frame, seeds the tracker with
                            // myTrackedBox and then moves to VIEW_MODE_CMT.
                            myViewMode = START_CMT;
                        } else {
                            // A tap first drops any running CMT session back to detection mode and
                            // clears the last tracked box.
                            myViewMode = VIEW_MODE_RGBA;
                            CMTrect = null;
                            if (rects != null) {
                                for (RectF rect : rects) {
                                    if (是否在录像) {
                                        // While recording, faceHandle stores detected boxes before
                                        // flipping them vertically for drawing, so the same flip
                                        // is applied here to compare the tap with what is on
                                        // screen; with 人脸识别分辨率高 of 480, a stored face spanning
                                        // rows 100 to 200 becomes rows 280 to 380.
                                        rect = new RectF(rect.left, 人脸识别分辨率高 - rect.bottom, rect.right, 人脸识别分辨率高 - rect.top);
                                    }
                                    // The tap point is scaled the same way as the drag corners so
                                    // it is compared in detection-frame pixels.
                                    int x = (int) (event.getX() / 人脸识别分辨率比例);
                                    int y = (int) (event.getY() / 人脸识别分辨率比例);
                                    // The first face containing the tap wins: the break leaves the
                                    // loop at once, so later faces can't reset myViewMode. A face
                                    // that doesn't contain the tap sets VIEW_MODE_RGBA, which only
                                    // matters if no face matches.
                                    if (rect.contains(x, y)) {
                                        trackedBox = new Rect(new Point(rect.left, rect.top), new Point(rect.right, rect.bottom));
                                        if (trackedBox.area() > 100) {
                                            myTrackedBox = trackedBox;
                                            myViewMode = START_CMT;
                                            显示消息(getString(R.string.face_locking));
                                            break;
                                        } else {
                                            myViewMode = VIEW_MODE_RGBA;
                                        }
                                    } else {
                                        myViewMode = VIEW_MODE_RGBA;
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Every event is consumed, which keeps MOVE and UP events coming to this listener
            // after DOWN.
            return true;
        }
    };

    /**
     * Set true when a countdown in 拍照 finishes; from then on a shutter frame from Bluetooth calls
     * 拍摄全景照片 instead of 快门.
     */
    private boolean isStartPanorama = false;
    private final String ipname;
    /**
     * Time-lapse multiplier passed to 开始延时摄影录像; minus keeps it at 1.0 or above, and the ratio text
     * shows it times 15.
     */
    public double time = 1.0;
    /**
     * 方向 and 速度 are set by 设置方向 and 设置速度 and passed with time when time-lapse recording starts.
     */
    public String 方向 = "";
    public String 速度 = "";
    /**
     * Delay in milliseconds before the next battery request: 2000 for the first one posted by
     * initGetPowerData, 15000 for each repeat posted by runnable.
     */
    private int TIME = 15000;

    public Camera2sActivity() {
        this.ipname = "";
    }

    @Override
    public void 加载界面() {
        setContentView(R.layout.activity_camera2s);
    }

    @Override
    public void 初始化界面() {
        super.初始化界面();
        界面布局 = 通过ID寻找视图(R.id.界面布局);
        人脸识别框视图 = 通过ID寻找视图(R.id.XcamImageView);

        // The drag and tap handling sits on the same overlay view that shows the detection boxes,
        // so touch coordinates and drawn boxes share one view's pixel space.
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

        设置布局0 = 通过ID寻找视图(R.id.设置布局0);
        设置布局2 = 通过ID寻找视图(R.id.设置布局2);
        设置布局4 = 通过ID寻找视图(R.id.设置布局4);
        设置布局6 = 通过ID寻找视图(R.id.设置布局6);

        横屏右边延时摄影布局0 = 通过ID寻找视图(R.id.横屏右边延时摄影布局0);
        竖屏顶部延时摄影布局2 = 通过ID寻找视图(R.id.竖屏顶部延时摄影布局2);
        横屏右边延时摄影布局4 = 通过ID寻找视图(R.id.横屏右边延时摄影布局4);
        竖屏顶部延时摄影布局6 = 通过ID寻找视图(R.id.竖屏顶部延时摄影布局6);

        远程按钮0 = 通过ID寻找视图(R.id.远程按钮0);
        远程按钮2 = 通过ID寻找视图(R.id.远程按钮2);
        远程按钮4 = 通过ID寻找视图(R.id.远程按钮4);
        远程按钮6 = 通过ID寻找视图(R.id.远程按钮6);

        设置按钮0 = 通过ID寻找视图(R.id.设置按钮0);
        设置按钮2 = 通过ID寻找视图(R.id.设置按钮2);
        设置按钮4 = 通过ID寻找视图(R.id.设置按钮4);
        设置按钮6 = 通过ID寻找视图(R.id.设置按钮6);

        时间比例文本框0 = 通过ID寻找视图(R.id.时间比例文本框0);
        时间比例文本框2 = 通过ID寻找视图(R.id.时间比例文本框2);
        时间比例文本框4 = 通过ID寻找视图(R.id.时间比例文本框4);
        时间比例文本框6 = 通过ID寻找视图(R.id.时间比例文本框6);

        全景90度按钮0 = 通过ID寻找视图(R.id.全景90度按钮0);
        全景90度按钮2 = 通过ID寻找视图(R.id.全景90度按钮2);
        全景90度按钮4 = 通过ID寻找视图(R.id.全景90度按钮4);
        全景90度按钮6 = 通过ID寻找视图(R.id.全景90度按钮6);

        全景180度按钮0 = 通过ID寻找视图(R.id.全景180度按钮0);
        全景180度按钮2 = 通过ID寻找视图(R.id.全景180度按钮2);
        全景180度按钮4 = 通过ID寻找视图(R.id.全景180度按钮4);
        全景180度按钮6 = 通过ID寻找视图(R.id.全景180度按钮6);

        全景360度按钮0 = 通过ID寻找视图(R.id.全景360度按钮0);
        全景360度按钮2 = 通过ID寻找视图(R.id.全景360度按钮2);
        全景360度按钮4 = 通过ID寻找视图(R.id.全景360度按钮4);
        全景360度按钮6 = 通过ID寻找视图(R.id.全景360度按钮6);

        延时摄影按钮0 = 通过ID寻找视图(R.id.延时摄影按钮0);
        延时摄影按钮2 = 通过ID寻找视图(R.id.延时摄影按钮2);
        延时摄影按钮4 = 通过ID寻找视图(R.id.延时摄影按钮4);
        延时摄影按钮6 = 通过ID寻找视图(R.id.延时摄影按钮6);

        移动变焦按钮0 = 通过ID寻找视图(R.id.移动变焦按钮0);
        移动变焦按钮2 = 通过ID寻找视图(R.id.移动变焦按钮2);
        移动变焦按钮4 = 通过ID寻找视图(R.id.移动变焦按钮4);
        移动变焦按钮6 = 通过ID寻找视图(R.id.移动变焦按钮6);

        移动变焦进度条0 = 通过ID寻找视图(R.id.移动变焦进度条0);
        移动变焦进度条2 = 通过ID寻找视图(R.id.移动变焦进度条2);
        移动变焦进度条4 = 通过ID寻找视图(R.id.移动变焦进度条4);
        移动变焦进度条6 = 通过ID寻找视图(R.id.移动变焦进度条6);

        横屏右边录像布局0 = 通过ID寻找视图(R.id.横屏右边录像布局0);
        竖屏顶部录像布局2 = 通过ID寻找视图(R.id.竖屏顶部录像布局2);
        横屏右边录像布局4 = 通过ID寻找视图(R.id.横屏右边录像布局4);
        竖屏顶部录像布局6 = 通过ID寻找视图(R.id.竖屏顶部录像布局6);

        // The face engine and its key fields are inherited; the result code is only logged, so the
        // worker thread below starts whether or not this call succeeded.
        err = engine.AFT_FSDK_InitialFaceEngine(appid, ft_key, 5, 16, 5);
        Log.d("com.arcsoft", "AFT_FSDK_InitialFaceEngine =" + err.getCode());
        // FaceWorker waits on this activity's monitor for frames that 主线程处理程序执行函数 hands over;
        // onDestroy ends it by setting stopFaceThread and calling notify.
        faceThread = new Thread(new FaceWorker());
        faceThread.start();

        // Starts battery polling: the first request goes out 2 seconds from now, then one every 15
        // seconds until removeGetPowerData is called.
        initGetPowerData();
    }

    @Override
    public void 初始化蓝牙() {
        // Registers this activity for the XcamBleCallback methods and also listens for frames
        // rebroadcast as intents; only the broadcast path, 收到广播锐拍蓝牙数据, acts on frame contents, as
        // 收到锐拍蓝牙数据 just logs.
        锐拍应用.设置蓝牙事件(this);  //设置蓝牙事件
        注册接收蓝牙数据事件();  //Intent Action
        // The icons start from the application's current connection flag; 锐拍蓝牙连接 and 锐拍蓝牙断开 keep
        // them up to date afterwards.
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
        // The work is posted with runOnUiThread because it shows a message and changes views,
        // which Android allows only on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {  //主线程运行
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

    public void 连接蓝牙(View view) {
        // When already connected only a message is shown and no dialog opens.
        if (锐拍应用.蓝牙是否连接) {
            显示消息(getResources().getString(R.string.bluetooth_is_connectivity));
        } else {
            // Orientations 0 and 4 hide the main layout and switch the activity to landscape
            // before the device picker opens.
            if (屏幕方向 == 0 || 屏幕方向 == 4) {
                界面布局.setVisibility(View.INVISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            锐拍应用.显示选择蓝牙连接对话框(this, "", 界面布局);
        }
    }

    @Override
    public void 收到锐拍蓝牙数据(byte[] data) {
        Log.i(TAG, "收到锐拍蓝牙数据2");
    }

    /**
     * Handles one frame from the Bluetooth broadcast on the main thread, where a receiver
     * registered this way runs, so views are updated directly. Frames that are null, not exactly
     * 10 bytes long, or whose hex text doesn't start with 24 are dropped. Frames starting 2412
     * carry a battery level and 2411 reports calibration success; the other branches compare the
     * whole hex string with fixed frames to trigger capture, panorama stitching, time-lapse, zoom,
     * orientation and tracking changes.
     */
    public void 收到广播锐拍蓝牙数据(byte[] data) {
        if (data == null || data.length != 10) {
            return;
        }

        // The prefix tests below read the first byte as hex text and, for the battery and
        // calibration frames, the second byte as well.
        String str = MyUtils.bytesToHexString(data);

        if (!str.startsWith("24")) {   //协议报头
            return;
        }

        if (str.startsWith("2412")) {   //电量
            // The battery percentage sits at index 7 of the frame and is shown on all four
            // orientation copies.
            byte 电量 = data[7];
            显示电量(蓝牙电量文本框0, 电量); //更新电量图像
            显示电量(蓝牙电量文本框2, 电量);
            显示电量(蓝牙电量文本框4, 电量);
            显示电量(蓝牙电量文本框6, 电量);
        } else if (str.startsWith("2411")) {   //校准成功
            // Calibration success is rebroadcast under its own action for other receivers, and a
            // message is shown here too.
            Intent intent = new Intent("com.velleto.xcam.calibration.successful"); //校准成功广播
            sendBroadcast(intent);

            显示消息(getResources().getString(R.string.calibrated_successful));
        } else if ("".equals(str)) {
            // Once 拍照 has set isStartPanorama, a shutter frame takes one more panorama frame;
            // before that it acts like a normal shutter press.
            if (isStartPanorama) {
                锐拍摄像头.拍摄全景照片();
            } else {
                快门();
            }
        } else if ("".equals(str)) {
            // Stitching is launched from the main thread and only when 获取全景缓存照片 holds at least one
            // frame; each mode branch hands the same cached list to a new StitcherTask.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (锐拍摄像头.获取全景缓存照片().size() != 0)
                        if ("".equals(拍照模式)) {
                            new StitcherTask(Camera2sActivity.this).execute(锐拍摄像头.获取全景缓存照片());
                        } else if ("".equals(拍照模式)) {
                            new StitcherTask(Camera2sActivity.this).execute(锐拍摄像头.获取全景缓存照片());
                        } else if ("".equals(拍照模式)) {
                            new StitcherTask(Camera2sActivity.this).execute(锐拍摄像头.获取全景缓存照片());
                        }
                }
            });
        } else if ("".equals(str) || "".equals(str)) {
            //不处理
        } else if ("".equals(str)) {
            if ("".equals(录像模式)) {
                快门();
            }
            Log.i(TAG, "延时摄影启动");
        } else if ("".equals(str)) {
            if ("".equals(录像模式)) {
                快门();
            }
            Log.i(TAG, "延时摄影结束");
        } else if ("".equals(str) || "".equals(str)) {
            //不处理
        } else if ("".equals(str)) {
            显示消息(getResources().getString(R.string.zoom_in));
            Log.i(TAG, "");
        } else if ("".equals(str)) {
            显示消息(getResources().getString(R.string.exit_zoom));
            Log.i(TAG, "");
        } else if ("".equals(str)) {
            // Each zoom frame calls 焦距增加 or 焦距减小 once; any limit is left to 锐拍摄像头.
            锐拍摄像头.焦距增加();
        } else if ("".equals(str)) {
            锐拍摄像头.焦距减小();
        } else if ("".equals(str)) {
            Log.i(TAG, "");
        } else if ("".equals(str)) {
            Log.i(TAG, "");
        } else if ("".equals(str)) {
            // isDeviceChange picks the dead band used by 锐拍2s控制函数: false selects the horizontal
            // band, true the vertical band.
            isDeviceChange = false;
            Log.i(TAG, "");
        } else if ("".equals(str)) {
            isDeviceChange = true;
            Log.i(TAG, "");
        } else if ("".equals(str)) {
            // A tracking-off frame resets the flag and icons and clears the overlay; unlike 跟踪 it
            // doesn't stop camera face recognition or send a centre frame.
            是否跟踪 = false;
            跟踪按钮0.setImageResource(R.mipmap.distrack);
            跟踪按钮2.setImageResource(R.mipmap.distrack);
            跟踪按钮4.setImageResource(R.mipmap.distrack);
            跟踪按钮6.setImageResource(R.mipmap.distrack);
            人脸识别框视图.setImageBitmap(null);
        }
    }

    // 注册接收蓝牙数据事件
    public void 注册接收蓝牙数据事件() {
        // Listens for rebroadcast Bluetooth data and for ACTION_CLOSE_SYSTEM_DIALOGS, which the
        // receiver uses to notice Home and recent-apps presses; onDestroy unregisters mReceiver
        // once.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velleto.xcam.application.XcamApplication.XCAM_BLE_DATA");
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Pairs with the receiver, which clears 是否在前台 on a Home or recent-apps press; coming back
        // to the activity re-arms that check.
        是否在前台 = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Guards the Home-key handling so 录像() is called only on the first Home or recent-apps
     * broadcast after the activity came back; onRestart sets it true again.
     */
    private boolean 是否在前台 = true;
    /**
     * Bluetooth data intents carry the raw frame under the XCAM_BLE_DATA extra and are passed to
     * 收到广播锐拍蓝牙数据; system-dialog intents are checked for the Home and recent-apps reasons.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velleto.xcam.application.XcamApplication.XCAM_BLE_DATA".equals(action)) {
                byte[] bytes = intent.getByteArrayExtra("XCAM_BLE_DATA");
                Log.i("", MyUtils.bytesToHexString(bytes));
                收到广播锐拍蓝牙数据(bytes);
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String SYSTEM_REASON = "reason";
                String SYSTEM_HOME_KEY = "homekey";      //home key
                String SYSTEM_HOME_KEY_LONG = "recentapps";   //long home key

                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    // If recording is on when the user presses Home, 录像() is called once for the
                    // listed video modes, and not again until onRestart sets 是否在前台 back to true.
                    if (是否在前台 && 是否在录像) {
                        if ("".equals(录像模式)) {
                            录像();
                        } else if ("".equals(录像模式)) {
                            录像();
                        } else if ("".equals(录像模式)) {
                            录像();
                        } else if ("".equals(录像模式)) {
                            录像();
                        } else if ("".equals(录像模式)) {
                            录像();
                        }
                    }
                    是否在前台 = false;
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    // The recent-apps reason gets the same handling as a Home press.
                    if (是否在前台 && 是否在录像) {
                        if ("".equals(录像模式)) {
                            录像();
                        } else if ("".equals(录像模式)) {
                            录像();
                        } else if ("".equals(录像模式)) {
                            录像();
                        } else if ("".equals(录像模式)) {
                            录像();
                        } else if ("".equals(录像模式)) {
                            录像();
                        }
                    }
                    是否在前台 = false;
                }
            }
        }
    };

    /**
     * Shows the level as text with a percent sign, white by default; below 10 the text turns red
     * and a low-power message is shown. 收到广播锐拍蓝牙数据 calls this for four text boxes, so the message
     * is requested four times per frame. For example 9 gives red 9%, while 10 stays white.
     */
    private void 显示电量(TextView 蓝牙电量文本框, int 电量) { //显示电量，更新电量文本
        蓝牙电量文本框.setText(电量 + "%");
        蓝牙电量文本框.setTextColor(getResources().getColor(R.color.colorWhite));
        if (电量 < 10) {
            显示消息(getString(R.string.power_low));
            蓝牙电量文本框.setTextColor(getResources().getColor(R.color.colorRed));
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop receiving Bluetooth broadcasts, cancel the pending battery request,
        // close the remote server if it is running, then wake FaceWorker so it sees stopFaceThread
        // and leaves its loop.
        unregisterReceiver(mReceiver);
        removeGetPowerData();
        if (是否开启远程) {
            controlServerThread.close();
        }
        // stopFaceThread is set under the same monitor FaceWorker waits on, and notify wakes it if
        // it is blocked waiting for a frame.
        synchronized (this) {
            stopFaceThread = true;
            notify();
        }
        super.onDestroy();
    }

    @Override
    public void 快门(View v) {
        // Any open settings panel is closed before the superclass handles the shutter.
        设置布局0.setVisibility(View.INVISIBLE);
        设置布局2.setVisibility(View.INVISIBLE);
        设置布局4.setVisibility(View.INVISIBLE);
        设置布局6.setVisibility(View.INVISIBLE);

        super.快门(v);
    }

    @Override
    public void 拍照() {
        // super.拍照() runs first; for the matching 拍照模式 values a visible three-second countdown
        // follows, and when it ends tracking is turned off, the camera's cached bitmaps are
        // recycled, isStartPanorama is set and a Bluetooth command is sent.
        super.拍照();

        if ("".equals(拍照模式)) {
            倒计时文本框.setText("3");
            倒计时文本框.setVisibility(View.VISIBLE);
            倒计时文本框.bringToFront();

            if (定时器 != null) {
                定时器.cancel();
            }

            // 3100 ms with 1000 ms ticks shows 3, 2, 1: onTick fires with about 3100, 2100 and
            // 1100 ms left, and integer division gives 3, 2 and 1. The extra 100 ms keeps the
            // first tick from showing 2 when it arrives a few milliseconds late.
            定时器 = new CountDownTimer(3100, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    倒计时文本框.setText(millisUntilFinished / 1000 + "");
                }

                @Override
                public void onFinish() {
                    // Tracking off, overlay cleared and detection mode restored, so faceHandle
                    // stops drawing boxes and sending control frames from here on.
                    是否跟踪 = false;
                    跟踪按钮0.setImageResource(R.mipmap.distrack);
                    跟踪按钮2.setImageResource(R.mipmap.distrack);
                    跟踪按钮4.setImageResource(R.mipmap.distrack);
                    跟踪按钮6.setImageResource(R.mipmap.distrack);
                    人脸识别框视图.setImageBitmap(null);
                    人脸识别框视图.setVisibility(View.INVISIBLE);
                    myViewMode = VIEW_MODE_RGBA;
                    倒计时文本框.setVisibility(View.INVISIBLE);
                    // Cached bitmaps from an earlier run are recycled before isStartPanorama is
                    // set.
                    锐拍摄像头.recycleAllBitmap();  //清空Bitmap
                    isStartPanorama = true;
                    锐拍应用.蓝牙发送数据(new byte[]{});
                }
            };
            定时器.start();
        } else if ("".equals(拍照模式)) {
            // Same countdown and setup as the branch above, for another 拍照模式 value; the third
            // branch below repeats it once more.
            倒计时文本框.setText("3");
            倒计时文本框.setVisibility(View.VISIBLE);
            倒计时文本框.bringToFront();

            if (定时器 != null) {
                定时器.cancel();
            }

            定时器 = new CountDownTimer(3100, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    倒计时文本框.setText(millisUntilFinished / 1000 + "");
                }

                @Override
                public void onFinish() {
                    是否跟踪 = false;
                    跟踪按钮0.setImageResource(R.mipmap.distrack);
                    跟踪按钮2.setImageResource(R.mipmap.distrack);
                    跟踪按钮4.setImageResource(R.mipmap.distrack);
                    跟踪按钮6.setImageResource(R.mipmap.distrack);
                    人脸识别框视图.setImageBitmap(null);
                    人脸识别框视图.setVisibility(View.INVISIBLE);
                    myViewMode = VIEW_MODE_RGBA;
                    倒计时文本框.setVisibility(View.INVISIBLE);
                    锐拍摄像头.recycleAllBitmap();  //清空Bitmap
                    isStartPanorama = true;
                    锐拍应用.蓝牙发送数据(new byte[]{});
                }
            };
            定时器.start();
        } else if ("".equals(拍照模式)) {
            倒计时文本框.setText("3");
            倒计时文本框.setVisibility(View.VISIBLE);
            倒计时文本框.bringToFront();

            if (定时器 != null) {
                定时器.cancel();
            }

            定时器 = new CountDownTimer(3100, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    倒计时文本框.setText(millisUntilFinished / 1000 + "");
                }

                @Override
                public void onFinish() {
                    是否跟踪 = false;
                    跟踪按钮0.setImageResource(R.mipmap.distrack);
                    跟踪按钮2.setImageResource(R.mipmap.distrack);
                    跟踪按钮4.setImageResource(R.mipmap.distrack);
                    跟踪按钮6.setImageResource(R.mipmap.distrack);
                    人脸识别框视图.setImageBitmap(null);
                    人脸识别框视图.setVisibility(View.INVISIBLE);
                    myViewMode = VIEW_MODE_RGBA;
                    倒计时文本框.setVisibility(View.INVISIBLE);
                    锐拍摄像头.recycleAllBitmap();  //清空Bitmap
                    isStartPanorama = true;
                    锐拍应用.蓝牙发送数据(new byte[]{});
                }
            };
            定时器.start();
        }
    }

    @Override
    public void 录像() {
        // 是否在录像 is read after super.录像() returns, so the branches act on the state the superclass
        // leaves behind.
        super.录像();
        if ("".equals(录像模式)) {
            Log.i(TAG, "");
            if (是否在录像) {
                // When 是否在录像 is true, time-lapse recording starts at once with the flash flag,
                // time, 速度 and 方向, and its return value goes to 进入录像界面.
                int value = 锐拍摄像头.开始延时摄影录像(是否开启闪光灯, time, 速度, 方向);
                进入录像界面(value);
            } else {
                倒计时文本框.setText("3");
                倒计时文本框.setVisibility(View.VISIBLE);
                倒计时文本框.bringToFront();

                if (定时器 != null) {
                    定时器.cancel();
                }

                if (视频定时器 != null) {
                    视频定时器.cancel();
                }
                // Otherwise a 3-2-1 countdown runs first; 定时器 and 视频定时器 are both cancelled
                // beforehand so an earlier countdown or clock can't fire over this one.
                定时器 = new CountDownTimer(3100, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        倒计时文本框.setText(millisUntilFinished / 1000 + "");
                    }

                    @Override
                    public void onFinish() {
                        倒计时文本框.setVisibility(View.INVISIBLE);
                        int value = 锐拍摄像头.开始延时摄影录像(是否开启闪光灯, time, 速度, 方向);
                        进入录像界面(value);

                        // An hour-long clock with one-second ticks. With 3,590,000 ms left,
                        // secondsLeft is 3590, so s = 59 - 50 = 9 and m = 59 - 59 = 0, shown as
                        // 00:00:09. When the hour ends, 开始录像 is called and its result goes to
                        // 进入录像界面.
                        视频定时器 = new CountDownTimer(1 * 60 * 60 * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // The cast applies to millisUntilFinished before the division; one
                                // hour in milliseconds fits in an int.
                                int secondsLeft = (int) millisUntilFinished / 1000;
                                int s = 59 - secondsLeft % 60;
                                int m = 59 - secondsLeft / 60;
                                String sTime = "00:";
                                if (m < 10) {
                                    sTime +=("0"+ m +":");
                                } else {
                                    sTime +=(m +":");
                                }

                                if (s < 10) {
                                    sTime +=("0"+s);
                                } else {
                                    sTime +=(""+s);
                                }

                                录像时间文本框0.setText(sTime);
                                录像时间文本框2.setText(sTime);
                                录像时间文本框4.setText(sTime);
                                录像时间文本框6.setText(sTime);
                            }

                            @Override
                            public void onFinish() {
                                int value = 锐拍摄像头.开始录像(是否开启闪光灯);
                                进入录像界面(value);
                            }
                        };
                        视频定时器.start();
                    }
                };
                定时器.start();
            }
        } else if ("".equals(录像模式)) {

        } else if ("".equals(录像模式)) {
            倒计时文本框.setText("3");
            倒计时文本框.setVisibility(View.VISIBLE);
            倒计时文本框.bringToFront();

            if (定时器 != null) {
                定时器.cancel();
            }

            if (视频定时器 != null) {
                视频定时器.cancel();
            }

            // Zoom starts at 70 and the bars below show 70 minus the zoom that 移动变焦 returns, so
            // they begin near 0 and rise as the zoom value falls.
            锐拍摄像头.设置焦距(70);

            定时器 = new CountDownTimer(3100, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    倒计时文本框.setText(millisUntilFinished / 1000 + "");
                }

                @Override
                public void onFinish() {
                    倒计时文本框.setVisibility(View.INVISIBLE);
                    // A four-second clock showing 00:00:0N; its onFinish calls 开始录像 again with the
                    // same flash flag as the call made just below when the countdown ended.
                    视频定时器 = new CountDownTimer(4000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            int secondsLeft = (int) millisUntilFinished / 1000;
                            if (secondsLeft < 10) {
                                录像时间文本框0.setText("00:00:0" + secondsLeft);
                                录像时间文本框2.setText("00:00:0" + secondsLeft);
                                录像时间文本框4.setText("00:00:0" + secondsLeft);
                                录像时间文本框6.setText("00:00:0" + secondsLeft);
                            } else {
                                录像时间文本框0.setText("00:00:" + secondsLeft);
                                录像时间文本框2.setText("00:00:" + secondsLeft);
                                录像时间文本框4.setText("00:00:" + secondsLeft);
                                录像时间文本框6.setText("00:00:" + secondsLeft);
                            }
                        }

                        @Override
                        public void onFinish() {
                            int value = 锐拍摄像头.开始录像(是否开启闪光灯);
                            进入录像界面(value);
                        }
                    };
                    视频定时器.start();

                    // Recording starts as soon as the countdown ends, alongside the four-second
                    // clock and the zoom timer.
                    int value = 锐拍摄像头.开始录像(是否开启闪光灯);
                    进入录像界面(value);

                    // Zoom is stepped every 25 ms for 4 seconds, about 160 calls to 移动变焦. A
                    // returned zoom of 40 sets the bars to 30; the recording layouts are made
                    // visible on every tick.
                    CountDownTimer 变焦定时器 = new CountDownTimer(4000, 25) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            int zoom = 锐拍摄像头.移动变焦();
                            移动变焦进度条0.setProgress(70 - zoom);
                            移动变焦进度条2.setProgress(70 - zoom);
                            移动变焦进度条4.setProgress(70 - zoom);
                            移动变焦进度条6.setProgress(70 - zoom);

                            横屏右边录像布局0.setVisibility(View.VISIBLE);
                            竖屏顶部录像布局2.setVisibility(View.VISIBLE);
                            横屏右边录像布局4.setVisibility(View.VISIBLE);
                            竖屏顶部录像布局6.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFinish() {
                            // At the end the camera goes to maximum zoom, the bars are reset to 0
                            // and the recording layouts are hidden.
                            锐拍摄像头.设置最大焦距();

                            移动变焦进度条0.setProgress(0);
                            移动变焦进度条2.setProgress(0);
                            移动变焦进度条4.setProgress(0);
                            移动变焦进度条6.setProgress(0);

                            横屏右边录像布局0.setVisibility(View.INVISIBLE);
                            竖屏顶部录像布局2.setVisibility(View.INVISIBLE);
                            横屏右边录像布局4.setVisibility(View.INVISIBLE);
                            竖屏顶部录像布局6.setVisibility(View.INVISIBLE);
                        }
                    };
                    变焦定时器.start();
                }
            };
            定时器.start();

        }
    }

    @Override
    public void 进入录像界面(int 录像状态) {
        // State 0 hides the time-lapse layouts, tracking buttons, Bluetooth buttons and battery
        // texts; state 1 shows tracking and Bluetooth controls again and, for one 录像模式, swaps the
        // normal layouts for the time-lapse ones. Other values only reach the superclass.
        super.进入录像界面(录像状态);
        if (录像状态 == 0) {
            横屏右边延时摄影布局0.setVisibility(View.INVISIBLE);
            竖屏顶部延时摄影布局2.setVisibility(View.INVISIBLE);
            横屏右边延时摄影布局4.setVisibility(View.INVISIBLE);
            竖屏顶部延时摄影布局6.setVisibility(View.INVISIBLE);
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
            if ("".equals(录像模式)) {
                横屏右边延时摄影布局0.setVisibility(View.VISIBLE);
                竖屏顶部延时摄影布局2.setVisibility(View.VISIBLE);
                横屏右边延时摄影布局4.setVisibility(View.VISIBLE);
                竖屏顶部延时摄影布局6.setVisibility(View.VISIBLE);
                竖屏顶部布局2.setVisibility(View.INVISIBLE);
                横屏右边布局0.setVisibility(View.INVISIBLE);
                横屏右边布局4.setVisibility(View.INVISIBLE);
                竖屏顶部布局6.setVisibility(View.INVISIBLE);
            }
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

    @Override
    public void 拍照或录像(boolean isPhoto) {
        // Closes every open selection list on all four orientations before the mode icons are
        // updated.
        照片分辨率选择列表0.setVisibility(View.INVISIBLE);  //隐藏各方向的选择列表和布局
        照片分辨率选择列表2.setVisibility(View.INVISIBLE);
        照片分辨率选择列表4.setVisibility(View.INVISIBLE);
        照片分辨率选择列表6.setVisibility(View.INVISIBLE);
        录像分辨率选择列表0.setVisibility(View.INVISIBLE);
        录像分辨率选择列表2.setVisibility(View.INVISIBLE);
        录像分辨率选择列表4.setVisibility(View.INVISIBLE);
        录像分辨率选择列表6.setVisibility(View.INVISIBLE);
        拍照模式选择布局0.setVisibility(View.INVISIBLE);
        拍照模式选择布局2.setVisibility(View.INVISIBLE);
        拍照模式选择布局4.setVisibility(View.INVISIBLE);
        拍照模式选择布局6.setVisibility(View.INVISIBLE);
        录像模式选择布局0.setVisibility(View.INVISIBLE);
        录像模式选择布局2.setVisibility(View.INVISIBLE);
        录像模式选择布局4.setVisibility(View.INVISIBLE);
        录像模式选择布局6.setVisibility(View.INVISIBLE);


        if (isPhoto) {
            // 拍照或视频 is static, so the photo or video choice is held by the class rather than by
            // this instance.
            Camera2sActivity.拍照或视频 = true;
            快门按钮0.setImageResource(R.mipmap.shutter);  //更新相机界面
            快门按钮2.setImageResource(R.mipmap.shutter);
            快门按钮4.setImageResource(R.mipmap.shutter);
            快门按钮6.setImageResource(R.mipmap.shutter);

            if ("".equals(拍照模式)) {
                设置模式按钮0.setImageResource(R.mipmap.set_picture);  //变更设置按钮图像
                设置模式按钮2.setImageResource(R.mipmap.set_picture);
                设置模式按钮4.setImageResource(R.mipmap.set_picture);
                设置模式按钮6.setImageResource(R.mipmap.set_picture);

                跟踪按钮0.setVisibility(View.VISIBLE);
                跟踪按钮2.setVisibility(View.VISIBLE);
                跟踪按钮4.setVisibility(View.VISIBLE);
                跟踪按钮6.setVisibility(View.VISIBLE);
            } else if ("".equals(拍照模式)) {
                设置模式按钮0.setImageResource(R.mipmap.p3);
                设置模式按钮2.setImageResource(R.mipmap.p3);
                设置模式按钮4.setImageResource(R.mipmap.p3);
                设置模式按钮6.setImageResource(R.mipmap.p3);

                跟踪按钮0.setVisibility(View.VISIBLE);
                跟踪按钮2.setVisibility(View.VISIBLE);
                跟踪按钮4.setVisibility(View.VISIBLE);
                跟踪按钮6.setVisibility(View.VISIBLE);
            } else if ("".equals(拍照模式)) {
                设置模式按钮0.setImageResource(R.mipmap.p5);
                设置模式按钮2.setImageResource(R.mipmap.p5);
                设置模式按钮4.setImageResource(R.mipmap.p5);
                设置模式按钮6.setImageResource(R.mipmap.p5);

                跟踪按钮0.setVisibility(View.VISIBLE);
                跟踪按钮2.setVisibility(View.VISIBLE);
                跟踪按钮4.setVisibility(View.VISIBLE);
                跟踪按钮6.setVisibility(View.VISIBLE);
            } else if ("".equals(拍照模式)) {
                设置模式按钮0.setImageResource(R.mipmap.p90);
                设置模式按钮2.setImageResource(R.mipmap.p90);
                设置模式按钮4.setImageResource(R.mipmap.p90);
                设置模式按钮6.setImageResource(R.mipmap.p90);

                // These three 拍照模式 branches hide the tracking button; the flag itself is turned
                // off by 全景90度, 全景180度 and 全景360度 when the mode is chosen.
                跟踪按钮0.setVisibility(View.INVISIBLE);
                跟踪按钮2.setVisibility(View.INVISIBLE);
                跟踪按钮4.setVisibility(View.INVISIBLE);
                跟踪按钮6.setVisibility(View.INVISIBLE);
            } else if ("".equals(拍照模式)) {
                设置模式按钮0.setImageResource(R.mipmap.p180);
                设置模式按钮2.setImageResource(R.mipmap.p180);
                设置模式按钮4.setImageResource(R.mipmap.p180);
                设置模式按钮6.setImageResource(R.mipmap.p180);

                跟踪按钮0.setVisibility(View.INVISIBLE);
                跟踪按钮2.setVisibility(View.INVISIBLE);
                跟踪按钮4.setVisibility(View.INVISIBLE);
                跟踪按钮6.setVisibility(View.INVISIBLE);
            } else if ("".equals(拍照模式)) {
                设置模式按钮0.setImageResource(R.mipmap.p360);
                设置模式按钮2.setImageResource(R.mipmap.p360);
                设置模式按钮4.setImageResource(R.mipmap.p360);
                设置模式按钮6.setImageResource(R.mipmap.p360);

                跟踪按钮0.setVisibility(View.INVISIBLE);
                跟踪按钮2.setVisibility(View.INVISIBLE);
                跟踪按钮4.setVisibility(View.INVISIBLE);
                跟踪按钮6.setVisibility(View.INVISIBLE);
            }

            // After any 拍照模式 branch, photo mode returns to the normal layouts and hides the
            // time-lapse ones.
            横屏右边布局0.setVisibility(View.VISIBLE);
            竖屏顶部布局2.setVisibility(View.VISIBLE);
            横屏右边布局4.setVisibility(View.VISIBLE);
            竖屏顶部布局6.setVisibility(View.VISIBLE);

            横屏右边延时摄影布局0.setVisibility(View.INVISIBLE);
            竖屏顶部延时摄影布局2.setVisibility(View.INVISIBLE);
            横屏右边延时摄影布局4.setVisibility(View.INVISIBLE);
            竖屏顶部延时摄影布局6.setVisibility(View.INVISIBLE);
        } else {
            Camera2sActivity.拍照或视频 = false;
            快门按钮0.setImageResource(R.mipmap.video_record);
            快门按钮2.setImageResource(R.mipmap.video_record);
            快门按钮4.setImageResource(R.mipmap.video_record);
            快门按钮6.setImageResource(R.mipmap.video_record);
            if ("".equals(录像模式)) {
                设置模式按钮0.setImageResource(R.mipmap.video_set);
                设置模式按钮2.setImageResource(R.mipmap.video_set);
                设置模式按钮4.setImageResource(R.mipmap.video_set);
                设置模式按钮6.setImageResource(R.mipmap.video_set);

                跟踪按钮0.setVisibility(View.VISIBLE);
                跟踪按钮2.setVisibility(View.VISIBLE);
                跟踪按钮4.setVisibility(View.VISIBLE);
                跟踪按钮6.setVisibility(View.VISIBLE);
            } else if ("".equals(录像模式)) {
                设置模式按钮0.setImageResource(R.mipmap.v15);
                设置模式按钮2.setImageResource(R.mipmap.v15);
                设置模式按钮4.setImageResource(R.mipmap.v15);
                设置模式按钮6.setImageResource(R.mipmap.v15);

                跟踪按钮0.setVisibility(View.VISIBLE);
                跟踪按钮2.setVisibility(View.VISIBLE);
                跟踪按钮4.setVisibility(View.VISIBLE);
                跟踪按钮6.setVisibility(View.VISIBLE);
            } else if ("".equals(录像模式)) {
                设置模式按钮0.setImageResource(R.mipmap.v30);
                设置模式按钮2.setImageResource(R.mipmap.v30);
                设置模式按钮4.setImageResource(R.mipmap.v30);
                设置模式按钮6.setImageResource(R.mipmap.v30);

                跟踪按钮0.setVisibility(View.VISIBLE);
                跟踪按钮2.setVisibility(View.VISIBLE);
                跟踪按钮4.setVisibility(View.VISIBLE);
                跟踪按钮6.setVisibility(View.VISIBLE);
            } else if ("".equals(录像模式)) {
                设置模式按钮0.setImageResource(R.mipmap.delay_video);
                设置模式按钮2.setImageResource(R.mipmap.delay_video);
                设置模式按钮4.setImageResource(R.mipmap.delay_video);
                设置模式按钮6.setImageResource(R.mipmap.delay_video);

                横屏右边布局0.setVisibility(View.INVISIBLE);
                竖屏顶部布局2.setVisibility(View.INVISIBLE);
                横屏右边布局4.setVisibility(View.INVISIBLE);
                竖屏顶部布局6.setVisibility(View.INVISIBLE);

                横屏右边延时摄影布局0.setVisibility(View.VISIBLE);
                竖屏顶部延时摄影布局2.setVisibility(View.VISIBLE);
                横屏右边延时摄影布局4.setVisibility(View.VISIBLE);
                竖屏顶部延时摄影布局6.setVisibility(View.VISIBLE);

                跟踪按钮0.setVisibility(View.INVISIBLE);
                跟踪按钮2.setVisibility(View.INVISIBLE);
                跟踪按钮4.setVisibility(View.INVISIBLE);
                跟踪按钮6.setVisibility(View.INVISIBLE);

                // In this video mode tracking is turned off and the overlay hidden, not just the
                // button.
                是否跟踪 = false;
                跟踪按钮0.setImageResource(R.mipmap.distrack);
                跟踪按钮2.setImageResource(R.mipmap.distrack);
                跟踪按钮4.setImageResource(R.mipmap.distrack);
                跟踪按钮6.setImageResource(R.mipmap.distrack);
                人脸识别框视图.setVisibility(View.INVISIBLE);
                myViewMode = VIEW_MODE_RGBA;

                // A centre point lies inside the centre dead zone of 锐拍2s控制函数, so this sends a
                // frame of ten zero bytes, given 人脸识别分辨率高 of at least 16.
                锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
            } else if ("".equals(录像模式)) {
                设置模式按钮0.setImageResource(R.mipmap.movezoom);
                设置模式按钮2.setImageResource(R.mipmap.movezoom);
                设置模式按钮4.setImageResource(R.mipmap.movezoom);
                设置模式按钮6.setImageResource(R.mipmap.movezoom);

                跟踪按钮0.setVisibility(View.INVISIBLE);
                跟踪按钮2.setVisibility(View.INVISIBLE);
                跟踪按钮4.setVisibility(View.INVISIBLE);
                跟踪按钮6.setVisibility(View.INVISIBLE);
                是否跟踪 = false;
                跟踪按钮0.setImageResource(R.mipmap.distrack);
                跟踪按钮2.setImageResource(R.mipmap.distrack);
                跟踪按钮4.setImageResource(R.mipmap.distrack);
                跟踪按钮6.setImageResource(R.mipmap.distrack);
                人脸识别框视图.setVisibility(View.INVISIBLE);
                myViewMode = VIEW_MODE_RGBA;

                锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
            }
        }
    }

    @Override
    public void 设置模式(View v) {
        super.设置模式(null);
        设置布局0.setVisibility(View.INVISIBLE);
        设置布局2.setVisibility(View.INVISIBLE);
        设置布局4.setVisibility(View.INVISIBLE);
        设置布局6.setVisibility(View.INVISIBLE);
    }

    @Override
    public void defaultTime(View v) {
        // Choosing a standard video length restores the normal layouts and the tracking button and
        // resets the time-lapse and moving-zoom labels to white; video15s and video30s below do
        // the same after their own super calls.
        super.defaultTime(null);
        横屏右边布局0.setVisibility(View.VISIBLE);
        竖屏顶部布局2.setVisibility(View.VISIBLE);
        横屏右边布局4.setVisibility(View.VISIBLE);
        竖屏顶部布局6.setVisibility(View.VISIBLE);

        横屏右边延时摄影布局0.setVisibility(View.INVISIBLE);
        竖屏顶部延时摄影布局2.setVisibility(View.INVISIBLE);
        横屏右边延时摄影布局4.setVisibility(View.INVISIBLE);
        竖屏顶部延时摄影布局6.setVisibility(View.INVISIBLE);

        跟踪按钮0.setVisibility(View.VISIBLE);
        跟踪按钮2.setVisibility(View.VISIBLE);
        跟踪按钮4.setVisibility(View.VISIBLE);
        跟踪按钮6.setVisibility(View.VISIBLE);

        延时摄影按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    @Override
    public void video15s(View v) {
        super.video15s(null);
        横屏右边布局0.setVisibility(View.VISIBLE);
        竖屏顶部布局2.setVisibility(View.VISIBLE);
        横屏右边布局4.setVisibility(View.VISIBLE);
        竖屏顶部布局6.setVisibility(View.VISIBLE);

        横屏右边延时摄影布局0.setVisibility(View.INVISIBLE);
        竖屏顶部延时摄影布局2.setVisibility(View.INVISIBLE);
        横屏右边延时摄影布局4.setVisibility(View.INVISIBLE);
        竖屏顶部延时摄影布局6.setVisibility(View.INVISIBLE);

        跟踪按钮0.setVisibility(View.VISIBLE);
        跟踪按钮2.setVisibility(View.VISIBLE);
        跟踪按钮4.setVisibility(View.VISIBLE);
        跟踪按钮6.setVisibility(View.VISIBLE);

        延时摄影按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    @Override
    public void video30s(View v) {
        super.video30s(null);
        横屏右边布局0.setVisibility(View.VISIBLE);
        竖屏顶部布局2.setVisibility(View.VISIBLE);
        横屏右边布局4.setVisibility(View.VISIBLE);
        竖屏顶部布局6.setVisibility(View.VISIBLE);

        横屏右边延时摄影布局0.setVisibility(View.INVISIBLE);
        竖屏顶部延时摄影布局2.setVisibility(View.INVISIBLE);
        横屏右边延时摄影布局4.setVisibility(View.INVISIBLE);
        竖屏顶部延时摄影布局6.setVisibility(View.INVISIBLE);

        跟踪按钮0.setVisibility(View.VISIBLE);
        跟踪按钮2.setVisibility(View.VISIBLE);
        跟踪按钮4.setVisibility(View.VISIBLE);
        跟踪按钮6.setVisibility(View.VISIBLE);

        延时摄影按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    public void 延时摄影(View v) {
        // Selects time-lapse: the normal side or top layouts give way to the time-lapse ones, its
        // label turns blue while the other video labels turn white, and tracking is turned off
        // with a centre frame sent.
        录像模式 = "";
        横屏右边布局0.setVisibility(View.INVISIBLE);
        竖屏顶部布局2.setVisibility(View.INVISIBLE);
        横屏右边布局4.setVisibility(View.INVISIBLE);
        竖屏顶部布局6.setVisibility(View.INVISIBLE);

        横屏右边延时摄影布局0.setVisibility(View.VISIBLE);
        竖屏顶部延时摄影布局2.setVisibility(View.VISIBLE);
        横屏右边延时摄影布局4.setVisibility(View.VISIBLE);
        竖屏顶部延时摄影布局6.setVisibility(View.VISIBLE);

        跟踪按钮0.setVisibility(View.INVISIBLE);
        跟踪按钮2.setVisibility(View.INVISIBLE);
        跟踪按钮4.setVisibility(View.INVISIBLE);
        跟踪按钮6.setVisibility(View.INVISIBLE);

        默认录像按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        默认录像按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        默认录像按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        默认录像按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
        录像15秒按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        录像15秒按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        录像15秒按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        录像15秒按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
        录像30秒按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        录像30秒按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        录像30秒按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        录像30秒按钮6.setTextColor(getResources().getColor(R.color.colorWhite));

        延时摄影按钮0.setTextColor(getResources().getColor(R.color.colorBlue));
        延时摄影按钮2.setTextColor(getResources().getColor(R.color.colorBlue));
        延时摄影按钮4.setTextColor(getResources().getColor(R.color.colorBlue));
        延时摄影按钮6.setTextColor(getResources().getColor(R.color.colorBlue));
        移动变焦按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮6.setTextColor(getResources().getColor(R.color.colorWhite));

        设置模式按钮0.setImageResource(R.mipmap.delay_video);
        设置模式按钮2.setImageResource(R.mipmap.delay_video);
        设置模式按钮4.setImageResource(R.mipmap.delay_video);
        设置模式按钮6.setImageResource(R.mipmap.delay_video);

        //延时摄影模式关闭跟踪
        是否跟踪 = false;
        跟踪按钮0.setImageResource(R.mipmap.distrack);
        跟踪按钮2.setImageResource(R.mipmap.distrack);
        跟踪按钮4.setImageResource(R.mipmap.distrack);
        跟踪按钮6.setImageResource(R.mipmap.distrack);
        人脸识别框视图.setVisibility(View.INVISIBLE);
        myViewMode = VIEW_MODE_RGBA;

        锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
    }

    public void 移动变焦(View v) {
        // Selects moving zoom: unlike 延时摄影 it keeps the normal layouts, but it also hides the
        // tracking button, turns tracking off and sends a centre frame.
        录像模式 = "";
        横屏右边布局0.setVisibility(View.VISIBLE);
        竖屏顶部布局2.setVisibility(View.VISIBLE);
        横屏右边布局4.setVisibility(View.VISIBLE);
        竖屏顶部布局6.setVisibility(View.VISIBLE);

        横屏右边延时摄影布局0.setVisibility(View.INVISIBLE);
        竖屏顶部延时摄影布局2.setVisibility(View.INVISIBLE);
        横屏右边延时摄影布局4.setVisibility(View.INVISIBLE);
        竖屏顶部延时摄影布局6.setVisibility(View.INVISIBLE);

        跟踪按钮0.setVisibility(View.INVISIBLE);
        跟踪按钮2.setVisibility(View.INVISIBLE);
        跟踪按钮4.setVisibility(View.INVISIBLE);
        跟踪按钮6.setVisibility(View.INVISIBLE);

        默认录像按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        默认录像按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        默认录像按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        默认录像按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
        录像15秒按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        录像15秒按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        录像15秒按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        录像15秒按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
        录像30秒按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        录像30秒按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        录像30秒按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        录像30秒按钮6.setTextColor(getResources().getColor(R.color.colorWhite));

        延时摄影按钮0.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮2.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮4.setTextColor(getResources().getColor(R.color.colorWhite));
        延时摄影按钮6.setTextColor(getResources().getColor(R.color.colorWhite));
        移动变焦按钮0.setTextColor(getResources().getColor(R.color.colorBlue));
        移动变焦按钮2.setTextColor(getResources().getColor(R.color.colorBlue));
        移动变焦按钮4.setTextColor(getResources().getColor(R.color.colorBlue));
        移动变焦按钮6.setTextColor(getResources().getColor(R.color.colorBlue));

        设置模式按钮0.setImageResource(R.mipmap.movezoom);
        设置模式按钮2.setImageResource(R.mipmap.movezoom);
        设置模式按钮4.setImageResource(R.mipmap.movezoom);
        设置模式按钮6.setImageResource(R.mipmap.movezoom);

        //移动变焦关闭跟踪
        是否跟踪 = false;
        跟踪按钮0.setImageResource(R.mipmap.distrack);
        跟踪按钮2.setImageResource(R.mipmap.distrack);
        跟踪按钮4.setImageResource(R.mipmap.distrack);
        跟踪按钮6.setImageResource(R.mipmap.distrack);
        人脸识别框视图.setVisibility(View.INVISIBLE);
        myViewMode = VIEW_MODE_RGBA;

        锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
    }

    public void 设置设备(View v) {
        // Clears 是否对焦 and closes every selection list before toggling the settings panel for the
        // current orientation.
        是否对焦 = false;
        照片分辨率选择列表0.setVisibility(View.INVISIBLE);
        照片分辨率选择列表2.setVisibility(View.INVISIBLE);
        照片分辨率选择列表4.setVisibility(View.INVISIBLE);
        照片分辨率选择列表6.setVisibility(View.INVISIBLE);
        录像分辨率选择列表0.setVisibility(View.INVISIBLE);
        录像分辨率选择列表2.setVisibility(View.INVISIBLE);
        录像分辨率选择列表4.setVisibility(View.INVISIBLE);
        录像分辨率选择列表6.setVisibility(View.INVISIBLE);
        拍照模式选择布局0.setVisibility(View.INVISIBLE);
        拍照模式选择布局2.setVisibility(View.INVISIBLE);
        拍照模式选择布局4.setVisibility(View.INVISIBLE);
        拍照模式选择布局6.setVisibility(View.INVISIBLE);
        录像模式选择布局0.setVisibility(View.INVISIBLE);
        录像模式选择布局2.setVisibility(View.INVISIBLE);
        录像模式选择布局4.setVisibility(View.INVISIBLE);
        录像模式选择布局6.setVisibility(View.INVISIBLE);

        RelativeLayout 设置布局 = 设置布局0;
        // Only 0, 2, 4 and 6 are matched; any other 屏幕方向 keeps the default 设置布局0.
        switch (屏幕方向) {
            case 0:
                设置布局 = 设置布局0;
                break;
            case 2:
                设置布局 = 设置布局2;
                break;
            case 4:
                设置布局 = 设置布局4;
                break;
            case 6:
                设置布局 = 设置布局6;
                break;
        }

        // Toggles between VISIBLE and INVISIBLE; a panel that is GONE is left as it is.
        if (设置布局.getVisibility() == View.VISIBLE) {
            设置布局.setVisibility(View.INVISIBLE);
        } else if (设置布局.getVisibility() == View.INVISIBLE) {
            设置布局.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void 切换摄像头(View v) {
        // The superclass switches cameras; face recognition is then turned on or off on the new
        // camera to match 是否跟踪.
        super.切换摄像头(v);
        if (是否跟踪) {
            锐拍摄像头.开启人脸识别();
        } else {
            锐拍摄像头.关闭人脸识别();
        }
    }

    public void 跟踪(View v) {
        // Turning off: back to detection mode, a centre frame replaces the last offset with zeros,
        // camera face recognition stops, any stillness countdown is cancelled and the face-lock
        // buttons are hidden; 是否启用人脸锁定 keeps its value.
        if (是否跟踪) {
            是否跟踪 = false;
            跟踪按钮0.setImageResource(R.mipmap.distrack);
            跟踪按钮2.setImageResource(R.mipmap.distrack);
            跟踪按钮4.setImageResource(R.mipmap.distrack);
            跟踪按钮6.setImageResource(R.mipmap.distrack);
            人脸识别框视图.setVisibility(View.INVISIBLE);
            myViewMode = VIEW_MODE_RGBA;

            锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
            锐拍摄像头.关闭人脸识别();
            取消静止拍照倒计时.run();

            人脸锁定按钮0.setVisibility(View.INVISIBLE);
            人脸锁定按钮2.setVisibility(View.INVISIBLE);
            人脸锁定按钮4.setVisibility(View.INVISIBLE);
            人脸锁定按钮6.setVisibility(View.INVISIBLE);
        } else {
            // Turning on: camera face recognition starts and the face-lock buttons appear;
            // myViewMode is left as it is.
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

    public void 人脸锁定(View v) {
        // Switching face lock off cancels a pending stillness countdown at once; switching it on
        // only sets the flag, and faceHandle starts timing on a later frame whose largest face
        // stays in place.
        if (是否启用人脸锁定) {
            是否启用人脸锁定 = false;
            人脸锁定按钮0.setImageResource(R.mipmap.facelock_w);
            人脸锁定按钮2.setImageResource(R.mipmap.facelock_w);
            人脸锁定按钮4.setImageResource(R.mipmap.facelock_w);
            人脸锁定按钮6.setImageResource(R.mipmap.facelock_w);

            取消静止拍照倒计时.run();
        } else {
            是否启用人脸锁定 = true;
            人脸锁定按钮0.setImageResource(R.mipmap.facelock_b);
            人脸锁定按钮2.setImageResource(R.mipmap.facelock_b);
            人脸锁定按钮4.setImageResource(R.mipmap.facelock_b);
            人脸锁定按钮6.setImageResource(R.mipmap.facelock_b);
        }
    }

    public void 远程(View v) {
        // Off closes the current server thread; on creates a new ControlServerThread with the
        // main-thread handler and starts it, so a closed thread is not restarted.
        if (是否开启远程) {
            是否开启远程 = false;
            远程按钮0.setImageResource(R.mipmap.disremote);
            远程按钮2.setImageResource(R.mipmap.disremote);
            远程按钮4.setImageResource(R.mipmap.disremote);
            远程按钮6.setImageResource(R.mipmap.disremote);
            controlServerThread.close();
        } else {
            是否开启远程 = true;
            远程按钮0.setImageResource(R.mipmap.remote);
            远程按钮2.setImageResource(R.mipmap.remote);
            远程按钮4.setImageResource(R.mipmap.remote);
            远程按钮6.setImageResource(R.mipmap.remote);
            controlServerThread = new ControlServerThread(主线程处理程序);
            controlServerThread.start();
        }
    }

    @Override
    public void 选择分辨率(View v) {
        super.选择分辨率(null);
        设置布局0.setVisibility(View.INVISIBLE);
        设置布局2.setVisibility(View.INVISIBLE);
        设置布局4.setVisibility(View.INVISIBLE);
        设置布局6.setVisibility(View.INVISIBLE);
    }

    @Override
    public void defaultOne(View v) {
        // Choosing a non-panorama photo mode resets all panorama labels to white and shows the
        // tracking button again; delay3s and delay5s below do the same.
        super.defaultOne(null);
        全景90度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

        跟踪按钮0.setVisibility(View.VISIBLE);
        跟踪按钮2.setVisibility(View.VISIBLE);
        跟踪按钮4.setVisibility(View.VISIBLE);
        跟踪按钮6.setVisibility(View.VISIBLE);
    }

    @Override
    public void delay3s(View v) {
        super.delay3s(null);
        全景90度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

        跟踪按钮0.setVisibility(View.VISIBLE);
        跟踪按钮2.setVisibility(View.VISIBLE);
        跟踪按钮4.setVisibility(View.VISIBLE);
        跟踪按钮6.setVisibility(View.VISIBLE);
    }

    @Override
    public void delay5s(View v) {
        super.delay5s(null);
        全景90度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

        跟踪按钮0.setVisibility(View.VISIBLE);
        跟踪按钮2.setVisibility(View.VISIBLE);
        跟踪按钮4.setVisibility(View.VISIBLE);
        跟踪按钮6.setVisibility(View.VISIBLE);
    }

    public void 全景90度(View v) {
        // Selects the 90 degree panorama: only its label turns blue, the mode icon changes, and
        // tracking is hidden and turned off with a centre frame sent. 全景180度 and 全景360度 follow the
        // same steps for their own label and icon.
        拍照模式 = "";
        默认单张按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        默认单张按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        默认单张按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        默认单张按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

        全景90度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景90度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景90度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景90度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景180度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

        设置模式按钮0.setImageResource(R.mipmap.p90);
        设置模式按钮2.setImageResource(R.mipmap.p90);
        设置模式按钮4.setImageResource(R.mipmap.p90);
        设置模式按钮6.setImageResource(R.mipmap.p90);

        跟踪按钮0.setVisibility(View.INVISIBLE);
        跟踪按钮2.setVisibility(View.INVISIBLE);
        跟踪按钮4.setVisibility(View.INVISIBLE);
        跟踪按钮6.setVisibility(View.INVISIBLE);

        //全景模式关闭跟踪
        是否跟踪 = false;
        跟踪按钮0.setImageResource(R.mipmap.distrack);
        跟踪按钮2.setImageResource(R.mipmap.distrack);
        跟踪按钮4.setImageResource(R.mipmap.distrack);
        跟踪按钮6.setImageResource(R.mipmap.distrack);
        人脸识别框视图.setVisibility(View.INVISIBLE);
        myViewMode = VIEW_MODE_RGBA;

        锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
    }

    public void 全景180度(View v) {
        拍照模式 = "";
        默认单张按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        默认单张按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        默认单张按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        默认单张按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

        全景90度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景180度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景180度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景180度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景360度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

        设置模式按钮0.setImageResource(R.mipmap.p180);
        设置模式按钮2.setImageResource(R.mipmap.p180);
        设置模式按钮4.setImageResource(R.mipmap.p180);
        设置模式按钮6.setImageResource(R.mipmap.p180);

        跟踪按钮0.setVisibility(View.INVISIBLE);
        跟踪按钮2.setVisibility(View.INVISIBLE);
        跟踪按钮4.setVisibility(View.INVISIBLE);
        跟踪按钮6.setVisibility(View.INVISIBLE);

        //全景模式关闭跟踪
        是否跟踪 = false;
        跟踪按钮0.setImageResource(R.mipmap.distrack);
        跟踪按钮2.setImageResource(R.mipmap.distrack);
        跟踪按钮4.setImageResource(R.mipmap.distrack);
        跟踪按钮6.setImageResource(R.mipmap.distrack);
        人脸识别框视图.setVisibility(View.INVISIBLE);
        myViewMode = VIEW_MODE_RGBA;

        锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
    }

    public void 全景360度(View v) {
        拍照模式 = "";
        默认单张按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        默认单张按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        默认单张按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        默认单张按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时3s拍照按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        延时5s拍照按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

        全景90度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景90度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景180度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        全景360度按钮0.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景360度按钮2.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景360度按钮4.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        全景360度按钮6.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));

        设置模式按钮0.setImageResource(R.mipmap.p360);
        设置模式按钮2.setImageResource(R.mipmap.p360);
        设置模式按钮4.setImageResource(R.mipmap.p360);
        设置模式按钮6.setImageResource(R.mipmap.p360);

        跟踪按钮0.setVisibility(View.INVISIBLE);
        跟踪按钮2.setVisibility(View.INVISIBLE);
        跟踪按钮4.setVisibility(View.INVISIBLE);
        跟踪按钮6.setVisibility(View.INVISIBLE);

        //全景模式关闭跟踪
        是否跟踪 = false;
        跟踪按钮0.setImageResource(R.mipmap.distrack);
        跟踪按钮2.setImageResource(R.mipmap.distrack);
        跟踪按钮4.setImageResource(R.mipmap.distrack);
        跟踪按钮6.setImageResource(R.mipmap.distrack);
        人脸识别框视图.setVisibility(View.INVISIBLE);
        myViewMode = VIEW_MODE_RGBA;

        锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
    }

    public void minus(View v) {
        // Steps the multiplier down by 1.0 but not below 1.0; the label shows (int) time * 15, so
        // going from 3.0 to 2.0 changes it from 45 to 30, and at 1.0 nothing changes.
        if (time != 1.0) {
            time -= 1.0;
            时间比例文本框0.setText(String.valueOf((int) time * 15) + "");
            时间比例文本框2.setText(String.valueOf((int) time * 15) + "");
            时间比例文本框4.setText(String.valueOf((int) time * 15) + "");
            时间比例文本框6.setText(String.valueOf((int) time * 15) + "");
        }
    }

    public void add(View v) {
        // No upper limit here: each call adds 1.0, so 1.0 becomes 2.0 and the label reads 30.
        time += 1.0;
        时间比例文本框0.setText(String.valueOf((int) time * 15) + "");
        时间比例文本框2.setText(String.valueOf((int) time * 15) + "");
        时间比例文本框4.setText(String.valueOf((int) time * 15) + "");
        时间比例文本框6.setText(String.valueOf((int) time * 15) + "");
    }

    public void 设置方向(View v) {
        TextView textView = (TextView) v;
        String text = textView.getText().toString();
        // Flips between the clockwise and counter-clockwise labels and sets 方向 for the next
        // time-lapse; text matching neither label is left alone.
        if (getString(R.string.clockwise).equals(text)) {
            textView.setText(getString(R.string.cnti_clockwise));
            方向 = "";
        } else if (getString(R.string.cnti_clockwise).equals(text)) {
            textView.setText(getString(R.string.clockwise));
            方向 = "";
        }
    }

    public void 设置速度(View v) {
        TextView textView = (TextView) v;
        String text = textView.getText().toString();
        // Cycles the label at rest, medium, fast, slow and back to at rest, setting 速度 at each
        // step; any other text is ignored.
        if (getString(R.string.at_rest).equals(text)) {
            textView.setText(getString(R.string.medium_speed));
            速度 = "";
        } else if (getString(R.string.medium_speed).equals(text)) {
            textView.setText(getString(R.string.fast));
            速度 = "";
        } else if (getString(R.string.fast).equals(text)) {
            textView.setText(getString(R.string.slow));
            速度 = "";
        } else if (getString(R.string.slow).equals(text)) {
            textView.setText(getString(R.string.at_rest));
            速度 = "";
        }
    }

    public void 远程控制(View v) {
        Intent intent = new Intent(this, IPCameraActivity.class);
        startActivity(intent);
    }

    public void 校准加速度(View v) {
        设置布局0.setVisibility(View.INVISIBLE);
        设置布局2.setVisibility(View.INVISIBLE);
        设置布局4.setVisibility(View.INVISIBLE);
        设置布局6.setVisibility(View.INVISIBLE);

        // Calibration needs a live Bluetooth link; without one only the disconnected message is
        // shown.
        if (!锐拍应用.蓝牙是否连接) {
            显示消息(getString(R.string.bluetooth_connectivity_disconnected));
        } else {
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
            normalDialog.setTitle(getString(R.string.acceleration_ps));
            normalDialog.setMessage(getString(R.string.acceleration_ps1));
            normalDialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            normalDialog.setPositiveButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On confirm, battery polling is cancelled before the calibration command is
                    // sent and the calibration screen opens; in this class only initGetPowerData,
                    // called from 初始化界面, starts polling again.
                    removeGetPowerData();
                    锐拍应用.蓝牙发送数据(new byte[]{});
                    Intent intent = new Intent(Camera2sActivity.this, AccelerationActivity.class);
                    startActivity(intent);
                }
            });
            AlertDialog dialog = normalDialog.create();
            // Touches outside the dialog don't dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Same flow as 校准加速度, with its own texts, leading to GyroscopeActivity.
     */
    public void 校准陀螺仪(View v) {
        设置布局0.setVisibility(View.INVISIBLE);
        设置布局2.setVisibility(View.INVISIBLE);
        设置布局4.setVisibility(View.INVISIBLE);
        设置布局6.setVisibility(View.INVISIBLE);

        if (!锐拍应用.蓝牙是否连接) {
            显示消息(getString(R.string.bluetooth_connectivity_disconnected));
        } else {
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
            normalDialog.setTitle(getString(R.string.gyroscope_ps));
            normalDialog.setMessage(getString(R.string.gyroscope_ps3));
            normalDialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            normalDialog.setPositiveButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeGetPowerData();
                    锐拍应用.蓝牙发送数据(new byte[]{});
                    Intent intent = new Intent(Camera2sActivity.this, GyroscopeActivity.class);
                    startActivity(intent);
                }
            });
            AlertDialog dialog = normalDialog.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * True while a ControlServerThread is running; it also makes each camera frame in message 0 go
     * out through SendImageThread.
     */
    private boolean 是否开启远程;
    /**
     * Modes for faceHandle: VIEW_MODE_RGBA runs face detection, START_CMT seeds the tracker from
     * myTrackedBox on the next frame, and VIEW_MODE_CMT advances that tracker on each frame.
     */
    private final int VIEW_MODE_RGBA = 0;
    private final int VIEW_MODE_CMT = 1;
    private final int START_CMT = 2;

    private Thread faceThread;//处理线程
    /**
     * Index of the yuvBytes slot the main thread writes next; FaceWorker flips it when it takes a
     * frame and then reads the other slot.
     */
    private int faceChainIdx = 0; //循环索引
    /**
     * YUV 4:2:0 frames take 1.5 times the image height in rows: a 640 by 480 frame is 720 rows by
     * 640 columns, 460,800 bytes. Sizes come from the resolution fields as they stand when this
     * object is created.
     */
    private Mat mYuv = new Mat(人脸识别分辨率高 + 人脸识别分辨率高 / 2, 人脸识别分辨率宽, CvType.CV_8UC1);
    private Mat mGray = new Mat(人脸识别分辨率高 + 人脸识别分辨率高 / 2, 人脸识别分辨率宽, CvType.CV_8UC1);

    /**
     * Builds and sends a 10-byte control frame for a target point in detection-frame pixels. Bytes
     * 3-4 hold the vertical and bytes 5-6 the horizontal offset from the frame centre, each times
     * 0.6, low byte first; other bytes stay zero and dead zones zero one or both offsets. Example,
     * rear camera, 640 by 480, isDeviceChange true, point (420, 100): horizontal (320 - 420) * 0.6
     * = -60, bytes 5-6 C4 FF; vertical (100 - 240) * 0.6 = -84, bytes 3-4 AC FF.
     */
    private void 锐拍2s控制函数(float x, float y) {
        byte[] data = new byte[10];

        int halfpx = 人脸识别分辨率宽 / 2;
        int halfpy = 人脸识别分辨率高 / 2;

        // Centre dead zone: a square reaching halfpy / 8 each way from the centre, 30 pixels for a
        // 480-row frame; a point inside zeroes both offsets. Under 16 rows z is 0, the square is
        // empty and no point falls inside.
        int z = halfpy / 8;
        RectF centerRect = new RectF(halfpx - z, halfpy - z, halfpx + z, halfpy + z);

        boolean isNoSendX = false;  //条件都为假
        boolean isNoSendY = false;

        if (centerRect.contains(x, y)) {
            isNoSendX = true;
            isNoSendY = true;
            Log.i("face1", "");
        } else if (isDeviceChange) {
            // With isDeviceChange true, a vertical band halfpy / 8 on each side of the centre
            // column (x from 290 to 350 at 640 by 480) zeroes only the horizontal offset in bytes
            // 5-6.
            z = halfpy / 8;
            RectF xRect = new RectF(halfpx - z, 0, halfpx + z, halfpy * 2);
            if (xRect.contains(x, y)) {
                isNoSendX = false;
                isNoSendY = true;
                Log.i("face1", "");
            }
            Log.i("face1", "");
        } else {
            // Otherwise a horizontal band halfpy / 16 on each side of the centre row (y from 225
            // to 255 at 480 rows) zeroes only the vertical offset in bytes 3-4.
            z = halfpy / 16;
            RectF yRect = new RectF(0, halfpy - z, halfpx * 2, halfpy + z);
            if (yRect.contains(x, y)) {
                isNoSendX = true;
                isNoSendY = false;
                Log.i("face1", "");
            }
            Log.i("face1", "");
        }

        Boolean isSend = true;
        if (isSend) {
            double s = 1;
            // Rear and front cameras use opposite signs on both axes; for any other 摄像头ID both
            // offsets stay zero.
            if (XcamCamera.摄像头ID == XcamCamera.后置摄像头) {   //后置摄像头
                int value;
                value = (int) ((halfpx - x) * s);
                value = (int) (value * 0.6);
                // Only the low 16 bits are kept, in two's complement: -60 is FFC4, written as C4
                // then FF.
                data[5] = (byte) (value & 0xff);
                data[6] = (byte) ((value & 0xff00) >> 8);

                value = (int) ((y - halfpy) * s);
                value = (int) (value * 0.6);
                data[3] = (byte) (value & 0xff);
                data[4] = (byte) ((value & 0xff00) >> 8);
            } else if (XcamCamera.摄像头ID == XcamCamera.前置摄像头) { //前置摄像头
                int value;
                value = (int) ((x - halfpx) * s);
                value = (int) (value * 0.6);
                data[5] = (byte) (value & 0xff);
                data[6] = (byte) ((value & 0xff00) >> 8);

                value = (int) ((halfpy - y) * s);
                value = (int) (value * 0.6);
                data[3] = (byte) (value & 0xff);
                data[4] = (byte) ((value & 0xff00) >> 8);
            }
        } else {   //发送数据：不发送
            data[3] = 0;
            data[4] = 0;
            data[5] = 0;
            data[6] = 0;
        }

        // Dead-zone results override the computed offsets after they have been written.
        if (isNoSendX) {  //只能发送y
            data[3] = 0;
            data[4] = 0;
            Log.i("face1", "");
        }

        if (isNoSendY) {  //只能发送x
            data[5] = 0;
            data[6] = 0;
            Log.i("face1", "");
        }

        // Sent on every call, including frames that are all zero.
        锐拍应用.蓝牙发送数据(data);
        Log.i("Face BLE Data", MyUtils.bytesToHexString(data));
        Log.i("face1", MyUtils.bytesToHexString(data));
    }

    /**
     * Cancels the pending battery request; since runnable reposts itself only when it runs,
     * removing it here ends the loop.
     */
    private void removeGetPowerData() {
        handler.removeCallbacks(runnable);
    }

    /**
     * Schedules the first battery request 2 seconds out, after which runnable switches to 15
     * seconds; calling this twice would queue two loops.
     */
    private void initGetPowerData() {
        TIME = 2000;
        handler.postDelayed(runnable, TIME);
    }

    /**
     * Created while the activity object is constructed, so it posts to the main thread's looper
     * and runnable runs there.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Rescheduling comes before the send, so a send that throws is logged without
                // stopping later requests.
                TIME = 15000;
                handler.postDelayed(this, TIME);
                锐拍应用.蓝牙发送数据(new byte[]{});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Latest camera face list, stored by message 10 and read by FaceWorker in faceHandle when not
     * recording.
     */
    private Camera.Face[] faces;
    //传值函数，打开相机，获取faces
    @Override
    public void 主线程处理程序执行函数(Message msg) {
        // Runs on the main thread for messages from the camera code and from FaceWorker: 0 hands a
        // YUV frame to FaceWorker, 1 shows an overlay bitmap, 2 sends a Bluetooth frame and 10
        // stores the camera's detected faces; other codes are ignored.
        switch (msg.what) {
            case 0:
                byte[] yuvout = (byte[]) msg.obj;
                synchronized (this) {
                    // The frame goes into slot faceChainIdx under the activity monitor, and
                    // faceFrameReady plus notify wakes FaceWorker. If FaceWorker hasn't taken the
                    // previous frame yet, this write replaces it in the same slot, so stale frames
                    // are dropped rather than queued.
                    yuvBytes[faceChainIdx] = yuvout;   //输出yuv数组
                    faceFrameReady = true;            //人脸识别帧可用
                    notify();                          //唤醒等待对象监视器的线程
                }

                // With remote control on, each frame is also sent on its own new SendImageThread.
                if (是否开启远程) {
                    new SendImageThread(yuvout, "").start();
                }

                break;
            case 1:
                Bitmap bitmap = (Bitmap) msg.obj;
                // Overlay bitmaps are built on FaceWorker and shown here, because only the main
                // thread may change the view.
                人脸识别框视图.setImageBitmap(bitmap);  //每创建一张图像就显示
                break;
            case 2:
                try {
                    byte[] data = (byte[]) msg.obj;
                    锐拍应用.蓝牙发送数据(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 10:
                // Only stored here; faceHandle reads it on the next frame.
                faces = (Camera.Face[]) msg.obj;    //获取数据
                break;
        }
    }

    /**
     * Processes one frame on the FaceWorker thread, reading yuvBytes[1 - faceChainIdx], the slot
     * just handed over; with tracking off it only sleeps 500 ms. VIEW_MODE_RGBA detects faces,
     * draws them, steers toward the largest and runs face lock; START_CMT seeds the tracker;
     * VIEW_MODE_CMT follows the tracked box. Drawn overlays go to the main thread as message 1.
     */
    public void faceHandle() {
        if (是否跟踪) {
            switch (myViewMode) {
                case VIEW_MODE_RGBA:
                    Log.d(TAG, "CMT Ready");
                    // While a finger is down the frame is skipped so the drag outline isn't
                    // overwritten.
                    if (是否按下) {
                        break;
                    }
                    // During recording, faces come from process() on the YUV frame; otherwise they
                    // come from the camera's own Camera.Face list.
                    if (是否在录像) {
                        rects = process(yuvBytes[1 - faceChainIdx], 人脸识别分辨率宽, 人脸识别分辨率高);
                        Bitmap bitmap = Bitmap.createBitmap(人脸识别分辨率宽, 人脸识别分辨率高, Bitmap.Config.ARGB_8888);//创建图像
                        Canvas canvas = new Canvas(bitmap);

                        Paint paint = new Paint();
                        paint.setColor(Color.RED); //设置画笔红色

                        paint.setStyle(Paint.Style.STROKE); //设置填充样式
                        paint.setStrokeWidth(2); //设置画笔宽度

                        RectF maxRect = new RectF(0, 0, 0, 0);
                        for (RectF rect : rects) {
                            // Each box is flipped vertically for drawing, so rows 100 to 200 in a
                            // 480-row frame are drawn at 280 to 380; the field rects keeps the
                            // unflipped boxes, which onTouch flips the same way.
                            rect = new RectF(rect.left, 人脸识别分辨率高 - rect.bottom, rect.right, 人脸识别分辨率高 - rect.top);
                            paint.setColor(Color.WHITE);
                            canvas.drawRect(rect, paint);//画方框

                            // The largest box by area wins; ties keep the earlier box because the
                            // test is strictly greater.
                            if (rect.width() * rect.height() > maxRect.width() * maxRect.height()) {
                                maxRect = new RectF(rect);
                            }
                        }

                        // With no face, a centre frame is sent, which zeroes both offsets.
                        if (rects.length == 0) {
                            锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
                            Log.i(TAG, "");
                        } else if (!是否跟踪) {
                            锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
                            Log.i(TAG, "");
                        } else if (maxRect.width() * maxRect.height() > 0) {
                            // A positive area means a face was found; its box is redrawn in green
                            // over the white outlines and its centre becomes the target.
                            paint.setColor(Color.GREEN);
                            canvas.drawRect(maxRect, paint);//画方框
                            锐拍2s控制函数(maxRect.centerX(), maxRect.centerY());//控制
                            Log.i(TAG, "");
                        }
                        Message m = 主线程处理程序.obtainMessage();
                        m.what = 1;
                        m.obj = bitmap;
                        m.sendToTarget();
                    } else {
                        Log.i("face system time", "");
                        // No camera faces: a blank bitmap clears the overlay and any stillness
                        // countdown is cancelled; no control frame is sent on this path.
                        if (faces == null || faces.length < 1) {
                            Message m = 主线程处理程序.obtainMessage();
                            m.what = 1;
                            m.obj = Bitmap.createBitmap(人脸识别分辨率宽, 人脸识别分辨率高, Bitmap.Config.ARGB_8888);//创建图像
                            m.sendToTarget();
                            runOnUiThread(取消静止拍照倒计时);
                            break;
                        }

                        // Front-camera faces are mirrored; 90 is the rotation prepareMatrix builds
                        // into the mapping.
                        boolean isMirror = XcamCamera.摄像头ID == XcamCamera.前置摄像头;
                        MyUtils.prepareMatrix(mMatrix, isMirror, 90, 人脸识别分辨率宽, 人脸识别分辨率高);
                        mMatrix.postRotate(0);

                        RectF[] rects = new RectF[faces.length];
                        for (int i = 0; i < faces.length; i++) {
                            // mRect and mMatrix are reused for each face; each mapped box is
                            // truncated to whole pixels and stored in a new array that replaces
                            // the field rects for onTouch.
                            mRect.set(faces[i].rect);
                            mMatrix.mapRect(mRect);  //按mMatrix变换人脸框坐标

                            //返回到上级函数的多个人脸识别框
                            rects[i] = new RectF((int) mRect.left, (int) mRect.top, (int) mRect.right, (int) mRect.bottom);
                        }
                        this.rects = rects;

                        Bitmap bitmap = Bitmap.createBitmap(人脸识别分辨率宽, 人脸识别分辨率高, Bitmap.Config.ARGB_8888);//创建图像
                        Canvas canvas = new Canvas(bitmap);

                        Paint paint = new Paint();
                        paint.setColor(Color.RED); //设置画笔红色

                        paint.setStyle(Paint.Style.STROKE); //设置填充样式
                        paint.setStrokeWidth(2); //设置画笔宽度

                        RectF maxRect = new RectF(0, 0, 0, 0);
                        for (RectF rect : rects) {
                            paint.setColor(Color.WHITE);
                            canvas.drawRect(rect, paint);//画方框

                            if (rect.width() * rect.height() > maxRect.width() * maxRect.height()) {
                                maxRect = new RectF(rect);
                            }
                        }
                        // Only a box with positive area drives the control frame.
                        if (maxRect.width() * maxRect.height() > 0) {
                            paint.setColor(Color.GREEN);
                            canvas.drawRect(maxRect, paint);//画方框

                            锐拍2s控制函数(maxRect.centerX(), maxRect.centerY());//控制
                        }

                        // Face lock: while the largest face's centre stays inside the 40 by 40
                        // 人脸静止区域, a stillness timer starts once; a frame where it leaves
                        // re-centres the area and cancels the countdown. Example: centre (200,
                        // 150) sets the area to 180-220 by 130-170; a later centre (210, 160) is
                        // inside and starts timing, while (230, 150) resets it. With face lock off
                        // the else branch runs on every frame.
                        if (是否启用人脸锁定 && this.人脸静止区域.contains(maxRect.centerX(), maxRect.centerY())) {
                            if (静止拍照定时器 == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Created on the main thread; after 3 quiet seconds it
                                        // shows a 3-2-1 countdown and then takes a photo, about
                                        // 6.1 seconds of stillness in all.
                                        静止拍照定时器 = new CountDownTimer(3000, 1000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {

                                            }

                                            @Override
                                            public void onFinish() {
                                                倒计时文本框.setText("3");
                                                倒计时文本框.setVisibility(View.VISIBLE);
                                                倒计时文本框.bringToFront();

                                                if (定时器 != null) {
                                                    定时器.cancel();
                                                }

                                                // Replaces any earlier visible countdown.
                                                定时器 = new CountDownTimer(3100, 1000) {
                                                    @Override
                                                    public void onTick(long millisUntilFinished) {
                                                        倒计时文本框.setText(millisUntilFinished / 1000 + "");
                                                    }

                                                    @Override
                                                    public void onFinish() {
                                                        倒计时文本框.setVisibility(View.INVISIBLE);
                                                        // After the photo the stillness timer is cleared, so
                                                        // a face that stays still starts a new cycle.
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
                            // The stillness area is re-centred as a 40 by 40 box on the current
                            // face centre; the initial empty area contains no point, so the first
                            // locked frame lands here.
                            this.人脸静止区域 = new RectF(maxRect.centerX() - 20, maxRect.centerY() - 20, maxRect.centerX() + 20, maxRect.centerY() + 20);
                            runOnUiThread(取消静止拍照倒计时);
                        }

                        Message m = 主线程处理程序.obtainMessage();
                        m.what = 1;
                        m.obj = bitmap;
                        m.sendToTarget();
                    }
                    break;

                case START_CMT:
                    Log.i(TAG, "");
                    // The YUV bytes are copied into mYuv, reduced to the Y plane as grey, resized
                    // to 物体识别分辨率 and flipped vertically (flip code 0) before the tracker sees
                    // them.
                    mYuv.put(0, 0, yuvBytes[1 - faceChainIdx]);
                    Imgproc.cvtColor(mYuv, mGray, Imgproc.COLOR_YUV2GRAY_420); //YUV420转灰度
                    Imgproc.resize(mGray, mGray, new Size(物体识别分辨率宽, 物体识别分辨率高));//resize 图像大小
                    Core.flip(mGray, mGray, 0);

                    // The box from onTouch is in detection-frame pixels and is divided by
                    // 物体识别分辨率比例 to fit the resized image; results from CMTgetRect are multiplied
                    // by the same ratio on the way back.
                    CMT.OpenCMT(mGray.getNativeObjAddr(), (long) (myTrackedBox.x / 物体识别分辨率比例), (long) (myTrackedBox.y / 物体识别分辨率比例), (long) (myTrackedBox.width / 物体识别分辨率比例), (long) (myTrackedBox.height / 物体识别分辨率比例));

                    // Seeding happens on one frame only; the next frame goes to VIEW_MODE_CMT.
                    myViewMode = VIEW_MODE_CMT;
                    break;
                case VIEW_MODE_CMT:
                    Log.i(TAG, "ProcessCMT");
                    long startTime = System.nanoTime();
                    mYuv.put(0, 0, yuvBytes[1 - faceChainIdx]);
                    Imgproc.cvtColor(mYuv, mGray, Imgproc.COLOR_YUV2GRAY_420); //YUV420转灰度
                    Imgproc.resize(mGray, mGray, new Size(物体识别分辨率宽, 物体识别分辨率高));//resize 图像大小
                    Core.flip(mGray, mGray, 0);

                    // Same frame preparation as START_CMT, then the tracker is advanced with this
                    // frame and its box read back.
                    CMT.ProcessCMT(mGray.getNativeObjAddr());

                    int[] facepoints = CMT.CMTgetRect();

                    // A null result, or a zero at index 8, clears the overlay; no control frame is
                    // sent on either path.
                    if (facepoints == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                人脸识别框视图.setImageBitmap(null);
                            }
                        });
                    } else if (facepoints[8] == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                人脸识别框视图.setImageBitmap(null);
                            }
                        });
                    } else {
                        // Indices 0-1 are used as the top-left corner and 6-7 as the bottom-right;
                        // the centre point is only logged.
                        Point topleft = new Point(facepoints[0], facepoints[1]);
                        Point bottomright = new Point(facepoints[6], facepoints[7]);
                        Point point = MyUtils.getCenterPoint(new Rect(topleft, bottomright));
                        Log.i("", "CMT.Point:" + point);

                        if (是否跟踪) {
                            // While tracking, the box is scaled up by 物体识别分辨率比例 and its centre
                            // sent as the target; otherwise a centre frame is sent.
                            CMTrect = new android.graphics.Rect((int) (facepoints[0] * 物体识别分辨率比例), (int) (facepoints[1] * 物体识别分辨率比例), (int) (facepoints[6] * 物体识别分辨率比例), (int) (facepoints[7] * 物体识别分辨率比例));

                            锐拍2s控制函数(CMTrect.centerX(), CMTrect.centerY());
                        } else {
                            锐拍2s控制函数(人脸识别分辨率宽 / 2, 人脸识别分辨率高 / 2);
                        }

                        Bitmap bitmap = Bitmap.createBitmap(人脸识别分辨率宽, 人脸识别分辨率高, Bitmap.Config.ARGB_8888);//创建图像
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint();
                        paint.setColor(Color.GREEN); //设置画笔绿色
                        paint.setStyle(Paint.Style.STROKE); //设置填充样式
                        paint.setStrokeWidth(2); //设置画笔宽度
                        canvas.drawRect(facepoints[0] * 物体识别分辨率比例, facepoints[1] * 物体识别分辨率比例, facepoints[6] * 物体识别分辨率比例, facepoints[7] * 物体识别分辨率比例, paint);
                        Message m = 主线程处理程序.obtainMessage();
                        m.what = 1;
                        m.obj = bitmap;
                        m.sendToTarget();

                        long consumingTime = System.nanoTime() - startTime;
                        Log.i(TAG, "ProcessCMT.Time:" + consumingTime / 1000 / 1000 + "");
                    }
                    break;
            }
        } else {
            try {
                // With tracking off the worker idles here for 500 ms for each frame it takes.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Face-lock flag, toggled by 人脸锁定 and read by faceHandle.
     */
    public boolean 是否启用人脸锁定 = false;
    /**
     * Two-slot frame buffer: the main thread writes slot faceChainIdx and FaceWorker reads the
     * other one. Both start null, and a slot is filled before faceFrameReady is first set.
     */
    private byte[][] yuvBytes = new byte[2][];//yuv arrays
    /**
     * Starts empty, so the first locked face re-centres it instead of starting a countdown.
     */
    private RectF 人脸静止区域 = new RectF(0, 0, 0, 0);

    /**
     * Read by FaceWorker and onTouch, written by button handlers, Bluetooth frames and the
     * countdown in 拍照.
     */
    public boolean 是否跟踪 = false;
    /**
     * Set by message 0 and cleared by FaceWorker, both under the activity monitor.
     */
    private boolean faceFrameReady = false;   //人脸帧准备好了
    /**
     * Set only by onDestroy; FaceWorker checks it in its wait loop and after each frame.
     */
    private boolean stopFaceThread;//停止人脸线程
    /**
     * Box picked in onTouch, in detection-frame pixels; read once when START_CMT seeds the
     * tracker.
     */
    private Rect myTrackedBox;//我的跟踪匹配
    /**
     * Written on the main thread by touch and mode handlers, and on FaceWorker by faceHandle.
     */
    private int myViewMode = VIEW_MODE_RGBA;

    /**
     * Latest face boxes in detection-frame pixels, written by faceHandle and read by onTouch to
     * pick a face on tap; boxes from recording mode are stored before the vertical flip.
     */
    private RectF[] rects; //框方向

    /**
     * Body of faceThread: waits for a frame, flips faceChainIdx under the lock, then runs
     * faceHandle outside the lock so the main thread can store the next frame meanwhile, looping
     * until stopFaceThread is set.
     */
    private class FaceWorker implements Runnable {
        @Override
        public void run() {
            boolean 有新帧;
            do {
                long startTime = System.nanoTime();
                synchronized (Camera2sActivity.this) {
                    try {
                        // The while loop rechecks both flags after each wake; an interrupt is
                        // logged and the loop carries on.
                        while (!faceFrameReady && !stopFaceThread) {
                            Camera2sActivity.this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // 有新帧 is captured under the lock; a wake for stop alone leaves it false, so no
                    // frame is processed.
                    有新帧 = faceFrameReady;
                    if (faceFrameReady) {
                        // Flipping here points the main thread at the other slot, so yuvBytes[1 -
                        // faceChainIdx] is the frame just delivered. Example: index 0, frame
                        // stored in slot 0; the flip makes it 1, faceHandle reads slot 0 and slot
                        // 1 takes the next frame.
                        faceChainIdx = 1 - faceChainIdx;
                        faceFrameReady = false; //在锁内清除，不会盖掉随后到来的新帧
                    }
                }

                if (!stopFaceThread) {
                    if (有新帧) {
                        // Zero-length frames are skipped.
                        if (yuvBytes[1 - faceChainIdx].length != 0) {//data exists
                            faceHandle();
                        }
                    }
                }

                long consumingTime = System.nanoTime() - startTime;
                Log.i(TAG, (consumingTime / 1000 / 1000) + "");
            } while (!stopFaceThread);

            Log.d(TAG, "Finish processing thread");
        }
    }

    /**
     * Reused by faceHandle for every camera face to map the camera's face coordinates to frame
     * pixels.
     */
    private Matrix mMatrix = new Matrix();
    private RectF mRect = new RectF();

    /**
     * Starts true, so the vertical dead band applies until a Bluetooth frame changes it.
     */
    private boolean isDeviceChange = true;
}
