/*
 * Pauses playback when the system broadcasts that audio is becoming noisy, such as when headphones
 * are unplugged.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import dev.mygo.MilkfrogePlaybackService;
import kotlin.jvm.internal.Intrinsics;

public final class BecomingNoisyReceiver extends BroadcastReceiver {
    public final MilkfrogePlaybackService service;

    public BecomingNoisyReceiver(MilkfrogePlaybackService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // Intrinsics.areEqual compares null-safely, so a null intent or null action is ignored.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, AudioManager.ACTION_AUDIO_BECOMING_NOISY)) return;
        // Clearing ignoreFocus stops a later audio focus gain from resuming playback.
        service.ignoreFocus = false;
        service.sendCommand(0L, "pause");
    }
}
