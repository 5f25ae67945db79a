/*
 * Lists the non-empty files in three folders under external storage, newest first, and opens a
 * tapped file in the video screen or the photo filter screen. onResume rebuilds the list through
 * 读取媒体文件, which collects MediaFile entries folder by folder and sorts them. MediaAdapter shows
 * each entry's name and type label and hands the entry back when it is clicked.
 */
package com.velleto.xcam.ui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.PPhotoFilterActivity;
import com.velleto.xcam.activity.VideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

//媒体页面：列出应用保存的照片、视频和延时摄影，最新的在前面
public class MainMediaFragment extends Fragment {

	//文件没有扩展名，按所在的文件夹区分照片和视频
	private static final String 照片文件夹 = "/XCAM/Photo";
	/**
	 * Files in this folder and in the time-lapse folder are opened as videos.
	 */
	private static final String 视频文件夹 = "/XCAM/Video";
	private static final String 延时摄影文件夹 = "/XCAM/TimeLapse";

	private View view;
	private ListView mediaListView;
	private MediaAdapter mediaAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.main_media_fragment, container, false);

		mediaListView = (ListView) view.findViewById(R.id.mediaListView);
		// The empty view shows when none of the folders had files.
		mediaListView.setEmptyView(view.findViewById(R.id.mediaEmptyTextView));
		mediaAdapter = new MediaAdapter();
		mediaListView.setAdapter(mediaAdapter);
		mediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				打开文件(mediaAdapter.getItem(position));
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		//每次回到页面重新读取，刚拍的照片和视频也能看到
		mediaAdapter.setDataList(读取媒体文件());
	}

	private void 打开文件(MediaFile 文件) {
		// The choice comes from the folder the file was found in, not from its name.
		if (文件.是否视频) {
			Intent intent = new Intent(getActivity(), VideoActivity.class);
			// VideoActivity reads the absolute path from the "path" extra.
			intent.putExtra("path", 文件.file.getAbsolutePath());
			startActivity(intent);
		} else {
			PPhotoFilterActivity.startWithUri(getActivity(), 文件.file.getAbsolutePath());
		}
	}

	private List<MediaFile> 读取媒体文件() {
		List<MediaFile> 列表 = new ArrayList<>();
		String 根目录 = Environment.getExternalStorageDirectory().getAbsolutePath();
		添加文件夹(列表, new File(根目录 + 照片文件夹), false, R.string.main_media_photo);
		添加文件夹(列表, new File(根目录 + 视频文件夹), true, R.string.main_media_video);
		添加文件夹(列表, new File(根目录 + 延时摄影文件夹), true, R.string.main_media_time_lapse);
		// Sorts by last-modified time, newest first. Equal times fall back to the file name in
		// reverse order, so the order does not change between reloads.
		Collections.sort(列表, new Comparator<MediaFile>() {
			@Override
			public int compare(MediaFile a, MediaFile b) {
				int 结果 = Long.compare(b.file.lastModified(), a.file.lastModified());
				return 结果 != 0 ? 结果 : b.file.getName().compareTo(a.file.getName());
			}
		});
		return 列表;
	}

	//文件夹不存在或为空时不添加
	private void 添加文件夹(List<MediaFile> 列表, File 文件夹, boolean 是否视频, int 类型) {
		// listFiles returns null when the folder is missing or is not a directory, so nothing is
		// added.
		File[] 文件 = 文件夹.listFiles();
		if (文件 == null) {
			return;
		}
		for (File f : 文件) {
			// Subfolders and zero-length files are skipped.
			if (f.isFile() && f.length() > 0) {
				列表.add(new MediaFile(f, 是否视频, 类型));
			}
		}
	}

	private static class MediaFile {
		final File file;
		final boolean 是否视频;
		/**
		 * A string resource id, which getView passes to setText(int) as the type label.
		 */
		final int 类型;

		MediaFile(File file, boolean 是否视频, int 类型) {
			this.file = file;
			this.是否视频 = 是否视频;
			this.类型 = 类型;
		}
	}

	private class MediaAdapter extends BaseAdapter {
		private List<MediaFile> dataList = new ArrayList<>();

		void setDataList(List<MediaFile> dataList) {
			// The list is replaced, not copied; each onResume hands in a new one.
			this.dataList = dataList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public MediaFile getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the position only, so ids do not stay with a file after a reload.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and both text views are rewritten for the new position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.main_media_item, parent, false);
			}
			MediaFile 文件 = dataList.get(position);
			((TextView) convertView.findViewById(R.id.mediaNameTextView)).setText(文件.file.getName());
			((TextView) convertView.findViewById(R.id.mediaTypeTextView)).setText(文件.类型);
			return convertView;
		}
	}
}
