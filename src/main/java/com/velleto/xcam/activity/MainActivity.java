/*
 * Hosts the four main tabs in R.id.frame_layout, starting on the device tab, and checks the app
 * version when the activity is created. The tab handlers recolor the labels and replace the shown
 * fragment with one of four instances made with the activity, so each tab reuses the same fragment
 * object. The static block loads the native libraries when the class is first initialized, before
 * any instance exists.
 */
package com.velleto.xcam.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.task.CheckVersionCodeTask;
import com.velleto.xcam.ui.fragment.MainDeviceFragment;
import com.velleto.xcam.ui.fragment.MainMediaFragment;
import com.velleto.xcam.ui.fragment.MainNewsFragment;
import com.velleto.xcam.ui.fragment.MainUserFragment;
import com.velleto.xcam.utils.MyUtils;

public class MainActivity extends BaseActivity {

    /**
     * Each fragment object is made once per activity and swapped in by replace, so its view is
     * rebuilt each time its tab is chosen while the object stays the same.
     */
    private MainDeviceFragment mainDeviceFragment = new MainDeviceFragment();
    private MainMediaFragment mainMediaFragment = new MainMediaFragment();
    private MainNewsFragment mainNewsFragment = new MainNewsFragment();
    private MainUserFragment mainUserFragment = new MainUserFragment();

    private TextView deviceTextView;
    private TextView mediaTextView;
    private TextView newsTextView;
    private TextView userTextView;

    static {
        // If either library cannot be found, loading throws UnsatisfiedLinkError and the activity
        // class cannot be initialized.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("native-lib");
        Log.i("OpenCV", "OpenCV loaded successfully");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setFragment(R.id.frame_layout, mainDeviceFragment);
        deviceTextView = (TextView)findViewById(R.id.device_TextView);
        mediaTextView = (TextView)findViewById(R.id.media_TextView);
        newsTextView = (TextView)findViewById(R.id.news_TextView);
        userTextView = (TextView)findViewById(R.id.user_TextView);

        // Runs on every creation, including recreation after a configuration change, and passes
        // the installed version code.
        new CheckVersionCodeTask(this, false).execute(MyUtils.getAppVersionCode(this));
    }

    /**
     * Each tab handler recolors the labels first, then swaps the fragment.
     */
    public void device(View view) {
        setTextViewColor(deviceTextView);
        setFragment(R.id.frame_layout, mainDeviceFragment);
    }

    public void media(View view) {
        setTextViewColor(mediaTextView);
        setFragment(R.id.frame_layout, mainMediaFragment);
    }

    public void news(View view) {
        setTextViewColor(newsTextView);
        setFragment(R.id.frame_layout, mainNewsFragment);
    }

    public void user(View view) {
        setTextViewColor(userTextView);
        setFragment(R.id.frame_layout, mainUserFragment);
    }

    /**
     * 切换Fragment
     */
    private void setFragment(@IdRes int containerViewId, Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(containerViewId, fragment);
        // Lets a tab switch go through even after the activity state has been saved, at the cost
        // of that change not being restored.
        transaction.commitAllowingStateLoss();
    }

    private void setTextViewColor(TextView textView) {
        deviceTextView.setTextColor(getResources().getColor(R.color.colorGray));
        mediaTextView.setTextColor(getResources().getColor(R.color.colorGray));
        newsTextView.setTextColor(getResources().getColor(R.color.colorGray));
        userTextView.setTextColor(getResources().getColor(R.color.colorGray));

        // All four labels turn gray before the chosen one turns deep gray, so exactly one label is
        // highlighted.
        textView.setTextColor(getResources().getColor(R.color.colorDeepGray));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, including on return from other screens.
        锐拍应用.断开蓝牙连接();
    }
}
