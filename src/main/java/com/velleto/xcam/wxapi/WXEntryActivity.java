/*
 * Entry activity that the WeChat SDK calls back. onCreate and onNewIntent pass the intent to
 * IWXAPI.handleIntent, which then calls onReq or onResp. A successful SendAuth response has its
 * code broadcast locally under the WXcode action, and every path ends by finishing the activity.
 */
package com.velleto.xcam.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 *
 * Description： 微信回调页面，把授权code交给登录页面和用户页面
 */

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before any handleIntent call; onNewIntent reuses the same instance.
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
        //不是微信发来的就关闭
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the instance is reused, this makes later getIntent calls return the newest intent.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("WXEntryActivity", "errCode " + resp.errCode);
        // Cancelled, denied and non-auth responses send nothing.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            //授权成功，发送code
            Intent intent = new Intent();
            // Receivers read the code from the "WXcode" extra.
            intent.putExtra("WXcode", ((SendAuth.Resp) resp).code);
            intent.setAction("com.velleto.xcam.ui.fragment.MainUserFragment.WXcode");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // The activity has no UI of its own and finishes after any response.
        finish();
    }
}
