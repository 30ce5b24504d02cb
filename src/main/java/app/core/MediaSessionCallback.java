/*
 * Forwards media session transport controls to the playback service as named commands. The long
 * argument carries the seek position and is 0 for every other command.
 */
package app.core;

import android.media.session.MediaSession;

import dev.mygo.MilkfrogePlaybackService;

public final class MediaSessionCallback extends MediaSession.Callback {
    public final MilkfrogePlaybackService service;

    public MediaSessionCallback(MilkfrogePlaybackService service) {
        this.service = service;
    }

    @Override
    public void onPlay() {
        service.sendCommand(0L, "play");
    }

    @Override
    public void onPause() {
        // Pause and stop both clear ignoreFocus, so a later audio focus gain does not undo a pause
        // the user asked for.
        service.ignoreFocus = false;
        service.sendCommand(0L, "pause");
    }

    @Override
    public void onStop() {
        // Stop sends the same pause command rather than a separate stop.
        service.ignoreFocus = false;
        service.sendCommand(0L, "pause");
    }

    @Override
    public void onSkipToNext() {
        service.sendCommand(0L, "next");
    }

    @Override
    public void onSkipToPrevious() {
        service.sendCommand(0L, "previous");
    }

    @Override
    public void onSeekTo(long pos) {
        service.sendCommand(pos, "seek");
    }
}
