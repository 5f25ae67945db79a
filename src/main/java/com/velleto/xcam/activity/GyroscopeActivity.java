/*
 * Walks the user through gyroscope calibration on two panels. next swaps the first panel for the
 * second; calibration shows a 3-2-1 countdown, then a wait dialog, and calls 蓝牙发送数据 on the
 * application object. The screen closes when goBack is tapped, or when the
 * "com.velleto.xcam.calibration.successful" broadcast arrives, which also dismisses the wait
 * dialog. The receiver lives from onCreate to onDestroy, and any running countdown is cancelled
 * there.
 */
package com.velleto.xcam.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.application.XcamApplication;

//陀螺仪校准
public class GyroscopeActivity extends AppCompatActivity {
    public Receiver receiver = new Receiver();    //定义一个广播接收器
    public CountDownTimer cdt;
    private LinearLayout linearLayout1;
    private LinearLayout linearLayout2;
    /**
     * Created only by showWaitDialog when the countdown ends, and dismissed by the receiver.
     */
    private AlertDialog waitDialog;

    private TextView countDownTextView;//3 2 1 倒计时
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityTheme);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gyroscope);

        linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
        linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);

        countDownTextView = (TextView)findViewById(R.id.countDownTextView);
        IntentFilter intentFilter = new IntentFilter("com.velleto.xcam.calibration.successful");// 要接受的广播
        registerReceiver(receiver, intentFilter);// 注册一个广播接收器
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// 返回键
                // Back calls 蓝牙发送数据 and consumes the key without finishing, so the back key alone
                // leaves the screen open.
                XcamApplication 锐拍应用 = (XcamApplication) getApplication();
                锐拍应用.蓝牙发送数据(new byte[]{});
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void goBack(View view) {
        XcamApplication 锐拍应用 = (XcamApplication) getApplication();
        锐拍应用.蓝牙发送数据(new byte[]{});
        finish();
    }

    public void next(View view) {
        linearLayout1.setVisibility(View.INVISIBLE);
        linearLayout2.setVisibility(View.VISIBLE);
    }

    public void calibration(View view){
        countDownTextView.setVisibility(View.VISIBLE);
        countDownTextView.bringToFront();
        countDownTextView.setTextColor(ContextCompat.getColor(this,R.color.colorBlue));

        // Cancelling the old timer lets a repeated tap restart the countdown, instead of two
        // timers both reaching onFinish.
        if (cdt != null) {
            cdt.cancel();
        }
        // 3100 ms with 1000 ms steps shows 3, 2, 1 through integer division of the time left.
        cdt = new CountDownTimer(3100, 1000) {

            public void onTick(long millisUntilFinished) {
                countDownTextView.setText(millisUntilFinished / 1000 + "");
            }

            public void onFinish() {
                countDownTextView.setVisibility(View.INVISIBLE);
                // The dialog appears before 蓝牙发送数据 is called and ignores touches outside it; the
                // receiver dismisses it when the success broadcast comes.
                showWaitDialog();
                XcamApplication 锐拍应用 = (XcamApplication) getApplication();
                锐拍应用.蓝牙发送数据(new byte[]{});
            }
        };
        cdt.start();
    }

    public class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if ("com.velleto.xcam.calibration.successful".equals(intent.getAction())) {
                waitDialog.dismiss();
                finish();
            }
        }
    }

    public void onDestroy() {
        unregisterReceiver(receiver);//注销广播接收器
        // Cancelling stops a pending onFinish from showing a dialog or calling 蓝牙发送数据 after the
        // screen is destroyed.
        if (cdt != null) {
            cdt.cancel();
        }
        super.onDestroy();
    }

    private void showWaitDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.gyroscope_ps5));
        alertDialog.setView(LayoutInflater.from(this).inflate(R.layout.wait_dialog, null));//进度条
        waitDialog = alertDialog.create();
        waitDialog.setCanceledOnTouchOutside(false);//点击其他地方不会关闭对话框
        waitDialog.show();
    }
}
