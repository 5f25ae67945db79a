/*
 * Gives each account test a fresh XcamWebServiceStub and points the app's "data" preferences at
 * it, for both the SOAP address and the WeChat address. Screens opened through open or next are
 * remembered. After the test they are torn down newest first, and only then is the server stopped.
 * The static helpers click and read views, run the main looper, and poll with a time limit for
 * results that worker threads produce.
 */
package com.velleto.xcam.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.MainActivity;
import com.velleto.xcam.server.XcamWebServiceStub;
import com.velleto.xcam.utils.MyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Stand-in server on 127.0.0.1, the app's settings pointed at it, and screen helpers. */
public abstract class AccountsTestBase {

    protected XcamWebServiceStub server;
    protected SharedPreferences data;
    /**
     * Holds the controller of every screen this test opened, in opening order.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Class.forName initialises MainActivity, so any static setup in it has run before the
        // preferences are edited.
        Class.forName("com.velleto.xcam.activity.MainActivity");
        server = XcamWebServiceStub.start(0);
        data = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
        // commit rather than apply, so both addresses are stored before any screen reads them.
        data.edit().putString(MyUtils.网络服务地址键, server.getSoapUrl())
                .putString(MyUtils.微信接口地址键, server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        // Newest first, so each screen is destroyed before the one that started it.
        Collections.reverse(started);
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy(); // unregisters the screens' SMS handlers
        }
        server.stop();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /**
     * getNextStartedActivity takes from's most recent started intent. The test fails unless that
     * intent targets type; otherwise it is opened with its extras intact.
     */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    protected MainActivity openUserTab() {
        MainActivity main = open(MainActivity.class, null);
        click(main, R.id.user_TextView);
        return main;
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the caller reads the result.
        idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until ok holds (tasks and SMS events run on real threads). */
    protected static void await(BooleanSupplier ok) throws InterruptedException {
        // The time limit is 15 seconds. Every 20 ms the looper is idled again so results posted
        // from worker threads get handled, and a timeout reports the latest toast.
        long end = System.currentTimeMillis() + 15000;
        for (idle(); !ok.getAsBoolean(); idle()) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void awaitToast(String expected) throws InterruptedException {
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** One call to the stand-in service, as the app's tasks make it. */
    protected String soap(String method, String... keysAndValues) {
        // keysAndValues alternate name and value, so an odd count throws at keysAndValues[i + 1].
        SoapObject request = new SoapObject("urn:XCAMMobileWebSvrIntf-IXCAMMobileWebSvr", method);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.bodyOut = request;
        // A transport failure is rethrown as an AssertionError, so the calling test fails instead
        // of passing an exception on.
        envelope.dotNet = true;
        try {
            new HttpTransportSE(server.getSoapUrl()).call(null, envelope);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Returns the reply's first property as text, such as a user ID, an "OK;..." line or "0".
        return ((SoapObject) envelope.bodyIn).getProperty(0).toString();
    }
}
