/*
 * Camera face-detection callback that posts each faces array to the handler as message what 10.
 * This way the handler's thread, not the camera callback, does the work.
 */
package com.velleto.xcam.ui.face;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.velleto.xcam.activity.Camera2Activity;

/**
 * 摄像头人脸识别监听器：把识别到的人脸交给拍摄界面的处理程序（消息10）
 */
@SuppressWarnings("deprecation")
public class FaceDetect implements Camera.FaceDetectionListener {

    private Camera2Activity 软件界面;
    private Handler 处理程序;

    public FaceDetect(Camera2Activity 软件界面, Handler 处理程序) {
        this.软件界面 = 软件界面;
        this.处理程序 = 处理程序;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // obtainMessage takes a message from the shared pool, and sendToTarget delivers it to the
        // handler it came from.
        Message 消息 = 处理程序.obtainMessage();
        消息.what = 10;
        消息.obj = faces;
        消息.sendToTarget();
    }
}
