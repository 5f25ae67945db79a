/*
 * Registers a phone account in two SMS steps. getCode reads the country label and number, asks
 * SMSSDK to send a code and locks the code button for a one-minute countdown. reg checks every
 * field in turn and submits the typed code. The SMSSDK event handler is registered in onCreate and
 * removed in onDestroy. When a code submission completes, it starts RegisterUserTask with the
 * stored mobile and password1; any error is shown as a Toast. The country label is filled from the
 * result of CountryActivity, which selectCountry opens.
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
import com.velleto.xcam.task.RegisterUserTask;

import org.json.JSONObject;

public class RegActivity extends AppCompatActivity {
    /**
     * These are fields rather than locals because the event handler reads mobile and password1
     * later, once code submission completes; reg overwrites them on every attempt, and getCode
     * also overwrites mobile.
     */
    private String        mobile;
    private String        password1;
    private String        password2;
    private TextView      conutryTextView;
    private EditText      mobileEditText;
    private EditText      codeEditText;
    private Button        getCodeButton;
    private EditText      password1EditText;
    private EditText      password2EditText;
    private Button        regButton;
    private TextView      titleTextView;
    /**
     * Receives SMSSDK callbacks for both sending and checking codes; successful results only log,
     * except a completed code submission, while errors of either kind end in a Toast.
     */
    private EventHandler  eventHandler  = new EventHandler() {
        @Override
        public void afterEvent(int event, int result, Object data) {
            if (result == SMSSDK.RESULT_COMPLETE) {
                System.out.println("--------result");
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    System.out.println("-------- 提交验证码成功");
                    // This runs only after SMSSDK confirms the code that reg submitted, so the
                    // account is created with the mobile and password that reg last checked.
                    new RegisterUserTask(RegActivity.this).execute(mobile, password1);
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    System.out.println("-------- 验证码已经发送");
                }
            } else if (result == SMSSDK.RESULT_ERROR) {
                // Posted with runOnUiThread so the Toast is shown on the UI thread, whichever
                // thread delivers the SDK callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The error payload is expected as text whose second space-separated
                            // token is a JSON object with a "detail" field. Any other shape
                            // throws and a general verification failure is shown.
                            String dataString = data.toString();
                            String[] parts = dataString.split(" ");
                            JSONObject jsonObject = new JSONObject(parts[1]);
                            String detail = jsonObject.getString("detail");
                            System.out.println("-------- " + detail);
                            Toast.makeText(RegActivity.this, detail, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(RegActivity.this, getString(R.string.accounts_verification_failed), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityTheme);
        setContentView(R.layout.activity_reg);
        titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(getIntent().getStringExtra("title"));
        conutryTextView = (TextView) findViewById(R.id.conutryTextView);
        mobileEditText = (EditText) findViewById(R.id.mobileEditText);
        codeEditText = (EditText) findViewById(R.id.codeEditText);
        getCodeButton = (Button) findViewById(R.id.getCodeButton);
        password1EditText = (EditText) findViewById(R.id.password1EditText);
        password2EditText = (EditText) findViewById(R.id.password2EditText);
        regButton = (Button) findViewById(R.id.regButton);
        SMSSDK.registerEventHandler(eventHandler);
    }

    public void reg(View view) {
        String conutry = conutryTextView.getText().toString();
        System.out.println("-------- " + conutry);
        // The label keeps its prompt text until a country is picked, so equality with that string
        // means nothing was chosen.
        if (getString(R.string.please_choose_the_country_first).equals(conutry)) {
            Toast.makeText(this, getString(R.string.please_choose_the_country), Toast.LENGTH_SHORT).show();
            return;
        }
        mobile = mobileEditText.getText().toString();
        // Unlike getCode, registering requires exactly 11 characters; a 10- or 12-character number
        // gets the same message as an empty one.
        if (mobile == null || "".equals(mobile) || mobile.length() != 11) {
            Toast.makeText(this, getString(R.string.please_enter_the_mobile_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }
        String code = codeEditText.getText().toString();
        if (code == null || "".equals(code)) {
            Toast.makeText(this, getString(R.string.please_enter_the_verification_code), Toast.LENGTH_SHORT).show();
            return;
        }
        password1 = password1EditText.getText().toString();
        if (password1 == null || "".equals(password1)) {
            Toast.makeText(this, getString(R.string.please_enter_the_password), Toast.LENGTH_SHORT).show();
            return;
        }
        // Checks run in a fixed order and stop at the first failure, so one tap shows one message;
        // a 7-character password such as "abcdefg" is rejected here.
        if (password1.length() < 8) {
            Toast.makeText(this, getString(R.string.the_length_of_the_password_is_too_short), Toast.LENGTH_SHORT).show();
            return;
        }
        password2 = password2EditText.getText().toString();
        if (password2 == null || "".equals(password2)) {
            Toast.makeText(this, getString(R.string.please_confirm_password), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password1.equals(password2)) {
            Toast.makeText(this, getString(R.string.two_input_passwords_inconsistent), Toast.LENGTH_SHORT).show();
        } else {
            // The country code is the text after the first '+' in the label, so a label such as
            // "Name +86" gives "86"; the outcome arrives later in eventHandler, not here.
            String conutryCode = conutry.split("[+]")[1];
            SMSSDK.submitVerificationCode(conutryCode, mobile, code);
        }

    }

    /**
     * 获取验证码
     *
     * @param view
     */
    public void getCode(View view) {
        String conutry = conutryTextView.getText().toString();
        System.out.println("-------- " + conutry);
        if (getString(R.string.please_choose_the_country_first).equals(conutry)) {
            Toast.makeText(this, getString(R.string.please_choose_the_country), Toast.LENGTH_SHORT).show();
            return;
        }
        mobile = mobileEditText.getText().toString();
        // Only emptiness is checked here; the 11-character rule is applied in reg.
        if (mobile == null || "".equals(mobile)) {
            Toast.makeText(this, getString(R.string.please_enter_the_mobile_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }
        String conutryCode = conutry.split("[+]")[1];
        System.out.println("-------- " + conutryCode);
        System.out.println("-------- " + mobile);
        SMSSDK.getVerificationCode(conutryCode, mobile);
        // The button stays disabled until the countdown finishes, so a new code cannot be
        // requested for about a minute.
        getCodeButton.setEnabled(false);
        // 60100 ms with 1000 ms ticks: the first tick comes with about 60100 ms left, and 60100 /
        // 1000 gives 60, so the label starts at "60秒" and counts down until onFinish restores the
        // original text.
        CountDownTimer cdt = new CountDownTimer(60100, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCodeButton.setText((millisUntilFinished / 1000) + "秒");
            }

            @Override
            public void onFinish() {
                getCodeButton.setEnabled(true);
                getCodeButton.setText(getString(R.string.get_the_verification_code));
            }
        };
        cdt.start();
    }

    public void selectCountry(View view) {
        Intent intent = new Intent(this, CountryActivity.class);
        // Request code 66 is sent here, and onActivityResult tests the result code against the
        // same number.
        startActivityForResult(intent, 66);
    }

    //接收选择后返回的结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is compared; the "countryData" extra becomes the label text that
        // reg and getCode split on '+'.
        if (resultCode == 66) {
            String countryData = data.getStringExtra("countryData");
            conutryTextView.setText(countryData);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the handler, which holds this activity, is no
        // longer called after it is destroyed.
        SMSSDK.unregisterEventHandler(eventHandler);
    }
}
