/*
 * Handles WebView browser-chrome callbacks for one WebViewHost. Popups get a child WebView, and
 * window closing and title changes become core messages keyed by the host's nativeId. Permission
 * prompts first ask the core synchronously, then request any missing Android runtime permissions
 * through AppBridge.activity, storing the callback or request for the later result. File choosing
 * goes to the activity, and console output goes to Log.
 */
package app.core

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import dev.mygo.MyGoNative

import encoding.ResponseEncoder
import messaging.MessageSender

class WebChromeBridge(val host: WebViewHost): WebChromeClient() {
  /**
   * The child is handed back through the transport in msg.obj before the message is sent;
   * returning true reports that a window was created.
   */
  override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, msg: Message): Boolean {
    val child = WebView(view.context).apply {
      webViewClient = PopupWebViewClient(host, isUserGesture)
    }
    (msg.obj as WebView.WebViewTransport).webView = child
    msg.sendToTarget()
    return true
  }

  override fun onCloseWindow(window: WebView) {
    val buf = MessageBuffer()
    // Message 32 carries only the host's id.
    buf.writeLong(32L)
    buf.writeLong(host.nativeId)
    MessageSender.send(Looper.myLooper(), buf.toByteArray())
  }

  override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
    val enc = ResponseEncoder.encodePermission(host.nativeId, ResponseEncoder.encodeKind("geolocation"), origin)
    val buf = MyGoNative.event(enc, Looper.myLooper() == Looper.getMainLooper())?.let { MessageBuffer(it) }
    // A missing reply counts as refusal; the final false means the decision is not retained.
    if (buf?.readBoolean() != true) {
      callback.invoke(origin, false, false)
      return
    }
    val done: (Boolean) -> Unit = { allowed -> callback.invoke(origin, allowed, false) }
    val activity = AppBridge.activity
    if (activity == null) done(false) else {
      // Only location permissions not yet granted are requested, and if both are already granted
      // the prompt is allowed at once.
      val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).filterNot {
        activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
      }.toTypedArray()
      if (perms.isEmpty()) done(true) else {
        // The result arrives later under this request code
        val requestCode = NativeViewFactory.nextPermissionRequestCode++
        NativeViewFactory.permissionCallbacks[requestCode] = done
        activity.requestPermissions(perms, requestCode)
      }
    }
  }

  override fun onPermissionRequest(request: PermissionRequest) {
    // Only camera and microphone reach the core; other resources are dropped here and are also
    // left out by grantAsked.
    val resources = request.resources.mapNotNull {
      when (it) {
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "camera"
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "microphone"
        else -> null
      }
    }
    val enc = ResponseEncoder.encodePermission(host.nativeId, resources, request.origin.toString())
    val buf = MyGoNative.event(enc, Looper.myLooper() == Looper.getMainLooper())?.let { MessageBuffer(it) }
    if (buf?.readBoolean() != true) request.deny()
    else {
      val required = resources.map {
        if (it == "camera") Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
      }
      val missing = required.filter {
        host.context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
      }
      val activity = AppBridge.activity
      // With nothing missing the request is granted; with permissions missing but no activity to
      // ask through, it is denied.
      if (missing.isEmpty() || activity == null) {
        if (missing.isEmpty()) WebViewHost.grantAsked(request) else request.deny()
      } else {
        // Only one pending request is held, and a newer one replaces it.
        WebViewHost.pendingPermission = request
        activity.requestPermissions(missing.toTypedArray(), 28_028)
      }
    }
  }

  override fun onShowFileChooser(
    view: WebView,
    callback: ValueCallback<Array<Uri>>,
    params: WebChromeClient.FileChooserParams
  ): Boolean {
    val activity = AppBridge.activity ?: return false
    // An earlier chooser callback is settled with null before it is replaced, so its page is not
    // left waiting.
    WebViewHost.fileCallback?.onReceiveValue(null)
    WebViewHost.fileCallback = callback
    return try {
      activity.startActivityForResult(
        params.createIntent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE),
        28_027
      )
      true
    } catch (e: Exception) {
      WebViewHost.fileCallback = null
      false
    }
  }

  override fun onReceivedTitle(view: WebView, title: String) = WebViewHost.notifyPageState(host)

  /**
   * Levels below warning are folded into INFO, and returning true marks the message handled.
   */
  override fun onConsoleMessage(m: ConsoleMessage): Boolean {
    Log.println(
      when (m.messageLevel()) {
        ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
        ConsoleMessage.MessageLevel.WARNING -> Log.WARN
        else -> Log.INFO
      },
      "mygo",
      "console: ${m.message()} (${m.sourceId()}:${m.lineNumber()})"
    )
    return true
  }
}
