package app.core

import android.graphics.Bitmap
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import messaging.MessageSender

/**
 * Reports page state changes and answers app-local requests (https, on a .localhost host) from the core.
 */
class WebViewClientBridge(val host: WebViewHost) : WebViewClient() {
  override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = WebViewHost.notifyPageState(host)

  override fun onPageFinished(view: WebView, url: String?) = WebViewHost.notifyPageState(host)

  override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) = WebViewHost.notifyPageState(host)

  /**
   * Sends the request to the core (message 29: request id, method, URL, header name/value pairs
   * and the body the page script handed over), then waits for setHeaders. The body streams from
   * the core's chunks until completeRequest.
   */
  override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
    val url = request.url
    if (url.scheme != "https" || url.host?.endsWith(".localhost") != true) return null
    val id = RequestRegistry.nextId.incrementAndGet()
    val pending = PendingRequest()
    RequestRegistry.requests[id] = pending
    val headers = request.requestHeaders.orEmpty()
    val bodyKey = headers.keys.firstOrNull { it.equals("X-MyGo-Body", true) }
    val body = bodyKey?.let { RequestRegistry.requestBodies.remove(headers[it]) as ByteArray? } ?: ByteArray(0)
    val message = MessageSender.newMessage(29L, host.nativeId)
    message.writeLong(id)
    message.writeString(request.method)
    message.writeString(url.toString())
    message.writeList(headers.filterKeys { it != bodyKey }.flatMap { listOf(it.key, it.value) })
    message.writeBytes(body)
    MessageSender.send(Looper.myLooper(), message.toByteArray())
    pending.ready.await()
    @Suppress("UNCHECKED_CAST")
    val responseHeaders = pending.responseHeaders as Map<String, String>
    val type = responseHeaders.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
      ?: "application/octet-stream"
    val charset = type.substringAfter("charset=", "").substringBefore(';').trim().ifEmpty { null }
    return WebResourceResponse(
      type.substringBefore(';').trim(), charset, pending.status,
      if (pending.status < 400) "OK" else "Error", responseHeaders, pending.stream
    )
  }
}
