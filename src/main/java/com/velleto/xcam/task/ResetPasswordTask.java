/*
 * Resets a password in two SOAP calls on a background thread. UserExistsByPhoneNumber first looks
 * up a user ID from the phone number, and ResetPassword then sets the new password for that ID. If
 * the lookup throws, the task returns null at once and the reset call never runs. On the UI
 * thread, only the exact reply "OK" counts as success: it shows a toast and closes the activity;
 * anything else shows a reset-failure toast.
 */
package com.velleto.xcam.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velleto.xcam.R;
import com.velleto.xcam.utils.MyUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ResetPasswordTask extends AsyncTask<String, Void, String> {
    private Activity activity;
    private String mobile;

    public ResetPasswordTask(Activity activity) {
        this.activity = activity;

    }

    @Override
    protected String doInBackground(String... value) {
        String result = null;

        // Carries the lookup's answer into the second call as UserID.
        String userID = null;

        // Declared outside both try blocks so the two calls can reuse the same variables.
        String WSDL_URI = null;
        String namespace = null;
        String methodName = null;
        SoapObject request = null;

        HttpTransportSE httpTransportSE = null;
        SoapSerializationEnvelope envelope = null;
        SoapObject object = null;

        try {
            WSDL_URI = MyUtils.getWebServiceUrl(activity);
            namespace = "urn:XCAMMobileWebSvrIntf-IXCAMMobileWebSvr";
            methodName = "UserExistsByPhoneNumber";

            //使用soapObject来描述一个webService
            request = new SoapObject(namespace, methodName);

            //手机号
            request.addProperty("PhoneNumber", value[0]);


            mobile = value[0];

            //getSoapSerializationEnvelope(int version)生成为SoapSerializationEnvelope
            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
            envelope.bodyOut = request;

            // 设置是否调用的是.Net开发的Web Service
            envelope.dotNet = true;

            httpTransportSE = new HttpTransportSE(WSDL_URI);

            httpTransportSE.call(null, envelope);

            object = (SoapObject) envelope.bodyIn;

            // The lookup's first property, as text, is used unchanged as the UserID in the reset
            // request.
            userID = object.getProperty(0).toString();

            Log.d("debug", userID);

        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips the reset call, and onPostExecute then shows the failure toast.
            return null;
        }

        try {
            // The second call builds a fresh request, envelope and transport against the same
            // service URL and namespace.
            WSDL_URI = MyUtils.getWebServiceUrl(activity);
            namespace = "urn:XCAMMobileWebSvrIntf-IXCAMMobileWebSvr";
            methodName = "ResetPassword";

            //使用soapObject来描述一个webService
            request = new SoapObject(namespace, methodName);

            //用户ID
            request.addProperty("UserID", userID);
            //密码
            request.addProperty("Password", value[1]);

            mobile = value[0];

            //getSoapSerializationEnvelope(int version)生成为SoapSerializationEnvelope
            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
            envelope.bodyOut = request;

            // 设置是否调用的是.Net开发的Web Service
            envelope.dotNet = true;

            httpTransportSE = new HttpTransportSE(WSDL_URI);

            httpTransportSE.call(null, envelope);

            object = (SoapObject) envelope.bodyIn;

            Log.d("debug", object.toString());
            // The reset reply's first property is the result that onPostExecute compares with
            // "OK".
            result = object.getProperty(0).toString();

            Log.d("debug", result);


        } catch (Exception e) {
            // result stays null here, which the UI step treats like any other failure.
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            Log.i("result", result);
            // The match is exact and case-sensitive, so "ok" or "OK " counts as failure.
            if ("OK".equals(result)) {
                Toast.makeText(activity, activity.getString(R.string.resetting_success), Toast.LENGTH_SHORT).show();
                activity.finish();
            }else {
                Toast.makeText(activity, activity.getString(R.string.reset_failure), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.reset_failure), Toast.LENGTH_SHORT).show();
        }
    }
}
