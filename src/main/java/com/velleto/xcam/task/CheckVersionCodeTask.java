/*
 * Asks the web service for the latest version and compares it, on the UI thread, with the version
 * code passed as the first execute argument. The reply is read as a version number, a semicolon
 * and a download address. A newer number with a non-empty address opens a dialog whose positive
 * button hands the address to a viewer. Every other outcome shows a toast, but only when prompting
 * is on.
 */
package com.velleto.xcam.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.velleto.xcam.R;
import com.velleto.xcam.utils.MyUtils;

//检查新版本，服务器返回 "版本号;下载地址"
public class CheckVersionCodeTask extends AsyncTask<Integer, Void, String> {

    private Activity activity;
    //true：从"我的"页面的按钮检查，没有新版本或网络失败时提示；false：启动时检查，不提示
    private boolean 是否提示;
    /**
     * Set in the background step and read in onPostExecute; AsyncTask runs those two steps in that
     * order.
     */
    private int versionCode;

    //构造函数,初始化
    public CheckVersionCodeTask(Activity activity, boolean 是否提示) {
        this.activity = activity;
        this.是否提示 = 是否提示;
    }

    @Override
    protected String doInBackground(Integer... value) {

        versionCode = value[0];
        return MyUtils.callWebService(activity, "GetLatestVersion");
    }

    @Override
    protected void onPostExecute(String result) {
        // The result arrives after a network round trip, and an activity that is closing gets no
        // toast or dialog.
        if (activity.isFinishing()) {
            return;
        }
        //最新版本号和下载地址
        int 最新版本号 = -1;
        String 下载地址 = null;
        if (result != null) {
            // A limit of 2 keeps any further semicolons inside the address. For example, with
            // versionCode 10, a reply of "12;" followed by an address shows the dialog, while
            // "12;" with nothing after it counts as up to date.
            String[] 字段 = result.split(";", 2);
            try {
                最新版本号 = Integer.parseInt(字段[0].trim());
                下载地址 = 字段.length > 1 ? 字段[1].trim() : null;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // The value stays -1 when the call returned null or the first field is not an integer.
        if (最新版本号 < 0) {
            //网络失败或服务器返回错误
            if (是否提示) {
                Toast.makeText(activity, activity.getString(R.string.main_check_version_fail), Toast.LENGTH_SHORT).show();
            }
        } else if (最新版本号 > versionCode && 下载地址 != null && !"".equals(下载地址)) {
            显示下载对话框(下载地址);
        } else if (是否提示) {
            Toast.makeText(activity, activity.getString(R.string.main_latest_version), Toast.LENGTH_SHORT).show();
        }
    }

    private void 显示下载对话框(final String 下载地址) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.main_new_version));
        builder.setMessage(activity.getString(R.string.main_new_version_ps));
        builder.setPositiveButton(activity.getString(R.string.main_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The address is captured as final so the click listener can still use it after
                // this method returns.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(下载地址));
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), null);
        builder.show();
    }
}
