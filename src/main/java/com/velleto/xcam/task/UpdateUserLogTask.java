/*
 * Sends one usage-log record through a SOAP UpdateUserLog call. value[0] is the MAC address,
 * value[1] the module ID and value[2] the status. MyUtils adds date, time and system language, and
 * the record also carries the stored user ID and platform ID "1". The response is never read. The
 * result is "成功" if the call completes and "失败" if anything throws, and onPostExecute only logs
 * it.
 */
package com.velleto.xcam.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velleto.xcam.utils.MyUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UpdateUserLogTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    private String macAddress;

    //构造函数,初始化
    public UpdateUserLogTask(Activity activity) {
        this.activity = activity;
    }


    @Override
    protected String doInBackground(String... value) {

        String result;
        try {
            String WSDL_URI = MyUtils.getWebServiceUrl(activity);
            String namespace = "urn:XCAMMobileWebSvrIntf-IXCAMMobileWebSvr";
            String methodName = "UpdateUserLog";

            //使用soapObject来描述一个webService
            SoapObject request = new SoapObject(namespace, methodName);

            //Mac地址
            request.addProperty("MacAdd", value[0]);
            //A日期
            request.addProperty("ADate", MyUtils.getADate());
            //A时间
            request.addProperty("ATime", MyUtils.getATime());
            //A系统语言
            request.addProperty("ASysLan", MyUtils.getASyslan());
            //用户ID
            String userID = activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("userID", null);
            // A missing or empty stored user ID is sent as "-1".
            if (userID == null || "".equals(userID)) {
                request.addProperty("UserID", "-1");
            } else {
                request.addProperty("UserID", userID);
            }
            //模块ID
            request.addProperty("AModuleID", value[1]);
            //A状态
            request.addProperty("AStatus", value[2]);
            //平台ID（android）
            request.addProperty("APlatformID", "1");

            macAddress = value[0];

            //getSoapSerializationEnvelope(int version)生成为SoapSerializationEnvelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER10);
            envelope.bodyOut = request;

            // 设置是否调用的是.Net开发的Web Service
            envelope.dotNet = true;


            HttpTransportSE httpTransportSE = new HttpTransportSE(WSDL_URI);

            // Completing the call without an exception is the only success test; the response body
            // is not inspected.
            httpTransportSE.call(null, envelope);


            result = "成功";


        } catch (Exception e) {
            e.printStackTrace();
            result = "失败";
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // result is always one of the two literals set in doInBackground, never null.
        Log.i("result", result);
    }

}
