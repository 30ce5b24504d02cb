/*
 * The launcher activity wires its window into the shared AppBridge state, then acts as the single
 * Android entry point that turns system callbacks into core messages. onCreate fills AppBridge
 * (contexts, root layout, back state, media plug-in), tracks window insets, and starts extracting
 * resources on a background thread. Picker and save results are matched to waiting callbacks by
 * request code. Permission results are routed the same way. Notification taps arrive through
 * onCreate or onNewIntent and are forwarded by tag. Back presses pick the first handler that
 * applies: page stack, edit sheet, web view, or the system default.
 */
package dev.mygo

import android.app.Activity
import android.content.Intent
import android.content.MutableContextWrapper
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.core.view.WindowInsetsCompat
import app.core.AppBridge
import app.core.BackState
import app.core.LayoutChangeListener
import app.core.MediaSessionHandler
import app.core.MessageBuffer
import app.core.NativeEditView
import app.core.NativeViewFactory
import app.core.ResourceExtractor
import app.core.TaskRunnable
import app.core.UriCopyTask
import app.core.WebViewHost
import app.core.WindowRegistry
import encoding.ResponseEncoder
import messaging.MessageSender

/**
 * The launcher activity: it sets AppBridge up, hands the bundled resources to the core, and routes
 * activity results, permission results, back presses and notification taps.
 */
class MyGoActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    AppBridge.appContext = applicationContext
    // Views are built on this wrapper around the activity rather than on the activity itself;
    // AppBridge keeps it for later view creation.
    AppBridge.contextWrapper = MutableContextWrapper(this)
    val root = FrameLayout(AppBridge.contextWrapper)
    root.addOnLayoutChangeListener(LayoutChangeListener())
    // The safe area and the keyboard come from the window insets as they change.
    root.setOnApplyWindowInsetsListener { _, insets ->
      val compat = WindowInsetsCompat.toWindowInsetsCompat(insets)
      // System bars and display cutout are merged into one safe-area value; the keyboard is kept
      // separately, so each window can lay out around both.
      AppBridge.safeAreaInsets = compat.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
      AppBridge.imeInsets = compat.getInsets(WindowInsetsCompat.Type.ime())
      // Every known window relayouts on each inset change, because a keyboard or a rotation can
      // move the safe area at any time.
      for (window in AppBridge.windows.values) window.onLayout()
      insets
    }
    setContentView(root)
    AppBridge.rootLayout = root
    AppBridge.activity = this
    // A back state already held by AppBridge survives a new activity instance; a fresh one is
    // created only when none exists.
    AppBridge.backState = AppBridge.backState ?: BackState()
    NativeViewFactory.plugins["milkfrogeMedia"] = MediaSessionHandler()
    AppBridge.applyStatusBarStyle()
    AppBridge.registerNetworkCallback()
    // Resource extraction runs on its own thread, so onCreate doesn't wait for the copy to finish.
    Thread(ResourceExtractor(applicationContext, 0)).start()
    // The launching intent is checked here, and later intents in onNewIntent, so a tap is reported
    // whether or not the activity already existed.
    notificationTapped(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    notificationTapped(intent)
  }

  /** A tap on a posted notification sends its tag to the core (message 17). */
  private fun notificationTapped(intent: Intent?) {
    val tag = intent?.getStringExtra("mygo.notification") ?: return
    val message = MessageBuffer()
    message.writeLong(17L)
    message.writeString(tag)
    // The looper is passed so MessageSender can tell the core whether this runs on the main
    // thread.
    MessageSender.send(Looper.myLooper(), message.toByteArray())
  }

  override fun onDestroy() {
    // The slot is cleared only when it still points to this instance; if another activity has
    // already registered itself, that reference stays.
    if (AppBridge.activity === this) AppBridge.activity = null
    super.onDestroy()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // When the back state doesn't say it can go back, the system default runs instead.
    if (AppBridge.backState?.canGoBack != true) return super.onBackPressed()
    val stack = WindowRegistry.visibleStack()
    val top = AppBridge.findTopmostWindow()
    // Only a stack with more than one page takes the back; for example, with 3 pages the page at
    // index 2 is the one moved.
    if (stack != null && stack.pages.size > 1) {
      WindowRegistry.movePage(stack, stack.pages.size - 1, true)
    } else if (top is NativeEditView && top.handlesBack) {
      // The sheet takes back through its own key path, as Escape (the back key has no name there).
      top.inputView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
      top.inputView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE))
    } else if (top is WebViewHost) {
      top.webView.goBack()
    }
    // The back state is refreshed after every handled press, since the stack, sheet or web history
    // may have changed.
    AppBridge.updateBackState()
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    val uri = data?.data
    // The picked files, several when the picker allows it; none is a cancel. (FileChooserParams.parseResult
    // needs the WebView provider and reads only the single data URI.)
    val uris = ArrayList<Uri>()
    // Clip data holds each item of a multi-select; for 3 chosen files, uris gets 3 entries.
    data?.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
    // The single data URI is used only when the clip gave nothing, so a file is never added twice.
    if (uris.isEmpty() && uri != null) uris.add(uri)
    if (requestCode == 28027) {
      // A cancel or an empty pick hands null to the callback, not an empty array.
      WebViewHost.fileCallback?.onReceiveValue(uris.takeIf { resultCode == RESULT_OK && it.isNotEmpty() }?.toTypedArray())
      // The callback is dropped after one answer, so a later result can't reach it again.
      WebViewHost.fileCallback = null
      return
    }
    // Removing the entry means each open request is answered at most once; an unknown code falls
    // through to the save map.
    val picked = AppBridge.openDocumentCallbacks.remove(requestCode)
    if (picked != null) {
      when {
        resultCode != RESULT_OK || uris.isEmpty() ->
          MessageSender.send(Looper.myLooper(), ResponseEncoder.encodeFileResult(picked, emptyList<String>(), ""))
        // A folder can't be copied: its tree URI is the reply.
        DocumentsContract.isTreeUri(uris[0]) ->
          MessageSender.send(Looper.myLooper(), ResponseEncoder.encodeFileResult(picked, listOf(uris[0].toString()), ""))
        else -> Thread(TaskRunnable(uris, picked, 0)).start()
      }
      return
    }
    // A code that is in neither map is ignored. A save reads only the single data URI, never the
    // clip items.
    val save = AppBridge.saveFileCallbacks.remove(requestCode) ?: return
    if (resultCode != RESULT_OK || uri == null) {
      MessageSender.send(Looper.myLooper(), ResponseEncoder.encodeFileResult(save.first, emptyList<String>(), ""))
    } else {
      // The copy runs off the main thread; UriCopyTask is given the target URI and both parts of
      // the stored entry.
      Thread(UriCopyTask(uri, save.first, save.second)).start()
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // An empty result array counts as denied, as does any single denial among several permissions.
    val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    when (requestCode) {
      28026 -> {
        val waiting = AppBridge.pendingPermissionRequests
        // The queue is swapped out before the loop, so requests added meanwhile wait for the next
        // result instead of being lost.
        AppBridge.pendingPermissionRequests = ArrayList()
        for (request in waiting) {
          if (granted) AppBridge.showNotification(request)
          else MessageSender.send(Looper.myLooper(), ResponseEncoder.encodeNotificationResult(request.offset, "mygo: notifications are not allowed"))
        }
      }
      28028 -> {
        // With no web permission pending, the result is dropped.
        val request = WebViewHost.pendingPermission ?: return
        WebViewHost.pendingPermission = null
        if (granted) WebViewHost.grantAsked(request) else request.deny()
      }
      else -> {
        @Suppress("UNCHECKED_CAST")
        val callback = NativeViewFactory.permissionCallbacks.remove(requestCode) as ((Boolean) -> Unit)? ?: return
        callback(granted)
      }
    }
  }
}
