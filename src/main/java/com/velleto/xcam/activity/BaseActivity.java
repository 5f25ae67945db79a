/*
 * Gives activities a shared base. onCreate reads the real screen size and derives two scale
 * factors for the face and object detection images. It then takes the application object, builds a
 * main-thread Handler and calls four setup hooks in a fixed order. Subclasses override 加载界面,
 * 初始化界面, 初始化蓝牙 and 主线程处理程序执行函数; 初始化拍照的声音 loads a camera click that 播放拍照声音 replays. On every resume
 * it asks for runtime permissions while coarse location is denied.
 */
package com.velleto.xcam.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.velleto.xcam.R;
import com.velleto.xcam.application.XcamApplication;

public class BaseActivity extends AppCompatActivity {
    private final static String TAG = BaseActivity.class.getSimpleName();
    public XcamApplication 锐拍应用;//蓝牙Xcam
    protected int 屏幕宽;//手机屏幕的宽度
    protected int 屏幕高;//手机屏幕的高度
    protected int 人脸识别分辨率宽 = 360;//人脸识别图像的分辨率-宽
    protected int 人脸识别分辨率高 = 640;//人脸识别图像的分辨率-高
    protected int 物体识别分辨率宽 = 108;//物体识别图像的分辨率-宽
    protected int 物体识别分辨率高 = 192;//物体识别图像的分辨率-高
    /**
     * Derived in onCreate as screen width over 人脸识别分辨率宽: a screen 1080 px wide gives 1080 / 360 =
     * 3.0.
     */
    protected float 人脸识别分辨率比例;//人脸识别图像和屏幕显示图像的比例
    /**
     * 人脸识别分辨率宽 over 物体识别分辨率宽, so 360 / 108 ≈ 3.33 with the defaults, whatever the screen.
     */
    protected float 物体识别分辨率比例;//物体识别图像和人脸识别图像的比例
    private Ringtone 拍照声音;
    public MainHandler 主线程处理程序;

    /**
     * Built in onCreate on the main thread, so the no-argument Handler binds to the main looper;
     * every message goes to the overridable 主线程处理程序执行函数.
     */
    public class MainHandler extends Handler {
        @Override
        public void handleMessage(Message 消息) {
            主线程处理程序执行函数(消息);
            super.handleMessage(消息);
        }
    }

    //主线程处理程序执行函数，此处需要子类实现
    public void 主线程处理程序执行函数(Message 消息) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityTheme);

        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics gives the full display size, including system decoration areas, rather
        // than only the app window.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);//获取屏幕真实尺寸
        屏幕宽 = dm.widthPixels;
        屏幕高 = dm.heightPixels;
        人脸识别分辨率比例 = (float) 屏幕宽 / 人脸识别分辨率宽;
        物体识别分辨率比例 = (float) 人脸识别分辨率宽 / 物体识别分辨率宽;

        锐拍应用 = (XcamApplication) BaseActivity.this.getApplication();//获取锐拍应用
        主线程处理程序 = new MainHandler();
        // The hooks run after 锐拍应用 and 主线程处理程序 are set, so overrides may use them; the order is
        // 加载界面, 初始化界面, 初始化蓝牙, then the sound.
        加载界面();
        初始化界面();
        初始化蓝牙();
        初始化拍照的声音();
    }

    protected void 加载界面() {
    }

    protected void 初始化界面() {
    }

    protected void 初始化蓝牙() {
    }

    protected void 初始化拍照的声音() {
        拍照声音 = RingtoneManager.getRingtone(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
        AudioAttributes.Builder attr = new AudioAttributes.Builder();
        attr.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        拍照声音.setAudioAttributes(attr.build());
    }

    public <T extends View> T 通过ID寻找视图(@IdRes int id) {
        return getDelegate().findViewById(id);
    } //这个和寻找UI是一样的

    protected void 播放拍照声音() {
        // Stopping first restarts the click from its beginning if a previous one is still playing.
        拍照声音.stop();
        拍照声音.play();
    }

    protected void 设置全屏无状态栏() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void 设置界面资源文件(@LayoutRes int 界面资源文件ID) {
        setContentView(界面资源文件ID);
    }
    @Override
    protected void onResume() {
        super.onResume();
        检查权限();
    }

    /**
     * Only coarse location is checked, but when it is denied all five permissions are requested
     * under request code 1. Since this runs from onResume, the prompt comes back each time the
     * screen resumes while that permission is still denied.
     */
    private void 检查权限() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Only the first result, for coarse location, decides which toast is shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(BaseActivity.this, getString(R.string.main_ps2), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BaseActivity.this, getString(R.string.main_ps3), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
