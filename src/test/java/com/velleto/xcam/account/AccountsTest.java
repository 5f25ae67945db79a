/*
 * Drives the account screens end to end under Robolectric against the local SOAP server set up by
 * AccountsTestBase: logout, phone login, registration with SMS codes, password reset, WeChat login
 * and profile edits. Each test either seeds the shared "data" preferences or registers a user
 * directly through soap(). It then clicks real views and checks three places: the screen text, the
 * stored preferences, and what the server answers afterwards. Login tasks and SMS events finish on
 * other threads, so checks that depend on them use await or awaitToast. Main-thread reactions are
 * checked right after click, which has already idled the looper.
 */
package com.velleto.xcam.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velleto.xcam.R;
import com.velleto.xcam.activity.CountryActivity;
import com.velleto.xcam.activity.ForgetPasswordActivity;
import com.velleto.xcam.activity.LoginActivity;
import com.velleto.xcam.activity.MainActivity;
import com.velleto.xcam.activity.RegActivity;
import com.velleto.xcam.utils.MyUtils;
import com.velleto.xcam.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AccountsTestBase {

    /**
     * A phone number the screens accept; shorter numbers such as "1380000" are rejected, as
     * loginErrorsToastAndStay shows.
     */
    private static final String PHONE = "13800000001";
    /**
     * Long enough to pass the screens' password-length check, which "short" fails.
     */
    private static final String PASSWORD = "password1";

    /**
     * Writes a logged-in profile straight into the preferences the user tab reads, without
     * contacting the server. commit() stores it before the screen opens.
     */
    private void storeProfile(String userID) {
        data.edit().putString("userID", userID).putString("nickName", "阿明").putString("sex", "男")
                .putString("mobile", PHONE).putString("birthday", "1990-1-1").commit();
    }

    /**
     * The newest dialog can be either the support AlertDialog or the framework one, depending on
     * the screen. idle then runs the button's handler before the test reads any result.
     */
    private static void clickDialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which))
                .performClick();
        idle();
    }

    /** Fills the registration/reset screen; code null: get one from the SMS stand-in. */
    private static void fillRegScreen(android.app.Activity a, String phone, String code, String pw1, String pw2)
            throws Exception {
        type(a, R.id.mobileEditText, phone);
        // A null code means a full flow: request a code and read back the one that was sent.
        // Otherwise the given code is typed as is, which the error cases rely on.
        if (code == null) {
            click(a, R.id.getCodeButton);
            // Sending the code happens off the main thread, so this polls until the SMS SDK class
            // holds a code for country 86 and this number.
            await(() -> SMSSDK.lastCodeFor("86", phone) != null);
            code = SMSSDK.lastCodeFor("86", phone);
        }
        type(a, R.id.codeEditText, code);
        type(a, R.id.password1EditText, pw1);
        type(a, R.id.password2EditText, pw2);
        // One press submits all four fields; the screen's checks decide which toast appears.
        click(a, R.id.regButton);
    }

    @Test
    public void userTabShowsStoredProfileAndLogsOut() {
        storeProfile("5");
        MainActivity main = openUserTab();
        assertEquals(MyUtils.getAppVersionName(main), text(main, R.id.versionTextView));
        assertEquals(s(R.string.logged_in), text(main, R.id.loginOrRegisterTextView));
        assertEquals("阿明", text(main, R.id.nickNameTextView));
        assertEquals("1990-1-1", text(main, R.id.birthdayTextView));

        click(main, R.id.logOutButton);
        // Logout asks for confirmation first; the positive button clears the profile.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.login_or_register), text(main, R.id.loginOrRegisterTextView));
        assertEquals("", text(main, R.id.nickNameTextView));
        assertEquals(View.GONE, main.findViewById(R.id.logOutButton).getVisibility());
        // Logout stores empty strings rather than removing the keys, so a null default still comes
        // back as "".
        assertEquals("", data.getString("userID", null));
        assertEquals("", data.getString("mobile", null));
    }

    @Test
    public void phoneLoginFillsUserTab() throws Exception {
        // Registers on the server first so that the typed credentials exist. id is the server's
        // user ID, compared with the stored one at the end.
        String id = soap("RegisterUser", "PhoneNumber", PHONE, "Password", PASSWORD);
        MainActivity main = openUserTab();
        assertEquals(s(R.string.login_or_register), text(main, R.id.loginOrRegisterTextView));
        click(main, R.id.loginRelativeLayout);
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.mobileEditText, PHONE);
        type(login, R.id.passwordEditText, PASSWORD);
        click(login, R.id.loginButton);
        // The login runs in the background and the login screen finishes itself on success. By
        // then the user tab must already show the profile.
        await(login::isFinishing);
        assertEquals(s(R.string.logged_in), text(main, R.id.loginOrRegisterTextView));
        assertEquals(PHONE, text(main, R.id.mobileTextView));
        assertEquals(id, data.getString("userID", null));
    }

    @Test
    public void loginErrorsToastAndStay() throws Exception {
        soap("RegisterUser", "PhoneNumber", PHONE, "Password", PASSWORD);
        LoginActivity login = open(LoginActivity.class, null);
        // Each row holds a phone, a password and the expected toast. The first two rows fail the
        // screen's own checks; the last two reach the server, which answers a wrong password and
        // an unknown number with the same message.
        String[][] cases = {
                {"1380000", PASSWORD, s(R.string.please_enter_the_mobile_phone_number)},
                {PHONE, "short", s(R.string.please_enter_the_password)},
                {PHONE, "wrongpassword", "手机号码或密码错误！"},
                {"13900000009", PASSWORD, "手机号码或密码错误！"}};
        for (String[] c : cases) {
            // The toast is reset so that awaitToast cannot match the previous row's toast when two
            // rows expect the same text.
            ShadowToast.reset();
            type(login, R.id.mobileEditText, c[0]);
            type(login, R.id.passwordEditText, c[1]);
            click(login, R.id.loginButton);
            awaitToast(c[2]);
        }
        // No row may close the screen.
        assertFalse(login.isFinishing());
    }

    @Test
    public void registrationWithCountryAndSmsCode() throws Exception {
        MainActivity main = openUserTab();
        click(main, R.id.loginRelativeLayout);
        LoginActivity login = next(main, LoginActivity.class);
        click(login, R.id.regUserTextView);
        RegActivity reg = next(login, RegActivity.class);
        assertEquals(s(R.string.registered_flash_account), text(reg, R.id.title));

        click(reg, R.id.conutryTextView);
        // The country picker is started for a result. The test opens it itself and hands its
        // result back to reg, as the framework would.
        ShadowActivity.IntentForResult forResult = shadowOf(reg).getNextStartedActivityForResult();
        CountryActivity country = open(CountryActivity.class, forResult.intent);
        ListView list = (ListView) ((ViewGroup) country.findViewById(android.R.id.content)).getChildAt(0);
        // The list is the first child of the content view, and clicking row 0 picks the entry the
        // assert below expects.
        list.performItemClick(null, 0, 0);
        assertTrue(country.isFinishing());
        shadowOf(reg).receiveResult(forResult.intent, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        assertEquals("中国 +86", text(reg, R.id.conutryTextView));

        // A null code requests a real code and uses the one that arrives.
        fillRegScreen(reg, "13800000003", null, PASSWORD, PASSWORD);
        await(reg::isFinishing);
        assertEquals(s(R.string.successful_registere_users), ShadowToast.getTextOfLatestToast());
        assertEquals("13800000003", text(main, R.id.mobileTextView));
        // Logging in with the new number succeeds, which shows the registration reached the
        // server.
        assertTrue(soap("LoginByPhoneNumber", "PhoneNumber", "13800000003", "Password", PASSWORD).startsWith("OK;"));
    }

    @Test
    public void registrationFieldErrors() throws Exception {
        // The screen is opened directly with no country chosen, so the first press shows the
        // country prompt.
        RegActivity reg = open(RegActivity.class, new Intent().putExtra("title", "注册"));
        click(reg, R.id.regButton);
        assertEquals(s(R.string.please_choose_the_country), ShadowToast.getTextOfLatestToast());
        // Typing into the country view sets the country without opening the picker.
        type(reg, R.id.conutryTextView, "中国 +86");
        // Each row holds a code, a password, a confirmation and the expected toast, and breaks
        // exactly one of those fields while phone and country stay valid.
        String[][] cases = {
                {"", PASSWORD, PASSWORD, s(R.string.please_enter_the_verification_code)},
                {"1234", "", "", s(R.string.please_enter_the_password)},
                {"1234", "short", "short", s(R.string.the_length_of_the_password_is_too_short)},
                {"1234", PASSWORD, "", s(R.string.please_confirm_password)},
                {"1234", PASSWORD, "password2", s(R.string.two_input_passwords_inconsistent)}};
        for (String[] c : cases) {
            fillRegScreen(reg, "13800000005", c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // The last row's mismatched passwords are still filled in, yet the phone message is the
        // one shown, so the phone check runs before the password checks.
        type(reg, R.id.mobileEditText, "138");
        click(reg, R.id.regButton);
        assertEquals(s(R.string.please_enter_the_mobile_phone_number), ShadowToast.getTextOfLatestToast());
        // wrong SMS code: the stand-in's error detail is shown, nothing is registered
        type(reg, R.id.mobileEditText, "13800000005");
        // A real code is requested first, so the wrong code below is checked against a code that
        // was actually sent.
        click(reg, R.id.getCodeButton);
        await(() -> SMSSDK.lastCodeFor("86", "13800000005") != null);
        fillRegScreen(reg, "13800000005", "x", PASSWORD, PASSWORD);
        // The toast carries the error text from the SMS SDK class, not an app string.
        awaitToast("The verification code is incorrect.");
        assertFalse(reg.isFinishing());
        // The server confirms that nothing was registered for this number.
        assertEquals("0", soap("UserExistsByPhoneNumber", "PhoneNumber", "13800000005"));
    }

    @Test
    public void forgottenPasswordResetsIt() throws Exception {
        soap("RegisterUser", "PhoneNumber", PHONE, "Password", PASSWORD);
        MainActivity main = openUserTab();
        click(main, R.id.loginRelativeLayout);
        LoginActivity login = next(main, LoginActivity.class);
        click(login, R.id.forgetPasswordTextView);
        ForgetPasswordActivity fp = next(login, ForgetPasswordActivity.class);
        assertEquals(s(R.string.forget_the_password), text(fp, R.id.title));
        click(fp, R.id.conutryTextView);
        ShadowActivity.IntentForResult forResult = shadowOf(fp).getNextStartedActivityForResult();
        // The picker's result is delivered without opening it, using a result code and the country
        // extra that the screen accepts.
        shadowOf(fp).receiveResult(forResult.intent, 66, new Intent().putExtra("countryData", "中国 +86"));
        fillRegScreen(fp, PHONE, null, "newpassword", "newpassword");
        await(fp::isFinishing);
        assertEquals(s(R.string.resetting_success), ShadowToast.getTextOfLatestToast());
        // The new password now works on the server.
        assertTrue(soap("LoginByPhoneNumber", "PhoneNumber", PHONE, "Password", "newpassword").startsWith("OK;"));
    }

    @Test
    public void weChatLogin() throws Exception {
        MainActivity main = openUserTab();
        click(main, R.id.loginRelativeLayout);
        LoginActivity login = next(main, LoginActivity.class);
        click(login, R.id.loginQQButton);
        assertEquals(s(R.string.not_open_yet), ShadowToast.getTextOfLatestToast());
        click(login, R.id.loginWXButton);
        assertEquals(s(R.string.login3), ShadowToast.getTextOfLatestToast());

        // what WeChat hands back to the callback screen after the user agrees
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code-1";
        wx.onResp(resp);
        idle();
        // The callback screen and the login screen both close at once, while the user ID arrives
        // later from a background request.
        assertTrue(wx.isFinishing());
        assertTrue(login.isFinishing());
        await(() -> !"".equals(data.getString("userID", "")));
        String nickName = text(main, R.id.nickNameTextView);
        // Only the fixed start of the generated nickname is checked.
        assertTrue(nickName, nickName.startsWith("微信用户"));
        assertEquals(s(R.string.male), text(main, R.id.sexTextView));
        assertEquals(s(R.string.logged_in), text(main, R.id.loginOrRegisterTextView));
        // Calling LoginByThirdApp again with the same nickname and gender gives the stored user
        // ID, so the account exists on the server.
        assertEquals(soap("LoginByThirdApp", "NickName", nickName, "Gender", s(R.string.male)), data.getString("userID", null));
        // no phone yet: the user tab offers to bind one on the registration screen
        click(main, R.id.mobileTextView);
        assertEquals(s(R.string.verification_handset), text(next(main, RegActivity.class), R.id.title));
    }

    @Test
    public void weChatLoginFailuresAreToldAndLogNobodyIn() throws Exception {
        openUserTab();
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // The first case has a valid code but no server to send it to; the second reaches the real
        // server with an empty code.
        String[][] cases = {{"code-1", "http://127.0.0.1:1"}, {"", server.getBaseUrl()}}; // no answer; a refused code
        for (String[] c : cases) {
            ShadowToast.reset();
            // The WeChat address is repointed for each case.
            data.edit().putString(MyUtils.微信接口地址键, c[1]).commit();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = c[0];
            wx.onResp(resp);
            awaitToast(s(R.string.accounts_login_failed));
        }
        // Neither failure stored a user.
        assertEquals("", data.getString("userID", ""));
    }

    @Test
    public void userTabTakesLoginBroadcastsOnlyFromTheAppWhileOpen() {
        // The screen is built without open() because this test destroys it partway through.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click(c.get(), R.id.user_TextView);
        // A system-wide broadcast carrying the user-ID action must not log anyone in.
        c.get().sendBroadcast(new Intent("com.velleto.xcam.ui.fragment.MainUserFragment.UserID").putExtra("UserID", "666"));
        idle();
        assertEquals("", data.getString("userID", ""));
        c.pause().stop().destroy();
        // After destroy, even a local broadcast must not change the stored phone, so no receiver
        // outlives the screen.
        LocalBroadcastManager.getInstance(c.get()).sendBroadcast(
                new Intent("com.velleto.xcam.ui.fragment.MainUserFragment.Mobile").putExtra("mobile", PHONE));
        idle();
        assertEquals("", data.getString("mobile", ""));
    }

    @Test
    public void profileEditsReachScreenDataAndService() throws Exception {
        String id = soap("RegisterUser", "PhoneNumber", PHONE, "Password", PASSWORD);
        storeProfile(id);
        MainActivity main = openUserTab();

        click(main, R.id.nickNameTextView);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("小明");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.sexTextView);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.birthdayTextView);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2000, 4, 6);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("小明", text(main, R.id.nickNameTextView));
        assertEquals(s(R.string.female), data.getString("sex", null));
        assertEquals("2000-5-6", text(main, R.id.birthdayTextView));
        String expected = "OK;UserID=" + id + ";NickName=小明;Gender=" + s(R.string.female)
                + ";PhoneNumber=" + PHONE + ";Birthday=2000-5-6";
        // The profile update goes out in the background, so this polls the server until its login
        // reply carries every edited field.
        await(() -> expected.equals(soap("LoginByPhoneNumber", "PhoneNumber", PHONE, "Password", PASSWORD)));
    }

    @Test
    public void profileEditsAskToLogInFirstWhenLoggedOut() {
        // While logged out, every profile field, the phone included, answers with a please-log-in
        // dialog instead of an editor.
        MainActivity main = openUserTab();
        for (int id : new int[] {R.id.nickNameTextView, R.id.sexTextView, R.id.birthdayTextView, R.id.mobileTextView}) {
            click(main, id);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(s(R.string.please_login_first), message.getText().toString());
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
    }
}
