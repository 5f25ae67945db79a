/*
 * Plays the video whose location arrives in the "path" extra in a fullscreen window with standard
 * media controls, starting as soon as the screen is created. A replay icon is hidden during
 * playback and appears when playback completes; play hides it and starts the video again.
 */
package com.velleto.xcam.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velleto.xcam.R;

public class VideoActivity extends AppCompatActivity {

	private VideoView  videoView;
	private ImageView  videoPlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.VideoTheme);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, //全屏
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video);

		videoPlay = (ImageView) findViewById(R.id.videoPlay);
		// Hidden at first and brought in front so that it sits above the VideoView when the
		// completion listener shows it.
		videoPlay.setVisibility(View.INVISIBLE);
		videoPlay.bringToFront();

		Uri uri = Uri.parse(getIntent().getStringExtra("path"));
		videoView = (VideoView) findViewById(R.id.videoView);

		//设置播放控制器
		videoView.setMediaController(new MediaController(this));

		//设置播放资源
		videoView.setVideoURI(uri);

		//播放结束事件
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				videoPlay.setVisibility(View.VISIBLE);
				videoPlay.bringToFront();
			}
		});
		// 开始播放
		videoView.start();
	}

	/**
	 * 重播
	 *
	 * @param view
	 */
	public void play(View view) {
		videoPlay.setVisibility(View.INVISIBLE);
		videoView.start();
	}
}
