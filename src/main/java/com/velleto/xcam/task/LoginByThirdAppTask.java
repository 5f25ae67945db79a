/*
 * Logs in a WeChat user by sending the nickname and gender, the two execute arguments, to the
 * LoginByThirdApp method. An all-digit reply is taken as the user ID and broadcast locally on
 * MainUserFragment's UserID action. Anything else, including null, is only logged.
 */
package com.velleto.xcam.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velleto.xcam.ui.fragment.MainUserFragment;
import com.velleto.xcam.utils.MyUtils;

//第三方（微信）登录，服务器返回用户ID
public class LoginByThirdAppTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    private MainUserFragment mainUserFragment;

    public LoginByThirdAppTask(MainUserFragment mainUserFragment, Activity activity) {
        this.activity = activity;
        this.mainUserFragment = mainUserFragment;
    }

    @Override
    protected String doInBackground(String... value) {
        //昵称、性别
        return MyUtils.callWebService(activity, "LoginByThirdApp", "NickName", value[0], "Gender", value[1]);
    }

    @Override
    protected void onPostExecute(String result) {
        //成功时返回的是数字用户ID
        if (result != null && result.matches("\\d+")) {
            //微信登录没有手机号，手机号可以在用户页面验证
            Intent intent = new Intent();
            // Receivers read the ID as a string from the "UserID" extra.
            intent.putExtra("UserID", result);
            intent.putExtra("mobile", "");
            intent.setAction("com.velleto.xcam.ui.fragment.MainUserFragment.UserID");
            // A local broadcast stays inside this process, so only receivers registered with
            // LocalBroadcastManager for this action see it.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } else {
            Log.i("result", "" + result);
        }
    }

}
