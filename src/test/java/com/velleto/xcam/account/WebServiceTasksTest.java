/*
 * Runs RegisterUserTask and ResetPasswordTask directly against bare screens, so the screens' form
 * checks are skipped and the tests reach the server's own answers and the tasks' failure paths.
 * Each task gets its screen and is executed with a phone and a password. Success shows as the
 * screen finishing; failure shows as a toast with the screen left open.
 */
package com.velleto.xcam.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.ForgetPasswordActivity;
import com.velleto.xcam.activity.RegActivity;
import com.velleto.xcam.task.RegisterUserTask;
import com.velleto.xcam.task.ResetPasswordTask;
import com.velleto.xcam.utils.MyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app's own SOAP tasks against the stand-in service, through the setting. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTasksTest extends AccountsTestBase {

    @Test
    public void registerTwiceGivesAlreadyRegistered() throws Exception {
        RegActivity first = open(RegActivity.class, new Intent());
        new RegisterUserTask(first).execute("13800000002", "password1");
        await(first::isFinishing);
        assertEquals(s(R.string.successful_registere_users), ShadowToast.getTextOfLatestToast());

        RegActivity second = open(RegActivity.class, new Intent());
        // The same number is registered a second time, and the server refuses it.
        new RegisterUserTask(second).execute("13800000002", "password2");
        awaitToast(s(R.string.registered_user_failed2));
        assertFalse(second.isFinishing());
    }

    @Test
    public void registrationThatFailsIsNotReportedAsSuccess() throws Exception {
        RegActivity reg = open(RegActivity.class, new Intent());
        // An empty password reaches the server, and its refusal text is shown unchanged.
        new RegisterUserTask(reg).execute("13800000002", "");
        awaitToast("电话号码和密码不能为空！");
        // The SOAP address now points where nothing answers; the next task picks up the new
        // setting and cannot connect.
        data.edit().putString(MyUtils.网络服务地址键, "http://127.0.0.1:1/").commit();
        new RegisterUserTask(reg).execute("13800000002", "password1");
        awaitToast(s(R.string.accounts_register_failed));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void resetOfUnknownPhoneFails() throws Exception {
        ForgetPasswordActivity fp = open(ForgetPasswordActivity.class, new Intent());
        new ResetPasswordTask(fp).execute("13900000009", "password1");
        awaitToast(s(R.string.reset_failure));
        assertFalse(fp.isFinishing());
        // The unknown number still cannot log in, so the reset did not create an account for it.
        assertTrue(soap("LoginByPhoneNumber", "PhoneNumber", "13900000009", "Password", "password1").startsWith("手机"));
    }
}
