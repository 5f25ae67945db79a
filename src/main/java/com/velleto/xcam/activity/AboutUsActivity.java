/*
 * Shows the about screen: it fills the version label from MyUtils.getAppVersionName, and when
 * openWEB is tapped it opens the vendor web page in a viewer the system picks.
 */
package com.velleto.xcam.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.utils.MyUtils;

//关于我们
public class AboutUsActivity extends AppCompatActivity {
    private TextView versionTextView;//版本

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityTheme);
        setContentView(R.layout.activity_aboutus);

        versionTextView = (TextView)findViewById(R.id.versionTextView);

        versionTextView.setText(MyUtils.getAppVersionName(this));//版本号
    }

    /**
     * Takes a View so that a layout's android:onClick can name it; the ACTION_VIEW intent leaves
     * the choice of browser to the system.
     */
    public void openWEB(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/")));
    }
}
