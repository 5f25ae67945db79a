/*
 * Resets a password after SMS verification. getCode checks the country and number, asks SMSSDK to
 * send a code and locks its button for a 60-second countdown; reg checks every field and submits
 * the code. The SMSSDK event handler lives from onCreate to onDestroy. When the code is accepted,
 * it starts ResetPasswordTask with the mobile and password1 fields, so reg must have stored them
 * first. SMSSDK errors become a toast on the UI thread, and the country label is filled from
 * CountryActivity through onActivityResult.
 */
package com.velleto.xcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.velleto.xcam.R;
import com.velleto.xcam.task.ResetPasswordTask;

import org.json.JSONObject;

//忘记密码
public class ForgetPasswordActivity extends AppCompatActivity {
    private TextView titleTextView;
    private TextView conutryTextView;//国家
    private EditText mobileEditText;//手机号
    private EditText codeEditText;//验证码
    private Button getCodeButton;//获取验证码
    private EditText password1EditText;//密码1
    private EditText password2EditText;//密码2
    private Button regButton;//注册

    /**
     * These are fields rather than locals because the SMSSDK callback reads mobile and password1
     * after reg has returned.
     */
    private String mobile;
    private String password1;
    private String password2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityTheme);
        setContentView(R.layout.activity_reg);


        titleTextView = (TextView) findViewById(R.id.title);//标题
        // Shares the registration layout; the caller supplies the heading through the "title"
        // extra.
        titleTextView.setText(getIntent().getStringExtra("title"));
        conutryTextView = (TextView) findViewById(R.id.conutryTextView);//国家
        mobileEditText = (EditText) findViewById(R.id.mobileEditText);//手机号
        codeEditText = (EditText) findViewById(R.id.codeEditText);//验证码
        getCodeButton = (Button) findViewById(R.id.getCodeButton);//获取验证码
        password1EditText = (EditText) findViewById(R.id.password1EditText);//密码1
        password2EditText = (EditText) findViewById(R.id.password2EditText);//密码2
        regButton = (Button) findViewById(R.id.regButton);//注册

        SMSSDK.registerEventHandler(eventHandler); //注册短信回调
    }

    public void reg(View v) {
        //先检查国家
        String conutry = conutryTextView.getText().toString();
        System.out.println("-------- " + conutry);
        // The label holds the prompt text until a country is picked, and that is how an unpicked
        // country is detected.
        if (getString(R.string.please_choose_the_country_first).equals(conutry)) {
            Toast.makeText(this, getString(R.string.please_choose_the_country), Toast.LENGTH_SHORT).show();
            return;
        }
        //检查手机号
        mobile = mobileEditText.getText().toString();
        // Only 11-character numbers pass here, while getCode accepts any non-empty number.
        if (mobile == null || "".equals(mobile) || 11 != mobile.length()) {
            Toast.makeText(this, getString(R.string.please_enter_the_mobile_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }

        //检查验证码
        String code = codeEditText.getText().toString();
        if (code == null || "".equals(code)) {
            Toast.makeText(this, getString(R.string.please_enter_the_verification_code), Toast.LENGTH_SHORT).show();
            return;
        }


        //检查密码1
        password1 = password1EditText.getText().toString();
        if (password1 == null || "".equals(password1)) {
            Toast.makeText(this, getString(R.string.please_enter_the_password), Toast.LENGTH_SHORT).show();
            return;
        } else if (password1.length() < 8) {
            Toast.makeText(this, getString(R.string.the_length_of_the_password_is_too_short), Toast.LENGTH_SHORT).show();
            return;
        }


        //检查密码2
        password2 = password2EditText.getText().toString();
        if (password2 == null || "".equals(password2)) {
            Toast.makeText(this, getString(R.string.please_confirm_password), Toast.LENGTH_SHORT).show();
            return;
        } else if (!password1.equals(password2)) {
            Toast.makeText(this, getString(R.string.two_input_passwords_inconsistent), Toast.LENGTH_SHORT).show();
            return;
        }

        // The label is split at '+', and the part after the first '+' is the dialing code: "Name
        // +86" gives "86".
        String conutryCode = conutry.split("[+]")[1];
        // Nothing is reset here; the reset runs in eventHandler when SMSSDK reports
        // EVENT_SUBMIT_VERIFICATION_CODE as complete.
        SMSSDK.submitVerificationCode(conutryCode, mobile, code);//验证短信

    }

    public void getCode(View v) {
        //先检查国家
        String conutry = conutryTextView.getText().toString();
        System.out.println("-------- " + conutry);
        if (getString(R.string.please_choose_the_country_first).equals(conutry)) {
            Toast.makeText(this, getString(R.string.please_choose_the_country), Toast.LENGTH_SHORT).show();
            return;
        }
        //检查手机号
        mobile = mobileEditText.getText().toString();
        if (mobile == null || "".equals(mobile)) {
            Toast.makeText(this, getString(R.string.please_enter_the_mobile_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }

        //获取验证码
        String conutryCode = conutry.split("[+]")[1];
        System.out.println("-------- " + conutryCode);
        System.out.println("-------- " + mobile);
        SMSSDK.getVerificationCode(conutryCode, mobile);

        // The button is disabled for 60100 ms with 1000 ms ticks, so the label counts from 60 down
        // to 1 before the button comes back with its original text.
        getCodeButton.setEnabled(false);
        CountDownTimer cdt = new CountDownTimer(60100, 1000) {
            public void onTick(long millisUntilFinished) {
                getCodeButton.setText(millisUntilFinished / 1000 + "");
            }

            public void onFinish() {
                getCodeButton.setEnabled(true);
                getCodeButton.setText(getString(R.string.get_the_verification_code));
            }
        };
        cdt.start();
    }

    public void selectCountry(View v){
        Intent intent = new Intent(this,CountryActivity.class);
        // On return, onActivityResult matches result code 66 rather than this request code, so the
        // picker must finish with result code 66 for the label to be filled.
        startActivityForResult(intent,66);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 66) {
            final String countryData = data.getStringExtra("countryData");
            conutryTextView.setText(countryData);
        }
    }

    private EventHandler eventHandler = new EventHandler() {
        // A completed submit starts the reset; a completed code send only logs.
        public void afterEvent(int event, int result, Object data) {
            if (result == SMSSDK.RESULT_COMPLETE) {
                //回调完成
                System.out.println("--------result");
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    //提交验证码成功
                    System.out.println("--------提交验证码成功");
                    // Uses the mobile and password1 stored by the most recent reg call.
                    new ResetPasswordTask(ForgetPasswordActivity.this).execute(mobile, password1);
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    //获取验证码成功
                    System.out.println("--------验证码已经发送");
                }
            } else if (result == SMSSDK.RESULT_ERROR) {
                // Runs the toast on the UI thread, whichever thread delivered the callback.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Expects the second space-separated token of data.toString() to be a
                            // JSON object with a "detail" string. Any failure along the way, such
                            // as a missing token or bad JSON, falls back to the generic failure
                            // toast.
                            final String dataString = data.toString();
                            String message = dataString.split(" ")[1];
                            JSONObject jsonObject = new JSONObject(message);
                            message = jsonObject.getString("detail");
                            System.out.println("-------- " + message);
                            Toast.makeText(ForgetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.accounts_verification_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    };

    protected void onDestroy() {
        super.onDestroy();
        SMSSDK.unregisterEventHandler(eventHandler);
    }

}
