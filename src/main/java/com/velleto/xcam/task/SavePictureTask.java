/*
 * Decodes the JPEG bytes given to execute, rotates them to match the screen orientation and
 * camera, writes the result as a JPEG at the storage path, and reports back to the camera
 * activity. A returned string is shown through 显示消息 on the UI thread. A null return, from a
 * decode, file-creation or write failure, shows nothing.
 */
package com.velleto.xcam.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.Camera2Activity;
import com.velleto.xcam.camera.XcamCamera;
import com.velleto.xcam.utils.MyUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 保存照片：按摄像头（前置镜像）和屏幕方向旋转后存为JPEG
 */
public class SavePictureTask extends AsyncTask<byte[], Void, String> {

    private Camera2Activity 软件界面;
    private String 存储路径;
    private String 文件名;
    private int 摄像头ID;
    private int 屏幕方向;

    public SavePictureTask(Camera2Activity 软件界面, String 存储路径, String 文件名, int 摄像头ID, int 屏幕方向) {
        this.软件界面 = 软件界面;
        this.存储路径 = 存储路径;
        this.文件名 = 文件名;
        this.摄像头ID = 摄像头ID;
        this.屏幕方向 = 屏幕方向;
    }

    @Override
    protected String doInBackground(byte[]... params) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // This message is still shown, so the user learns why no picture was saved.
            return 软件界面.getString(R.string.no_memory_card);
        }
        byte[] 数据 = params[0];
        Bitmap 照片 = BitmapFactory.decodeByteArray(数据, 0, 数据.length);
        if (照片 == null) {
            return null;
        }

        //屏幕方向0、2、4、6对应的旋转角度，前置摄像头竖屏方向相反并左右镜像
        int 角度 = 0;
        // Orientation 2 turns the back camera 90 degrees and the front camera 270, and 6 does the
        // reverse. 4 gives 180 for both, and any other value leaves 0.
        switch (屏幕方向) {
            case 2:
                角度 = 摄像头ID == XcamCamera.前置摄像头 ? 270 : 90;
                break;
            case 4:
                角度 = 180;
                break;
            case 6:
                角度 = 摄像头ID == XcamCamera.前置摄像头 ? 90 : 270;
                break;
        }
        Matrix 变换 = new Matrix();
        变换.postRotate(角度);
        if (摄像头ID == XcamCamera.前置摄像头) {
            // The flip is applied after the rotation, so front-camera images are also flipped left
            // to right in the final frame.
            变换.postScale(-1, 1);
        }
        Bitmap 结果 = Bitmap.createBitmap(照片, 0, 0, 照片.getWidth(), 照片.getHeight(), 变换, true);

        if (!MyUtils.createFile(存储路径)) {
            return null;
        }
        // The JPEG is written at quality 100, and try-with-resources closes the stream on both the
        // success and the error path.
        try (OutputStream 输出 = new BufferedOutputStream(new FileOutputStream(存储路径))) {
            结果.compress(Bitmap.CompressFormat.JPEG, 100, 输出);
        } catch (IOException e) {
            e.printStackTrace();
            // Without this delete, a partly written file would stay at the path.
            MyUtils.deleteFile(存储路径);
            return null;
        }
        return 软件界面.getString(R.string.photo_saved) + "：" + 文件名;
    }

    @Override
    protected void onPostExecute(String 消息) {
        if (消息 != null) {
            软件界面.显示消息(消息);
        }
    }
}
