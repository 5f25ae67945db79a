/*
 * Sends one user field to the web service. execute takes the user ID and then the value, and
 * doInBackground calls the configured method with UserID and the field name. The nickname, gender
 * and birthday tasks differ only in method and field names, and the reply is only logged.
 */
package com.velleto.xcam.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.velleto.xcam.ui.fragment.MainUserFragment;
import com.velleto.xcam.utils.MyUtils;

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

    /**
     * Package-private, so only the subclasses in this package pick other method and field names.
     */
    FillNickNameTask(MainUserFragment mainUserFragment, Activity activity, String methodName, String fieldName) {
        this.activity = activity;
        this.mainUserFragment = mainUserFragment;
        this.methodName = methodName;
        this.fieldName = fieldName;
    }

    @Override
    protected String doInBackground(String... value) {
        //用户ID，昵称、性别或生日
        return MyUtils.callWebService(activity, methodName, "UserID", value[0], fieldName, value[1]);
    }

    /**
     * A null result is logged as the text null, through string concatenation.
     */
    @Override
    protected void onPostExecute(String result) {
        //成功时返回OK，页面和本地数据已经更新
        Log.i("result", "" + result);
    }

}
