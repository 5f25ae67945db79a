/*
 * Listens for remote-control commands on a fixed UDP port and forwards each datagram's bytes to a
 * Handler as message what 2, with the byte array as obj. The socket is bound in the constructor.
 * run loops until close clears the flag and closes the socket, which wakes the blocked receive.
 */
package com.velleto.xcam.thread;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * 远程控制服务器线程：在UDP端口上接收遥控手机的命令，每条命令的字节以消息 what=2 交给界面的处理程序
 */
public class ControlServerThread extends Thread {
    private static final String TAG = "ControlServerThread";

    public static final int PORT = 6000; //远程控制端口

    private final Handler handler;
    /**
     * Volatile, so the loop sees the flag that close writes from another thread.
     */
    private volatile boolean run = true;
    private DatagramSocket datagramSocket;

    public ControlServerThread(Handler handler) {
        this.handler = handler;
        try {
            datagramSocket = new DatagramSocket(PORT);
        } catch (IOException e) {
            Log.i(TAG, "服务器创建出错");
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Binding failed in the constructor, so the thread ends at once.
        if (datagramSocket == null) {
            return;
        }
        // Datagrams longer than 1024 bytes are cut to this size.
        byte[] buffer = new byte[1024];
        while (run) {
            try {
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                datagramSocket.receive(datagramPacket);
                // Copies just the received length, because the next receive reuses the buffer
                // while the handler may still hold the array.
                byte[] data = Arrays.copyOf(datagramPacket.getData(), datagramPacket.getLength());
                handler.obtainMessage(2, data).sendToTarget();
            } catch (IOException e) {
                // After close, the receive throws; this flag keeps that expected exception out of
                // the log.
                if (run) {
                    Log.i(TAG, "接收命令出错");
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() {
        run = false;
        if (datagramSocket != null) {
            datagramSocket.close();
        }
    }
}
