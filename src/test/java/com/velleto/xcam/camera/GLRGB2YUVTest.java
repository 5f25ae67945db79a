/*
 * Checks that GLRGB2YUV turns one 360x640 RGBA frame given to 添加数据 into an NV21 buffer from 开始转换,
 * and that 开始转换 returns null whenever no new frame is waiting, both before the first frame and
 * after the frame has been converted once.
 */
package com.velleto.xcam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GL read-back (360x640 RGBA) turned into the NV21 frame the face and tracking code read. */
@RunWith(RobolectricTestRunner.class)
public class GLRGB2YUVTest {

    @Before
    public void loadOpenCV() throws Exception {
        // Class.forName runs MainActivity's static initialisers before each test.
        Class.forName("com.velleto.xcam.activity.MainActivity");
    }

    @Test
    public void RGBA帧转成NV21_Y平面后V和U交错_无新帧时为null() {
        GLRGB2YUV converter = new GLRGB2YUV(null, 360, 640);
        assertNull(converter.开始转换());

        byte[] rgba = new byte[360 * 640 * 4];
        for (int i = 0; i < rgba.length; i += 4) {  // orange: R 200, G 100, B 50
            rgba[i] = (byte) 200;
            rgba[i + 1] = 100;
            rgba[i + 2] = 50;
            rgba[i + 3] = (byte) 255;
        }
        converter.添加数据(rgba);
        byte[] nv21 = converter.开始转换();

        // 360x640 luma bytes plus half as many interleaved chroma bytes: 230400 + 115200 = 345600.
        assertEquals(360 * 640 * 3 / 2, nv21.length);
        int ySize = 360 * 640;
        // Limited-range BT.601: Y = 16 + (65.481·200 + 128.553·100 + 24.966·50)/255 ≈ 122.7; the
        // delta of 3 absorbs rounding.
        assertEquals(123, nv21[0] & 0xff, 3);          // BT.601 luma
        assertEquals(123, nv21[ySize - 1] & 0xff, 3);
        // Cr = 128 + (112·200 − 93.786·100 − 18.214·50)/255 ≈ 175.5 and Cb ≈ 91.2, so V comes
        // before U in each chroma pair.
        assertEquals(175, nv21[ySize] & 0xff, 3);      // V (Cr) first
        assertEquals(91, nv21[ySize + 1] & 0xff, 3);   // then U (Cb)
        assertEquals(175, nv21[nv21.length - 2] & 0xff, 3);
        assertEquals(91, nv21[nv21.length - 1] & 0xff, 3);
        assertNull(converter.开始转换());
    }
}
