/*
 * Device tests drive the running activity through core calls and check both the replies and the
 * Android state the calls change. Core.start gives each test a fresh activity, and Robolectric
 * shadows supply battery, power, network, settings and window values. Each reply is read in the
 * order the app writes it, so the read sequence in a test also fixes the field order of that
 * reply.
 */
package app.core;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.*;
import android.net.*;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import androidx.core.view.WindowInsetsControllerCompat;
import dev.mygo.MyGoActivity;
import encoding.ResponseEncoder;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Device info, system bars, orientation and audio. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static MessageBuffer call(String name, Object... values) {
        // The values are handed on in order, so each test only names the call and its arguments.
        return WindowsTest.call(name, values);
    }

    @Test
    public void batteryReportsLevelChargingAndPowerSave() {
        MyGoActivity act = Core.start();
        BatteryManager bm = act.getSystemService(BatteryManager.class);
        // A capacity of 57 percent is expected back as the fraction 0.57.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        shadowOf(bm).setIsCharging(true);
        shadowOf(act.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        MessageBuffer r = call("getBatteryState");
        assertEquals(0.57, r.readDouble(), 1e-9);
        // The charging and power-save flags follow the level; both were set true above.
        assertTrue(r.readBoolean() && r.readBoolean());
    }

    @Test
    public void networkStateAndItsChangesReachTheCore() {
        MyGoActivity act = Core.start();
        ConnectivityManager cm = act.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network has internet capability here, so the first reply value is true.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        MessageBuffer r = call("getNetworkState");
        assertTrue(r.readBoolean());
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Earlier messages are cleared so that index 0 of kind 16 is the change caused by the loss
        // below.
        dev.mygo.MyGoNative.messages.clear();
        // The callback is the one registered during start; Core.start resets the registered flag,
        // so each start registers again.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(cm.getActiveNetwork());
        // After the capability is removed and the network is lost, the core hears false.
        assertFalse(Core.sent(16).get(0).readBoolean());
    }

    @Test
    public void timeZoneIdIsTheDefaultZone() {
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Core.start();
            assertEquals("Asia/Tokyo", call("getTimeZoneId").readString());
        } finally {
            // The default zone is restored even on failure, because it is JVM-wide and other tests
            // share it.
            TimeZone.setDefault(before);
        }
    }

    @Test
    @Config(qualifiers = "night", fontScale = 1.5f)
    public void displayConfigReportsDarkModeAccentMotionAndScale() {
        MyGoActivity act = Core.start();
        // The animator duration scale is set to zero before the display config is read.
        Settings.Global.putFloat(act.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        MessageBuffer r = call("readDisplayConfig");
        // The night qualifier makes the first flag true.
        assertTrue(r.readBoolean());
        long argb = act.getColor(android.R.color.system_accent1_600) & 0xffffffffL;
        // The ARGB color is rotated left by 8 bits. For example, 0xFF112233 becomes 0x112233FF:
        // alpha moves to the low byte, and the mask keeps the result to 32 bits.
        assertEquals((argb << 8 | argb >>> 24) & 0xffffffffL, r.readLong());
        assertTrue(r.readBoolean());
        assertFalse(r.readBoolean());
        // The font scale of 1.5 from the config comes back unchanged.
        assertEquals(1.5, r.readDouble(), 1e-6);
    }

    @Test
    public void appInfoNamesTheAppItsFoldersAndLocales() {
        MyGoActivity act = Core.start();
        MessageBuffer r = call("getAppInfo");
        String[] s = new String[8];
        // All eight strings must be read in order to reach the locale list; only the app name,
        // package and cache path are checked.
        for (int i = 0; i < 8; i++) s[i] = r.readString();
        assertEquals("MyGo", s[0]);
        assertEquals(act.getPackageName(), s[2]);
        assertEquals(act.getCacheDir().getPath(), s[4]);
        assertEquals(List.of(Locale.getDefault().toLanguageTag()), r.readList());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontMetricsComeFromTheFamilyList() {
        Core.start();
        // The first family doesn't exist, so the serif fallback must supply metrics; the arguments
        // are size 20, weight 700 and italic.
        MessageBuffer r = call("measureFont", "'No Such Font', serif", 20.0, 700L, true);
        double ascent = r.readDouble(), descent = r.readDouble(), xHeight = r.readDouble();
        // A real font has a positive descent and an x-height above zero and below the ascent.
        assertTrue(descent > 0 && xHeight > 0 && xHeight < ascent);
        // The fourth value is skipped; only the fifth is checked to be positive.
        r.readDouble();
        assertTrue(r.readDouble() > 0);
        // The italic request must reach the shared measuring paint.
        assertTrue(TypefaceCache.measurePaint.getTypeface().isItalic());
    }

    private static int lock(MyGoActivity act, long bits) {
        // The reply is ignored; the requested orientation the activity ends up with is returned
        // instead.
        call("setOrientation", bits);
        return act.getRequestedOrientation();
    }

    @Test
    public void aPortraitBitWithALandscapeBitGivesFullUser() {
        MyGoActivity act = Core.start();
        // Bits 5 give full user, and clearing the bits with 0 gives unspecified.
        assertEquals(SCREEN_ORIENTATION_FULL_USER, lock(act, 5));
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, lock(act, 0));
    }

    @Test
    public void statusBarStyleSetsIconsAndFullScreenAndKeepsTheLock() {
        MyGoActivity act = Core.start();
        View decor = act.getWindow().getDecorView();
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(act.getWindow(), decor);
        // Bits 8 are expected later to come back as reverse landscape.
        lock(act, 8);
        call("setStatusBarStyle", "dark", true);
        assertFalse(bars.isAppearanceLightStatusBars() || bars.isAppearanceLightNavigationBars());
        // Full screen hides the bars and lets a swipe show them briefly.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertFalse(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        // A restyle puts the lock back.
        act.setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
        call("setStatusBarStyle", "light", false);
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
        assertTrue(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        // Restyling with full screen off reapplies the earlier lock, even after it was cleared by
        // hand.
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, act.getRequestedOrientation());
    }

    @Test
    public void audioStartsAFloatStereoTrack() {
        Core.start();
        // An empty string reply means the track started; the rate is 48000.
        assertEquals("", call("startAudio", 48000L, 20L).readString());
        AudioTrack track = ResponseEncoder.audioTrack;
        assertEquals(2, track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_FLOAT, track.getAudioFormat());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // A negative rate fails, and the error carries the audio prefix.
        assertTrue(call("startAudio", -1L, 20L).readString().startsWith("audio: "));
    }
}
