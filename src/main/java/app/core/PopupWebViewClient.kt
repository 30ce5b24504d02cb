package app.core

import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import messaging.MessageSender

/**
 * The client of a popup's throwaway WebView: its first URL goes to the core (message 31, with
 * whether a user gesture opened it), and the popup is dropped.
 */
class PopupWebViewClient(val host: WebViewHost, val userGesture: Boolean) : WebViewClient() {
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    val message = MessageSender.newMessage(31L, host.nativeId)
    message.writeString(request.url.toString())
    message.writeBoolean(userGesture)
    MessageSender.send(Looper.myLooper(), message.toByteArray())
    view.destroy()
    return true
  }
}
