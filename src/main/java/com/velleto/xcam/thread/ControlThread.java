/*
 * Sends one command string, UTF-8 encoded, as a single UDP datagram to the given address on
 * ControlServerThread's port. Each send uses a fresh socket that is closed afterwards. Each
 * command needs its own thread, and failures such as an unresolved address are only logged.
 */
package com.velleto.xcam.thread;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * 远程控制命令发送线程：把一条命令作为一个UDP数据报发给被控手机的 ControlServerThread
 */
public class ControlThread extends Thread {
    private static final String TAG = "ControlThread";

    private final String command; //命令
    private final String ip;      //被控手机地址

    public ControlThread(String command, String ip) {
        this.command = command;
        this.ip = ip;
    }

    @Override
    public void run() {
        DatagramSocket datagramSocket = null;
        try {
            byte[] data = command.getBytes(StandardCharsets.UTF_8);
            // The socket is bound to an ephemeral local port, and no reply is read.
            datagramSocket = new DatagramSocket();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length,
                    InetAddress.getByName(ip), ControlServerThread.PORT);
            datagramSocket.send(datagramPacket);
        } catch (Exception e) {
            Log.i(TAG, "命令发送失败：" + command);
            e.printStackTrace();
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
    }
}
