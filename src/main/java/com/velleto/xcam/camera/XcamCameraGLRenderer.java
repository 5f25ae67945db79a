/*
 * Renders frames delivered through a SurfaceTexture onto one or two TextureViews with its own EGL
 * context, and forwards each rendered frame as RGBA bytes to a GLFrameRenderer. 初始化 stores the
 * views and texture id and sets up EGL. 初始化OpenGL纹理 then wraps the texture id in a SurfaceTexture
 * whose new frames call onFrameAvailable. For each frame, drawFrame latches the image, draws it
 * with CameraRenderEngine into each surface, reads 360 by 640 pixels back and hands them on. 初始化
 * has to run before any frame arrives, because drawFrame uses the EGL objects and engine it
 * creates.
 */
package com.velleto.xcam.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;
import android.view.TextureView;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * 摄像头预览的OpenGL ES渲染类，渲染到TextureView上
 */
public class XcamCameraGLRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private static final String 标签 = "XcamCameraGLRenderer";
    private int openGLES纹理ID;
    private SurfaceTexture 预览渲染视图持有者;
    private TextureView 预览渲染视图;
    private int 屏幕宽 = 360;
    private int 屏幕高 = 640;
    /**
     * Holds the 4x4 matrix from getTransformMatrix for the latest frame; both draws in drawFrame
     * use it.
     */
    private float[] 变换矩阵 = new float[16];
    private EGL10 egl;
    private EGLSurface EGL预览渲染视图持有者1;
    /**
     * Stays null unless the three-view 初始化 was used and the copy view already had a
     * SurfaceTexture; drawFrame tests it to decide whether to draw the second view.
     */
    private EGLSurface EGL预览渲染视图持有者2;
    private EGLContext EGL上下文 = EGL10.EGL_NO_CONTEXT;
    private EGLDisplay EGL显示 = EGL10.EGL_NO_DISPLAY;
    private EGLConfig[] EGL配置 = new EGLConfig[1];
    private TextureView 摄像头预览拷贝视图;
    private CameraRenderEngine 摄像头渲染引擎;
    private GLFrameRenderer 人脸识别渲染器;
    private Context context;


    /**
     * 初始化渲染器
     */
    public void 初始化(Context context,
                     TextureView 预览渲染视图, int 纹理ID) {
        this.context = context;
        this.预览渲染视图 = 预览渲染视图;
        this.openGLES纹理ID = 纹理ID;
        初始化OpenGLES();
    }

    /**
     * 初始化渲染器
     */
    public void 初始化(Context context,
                     TextureView 预览渲染视图
            , int 纹理ID, GLFrameRenderer 人脸识别渲染器) {
        this.context = context;
        this.预览渲染视图 = 预览渲染视图;
        this.人脸识别渲染器 = 人脸识别渲染器;
        this.openGLES纹理ID = 纹理ID;
        初始化OpenGLES();
    }

    /**
     * 初始化渲染器
     */
    public void 初始化(Context context,
                     TextureView 预览渲染视图,
                     TextureView 摄像头预览拷贝视图, int 纹理ID,
                     GLFrameRenderer 人脸识别渲染器) {
        this.context = context;
        this.预览渲染视图 = 预览渲染视图;
        // Only this overload sets 摄像头预览拷贝视图; 初始化OpenGLES makes its surface 2 once it has a
        // SurfaceTexture.
        this.摄像头预览拷贝视图 = 摄像头预览拷贝视图;
        this.人脸识别渲染器 = 人脸识别渲染器;
        this.openGLES纹理ID = 纹理ID;
        初始化OpenGLES();
    }

    private void 初始化OpenGLES() {
        //初始化OpenGLES
        egl = (EGL10) EGLContext.getEGL();
        EGL显示 = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (EGL显示 == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed! " + egl.eglGetError());
        }
        int[] version = new int[2];
        if (!egl.eglInitialize(EGL显示, version)) {
            throw new RuntimeException("eglInitialize failed! " + egl.eglGetError());
        }
        // Asks for an RGBA 8888, 32-bit window-surface config usable with OpenGL ES 2; only the
        // first match is kept in EGL配置[0] and is used for both surfaces and the context.
        int[] EGL10属性 = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_BUFFER_SIZE,
                32, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_NONE};
        int[] 配置号 = new int[1];
        if (!egl.eglChooseConfig(EGL显示, EGL10属性, EGL配置, 1, 配置号)) {
            throw new RuntimeException("eglChooseConfig failed! " + egl.eglGetError());
        }
        // The rest of setup needs the preview view's SurfaceTexture; when it is still null, the
        // method ends after choosing a config and leaves the surfaces, context and 摄像头渲染引擎 unset.
        SurfaceTexture surfaceTexture = 预览渲染视图.getSurfaceTexture();
        if (surfaceTexture != null) {
            SurfaceTexture 拷贝视图surfaceTexture = 摄像头预览拷贝视图 != null ? 摄像头预览拷贝视图.getSurfaceTexture() : null;
            EGL预览渲染视图持有者1 = egl.eglCreateWindowSurface(EGL显示, EGL配置[0], surfaceTexture, null);
            if (拷贝视图surfaceTexture != null) {
                EGL预览渲染视图持有者2 = egl.eglCreateWindowSurface(EGL显示, EGL配置[0], 拷贝视图surfaceTexture, null);
            }
            // One ES 2 context serves both window surfaces, so the same texture and engine can
            // draw into either.
            EGL上下文 = egl.eglCreateContext(EGL显示, EGL配置[0], EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
            if (EGL显示 == EGL10.EGL_NO_DISPLAY || EGL上下文 == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("eglCreateContext fail failed! " + egl.eglGetError());
            }
            // Surface 1 is made current first; drawFrame switches between both surfaces, when
            // surface 2 exists, on every frame.
            if (!egl.eglMakeCurrent(EGL显示, EGL预览渲染视图持有者1, EGL预览渲染视图持有者1, EGL上下文)) {
                throw new RuntimeException("eglMakeCurrent failed! " + egl.eglGetError());
            }
            摄像头渲染引擎 = new CameraRenderEngine(context, openGLES纹理ID);
        }
    }

    /**
     * *实际的渲染程序
     *
     */
    private void drawFrame() {
        long 开始时间 = System.currentTimeMillis();
        // Skipped until 初始化OpenGL纹理 has created the SurfaceTexture; otherwise the newest frame is
        // latched and its matrix is read before either draw.
        if (预览渲染视图持有者 != null) {
            预览渲染视图持有者.updateTexImage();
            预览渲染视图持有者.getTransformMatrix(变换矩阵);
        }
        if (预览渲染视图 != null) {
            // Surface 1 is made current again on every frame because the previous frame ends with
            // surface 2 current whenever surface 2 exists.
            egl.eglMakeCurrent(EGL显示, EGL预览渲染视图持有者1, EGL预览渲染视图持有者1, EGL上下文);
            //设置绘图区域位置
            GLES20.glViewport(0, 0, 预览渲染视图.getWidth(), 预览渲染视图.getHeight());
            摄像头渲染引擎.drawTexture(变换矩阵);
            egl.eglSwapBuffers(EGL显示, EGL预览渲染视图持有者1);
        }
        if (EGL预览渲染视图持有者2 != null) {
            egl.eglMakeCurrent(EGL显示, EGL预览渲染视图持有者2, EGL预览渲染视图持有者2, EGL上下文);
            //设置绘图区域位置
            GLES20.glViewport(0, 0, 摄像头预览拷贝视图.getWidth(), 摄像头预览拷贝视图.getHeight());
            摄像头渲染引擎.drawTexture(变换矩阵);
            egl.eglSwapBuffers(EGL显示, EGL预览渲染视图持有者2);
        }
        //OpenGL raw frame data
        ByteBuffer pixel = ByteBuffer.allocate(屏幕宽 * 屏幕高 * 4);//RGBA4个字节
        Log.i("ZXCV1", "start");
        long t1 = System.currentTimeMillis();
        // This reads from whichever surface was made current last, which is surface 2 whenever it
        // exists.
        GLES20.glReadPixels(0, 0, 屏幕宽, 屏幕高, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
        long t2 = System.currentTimeMillis();
        Log.i("ZXCV1", "glReadPixels = " + (t2 - t1) + "ms");
        // The first 初始化 overload leaves 人脸识别渲染器 null, so frames are read back but not forwarded.
        if (人脸识别渲染器 != null) {
            人脸识别渲染器.刷新数据(pixel.array());
        }
        long 结束时间 = System.currentTimeMillis();
        Log.i(标签, "渲染时间 = " + (结束时间 - 开始时间) + "ms");

    }

    /**
     * 显示下一帧预览
     *
     * @param surfaceTexture 变化的纹理对象
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Each frame is drawn as soon as it is announced; nothing is queued, so drawFrame runs
        // once per callback.
        drawFrame();
    }

    /**
     * 初始化OpenGL纹理，所有的图像变换将在其上进行
     */
    public SurfaceTexture 初始化OpenGL纹理() {
        //创建SurfaceTexture
        预览渲染视图持有者 = new SurfaceTexture(openGLES纹理ID);
        //当有新的数据时，调用OnFrameAvailable回调函数
        预览渲染视图持有者.setOnFrameAvailableListener(this);
        // Frames written into the returned SurfaceTexture trigger onFrameAvailable on this
        // renderer.
        return 预览渲染视图持有者;
    }
}
