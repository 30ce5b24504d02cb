/*
 * Puts the playback service into the foreground under its fixed notification id, and declares the
 * media-playback foreground service type along with it.
 */
package compat;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import dev.mygo.MilkfrogePlaybackService;

public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    /** API 29+: the foreground with the media-playback service type. */
    public static void startForeground(MilkfrogePlaybackService service, Notification notification) {
        service.startForeground(MilkfrogePlaybackService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
