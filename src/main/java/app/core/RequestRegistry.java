/*
 * Shared state for app-local requests: an id counter, a concurrent map of PendingRequest by id, a
 * second map named requestBodies, and a page script. When window.mygoAndroid exists, and only once
 * per page thanks to the __mygoBodies flag, the script wraps fetch and async XMLHttpRequest.
 * Non-GET, non-HEAD requests that have a body and go to https hosts ending in .localhost are
 * rewritten. Their bytes are turned into a binary string in 0x8000-byte slices, base64-encoded and
 * handed to putBody under a random id. The request is then sent again without a body and with that
 * id in the X-MyGo-Body header.
 */
package app.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RequestRegistry {
   public static final AtomicLong nextId = new AtomicLong();
   /**
    * Keys must be Long values. completeRequest removes entries by a boxed long, so an Integer key
    * would never match.
    */
   public static final ConcurrentHashMap requests = new ConcurrentHashMap();
   public static final ConcurrentHashMap requestBodies = new ConcurrentHashMap();
   // page script that hands the bodies of app-local fetch and XHR requests to the native side
   public static final String injectedScript = "\n(() => {\n  if (!window.mygoAndroid || window.__mygoBodies) return;\n  window.__mygoBodies = true;\n  const app = (u) => { try { const x = new URL(u, location.href); return x.protocol === 'https:' && x.hostname.endsWith('.localhost'); } catch (e) { return false; } };\n  const put = (buf) => {\n    const b = new Uint8Array(buf);\n    let s = '';\n    for (let i = 0; i < b.length; i += 0x8000) s += String.fromCharCode.apply(null, b.subarray(i, i + 0x8000));\n    const id = Date.now().toString(36) + Math.random().toString(36).slice(2);\n    window.mygoAndroid.putBody(id, btoa(s));\n    return id;\n  };\n  const fetch0 = window.fetch;\n  window.fetch = async function (input, init) {\n    const req = new Request(input, init);\n    if (!app(req.url) || req.method === 'GET' || req.method === 'HEAD' || req.body === null) return fetch0.call(this, input, init);\n    const headers = new Headers(req.headers);\n    headers.set('X-MyGo-Body', put(await req.arrayBuffer()));\n    return fetch0.call(this, req.url, { method: req.method, headers, credentials: req.credentials, cache: req.cache,\n      redirect: req.redirect, referrer: req.referrer, signal: req.signal, mode: req.mode });\n  };\n  const open0 = XMLHttpRequest.prototype.open, send0 = XMLHttpRequest.prototype.send;\n  XMLHttpRequest.prototype.open = function (method, url, async) {\n    this.__mygo = { method: String(method).toUpperCase(), url: String(url), async: async !== false };\n    return open0.apply(this, arguments);\n  };\n  XMLHttpRequest.prototype.send = function (body) {\n    const m = this.__mygo;\n    if (!m || !m.async || body == null || m.method === 'GET' || m.method === 'HEAD' || !app(m.url)) return send0.call(this, body);\n    const r = new Response(body), type = r.headers.get('content-type');\n    r.arrayBuffer().then((buf) => {\n      if (type) try { this.setRequestHeader('Content-Type', type); } catch (e) {}\n      this.setRequestHeader('X-MyGo-Body', put(buf));\n      send0.call(this);\n    });\n  };\n})();\n";

   public RequestRegistry() {
   }

   // fails a request that is still waiting for its response and ends its body stream
   public static void completeRequest(long id) throws InterruptedException {
      // The entry is removed first, so a second call for the same id finds nothing and does
      // nothing.
      PendingRequest request = (PendingRequest)requests.remove(id);
      if (request != null) {
         CountDownLatch ready = request.ready;
         // Only a response that is still waiting is failed, so a waiter that was already released
         // keeps its status. The 500 is set before countDown, so the thread woken by the latch
         // sees it.
         if (ready.getCount() > 0L) {
            request.status = 500;
            ready.countDown();
         }

         // The empty array is QueueInputStream's end marker, so a reader blocked on the body gets
         // -1. put declares InterruptedException, which is why the method has a throws clause.
         request.stream.chunks.put(new byte[0]);
      }
   }
}
