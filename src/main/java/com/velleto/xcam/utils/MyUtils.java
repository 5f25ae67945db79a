/*
 * Static helpers shared across the app, with no state of their own. Settings come from the private
 * SharedPreferences file "data", falling back to built-in defaults. The web service address read
 * there is used by callWebService for every SOAP request. The other helpers cover version lookups,
 * formatting, GL textures, files, byte encoding and the face-coordinate matrix.
 */
package com.velleto.xcam.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 工具类
 */
public class MyUtils {

    private static final String TAG = "MyUtils";

    //网络服务地址、微信接口地址、IP摄像头地址的默认值，可在SharedPreferences "data" 中修改
    public static final String 网络服务地址键 = "webServiceUrl";
    public static final String 微信接口地址键 = "weChatApiUrl";
    public static final String IP摄像头地址键 = "ipCameraAddress";
    private static final String 默认网络服务地址 = "http://203.0.113.10/cgi-bin/XCAMMobileWebSvr.dll/soap/IXCAMMobileWebSvr";
    private static final String 默认微信接口地址 = "https://api.weixin.qq.com";
    private static final String 默认IP摄像头地址 = "192.168.43.1";

    public static String getWebServiceUrl(Context context) {
        return getSetting(context, 网络服务地址键, 默认网络服务地址);
    }

    /**
     * 调用网络服务的一个方法，属性按名称、值成对给出
     *
     * @return 服务返回的第一个值；没有网络或服务出错时为null
     */
    public static String callWebService(Context context, String methodName, String... 属性) {
        String result = null;
        try {
            // The address is read on every call, so a changed setting takes effect on the next
            // request.
            String WSDL_URI = getWebServiceUrl(context);
            String namespace = "urn:XCAMMobileWebSvrIntf-IXCAMMobileWebSvr";

            //使用soapObject来描述一个webService
            SoapObject request = new SoapObject(namespace, methodName);
            // Names and values alternate. With an odd count, the last index runs past the end; the
            // exception is caught and the call returns null.
            for (int i = 0; i < 属性.length; i += 2) {
                request.addProperty(属性[i], 属性[i + 1]);
            }

            //getSoapSerializationEnvelope(int version)生成为SoapSerializationEnvelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER10);
            // Builds a SOAP 1.0 envelope with the request as its body.
            envelope.bodyOut = request;

            // 设置是否调用的是.Net开发的Web Service
            envelope.dotNet = true;

            HttpTransportSE httpTransportSE = new HttpTransportSE(WSDL_URI);

            // Uses a null SOAP action; the transport posts to the address taken from settings.
            httpTransportSE.call(null, envelope);

            // Returns only the first property of the response body, as a string. Any exception on
            // the way, including a network failure or a body of another type, leaves result null.
            SoapObject object = (SoapObject) envelope.bodyIn;
            result = object.getProperty(0).toString();

            Log.d("debug", result);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getWeChatApiUrl(Context context) {
        return getSetting(context, 微信接口地址键, 默认微信接口地址);
    }

    public static String getIPCameraAddress(Context context) {
        return getSetting(context, IP摄像头地址键, 默认IP摄像头地址);
    }

    /**
     * A missing key returns the default.
     */
    private static String getSetting(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * 获取版本名
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * 获取版本号
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Returns 0 when the package lookup fails, so a caller comparing it with a server version
        // sees any positive number as newer.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getADate() {
        // Locale.US keeps ASCII digits whatever the device language. A new formatter is made on
        // each call, so calls from different threads never share one.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getATime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * 系统语言
     */
    public static String getASyslan() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 是否横屏
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void LOGD(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * 创建摄像头预览用的OES纹理
     */
    public static int createOESTextureObject() {
        // Must run on a thread with a current GL context. It generates one texture name for the
        // external OES target used by camera frames, sets nearest filtering for minification,
        // linear for magnification and clamped edges, then unbinds so later binds start clean.
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return tex[0];
    }

    /**
     * 创建文件（连同它的文件夹）
     */
    public static boolean createFile(String filePath) {
        File file = new File(filePath);
        File dir = file.getParentFile();
        // Creates the parent folders first, and returns false if they cannot be made.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try {
            // A file that already exists counts as success, so a later write overwrites it.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Returns false both when the file is missing and when deletion fails.
        return file.exists() && file.delete();
    }

    /**
     * 旋转图片
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // With filtering on, the new bitmap is sized to the rotated bounds; for example, 90
        // degrees swaps width and height.
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        // A null input gives an empty string.
        if (src == null) {
            return "";
        }
        for (byte b : src) {
            // Masked so negative bytes still print as two digits: (byte) 0xFF gives "ff", and
            // {0x0A, 0xFF} gives "0aff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * int转4字节，低位在前
     */
    public static byte[] intToBytes(int value) {
        // Little-endian: 0x12345678 gives 78 56 34 12. The shifts are arithmetic, but each cast
        // keeps only the low 8 bits.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * 异或校验
     */
    public static byte getXor(byte[] data) {
        byte xor = 0;
        for (byte b : data) {
            // An empty array gives 0, and {0x01, 0x03} gives 0x02.
            xor ^= b;
        }
        return xor;
    }

    /**
     * 把摄像头人脸坐标(-1000..1000)转换成视图坐标
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
                                     int viewWidth, int viewHeight) {
        // Mirrors first, then rotates by the display orientation, then scales 2000 units to the
        // view size, then moves the origin to the view centre. For example, in a view 1000 wide
        // with no mirror or rotation, x 1000 becomes 1000 * 0.5 + 500 = 1000 and x -1000 becomes
        // 0.
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public static org.opencv.core.Point getCenterPoint(org.opencv.core.Rect rect) {
        // Divides as doubles so odd sizes keep the half: x 10 with width 5 gives 12.5.
        return new org.opencv.core.Point(rect.x + rect.width / 2.0, rect.y + rect.height / 2.0);
    }
}
