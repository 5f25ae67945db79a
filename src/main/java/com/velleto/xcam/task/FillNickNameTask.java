package com.velleto.xcam.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.velleto.xcam.ui.fragment.MainUserFragment;
import com.velleto.xcam.utils.MyUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

//填写昵称
public class FillNickNameTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    private MainUserFragment mainUserFragment;
    //网络服务的方法名和要填写的字段名（性别、生日的任务也用这里）
    private final String methodName;
    private final String fieldName;

    public FillNickNameTask(MainUserFragment mainUserFragment, Activity activity) {
        this(mainUserFragment, activity, "FillNickName", "NickName");
    }

    FillNickNameTask(MainUserFragment mainUserFragment, Activity activity, String methodName, String fieldName) {
        this.activity = activity;
        this.mainUserFragment = mainUserFragment;
        this.methodName = methodName;
        this.fieldName = fieldName;
    }

    @Override
    protected String doInBackground(String... value) {

        String result = null;

        try {
            String WSDL_URI = MyUtils.getWebServiceUrl(activity);
            String namespace = "urn:XCAMMobileWebSvrIntf-IXCAMMobileWebSvr";

            //使用soapObject来描述一个webService
            SoapObject request = new SoapObject(namespace, methodName);

            //用户ID
            request.addProperty("UserID", value[0]);
            //昵称、性别或生日
            request.addProperty(fieldName, value[1]);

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
        //成功时返回OK，页面和本地数据已经更新
        Log.i("result", "" + result);
    }

}
