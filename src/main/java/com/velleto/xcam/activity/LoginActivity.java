/*
 * Login screen that checks the mobile number and password locally and hands them to LoginTask,
 * with WX login going through the IWXAPI object. The WX path only sends an authorization request.
 * The screen closes when a local broadcast carrying a WXcode extra arrives; the receiver for it is
 * registered in onCreate and removed in onDestroy. loginQQ and loginWB only show a toast.
 */
package com.velleto.xcam.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velleto.xcam.R;
import com.velleto.xcam.task.LoginTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 *
 * Description： 登录页面
 */

public class LoginActivity extends AppCompatActivity {

    private EditText mobileEditText;
    private EditText passwordEditText;
    /**
     * Created and registered in onCreate, before loginWX can send any request through it.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityTheme);
        setContentView(R.layout.activity_login);

        api = WXAPIFactory.createWXAPI(LoginActivity.this, "WX_APP_ID_PLACEHOLDER", true);
        api.registerApp("WX_APP_ID_PLACEHOLDER");

        mobileEditText = (EditText) findViewById(R.id.mobileEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        // The receiver stays registered for the whole life of the activity, not only while it is
        // visible, so a code that arrives while another screen is on top still closes this one.
        regReceiver();
    }

    public void forgetPassword(View view) {

        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        intent.putExtra("title", getString(R.string.forget_the_password));
        startActivity(intent);
    }

    public void login(View view) {
        // The mobile number must be exactly 11 characters, and digits are not checked. For
        // example, 1380013800 (10 characters) is rejected, while any 11 characters pass.
        String mobile = mobileEditText.getText().toString();
        if (mobile == null || "".equals(mobile) || mobile.length() != 11) {
            Toast.makeText(this, getString(R.string.please_enter_the_mobile_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }

        String password = passwordEditText.getText().toString();
        // The password needs at least 8 characters with no upper limit; for example, abc12345
        // passes.
        if (password == null || "".equals(password) || password.length() < 8) {
            Toast.makeText(this, getString(R.string.please_enter_the_password), Toast.LENGTH_SHORT).show();
            return;
        }

        // Runs asynchronously, and this screen stays open while it does.
        new LoginTask(this).execute(mobile, password);

    }

    public void regUser(View view) {
        Intent intent = new Intent(this, RegActivity.class);
        intent.putExtra("title", getString(R.string.registered_flash_account));
        startActivity(intent);
    }

    public void loginWX(View view) {

        // Without the WX app installed, only a toast is shown and no request is sent.
        if (api.isWXAppInstalled()) {
            final SendAuth.Req req = new SendAuth.Req();
            // Asks for the snsapi_userinfo scope; this screen learns of success only through the
            // WXcode broadcast handled by mReceiver.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            api.sendReq(req);
        } else {
            Toast.makeText(this, getString(R.string.login3), Toast.LENGTH_SHORT).show();
        }
    }

    public void loginQQ(View view) {
        Toast.makeText(this, getString(R.string.not_open_yet), Toast.LENGTH_SHORT).show();
    }

    public void loginWB(View view) {
        Toast.makeText(this, getString(R.string.not_open_yet), Toast.LENGTH_SHORT).show();
    }

    private void regReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velleto.xcam.ui.fragment.MainUserFragment.WXcode");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any non-null code closes the screen; the code itself is not used here.
            if ("com.velleto.xcam.ui.fragment.MainUserFragment.WXcode".equals(action)) {
                String code = intent.getStringExtra("WXcode");
                if (code != null) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must pair with the registration in regReceiver, or LocalBroadcastManager would keep a
        // reference to this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
