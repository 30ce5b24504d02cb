/*
 * Connects a native core to Android's UI and system services. The core calls `call` with a name
 * and encoded request bytes, and the matching handler reads its arguments through
 * MessageBuffer-based readers. The handler then either writes a reply into the returned buffer or
 * later sends an asynchronous message through MessageSender. Shared state lives on this object:
 * the activity and root layout, the windows map keyed by window id, request-code maps for picker
 * results, and queued notification requests. Window handlers work together with WindowRegistry's
 * stacks, tabs and titles maps, and updateBackState is re-run after changes that alter what back
 * can do. appContext and rootLayout are lateinit, and several handlers reply with an error or a
 * default value when no activity is attached.
 */
package app.core

import actions.ActionRunnable
import actions.MenuListener
import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Base64
import android.view.ActionMode
import android.view.Choreographer
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import dev.mygo.MyGoActivity
import dev.mygo.MyGoNative
import encoding.ResponseEncoder
import messaging.MessageSender
import results.ViewResult
import selection.ActionMenuHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.jvm.internal.Ref
import kotlin.math.max
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Singleton holding the bridge's state. Asynchronous replies sent through MessageSender are tagged
 * with the calling thread's Looper, so the thread a handler runs on travels with each such reply.
 */
object AppBridge {
    @JvmStatic
    lateinit var rootLayout: FrameLayout
    @JvmStatic
    lateinit var appContext: Context
    var activity: MyGoActivity? = null

    /**
     * Every live window, keyed by the id the core gave it in createWindow. removeWindow takes
     * entries out, and findTopmostWindow, getWebWindow and getSheetById all look windows up here.
     */
    @JvmField
    val windows = HashMap<Long, BoundsReporter>()
    /**
     * Notification requests waiting for the POST_NOTIFICATIONS permission. postNotification asks
     * for the permission only when this list goes from empty to one entry, so later requests wait
     * on the same prompt.
     */
    var pendingPermissionRequests = ArrayList<Record>()

    /**
     * Context used to build windows and tab hosts in createWindow and createTabs. It is also the
     * fallback for resolveThemeColor when no activity is attached.
     */
    lateinit var contextWrapper: MutableContextWrapper

    /**
     * Set by setStatusBarStyle. "dark" and "light" force the bar icon colour; any other value
     * follows the system night mode.
     */
    var themeMode = "auto"

    // hides the system bars; read in applyStatusBarStyle
    var fullScreen = false

    // current orientation
    var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    // request code counter for startActivityForResult
    var requestCounter = 0

    /**
     * Request code of an open-document intent, mapped to the core's sequence number for that
     * picker.
     */
    val openDocumentCallbacks = HashMap<Int, Long>()

    /**
     * Request code of a create-document intent, mapped to the core's sequence number and the value
     * read from the request's type field.
     */
    val saveFileCallbacks = HashMap<Int, Pair<Long, String>>()

    @JvmField
    var safeAreaInsets: Insets = Insets.NONE

    /**
     * Initialised from safeAreaInsets, which is Insets.NONE at this point, so both start at zero
     * on every side.
     */
    @JvmField
    var imeInsets: Insets = safeAreaInsets

    /**
     * Reapplies bar icon colour, bar visibility and the requested orientation from themeMode,
     * fullScreen and orientation. It does nothing while no activity is attached; setStatusBarStyle
     * calls it after storing new values.
     */
    @JvmStatic
    fun applyStatusBarStyle() {
        val act = activity ?: return
        val win = act.window
        val windowController = WindowInsetsControllerCompat(win, win.decorView)

        val nightMask = act.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        val isSystemDark = nightMask == Configuration.UI_MODE_NIGHT_YES

        // A light bar appearance means dark icons, so a dark theme gets light icons. With "auto"
        // in a night configuration the icons turn light; otherwise they are dark.
        val useDarkIcons = when (themeMode) {
            "dark" -> false
            "light" -> true
            else -> !isSystemDark
        }

        windowController.isAppearanceLightStatusBars = useDarkIcons
        windowController.isAppearanceLightNavigationBars = useDarkIcons

        // In full screen, bars hidden below can be revealed briefly by a swipe and then hide
        // again.
        windowController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        if (fullScreen) {
            windowController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            windowController.show(0x207)
        }

        // Orientation is reapplied here too, so a value stored by setOrientation while no activity
        // existed takes effect the next time the style is applied.
        act.requestedOrientation = orientation
    }
    /**
     * The flag is set before registering, so a second call returns early even if the first
     * registration threw.
     */
    fun registerNetworkCallback() {
        if (networkCallbackRegistered) return
        networkCallbackRegistered = true
        val supplier = StateSupplier(0)
        getConnectivityManager().registerDefaultNetworkCallback(NetworkCallbackAdapter(supplier))
    }

    /**
     * Returns the screen size in density-independent units: x and y are pixel sizes divided by the
     * density, and z is the density itself. For example, 1080×2400 px at density 2.625 gives about
     * 411.4×914.3, with z 2.625.
     */
    fun getScreenSize(): Vec3 {
        val out = Vec3()
        out.x = 0.0
        out.y = 0.0
        out.z = 0.0

        val dm = appContext.resources.displayMetrics

        val scale = dm.density.toDouble()

        out.x = dm.widthPixels.toDouble() / scale
        out.y = dm.heightPixels.toDouble() / scale
        out.z = scale
        return out
    }

    /**
     * Reads one colour attribute from the activity's theme, or from contextWrapper when no
     * activity is attached. It returns -1 when the attribute holds no colour, and the TypedArray
     * is recycled before returning.
     */
    @JvmStatic
    fun resolveThemeColor(attr: Int): Int {
        val ctx: Context = activity ?: contextWrapper
        val array = ctx.obtainStyledAttributes(intArrayOf(attr))
        val color = array.getColor(0, -1)
        array.recycle()
        return color
    }

    /**
     * Recomputes backState.canGoBack and then notifies its listener. The visible stack is found by
     * scanning rootLayout's children from the top down: a TabHost yields its selected stack, a
     * PageStack yields itself, and the first hit wins. With no backState it returns without
     * notifying.
     */
    @JvmStatic
    fun updateBackState() {
        val top = findTopmostWindow()
        val state = backState ?: return
        var stack: PageStack? = null
        var i = rootLayout.childCount - 1
        while (i > -1) {
            val c = rootLayout.getChildAt(i)
            // getOrNull keeps an out-of-range selected index from throwing; such a host is skipped
            // like any child that is not a stack.
            stack = if (c is TabHost)
                c.stacks.getOrNull(c.selected)
            else c as? PageStack
            if (stack != null) break
            i--
        }
        // back is possible when the visible stack holds more than one page,
        // or the topmost window can handle it itself
        state.canGoBack = if (stack != null && stack.pages.size > 1) {
            true
        } else if (top is NativeEditView && top.handlesBack) {
            true
        } else {
            (top as? WebViewHost)?.webView?.canGoBack() == true
        }
        state.listener?.invoke()
    }

    /**
     * The walk ends at rootLayout or at the first ancestor that is not a ViewGroup. A view outside
     * rootLayout therefore gets a depth built only from the chain it has.
     */
    private fun windowDepth(start: View?): Double {
        var d = 0.0
        var c = start

        while (c != null && c != rootLayout) {
            val p = c.parent as? ViewGroup ?: break
            // Each level up to rootLayout adds one base-64 digit holding that view's child index,
            // and the index nearest rootLayout ends up most significant. For example, child 2 of a
            // view that is child 1 of rootLayout gives 1+2/64 = 1.03125. Depth is 0 for a view
            // with no ViewGroup parent.
            d = p.indexOfChild(c) + d / 64
            c = p
        }
        return d
    }

    /**
     * Returns the shown window whose anchor view sits highest in rootLayout's stacking order, as
     * scored by windowDepth. Hidden windows are ignored. The first shown window is taken even at
     * depth 0, and ties keep the one met first in the HashMap's iteration order. Returns null when
     * nothing is shown.
     */
    @JvmStatic
    fun findTopmostWindow(): BoundsReporter? {
        var top: BoundsReporter? = null
        var topDepth = 0.0
        for (window in windows.values) {
            if (!window.anchorView.isShown) continue
            val d = windowDepth(window.anchorView)
            if (top == null || d > topDepth) {
                top = window
                topDepth = d
            }
        }
        return top
    }

    /**
     * Null both for unknown ids and for windows that are not web view hosts.
     */
    @JvmStatic
    fun getWebWindow(windowId: Long): WebViewHost? = windows[windowId] as? WebViewHost

    @JvmStatic
    fun getConnectivityManager(): ConnectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Sends the chosen index to the core at most once per BooleanRef. showDialog gives one ref to
     * all of a dialog's handlers; whichever call arrives here first flips it, and later calls with
     * the same ref send nothing.
     */
    @JvmStatic
    fun sendDialogResult(replied: Ref.BooleanRef, request: DialogRequest, choice: Long) {
        if (!replied.element) {
            replied.element = true
            val message = MessageSender.newMessage(40L, request.id)
            message.writeLong(choice)
            val out = message.toByteArray()
            MessageSender.send(Looper.myLooper(), out)
        }
    }

    /**
     * Cancels every notification this app has posted, whatever its channel or tag.
     */
    fun cancelNotifications() {
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancelAll()
    }

    /**
     * Opens the system create-document screen with the suggested file name and a MIME type guessed
     * from its extension. With no activity, the core gets an immediate file result carrying an
     * error. Otherwise the sequence and type are stored under the request code, so the activity
     * result for that code can be tied back to this request.
     */
    fun saveFile(request: ResultHeader) {
        val name = request.json as String
        val sequence = request.id
        val act = activity
        if (act == null) {
            val out = ResponseEncoder.encodeFileResult(sequence, emptyList<Any>(), "mygo: no window to save from")
            MessageSender.send(Looper.myLooper(), out)
            return
        }
        // The counter cycles 1, 2 … 255, 0, so request codes run from 28160 to 28415 and are
        // shared with openDocumentPicker. A code reused while an older entry is still in a map
        // overwrites that entry.
        requestCounter = requestCounter + 1 and 0xFF
        val id = 28160 + requestCounter
        saveFileCallbacks[id] = Pair(sequence, request.type as String)
        // The extension is lower-cased first, so "PDF" and "pdf" give the same type. An unknown or
        // missing extension falls back to application/octet-stream.
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(File(name).extension.lowercase())
            ?: "application/octet-stream"
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_TITLE, name)
        @Suppress("DEPRECATION")
        act.startActivityForResult(intent, id)
    }

    /**
     * Hands a local file to any app that can view it, through a chooser. The file is exposed
     * through the FileProvider authority built from the package name; that call throws
     * IllegalArgumentException for a path outside the provider's configured roots. The read grant
     * lets the chosen app open the content URI. Returns silently when no activity is attached.
     */
    fun viewFile(msg: TextMatcher) {
        val act = activity ?: return
        val f = File(msg.text)
        val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.mygo.files", f)
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(f.extension.lowercase())
            ?: "application/octet-stream"
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        act.startActivity(Intent.createChooser(view, null))
    }

    /**
     * Shares files and optional text through the system chooser. The reply to the core is keyed by
     * request.timestamp.
     */
    fun shareFiles(request: Envelope) {
        val paths = request.extra as List<String>
        val count = request.timestamp
        val act = activity
        if (act == null) {
            val out = ResponseEncoder.encodeShareResult(count, "mygo: no window to share from")
            MessageSender.send(Looper.myLooper(), out)
            return
        }
        // Title and body are joined with a newline, skipping empty ones: ("Hi", "") gives "Hi",
        // and ("Hi", "there") gives "Hi\nthere".
        val text = listOf(request.title, request.body).filter { s -> s.isNotEmpty() }.joinToString("\n")
        val uris: List<Uri> = paths.map { path ->
            FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.mygo.files",
                File(path)
            )
        }
        val intent = when {
            uris.size > 1 -> Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))

            uris.size == 1 -> {
                val mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(File(paths[0]).extension.lowercase())
                    ?: "application/octet-stream"
                Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uris[0])
            }

            else -> Intent(Intent.ACTION_SEND).setType("text/plain")
        }
        // The URIs are also placed in clipData, so the read grant covers every shared file and not
        // only the first stream.
        if (uris.isNotEmpty()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.clipData = ClipData.newRawUri(null, uris[0]).apply {
                uris.drop(1).forEach { u -> addItem(ClipData.Item(u)) }
            }
        }
        if (text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
        try {
            // Success is reported as soon as the chooser starts, not when the user finishes
            // sharing. The second argument tells MyGoNative.event whether this is the main thread;
            // a failure to start goes back through MessageSender instead.
            act.startActivity(Intent.createChooser(intent, null))
            val ok = ResponseEncoder.encodeShareResult(count, "")
            MyGoNative.event(ok, Looper.myLooper() == Looper.getMainLooper())
        } catch (exception: Exception) {
            val out = ResponseEncoder.encodeShareResult(count, exception.toString())
            MessageSender.send(Looper.myLooper(), out)
        }
    }

    /**
     * Opens the system document or folder picker. With no activity, the core gets an empty file
     * list and an empty error at once.
     */
    fun openDocumentPicker(request: Snapshot) {
        val sequence = request.version
        val act = activity
        if (act == null) {
            val out = ResponseEncoder.encodeFileResult(sequence, emptyList<Any>(), "")
            MessageSender.send(Looper.myLooper(), out)
            return
        }
        requestCounter = requestCounter +1 and 0xFF
        val id = 28160 + requestCounter
        openDocumentCallbacks[id] = sequence

        val intent: Intent = if (request.pinned) {
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        } else {
            val mimes = (request.entries as List<String>).mapNotNull { e ->
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(e.lowercase())
            }.distinct()

            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (mimes.size == 1) mimes[0] else "*/*")
                .apply {
                    if (mimes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.active)
                }
        }
        @Suppress("DEPRECATION")
        act.startActivityForResult(intent, id)
    }

    /**
     * Copies a content URI into dir under the provider's display name, or "file" when none is
     * given. Slashes become underscores so the name stays a single entry in dir, and an existing
     * file of that name is overwritten. A null input stream makes the !! throw
     * NullPointerException, while stream errors surface as IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyUriToFile(uri: Uri, dir: File): File {
        var name = "file"
        appContext.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { name = it }
        }
        name = name.replace('/', '_')
        val out = File(dir, name)
        appContext.contentResolver.openInputStream(uri)!!.use { inn ->
            FileOutputStream(out).use { outs ->
                inn.copyTo(outs)
            }
        }
        return out
    }

    /**
     * Drives a multi-title toolbar for a page. The first call with titles saves a TitleState
     * holding the toolbar's previous title and whether this call had to create the toolbar. An
     * empty list undoes that, either removing a toolbar it created or restoring the old title.
     * Every path returns ViewResult(2), including when the window, stack or page is not found.
     */
    fun setToolbarTitles(request: BitSet64): ViewResult {
        val window = windows.get(request.bits) ?: return ViewResult(2)
        val titles = request.next as List<String>
        val s = WindowRegistry.stacks[window.nativeId] ?: return ViewResult(2)
        val idx = s.pages.indexOfFirst { it.window === window }
        if (idx < 0) return ViewResult(2)
        val ps = s.pages[idx]
        val bar = ps.content
        val titleStates = WindowRegistry.titles
        val prev = titleStates[window.nativeId]
        // Empty titles end multi-title mode; without a saved state there is nothing to undo.
        if (titles.isEmpty()) {
            if (prev == null) return ViewResult(2)
            titleStates.remove(window.nativeId)
            ps.toolbar?.let { b ->
                if (prev.created) {
                    bar.removeView(b)
                    ps.toolbar = null
                } else {
                    b.setTitle(prev.title)
                    // The restored toolbar gets TitleAction(window, 1) only when the page is not
                    // the first in its stack; the first page gets no action.
                    WindowRegistry.setToolbarAction(b, if (idx > 0) TitleAction(window, 1) else null)
                }
            }
            return ViewResult(2)
        }
        var created = false
        var b = ps.toolbar
        // State is saved only once per window, so later calls keep the original title for
        // restoring, while count is refreshed on every call.
        if (prev == null) {
            created = b == null
            if (b == null) {
                b = WindowRegistry.createToolbar(window, titles[0])
                // A new toolbar goes in at index 0 of the page content, above the window, filling
                // the width with wrapped height.
                bar.addView(b, 0, LinearLayout.LayoutParams(-1, -2))
                ps.toolbar = b
                WindowRegistry.refreshTabs()
            }
            titleStates[window.nativeId] = TitleState(
                titles.size,
                b.title?.toString() ?: "",
                created
            )
        }
        titleStates[window.nativeId]?.count = titles.size
        b!!.setTitle(titles[0])
        // With more than one title the action is kind 2. A single title on a page past the first
        // gets kind 3, and a single title on the first page gets none.
        if (titles.size > 1) WindowRegistry.setToolbarAction(b, TitleAction(window, 2))
        else if (idx > 0) WindowRegistry.setToolbarAction(b, TitleAction(window, 3))
        else WindowRegistry.setToolbarAction(b, null)
        return ViewResult(2)
    }

    /**
     * Sets a plain toolbar title, but does nothing while setToolbarTitles holds a TitleState for
     * the window, so a multi-title toolbar is not overwritten. Pages without a toolbar are left
     * alone.
     */
    fun setToolbarTitle(request: BitSet64) {
        val window: BoundsReporter = this.windows.get(request.bits) ?: return
        val s = request.next as String
        if (WindowRegistry.titles.containsKey(window.nativeId)) return
        val s2 = WindowRegistry.stacks[window.nativeId] ?: return
        val ps = s2.pages.firstOrNull { it.window === window } ?: return
        ps.toolbar?.setTitle(s)
    }

    /**
     * Rebuilds the toolbar menu from parallel label and icon lists, clearing the old items first
     * so repeated calls replace the menu. Each item's id and order are its list index, which is
     * what the click listener receives. Icons are Base64 image bytes, and an empty string or
     * undecodable image leaves the item without one. icons must have at least as many entries as
     * labels.
     */
    fun setToolbarMenu(request: ResultHeader) {
        val windowID = request.id
        val window = this.windows.get(windowID) ?: return
        val s = WindowRegistry.stacks[window.nativeId] ?: return
        val ps = s.pages.firstOrNull { it.window === window } ?: return
        val bar = ps.toolbar ?: return
        bar.menu.clear()
        val labels = request.type as List<String>
        val icons = request.json as List<String>
        for (i in labels.indices) {
            val item = bar.menu.add(0, i, i, labels[i])
            val px = Base64.decode(icons[i], Base64.DEFAULT)
            if (px.isNotEmpty()) {
                val bmp = BitmapFactory.decodeByteArray(px, 0, px.size)
                if (bmp != null) {
                    item.setIcon(BitmapDrawable(window.context.resources, bmp))
                }
            }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        bar.setOnMenuItemClickListener(MenuListener(request))
    }

    /**
     * Maps a lock bit set to an orientation: bits 1 and 2 count as bar, bits 4 and 8 as side.
     * Traced through the chain: 0 gives unspecified, and any mix of bar and side bits (for example
     * 5) gives full user. 1 is portrait, 2 reverse portrait, 3 sensor portrait, 4 landscape, 8
     * reverse landscape and 12 sensor landscape; anything else, such as 16, gives unspecified. The
     * value is kept for applyStatusBarStyle even without an activity.
     */
    fun setOrientation(request: Position) {
        val lock = request.position.toInt()
        val bar = lock and 3 != 0
        val side = lock and 12 != 0
        orientation =
            if (lock == 0) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else if (bar && side) ActivityInfo.SCREEN_ORIENTATION_FULL_USER else if (lock == 1) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else if (lock == 2) ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT else if (lock == 3) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else if (lock == 4) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else if (lock == 8) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else if (side) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.requestedOrientation = orientation
    }

    fun setWindowBackground(request: Span) {
        val window = this.windows.get(request.start) ?: return
        // Named infix operators evaluate left to right, so the shift happens before the mask. This
        // turns RRGGBBAA into Android's AARRGGBB: 0x11223344 becomes 0x44112233.
        window.backgroundColor = ((request.end ushr 8 and 0xffffffL or ((request.end and 0xffL) shl 24))).toInt()
        window.applyBackgroundColor(window.backgroundColor)
        val s = WindowRegistry.stacks[window.nativeId] ?: return
        val ps = s.pages.firstOrNull { it.window === window }
        ps?.toolbar?.setBackgroundColor(window.backgroundColor)
        // Stacks outside a tab host stop here. When the window is the top page of the selected
        // tab's stack, focusPage runs again.
        val ts = s.tabs ?: return
        if (ts.stacks.getOrNull(ts.selected) !== s) return
        if (s.pages.lastOrNull()?.window === window) WindowRegistry.focusPage(window)
    }

    /**
     * Shows a native alert for a core request and answers with the index of the chosen item.
     */
    fun showDialog(request: DialogRequest) {
        val text = request.text
        val cancelIndex = request.cancelIndex
        val detail = request.detail
        val title = request.title
        val act = activity
        if (act == null) {
            // With no activity, the core is answered at once with cancelIndex, as if the dialog
            // were dismissed.
            val message = MessageSender.newMessage(40L, request.id)
            message.writeLong(cancelIndex)
            val out = message.toByteArray()
            MessageSender.send(Looper.myLooper(), out)
            return
        }
        // Without a title, text becomes the heading and detail the message. With a title, text and
        // detail are joined by a blank line, or text alone is the message when detail is empty.
        val mainLabel = if (title.isEmpty()) text else title
        val rest =
            if (title.isEmpty()) detail else if (detail.isNotEmpty()) "$text\n\n$detail" else text
        val reply = Ref.BooleanRef()
        val b = AlertDialog.Builder(act)
            .setTitle(mainLabel)
        if (rest.isNotEmpty()) b.setMessage(rest)
        val layout = request.items as List<String>
        // Up to three choices become buttons in the order ChoiceComparator gives. The first sorted
        // choice is positive, the cancel index or the third sorted choice is negative, and
        // anything else is neutral. AlertDialog holds one button per role, so a later choice for
        // an already-used role takes that button's place.
        if (layout.size <= 3) {
            val sit = (0 until layout.size).sortedWith(ChoiceComparator(request))
            for (index in sit.withIndex()) {
                val i = index.value
                val sendReply = DialogChoiceHandler(i, reply, request)
                when {
                    index.index == 0 -> b.setPositiveButton(
                        layout[i],
                        DialogClickListener(sendReply, 0)
                    )

                    (i.toLong() == cancelIndex || index.index == 2) -> b.setNegativeButton(
                        layout[i],
                        DialogClickListener(sendReply, 1)
                    )

                    else -> b.setNeutralButton(layout[i], DialogClickListener(sendReply, 2))
                }
            }
        } else {
            // More than three choices show as a list handled by ChoiceClickListener.
            b.setItems(
                layout.toTypedArray(),
                ChoiceClickListener(request, reply)
            )
        }
        // The cancel listener gets the same request and flag as the choice handlers.
        b.setOnCancelListener(CancelListener(request, reply))
        b.show()
    }

    /**
     * Posts a notification, or queues it behind the runtime permission prompt.
     */
    fun postNotification(request: Record) {
        val act = activity
        // On API 33 and later, posting needs the runtime permission; older versions go straight to
        // showNotification.
        if (Build.VERSION.SDK_INT >= 33 && appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (act == null) {
                // With no activity, no prompt can be shown, so the request fails at once.
                val response = ResponseEncoder.encodeNotificationResult(request.offset, "mygo: notifications are not allowed")
                MessageSender.send(Looper.myLooper(), response)
                return
            }
            pendingPermissionRequests.add(request)
            if (pendingPermissionRequests.size == 1) {
                @Suppress("DEPRECATION")
                act.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 28026)
            }
            return
        }
        showNotification(request)
    }

    /**
     * Posts one notification and replies with an empty error once notify returns.
     */
    fun showNotification(request: Record) {
        // create the channel on demand
        val nm =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val quiet = request.flagged
        val group = request.hint
        val notification = request.value
        // Quiet requests use a separate low-importance channel. Each channel is created only the
        // first time it is missing, and it is named after the app label.
        val channelId = if (quiet) "mygo.silent" else "mygo"
        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    getAppInfo().title,
                    if (quiet) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // An empty name gets a unique id from nanoTime. A repeated name reuses the tag, so notify
        // replaces the earlier notification with that name.
        val notifyId = request.name.ifEmpty { System.nanoTime().toString() }
        val intent = Intent(appContext, MyGoActivity::class.java)
            .putExtra("mygo.notification", notifyId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The name's hash is the PendingIntent request code, giving each name its own intent.
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing one, and FLAG_IMMUTABLE is
        // required for apps targeting API 31 or later.
        val pending = PendingIntent.getActivity(
            appContext, notifyId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = Notification.Builder(appContext, channelId)
            .setSmallIcon(appContext.applicationInfo.icon)
            .setContentTitle(request.type)
            .setContentText(request.unit)
            .setContentIntent(pending)
            .setAutoCancel(true)
        if (notification.isNotEmpty()) builder.setSubText(notification)
        if (group.isNotEmpty()) builder.setGroup(group)
        nm.notify(notifyId, 0, builder.build())
        val response = ResponseEncoder.encodeNotificationResult(request.offset, "")
        MessageSender.send(Looper.myLooper(), response)
    }

    /**
     * Renders the web view's current on-screen area to a PNG and sends it under request.end. A
     * missing window, or a view with zero width or height, gets an empty image and an error. The
     * bitmap is recycled after compression, since only the PNG bytes are kept.
     */
    fun capturePage(request: Span) {
        val sequence = request.end
        val host = getWebWindow(request.start)
        if (host == null) {
            val out = ResponseEncoder.encodeCaptureResult(sequence, ByteArray(0), "mygo: the window is closed")
            MessageSender.send(Looper.myLooper(), out)
            return
        }
        val wv = host.webView
        if (wv.width == 0 || wv.height == 0) {
            val out = ResponseEncoder.encodeCaptureResult(sequence, ByteArray(0), "mygo: the page shows nothing")
            MessageSender.send(Looper.myLooper(), out)
            return
        }
        val bitmap = Bitmap.createBitmap(wv.width, wv.height, Bitmap.Config.ARGB_8888)
        wv.draw(Canvas(bitmap))
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        bitmap.recycle()
        val png = stream.toByteArray()
        val out = ResponseEncoder.encodeCaptureResult(sequence, png, "")
        MessageSender.send(Looper.myLooper(), out)
    }

    /**
     * Returns font metrics for a family, size, weight and style, all positive distances from the
     * baseline.
     */
    fun measureFont(request: TextStyleSpec): TextMetrics {
        // The lock covers the shared paint and TypefaceCache.scratchRect, which every caller reuses.
        val out = synchronized(TypefaceCache.INSTANCE) {
            val paint = TypefaceCache.obtainPaint(request.family, request.size, request.weight, request.italic, false)
            val fm = paint.fontMetrics
            val metrics = TextMetrics()
            metrics.ascent = 0.0
            metrics.descent = 0.0
            metrics.xHeight = 0.0
            metrics.underlinePosition = 0.0
            metrics.underlineThickness = 0.0
            metrics.strikeoutPosition = 0.0
            // Paint reports ascent as a negative offset above the baseline, so it is negated to
            // give a positive height. The top of the "x" bounds is negative for the same reason.
            metrics.ascent = -fm.ascent.toDouble()
            metrics.descent = fm.descent.toDouble()
            val bounds = TypefaceCache.scratchRect
            paint.getTextBounds("x", 0, 1, bounds)
            metrics.xHeight = -bounds.top.toDouble()
            // Before API 29, the underline and strike-out figures come from the font size. Size 7
            // gives underline 0.7 with the thickness floor of 1.0, and size 28 gives 2.8 and 2.0.
            // Strike-out sits at half the x-height.
            if (Build.VERSION.SDK_INT >= 29) {
                metrics.underlinePosition = paint.underlinePosition.toDouble()
                metrics.underlineThickness = paint.underlineThickness.toDouble()
                metrics.strikeoutPosition = -paint.strikeThruPosition.toDouble()
            } else {
                val size = request.size
                metrics.underlinePosition = size / 10
                metrics.underlineThickness = max(size / 14, 1.0)
                metrics.strikeoutPosition = metrics.xHeight / 2
            }
            metrics
        }
        return out
    }

    /**
     * Looks up an entry that storeSecret saved under the name, a NUL character and the key, in the
     * mygo.secrets preferences. A missing entry returns restored false with no error. A present
     * one is Base64 with the 12-byte GCM IV first and the ciphertext plus 128-bit tag after it.
     * Any decode or decryption failure leaves owner empty and puts the message in registry.
     */
    fun loadSecret(request: DelegateHolder): StateRestorer {
        val service = "mygo.secrets"
        val name = request.eventData2 as String
        val key = request.extra1 as String
        val out = StateRestorer()
        out.owner = ByteArray(0)
        out.restored = false
        out.registry = ""
        val prefs = appContext.getSharedPreferences(service, Context.MODE_PRIVATE)
        val entry = prefs.getString("$name\u0000$key", null)
            ?: return out
        try {
            val blob = Base64.decode(entry, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                ResponseEncoder.getOrCreateSecretKey(),
                GCMParameterSpec(128, blob, 0, 12)
            )
            out.owner = cipher.doFinal(blob, 12, blob.size - 12)
            out.restored = true
        } catch (exception: Exception) {
            out.registry = "mygo: keystore: ${exception.message}"
        }
        return out
    }

    /**
     * Encrypts with a fresh IV chosen by the cipher and stores the IV followed by the ciphertext
     * as Base64, under the same key form loadSecret reads. Any earlier value is replaced. Errors
     * end up in text, and an empty text means the value was stored. androidx's edit extension
     * applies the change asynchronously by default.
     */
    fun storeSecret(request: SecretEntry): TextMatcher {
        val out = TextMatcher(3)
        out.text = ""
        val service = "mygo.secrets"
        val name = request.name
        val key = request.key
        val plain = request.data
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, ResponseEncoder.getOrCreateSecretKey())
            val ciphertext = cipher.doFinal(plain)
            val combined = cipher.iv + ciphertext
            val prefs = appContext.getSharedPreferences(service, Context.MODE_PRIVATE)
            prefs.edit {
                putString(
                    "$name\u0000$key",
                    Base64.encodeToString(combined, Base64.NO_WRAP)
                )
            }
        } catch (exception: Exception) {
            out.text = "mygo: keystore: ${exception.message}"
        }
        return out
    }

    /**
     * Builds one of three window kinds: hasStart gives a native surface window, a non-empty view
     * type gives a factory view wrapped in BackgroundView, and otherwise a web view host. An
     * optional RRGGBBAA colour is converted as in setWindowBackground. The window is registered
     * under its id, replacing any previous one, and is attached to its parent sheet when priority
     * names one. Any Throwable becomes the result text, prefixed with mygo:.
     */
    fun createWindow(spec: SettingsRecord): TextMatcher {
        val viewType = spec.tagText
        val id = spec.startTime
        val out = TextMatcher(1)
        out.text = ""
        try {
            val window: BoundsReporter = if (spec.hasStart) {
                NativeEditView(contextWrapper, id)
            } else if (viewType.isNotEmpty()) {
                val view = NativeViewFactory.createView(viewType, contextWrapper, spec.descriptionText)
                    ?: throw IllegalArgumentException("no view $viewType in this app")
                BackgroundView(contextWrapper, id, view)
            } else {
                WebViewHost(contextWrapper, spec)
            }
            if (spec.hasEnd) {
                val color = spec.endTime
                window.backgroundColor = (color ushr 8 and 0xffffffL or ((color and 0xffL) shl 24)).toInt()
                window.applyBackgroundColor(window.backgroundColor)
            }
            windows[id] = window
            val parentId = spec.priority
            if (parentId != 0L) {
                getSheetById(parentId)?.addChildView(window)
            }
        } catch (exception: Throwable) {
            val message = exception.message
            out.text = "mygo: " + (message ?: exception.toString())
        }
        return out
    }

    /**
     * Pushes pageWindow onto the stack that holds window, creating a stack for window first if it
     * has none. Back state is recomputed at the end.
     */
    fun pushPage(request: ResultRecord) {
        val window = windows[request.id] ?: return
        val pageWindow = windows[request.pageWindowId] ?: return
        val title = request.label
        val animated = request.enabled
        val s = WindowRegistry.stacks[window.nativeId] ?: run {
            WindowRegistry.ensureStack(window)
            WindowRegistry.stacks[window.nativeId]!!
        }
        val from = s.pages.indexOfFirst { it.window === window }
        // When window is not the top page, movePage is called with the index just above it before
        // the new page goes on.
        if (from >= 0 && from < s.pages.size - 1) {
            WindowRegistry.movePage(s, from + 1, false)
        }
        val sourcePage = s.pages.lastOrNull()
        val page = WindowRegistry.createPage(pageWindow, title, true)
        val view = page.content
        s.pages.add(page)
        // Mapping pageWindow's nativeId to this stack lets later lookups for the new page find the
        // same stack.
        WindowRegistry.stacks[pageWindow.nativeId] = s
        s.addView(view, FrameLayout.LayoutParams(-1, -1))
        WindowRegistry.refreshTabs()
        WindowRegistry.focusPage(pageWindow)
        // With a measured stack, the new page slides in from the right edge over 250 ms while the
        // old page drifts left by a quarter of the width. At 1080 px the new page starts at 1080
        // and the old one ends at -270. Without animation, or when width is 0 before layout, the
        // old page is hidden at once.
        if (animated && s.width > 0) {
            view.translationX = s.width.toFloat()
            view.animate().translationX(0f).setDuration(250)
                .withEndAction(ActionRunnable(5, sourcePage)).start()
            sourcePage?.content?.animate()?.translationX(-s.width * 0.25f)?.setDuration(250)?.start()
        } else {
            if (sourcePage != null) sourcePage.content.visibility = View.INVISIBLE
        }
        updateBackState()
    }

    /**
     * Stores the status and response headers for a pending request, then releases its latch.
     * Headers arrive as a flat name, value list, and a trailing name without a value is ignored.
     * ["A", "1", "A", "2"] stores A as "1, 2". Unknown ids are ignored.
     */
    fun setHeaders(res: PacketFrame) {
        val headerId = res.id
        val msgType = res.value.toInt()
        val headers = res.data as List<String>
        val record = RequestRegistry.requests[headerId] as PendingRequest? ?: return
        record.status = msgType
        var z = 0
        while (z + 1 < headers.size) {
            // repeated header names are joined with ", "
            val existing = record.responseHeaders[headers[z]]
            if (existing != null) {
                record.responseHeaders[headers[z]] = "$existing, ${headers[z + 1]}"
            } else {
                record.responseHeaders[headers[z]] = headers[z + 1]
            }
            z += 2
        }
        // This must stay last: the waiting side may read record.status and record.responseHeaders
        // as soon as the latch is released.
        record.ready.countDown()
    }

    /**
     * An empty payload removes the badge at index. A number sets a numeric badge with negatives
     * clamped to 0, so "-3" shows 0; any other text is shown as is. Unknown tab ids are ignored.
     */
    fun setBadge(request: PacketFrame) {
        val tabId = request.id
        val index = request.value.toInt()
        val payload = request.data as String
        val tab = WindowRegistry.tabs[tabId] ?: return

        if (payload.isEmpty()) {
            tab.bar.removeBadge(index)
            return
        }

        val bg = tab.bar.getOrCreateBadge(index)
        val num = payload.toIntOrNull()

        if (num != null) {
            bg.number = max(0, num)
        } else {
            bg.text = payload
        }
    }

    /**
     * Routes a JSON call to a registered plugin by name. Unknown names get a NoPlugin error
     * result.
     */
    fun callPlugin(request: Envelope) {
        val param = request.extra as String // JSON arguments for the plugin
        val type = request.title // plugin name
        val method = request.body
        val plugin = NativeViewFactory.plugins[type] as MediaSessionHandler?
        if (plugin == null) {
            val out = ResponseEncoder.encodeResult(
                request.timestamp,
                "",
                "no plugin $type in this app",
                "NoPlugin"
            )
            MessageSender.send(Looper.myLooper(), out)
            return
        }

        // Arguments that are empty, malformed or not a JSON object, such as "[1,2]", become an
        // empty object.
        val parsed: JSONObject? = if (param.isEmpty()) {
            null
        } else {
            runCatching { JSONTokener(param).nextValue() as? JSONObject }
                .getOrNull()
        }
        val params = parsed ?: JSONObject()
        val replyOnce = Ref.BooleanRef()
        val sendReply = DelegateHolder(replyOnce, request, 0)
        try {
            plugin.handleMessage(method, params, sendReply)
        } catch (e: Exception) {
            // An exception thrown during handleMessage is reported through the same one-shot reply
            // holder the plugin was given.
            sendReply.reportError(DecodeException("Exception", e.toString()))
        }
    }

    /**
     * Lays out the child windows of a native sheet from packed records. Each record holds a window
     * id, an anchor rect, a content rect, a zone count and that many touch-zone rects. The wrapper
     * takes the content rect, and the window's view takes the anchor rect made relative to it:
     * anchor left 120 inside content left 100 gives a left margin of 20. Wrappers follow the
     * record order, so later records draw on top, and children absent from the list are set to
     * GONE.
     */
    fun updatePlaces(request: BitSet64) {
        val sheet = getSheetById(request.bits) ?: return
        val text = request.next as ByteArray
        val children = sheet.pendingChildren
        val layout = sheet.container
        val reader = MessageBuffer(text)
        val density = NativeEditView.getDisplayDensity()
        val placed = HashSet<OverlayHolder>()

        var z = 0
        while (reader.position < reader.data.size) {
            val windowId = reader.readLong()
            val anchor = NativeEditView.readRect(reader, density)
            val content = NativeEditView.readRect(reader, density)
            val zoneCount = reader.readLong().toInt()
            val touchZones = ArrayList<Rect>(zoneCount)
            repeat(zoneCount) { touchZones.add(NativeEditView.readRect(reader, density)) }

            // The whole record is read before this skip, so the reader stays aligned for the next
            // one.
            val slot = children.firstOrNull { it.owner.nativeId == windowId } ?: continue
            val window: BoundsReporter = slot.owner
            val wrapper = slot.container

            val wrapperParams = wrapper.layoutParams as FrameLayout.LayoutParams
            wrapperParams.leftMargin = content.left
            wrapperParams.topMargin = content.top
            wrapperParams.width = content.width()
            wrapperParams.height = content.height()
            wrapper.layoutParams = wrapperParams

            val viewParams = window.anchorView.layoutParams as FrameLayout.LayoutParams
            viewParams.leftMargin = anchor.left - content.left
            viewParams.topMargin = anchor.top - content.top
            viewParams.width = anchor.width()
            viewParams.height = anchor.height()
            window.anchorView.layoutParams = viewParams
            window.anchorView.post(ActionRunnable(6, slot))

            slot.bounds = content
            slot.touchZones = touchZones
            wrapper.visibility = View.VISIBLE
            // z counts placed wrappers only, so skipped records take no slot.
            if (layout.indexOfChild(wrapper) != z) {
                layout.removeView(wrapper)
                layout.addView(wrapper, z)
            }
            z++
            placed.add(slot)
        }

        for (slot in children) {
            if (!placed.contains(slot)) slot.container.visibility = View.GONE
        }
    }

    /**
     * Shows a popup menu at x, y in dp, anchored to a 1×1 view added to rootLayout at that spot.
     * Each entry in the item list holds an id, label, enabled flag and checked flag. When there is
     * no activity, or neither the sheet nor a shown window gives an anchor, the core is answered
     * at once with 0.
     */
    fun showContextMenu(request: ContextMenuRequest) {
        val sheet = getSheetById(request.windowId)
        val act = activity
        val anchor: View? = sheet?.container ?: findTopmostWindow()?.anchorView
        if (act != null && anchor != null) {
            val view = View(act)
            val density = appContext.resources.displayMetrics.density
            val params = FrameLayout.LayoutParams(1, 1)
            params.leftMargin = (request.x * density.toDouble()).toInt()
            params.topMargin = (request.y * density.toDouble()).toInt()
            rootLayout.addView(view, params)
            val menu = PopupMenu(act, view)
            val reader = MessageBuffer(request.items)
            var group = 0
            var order = 0
            while (reader.position < reader.data.size) {
                val itemId = reader.readLong()
                val label = reader.readString()
                val enabled = reader.readBoolean()
                val checked = reader.readBoolean()
                // an id of 0 starts the next item group
                if (itemId == 0L) {
                    group++
                    continue
                }
                val item = menu.menu.add(group, itemId.toInt(), order, label)
                // order advances only for real items, so group breaks leave no gaps.
                order++
                item.isEnabled = enabled
                if (checked) {
                    item.isCheckable = true
                    item.isChecked = true
                }
            }
            val chosen = Ref.LongRef()
            menu.setOnMenuItemClickListener(PopupItemListener(chosen))
            menu.setOnDismissListener(PopupDismissListener(view, request, chosen))
            rootLayout.post(ActionRunnable(3, menu))
            return
        }
        val message = MessageSender.newMessage(18L, request.requestId)
        message.writeLong(0L)
        val out = message.toByteArray()
        MessageSender.send(Looper.myLooper(), out)
    }

    /**
     * Removes a window from the registry and destroys it; unknown ids do nothing. A child of a
     * sheet is simply taken out of the sheet's container and its list. Any other window leaves
     * tabs, titles and its stack, and the stack's new top is shown.
     */
    fun removeWindow(request: Position) {
        val window = this.windows.remove(request.position)
        if (window == null) return

        val backend = window.parentSheet
        if (backend != null) {
            val container = backend.container
            val pendingChildren = backend.pendingChildren
            val index = pendingChildren.indexOfFirst { it.owner === window }
            if (index >= 0) {
                container.removeView(pendingChildren[index].container)
                pendingChildren.removeAt(index)
            }
            window.destroy()
            return
        }

        WindowRegistry.removeFromTabs(window)
        WindowRegistry.titles.remove(window.nativeId)
        val s = WindowRegistry.stacks.remove(window.nativeId)
        if (s != null) {
            WindowRegistry.dropPage(s, window)
            // The pages are compacted in place, keeping their order. [A, W, B] copies A to 0 and B
            // to 1, then the trailing entry is removed, leaving [A, B].
            val size = s.pages.lastIndex
            var write = 0
            for (read in 0..size) {
                val ps = s.pages[read]
                if (ps.window !== window) s.pages[write++] = ps
            }
            while (write <= s.pages.lastIndex) s.pages.removeAt(s.pages.lastIndex)
            WindowRegistry.showTop(s)
        }
        window.destroy()
    }

    /**
     * Adds a window as a new tab of the tab host registered under sequence; nothing happens when
     * that host does not exist. A stack the window already had is dropped, and it is first removed
     * from rootLayout when it stood alone there. An empty title gives the page no title but an
     * empty tab label.
     */
    fun addWindow(request: Header) {
        val window: BoundsReporter = this.windows[request.revision] ?: return

        val s = WindowRegistry.stacks
        val tabId = request.sequence
        val title = request.label
        val icon = request.data
        val context = window.context
        val handle = window.nativeId

        WindowRegistry.tabs[tabId]?.let { tsNew ->
            val old = s[handle]
            if (old != null) {
                if (old.tabs == null) {
                    rootLayout.removeView(old)
                    WindowRegistry.refreshRoot()
                }
                s.remove(handle)
            }

            val stack = PageStack(context)
            stack.tabs = tsNew

            val page = WindowRegistry.createPage(window, title.ifEmpty { null }, false)
            stack.pages.add(page)

            stack.addView(page.content, FrameLayout.LayoutParams(-1, -1))
            s[handle] = stack
            // The index is taken before the add, so the first tab gets 0. It doubles as the menu
            // item id and order.
            val id = tsNew.stacks.size
            tsNew.stacks.add(stack)
            tsNew.content.addView(stack, FrameLayout.LayoutParams(-1, -1))
            val item = tsNew.bar.menu.add(0, id, id, title)

            if (icon.isNotEmpty()) {
                val bmp = BitmapFactory.decodeByteArray(icon, 0, icon.size)
                if (bmp != null) {
                    item.setIcon(BitmapDrawable(context.resources, bmp))
                }
            }
        }
    }

    /**
     * online requires the active network to report internet capability; with no active network the
     * capabilities are null and it stays false. metered comes from the connectivity manager's own
     * verdict.
     */
    @JvmStatic
    fun getNetworkState(): NetworkState {
        val out = NetworkState()
        out.online = false
        out.metered = false

        val capabilities: NetworkCapabilities? =
            getConnectivityManager().getNetworkCapabilities(getConnectivityManager().activeNetwork)

        out.online = capabilities != null && capabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        )
        out.metered = getConnectivityManager().isActiveNetworkMetered
        return out
    }

    fun getBatteryState(): BatteryState {
        val out = BatteryState()
        out.level = 0.0
        out.charging = false
        out.powerSave = false
        val bm = appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The capacity percentage becomes a fraction: 57 gives 0.57.
        out.level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0
        out.charging = bm.isCharging
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        out.powerSave = pm.isPowerSaveMode
        return out
    }

    /**
     * Returns the default zone's id, for example "America/New_York".
     */
    fun getTimeZoneId(): TextMatcher {
        val out = TextMatcher(5)
        out.text = ""
        val id: String = TimeZone.getDefault().id
        out.text = id
        return out
    }

    /**
     * Reads display preferences from the activity's configuration when one exists, else from the
     * application's.
     */
    fun readDisplayConfig(): DisplayConfig {
        val out = DisplayConfig()
        out.darkMode = false
        out.accentColor = 0L
        out.reduceMotion = false
        out.highContrast = false
        out.fontScale = 0.0
        val ctx: Context = activity ?: appContext
        val cfg = ctx.resources.configuration
        out.darkMode = (cfg.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        val accent = if (Build.VERSION.SDK_INT >= 31) {
            appContext.getColor(android.R.color.system_accent1_600).toLong()
        } else {
            resolveThemeColor(android.R.attr.colorAccent).toLong()
        }
        // Converts Android's AARRGGBB into RRGGBBAA, the reverse of setWindowBackground, so
        // 0xFF336699 becomes 0x336699FF. The Int is sign-extended to Long, so the alpha is masked
        // after shifting it down.
        out.accentColor = (0xffffffL and accent shl 8) or (0xffL and (accent shr 24))
        // An animator duration scale of 0 counts as reduced motion; 1.0 is used when the setting
        // is absent.
        out.reduceMotion = Settings.Global.getFloat(
            appContext.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1.0f
        ) == 0f
        // Contrast is read only on API 34 and later, where a value above 0.5 counts as high
        // contrast; earlier versions keep false.
        if (Build.VERSION.SDK_INT >= 34) {
            val uim = appContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            out.highContrast = uim.contrast > 0.5f
        }
        out.fontScale = cfg.fontScale.toDouble()
        return out
    }

    /**
     * Fills one record with app, locale and device facts. title is the app label, subtitle the
     * version name and summary the package name. author is the files dir, url and iconUrl are both
     * the cache dir, color is the external files dir falling back to the files dir, and tag is the
     * resources dir.
     */
    fun getAppInfo(): AppInfo {
        val out = AppInfo()
        out.title = ""
        out.subtitle = ""
        out.summary = ""
        out.author = ""
        out.url = ""
        out.iconUrl = ""
        out.color = ""
        out.tag = ""
        out.items = emptyList<String>()
        out.footer = ""
        out.timeout = 0L
        out.interval = 0L
        out.host = ""
        out.path = ""
        out.query = ""
        out.enabled = false
        out.visible = false
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        out.title = appContext.applicationInfo.loadLabel(appContext.packageManager).toString()
        out.subtitle = info.versionName ?: ""
        out.summary = appContext.packageName
        out.author = appContext.filesDir.absolutePath
        out.url = appContext.cacheDir.absolutePath
        out.iconUrl = appContext.cacheDir.absolutePath
        out.color = (appContext.getExternalFilesDir(null) ?: appContext.filesDir)
            .absolutePath
        out.tag = File(appContext.filesDir, "mygo-resources").absolutePath
        val locales = appContext.resources.configuration.locales
        // items lists the user's locales as language tags in preference order; footer is the
        // formatting locale.
        out.items = (0 until locales.size()).map { i -> locales[i].toLanguageTag() }
        out.footer = Locale.getDefault(Locale.Category.FORMAT).toLanguageTag()
        // Calendar counts Sunday as 1, so subtracting one gives 0 for Sunday and 1 for Monday.
        out.timeout = (Calendar.getInstance(Locale.getDefault(Locale.Category.FORMAT))
            .firstDayOfWeek - 1).toLong()
        out.interval = if (DateFormat.is24HourFormat(appContext)) 24L else 12L
        out.host = "Android"
        out.path = Build.VERSION.RELEASE
        out.query = Build.MODEL
        out.enabled = debugMode
        // visible is true only while no activity is attached.
        out.visible = activity == null
        return out
    }

    @JvmStatic
    fun getSheetById(windowId: Long): NativeEditView? = windows[windowId] as? NativeEditView

    @JvmStatic
    fun getClipboardManager(): ClipboardManager =
        appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Only the first clip item is read, coerced to text so that URIs and intents come out as
     * strings. expanded marks that something was there.
     */
    fun readClipboardText(): SheetInsetsListener {
        val out = SheetInsetsListener()
        out.sheet = ""
        out.expanded = false
        val cm = getClipboardManager()
        val clip = cm.primaryClip
        if (clip != null && clip.itemCount > 0) {
            out.sheet = clip.getItemAt(0).coerceToText(appContext).toString()
            out.expanded = true
        }
        return out
    }

    /**
     * Returns PNG bytes for an image URI in the first clip item, re-encoding whatever format it
     * had. Anything else gives empty data: a non-image type, an unreadable stream, an undecodable
     * image or any exception.
     */
    fun readClipboardImage(): Payload {
        val out = Payload()
        out.data = ByteArray(0)
        val cm = getClipboardManager()
        val clip = cm.primaryClip
        if (clip == null || clip.itemCount == 0) return out
        // Only URI items are considered; plain text clips return empty data.
        val uri = clip.getItemAt(0).uri ?: return out
        val type = appContext.contentResolver.getType(uri)
        if (type == null || !type.startsWith("image/")) return out
        try {
            appContext.contentResolver.openInputStream(uri)?.use { inputStream ->
                val bitmap = BitmapFactory.decodeStream(inputStream)
                if (bitmap != null) {
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    val result = stream.toByteArray()
                    out.data = result
                    return out
                }
            }
            return out
        } catch (e: Exception) {
            return out
        }
    }

    /**
     * Writes the bytes to a fixed cache file and puts its provider URI on the clipboard, so each
     * copy overwrites the previous file. Failures are dropped silently.
     */
    fun copyImageToClipboard(payload: Payload) {
        try {
            val dir = File(appContext.cacheDir, "clipboard")
            dir.mkdirs()
            val file = File(dir, "image.png")
            file.writeBytes(payload.data)
            val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.mygo.files", file)
            val cm = getClipboardManager()
            cm.setPrimaryClip(
                ClipData.newUri(appContext.contentResolver, "image", uri)
            )
        } catch (_: Exception) {
            // never crash the app; ignore copy failure
        }
    }

    /**
     * Starts a stereo float PCM stream at request.start Hz and stores the track in
     * ResponseEncoder.audioTrack. The buffer is the larger of the platform minimum and request.end
     * milliseconds of audio at 8 bytes per frame: 48000 Hz and 20 ms give 960 frames, or 7680
     * bytes. Errors come back as text prefixed with audio:.
     */
    fun startAudio(request: Span): TextMatcher {
        val rate = request.start
        val out = TextMatcher(0)
        out.text = ""
        try {
            val format = AudioFormat.Builder()
                .setSampleRate(rate.toInt())
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .build()
            val minSize = AudioTrack.getMinBufferSize(
                rate.toInt(),
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_FLOAT
            )
            val perSecond = (rate * request.end / 1000L * 2 * 4).toInt()
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(format)
                .setBufferSizeInBytes(minSize.coerceAtLeast(perSecond))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()
            track.play()
            ResponseEncoder.audioTrack = track
        } catch (e: Exception) {
            out.text = "audio: $e"
        }
        return out
    }

    @JvmStatic
    fun ownerContext(): Context = activity ?: appContext

    /**
     * The core's way in: a call name and its request bytes. The request is decoded by its reader,
     * the call made, and the reply is what the result's writer writes (empty for calls without
     * one).
     */
    @JvmStatic
    fun call(name: String, request: ByteArray): ByteArray {
        val r = MessageBuffer(request)
        val out = MessageBuffer()
        // Unknown names throw IllegalArgumentException to the caller; handlers with no result
        // leave out empty.
        when (name) {
            "getScreenSize" -> getScreenSize().write(out)
            "getBatteryState" -> getBatteryState().writeTo(out)
            "getNetworkState" -> getNetworkState().writeTo(out)
            "getTimeZoneId" -> getTimeZoneId().writeTo(out)
            "readDisplayConfig" -> readDisplayConfig().writeTo(out)
            "getAppInfo" -> getAppInfo().writeTo(out)
            "measureFont" -> measureFont(TextStyleSpec(r)).writeTo(out)
            "setOrientation" -> setOrientation(Position(r, 0))
            "setStatusBarStyle" -> {
                themeMode = r.readString()
                fullScreen = r.readBoolean()
                applyStatusBarStyle()
            }
            "startAudio" -> startAudio(Span(r, 0)).writeTo(out)
            "createWindow" -> createWindow(SettingsRecord(r)).writeTo(out)
            "removeWindow" -> removeWindow(Position(r, 0))
            "setWindowBackground" -> setWindowBackground(Span(r, 0))
            "pushPage" -> pushPage(ResultRecord(r))
            "createTabs" -> createTabs(Position(r, 0))
            "addWindow" -> addWindow(Header(r))
            "setBadge" -> setBadge(PacketFrame(r, 1))
            "setToolbarTitles" -> setToolbarTitles(BitSet64(r, 1)).writeTo(out)
            "setToolbarTitle" -> setToolbarTitle(BitSet64(r, 2))
            "setToolbarMenu" -> setToolbarMenu(ResultHeader(r, 1))
            "updatePlaces" -> updatePlaces(BitSet64(r, 0))
            "setHandlesBack" -> {
                // Kotlin evaluates the receiver first, so the id is read before the flag. When no
                // sheet matches, the flag is never read, and nothing else follows in this request.
                getSheetById(r.readLong())?.handlesBack = r.readBoolean()
                updateBackState()
            }
            "setEditState" -> setEditState(r)
            "showSelectionToolbar" -> showSelectionToolbar(r)
            "requestFrame" -> getSheetById(r.readLong())?.takeIf { !it.frameScheduled }?.let {
                it.frameScheduled = true
                Choreographer.getInstance().postFrameCallback(it.frameCallback)
            }
            "loadUrl" -> BitSet64(r, 2).let { getWebWindow(it.bits)?.webView?.loadUrl(it.next as String) }
            "setUserAgent" -> BitSet64(r, 2).let { getWebWindow(it.bits)?.setUserAgent(it.next as String) }
            "capturePage" -> capturePage(Span(r, 2))
            "setHeaders" -> setHeaders(PacketFrame(r, 0))
            "writeRequestBody" -> writeRequestBody(BitSet64(r, 0))
            "completeRequest" -> RequestRegistry.completeRequest(Position(r, 0).position)
            "showDialog" -> showDialog(DialogRequest(r))
            "showContextMenu" -> showContextMenu(ContextMenuRequest(r))
            "openDocumentPicker" -> openDocumentPicker(Snapshot(r))
            "saveFile" -> saveFile(ResultHeader(r))
            "viewFile" -> viewFile(TextMatcher(r))
            "shareFiles" -> shareFiles(Envelope(r))
            "postNotification" -> postNotification(Record(r))
            "cancelNotifications" -> cancelNotifications()
            "readClipboardText" -> readClipboardText().writeTo(out)
            "readClipboardImage" -> readClipboardImage().writeTo(out)
            "copyImageToClipboard" -> copyImageToClipboard(Payload(r))
            "storeSecret" -> storeSecret(SecretEntry(r)).writeTo(out)
            "loadSecret" -> loadSecret(DelegateHolder(r)).save(out)
            "callPlugin" -> callPlugin(Envelope(r, 1))
            else -> throw IllegalArgumentException("mygo: no call $name")
        }
        return out.toByteArray()
    }

    /**
     * Registers a new tab host under the request's id, laid over the whole root layout above
     * earlier children.
     */
    fun createTabs(request: Position) {
        val host = TabHost(contextWrapper)
        WindowRegistry.tabs[request.position] = host
        rootLayout.addView(host, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        WindowRegistry.refreshTabs()
    }

    /** A chunk of an app-local response body; an empty one is skipped (completeRequest ends it). */
    fun writeRequestBody(request: BitSet64) {
        val chunk = request.next as ByteArray
        // Chunks for ids no longer registered are dropped.
        val record = RequestRegistry.requests[request.bits] as PendingRequest? ?: return
        if (chunk.isNotEmpty()) record.stream.chunks.put(chunk)
    }

    /**
     * Starts or ends editing in a native surface window: window id, active, then the text length,
     * the core's edit state (text, offset, caret, selection and composing range), input type, capitalization, auto-correct, autofill hint and enter key hint, password,
     * multiline and sensitive, and the edit bounds in dp. The keyboard is shown or hidden.
     */
    fun setEditState(r: MessageBuffer) {
        // An unknown window stops here before the rest is read; the remaining fields concern only
        // that window.
        val view = getSheetById(r.readLong()) ?: return
        val st = view.editState
        // Fields must be read in the writer's exact order, because a mismatch shifts every value
        // after it.
        st.active = r.readBoolean()
        st.textLength = r.readLong()
        st.text = r.readString()
        st.offset = r.readLong()
        st.caret = r.readLong()
        st.selectionStart = r.readLong()
        st.selectionEnd = r.readLong()
        st.composingStart = r.readLong()
        st.composingEnd = r.readLong()
        st.inputType = r.readString()
        st.capitalization = r.readString()
        st.autoCorrect = r.readString()
        st.autofillHint = r.readString()
        st.enterKeyHint = r.readString()
        st.password = r.readBoolean()
        st.multiline = r.readBoolean()
        st.sensitive = r.readBoolean()
        st.left = r.readDouble()
        st.top = r.readDouble()
        st.width = r.readDouble()
        st.height = r.readDouble()
        val imm = appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // restartInput makes the input method fetch the new state before the keyboard is shown or
        // hidden.
        imm.restartInput(view.inputView)
        if (st.active) {
            view.inputView.requestFocus()
            imm.showSoftInput(view.inputView, 0)
        } else {
            imm.hideSoftInputFromWindow(view.inputView.windowToken, 0)
        }
    }

    /**
     * Shows the text selection toolbar of a native surface window at a rect (in dp) with the given
     * actions, or with no actions ends it.
     */
    fun showSelectionToolbar(r: MessageBuffer) {
        val view = getSheetById(r.readLong()) ?: return
        val rect = NativeEditView.readRect(r, NativeEditView.getDisplayDensity())
        val actions = r.readList()
        // Any floating toolbar already showing is finished first, so each window has at most one.
        view.actionMode?.finish()
        view.actionMode = null
        if (actions.isEmpty()) return
        view.actionMode = view.inputView.startActionMode(
            SelectionActionCallback(ActionMenuHost(actions), view, rect), ActionMode.TYPE_FLOATING
        )
    }

    var reduceMotion: Boolean = false

    /**
     * Reported by getAppInfo in its enabled field.
     */
    var debugMode: Boolean = false

    /**
     * While null, updateBackState returns without computing or notifying.
     */
    @JvmField var backState: BackState? = null

    @Volatile var networkReady = false
    /**
     * Guard that lets registerNetworkCallback register only once.
     */
    var networkCallbackRegistered = false
}
