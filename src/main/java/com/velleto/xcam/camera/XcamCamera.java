/*
 * Wraps a legacy android.hardware.Camera behind a TextureView surface listener. When the preview
 * surface becomes available it builds an OpenGL external texture through XcamCameraGLRenderer,
 * opens the camera chosen by the static 摄像头ID, picks preview, photo and video sizes, and streams
 * preview into the renderer's SurfaceTexture. When the surface is destroyed it frees the recorder
 * and the camera. Camera2Activity then calls the public methods for single, burst and panorama
 * capture, flash, zoom, face detection and three recording modes, which share one MediaRecorder
 * and toggle the activity's 是否在录像 flag. Several of these methods use 摄像头 without a null check, so
 * they expect the surface to be live.
 */
package com.velleto.xcam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.Camera2Activity;
import com.velleto.xcam.task.SavePictureTask;
import com.velleto.xcam.ui.face.FaceDetect;
import com.velleto.xcam.utils.MyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every camera call here goes through the deprecated android.hardware.Camera API, so deprecation
 * warnings are silenced for the whole class.
 */
@SuppressWarnings( "deprecation" )
public class XcamCamera implements TextureView.SurfaceTextureListener, MediaRecorder.OnErrorListener{

    /**
     * Log tag used by the Log calls in this class.
     */
    private static final String 标签              = "";
    /*
        预览渲染
     */
    private GLFrameRenderer       人脸识别渲染器;
    /**
     * Passed to the GL renderer together with the copy view in 初始化OpenGL; the renderer, not this
     * class, draws into it.
     */
    private TextureView           预览渲染视图;
    private TextureView           摄像头预览拷贝视图;
    /**
     * SurfaceTexture returned by the renderer's 初始化OpenGL纹理; 初始化摄像头 makes it the camera's preview
     * target, so 初始化OpenGL must run before the camera is opened.
     */
    private SurfaceTexture        预览渲染视图持有者;
    private XcamCameraGLRenderer 锐拍渲染器;
    /**
     * OES texture name from MyUtils.createOESTextureObject; stays -1 until 初始化OpenGL runs, and
     * each call to that method creates a new one.
     */
    private int                   openGL纹理ID = -1;

    /*
        界面
     */
    private Camera2Activity 软件界面;

    /*
        摄像头
     */
    public static int         摄像头ID;
    /**
     * Null while closed. 初始化摄像头 opens and configures the camera only while this is null, and 释放摄像头
     * sets it back to null so the next call reopens it.
     */
    private      Camera       摄像头;
    /**
     * Camera index passed to Camera.open; the orientation switches and 切换摄像头 only recognise this
     * value and 前置摄像头.
     */
    public static final int 后置摄像头 = 0;
    public static final int 前置摄像头 = 1;

    /*
        音频
     */
    private Ringtone 拍照声音;
    /**
     * Created fresh for each recording and set back to null when recording stops, when start
     * fails, or in 释放摄像头.
     */
    private MediaRecorder 媒体录影机;

    /*
        照片分辨率
     */
    //照片相关
    private     List<Camera.Size>          照片尺寸;
    /**
     * Picture size applied to the camera; set by 初始化摄像头 and replaced when a row in
     * PhotoSizeAdapter is clicked.
     */
    private     Camera.Size                摄像头照片尺寸;
    /**
     * Row index drawn in blue by PhotoSizeAdapter; only a click on a row changes it.
     */
    private     int                        照片尺寸ID          = 0;
    /**
     * One adapter instance, created on the first camera open and shared by all four photo size
     * lists.
     */
    private PhotoSizeAdapter 照片分辨率选择适配器;

    /*
        录像分辨率
     */
    //录像相关
    private     List<Camera.Size>          视频尺寸;
    /**
     * Size passed to setVideoSize by all three recording methods; a click in VideoSizeAdapter only
     * takes effect at the next recording start.
     */
    private     Camera.Size                摄像头视频尺寸;
    /**
     * Row highlighted by VideoSizeAdapter; 初始化摄像头 sets it to the last index of the filtered list,
     * which can differ from the size picked into 摄像头视频尺寸.
     */
    private     int                        视频尺寸ID          = 0;
    /**
     * Created once and shared by the four video size lists, in the same way as the photo adapter.
     */
    private     VideoSizeAdapter          录像分辨率选择适配器;

    /*
        预览设置
     */
    private     Camera.Size                     最大预览分辨率;// 预览分辨率

    /*
        人脸识别器
     */
    private FaceDetect 人脸识别器;

    /**
     * Used both on first surface setup and by 自动对焦. A failed focus does nothing.
     */
    protected Camera.AutoFocusCallback 自动对焦回调 = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                // With the camera already open, 初始化摄像头 skips configuration and only reattaches the
                // preview texture, restarts preview and cancels autofocus.
                初始化摄像头();
                摄像头.cancelAutoFocus();
            }
        }
    };

    /**
     * Single-shot JPEG handler: plays the shutter sound, names the file after the current clock in
     * milliseconds, and hands the bytes to SavePictureTask together with the camera ID and the
     * activity's orientation.
     */
    private Camera.PictureCallback myPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            播放拍照声音();
            // A clock value of 123456 gives the name 123456.jpg in the Photo folder under external
            // storage.
            String 文件名 = System.currentTimeMillis() + ".jpg";
            String 存储路径 = Environment.getExternalStorageDirectory() + "/XCAM/Photo/" + 文件名;
            new SavePictureTask(软件界面, 存储路径, 文件名, 摄像头ID, 软件界面.屏幕方向).execute(data);
            // The Camera API leaves preview stopped after takePicture, so preview is restarted
            // here; without this the view would freeze after the shot.
            摄像头.startPreview();
        }
    };

    /*
        全景缓存照片
     */
    private List<Bitmap> 全景缓存照片 = new ArrayList<>();

    /**
     * Counts finished shots of the current 连拍5张 burst and goes back to 0 once the fifth arrives.
     */
    private int 连拍张数 = 0;

    /**
     * Only stores the views and renderer and prepares the shutter sound so capture callbacks can
     * play it. The camera itself is opened later, in onSurfaceTextureAvailable.
     */
    public XcamCamera(Camera2Activity 软件界面, TextureView 预览渲染视图,TextureView 摄像头预览拷贝视图, GLFrameRenderer 人脸识别渲染器) {
        this.软件界面     = 软件界面;
        this.预览渲染视图   = 预览渲染视图;
        this.摄像头预览拷贝视图 = 摄像头预览拷贝视图;
        this.人脸识别渲染器 = 人脸识别渲染器;
        初始化拍照的声音();
    }

    /*
        重写父类方法
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int 屏幕宽, int 屏幕高) {
        // Logs the surface size only; the size is not used to configure the camera.
        Log.i(标签,屏幕宽+"|"+屏幕高);
        // Must come first: it creates 预览渲染视图持有者, which 初始化摄像头 sets as the preview texture.
        初始化OpenGL();
        初始化摄像头();
        // Starts an initial focus pass; on success the callback cancels autofocus again.
        摄像头.autoFocus(自动对焦回调);
    }

    /**
     * Size changes are ignored; preview size stays what 初始化摄像头 chose.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Frees the recorder and camera whenever the surface goes away, so the next
        // surface-available event reopens the camera from scratch.
        释放摄像头();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Builds a new renderer and OES texture on every call and keeps the SurfaceTexture the
     * renderer returns for camera preview.
     */
    private void 初始化OpenGL(){
        锐拍渲染器 = new XcamCameraGLRenderer();
        openGL纹理ID = MyUtils.createOESTextureObject();
        锐拍渲染器.初始化(软件界面,预览渲染视图, 摄像头预览拷贝视图, openGL纹理ID, 人脸识别渲染器);
        预览渲染视图持有者 = 锐拍渲染器.初始化OpenGL纹理();
    }

    /**
     * Two parts. The whole configuration block runs only when the camera is closed; the preview
     * attach at the end runs on every call, including from the autofocus callback.
     */
    private void 初始化摄像头() {
        if (摄像头 == null) {
            摄像头 = Camera.open(摄像头ID);
            // Fixed 90 degree display rotation for both cameras.
            摄像头.setDisplayOrientation(90);
            Camera.Parameters 摄像头参数 = 摄像头.getParameters();

            //摄像头预览分辨率设置
            最大预览分辨率 = 摄像头参数.getSupportedPreviewSizes().get(0);
            // Picks the preview size with width/height times 100, truncated, in (150, 200]. Larger
            // width wins, and equal width goes to the larger height. The first supported size is
            // the starting choice even if its ratio is outside that range.
            for (int i = 0; i<摄像头参数.getSupportedPreviewSizes().size(); i++) {
                Camera.Size 分辨率 = 摄像头参数.getSupportedPreviewSizes().get(i);
                // 1920x1080 gives 1.777 and marker 177, which is accepted; 1440x1080 gives 133,
                // which is rejected; 2:1 sizes give exactly 200 and are still accepted.
                int 标记 = (int) (((float) 分辨率.width / 分辨率.height) * 100);
                if (标记 <= 200 && 标记 > 150) {
                    if (分辨率.width > 最大预览分辨率.width) {
                        最大预览分辨率 = 分辨率;
                    } else if (分辨率.width == 最大预览分辨率.width && 分辨率.height > 最大预览分辨率.height) {
                        最大预览分辨率 = 分辨率;
                    }
                }
            }
            Log.i(标签,最大预览分辨率.width+"|"+最大预览分辨率.height);
            // Only stored in the parameter object; it takes effect at setParameters below.
            摄像头参数.setPreviewSize(最大预览分辨率.width, 最大预览分辨率.height);



            //照片分辨率设置
            照片尺寸 = 摄像头参数.getSupportedPictureSizes();
            // Starts from the last supported picture size, keeps only sizes at least 1280 wide,
            // and selects the widest, breaking ties by height. For [4000x3000, 4000x2250, 640x480]
            // the list becomes the first two and 4000x3000 is chosen. If no size reaches 1280 the
            // list is empty and the last size stays selected.
            摄像头照片尺寸 = 照片尺寸.get(照片尺寸.size() - 1);
            List<Camera.Size> 筛选后照片尺寸 = new ArrayList<Camera.Size>();
            for (Camera.Size 尺寸 : 照片尺寸) {
                if (尺寸.width >= 1280) {
                    筛选后照片尺寸.add(尺寸);
                    if (尺寸.width > 摄像头照片尺寸.width) {
                        摄像头照片尺寸 = 尺寸;
                    }
                    if (尺寸.width == 摄像头照片尺寸.width && 尺寸.height > 摄像头照片尺寸.height) {
                        摄像头照片尺寸 = 尺寸;
                    }
                }
            }
            // From here the adapters show only the filtered sizes, and adapter positions index
            // into this list.
            照片尺寸 = 筛选后照片尺寸;
            摄像头参数.setPictureSize(摄像头照片尺寸.width, 摄像头照片尺寸.height);
            // The adapter reads the 照片尺寸 field on each call, so on a reopen notifyDataSetChanged
            // is enough to show the new filtered list. The lists start hidden.
            if (照片分辨率选择适配器 == null) {
                照片分辨率选择适配器 = new PhotoSizeAdapter(软件界面);
                软件界面.照片分辨率选择列表0.setAdapter(照片分辨率选择适配器);
                软件界面.照片分辨率选择列表2.setAdapter(照片分辨率选择适配器);
                软件界面.照片分辨率选择列表4.setAdapter(照片分辨率选择适配器);
                软件界面.照片分辨率选择列表6.setAdapter(照片分辨率选择适配器);
                软件界面.照片分辨率选择列表0.setVisibility(View.INVISIBLE);
                软件界面.照片分辨率选择列表2.setVisibility(View.INVISIBLE);
                软件界面.照片分辨率选择列表4.setVisibility(View.INVISIBLE);
                软件界面.照片分辨率选择列表6.setVisibility(View.INVISIBLE);
            }else {
                照片分辨率选择适配器.notifyDataSetChanged();
            }


            //视频分辨率
            视频尺寸 = 摄像头参数.getSupportedVideoSizes();
            if (视频尺寸 == null) { //没有单独的视频尺寸时，录像用预览尺寸
                视频尺寸 = 摄像头参数.getSupportedPreviewSizes();
            }
            // Opposite choice from photos: among sizes at least 1280 wide it keeps the smallest
            // width, then the smallest height. For [1920x1080, 1280x960, 1280x720, 640x480] it
            // picks 1280x720.
            摄像头视频尺寸 = 视频尺寸.get(0);
            List<Camera.Size> 筛选后视频尺寸 = new ArrayList<Camera.Size>();
            for (Camera.Size video : 视频尺寸) {
                if (video.width >= 1280) {
                    筛选后视频尺寸.add(video);
                    if (video.width < 摄像头视频尺寸.width) {
                        摄像头视频尺寸 = video;
                    }
                    if (video.width == 摄像头视频尺寸.width && video.height < 摄像头视频尺寸.height) {
                        摄像头视频尺寸 = video;
                    }
                }
            }
            视频尺寸 = 筛选后视频尺寸;
            // Index of the last filtered entry; it is -1 when no size is at least 1280 wide.
            视频尺寸ID = 视频尺寸.size() - 1;
            if (录像分辨率选择适配器 == null) {
                录像分辨率选择适配器 = new VideoSizeAdapter(软件界面);
                软件界面.录像分辨率选择列表0.setAdapter(录像分辨率选择适配器);
                软件界面.录像分辨率选择列表2.setAdapter(录像分辨率选择适配器);
                软件界面.录像分辨率选择列表4.setAdapter(录像分辨率选择适配器);
                软件界面.录像分辨率选择列表6.setAdapter(录像分辨率选择适配器);
                软件界面.录像分辨率选择列表0.setVisibility(View.INVISIBLE);
                软件界面.录像分辨率选择列表2.setVisibility(View.INVISIBLE);
                软件界面.录像分辨率选择列表4.setVisibility(View.INVISIBLE);
                软件界面.录像分辨率选择列表6.setVisibility(View.INVISIBLE);
            }else {
                录像分辨率选择适配器.notifyDataSetChanged();
            }

            // JPEG output at quality 100 is set through the raw jpeg-quality key; continuous video
            // focus is used only if the device lists it.
            摄像头参数.setPictureFormat(ImageFormat.JPEG);
            摄像头参数.set("jpeg-quality", 100);
            if (摄像头参数.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                摄像头参数.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // A rejected parameter set is printed and skipped, so preview still starts with the
            // camera's previous parameters.
            try {
                摄像头.setParameters(摄像头参数);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every call. Preview has to be bound to the SurfaceTexture before startPreview,
        // and any autofocus in progress is cancelled afterwards.
        if (摄像头 != null) {
            try {
                摄像头.setPreviewTexture(预览渲染视图持有者);
                摄像头.startPreview();
                摄像头.cancelAutoFocus();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The recorder is freed before the camera because during recording it holds the unlocked
     * camera. Clearing the preview callback before stopping keeps frames from arriving during
     * release, and nulling the field lets 初始化摄像头 reopen later.
     */
    private void 释放摄像头() {
        if (媒体录影机 != null) {
            媒体录影机.release();
            媒体录影机 = null;
        }
        if (摄像头 != null) {
            摄像头.setPreviewCallback(null);
            摄像头.stopPreview();
            摄像头.release();
            摄像头 = null;
        }
    }

    /**
     * Recorder errors are ignored.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {

    }

    /**
     * Needs an open camera; the result arrives in 自动对焦回调.
     */
    public void 自动对焦() {
        摄像头.autoFocus(自动对焦回调);
    }

    /**
     * Loads the system camera click file as a Ringtone and tags it as sonification audio so it
     * plays as a UI sound.
     */
    protected void 初始化拍照的声音() {
        拍照声音 = RingtoneManager.getRingtone(软件界面, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
        AudioAttributes.Builder attr = new AudioAttributes.Builder();
        attr.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        拍照声音.setAudioAttributes(attr.build());
    }

    protected void 播放拍照声音() {
        // Stopping first makes back-to-back shots replay the click from the start.
        拍照声音.stop();
        拍照声音.play();
    }

    /**
     * Flag 0 turns the flash off and 2 keeps the torch on. A value not in the switch leaves the
     * flash mode as it is but still writes the parameters. Any exception, including one from a
     * closed camera, is printed and swallowed.
     */
    public void 闪光灯开关(byte 闪光灯标志) {
        try {
            Camera.Parameters parameters = 摄像头.getParameters();
            switch (闪光灯标志) {
                case 0:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    break;
                case 1:
                    parameters.setFlashMode("");
                    break;
                case 2:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    break;
            }
            摄像头.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void 拍照() {
        try {
            // Shutter and raw callbacks are null; only the JPEG result is handled, in
            // myPictureCallback.
            摄像头.takePicture(null, null, myPictureCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shots are taken one after another: each JPEG callback saves its image, restarts preview,
     * then calls this method again. The counter goes 1 to 4 with a new takePicture each time; on
     * the fifth callback it reaches 5 and resets to 0, so one call yields five pictures.
     */
    public void 连拍5张() {
        try {
            摄像头.takePicture(null, null,new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    播放拍照声音();
                    String 文件名 = System.currentTimeMillis() + ".jpg";
                    String 存储路径 = Environment.getExternalStorageDirectory() + "/XCAM/Photo/" + 文件名;
                    new SavePictureTask(软件界面, 存储路径, 文件名, 摄像头ID, 软件界面.屏幕方向).execute(data);
                    // Preview has to be running again before the recursive takePicture below.
                    摄像头.startPreview();
                    if (++连拍张数 == 5) {
                        连拍张数 = 0;
                    }else {
                        连拍5张();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches between the two known IDs, then fully reopens, so sizes are re-picked and the
     * adapters refresh. Flash is reapplied because the new camera starts with default parameters.
     * The existing GL texture and SurfaceTexture are reused.
     */
    public void 切换摄像头(byte 闪光灯标志) {
        if (摄像头ID == 前置摄像头) {
            摄像头ID = 后置摄像头;
        }else if (摄像头ID == 后置摄像头) {
            摄像头ID = 前置摄像头;
        }
        释放摄像头();
        初始化摄像头();
        闪光灯开关(闪光灯标志);
    }

    /**
     * Adds 2 while the level is at most 20, so the highest level reached is 22. The value returned
     * is the level before the change: 20 sets 22 and returns 20, and 22 changes nothing and
     * returns 20.
     */
    public int 焦距增加() {
        Camera.Parameters parameters = 摄像头.getParameters();
        int 变焦等级 = parameters.getZoom();
        if (变焦等级 <= 20) {
            parameters.setZoom(变焦等级 + 2);
            try {
                摄像头.setParameters(parameters);
            } catch (Exception ex) {
                Log.e(标签, "myCamera.setParameters(parameters):" + ex.getMessage());
            }
        } else {
            变焦等级 = 20;
        }

        return 变焦等级;
    }

    /**
     * Subtracts 2, clamped at 0, and returns the level before the change: 1 sets 0 and returns 1,
     * and 0 returns 0 with no write.
     */
    public int 焦距减小() {
        Camera.Parameters parameters = 摄像头.getParameters();
        int 变焦等级 = parameters.getZoom();
        if (变焦等级 != 0) {
            parameters.setZoom(Math.max(变焦等级 - 2, 0));
            try {
                摄像头.setParameters(parameters);
            } catch (Exception ex) {
                Log.e(标签, "myCamera.setParameters(parameters):" + ex.getMessage());
            }
        }
        return 变焦等级;
    }

    public void 设置最小焦距() {
        try {
            Camera.Parameters parameters = 摄像头.getParameters();
            // Sets the zoom index to 100 or the device's max zoom, whichever is lower.
            parameters.setZoom(Math.min(100, parameters.getMaxZoom()));
            摄像头.setParameters(parameters);
        } catch (Exception ex) {
            Log.e(标签, "myCamera.setParameters(parameters):" + ex.getMessage());
        }
    }

    public void 设置焦距(int 焦距) {
        try {
            Camera.Parameters parameters = 摄像头.getParameters();
            // Writes the given index as is; any failure from setParameters is only logged.
            parameters.setZoom(焦距);
            摄像头.setParameters(parameters);
        } catch (Exception ex) {
            Log.e(标签, "myCamera.setParameters(parameters):" + ex.getMessage());
        }
    }

    public void 设置最大焦距() {
        try {
            Camera.Parameters parameters = 摄像头.getParameters();
            // Zoom index 0 is the camera's widest view.
            parameters.setZoom(0);
            摄像头.setParameters(parameters);
        } catch (Exception ex) {
            Log.e(标签, "myCamera.setParameters(parameters):" + ex.getMessage());
        }
    }

    /**
     * Steps zoom down by 1 and returns the level before the step, or 0 if setParameters threw. For
     * example, 5 sets 4 and returns 5.
     */
    public int 移动变焦() {
        Camera.Parameters parameters = 摄像头.getParameters();
        int 变焦等级 = parameters.getZoom();
        if (变焦等级 != 0) {
            parameters.setZoom(变焦等级 - 1);
            try {
                摄像头.setParameters(parameters);
            } catch (Exception ex) {
                Log.e(标签, "myCamera.setParameters(parameters):" + ex.getMessage());
                变焦等级 = 0;
            }
        }
        return 变焦等级;
    }

    /**
     * Toggles recording based on the activity's 是否在录像 flag. Returns -1 with no open camera, 1
     * after stopping, and 0 after the start branch, whether or not recording actually started.
     */
    public int 开始录像(boolean 是否开启闪光灯) {
        int res = 1;
        if (摄像头 == null) {
            res = -1;
        } else {
            if (软件界面.是否在录像) {
                // The flag is cleared before the recorder is torn down, so the UI sees recording
                // as stopped even if teardown throws.
                软件界面.是否在录像 = false;
                软件界面.显示消息(软件界面.getString(R.string.stop_recording));
                if (媒体录影机 != null) {
                    try {
                        媒体录影机.stop();
                    } catch (RuntimeException e) { //刚开始就停止时没有数据可存
                        e.printStackTrace();
                    }
                    // reset then release puts the recorder through its required teardown;
                    // afterwards it must not be used, so the field is nulled.
                    媒体录影机.reset();
                    媒体录影机.release();
                    媒体录影机 = null;
                }
                if (摄像头 != null) {
                    // While recording, the recorder held the camera unlocked; lock gives it back
                    // to this process so its parameters can be changed again.
                    摄像头.lock();
                }
                try {
                    // Turns off the torch that may have been lit for recording.
                    Camera.Parameters 摄像头参数 = 摄像头.getParameters();
                    摄像头参数.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    摄像头.setParameters(摄像头参数);
                    if (是否开启闪光灯) {
                        摄像头参数.setFlashMode("");
                        摄像头.setParameters(摄像头参数);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // File name is the current clock in milliseconds, with no extension, in the Video
                // folder.
                String filePath = Environment.getExternalStorageDirectory() + "/XCAM/Video/" + (System.currentTimeMillis() + "");
                // If MyUtils.createFile reports failure nothing is recorded, yet the method still
                // returns 0.
                if (MyUtils.createFile(filePath)) {
                    if (是否开启闪光灯) {
                        try {
                            Camera.Parameters parameters = 摄像头.getParameters();
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            摄像头.setParameters(parameters);
                        } catch (Exception ex) {
                            Log.e(标签, "myCamera.setParameters(parameters):" + ex.getMessage());
                        }
                    }
                    // The call order follows the MediaRecorder state machine: unlock before
                    // setCamera, sources before output format, format before size and encoders,
                    // output file before prepare. A different order makes the recorder throw
                    // IllegalStateException.
                    媒体录影机 = new MediaRecorder();
                    摄像头.unlock();
                    媒体录影机.setCamera(摄像头);
                    媒体录影机.setAudioSource(MediaRecorder.AudioSource.MIC);
                    媒体录影机.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    媒体录影机.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                    媒体录影机.setVideoSize(摄像头视频尺寸.width, 摄像头视频尺寸.height);
                    媒体录影机.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    媒体录影机.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    // 5 * 1024 * 1024 is 5242880 bits per second.
                    媒体录影机.setVideoEncodingBitRate(5 * 1024 * 1024);

                    媒体录影机.setOutputFile(filePath);

                    // Rotation hint from the activity's orientation code. For the back camera 0,
                    // 2, 4 and 6 map to 0, 90, 180 and 270 degrees; the front camera swaps 90 and
                    // 270. Any other code sets no hint.
                    if (摄像头ID == 后置摄像头) {
                        switch (软件界面.屏幕方向) {
                            case 0:
                                媒体录影机.setOrientationHint(0);
                                break;
                            case 2:
                                媒体录影机.setOrientationHint(90);
                                break;
                            case 4:
                                媒体录影机.setOrientationHint(180);
                                break;
                            case 6:
                                媒体录影机.setOrientationHint(270);
                                break;
                        }
                    }else if (摄像头ID == 前置摄像头) {
                        switch (软件界面.屏幕方向) {
                            case 0:
                                媒体录影机.setOrientationHint(0);
                                break;
                            case 2:
                                媒体录影机.setOrientationHint(270);
                                break;
                            case 4:
                                媒体录影机.setOrientationHint(180);
                                break;
                            case 6:
                                媒体录影机.setOrientationHint(90);
                                break;
                        }
                    }
                    // On a failed prepare or start it releases the recorder, relocks the camera,
                    // deletes the empty file and shows a message; 是否在录像 stays false.
                    try {
                        媒体录影机.prepare();
                        媒体录影机.start();
                        软件界面.是否在录像 = true;
                    } catch (Exception e) {
                        媒体录影机.release();
                        媒体录影机 = null;
                        摄像头.lock();
                        MyUtils.deleteFile(filePath);
                        软件界面.显示消息(软件界面.getString(R.string.start_recording_fail));
                        e.printStackTrace();
                    }
                }
                res = 0;
            }
        }
        return  res;
    }

    /**
     * Time-lapse variant of the recording toggle. Returns 1 after stopping, 0 after the start
     * branch, and -1 without a camera. Unlike the other modes, it also sends Bluetooth data
     * through the activity's 锐拍应用 on both stop and start.
     */
    public int 开始延时摄影录像(boolean 是否开启闪光灯,double time,String 速度,String 方向) {
        int res = 0;
        if (摄像头 == null) {
            res = -1;
        } else {
            if (软件界面.是否在录像) {
                软件界面.是否在录像 = false;
                软件界面.显示消息(软件界面.getString(R.string.stop_recording));
                if (媒体录影机 != null) {
                    try {
                        媒体录影机.stop();
                    } catch (RuntimeException e) { //刚开始就停止时没有数据可存
                        e.printStackTrace();
                    }
                    媒体录影机.reset();
                    媒体录影机.release();
                    媒体录影机 = null;
                }
                if (摄像头 != null) {
                    摄像头.lock();
                }
                try {
                    byte[] 数据 = {};
                    // The stop payload is sent twice, 100 ms apart; failures, including an
                    // interrupted sleep, are only printed.
                    软件界面.锐拍应用.蓝牙发送数据(数据);
                    Thread.sleep(100);
                    软件界面.锐拍应用.蓝牙发送数据(数据);
                    Log.i("1234", "发送停止协议");
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    Camera.Parameters 摄像头参数 = 摄像头.getParameters();
                    摄像头参数.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    摄像头.setParameters(摄像头参数);
                    if (是否开启闪光灯) {
                        摄像头参数.setFlashMode("");
                        摄像头.setParameters(摄像头参数);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = 1;
            } else {
                // Saved under the TimeLapse folder, named by the clock in milliseconds.
                String filePath = Environment.getExternalStorageDirectory() + "/XCAM/TimeLapse/" + (System.currentTimeMillis() + "");
                if (MyUtils.createFile(filePath)) {
                    if (是否开启闪光灯) {
                        try {
                            Camera.Parameters parameters = 摄像头.getParameters();
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            摄像头.setParameters(parameters);
                        } catch (Exception ex) {
                            Log.e(标签, "myCamera.setParameters(parameters):" + ex.getMessage());
                        }
                    }
                    媒体录影机 = new MediaRecorder();
                    摄像头.unlock();
                    媒体录影机.setCamera(摄像头);
                    媒体录影机.setAudioSource(MediaRecorder.AudioSource.MIC);
                    媒体录影机.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    媒体录影机.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    媒体录影机.setVideoSize(摄像头视频尺寸.width, 摄像头视频尺寸.height);
                    媒体录影机.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    媒体录影机.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    媒体录影机.setVideoEncodingBitRate(5 * 1024 * 1024);
                    媒体录影机.setOutputFile(filePath);
                    // Output plays at 30 fps while frames are captured at 30/(15*time) per second:
                    // time 2 gives 1 captured frame per second, so each second of video covers 30
                    // seconds.
                    媒体录影机.setVideoFrameRate(30);
                    媒体录影机.setCaptureRate(30/(15*time));
                    if (摄像头ID == 后置摄像头) {
                        switch (软件界面.屏幕方向) {
                            case 0:
                                媒体录影机.setOrientationHint(0);
                                break;
                            case 2:
                                媒体录影机.setOrientationHint(90);
                                break;
                            case 4:
                                媒体录影机.setOrientationHint(180);
                                break;
                            case 6:
                                媒体录影机.setOrientationHint(270);
                                break;
                        }
                    }else if (摄像头ID == 前置摄像头) {
                        switch (软件界面.屏幕方向) {
                            case 0:
                                媒体录影机.setOrientationHint(0);
                                break;
                            case 2:
                                媒体录影机.setOrientationHint(270);
                                break;
                            case 4:
                                媒体录影机.setOrientationHint(180);
                                break;
                            case 6:
                                媒体录影机.setOrientationHint(90);
                                break;
                        }
                    }
                    try {
                        媒体录影机.prepare();
                        媒体录影机.start();
                        软件界面.是否在录像 = true;

                        Log.i("qwerty",方向);
                        // 10-byte command built from 方向 and 速度 and sent only after prepare and
                        // start succeed; if either throws, no command is sent.
                        byte[] 数据 = new byte[10];
                        if ("".equals(方向)) {
                            数据[8] = 0x44;
                        }else if ("".equals(方向)) {
                            数据[8] = 0x43;
                        }
                        if ("".equals(速度)) {
                            数据[2] = 0x00;
                            数据[7] = 0x00;
                            数据[8] = 0x00;
                        }else if ("".equals(速度)) {
                            数据[2] = 0x41;
                        }else if ("".equals(速度)) {
                            数据[2] = 0x42;
                        }else if ("".equals(速度)) {
                            数据[2] = 0x43;
                        }
                        软件界面.锐拍应用.蓝牙发送数据(数据);
                    } catch (Exception e) {
                        媒体录影机.release();
                        媒体录影机 = null;
                        摄像头.lock();
                        MyUtils.deleteFile(filePath);
                        软件界面.显示消息(软件界面.getString(R.string.start_recording_fail));
                        e.printStackTrace();
                    }
                }
                res = 0;
            }
        }
        return res;
    }

    /**
     * Same flow, return codes and recorder settings as 开始录像, but the file is written to the
     * TimeLapse folder, with no capture rate and no Bluetooth traffic.
     */
    public int 开始慢动作录像(boolean 是否开启闪光灯) {
        int res = 1;
        if (摄像头 == null) {
            res = -1;
        } else {
            if (软件界面.是否在录像) {
                软件界面.是否在录像 = false;
                软件界面.显示消息(软件界面.getString(R.string.stop_recording));
                if (媒体录影机 != null) {
                    try {
                        媒体录影机.stop();
                    } catch (RuntimeException e) { //刚开始就停止时没有数据可存
                        e.printStackTrace();
                    }
                    媒体录影机.reset();
                    媒体录影机.release();
                    媒体录影机 = null;
                }
                if (摄像头 != null) {
                    摄像头.lock();
                }
                try {
                    Camera.Parameters 摄像头参数 = 摄像头.getParameters();
                    摄像头参数.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    摄像头.setParameters(摄像头参数);
                    if (是否开启闪光灯) {
                        摄像头参数.setFlashMode("");
                        摄像头.setParameters(摄像头参数);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String filePath = Environment.getExternalStorageDirectory() + "/XCAM/TimeLapse/" + (System.currentTimeMillis() + "");
                if (MyUtils.createFile(filePath)) {
                    if (是否开启闪光灯) {
                        try {
                            Camera.Parameters parameters = 摄像头.getParameters();
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            摄像头.setParameters(parameters);
                        } catch (Exception ex) {
                            Log.e(标签, "myCamera.setParameters(parameters):" + ex.getMessage());
                        }
                    }
                    媒体录影机 = new MediaRecorder();
                    摄像头.unlock();
                    媒体录影机.setCamera(摄像头);
                    媒体录影机.setAudioSource(MediaRecorder.AudioSource.MIC);
                    媒体录影机.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    媒体录影机.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    媒体录影机.setVideoSize(摄像头视频尺寸.width, 摄像头视频尺寸.height);
                    媒体录影机.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    媒体录影机.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    媒体录影机.setVideoEncodingBitRate(5 * 1024 * 1024);
                    媒体录影机.setOutputFile(filePath);
                    if (摄像头ID == 后置摄像头) {
                        switch (软件界面.屏幕方向) {
                            case 0:
                                媒体录影机.setOrientationHint(0);
                                break;
                            case 2:
                                媒体录影机.setOrientationHint(90);
                                break;
                            case 4:
                                媒体录影机.setOrientationHint(180);
                                break;
                            case 6:
                                媒体录影机.setOrientationHint(270);
                                break;
                        }
                    }else if (摄像头ID == 前置摄像头) {
                        switch (软件界面.屏幕方向) {
                            case 0:
                                媒体录影机.setOrientationHint(0);
                                break;
                            case 2:
                                媒体录影机.setOrientationHint(270);
                                break;
                            case 4:
                                媒体录影机.setOrientationHint(180);
                                break;
                            case 6:
                                媒体录影机.setOrientationHint(90);
                                break;
                        }
                    }
                    try {
                        媒体录影机.prepare();
                        媒体录影机.start();
                        软件界面.是否在录像 = true;
                    } catch (Exception e) {
                        媒体录影机.release();
                        媒体录影机 = null;
                        摄像头.lock();
                        MyUtils.deleteFile(filePath);
                        软件界面.显示消息(软件界面.getString(R.string.start_recording_fail));
                        e.printStackTrace();
                    }
                }
                res = 0;
            }
        }
        return res;
    }

    public List<Bitmap> 获取全景缓存照片() {
        // Returns the live list itself, so callers see later additions and the clear in
        // recycleAllBitmap.
        return 全景缓存照片;
    }

    /**
     * After this every cached bitmap is recycled and must not be drawn; the list is emptied and a
     * garbage collection is requested.
     */
    public void recycleAllBitmap(){
        for (Bitmap bitmap : 全景缓存照片) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        全景缓存照片.clear();
        System.gc();
    }

    /**
     * Captures one panorama frame and keeps it in memory instead of saving a file. Does nothing
     * while the camera is closed.
     */
    public void 拍摄全景照片() {
        if (摄像头 != null) {
            摄像头.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    播放拍照声音();
                    try {
                        //缩放并旋转图片
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (摄像头ID == 后置摄像头) {
                            switch (软件界面.屏幕方向) {
                                case 0:
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 1280, 720, true);
                                    bitmap = MyUtils.rotateBitmapByDegree(bitmap, 0);
                                    break;
                                case 2:
                                    bitmap = Bitmap.createScaledBitmap(bitmap,720, 1280, true);
                                    bitmap = MyUtils.rotateBitmapByDegree(bitmap, 90);
                                    break;
                                case 4:
                                    bitmap = Bitmap.createScaledBitmap(bitmap,1280, 720, true);
                                    bitmap = MyUtils.rotateBitmapByDegree(bitmap, 180);
                                    break;
                                case 6:
                                    bitmap = Bitmap.createScaledBitmap(bitmap,720, 1280, true);
                                    bitmap = MyUtils.rotateBitmapByDegree(bitmap, 270);
                                    break;
                            }
                        }else if (摄像头ID == 前置摄像头) {
                            switch (软件界面.屏幕方向) {
                                case 0:
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 1280, 720, true);
                                    bitmap = MyUtils.rotateBitmapByDegree(bitmap, 0);
                                    break;
                                case 2:
                                    bitmap = Bitmap.createScaledBitmap(bitmap,720, 1280, true);
                                    bitmap = MyUtils.rotateBitmapByDegree(bitmap, 270);
                                    break;
                                case 4:
                                    bitmap = Bitmap.createScaledBitmap(bitmap,1280, 720, true);
                                    bitmap = MyUtils.rotateBitmapByDegree(bitmap, 180);
                                    break;
                                case 6:
                                    bitmap = Bitmap.createScaledBitmap(bitmap,720, 1280, true);
                                    bitmap = MyUtils.rotateBitmapByDegree(bitmap, 90);
                                    break;
                            }
                        }
                        全景缓存照片.add(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Restarts preview so the next panorama frame can be taken.
                    摄像头.startPreview();
                }
            });
        }
    }

    /**
     * Creates the FaceDetect listener once, bound to the activity's main-thread handler, and
     * reuses it. Errors, such as starting detection twice or no support on the device, are printed
     * and ignored.
     */
    public void 开启人脸识别() {
        if (摄像头 != null) {
            try {
                if (人脸识别器 == null) {
                    人脸识别器 = new FaceDetect(软件界面, 软件界面.主线程处理程序);
                }
                摄像头.setFaceDetectionListener(人脸识别器);
                摄像头.startFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void 关闭人脸识别() {
        if (摄像头 != null) {
            try {
                // Detection is stopped before the listener is removed so no callback arrives on a
                // cleared listener.
                摄像头.stopFaceDetection();
                摄像头.setFaceDetectionListener(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the filtered photo sizes. It reads the outer 照片尺寸 field on every call, so replacing
     * that list and calling notifyDataSetChanged is enough to refresh it.
     */
    public class PhotoSizeAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public PhotoSizeAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return 照片尺寸.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = mInflater.inflate(R.layout.resolving_power_item, null);
            String 文本 = "" + 照片尺寸.get(position).width + "x" + 照片尺寸.get(position).height;
            // Uses the same ratio marker as preview selection: (150, 200] is labelled 16:9, (100,
            // 150) is 4:3 and exactly 100 is 1:1. For example, 1280x960 gives 133 and the label
            // 4:3, while exactly 150 gets no label.
            int 标记 = (int) (((float) 照片尺寸.get(position).width / 照片尺寸.get(position).height) * 100);
            if (标记 <= 200 && 标记 > 150) {
                文本 += ("  (16:9)");
            }else if ((标记 < 150 && 标记 >100)) {
                文本 += ("  (4:3)");
            }else if (标记 ==100) {
                文本 += ("  (1:1)");
            }
            final TextView 分辨率文本视图 = (TextView)view.findViewById(R.id.rpTextView);
            分辨率文本视图.setText(文本);
            if (照片尺寸ID == position) {
                分辨率文本视图.setTextColor(软件界面.getResources().getColor(R.color.colorBlue));
            } else {
                分辨率文本视图.setTextColor(软件界面.getResources().getColor(R.color.colorWhite));
            }
            // A click stores the position and redraws all rows so only this one stays blue. It
            // then applies the picture size to the open camera at once; a failure is only logged.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    分辨率文本视图.setTextColor(软件界面.getResources().getColor(R.color.colorBlue));
                    照片尺寸ID = position;
                    PhotoSizeAdapter.this.notifyDataSetChanged();
                    try {
                        摄像头照片尺寸 = 照片尺寸.get(position);
                        Camera.Parameters 摄像头参数 = 摄像头.getParameters();
                        摄像头参数.setPictureSize(摄像头照片尺寸.width, 摄像头照片尺寸.height);
                        摄像头.setParameters(摄像头参数);
                    } catch (Exception e) {
                        Log.e(标签, "myCamera.setParameters(parameters):" + e.getMessage());
                    }
                }
            });
            return view;
        }
    }

    /**
     * Video counterpart of PhotoSizeAdapter with the same labels and highlighting. A click here
     * does not touch the camera.
     */
    public class VideoSizeAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public VideoSizeAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return 视频尺寸.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.resolving_power_item, null);
            String 文本 = "" + 视频尺寸.get(position).width + "x" + 视频尺寸.get(position).height;
            int 标记 = (int) (((float) 视频尺寸.get(position).width / 视频尺寸.get(position).height) * 100);
            if (标记 <= 200 && 标记 > 150) {
                文本 += ("  (16:9)");
            }else if ((标记 < 150 && 标记 >100)) {
                文本 += ("  (4:3)");
            }else if (标记 ==100) {
                文本 += ("  (1:1)");
            }
            final TextView 分辨率文本视图 = (TextView)view.findViewById(R.id.rpTextView);
            分辨率文本视图.setText(文本);
            if (视频尺寸ID == position) {
                分辨率文本视图.setTextColor(软件界面.getResources().getColor(R.color.colorBlue));
            } else {
                分辨率文本视图.setTextColor(软件界面.getResources().getColor(R.color.colorWhite));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    分辨率文本视图.setTextColor(软件界面.getResources().getColor(R.color.colorBlue));
                    // The recording methods read 摄像头视频尺寸, so the choice applies at the next
                    // recording start.
                    视频尺寸ID = position;
                    摄像头视频尺寸 = 视频尺寸.get(position);
                    VideoSizeAdapter.this.notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
