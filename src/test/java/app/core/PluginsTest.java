package app.core;

import static app.core.DialogsFilesTest.assertReply;
import static app.core.DialogsFilesTest.w;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.os.PowerManager;
import dev.mygo.MilkfrogePlaybackService;
import dev.mygo.keystore.InMemoryKeyStore;
import java.security.Security;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPowerManager;

/** Secrets, plug-in calls and the media playback service. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /** The keystore is there, as on a device. */
    @Before
    public void installTheKeystore() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new InMemoryKeyStore());
    }

    @After
    public void releaseThePlayer() {
        MediaSessionHandler.pendingState = null;
        if (MilkfrogePlaybackService.instance != null) MilkfrogePlaybackService.instance.release();
    }

    /** A loaded secret as "data restored error". */
    private static String load(String key) {
        MessageBuffer r = Core.call("loadSecret", w("mail", key));
        return new String(r.readBytes()) + " " + r.readBoolean() + " " + r.readString();
    }

    @Test
    public void secretRoundTripMissingAndDamaged() {
        Core.start();
        assertEquals("", Core.call("storeSecret", w("mail", "token", "s3cret".getBytes())).readString());
        assertEquals("s3cret true ", load("token"));
        assertEquals(" false ", load("other"));
        AppBridge.getAppContext().getSharedPreferences("mygo.secrets", Context.MODE_PRIVATE).edit()
                .putString("mail\u0000token", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=").commit();
        assertTrue(load("token").startsWith(" false mygo: keystore: "));
    }

    private static MessageBuffer plugin(String name, String method, String json) throws Exception {
        Core.call("callPlugin", w(21L, name, method, json));
        return Core.last(14);
    }

    @Test
    public void unknownPluginOrMethodGetsAnError() throws Exception {
        Core.start();
        assertReply(plugin("camera", "open", "{}"), 21, "", "no plugin camera in this app", "NoPlugin");
        assertReply(plugin("milkfrogeMedia", "rewind", "{}"), 21, "", "rewind", "NoMethod");
        assertEquals(2, Core.sent(14).size());
    }

    /** A 1x1 PNG, as the core sends covers. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /** An active update starts the service; the system then creates and starts it. */
    private static MilkfrogePlaybackService play() throws Exception {
        Core.start();
        assertReply(plugin("milkfrogeMedia", "update", "{id:s1,title:Song,artist:Band,active:true,cover:'" + PNG + "'}"), 21, "null");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("milkfroge.media.start", start.getAction());
        return Robolectric.buildService(MilkfrogePlaybackService.class, start).create().startCommand(0, 1).get();
    }

    private static String lastCommand() throws Exception {
        MessageBuffer message = Core.last(15);
        assertEquals("milkfrogeMedia", message.readString());
        assertEquals("command", message.readString());
        JSONObject command = new JSONObject(message.readString());
        assertEquals("s1", command.getString("id"));
        return command.getString("action");
    }

    private static Notification posted(Service service) {
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(MilkfrogePlaybackService.NOTIFICATION_ID);
    }

    @Test
    public void updateRunsTheService() throws Exception {
        MilkfrogePlaybackService service = play();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.getLargeIcon());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A paused state detaches the notification and lets the wake lock go.
        plugin("milkfrogeMedia", "update", "{id:s1,title:Song,active:false}");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(posted(service));
    }

    @Test
    public void notificationActionNoiseAndFocusSendCommands() throws Exception {
        MilkfrogePlaybackService service = play();
        shadowOf(service).getLastForegroundNotification().actions[2].actionIntent.send();
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        assertEquals("next", lastCommand());
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(service.getPackageName()));
        Core.idle();
        assertEquals("pause", lastCommand());
        // After a transient loss the gain plays again.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(service.audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("play", lastCommand());
    }

    @Test
    public void closeReleasesEverything() throws Exception {
        MilkfrogePlaybackService service = play();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        plugin("milkfrogeMedia", "close", "");
        assertNull(MilkfrogePlaybackService.instance);
        assertFalse(lock.isHeld() || service.session.isActive());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(posted(service));
        assertNotNull(shadowOf(service.audioManager).getLastAbandonedAudioFocusRequest());
    }
}
