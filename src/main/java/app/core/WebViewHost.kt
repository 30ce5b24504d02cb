/*
 * Wraps a WebView in a FrameLayout and configures it from a SettingsRecord: JavaScript and
 * storage, popups, zoom, user agent, debugging and autoplay. Bridge objects report navigation,
 * titles and permission prompts back to the core. notifyPageState sends URL, title and navigation
 * flags as message 27. Per-record document-start scripts are tracked in scriptHandles so they can
 * be replaced, and onLayout keeps the WebView inset by margins from computeInsets.
 */
package app.core

import android.content.MutableContextWrapper
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import messaging.MessageSender

/**
 * The record's startTime is used as the native id given to the base class.
 */
class WebViewHost(context: MutableContextWrapper, stmt: SettingsRecord) : BoundsReporter(context, stmt.startTime) {
  val container = FrameLayout(context)
  val webView = WebView(context)
  val documentScripts = stmt.keyframes.toSet()
  var scriptHandles = ArrayList<ScriptHandler>()
  var defaultUserAgent = ""
  val appUserAgent = stmt.subtitleText

  init {
    webView.apply {
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        mediaPlaybackRequiresUserGesture = !stmt.clickable
        setSupportMultipleWindows(true)
        setJavaScriptCanOpenWindowsAutomatically(true)
        setSupportZoom(stmt.focusable)
        builtInZoomControls = stmt.focusable
        displayZoomControls = false
        // The platform default is captured here, before setUserAgent below replaces it, so an
        // empty user agent can restore it later.
        defaultUserAgent = userAgentString
      }
    }
    setUserAgent(stmt.titleText)
    WebView.setWebContentsDebuggingEnabled(stmt.visible)
    webView.addJavascriptInterface(JsBridge(this), "mygoAndroid")
    webView.webViewClient = WebViewClientBridge(this)
    webView.webChromeClient = WebChromeBridge(this)
    setDocumentStartScripts(stmt.constraints, stmt.ids)
    // The RequestRegistry script is kept outside scriptHandles, so later setDocumentStartScripts
    // calls leave it in place.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      WebViewCompat.addDocumentStartJavaScript(webView, RequestRegistry.injectedScript, setOf("*"))
    }
    // Night mode gets opaque 0xFF121212; otherwise -1, which as an ARGB int is opaque white.
    this.backgroundColor = if ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) 0xFF121212.toInt() else (-1)
    container.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
  }

  override fun getAnchorView(): View = container

  override fun applyBackgroundColor(background: Int) {
    container.setBackgroundColor(background)
    webView.setBackgroundColor(background)
  }

  override fun onLayout() {
    val i = computeInsets()
    val flp = webView.layoutParams as FrameLayout.LayoutParams
    // Margins are left i[1], top i[0], right i[3] and bottom the larger of i[2] and i[4].
    // layoutParams is reassigned only on a difference, avoiding a relayout request on every pass,
    // while publishMetrics still runs each time.
    if (flp.leftMargin != i[1] || flp.topMargin != i[0] || flp.rightMargin != i[3] || flp.bottomMargin != maxOf(i[2], i[4])) {
      flp.setMargins(i[1], i[0], i[3], maxOf(i[2], i[4]))
      webView.layoutParams = flp
    }
    publishMetrics()
  }

  override fun destroy() {
    webView.stopLoading()
    webView.removeJavascriptInterface("mygoAndroid")
    webView.destroy()
  }

  fun setDocumentStartScripts(sources: List<String>, flags: List<String>) {
    // Old scripts are removed first, even when the feature check then fails and nothing is
    // re-added.
    scriptHandles.forEach { it.remove() }
    scriptHandles = ArrayList()
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      sources.forEachIndexed { index, raw ->
        val flag = flags.getOrElse(index) { "" }
        // 'e' defers the script until the DOM is parsed; without 'a' it runs in the top frame only
        val posted = if ('e' in flag) {
          "document.readyState==='loading'?document.addEventListener('DOMContentLoaded',function(){$raw},{once:true}):(function(){$raw})();"
        } else raw
        // Flag "ea" wraps the source in a DOMContentLoaded handler that runs in every frame. A
        // flag of "" or a missing entry leaves the source unwrapped but guarded to the top window.
        val src = if ('a' in flag) posted else "if(window===window.top){$posted}"
        scriptHandles.add(WebViewCompat.addDocumentStartJavaScript(webView, src, setOf("*")))
      }
    }
  }

  fun setUserAgent(ua: String) {
    // With ua empty, a default D and appUserAgent "Extra", the string becomes "D Extra"; an empty
    // appUserAgent leaves the chosen string alone.
    val custom = ua.ifEmpty { defaultUserAgent }
    webView.settings.userAgentString = if (appUserAgent.isNotEmpty()) "$custom $appUserAgent" else custom
  }

  companion object {
    fun notifyPageState(host: WebViewHost) {
      val web = host.webView
      val url = web.url.orEmpty()
      val title = web.title.orEmpty()
      // Any progress below 100 counts as loading.
      val loading = web.progress < 100
      val canGoBack = web.canGoBack()
      val canGoForward = web.canGoForward()
      val buf = MessageBuffer()
      // The message is written in order: id 27, native id, url, title, loading, canGoBack,
      // canGoForward. A null url or title is written as an empty string.
      buf.writeLong(27L)
      buf.writeLong(host.nativeId)
      buf.writeString(url)
      buf.writeString(title)
      buf.writeBoolean(loading)
      buf.writeBoolean(canGoBack)
      buf.writeBoolean(canGoForward)
      MessageSender.send(Looper.myLooper(), buf.toByteArray())
      AppBridge.updateBackState()
    }

    /**
     * These companion fields are shared by every host, so only one chooser callback and one
     * pending permission request exist at a time.
     */
    var fileCallback: ValueCallback<Array<Uri>>? = null
    var pendingPermission: PermissionRequest? = null

    /** Grants only the camera and microphone, the resources the core and the user were asked about. */
    fun grantAsked(request: PermissionRequest) = request.grant(request.resources.filter {
      it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
    }.toTypedArray())
  }
}
