/*
 * Shows a single button that opens a fixed web page in whatever app handles ACTION_VIEW for it.
 */
package com.velleto.xcam.ui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velleto.xcam.R;

//资讯页面：打开官网（和关于我们页面打开的是同一个网页）
public class MainNewsFragment extends Fragment implements View.OnClickListener {

	private View view;
	private Button openWebButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.main_news_fragment, container, false);

		openWebButton = (Button) view.findViewById(R.id.openWebButton);
		openWebButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// If no app handles ACTION_VIEW for web pages, startActivity throws
		// ActivityNotFoundException.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/")));
	}
}
