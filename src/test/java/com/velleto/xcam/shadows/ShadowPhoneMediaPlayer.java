/*
 * Adds the camera click sound to Robolectric's media player: when a data source equals that file,
 * media info is registered for it before the normal handling runs, and every other source passes
 * through unchanged.
 */
package com.velleto.xcam.shadows;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's media player for a Robolectric run (the host's part): Robolectric's player, with
 * the system's camera click sound present (a phone has it; the host has no /system). The app's
 * screens open it through RingtoneManager.getRingtone, which gives null when it can't be played.
 */
@Implements(MediaPlayer.class)
public class ShadowPhoneMediaPlayer extends ShadowMediaPlayer {

    private static final DataSource CAMERA_CLICK =
            DataSource.toDataSource("file:///system/media/audio/ui/camera_click.ogg");

    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (CAMERA_CLICK.equals(dataSource)) {
            // MediaInfo(150, 0) is added before super.doSetDataSource, so the info is present when
            // the source is set.
            addMediaInfo(dataSource, new MediaInfo(150, 0));
        }
        super.doSetDataSource(dataSource);
    }
}
