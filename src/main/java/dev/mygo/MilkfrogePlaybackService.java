/*
 * Runs a foreground Android service that mirrors an externally supplied JSON playback state onto a
 * MediaSession, a media-style notification, a partial wake lock and audio focus. Every user
 * control goes back out as a command message. onStartCommand either enters the foreground with a
 * pending initial state and applies it, or strips the action prefix from a notification intent and
 * forwards the rest through sendCommand. applyState is the central update: it decodes the cover,
 * republishes metadata only when it changed, and holds or drops the wake lock, focus and
 * foreground status according to "active". release tears everything down once, guarded by the
 * released flag, which applyState also checks.
 */
package dev.mygo;

import compat.ForegroundCompat;

import app.core.BecomingNoisyReceiver;
import app.core.AudioFocusHandler;
import app.core.MediaSessionCallback;
import app.core.MediaSessionHandler;
import app.core.MessageBuffer;

import messaging.MessageSender;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;

import org.json.JSONObject;

/**
 * 媒体前台服务 —— 承载 WakeLock、音频焦点、MediaSession 与通知。
 *
 * 一切控制动作经 sendCommand 转发出去，由外部统一处理。
 */
public final class MilkfrogePlaybackService extends Service {

    private static final String CHANNEL_ID = "milkfroge_playback";
    /**
     * Shared by startForeground, notify and cancel, so each update replaces the one notification
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 4108;
    /**
     * Notification intents are built as this prefix plus a command, so "milkfroge.media.next"
     * reaches onStartCommand and is forwarded as "next".
     */
    private static final String ACTION_PREFIX = "milkfroge.media.";

    /**
     * Set in onCreate and cleared to null in release.
     */
    public static MilkfrogePlaybackService instance;

    /**
     * Last applied state; applyState compares incoming fields against it, and sendCommand reads
     * its id.
     */
    @org.jetbrains.annotations.NotNull public JSONObject metadata = new JSONObject();
    public boolean active;
    public boolean foreground;
    /**
     * Once set, it is never cleared, so release and applyState both become no-ops.
     */
    public boolean released;
    /**
     * Base64 text of the cover currently decoded into coverArt; an empty string means no cover.
     */
    @org.jetbrains.annotations.NotNull public String coverData = "";
    public Bitmap coverArt;

    public PowerManager.WakeLock wakeLock;
    public AudioManager audioManager;
    public AudioFocusRequest audioFocusRequest;
    public boolean hasAudioFocus;
    public boolean ignoreFocus; // 为 true 时既不请求也不放弃音频焦点
    public MediaSession session;

    public final BecomingNoisyReceiver noisyReceiver = new BecomingNoisyReceiver(this);

    @Override public final void onCreate() {
    super.onCreate();
    instance = this;

    NotificationChannel channel =
        new NotificationChannel(CHANNEL_ID, "音乐播放", NotificationManager.IMPORTANCE_LOW);
    getSystemService(NotificationManager.class).createNotificationChannel(channel);

    PowerManager powerManager = getSystemService(PowerManager.class);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":playback");
    // With reference counting off, one release drops the lock however many acquires happened,
    // which keeps the isHeld checks consistent.
    wakeLock.setReferenceCounted(false);

    audioManager = getSystemService(AudioManager.class);
    AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
    // With pause-when-ducked set, the system reports duck events to the listener instead of
    // lowering the volume itself.
    audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(new AudioFocusHandler(this))
        .build();

    session = new MediaSession(this, getApplicationInfo().loadLabel(getPackageManager()).toString());
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    session.setPlaybackToLocal(attributes);
    session.setCallback(new MediaSessionCallback(this));
    session.setActive(true);

    // From API 33 the flag-taking overload is used, and RECEIVER_NOT_EXPORTED keeps the receiver
    // private to the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
          Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }
  }

  @Override public final IBinder onBind(Intent intent) {
    // Binding is not supported; the service is only ever started.
    return null;
  }

  @Override public final int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if ("milkfroge.media.start".equals(action)) {
      // 取出待应用的初始状态。
      JSONObject state = MediaSessionHandler.pendingState;
      // The pending state is cleared so it is applied only once.
      MediaSessionHandler.pendingState = null;
      if (state == null) state = new JSONObject();
      // The notification is built from the raw state before applyState runs. For an inactive
      // state, applyState detaches it again at once; for an empty id, it releases the whole
      // service.
      Notification startup = buildNotification(state);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ForegroundCompat.startForeground(this, startup);
      } else {
        startForeground(NOTIFICATION_ID, startup);
      }
      foreground = true;
      applyState(state);
      return START_NOT_STICKY;
    }
    // Any other prefixed action, for example "milkfroge.media.pause", is forwarded as "pause" with
    // position 0.
    if (action != null && action.startsWith(ACTION_PREFIX)) {
      String command = action;
      if (command.startsWith(ACTION_PREFIX)) command = command.substring(ACTION_PREFIX.length());
      // Clearing the flag lets the next active applyState request audio focus again.
      ignoreFocus = false;
      sendCommand(0L, command);
    }
    return START_NOT_STICKY;
  }

  @Override public final void onTaskRemoved(Intent rootIntent) {
    // 停止播放且用户划走任务时才彻底释放；否则保留后台播放。
    if (!active) release();
  }

    @Override public final void onDestroy() {
        // release returns early if it already ran, so a second call here does nothing.
        release();
        super.onDestroy();
    }

  /**
   * Reads id, title, artist, album, duration, cover, active, buffering and position. A missing key
   * reads as an empty string, 0 or false.
   */
  public final void applyState(JSONObject next) {
    if (released) return; // 释放后的排队状态不得重新获取锁或挂起通知。

    // An empty or missing id means there is nothing to play, so the whole service is torn down.
    if (next.optString("id").isEmpty()) {
      release();
      return;
    }

    String nextCover = next.optString("cover");
      // The cover is decoded only when its Base64 text changes. Empty text clears the art, and
      // undecodable image bytes yield a null bitmap.
      if (!nextCover.equals(coverData)) {
        coverArt = nextCover.isEmpty() ? null
          : BitmapFactory.decodeByteArray(Base64.decode(nextCover, Base64.DEFAULT), 0,
              Base64.decode(nextCover, Base64.DEFAULT).length);
        coverData = nextCover;
    }

      // This must run before metadata is overwritten below, since it compares against the
      // previously applied state.
      boolean metadataChanged =
        !metadata.optString("id").equals(next.optString("id"))
          || !metadata.optString("title").equals(next.optString("title"))
          || !metadata.optString("artist").equals(next.optString("artist"))
          || !metadata.optString("album").equals(next.optString("album"))
          || metadata.optLong("duration") != next.optLong("duration")
          || !metadata.optString("cover").equals(nextCover);

      metadata = next;
      active = next.optBoolean("active");

      if (metadataChanged) {
      session.setMetadata(new MediaMetadata.Builder()
          .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, metadata.optString("id"))
          .putString(MediaMetadata.METADATA_KEY_TITLE, metadata.optString("title"))
          .putString(MediaMetadata.METADATA_KEY_ARTIST, metadata.optString("artist"))
          .putString(MediaMetadata.METADATA_KEY_ALBUM, metadata.optString("album"))
          .putLong(MediaMetadata.METADATA_KEY_DURATION, metadata.optLong("duration"))
          .putBitmap(MediaMetadata.METADATA_KEY_ART, coverArt)
          .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverArt)
          .build());
    }

        // Buffering only counts while active. Inactive gives PAUSED, active plus buffering gives
        // BUFFERING, and anything else gives PLAYING.
        boolean buffering = active && metadata.optBoolean("buffering");
        int playbackState = !active
            ? PlaybackState.STATE_PAUSED
            : buffering
                ? PlaybackState.STATE_BUFFERING
                : PlaybackState.STATE_PLAYING;
            // Speed is 1 only while actually playing, so controllers extrapolate from the position
            // plus elapsed time. For example, 30000 ms stays fixed while paused or buffering.
            session.setPlaybackState(new PlaybackState.Builder()
          .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
              | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
              | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
              | PlaybackState.ACTION_SEEK_TO)
          .setState(playbackState, metadata.optLong("position"),
              active && !buffering ? 1f : 0f, SystemClock.elapsedRealtime())
          .build());

      // Built once here and used by both branches below.
      Notification notification = buildNotification(metadata);
    // When inactive, the lock and (unless ignored) focus are dropped. The notification stays
    // visible but leaves the foreground, and since setOngoing gets false it can be swiped away.
    if (!active) {
      if (wakeLock.isHeld()) wakeLock.release();
      if (!ignoreFocus) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
        hasAudioFocus = false;
      }
      if (foreground) stopForeground(STOP_FOREGROUND_DETACH);
      foreground = false;
      getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
      return;
    }

    // Re-entering the foreground on every active update also refreshes the shown notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundCompat.startForeground(this, notification);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    foreground = true;
    if (!wakeLock.isHeld()) wakeLock.acquire();
    // Focus is requested only while not already held. If the request is denied, a pause command
    // goes out instead of playing without focus.
    if (!hasAudioFocus && !ignoreFocus) {
      hasAudioFocus = audioManager.requestAudioFocus(audioFocusRequest)
          == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      // 焦点被拒时请求暂停。
      if (!hasAudioFocus) sendCommand(0L, "pause");
    }
  }

  /**
   * Sends {action, id, position} as JSON, using the current track id, inside a MessageBuffer
   * posted with the calling thread's Looper. Any failure is rethrown unchecked rather than
   * wrapped.
   */
  public final void sendCommand(long position, String action) {
    try {
      String data = new JSONObject()
          .put("action", action)
          .put("id", metadata.optString("id"))
          .put("position", position)
          .toString();
      MessageBuffer message = new MessageBuffer();
      message.writeLong(15L);
      message.writeString("milkfrogeMedia");
      message.writeString("command");
      message.writeString(data);
      MessageSender.send(Looper.myLooper(), message.toByteArray());
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Using the action's hashCode as the request code keeps the PendingIntents for previous, play,
   * pause and next distinct rather than overwriting one another.
   */
  public final PendingIntent createActionIntent(String action) {
    Intent intent = new Intent(this, MilkfrogePlaybackService.class)
        .setAction(ACTION_PREFIX + action);
        return PendingIntent.getService(this, action.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public final void release() {
    if (released) return;
    // The flag is set first, so any nested or later call returns at once. That also stops
    // unregisterReceiver from running twice.
    released = true;
    if (wakeLock.isHeld()) wakeLock.release();
    audioManager.abandonAudioFocusRequest(audioFocusRequest);
    unregisterReceiver(noisyReceiver);
    session.setActive(false);
    session.release();
    stopForeground(STOP_FOREGROUND_REMOVE);
    getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    instance = null;
    // instance is cleared before stopSelf, so it no longer points at a stopping service.
    stopSelf();
  }

  /**
   * Title, artist and play state come from the given state, but the large icon comes from the
   * coverArt field. It should therefore be called after applyState has decoded the cover. The
   * compact view shows actions 0, 1 and 2, which are previous, play/pause and next.
   */
  @org.jetbrains.annotations.NotNull public final Notification buildNotification(@org.jetbrains.annotations.NotNull JSONObject state) {
    boolean playing = state.optBoolean("active");
        PendingIntent contentIntent = null;
        // The launch intent can be null, in which case tapping the notification opens nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
          launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
          Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(state.optString("title"))
            .setContentText(state.optString("artist"))
            .setLargeIcon(coverArt)
            .setContentIntent(contentIntent)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(playing)
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous,
              "上一首", createActionIntent("previous")).build())
            .addAction(new Notification.Action.Builder(
              playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
              playing ? "暂停" : "播放",
              createActionIntent(playing ? "pause" : "play")).build())
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next,
              "下一首", createActionIntent("next")).build())
            .setStyle(new Notification.MediaStyle()
              .setMediaSession(session.getSessionToken())
              .setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }

  // 不经包装地重新抛出受检异常。
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is erased, so the cast never fails and the original exception propagates. The method never
    // returns; callers write "throw sneakyThrow(...)" so the compiler sees the branch end.
    throw (T) thrown;
  }
}
