// Stand-in for the SMS verification SDK (a sign-in service, not served by any registry here):
// makes a 4-digit code per country+phone, "sends" it by logging it, and checks it on submit.
package cn.smssdk;

import android.util.Log;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local SMS verification service. Asking for a code makes a random 4-digit code for the
 * country code and phone number, writes the SMS it would send to the log (tag "SMSSDK") and
 * keeps it; submitting a code checks it against the kept one, which is used up on success.
 * Outcomes reach every registered {@link EventHandler} on one background thread, in order.
 *
 * <p>On error the handlers get a Throwable whose toString() is
 * {@code java.lang.Throwable: {"detail":"..."}}: the JSON is the second space-separated token
 * (a space inside it is written as its JSON escape, a backslash followed by u0020).
 */
public class SMSSDK {

    public static final int RESULT_COMPLETE = 1;
    public static final int RESULT_ERROR = 2;

    public static final int EVENT_GET_VERIFICATION_CODE = 11;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 12;

    private static final String TAG = "SMSSDK";

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
    private static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();
    private static final ExecutorService events = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SMSSDK-events");
            t.setDaemon(true);
            return t;
        }
    });

    private SMSSDK() {
    }

    public static void registerEventHandler(EventHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    /** Makes, "sends" (logs) and keeps a new code for this number; reports the outcome. */
    public static void getVerificationCode(String country, String phone) {
        if (isEmpty(country) || isEmpty(phone)) {
            report(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR,
                    error("The country code and the phone number are both needed."));
            return;
        }
        String code = String.format("%04d", random.nextInt(10000));
        // Each request replaces the kept code at once, however often a number asks. The real
        // service also refuses requests that come too often for one number, and this stub never
        // answers with that error.
        codes.put(key(country, phone), code);
        Log.i(TAG, "SMS to +" + country.trim() + " " + phone.trim()
                + ": your verification code is " + code);
        report(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
    }

    /** Checks a code against the one made for this number; reports the outcome. */
    public static void submitVerificationCode(String country, String phone, String code) {
        if (isEmpty(country) || isEmpty(phone)) {
            report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                    error("The country code and the phone number are both needed."));
            return;
        }
        String key = key(country, phone);
        String expected = codes.get(key);
        if (expected == null) {
            report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                    error("No verification code was requested for this number."));
        } else if (code == null || !expected.equals(code.trim())) {
            report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                    error("The verification code is incorrect."));
        } else {
            codes.remove(key, expected);
            report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
        }
    }

    /**
     * Not part of the real SDK. The code last made for this number and not yet used, or null.
     * Only for tests and scripted runs, standing in for the user reading the SMS (which this
     * stand-in only writes to the log).
     */
    public static String lastCodeFor(String country, String phone) {
        if (isEmpty(country) || isEmpty(phone)) {
            return null;
        }
        return codes.get(key(country, phone));
    }

    private static void report(final int event, final int result, final Object data) {
        events.execute(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : handlers) {
                    try {
                        handler.afterEvent(event, result, data);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "event handler failed", e);
                    }
                }
            }
        });
    }

    private static Throwable error(String detail) {
        String json;
        try {
            // The error JSON carries only "detail". Errors from the real SDK also carry a numeric
            // "status" code next to it, so a handler that reads "status" finds none here.
            json = new JSONObject().put("detail", detail).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Keep the JSON one space-free token: a space inside a JSON string may be escaped.
        return new Throwable(json.replace(" ", "\\u0020"));
    }

    private static String key(String country, String phone) {
        return country.trim() + "|" + phone.trim();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
