/*
 * Turns audio focus changes into play and pause commands for the playback service, and records the
 * current focus in hasAudioFocus.
 */
package app.core;

import android.media.AudioManager;

import dev.mygo.MilkfrogePlaybackService;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    public final MilkfrogePlaybackService service;

    public AudioFocusHandler(MilkfrogePlaybackService service) {
        this.service = service;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        var player = service;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                player.hasAudioFocus = true;
                // ignoreFocus is set only by a transient loss while playback was active, so
                // regaining focus resumes playback once and then clears the flag.
                if (player.ignoreFocus) {
                    player.ignoreFocus = false;
                    player.sendCommand(0L, "play");
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                player.hasAudioFocus = false;
                // A permanent loss clears the flag, so a later gain never resumes playback on its
                // own.
                player.ignoreFocus = false;
                player.sendCommand(0L, "pause");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // A duck request is handled like any transient loss: it pauses instead of lowering the
            // volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                player.hasAudioFocus = false;
                player.ignoreFocus = player.active;
                player.sendCommand(0L, "pause");
                break;
        }
    }
}
