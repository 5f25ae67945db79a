package com.velleto.xcam.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velleto.xcam.ui.fragment.MainUserFragment;
import com.velleto.xcam.utils.MyUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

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

        String result = null;

        try {
            String WSDL_URI = MyUtils.getWebServiceUrl(activity);
            String namespace = "urn:XCAMMobileWebSvrIntf-IXCAMMobileWebSvr";
            String methodName = "LoginByThirdApp";

            //使用soapObject来描述一个webService
            SoapObject request = new SoapObject(namespace, methodName);

            //昵称
            request.addProperty("NickName", value[0]);
            //性别
            request.addProperty("Gender", value[1]);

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
        //成功时返回的是数字用户ID
        if (result != null && result.matches("\\d+")) {
            //微信登录没有手机号，手机号可以在用户页面验证
            Intent intent = new Intent();
            intent.putExtra("UserID", result);
            intent.putExtra("mobile", "");
            intent.setAction("com.velleto.xcam.ui.fragment.MainUserFragment.UserID");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } else {
            Log.i("result", "" + result);
        }
    }

}
