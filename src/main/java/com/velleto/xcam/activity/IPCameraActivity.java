/*
 * Shows a full-screen, landscape live view of frames that arrive as UDP datagrams, and sends
 * camera control commands back to whoever sent them. onCreate binds the views and then starts
 * MyThread. MyThread blocks on a socket bound to SendImageThread.PORT, decodes each datagram as
 * one image and posts it through MainHandler, because only the UI thread may touch imageView. Each
 * button handler starts a new ControlThread with a command name and the current ipname, and the
 * receive thread keeps overwriting ipname with the address of the latest sender. onDestroy closes
 * the socket, which ends the receive loop.
 */
package com.velleto.xcam.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.thread.ControlThread;
import com.velleto.xcam.thread.SendImageThread;
import com.velleto.xcam.utils.MyUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class IPCameraActivity extends AppCompatActivity {

    private ImageView imageView;
    /**
     * Message code for a decoded frame; MainHandler acts only on this value.
     */
    private final int UPDATE_VIEW  = 0;
    /**
     * Receive loop started at the end of onCreate; it must be closed in onDestroy so the bound
     * port is released.
     */
    private MyThread myThread;
    /**
     * Created on the UI thread in onCreate and passed to MyThread, so frames posted from the
     * receive thread are handled on the UI thread.
     */
    private MainHandler mMainHandler = null;

    // 拍照选项
    private TextView defaultOneTextView; // 默认单张
    private TextView delay3sTextView; // 延时3秒
    private TextView delay5sTextView; // 延时5秒
    private TextView panorama90TextView; // 90度全景
    private TextView panorama180TextView; // 180度全景
    private TextView panorama360TextView; // 360度全景
    /**
     * Holds the label text of the last chosen photo option, copied from its TextView when tapped;
     * it starts as the default single-shot label.
     */
    private String photoMode = "默认单张"; // 默认单张模式

    // 录像选项
    private TextView defaultTextView; // 默认
    private TextView video15sTextView; // 15秒
    private TextView video30sTextView; // 30秒
    /**
     * Holds the label text of the last chosen video length option, set the same way as photoMode.
     */
    private String videoMode = "默认"; // 默认录像长度模式

    // 功能开关状态设置
    public boolean trackSign = false; // 追踪开关尚未打开
    /**
     * True while in photo mode; photoOrVideo flips it, and setPicture reads it to pick which
     * options panel to toggle.
     */
    public boolean photoOrVideo = true; // 当前模式为拍照模式

    // 当前IP地址
    private String ipname;


    /**
     * The theme and the full-screen flag are applied before setContentView. The handler is built
     * here with the no-argument constructor so it binds to the UI thread's looper, and it must
     * exist before MyThread, which receives it in its constructor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ActivityTheme);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 隐藏状态栏
        setContentView(R.layout.activity_ipcamera);
        // Initial target for control commands; it is replaced by the sender address once the first
        // frame arrives.
        ipname = MyUtils.getIPCameraAddress(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
        imageView = (ImageView) findViewById(R.id.imageView);
        mMainHandler = new MainHandler();
        defaultOneTextView = (TextView) findViewById(R.id.defaultOneTextView);
        delay3sTextView = (TextView) findViewById(R.id.delay3sTextView);
        delay5sTextView = (TextView) findViewById(R.id.delay5sTextView);
        panorama90TextView = (TextView) findViewById(R.id.panorama90TextView);
        panorama180TextView = (TextView) findViewById(R.id.panorama180TextView);
        panorama360TextView = (TextView) findViewById(R.id.panorama360TextView);

        defaultTextView = (TextView) findViewById(R.id.defaultTextView);
        video15sTextView = (TextView) findViewById(R.id.video15sTextView);
        video30sTextView = (TextView) findViewById(R.id.video30sTextView);

        // getHostIP can return null, in which case string concatenation logs the text null.
        Log.i("Server", "服务器IP：" + getHostIP());
        // If the socket could not be bound, the thread still starts but its loop exits at once, so
        // no frames are shown.
        myThread = new MyThread(mMainHandler);
        myThread.start();

    }

    // 返回函数
    public void goBack(View view) {
        finish();
    }

    // 视频播放函数
    public void play(View view) {
        Intent intent = new Intent(this, MediaActivity.class);
        startActivity(intent);
    }

    // 摄像头切换函数
    public void cameraSwitch(View view) {
        // Each control tap runs its command on a new ControlThread rather than on the UI thread;
        // only the command string differs between handlers.
        new ControlThread("CameraSwitch", ipname).start();
    }

    // 快门函数
    public void shutter(View view) {
        new ControlThread("Shutter", ipname).start();
    }

    // 追踪函数
    public void track(View view) {
        // Flips trackSign and swaps the icon to match. The same Track command is sent in both
        // cases, so the icon only mirrors local state. The view passed in must be the tapped
        // ImageView.
        ImageView trackImageView = (ImageView) view;
        if (trackSign) {
            trackSign = false;
            trackImageView.setImageResource(R.mipmap.distrack);
        } else {
            trackSign = true;
            trackImageView.setImageResource(R.mipmap.track);
        }
        new ControlThread("Track", ipname).start();
    }

    // 拍照/录像模式切换按钮
    public void photoOrVideo(View view) {
        ImageView photoOrVideoImageView = (ImageView) view;
        ImageView setImageView = (ImageView) findViewById(R.id.setImageView);
        ImageView shutterImageView = (ImageView) findViewById(R.id.shutterImageView);

        // Switching mode swaps the mode, settings and shutter icons together. Both options panels
        // are then hidden so no panel from the old mode stays open.
        if (photoOrVideo) {
            photoOrVideo = false;
            photoOrVideoImageView.setImageResource(R.mipmap.video);
            setImageView.setImageResource(R.mipmap.video_set);
            shutterImageView.setImageResource(R.mipmap.video_record);
        } else {
            photoOrVideo = true;
            photoOrVideoImageView.setImageResource(R.mipmap.ic_camera);
            setImageView.setImageResource(R.mipmap.set_picture);
            shutterImageView.setImageResource(R.mipmap.shutter);
        }

        RelativeLayout photoRelativeLayout = (RelativeLayout) findViewById(R.id.photoRelativeLayout);
        RelativeLayout videoRelativeLayout = (RelativeLayout) findViewById(R.id.videoRelativeLayout);
        photoRelativeLayout.setVisibility(View.INVISIBLE);
        videoRelativeLayout.setVisibility(View.INVISIBLE);

    }

    // 设置函数
    public void setPicture(View view) {
        // Opens or closes the options panel that belongs to the current mode.
        RelativeLayout relativeLayout;
        if (photoOrVideo) {
            relativeLayout = (RelativeLayout) findViewById(R.id.photoRelativeLayout);
            } else {
            relativeLayout = (RelativeLayout) findViewById(R.id.videoRelativeLayout);
            }
        // Only VISIBLE and INVISIBLE are toggled; a panel in the GONE state is left as it is.
        if (relativeLayout.getVisibility() == View.VISIBLE){
            relativeLayout.setVisibility(View.INVISIBLE);
            } else if (relativeLayout.getVisibility() == View.INVISIBLE){
                relativeLayout.setVisibility(View.VISIBLE);
            }
    }

    // 左转
    public void goLeft(View view) {
        new ControlThread("GoLeft", ipname).start();
    }

    // 右转
    public void goRight(View view) {
        new ControlThread("GoRight", ipname).start();
    }

    // 默认单张
    public void defaultOne(View view) {
        // Each photo option handler follows the same order: store the label text in photoMode,
        // paint all six labels white, paint the chosen one blue, hide the panel and send its
        // command. The blue step must come after the white reset, or the chosen label would end up
        // white too.
        photoMode = defaultOneTextView.getText().toString();
        defaultOneTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay3sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay5sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama90TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama180TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama360TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        defaultOneTextView.setTextColor(getResources().getColor(R.color.colorBlue));

        RelativeLayout photoRelativeLayout = (RelativeLayout) findViewById(R.id.photoRelativeLayout);
        photoRelativeLayout.setVisibility(View.INVISIBLE);

        new ControlThread("DefaultOne", ipname).start();
    }

    // 延时3秒
    public void delay3s(View view) {
        photoMode = delay3sTextView.getText().toString();
        defaultOneTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay3sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay5sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama90TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama180TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama360TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay3sTextView.setTextColor(getResources().getColor(R.color.colorBlue));

        RelativeLayout photoRelativeLayout = (RelativeLayout) findViewById(R.id.photoRelativeLayout);
        photoRelativeLayout.setVisibility(View.INVISIBLE);

        new ControlThread("Delay3s", ipname).start();
    }

    // 延时5秒
    public void delay5s(View view) {
        photoMode = delay5sTextView.getText().toString();
        defaultOneTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay3sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay5sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama90TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama180TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama360TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay5sTextView.setTextColor(getResources().getColor(R.color.colorBlue));

        RelativeLayout photoRelativeLayout = (RelativeLayout) findViewById(R.id.photoRelativeLayout);
        photoRelativeLayout.setVisibility(View.INVISIBLE);

        new ControlThread("Delay5s", ipname).start();
    }

    // 90度全景
    public void panorama90(View view) {
        photoMode = panorama90TextView.getText().toString();
        defaultOneTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay3sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay5sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama90TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama180TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama360TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama90TextView.setTextColor(getResources().getColor(R.color.colorBlue));

        RelativeLayout photoRelativeLayout = (RelativeLayout) findViewById(R.id.photoRelativeLayout);
        photoRelativeLayout.setVisibility(View.INVISIBLE);

        new ControlThread("Panorama90", ipname).start();
    }

    // 180度全景
    public void panorama180(View view) {
        photoMode = panorama180TextView.getText().toString();
        defaultOneTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay3sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay5sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama90TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama180TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama360TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama180TextView.setTextColor(getResources().getColor(R.color.colorBlue));

        RelativeLayout photoRelativeLayout = (RelativeLayout) findViewById(R.id.photoRelativeLayout);
        photoRelativeLayout.setVisibility(View.INVISIBLE);

        new ControlThread("Panorama180", ipname).start();
    }

    // 360度全景
    public void panorama360(View view) {
        photoMode = panorama360TextView.getText().toString();
        defaultOneTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay3sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        delay5sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama90TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama180TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama360TextView.setTextColor(getResources().getColor(R.color.colorWhite));
        panorama360TextView.setTextColor(getResources().getColor(R.color.colorBlue));

        RelativeLayout photoRelativeLayout = (RelativeLayout) findViewById(R.id.photoRelativeLayout);
        photoRelativeLayout.setVisibility(View.INVISIBLE);

        new ControlThread("Panorama360", ipname).start();
    }

    // 默认
    public void defaultTime(View view) {

        // The video options follow the photo pattern over three labels, storing the chosen label
        // text in videoMode.
        videoMode = defaultTextView.getText().toString();
        defaultTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        video15sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        video30sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        defaultTextView.setTextColor(getResources().getColor(R.color.colorBlue));

        RelativeLayout videoRelativeLayout = (RelativeLayout) findViewById(R.id.videoRelativeLayout);
        videoRelativeLayout.setVisibility(View.INVISIBLE);

        new ControlThread("DefaultTime", ipname).start();
    }

    // 延时拍摄
    public void timeLapse(View view) {

    }

    // 15秒
    public void video15s(View view) {
        videoMode = video15sTextView.getText().toString();
        defaultTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        video15sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        video30sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        video15sTextView.setTextColor(getResources().getColor(R.color.colorBlue));

        RelativeLayout videoRelativeLayout = (RelativeLayout) findViewById(R.id.videoRelativeLayout);
        videoRelativeLayout.setVisibility(View.INVISIBLE);

        new ControlThread("Video15s", ipname).start();
    }

    // 30秒
    public void video30s(View view) {
        videoMode = video30sTextView.getText().toString();
        defaultTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        video15sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        video30sTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        video30sTextView.setTextColor(getResources().getColor(R.color.colorBlue));

        RelativeLayout videoRelativeLayout = (RelativeLayout) findViewById(R.id.videoRelativeLayout);
        videoRelativeLayout.setVisibility(View.INVISIBLE);

        new ControlThread("Video30s", ipname).start();
    }

    // 获得此手机终端IP地址
    public String getHostIP() {
        String hostIp = null ;
        try {
            Enumeration nis = NetworkInterface.getNetworkInterfaces() ;

            InetAddress ia = null ;
            // The hostIp check ends the outer loop once the inner break has found an address.
            while (nis.hasMoreElements() && hostIp == null) {

                NetworkInterface ni = (NetworkInterface) nis.nextElement();

                Enumeration ias = ni.getInetAddresses();

                while ( ias. hasMoreElements()) {

                    ia = (InetAddress) ias. nextElement();

                    // IPv6 addresses are skipped, so a device with only IPv6 addresses gets null.
                    if (ia instanceof Inet6Address) {

                        continue; // skip ipv6
                    }

                    String ip = ia.getHostAddress();

                    if (!"127.0.0.1" .equals(ip)) {
                        hostIp = ip;

                        break ;
                    }
                }
            }

        } catch (SocketException e) {
            Log.i("yao" , "SocketException");
            e.printStackTrace();
        }
        // Null when no address matched or a SocketException was caught.
        return hostIp ;
    }

    /**
     * Owns the UDP socket. The socket is bound in the constructor on the UI thread, and run then
     * loops until close clears run and closes the socket.
     */
    private class MyThread extends Thread {

        /**
         * volatile so that the write made in close on the UI thread is seen by the receive loop.
         */
        private volatile boolean run = true;
        private DatagramSocket datagramSocket;
        /**
         * One 200 KB buffer (204800 bytes) is reused for every datagram. A frame must fit in a
         * single datagram of at most this size, because the socket drops any excess bytes.
         */
        private byte[] rawImagebuff = new byte[1024*200];
        private DatagramPacket datagramPacket;
        private MainHandler mMainHandler;
        private Bitmap bmp = null;

        public MyThread(MainHandler mMainHandler) {
            this.mMainHandler = mMainHandler;
            try {
                // Binding here rather than in run means a bind failure is known before the thread
                // starts.
                datagramSocket = new DatagramSocket(SendImageThread.PORT);
                datagramPacket = new DatagramPacket(rawImagebuff,rawImagebuff.length);
            } catch (IOException e) {
                Log.i("Server", "服务器创建出错");
                e.printStackTrace();
                // Clearing run makes run() return at once instead of using a socket that was never
                // created.
                run = false;
            }
        }

        @Override
        public void run() {
            while (run) {
                try {
                    // Blocks until a datagram arrives. Closing the socket makes this throw; the
                    // exception is logged, then the loop sees run is false and exits.
                    datagramSocket.receive(datagramPacket);
                    // Every frame retargets control commands at its sender, and the button
                    // handlers on the UI thread read this field.
                    ipname = datagramPacket.getAddress().getHostAddress();
                    byte[] rawImage = datagramPacket.getData();
                    // Only the received length is decoded, because the buffer may still hold bytes
                    // from a longer earlier frame. decodeByteArray returns null for data it cannot
                    // decode, and that null is still posted.
                    bmp = BitmapFactory.decodeByteArray(rawImage,0,datagramPacket.getLength());
                    Message message = new Message();
                    message.what = UPDATE_VIEW;
                    message.obj = bmp;
                    // A new Bitmap is made for each frame and handed to the UI thread; bmp keeps
                    // only a reference to the latest one.
                    mMainHandler.sendMessage(message);
                } catch (IOException e) {
                    Log.i("Server", "服务器创建失败");
                    e.printStackTrace();
                }
            }
        }

        public void close() {
            // run is cleared before the socket is closed, so the exception thrown out of receive
            // ends the loop instead of starting another receive.
            run = false;
            try {
                datagramSocket.close();
            } catch (Exception e) {
                Log.i("Server", "服务器销毁出错");
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread and sets each posted frame on imageView; every message, handled or
     * not, is then passed to the base Handler.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_VIEW:
                    Bitmap bitmap = (Bitmap)msg.obj;
                    imageView.setImageBitmap(bitmap);
                    break;
            }
            super.handleMessage(msg);
        }
    }


    @Override
    public void onDestroy() {
        // Closing the socket unblocks the receive thread and frees the port for the next time this
        // screen opens.
        myThread.close();
        super.onDestroy();
    }
}
