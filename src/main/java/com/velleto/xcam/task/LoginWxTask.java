/*
 * Runs an OAuth sign-in against the host from MyUtils.getWeChatApiUrl, off the UI thread.
 * doInBackground swaps an authorization code for tokens, saves them in the "data" preferences,
 * then fetches the user profile with the access token and openid. onPostExecute runs on the UI
 * thread. It reads nickname and sex from that profile, updates the MainUserFragment and starts a
 * LoginByThirdAppTask with the nickname and gender label. Any network or parse failure becomes a
 * null result, which the UI step shows as a login-failed toast.
 */
package com.velleto.xcam.task;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velleto.xcam.R;
import com.velleto.xcam.ui.fragment.MainUserFragment;
import com.velleto.xcam.utils.MyUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWxTask extends AsyncTask<String, Void, String> {

    /**
     * Used for the preferences, string resources and toasts, and as the context for the follow-up
     * task.
     */
    private Activity activity;
    private MainUserFragment mainUserFragment;

    public LoginWxTask(MainUserFragment mainUserFragment,Activity activity) {
        this.activity = activity;
        this.mainUserFragment = mainUserFragment;
    }

    @Override
    protected String doInBackground(String... code) {

        // code[0] is the authorization code. A null here means the token request threw, so the
        // profile request never runs.
        String result = getAccessToken(code[0]);
        if (result == null) {
            return null;
        }
        String access_token = null;
        String refresh_token = null;
        String openid = null;
        try {
            // getString throws JSONException if any of the three keys is missing, for example when
            // the server answers with an error object. In that case nothing is stored and null is
            // returned.
            JSONObject jsonObject = new JSONObject(result);
            access_token = jsonObject.getString("access_token");
            refresh_token = jsonObject.getString("refresh_token");
            openid = jsonObject.getString("openid");
            Log.i("openid", openid);

            //储存
            SharedPreferences preferences = activity.getSharedPreferences("data", Activity.MODE_PRIVATE);
            // commit writes synchronously, which is fine on this background thread. The tokens are
            // saved before the profile request, so they persist even if that request fails.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("access_token", access_token);
            editor.putString("refresh_token", refresh_token);
            editor.putString("openid", openid);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // The profile JSON, or null, becomes the argument of onPostExecute.
        return getUserInfo(access_token, openid);

    }

    @Override
    protected void onPostExecute(String result) {
        // Null covers a failed token request, bad token JSON and a failed profile request alike.
        if (result == null) {
            Toast.makeText(activity, activity.getString(R.string.accounts_login_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("result", result);
        String nickname = null;
        int sex = 0;
        String gender = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            nickname = jsonObject.getString("nickname");
            Log.i("nickname", nickname);
            sex = jsonObject.getInt("sex");
            Log.i("sex", "" + sex);

        } catch (JSONException e) {
            // If nickname was parsed but "sex" was missing, the method carries on with sex still
            // 0, so the gender shown is "unknown".
            e.printStackTrace();
            if (nickname == null) {
                Toast.makeText(activity, activity.getString(R.string.accounts_login_failed), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (nickname != null) {
            mainUserFragment.setLogin(activity.getString(R.string.logged_in));
            mainUserFragment.setNickName(nickname);
        }
        // Maps the numeric sex code: 1 is male, 2 is female, 0 is unknown. Any other value leaves
        // gender null, and null is passed on to setSex and the next task.
        if (sex == 0) {
            gender = activity.getString(R.string.unknown);
        } else if (sex == 1) {
            gender = activity.getString(R.string.male);
        } else if (sex == 2) {
            gender = activity.getString(R.string.female);
        }

        mainUserFragment.setSex(gender);
        // Chains the second login step and passes the nickname and the localized gender label as
        // its two parameters.
        new LoginByThirdAppTask(mainUserFragment,activity).execute(nickname,gender);

    }


    /**
     * Builds a GET URL carrying the code and grant_type=authorization_code, and reads the whole
     * body into one string. Lines are joined with no separator. Any exception, including a connect
     * timeout after 3000 ms, returns null.
     */
    private String getAccessToken(String code) {
        String result = null;
        BufferedReader in = null;
        try {
            String urlPath = MyUtils.getWeChatApiUrl(activity) + "/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="
                    + code + "&grant_type=authorization_code";
            URL url = new URL(urlPath);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(3000);
            httpConnection.setRequestMethod("GET");
            httpConnection.setDoInput(true);
            in = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "utf-8"));
            // Reset to empty so the loop can append. An empty body therefore returns "" rather
            // than null, and the JSON parse in doInBackground then fails.
            result = "";
            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            System.out.println("发送 POST 请求出现异常！" + e);
            result = null;
            e.printStackTrace();
        }
        //使用finally块来关闭输入流
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same request pattern as getAccessToken, but for the profile endpoint, keyed by access_token
     * and openid.
     */
    private String getUserInfo(String access_token, String openID) {
        String result = null;
        BufferedReader in = null;
        try {
            String urlPath = MyUtils.getWeChatApiUrl(activity) + "/sns/userinfo?access_token="
                    + access_token + "&openid=" + openID;
            URL url = new URL(urlPath);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(3000);
            httpConnection.setRequestMethod("GET");
            httpConnection.setDoInput(true);
            in = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "utf-8"));
            // An empty response yields "", which fails JSON parsing in onPostExecute instead of
            // taking the null branch.
            result = "";
            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            System.out.println("发送 POST 请求出现异常！" + e);
            result = null;
            e.printStackTrace();
        }
        //使用finally块来关闭输入流
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }


}
