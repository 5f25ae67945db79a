/*
 * Displays one image file. startWithUri puts the file path into the intent under "path", and
 * onCreate reads it back and decodes it into photoImageView.
 */
package com.velleto.xcam.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.velleto.xcam.R;

//照片查看
public class PPhotoFilterActivity extends AppCompatActivity {
    private static final String 路径键 = "path";

    public static void startWithUri(Context context, String path) {
        Intent intent = new Intent(context, PPhotoFilterActivity.class);
        // The path travels as a plain string extra and is started from the caller's context.
        intent.putExtra(路径键, path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityTheme);
        setContentView(R.layout.activity_pphoto_filter);

        ImageView photoImageView = (ImageView) findViewById(R.id.photoImageView);//照片
        String path = getIntent().getStringExtra(路径键);
        // With no path nothing is decoded and the view keeps its layout content.
        // BitmapFactory.decodeFile returns null for an unreadable file, which leaves the view
        // empty.
        if (path != null) {
            photoImageView.setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }
}
