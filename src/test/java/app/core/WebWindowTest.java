/*
 * Robolectric tests for one web window, created through createWindow under id 7. They cover its
 * WebView settings, scripts and user agent, the page state sent on a title, app-local requests
 * answered by the core, popups, permissions, the file chooser and page capture. Each test opens
 * the window with open, then plays the core's side by reading recorded messages with Core.last and
 * answering with Core.call. Interceptions that block until the core replies run on their own
 * thread through a FutureTask, so the test thread stays free to reply. Permission and chooser
 * dialogs are answered through the shadow activity's result delivery.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.mygo.MyGoActivity;
import dev.mygo.MyGoNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebWindowTest {
    /** A web window 7 with one keyframe, one script for all frames, a user agent and the app suffix. */
    private static WebViewHost open(String userAgent) {
        Core.start();
        // The values are written in the order createWindow reads them; an empty reply string means
        // the window was made, and the host is then looked up under the same id 7.
        MessageBuffer reply = Core.call("createWindow", r -> {
            r.writeLong(7);
            r.writeBoolean(false);
            r.writeBoolean(false);
            r.writeLong(0);
            r.writeBoolean(false);
            r.writeList(List.of("k"));
            r.writeList(List.of("window.x=1"));
            r.writeList(List.of("a"));
            // The caller's agent goes before the suffix App/1, which is why the settings show them
            // joined with a space, as in Custom/2 App/1.
            r.writeString(userAgent);
            r.writeString("App/1");
            r.writeBoolean(false);
            r.writeBoolean(true);
            r.writeBoolean(false);
            r.writeBoolean(true);
            r.writeLong(0);
            r.writeString("");
            r.writeString("");
        });
        assertEquals("", reply.readString());
        return AppBridge.INSTANCE.getWebWindow(7);
    }

    @Test
    public void webWindowTakesSettingsScriptsAndUserAgent() {
        WebViewHost host = open("Custom/2");
        ShadowWebView web = shadowOf(host.getWebView());
        WebSettings settings = host.getWebView().getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.supportZoom() && settings.getBuiltInZoomControls());
        assertEquals("Custom/2 App/1", settings.getUserAgentString());
        // The bridge object is registered under mygoAndroid; putBody is later reached through this
        // same object.
        assertTrue(web.getJavascriptInterface("mygoAndroid") instanceof JsBridge);

        // An empty user agent restores the stock one, still with the app suffix.
        Core.call("setUserAgent", r -> { r.writeLong(7); r.writeString(""); });
        assertEquals(host.getDefaultUserAgent() + " App/1", settings.getUserAgentString());
        Core.call("loadUrl", r -> { r.writeLong(7); r.writeString("https://app.localhost/"); });
        assertEquals("https://app.localhost/", web.getLastLoadedUrl());

        // Removing the window destroys the WebView and takes the JavaScript interface off it, so
        // nothing can call the bridge afterwards.
        Core.call("removeWindow", r -> r.writeLong(7));
        assertTrue(web.wasDestroyCalled());
        assertNull(web.getJavascriptInterface("mygoAndroid"));
    }

    @Test
    public void pageStateIsSentOnATitle() throws Exception {
        WebViewHost host = open("");
        Core.call("loadUrl", r -> { r.writeLong(7); r.writeString("https://app.localhost/a"); });
        // Two history entries put the back-forward list at index 1, which is what lets the state
        // report back possible and forward not.
        shadowOf(host.getWebView()).pushEntryToHistory("https://app.localhost/0");
        shadowOf(host.getWebView()).pushEntryToHistory("https://app.localhost/a");
        // Receiving a title is what triggers the state message, read here as the last one recorded
        // under 27.
        shadowOf(host.getWebView()).getWebChromeClient().onReceivedTitle(host.getWebView(), "A");
        MessageBuffer m = Core.last(27);
        assertEquals(7, m.readLong());
        assertEquals("https://app.localhost/a", m.readString());
        // Robolectric's WebView gives its URL as the title and no progress; with two entries it can go
        // back, not forward.
        assertEquals("https://app.localhost/a", m.readString());
        assertTrue(m.readBoolean());
        assertTrue(m.readBoolean());
        assertFalse(m.readBoolean());
    }

    @Test
    public void putBodyThenAnAppLocalRequestIsAnsweredByHeadersAndChunks() throws Exception {
        WebViewHost host = open("");
        ShadowWebView web = shadowOf(host.getWebView());
        ((JsBridge) web.getJavascriptInterface("mygoAndroid")).putBody("b1", Base64.encodeToString("hi".getBytes(), 0));
        WebViewClient client = web.getWebViewClient();
        // A URL off app.localhost is not intercepted: null lets the WebView load it itself.
        assertNull(client.shouldInterceptRequest(host.getWebView(), request("https://example.com/", Map.of())));
        // Interception of an app-local URL blocks until the core completes the request, so it runs
        // on another thread while this thread answers as the core.
        FutureTask<WebResourceResponse> answer = new FutureTask<>(() -> client.shouldInterceptRequest(host.getWebView(),
            request("https://app.localhost/api", Map.of("X-MyGo-Body", "b1"))));
        new Thread(answer).start();
        MessageBuffer m = Core.last(29);
        assertEquals(7, m.readLong());
        // The request id ties the later setHeaders, writeRequestBody and completeRequest calls to
        // this interception.
        long id = m.readLong();
        assertEquals("POST", m.readString());
        assertEquals("https://app.localhost/api", m.readString());
        // The X-MyGo-Body header is consumed rather than forwarded, so the header list is empty
        // and the body is the stored bytes of hi.
        assertEquals(List.of(), m.readList());
        assertArrayEquals("hi".getBytes(), m.readBytes());

        Core.call("setHeaders", r -> {
            r.writeLong(id);
            r.writeLong(201);
            // Headers go as a flat name, value list; the two X-A values end up joined as "1, 2",
            // and the Content-Type splits into MIME type text/plain and encoding utf-8.
            r.writeList(List.of("Content-Type", "text/plain; charset=utf-8", "X-A", "1", "X-A", "2"));
        });
        // Chunks are appended in order and an empty one adds nothing, so the body reads as abc.
        for (String chunk : new String[] {"ab", "", "c"}) {
            Core.call("writeRequestBody", r -> { r.writeLong(id); r.writeBytes(chunk.getBytes()); });
        }
        // Completing the request ends the body stream and lets the waiting interception return its
        // response.
        Core.call("completeRequest", r -> r.writeLong(id));
        // The ten-second bound makes a reply that never comes fail the test instead of hanging it.
        WebResourceResponse response = answer.get(10, TimeUnit.SECONDS);
        assertEquals(201, response.getStatusCode());
        assertEquals("text/plain", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        assertEquals("1, 2", response.getResponseHeaders().get("X-A"));
        assertArrayEquals("abc".getBytes(), response.getData().readAllBytes());
    }

    @Test
    public void completeRequestFailsARequestThatWaits() throws Exception {
        WebViewHost host = open("");
        FutureTask<WebResourceResponse> answer = new FutureTask<>(() -> shadowOf(host.getWebView()).getWebViewClient()
            .shouldInterceptRequest(host.getWebView(), request("https://app.localhost/x", Map.of("Accept", "*/*"))));
        new Thread(answer).start();
        MessageBuffer m = Core.last(29);
        m.readLong();
        long id = m.readLong();
        m.readString();
        m.readString();
        // Headers other than the body key reach the core unchanged, as a flat name, value list.
        assertEquals(List.of("Accept", "*/*"), m.readList());
        // Completing with no setHeaders first answers status 500 with an empty body, so read()
        // gives -1 at once.
        Core.call("completeRequest", r -> r.writeLong(id));
        WebResourceResponse response = answer.get(10, TimeUnit.SECONDS);
        assertEquals(500, response.getStatusCode());
        assertEquals(-1, response.getData().read());
    }

    @Test
    public void popupUrlAndCloseGoToTheCore() throws Exception {
        WebViewHost host = open("");
        // The transport carries the child WebView back out of onCreateWindow, the way the platform
        // hands a new window to window.open.
        WebView.WebViewTransport transport = host.getWebView().new WebViewTransport();
        WebChromeClient chrome = shadowOf(host.getWebView()).getWebChromeClient();
        assertTrue(chrome.onCreateWindow(host.getWebView(), false, true,
            Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView child = transport.getWebView();
        // The child's first navigation is taken over (true): its URL goes to the core with window
        // 7 and a true flag, and the child WebView is then destroyed.
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request("https://b.test/", Map.of())));
        MessageBuffer popup = Core.last(31);
        assertEquals(7, popup.readLong());
        assertEquals("https://b.test/", popup.readString());
        assertTrue(popup.readBoolean());
        assertTrue(shadowOf(child).wasDestroyCalled());
        // Closing the window sends only the owning window id 7, recorded under 32.
        chrome.onCloseWindow(host.getWebView());
        assertEquals(7, Core.last(32).readLong());
    }

    @Test
    public void permissionDeniedByTheCoreIsNotAskedOfTheUser() throws Exception {
        WebViewHost host = open("");
        MyGoActivity activity = (MyGoActivity) AppBridge.INSTANCE.getActivity();
        boolean[] allow = {false};
        // Every reply from the core is stubbed as one byte taken from allow[0], so the test flips
        // the core's verdict between calls.
        MyGoNative.responder = m -> new byte[] {(byte) (allow[0] ? 1 : 0)};
        List<Boolean> results = new ArrayList<>();
        WebChromeClient chrome = shadowOf(host.getWebView()).getWebChromeClient();
        // Geolocation first asks the core with the permission list and origin; with the core
        // saying no, the callback gets false and no system dialog is opened.
        chrome.onGeolocationPermissionsShowPrompt("https://a.localhost", (origin, granted, retain) -> results.add(granted));
        MessageBuffer m = Core.last(28);
        assertEquals(7, m.readLong());
        assertEquals(List.of("geolocation"), m.readList());
        assertEquals("https://a.localhost", m.readString());
        assertEquals(List.of(false), results);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Allowed by the core, the user is asked under a permission request code and grants.
        allow[0] = true;
        chrome.onGeolocationPermissionsShowPrompt("https://a.localhost", (origin, granted, retain) -> results.add(granted));
        // Answering with 0 grants each permission the dialog named, which adds true to results.
        answer(activity, 0);
        // The camera (beside a resource the core is not asked about) is asked under 28028, and the user refuses.
        List<String> granted = new ArrayList<>();
        PermissionRequest camera = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://a.localhost"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_MIDI_SYSEX}; }
            public void grant(String[] resources) { results.add(true); granted.addAll(List.of(resources)); }
            public void deny() { results.add(false); }
        };
        // Only video capture maps to a core permission, camera; MIDI sysex is left out of the list
        // sent to the core.
        chrome.onPermissionRequest(camera);
        m = Core.last(28);
        m.readLong();
        assertEquals(List.of("camera"), m.readList());
        // The camera dialog is opened under request code 28028, so its result can be routed back
        // to this request.
        assertEquals(28028, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(activity, -1);
        // Reading results in order: geolocation denied by the core, geolocation granted by the
        // user, camera refused by the user.
        assertEquals(List.of(false, true, false), results);
        // Granted by the user, or held already, only the camera is given.
        chrome.onPermissionRequest(camera);
        // A user grant passes only VIDEO_CAPTURE to grant; the third request, with CAMERA already
        // held, also grants VIDEO_CAPTURE alone, giving two entries.
        answer(activity, 0);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onPermissionRequest(camera);
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);
    }

    /** The user answers the permission dialog last opened, the same for each permission. */
    private static void answer(Activity activity, int result) {
        // The dialog is the activity's latest start for a result; its names extra lists the
        // permissions it asked for.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Each permission gets the same result, 0 for granted or -1 for denied, following the
        // PackageManager values.
        Arrays.fill(results, result);
        // The reply carries the names and results under the platform's permission extras, which is
        // the shape the activity reads as a permission result.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void fileChooserResultIsDelivered() {
        WebViewHost host = open("");
        MyGoActivity activity = (MyGoActivity) AppBridge.INSTANCE.getActivity();
        List<Uri[]> chosen = new ArrayList<>();
        // True means the chooser is taken on, and chosen::add will get the picked URIs later.
        assertTrue(shadowOf(host.getWebView()).getWebChromeClient().onShowFileChooser(host.getWebView(), chosen::add,
            new WebChromeClient.FileChooserParams() {
                public int getMode() { return MODE_OPEN_MULTIPLE; }
                public String[] getAcceptTypes() { return new String[0]; }
                public boolean isCaptureEnabled() { return false; }
                public CharSequence getTitle() { return null; }
                public String getFilenameHint() { return null; }
                public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            }));
        // The chooser is started under request code 28027 with multi-select on, since the mode is
        // MODE_OPEN_MULTIPLE.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(28027, started.requestCode);
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri file = Uri.parse("content://files/1");
        // A single data URI comes back to the callback as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, chosen.get(0));
        // After delivery the stored callback is cleared, so a later result cannot reach it a
        // second time.
        assertNull(WebViewHost.Companion.getFileCallback());
    }

    @Test
    public void captureGivesAPngOfASizedViewAndAnErrorForAClosedWindow() throws Exception {
        WebViewHost host = open("");
        // WebView hands layout to its provider, so the size is set directly.
        host.getWebView().setRight(40);
        host.getWebView().setBottom(30);
        // The page is captured from window 7 with request id 3, and the reply recorded under 22
        // echoes that id.
        Core.call("capturePage", r -> { r.writeLong(7); r.writeLong(3); });
        MessageBuffer m = Core.last(22);
        assertEquals(3, m.readLong());
        // In a PNG file, bytes 1 to 3 are the ASCII letters PNG after the lead byte, so this
        // checks that the image was encoded.
        assertEquals("PNG", new String(m.readBytes(), 1, 3));
        assertEquals("", m.readString());

        Core.call("removeWindow", r -> r.writeLong(7));
        // With the window gone, the reply still echoes id 4 but carries no bytes and an error
        // string.
        Core.call("capturePage", r -> { r.writeLong(7); r.writeLong(4); });
        m = Core.last(22);
        assertEquals(4, m.readLong());
        assertEquals(0, m.readBytes().length);
        assertEquals("mygo: the window is closed", m.readString());
    }

    private static WebResourceRequest request(String url, Map<String, String> headers) {
        // Every request reports POST whatever the URL, so only the URL and headers vary between
        // tests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
