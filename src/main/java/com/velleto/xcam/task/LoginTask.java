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

//手机号登录
public class LoginTask extends AsyncTask<String, Void, String> {

    private Activity activity;

    //构造函数,初始化
    public LoginTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... value) {

        String result = null;

        try {
            String WSDL_URI = MyUtils.getWebServiceUrl(activity);
            String namespace = "urn:XCAMMobileWebSvrIntf-IXCAMMobileWebSvr";
            String methodName = "LoginByPhoneNumber";

            //使用soapObject来描述一个webService
            SoapObject request = new SoapObject(namespace, methodName);

            //手机号
            request.addProperty("PhoneNumber", value[0]);
            //密码
            request.addProperty("Password", value[1]);

            //getSoapSerializationEnvelope(int version)生成为SoapSerializationEnvelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER10);
            envelope.bodyOut = request;

            // 设置是否调用的是.Net开发的Web Service
            envelope.dotNet = true;

            HttpTransportSE httpTransportSE = new HttpTransportSE(WSDL_URI);

            httpTransportSE.call(null, envelope);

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
        if (result != null && result.startsWith("OK;")) {
            //登录成功，把用户信息交给用户页面
            Intent intent = new Intent();
            intent.putExtra("result", result);
            intent.setAction("com.velleto.xcam.ui.fragment.MainUserFragment.Login");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            activity.finish();
        } else if (result != null) {
            //服务器返回的错误信息
            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.accounts_login_failed), Toast.LENGTH_SHORT).show();
        }
    }

}
