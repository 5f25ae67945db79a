/*
 * Converts RGBA frames read back from OpenGL into NV21. One caller hands in the newest frame with
 * 添加数据 and another pulls a conversion with 开始转换, both synchronized on this object. A frame is
 * cleared once converted, so each frame is converted at most once and unconverted older frames are
 * simply replaced.
 */
package com.velleto.xcam.camera;

import com.velleto.xcam.activity.Camera2Activity;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * 把OpenGL读回的RGBA帧转换成NV21（YUV420：先Y平面，再V、U交错）
 */
public class GLRGB2YUV {

    private Camera2Activity 软件界面;
    private int 宽;
    private int 高;
    private byte[] RGB数据;   //最新的RGBA帧，转换后清空
    private Mat RGBA图像;
    private Mat I420图像 = new Mat();
    private byte[] I420数据;

    /**
     * Sizes the RGBA Mat as 高 rows of 宽 four-channel pixels and the I420 buffer as 宽*高*3/2 bytes;
     * for 640×480 that is 460,800 bytes.
     */
    public GLRGB2YUV(Camera2Activity 软件界面, int 宽, int 高) {
        this.软件界面 = 软件界面;
        this.宽 = 宽;
        this.高 = 高;
        RGBA图像 = new Mat(高, 宽, CvType.CV_8UC4);
        I420数据 = new byte[宽 * 高 * 3 / 2];
    }

    public synchronized void 添加数据(byte[] rgba) {
        // Keeps the caller's array itself until the next 开始转换 copies it into the Mat.
        RGB数据 = rgba;
    }

    /**
     * @return NV21帧（宽*高*3/2字节），自上次转换后没有新数据时返回null
     */
    public synchronized byte[] 开始转换() {
        if (RGB数据 == null) {
            return null;
        }
        // Mat.put copies the bytes, so the stored frame can be dropped right away; rgba needs
        // 宽*高*4 bytes.
        RGBA图像.put(0, 0, RGB数据);
        RGB数据 = null;
        Imgproc.cvtColor(RGBA图像, I420图像, Imgproc.COLOR_RGBA2YUV_I420);
        I420图像.get(0, 0, I420数据);

        //I420：Y平面，U平面，V平面 → NV21：Y平面，V、U交错
        int Y大小 = 宽 * 高;
        // For 640×480, Y is 307,200 bytes and each chroma plane 76,800 bytes.
        int UV大小 = Y大小 / 4;
        byte[] NV21数据 = new byte[Y大小 + UV大小 * 2];
        System.arraycopy(I420数据, 0, NV21数据, 0, Y大小);
        // In I420, U starts at Y大小 and V at Y大小+UV大小. NV21 stores each pair as V then U, so pair i
        // takes V[i] first and U[i] second.
        for (int i = 0; i < UV大小; i++) {
            NV21数据[Y大小 + 2 * i] = I420数据[Y大小 + UV大小 + i];
            NV21数据[Y大小 + 2 * i + 1] = I420数据[Y大小 + i];
        }
        // A new array is allocated per frame, while the I420 buffer and the Mats are reused.
        return NV21数据;
    }
}
