/*
 * Shows a level check for the phone, driven by the gravity sensor, and waits for a calibration
 * broadcast. Each gravity event gives pitch and roll in whole degrees. These turn the red guide
 * views and labels, and turn the text green when the phone is level; a level reading calls 蓝牙发送数据
 * on the application object. When "com.velleto.xcam.calibration.successful" arrives, the receiver
 * shows a countdown dialog and closes the screen when the countdown ends. The receiver lives from
 * onCreate to onDestroy, and the sensor listener from onResume to onStop.
 */
package com.velleto.xcam.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.velleto.xcam.R;
import com.velleto.xcam.application.XcamApplication;
import com.velleto.xcam.utils.MyUtils;

//加速度校准
public class AccelerationActivity extends AppCompatActivity implements SensorEventListener {
    private SensorManager mSensorManager;    //传感器服务
    public Receiver receiver = new Receiver();    //定义一个广播接收器
    /**
     * Set only when the success broadcast arrives, so it stays null if none came; onDestroy checks
     * for that before cancelling.
     */
    public CountDownTimer cdt;

    private TextView valueTextView;//角度显示
    private TextView psTextView;//提示
    private TextView goBackTextView;//返回

    private View redView1;
    private View redView2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityTheme);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_acceleration);

        redView1 = findViewById(R.id.redView1);
        redView2 = findViewById(R.id.redView2);

        goBackTextView = (TextView) findViewById(R.id.goBackTextView);//返回
        valueTextView = (TextView) findViewById(R.id.valueTextView);//角度显示
        psTextView = (TextView) findViewById(R.id.psTextView);//提示

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);//传感器管理

        IntentFilter intentFilter = new IntentFilter("com.velleto.xcam.calibration.successful");// 要接受的广播
        registerReceiver(receiver, intentFilter);// 注册一个广播接收器
    }

    public class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if ("com.velleto.xcam.calibration.successful".equals(intent.getAction())) {//加速度校准成功
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(AccelerationActivity.this);
                normalDialog.setTitle(getString(R.string.acceleration_ps2));
                View view = LayoutInflater.from(AccelerationActivity.this).inflate(R.layout.count_down_dialog, null);
                final TextView textView2 = (TextView) view.findViewById(R.id.textView2);
                normalDialog.setView(view);

                // 3100 ms with a 1000 ms step gives ticks near 3100, 2100 and 1100 ms left, which
                // integer division shows as 3, 2, 1; the extra 100 ms keeps the first tick at 3.
                cdt = new CountDownTimer(3100, 1000) {

                    public void onTick(long millisUntilFinished) {
                        textView2.setText(millisUntilFinished / 1000 + "");
                    }

                    // The countdown closes the screen by itself; the dialog has no buttons and
                    // ignores touches outside it.
                    public void onFinish() {
                        Toast.makeText(AccelerationActivity.this, getString(R.string.acceleration_ps2), Toast.LENGTH_SHORT).show();
                        AccelerationActivity.this.finish();
                    }
                };
                cdt.start();

                AlertDialog dialog = normalDialog.create();
                dialog.setCanceledOnTouchOutside(false);//点击其他地方不会关闭对话框
                dialog.show();

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterListener in onStop, so readings stop while the screen is hidden.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        int sensorType = event.sensor.getType();

        switch (sensorType) {
            case Sensor.TYPE_GRAVITY:
                // Pitch is the angle of the z axis against the x-y plane: atan2 gives radians,
                // dividing by PI and multiplying by 180 gives degrees, and the int cast drops the
                // fraction toward zero. Upright in portrait, gravity is about (0, 9.8, 0), so
                // pitch = atan2(0, 9.8) = 0; lying flat at (0, 0, 9.8) it is 90.
                int pitch = (int) ((Math.atan2(values[2], Math.sqrt(values[0] * values[0] + values[1] * values[1])) / Math.PI) * 180);
                // Roll is the direction of gravity within the x-y plane: portrait (0, 9.8, 0)
                // gives 0, and landscape (9.8, 0, 0) gives atan2(9.8, 0) = 90.
                int roll = (int) ((Math.atan2(values[0], values[1]) / Math.PI) * 180);

                if (MyUtils.isLandscape(AccelerationActivity.this)) {//表示是横屏
                    // In landscape 90 is subtracted, so a level phone reads 0 roll, and the views
                    // turn by that same offset value.
                    valueTextView.setText(getString(R.string.pitch_axis) + pitch + "\n" + getString(R.string.cross_roller) + (roll - 90));//角度展示
                    redView2.setRotation(pitch);
                    redView1.setRotation(roll - 90);
                    goBackTextView.setRotation(roll - 90);
                    valueTextView.setRotation(roll - 90);
                    psTextView.setRotation(roll - 90);
                } else {
                    valueTextView.setText(getString(R.string.pitch_axis) + pitch + "\n" + getString(R.string.cross_roller) + roll);//角度展示
                    redView2.setRotation(pitch);
                    redView1.setRotation(roll);
                    goBackTextView.setRotation(roll);
                    valueTextView.setRotation(roll);
                    psTextView.setRotation(roll);
                }

                //获取加速度，判断加速度校准是否正确
                if (pitch == 0 && roll == 90) {//横屏
                    // The level checks use the raw roll, not the offset one, and ignore the
                    // orientation: roll 90 is level on its side, roll 0 is level upright, and
                    // pitch must be 0 in both. Because the cast truncates, any pitch strictly
                    // between -1 and 1 counts as 0.
                    valueTextView.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
                    psTextView.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
                    // Each level reading calls this again, so it runs at the sensor rate for as
                    // long as the phone stays level.
                    XcamApplication 锐拍应用 = (XcamApplication) getApplication();
                    锐拍应用.蓝牙发送数据(new byte[]{});
                } else if (pitch == 0 && roll == 0) {//竖屏
                    valueTextView.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
                    psTextView.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
                    XcamApplication 锐拍应用 = (XcamApplication) getApplication();
                    锐拍应用.蓝牙发送数据(new byte[]{});
                } else {
                    valueTextView.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
                    psTextView.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
                }


                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// 返回键
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * The receiver is removed here because it was registered in onCreate. Cancelling the timer
     * stops a pending onFinish from calling finish on a destroyed activity, and then 蓝牙发送数据 is
     * called once more before teardown.
     */
    public void onDestroy() {
        unregisterReceiver(receiver);//注销广播接收器
        if (cdt != null) {
            cdt.cancel();
        }
        XcamApplication 锐拍应用 = (XcamApplication) getApplication();
        锐拍应用.蓝牙发送数据(new byte[]{});
        super.onDestroy();
    }
}
