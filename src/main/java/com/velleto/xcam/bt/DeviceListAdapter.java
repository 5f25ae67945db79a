/*
 * Adapts Bluetooth search results to list rows. setDataList swaps in a copy of the caller's list
 * and asks the list to redraw, and getCount, getItem and getView then read only that copy. getView
 * inflates a row only when no recycled one is given.
 */
package com.velleto.xcam.bt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.inuker.bluetooth.library.search.SearchResult;
import com.velleto.xcam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择蓝牙连接对话框里的设备列表：每行显示设备名字和蓝牙地址（R.id.mac，点击时按它连接）。
 */
public class DeviceListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Starts empty, so getCount is 0 until the first setDataList.
     */
    private List<SearchResult> dataList = new ArrayList<>();

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    /**
     * 复制一份列表再刷新，调用者之后清空或添加自己的列表不会影响已显示的行。
     */
    public void setDataList(List<SearchResult> dataList) {
        this.dataList = new ArrayList<>(dataList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so ids are not stable across setDataList calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused and both texts are rewritten on every call, so no row keeps
        // another device's name or address.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
        }
        // position comes from the list view and stays below getCount, so the lookup stays within
        // the copied list.
        SearchResult 设备 = dataList.get(position);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.bleName);
        TextView macTextView = (TextView) convertView.findViewById(R.id.mac);
        nameTextView.setText(设备.getName());
        macTextView.setText(设备.getAddress());
        return convertView;
    }
}
