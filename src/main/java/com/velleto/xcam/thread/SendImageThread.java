/*
 * Flips a 360 by 640 NV21 frame upside down, then compresses it to JPEG at falling quality until
 * it fits in one datagram. It sends the result by UDP to the given address on port 6001. Frames
 * shorter than the NV21 size, failed compressions and images that never fit are dropped without
 * sending.
 */
package com.velleto.xcam.thread;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 远程图像发送线程：把一帧 NV21 图像压成JPEG，用一个UDP数据报发给遥控手机。
 * 帧来自GL读回，最下一行在前，发送前上下翻转
 */
public class SendImageThread extends Thread {
    private static final String TAG = "SendImageThread";

    public static final int PORT = 6001;        //遥控手机接收图像的端口
    private static final int 宽 = 360;          //帧宽
    private static final int 高 = 640;          //帧高
    /**
     * This is under the UDP payload limit of 65507 bytes, so the JPEG travels in one piece.
     */
    private static final int 最大长度 = 65000;   //一个数据报能装下的长度

    private final byte[] yuv;
    private final String ip;

    public SendImageThread(byte[] yuv, String ip) {
        this.yuv = yuv;
        this.ip = ip;
    }

    @Override
    public void run() {
        // An NV21 frame holds width times height luma bytes plus half that again in interleaved
        // chroma: 360 * 640 * 3 / 2 = 345600.
        if (yuv == null || yuv.length < 宽 * 高 * 3 / 2) {
            return;
        }
        DatagramSocket datagramSocket = null;
        try {
            byte[] 正向 = new byte[宽 * 高 * 3 / 2];
            for (int 行 = 0; 行 < 高; 行++) {
                // Row 0 goes to row 639 and so on, reversing the luma plane.
                System.arraycopy(yuv, 行 * 宽, 正向, (高 - 1 - 行) * 宽, 宽);
            }
            for (int 行 = 0; 行 < 高 / 2; 行++) {
                // The chroma plane has 320 rows of 360 bytes, each row holding VU pairs for two
                // luma rows, so it is reversed row by row as well.
                System.arraycopy(yuv, 宽 * 高 + 行 * 宽, 正向, 宽 * 高 + (高 / 2 - 1 - 行) * 宽, 宽);
            }
            YuvImage yuvImage = new YuvImage(正向, ImageFormat.NV21, 宽, 高, null);
            byte[] jpeg = new byte[0];
            // Tries quality 80, 60, 40 and 20, stopping at the first one that comes out under the
            // limit.
            for (int 质量 = 80; 质量 > 0; 质量 -= 20) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (!yuvImage.compressToJpeg(new Rect(0, 0, 宽, 高), 质量, out)) {
                    Log.i(TAG, "图像压缩失败");
                    return;
                }
                jpeg = out.toByteArray();
                if (jpeg.length < 最大长度) {
                    break;
                }
            }
            // Even quality 20 was too large, so the frame is skipped.
            if (jpeg.length >= 最大长度) {
                return;
            }
            datagramSocket = new DatagramSocket();
            datagramSocket.send(new DatagramPacket(jpeg, jpeg.length, InetAddress.getByName(ip), PORT));
        } catch (Exception e) {
            Log.i(TAG, "图像发送失败");
            e.printStackTrace();
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
    }
}
