/*
 * Drives a camera screen. It wires a TextureView preview and a GL face overlay to an XcamCamera,
 * takes photos at once or after a countdown, and starts and stops timed or open-ended recordings.
 * Every control exists four times, one copy per screen direction 0, 2, 4 and 6, and only the
 * layout matching 屏幕方向 is visible. An OrientationEventListener updates that direction as the phone
 * turns, and the helpers either update all four copies together or pick the one for the current
 * direction. Shared state (拍照或视频, 拍照模式, 录像模式 and the two timers) decides what the shutter does.
 * 初始化界面 must run before onResume, because onResume uses the GL view and listener it creates.
 */
package com.velleto.xcam.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.facetracking.AFT_FSDKEngine;
import com.arcsoft.facetracking.AFT_FSDKError;
import com.arcsoft.facetracking.AFT_FSDKFace;
import com.velleto.xcam.R;
import com.velleto.xcam.camera.GLFrameRenderer;
import com.velleto.xcam.camera.XcamCamera;
import com.velleto.xcam.task.UpdateUserLogTask;
import com.velleto.xcam.ui.SwitchButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 拍摄界面的基类：摄像头预览、拍照、录像、模式与分辨率选择，以及随手机方向切换的四组控件
 * 屏幕方向：0、4横屏，2、6竖屏
 */
public class Camera2Activity extends BaseActivity {

    /*
        摄像头与预览
     */
    public XcamCamera      锐拍摄像头;
    /**
     * Its SurfaceTextureListener is the XcamCamera, so surface events for the preview go straight
     * to the camera object.
     */
    protected TextureView   预览渲染视图;
    protected TextureView   摄像头预览拷贝视图;
    /**
     * Redrawn only on request (RENDERMODE_WHEN_DIRTY) by 人脸识别渲染器, which is also handed to the
     * XcamCamera.
     */
    protected GLSurfaceView 人脸识别渲染视图;
    protected GLFrameRenderer 人脸识别渲染器;

    /*
        状态
     */
    public int     屏幕方向 = 2;
    /**
     * Only read in this class: 录像 and 切换摄像头 consult it, and it decides whether the elapsed-time
     * timer is started.
     */
    public boolean 是否在录像 = false;
    /**
     * Passed to the camera as byte 1 or 0 when the flash is toggled and cameras are switched, and
     * as a boolean when recording starts.
     */
    public boolean 是否开启闪光灯 = false;
    /**
     * Cleared when a mode panel or resolution list is opened, so the next tap on the preview only
     * closes it instead of focusing; 屏幕点击事件 sets it back to true.
     */
    public boolean 是否对焦 = true;
    /**
     * Static, so the value is shared by every instance and outlives this activity; 初始化界面 resets it
     * to photo.
     */
    public static boolean 拍照或视频 = true;  //true拍照，false录像
    /**
     * Must equal one of the literals compared in 拍照 and 拍照或录像; any other string makes the shutter
     * and the mode icon do nothing.
     */
    public String  拍照模式 = "单张";          //单张、延时3s、延时5s
    /**
     * Must equal one of the literals compared in 录像 and 拍照或录像; any other string makes 录像 return
     * without touching the camera.
     */
    public String  录像模式 = "默认";          //默认、15s短视频、30s短视频
    /**
     * Countdown for delayed photos; a running one is cancelled before a new one starts and on
     * destroy.
     */
    public CountDownTimer 定时器;
    /**
     * Timer for the current recording; cancelled when recording stops, before a new recording
     * starts and on destroy.
     */
    public CountDownTimer 视频定时器;

    /*
        人脸跟踪引擎
     */
    public AFT_FSDKEngine engine = new AFT_FSDKEngine();
    public AFT_FSDKError  err = new AFT_FSDKError();
    public String appid = "YOUR_ARCSOFT_APP_ID";
    public String ft_key = "YOUR_ARCSOFT_FT_KEY";

    /*
        界面
     */
    public TextView 倒计时文本框;
    protected View 方向布局0, 方向布局2, 方向布局4, 方向布局6;
    public LinearLayout 横屏右边布局0, 竖屏顶部布局2, 横屏右边布局4, 竖屏顶部布局6;
    public ListView 照片分辨率选择列表0, 照片分辨率选择列表2, 照片分辨率选择列表4, 照片分辨率选择列表6;
    public ListView 录像分辨率选择列表0, 录像分辨率选择列表2, 录像分辨率选择列表4, 录像分辨率选择列表6;
    public LinearLayout 拍照模式选择布局0, 拍照模式选择布局2, 拍照模式选择布局4, 拍照模式选择布局6;
    public LinearLayout 录像模式选择布局0, 录像模式选择布局2, 录像模式选择布局4, 录像模式选择布局6;
    public ImageView 快门按钮0, 快门按钮2, 快门按钮4, 快门按钮6;
    public ImageView 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6;
    public TextView 默认单张按钮0, 默认单张按钮2, 默认单张按钮4, 默认单张按钮6;
    public TextView 延时3s拍照按钮0, 延时3s拍照按钮2, 延时3s拍照按钮4, 延时3s拍照按钮6;
    public TextView 延时5s拍照按钮0, 延时5s拍照按钮2, 延时5s拍照按钮4, 延时5s拍照按钮6;
    public TextView 默认录像按钮0, 默认录像按钮2, 默认录像按钮4, 默认录像按钮6;
    public TextView 录像15秒按钮0, 录像15秒按钮2, 录像15秒按钮4, 录像15秒按钮6;
    public TextView 录像30秒按钮0, 录像30秒按钮2, 录像30秒按钮4, 录像30秒按钮6;
    public TextView 录像时间文本框0, 录像时间文本框2, 录像时间文本框4, 录像时间文本框6;
    protected TextView 闪光灯按钮0, 闪光灯按钮2, 闪光灯按钮4, 闪光灯按钮6;
    public SwitchButton 拍照或录像选择开关0, 拍照或录像选择开关2, 拍照或录像选择开关4, 拍照或录像选择开关6;
    /**
     * All four fields hold the same listener object, and 同步开关 reattaches them after it updates the
     * switches.
     */
    public CompoundButton.OnCheckedChangeListener checkedChangeListener0, checkedChangeListener2, checkedChangeListener4, checkedChangeListener6;

    /**
     * Created in 初始化界面, enabled in onResume and disabled in onPause, so no orientation callbacks
     * arrive while the activity is paused.
     */
    private OrientationEventListener 方向监听器;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The usage log is sent only when 锐拍应用.蓝牙是否连接 is true at creation time.
        if (锐拍应用.蓝牙是否连接) {
            记录使用();
        }
    }

    //记录使用：设备地址、模块、状态（设备连接后发送）
    protected void 记录使用() {
        // Sends 锐拍应用.mac, the concrete subclass's simple name (so each subclass is logged under
        // its own name) and the status "1".
        new UpdateUserLogTask(this).execute(锐拍应用.mac, getClass().getSimpleName(), "1");
    }

    @Override
    public void 初始化界面() {
        super.初始化界面();
        设置全屏无状态栏();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Fixed to portrait, so the window never rotates; the orientation listener swaps the
        // control layouts instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        拍照或视频 = true;

        预览渲染视图 = 通过ID寻找视图(R.id.预览渲染视图);
        摄像头预览拷贝视图 = 通过ID寻找视图(R.id.摄像头预览拷贝视图);
        人脸识别渲染视图 = 通过ID寻找视图(R.id.人脸识别渲染视图);
        // GLSurfaceView needs the client version before setRenderer and the render mode after it,
        // so these three calls must keep this order.
        人脸识别渲染视图.setEGLContextClientVersion(2);
        人脸识别渲染器 = new GLFrameRenderer(this, 人脸识别渲染视图);
        人脸识别渲染视图.setRenderer(人脸识别渲染器);
        人脸识别渲染视图.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Built after the renderer because the camera takes the renderer as an argument.
        锐拍摄像头 = new XcamCamera(this, 预览渲染视图, 摄像头预览拷贝视图, 人脸识别渲染器);
        预览渲染视图.setSurfaceTextureListener(锐拍摄像头);

        倒计时文本框 = 通过ID寻找视图(R.id.倒计时文本框);

        方向布局0 = 通过ID寻找视图(R.id.方向布局0);
        方向布局2 = 通过ID寻找视图(R.id.方向布局2);
        方向布局4 = 通过ID寻找视图(R.id.方向布局4);
        方向布局6 = 通过ID寻找视图(R.id.方向布局6);

        横屏右边布局0 = 通过ID寻找视图(R.id.横屏右边布局0);
        竖屏顶部布局2 = 通过ID寻找视图(R.id.竖屏顶部布局2);
        横屏右边布局4 = 通过ID寻找视图(R.id.横屏右边布局4);
        竖屏顶部布局6 = 通过ID寻找视图(R.id.竖屏顶部布局6);

        照片分辨率选择列表0 = 通过ID寻找视图(R.id.照片分辨率选择列表0);
        照片分辨率选择列表2 = 通过ID寻找视图(R.id.照片分辨率选择列表2);
        照片分辨率选择列表4 = 通过ID寻找视图(R.id.照片分辨率选择列表4);
        照片分辨率选择列表6 = 通过ID寻找视图(R.id.照片分辨率选择列表6);
        录像分辨率选择列表0 = 通过ID寻找视图(R.id.录像分辨率选择列表0);
        录像分辨率选择列表2 = 通过ID寻找视图(R.id.录像分辨率选择列表2);
        录像分辨率选择列表4 = 通过ID寻找视图(R.id.录像分辨率选择列表4);
        录像分辨率选择列表6 = 通过ID寻找视图(R.id.录像分辨率选择列表6);

        拍照模式选择布局0 = 通过ID寻找视图(R.id.拍照模式选择布局0);
        拍照模式选择布局2 = 通过ID寻找视图(R.id.拍照模式选择布局2);
        拍照模式选择布局4 = 通过ID寻找视图(R.id.拍照模式选择布局4);
        拍照模式选择布局6 = 通过ID寻找视图(R.id.拍照模式选择布局6);
        录像模式选择布局0 = 通过ID寻找视图(R.id.录像模式选择布局0);
        录像模式选择布局2 = 通过ID寻找视图(R.id.录像模式选择布局2);
        录像模式选择布局4 = 通过ID寻找视图(R.id.录像模式选择布局4);
        录像模式选择布局6 = 通过ID寻找视图(R.id.录像模式选择布局6);

        快门按钮0 = 通过ID寻找视图(R.id.快门按钮0);
        快门按钮2 = 通过ID寻找视图(R.id.快门按钮2);
        快门按钮4 = 通过ID寻找视图(R.id.快门按钮4);
        快门按钮6 = 通过ID寻找视图(R.id.快门按钮6);
        设置模式按钮0 = 通过ID寻找视图(R.id.设置模式按钮0);
        设置模式按钮2 = 通过ID寻找视图(R.id.设置模式按钮2);
        设置模式按钮4 = 通过ID寻找视图(R.id.设置模式按钮4);
        设置模式按钮6 = 通过ID寻找视图(R.id.设置模式按钮6);

        默认单张按钮0 = 通过ID寻找视图(R.id.默认单张按钮0);
        默认单张按钮2 = 通过ID寻找视图(R.id.默认单张按钮2);
        默认单张按钮4 = 通过ID寻找视图(R.id.默认单张按钮4);
        默认单张按钮6 = 通过ID寻找视图(R.id.默认单张按钮6);
        延时3s拍照按钮0 = 通过ID寻找视图(R.id.延时3s拍照按钮0);
        延时3s拍照按钮2 = 通过ID寻找视图(R.id.延时3s拍照按钮2);
        延时3s拍照按钮4 = 通过ID寻找视图(R.id.延时3s拍照按钮4);
        延时3s拍照按钮6 = 通过ID寻找视图(R.id.延时3s拍照按钮6);
        延时5s拍照按钮0 = 通过ID寻找视图(R.id.延时5s拍照按钮0);
        延时5s拍照按钮2 = 通过ID寻找视图(R.id.延时5s拍照按钮2);
        延时5s拍照按钮4 = 通过ID寻找视图(R.id.延时5s拍照按钮4);
        延时5s拍照按钮6 = 通过ID寻找视图(R.id.延时5s拍照按钮6);
        默认录像按钮0 = 通过ID寻找视图(R.id.默认录像按钮0);
        默认录像按钮2 = 通过ID寻找视图(R.id.默认录像按钮2);
        默认录像按钮4 = 通过ID寻找视图(R.id.默认录像按钮4);
        默认录像按钮6 = 通过ID寻找视图(R.id.默认录像按钮6);
        录像15秒按钮0 = 通过ID寻找视图(R.id.录像15秒按钮0);
        录像15秒按钮2 = 通过ID寻找视图(R.id.录像15秒按钮2);
        录像15秒按钮4 = 通过ID寻找视图(R.id.录像15秒按钮4);
        录像15秒按钮6 = 通过ID寻找视图(R.id.录像15秒按钮6);
        录像30秒按钮0 = 通过ID寻找视图(R.id.录像30秒按钮0);
        录像30秒按钮2 = 通过ID寻找视图(R.id.录像30秒按钮2);
        录像30秒按钮4 = 通过ID寻找视图(R.id.录像30秒按钮4);
        录像30秒按钮6 = 通过ID寻找视图(R.id.录像30秒按钮6);
        录像时间文本框0 = 通过ID寻找视图(R.id.录像时间文本框0);
        录像时间文本框2 = 通过ID寻找视图(R.id.录像时间文本框2);
        录像时间文本框4 = 通过ID寻找视图(R.id.录像时间文本框4);
        录像时间文本框6 = 通过ID寻找视图(R.id.录像时间文本框6);
        闪光灯按钮0 = 通过ID寻找视图(R.id.闪光灯按钮0);
        闪光灯按钮2 = 通过ID寻找视图(R.id.闪光灯按钮2);
        闪光灯按钮4 = 通过ID寻找视图(R.id.闪光灯按钮4);
        闪光灯按钮6 = 通过ID寻找视图(R.id.闪光灯按钮6);

        拍照或录像选择开关0 = 通过ID寻找视图(R.id.拍照或录像选择开关0);
        拍照或录像选择开关2 = 通过ID寻找视图(R.id.拍照或录像选择开关2);
        拍照或录像选择开关4 = 通过ID寻找视图(R.id.拍照或录像选择开关4);
        拍照或录像选择开关6 = 通过ID寻找视图(R.id.拍照或录像选择开关6);
        // One listener shared by all four switches, where checked means video. It first mirrors
        // the state onto every copy, then switches mode with the inverse as isPhoto.
        CompoundButton.OnCheckedChangeListener 开关监听器 = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton 开关, boolean 选中) {  //选中为录像
                同步开关(选中);
                拍照或录像(!选中);
            }
        };
        checkedChangeListener0 = 开关监听器;
        checkedChangeListener2 = 开关监听器;
        checkedChangeListener4 = 开关监听器;
        checkedChangeListener6 = 开关监听器;
        拍照或录像选择开关0.setCheckedChangeListener(checkedChangeListener0);
        拍照或录像选择开关2.setCheckedChangeListener(checkedChangeListener2);
        拍照或录像选择开关4.setCheckedChangeListener(checkedChangeListener4);
        拍照或录像选择开关6.setCheckedChangeListener(checkedChangeListener6);

        //跟随手机方向显示对应的一组控件
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A landscape configuration maps to direction 0 and anything else to 2; the sensor
            // listener corrects this later.
            设置屏幕方向(0);
        } else {
            设置屏幕方向(2);
        }
        方向监听器 = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int 角度) {
                // Unknown angles keep the current layout.
                if (角度 == ORIENTATION_UNKNOWN) {
                    return;
                }
                //手机0度竖屏→2，90度→4，180度→6，270度→0
                int 方向 = ((角度 + 45) / 90 + 1) % 4 * 2;
                // Only a real change re-applies the layout, because 设置屏幕方向 also closes any open
                // list.
                if (方向 != 屏幕方向) {
                    设置屏幕方向(方向);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GL view is told of resume and pause so that its rendering follows the activity's
        // lifecycle.
        人脸识别渲染视图.onResume();
        // On devices that cannot detect orientation the listener is never enabled, and the initial
        // layout stays.
        if (方向监听器.canDetectOrientation()) {
            方向监听器.enable();
        }
    }

    @Override
    protected void onPause() {
        方向监听器.disable();
        人脸识别渲染视图.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling both timers keeps pending ticks and finishes from reaching the camera or
        // views after destruction.
        if (定时器 != null) {
            定时器.cancel();
        }
        if (视频定时器 != null) {
            视频定时器.cancel();
        }
        super.onDestroy();
    }

    private void 设置屏幕方向(int 方向) {
        屏幕方向 = 方向;
        // Lists and panels exist per direction, so any open one is closed before its layout is
        // hidden.
        关闭列表();
        // Exactly one layout is VISIBLE; the other three are GONE, so they take no space.
        方向布局0.setVisibility(方向 == 0 ? View.VISIBLE : View.GONE);
        方向布局2.setVisibility(方向 == 2 ? View.VISIBLE : View.GONE);
        方向布局4.setVisibility(方向 == 4 ? View.VISIBLE : View.GONE);
        方向布局6.setVisibility(方向 == 6 ? View.VISIBLE : View.GONE);
    }

    public void 显示消息(String 消息) {
        Toast.makeText(this, 消息, Toast.LENGTH_SHORT).show();
    }

    /*
        快门
     */
    public void 快门(View v) {
        快门();
    }

    public void 快门() {
        关闭列表();
        if (拍照或视频) {
            拍照();
        } else {
            录像();
        }
    }

    public void 拍照() {
        // An unrecognised mode does nothing.
        if ("单张".equals(拍照模式)) {
            锐拍摄像头.拍照();
        } else if ("延时3s".equals(拍照模式)) {
            倒计时拍照(3);
        } else if ("延时5s".equals(拍照模式)) {
            倒计时拍照(5);
        }
    }

    /**
     * Shows 秒数, replaces any running countdown, and takes the photo when the countdown ends.
     */
    private void 倒计时拍照(int 秒数) {
        倒计时文本框.setText(秒数 + "");
        倒计时文本框.setVisibility(View.VISIBLE);
        // bringToFront keeps the number above the preview and control layouts.
        倒计时文本框.bringToFront();

        if (定时器 != null) {
            定时器.cancel();
        }

        // The extra 100 ms keeps each tick's whole-second division on the intended number when a
        // tick arrives slightly late. For 3 s the timer runs 3100 ms, and ticks near 3100, 2100
        // and 1100 show 3, 2 and 1.
        定时器 = new CountDownTimer(秒数 * 1000 + 100, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                倒计时文本框.setText(millisUntilFinished / 1000 + "");
            }

            @Override
            public void onFinish() {
                倒计时文本框.setVisibility(View.INVISIBLE);
                锐拍摄像头.拍照();
            }
        };
        定时器.start();
    }

    /**
     * Chooses a limit from the mode: 3,600,000 ms (one hour) for 默认, or 15,000 or 30,000 ms for
     * the short videos.
     */
    public void 录像() {
        final long 时长;
        if ("默认".equals(录像模式)) {
            时长 = 60 * 60 * 1000;
        } else if ("15s短视频".equals(录像模式)) {
            时长 = 15 * 1000;
        } else if ("30s短视频".equals(录像模式)) {
            时长 = 30 * 1000;
        } else {
            return;
        }

        if (视频定时器 != null) {
            视频定时器.cancel();
        }
        // The returned state drives the screen: 0 gives the recording look and 1 the stopped look
        // (see 进入录像界面).
        int 录像状态 = 锐拍摄像头.开始录像(是否开启闪光灯);
        // A 0 from the camera while 是否在录像 is still false is shown as stopped, so recording
        // controls never appear for a recording that did not begin.
        if (录像状态 == 0 && !是否在录像) {  //开始录像失败
            录像状态 = 1;
        }
        进入录像界面(录像状态);

        // The elapsed-time timer exists only when 是否在录像 is true after the camera call.
        if (是否在录像) {
            视频定时器 = new CountDownTimer(时长, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Rounds elapsed time to the nearest second. With 15,000 ms total and 12,010
                    // ms left, (15000 - 12010 + 500) / 1000 = 3, shown as 00:00:03; 3725 s would
                    // show 01:02:05.
                    long 秒 = (时长 - millisUntilFinished + 500) / 1000;
                    显示录像时间(String.format("%02d:%02d:%02d", 秒 / 3600, 秒 / 60 % 60, 秒 % 60));
                }

                @Override
                public void onFinish() {  //短视频到时自动停止
                    // When time runs out while still recording, 开始录像 is called again and its
                    // result goes to 进入录像界面; the default mode reaches this after one hour.
                    if (是否在录像) {
                        进入录像界面(锐拍摄像头.开始录像(是否开启闪光灯));
                    }
                }
            };
            视频定时器.start();
        }
    }

    /**
     * Writes the same text to all four direction copies, so the time is right whichever layout
     * becomes visible.
     */
    private void 显示录像时间(String 时间) {
        录像时间文本框0.setText(时间);
        录像时间文本框2.setText(时间);
        录像时间文本框4.setText(时间);
        录像时间文本框6.setText(时间);
    }

    /**
     * @param 录像状态 0开始录像，1停止录像
     */
    public void 进入录像界面(int 录像状态) {
        // While recording, the mode button and photo/video switch are hidden, so neither mode can
        // change mid recording. States other than 0 and 1 change nothing.
        if (录像状态 == 0) {
            关闭列表();
            设置图像(R.mipmap.video, 快门按钮0, 快门按钮2, 快门按钮4, 快门按钮6);
            设置可见(View.INVISIBLE, 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6);
            设置可见(View.INVISIBLE, 拍照或录像选择开关0, 拍照或录像选择开关2, 拍照或录像选择开关4, 拍照或录像选择开关6);
            显示录像时间("00:00:00");
            设置可见(View.VISIBLE, 录像时间文本框0, 录像时间文本框2, 录像时间文本框4, 录像时间文本框6);
        } else if (录像状态 == 1) {
            // The elapsed-time timer is cancelled before the idle controls come back.
            if (视频定时器 != null) {
                视频定时器.cancel();
            }
            设置图像(R.mipmap.video_record, 快门按钮0, 快门按钮2, 快门按钮4, 快门按钮6);
            设置可见(View.VISIBLE, 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6);
            设置可见(View.VISIBLE, 拍照或录像选择开关0, 拍照或录像选择开关2, 拍照或录像选择开关4, 拍照或录像选择开关6);
            设置可见(View.INVISIBLE, 录像时间文本框0, 录像时间文本框2, 录像时间文本框4, 录像时间文本框6);
        }
    }

    /*
        拍照/录像切换
     */
    private void 同步开关(boolean 选中) {
        // The listeners are removed before setChecked and restored afterwards, so updating the
        // other switches cannot re-enter 开关监听器.
        拍照或录像选择开关0.setCheckedChangeListener(null);
        拍照或录像选择开关2.setCheckedChangeListener(null);
        拍照或录像选择开关4.setCheckedChangeListener(null);
        拍照或录像选择开关6.setCheckedChangeListener(null);
        拍照或录像选择开关0.setChecked(选中);
        拍照或录像选择开关2.setChecked(选中);
        拍照或录像选择开关4.setChecked(选中);
        拍照或录像选择开关6.setChecked(选中);
        拍照或录像选择开关0.setCheckedChangeListener(checkedChangeListener0);
        拍照或录像选择开关2.setCheckedChangeListener(checkedChangeListener2);
        拍照或录像选择开关4.setCheckedChangeListener(checkedChangeListener4);
        拍照或录像选择开关6.setCheckedChangeListener(checkedChangeListener6);
    }

    /**
     * The shutter icon follows the mode. The mode button shows the icon of the saved 拍照模式 or 录像模式,
     * so a mode chosen earlier survives switching back and forth.
     */
    public void 拍照或录像(boolean isPhoto) {
        关闭列表();
        拍照或视频 = isPhoto;
        if (isPhoto) {
            设置图像(R.mipmap.shutter, 快门按钮0, 快门按钮2, 快门按钮4, 快门按钮6);
            if ("单张".equals(拍照模式)) {
                设置图像(R.mipmap.set_picture, 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6);
            } else if ("延时3s".equals(拍照模式)) {
                设置图像(R.mipmap.p3, 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6);
            } else if ("延时5s".equals(拍照模式)) {
                设置图像(R.mipmap.p5, 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6);
            }
        } else {
            设置图像(R.mipmap.video_record, 快门按钮0, 快门按钮2, 快门按钮4, 快门按钮6);
            if ("默认".equals(录像模式)) {
                设置图像(R.mipmap.video_set, 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6);
            } else if ("15s短视频".equals(录像模式)) {
                设置图像(R.mipmap.v15, 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6);
            } else if ("30s短视频".equals(录像模式)) {
                设置图像(R.mipmap.v30, 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6);
            }
        }
    }

    /*
        模式与分辨率选择
     */
    public void 设置模式(View v) {
        // Works as a toggle. The chosen panel's visibility is read before every panel is hidden,
        // and the panel is shown again only if it was hidden, so a second press closes it.
        是否对焦 = false;
        设置可见(View.INVISIBLE, 照片分辨率选择列表0, 照片分辨率选择列表2, 照片分辨率选择列表4, 照片分辨率选择列表6);
        设置可见(View.INVISIBLE, 录像分辨率选择列表0, 录像分辨率选择列表2, 录像分辨率选择列表4, 录像分辨率选择列表6);
        View 布局 = 拍照或视频 ? 按方向选择(拍照模式选择布局0, 拍照模式选择布局2, 拍照模式选择布局4, 拍照模式选择布局6)
                : 按方向选择(录像模式选择布局0, 录像模式选择布局2, 录像模式选择布局4, 录像模式选择布局6);
        boolean 显示 = 布局.getVisibility() != View.VISIBLE;
        设置可见(View.INVISIBLE, 拍照模式选择布局0, 拍照模式选择布局2, 拍照模式选择布局4, 拍照模式选择布局6);
        设置可见(View.INVISIBLE, 录像模式选择布局0, 录像模式选择布局2, 录像模式选择布局4, 录像模式选择布局6);
        if (显示) {
            布局.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same toggle as 设置模式, applied to the resolution lists; opening one closes the mode
     * panels.
     */
    public void 选择分辨率(View v) {
        是否对焦 = false;
        设置可见(View.INVISIBLE, 拍照模式选择布局0, 拍照模式选择布局2, 拍照模式选择布局4, 拍照模式选择布局6);
        设置可见(View.INVISIBLE, 录像模式选择布局0, 录像模式选择布局2, 录像模式选择布局4, 录像模式选择布局6);
        View 列表 = 拍照或视频 ? 按方向选择(照片分辨率选择列表0, 照片分辨率选择列表2, 照片分辨率选择列表4, 照片分辨率选择列表6)
                : 按方向选择(录像分辨率选择列表0, 录像分辨率选择列表2, 录像分辨率选择列表4, 录像分辨率选择列表6);
        boolean 显示 = 列表.getVisibility() != View.VISIBLE;
        设置可见(View.INVISIBLE, 照片分辨率选择列表0, 照片分辨率选择列表2, 照片分辨率选择列表4, 照片分辨率选择列表6);
        设置可见(View.INVISIBLE, 录像分辨率选择列表0, 录像分辨率选择列表2, 录像分辨率选择列表4, 录像分辨率选择列表6);
        if (显示) {
            列表.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each of these six click handlers passes a mode string, its icon and the four direction
     * copies of the pressed option.
     */
    public void defaultOne(View v) {
        选择拍照模式("单张", R.mipmap.set_picture, 默认单张按钮0, 默认单张按钮2, 默认单张按钮4, 默认单张按钮6);
    }

    public void delay3s(View v) {
        选择拍照模式("延时3s", R.mipmap.p3, 延时3s拍照按钮0, 延时3s拍照按钮2, 延时3s拍照按钮4, 延时3s拍照按钮6);
    }

    public void delay5s(View v) {
        选择拍照模式("延时5s", R.mipmap.p5, 延时5s拍照按钮0, 延时5s拍照按钮2, 延时5s拍照按钮4, 延时5s拍照按钮6);
    }

    public void defaultTime(View v) {
        选择录像模式("默认", R.mipmap.video_set, 默认录像按钮0, 默认录像按钮2, 默认录像按钮4, 默认录像按钮6);
    }

    public void video15s(View v) {
        选择录像模式("15s短视频", R.mipmap.v15, 录像15秒按钮0, 录像15秒按钮2, 录像15秒按钮4, 录像15秒按钮6);
    }

    public void video30s(View v) {
        选择录像模式("30s短视频", R.mipmap.v30, 录像30秒按钮0, 录像30秒按钮2, 录像30秒按钮4, 录像30秒按钮6);
    }

    /**
     * Turns all three photo options white, then the pressed option's four copies blue, then
     * updates the mode icon and closes the panels.
     */
    private void 选择拍照模式(String 模式, int 图像, TextView... 选中按钮) {
        拍照模式 = 模式;
        设置颜色(R.color.colorWhite, 默认单张按钮0, 默认单张按钮2, 默认单张按钮4, 默认单张按钮6);
        设置颜色(R.color.colorWhite, 延时3s拍照按钮0, 延时3s拍照按钮2, 延时3s拍照按钮4, 延时3s拍照按钮6);
        设置颜色(R.color.colorWhite, 延时5s拍照按钮0, 延时5s拍照按钮2, 延时5s拍照按钮4, 延时5s拍照按钮6);
        设置颜色(R.color.colorBlue, 选中按钮);
        设置图像(图像, 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6);
        关闭列表();
    }

    /**
     * Same steps as 选择拍照模式, applied to the three recording options.
     */
    private void 选择录像模式(String 模式, int 图像, TextView... 选中按钮) {
        录像模式 = 模式;
        设置颜色(R.color.colorWhite, 默认录像按钮0, 默认录像按钮2, 默认录像按钮4, 默认录像按钮6);
        设置颜色(R.color.colorWhite, 录像15秒按钮0, 录像15秒按钮2, 录像15秒按钮4, 录像15秒按钮6);
        设置颜色(R.color.colorWhite, 录像30秒按钮0, 录像30秒按钮2, 录像30秒按钮4, 录像30秒按钮6);
        设置颜色(R.color.colorBlue, 选中按钮);
        设置图像(图像, 设置模式按钮0, 设置模式按钮2, 设置模式按钮4, 设置模式按钮6);
        关闭列表();
    }

    /*
        摄像头控制
     */
    public void 切换摄像头(View v) {
        // Switching cameras is refused while recording.
        if (是否在录像) {
            return;
        }
        锐拍摄像头.切换摄像头(是否开启闪光灯 ? (byte) 1 : (byte) 0);
    }

    public void 闪光灯(View v) {
        // Flips the flag, passes it to the camera as 1 or 0, and colours all four flash buttons
        // blue when on and white when off.
        是否开启闪光灯 = !是否开启闪光灯;
        锐拍摄像头.闪光灯开关(是否开启闪光灯 ? (byte) 1 : (byte) 0);
        设置颜色(是否开启闪光灯 ? R.color.colorBlue : R.color.colorWhite, 闪光灯按钮0, 闪光灯按钮2, 闪光灯按钮4, 闪光灯按钮6);
    }

    public void 放大(View v) {
        锐拍摄像头.焦距增加();
    }

    public void 缩小(View v) {
        锐拍摄像头.焦距减小();
    }

    /**
     * 点击预览：先关闭打开的列表，没有打开的列表时对焦
     */
    public void 屏幕点击事件(View v) {
        // 是否对焦 is false only right after a panel or list was opened, so that tap is spent closing
        // it; the flag is reset for the next tap.
        关闭列表();
        if (是否对焦) {
            锐拍摄像头.自动对焦();
        }
        是否对焦 = true;
    }

    private void 关闭列表() {
        设置可见(View.INVISIBLE, 照片分辨率选择列表0, 照片分辨率选择列表2, 照片分辨率选择列表4, 照片分辨率选择列表6);
        设置可见(View.INVISIBLE, 录像分辨率选择列表0, 录像分辨率选择列表2, 录像分辨率选择列表4, 录像分辨率选择列表6);
        设置可见(View.INVISIBLE, 拍照模式选择布局0, 拍照模式选择布局2, 拍照模式选择布局4, 拍照模式选择布局6);
        设置可见(View.INVISIBLE, 录像模式选择布局0, 录像模式选择布局2, 录像模式选择布局4, 录像模式选择布局6);
    }

    /**
     * 录像时用人脸跟踪引擎识别NV21帧中的人脸
     */
    public RectF[] process(byte[] yuv, int w, int h) {
        // The engine fills a new list for each frame; w and h must describe the NV21 buffer. No
        // faces gives an empty array.
        List<AFT_FSDKFace> 结果 = new ArrayList<>();
        engine.AFT_FSDK_FaceFeatureDetect(yuv, w, h, AFT_FSDKEngine.CP_PAF_NV21, 结果);
        RectF[] rects = new RectF[结果.size()];
        for (int i = 0; i < 结果.size(); i++) {
            // Each face's Rect becomes a RectF, in the engine's result order.
            rects[i] = new RectF(结果.get(i).getRect());
        }
        return rects;
    }

    /*
        工具
     */
    private View 按方向选择(View 视图0, View 视图2, View 视图4, View 视图6) {
        // Any direction other than 0, 4 or 6 falls back to the direction-2 view.
        switch (屏幕方向) {
            case 0:
                return 视图0;
            case 4:
                return 视图4;
            case 6:
                return 视图6;
            default:
                return 视图2;
        }
    }

    private void 设置可见(int 可见, View... 视图) {
        for (View 一个 : 视图) {
            一个.setVisibility(可见);
        }
    }

    private void 设置图像(int 图像, ImageView... 视图) {
        for (ImageView 一个 : 视图) {
            一个.setImageResource(图像);
        }
    }

    private void 设置颜色(int 颜色, TextView... 视图) {
        for (TextView 一个 : 视图) {
            // The colour resource is resolved through getResources for each view.
            一个.setTextColor(getResources().getColor(颜色));
        }
    }
}
