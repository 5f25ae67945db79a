/*
 * Shows a fixed list of product names. When one is tapped, it passes that name, true and the
 * hosting activity to XcamApplication's 显示选择蓝牙连接对话框.
 */
package com.velleto.xcam.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velleto.xcam.R;
import com.velleto.xcam.application.XcamApplication;

//设备页面：每种能打开相机界面的产品一行，点击后搜索并连接蓝牙，再进入相机
public class MainDeviceFragment extends Fragment {

	//产品名字，和XcamApplication里比较的名字一致
	private static final String[] 产品名字 = {"锐拍2s", "锐拍T3"};

	private View view;
	private ListView deviceListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it, because the framework adds the returned view
		// to container.
		view = inflater.inflate(R.layout.main_device_fragment, container, false);

		deviceListView = (ListView) view.findViewById(R.id.deviceListView);
		// The adapter reads the same array, so the clicked position indexes 产品名字 directly.
		deviceListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.main_device_item, R.id.deviceNameTextView, 产品名字));
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((XcamApplication) getActivity().getApplication())
						.显示选择蓝牙连接对话框(getActivity(), 产品名字[position], true);
			}
		});

		return view;
	}
}
