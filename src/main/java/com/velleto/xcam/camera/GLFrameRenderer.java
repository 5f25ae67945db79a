/*
 * GLSurfaceView renderer that hands RGBA frames to the RGB转YUV object and posts each non-null
 * result to the activity's 主线程处理程序 as message 0. 刷新数据 stores the latest array and requests a
 * render. onDrawFrame then passes that array to 添加数据 and calls 开始转换. Only the most recent array is
 * kept, so frames arriving between renders replace each other, and a null array is ignored.
 */
package com.velleto.xcam.camera;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.Log;

import com.velleto.xcam.activity.Camera2Activity;
import com.velleto.xcam.utils.MyUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 显示渲染类
 */
public class GLFrameRenderer implements GLSurfaceView.Renderer {
    public byte[] RGB数据;
    private GLRGB2YUV            RGB转YUV;
    private Camera2Activity      软件界面;
    private GLSurfaceView        人脸识别渲染视图;
    private int                  屏幕宽 = 360;
    private int                  屏幕高 = 640;

    public GLFrameRenderer(Camera2Activity 软件界面, GLSurfaceView 人脸识别渲染视图) {
        this.软件界面 = 软件界面;
        this.人脸识别渲染视图 = 人脸识别渲染视图;
    }

    /**
     * 更新RGB帧数据，在onDrawFrame中使用
     */
    public void 刷新数据(byte[] data) {
        if (data != null) {
            RGB数据 = data;
            人脸识别渲染视图.requestRender(); //绘制
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Created once, on the first surface creation, with the fixed 360 by 640 size, which
        // matches the region XcamCameraGLRenderer reads into every array it forwards.
        if (RGB转YUV == null) {
            RGB转YUV = new GLRGB2YUV(软件界面, 屏幕宽, 屏幕高);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        MyUtils.LOGD("GLFrameRenderer :: onSurfaceChanged");
        //设置绘图区域位置
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * 实际的渲染程序
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        Log.i("ASD", "start");
        long t1 = System.currentTimeMillis();
        synchronized (this) {
            if (RGB数据 != null) {
                RGB转YUV.添加数据(RGB数据);
                byte[] yuvout = RGB转YUV.开始转换();
                if (yuvout != null) {
                    Message m = 软件界面.主线程处理程序.obtainMessage();
                    m.what = 0;
                    m.obj = yuvout;
                    m.sendToTarget();
                }
            }
        }
        long t2 = System.currentTimeMillis();
        Log.i("ASD", "drawFrame: time = " + (t2 - t1) + "ms");
    }
}
