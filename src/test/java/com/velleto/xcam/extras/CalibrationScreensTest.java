/*
 * Drives the acceleration and gyroscope calibration screens under Robolectric after Gimbal.connect
 * has attached a device to the application, and reads gimbal.lastWrite() to see which bytes the
 * screens sent. The acceleration test feeds gravity readings through the shadow SensorManager. The
 * gyroscope test clicks through its steps. Both then send the success broadcast and follow the
 * timed countdown until the screen finishes. Timing is driven through idleFor, so each assertion
 * is tied to a specific elapsed delay.
 */
package com.velleto.xcam.extras;

import static com.velleto.xcam.extras.Gimbal.idleFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.velleto.xcam.R;
import com.velleto.xcam.activity.AccelerationActivity;
import com.velleto.xcam.activity.GyroscopeActivity;
import com.velleto.xcam.application.XcamApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** AccelerationActivity and GyroscopeActivity with a connected device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationScreensTest {
    /**
     * Both screens react to this action by closing.
     */
    private static final Intent SUCCESS = new Intent("com.velleto.xcam.calibration.successful");
    private Gimbal gimbal;

    @Before
    public void connect() throws Exception {
        // Runs before every test, so each screen starts with a connected device and no recorded
        // write.
        gimbal = Gimbal.connect((XcamApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void levelGravityTurnsTheValueGreenAndSuccessCountsDownAndCloses() {
        // Only created here, so the gravity sensor can be added to the SensorManager before start
        // and resume run.
        ActivityController<AccelerationActivity> c = Robolectric.buildActivity(AccelerationActivity.class).create();
        SensorManager sensors = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        AccelerationActivity a = c.start().resume().visible().get();
        TextView value = a.findViewById(R.id.valueTextView);
        // A reading off level: the value turns red and nothing is sent to the device.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{4f, 8f, 3f}).build());
        assertEquals(ContextCompat.getColor(a, R.color.colorRed), value.getCurrentTextColor());
        assertNull(gimbal.lastWrite());

        // Gravity lies wholly on y, so both angles read 0, the value turns green and a command is
        // written.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0f, 9.8f, 0f}).build());
        idleFor(100);
        assertEquals(a.getString(R.string.pitch_axis) + 0 + "\n" + a.getString(R.string.cross_roller) + 0,
                value.getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.colorGreen), value.getCurrentTextColor());
        assertNotNull(gimbal.lastWrite());

        a.sendBroadcast(SUCCESS);
        // One second after the success broadcast, the dialog's textView2 reads 2 and the screen is
        // still open.
        idleFor(0);
        idleFor(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2", ((TextView) dialog.findViewById(R.id.textView2)).getText().toString());
        assertFalse(a.isFinishing());
        // After another 2.2 seconds the countdown has ended, the acceleration_ps2 toast has shown
        // and the screen is finishing.
        idleFor(2200);
        assertEquals(a.getString(R.string.acceleration_ps2), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void gyroscopeStepsCountDownTellTheDeviceAndCloseOnSuccess() {
        GyroscopeActivity g = Robolectric.setupActivity(GyroscopeActivity.class);
        // nextButton moves to the second step, which makes linearLayout2 visible.
        g.findViewById(R.id.nextButton).performClick();
        assertEquals(View.VISIBLE, g.findViewById(R.id.linearLayout2).getVisibility());
        // The calibration button starts a countdown from 3, and nothing is sent until it ends.
        g.findViewById(R.id.calibrationButton).performClick();
        idleFor(10);
        TextView countDown = g.findViewById(R.id.countDownTextView);
        assertEquals("3", countDown.getText().toString());
        assertNull(gimbal.lastWrite());
        // After 3.2 seconds the countdown is hidden, a wait dialog is showing and an empty command
        // has been written.
        idleFor(3200);
        assertEquals(View.INVISIBLE, countDown.getVisibility());
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertArrayEquals(new byte[0], gimbal.lastWrite());

        // Success dismisses the wait dialog and closes the screen.
        g.sendBroadcast(SUCCESS);
        idleFor(10);
        assertFalse(wait.isShowing());
        assertTrue(g.isFinishing());

        // leaving with the back button during the countdown: no dialog and no command afterwards
        ShadowDialog.reset();
        ActivityController<GyroscopeActivity> left = Robolectric.buildActivity(GyroscopeActivity.class).setup();
        left.get().findViewById(R.id.calibrationButton).performClick();
        // Leaves during the countdown; the screen is then destroyed before the countdown would
        // have ended.
        left.get().findViewById(R.id.goBackTextView).performClick();
        left.pause().stop().destroy();
        ((XcamApplication) RuntimeEnvironment.getApplication()).蓝牙发送数据(new byte[]{7});
        idleFor(3200);
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(new byte[]{7}, gimbal.lastWrite());
    }
}
