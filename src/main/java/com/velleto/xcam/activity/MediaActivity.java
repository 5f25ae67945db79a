/*
 * Shows MainMediaFragment full screen in R.id.container; IPCameraActivity's play button opens it.
 */
package com.velleto.xcam.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.velleto.xcam.R;
import com.velleto.xcam.ui.fragment.MainMediaFragment;

public class MediaActivity extends AppCompatActivity {

    private static final String TAG = "MediaActivity";
    private MainMediaFragment mainMediaFragment = new MainMediaFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityTheme);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 隐藏状态栏
        setContentView(R.layout.activity_media);
        // replace runs on every onCreate, so after recreation the fragment instance created with
        // this activity takes the container.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, mainMediaFragment)
                .commit();
    }
}
