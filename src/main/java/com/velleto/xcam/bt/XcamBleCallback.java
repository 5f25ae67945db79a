package com.velleto.xcam.bt;

/**
 * These callbacks report device connect, disconnect and incoming data; data arrives as raw bytes.
 */
public interface XcamBleCallback {
    /**
     * 当手机与锐拍蓝牙连接时，会回调该方法。
     */
    void 锐拍蓝牙连接();

    /**
     * 当手机与锐拍蓝牙断开时，会回调该方法。
     */
    void 锐拍蓝牙断开();

    /**
     * 当手机收到锐拍蓝牙数据时，会回调该方法。
     *
     * @param 数据 收到的数据
     */
    void 收到锐拍蓝牙数据(byte[] 数据);
}
