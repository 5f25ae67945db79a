/*
 * Logs in with the phone number and password, the two execute arguments, through
 * LoginByPhoneNumber. A reply starting with "OK;" is broadcast whole on the Login action, and the
 * activity is then closed. Other text from the server is shown as a toast, and null shows the
 * generic failure string.
 */
package com.velleto.xcam.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.velleto.xcam.R;
import com.velleto.xcam.utils.MyUtils;

//手机号登录
public class LoginTask extends AsyncTask<String, Void, String> {

    private Activity activity;

    //构造函数,初始化
    public LoginTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... value) {
        //手机号、密码
        return MyUtils.callWebService(activity, "LoginByPhoneNumber", "PhoneNumber", value[0], "Password", value[1]);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null && result.startsWith("OK;")) {
            //登录成功，把用户信息交给用户页面
            Intent intent = new Intent();
            // The whole reply is passed on, with the "OK;" prefix still in it.
            intent.putExtra("result", result);
            intent.setAction("com.velleto.xcam.ui.fragment.MainUserFragment.Login");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            // The activity is closed after the broadcast is queued; LocalBroadcastManager delivers
            // it later on the main looper.
            activity.finish();
        } else if (result != null) {
            //服务器返回的错误信息
            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.accounts_login_failed), Toast.LENGTH_SHORT).show();
        }
    }

}
