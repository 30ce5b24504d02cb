package app.core

import android.util.Base64
import android.webkit.JavascriptInterface

/**
 * The page's "mygoAndroid" interface. The injected script hands it the bodies of app-local
 * requests, which wait in RequestRegistry.requestBodies under their id.
 */
class JsBridge(host: WebViewHost) {
  @JavascriptInterface
  fun putBody(id: String, base64: String) {
    RequestRegistry.requestBodies[id] = Base64.decode(base64, Base64.DEFAULT)
  }
}
