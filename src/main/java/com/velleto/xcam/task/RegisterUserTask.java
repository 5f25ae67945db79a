/*
 * Registers a user with a phone number and password through a SOAP RegisterUser call on a
 * background thread, then reports the outcome on the UI thread. The first property of the response
 * decides the outcome. The server's "number already exists" text gets its own toast, and null (any
 * failure) gets a generic one. Other non-numeric text is shown verbatim. A numeric user ID means
 * success: it broadcasts the phone number locally and closes the activity.
 */
package com.velleto.xcam.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.velleto.xcam.R;
import com.velleto.xcam.utils.MyUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RegisterUserTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs the two in order, so the
     * UI step sees the value.
     */
    private String mobile;

    //构造函数,初始化
    public RegisterUserTask(Activity activity) {
        this.activity = activity;
    }


    @Override
    protected String doInBackground(String... value) {

        // Stays null if any step below throws, which onPostExecute reports as a generic
        // registration failure.
        String result = null;

        try {
            String WSDL_URI = MyUtils.getWebServiceUrl(activity);
            String namespace = "urn:XCAMMobileWebSvrIntf-IXCAMMobileWebSvr";
            String methodName = "RegisterUser";

            //使用soapObject来描述一个webService
            SoapObject request = new SoapObject(namespace, methodName);

            //手机号
            request.addProperty("PhoneNumber", value[0]);
            //密码
            request.addProperty("Password", value[1]);

            // Kept for the success broadcast that carries the phone number back.
            mobile = value[0];

            //getSoapSerializationEnvelope(int version)生成为SoapSerializationEnvelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER10);
            envelope.bodyOut = request;

            // 设置是否调用的是.Net开发的Web Service
            envelope.dotNet = true;


            HttpTransportSE httpTransportSE = new HttpTransportSE(WSDL_URI);

            // A null SOAP action is passed, and the envelope supplies namespace and method name.
            httpTransportSE.call(null, envelope);


            // Reads the first property of the response body as the result text. If the cast or the
            // property lookup throws, result stays null.
            SoapObject object = (SoapObject) envelope.bodyIn;
            result = object.getProperty(0).toString();

            Log.d("debug", result);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("result", "" + result);
        // Checked before the null test; calling equals on the literal works even when result is
        // null.
        if ("此电话号码已经存在，无法再次注册！".equals(result)) {
            Toast.makeText(activity, activity.getString(R.string.registered_user_failed2), Toast.LENGTH_SHORT).show();
        } else if (result == null) {
            Toast.makeText(activity, activity.getString(R.string.accounts_register_failed), Toast.LENGTH_SHORT).show();
        } else if (!result.matches("\\d+")) {
            //成功时返回的是数字用户ID，否则是服务器返回的错误信息
            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
        } else {
            // Only a result made entirely of digits reaches this branch, for example "1024".
            Toast.makeText(activity, activity.getString(R.string.successful_registere_users), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("mobile", mobile);
            // Receivers registered for this action receive the new phone number under the "mobile"
            // extra.
            intent.setAction("com.velleto.xcam.ui.fragment.MainUserFragment.Mobile");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            activity.finish();
        }
    }

}
