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

    public FillNickNameTask(MainUserFragment mainUserFragment, Activity activity) {
        this.activity = activity;
        this.mainUserFragment = mainUserFragment;
    }

    @Override
    protected String doInBackground(String... value) {

        String result = null;

        try {
            String WSDL_URI = MyUtils.getWebServiceUrl(activity);
            String namespace = "urn:XCAMMobileWebSvrIntf-IXCAMMobileWebSvr";
            String methodName = "FillNickName";

            //使用soapObject来描述一个webService
            SoapObject request = new SoapObject(namespace, methodName);

            //用户ID
            request.addProperty("UserID", value[0]);
            //昵称
            request.addProperty("NickName", value[1]);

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
