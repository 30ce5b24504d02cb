/*
 * Hosts a natively drawn text field inside an Android view tree, with a NativeSurfaceView filling
 * a FrameLayout that the base class uses as its anchor. onNativeEvent passes core events on and
 * caches the reply in editState: a window of text plus caret, selection and composing ranges. It
 * then notifies autofill and, only when the ranges change, the input method. getSnapshotText reads
 * from that window and falls back to a blocking request to the core for other ranges. Child
 * windows are parked in hidden zero-size holders for one posted pass, and releaseNative frees the
 * native window only while nativeHandle is nonzero.
 */
package app.core

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Rect
import android.os.Looper
import android.text.InputType
import android.view.ActionMode
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Magnifier

import dev.mygo.MyGoNative

import messaging.MessageSender
import actions.ActionRunnable

class NativeEditView(
  context: MutableContextWrapper,
  nativeId: Long
): BoundsReporter(context, nativeId) {
  /**
   * The surface view gets this object as its owner and is the source for accessibility events,
   * autofill values and IME selection updates.
   */
  @JvmField
  val inputView: NativeSurfaceView = NativeSurfaceView(this, context)
  @JvmField
  val container: FrameLayout = FrameLayout(context).apply {
    // -1 is MATCH_PARENT in both directions, so the surface fills the container.
    addView(inputView, FrameLayout.LayoutParams(-1, -1))
  }

  /**
   * Zero means there is no native window; releaseNative checks this and resets it afterwards.
   */
  @JvmField
  var nativeHandle: Long = 0L
  /**
   * destroy reads this flag to decide whether frameCallback must be taken off the Choreographer.
   */
  @JvmField
  var frameScheduled: Boolean = false
  @JvmField
  var accessibilityNodes: ArrayList<Any?>? = null

  @JvmField
  val frameCallback = EditFrameCallback(0, this)
  override fun getAnchorView(): View = container

  override fun destroy() {
    // The pending frame callback is removed before the native side is released, so a queued frame
    // does not fire after teardown.
    if (frameScheduled) Choreographer.getInstance().removeFrameCallback(frameCallback)
    releaseNative()
  }

  override fun applyBackgroundColor(background: Int) {
    container.setBackgroundColor(background)
  }

  // IME state
  @JvmField
  var editState = EditState()
  var inputActive = false
  var handlesBack = false
  @JvmField
  var accessibilityFocusedId = -1

  /**
   * Positions are absolute, while editState.text holds only a window starting at offset. With
   * offset 100 and 50 cached characters, 110..120 returns text.substring(10, 20) locally, while
   * 90..120 gives a negative start and goes to the core.
   */
  fun getSnapshotText(start: Int, end: Int): String {
    val s = editState
    val base = s.offset.toInt()
    val si = start - base
    val ei = end - base
    if (si >= 0 && ei <= s.text.length && si <= ei) return s.text.substring(si, ei)
    // Outside the cached window: ask the native side for the text
    val request = MessageSender.newMessage(57L, nativeId)
    request.writeLong(start.toLong())
    request.writeLong(end.toLong())
    val reply = MyGoNative.event(request.toByteArray(), Looper.myLooper() == Looper.getMainLooper())?.let { MessageBuffer(it) }
      ?: return ""
    val text = reply.readString()
    // The two longs after the string are consumed and dropped; only the text is returned.
    reply.readLong()
    reply.readLong()
    return text
  }

  @JvmField
  val pendingChildren = ArrayList<OverlayHolder>()
  // Selection handles
  var magnifier: Magnifier? = null
  @JvmField
  var actionMode: ActionMode? = null

  /**
   * The child's anchor view is first detached from any parent because Android rejects adding a
   * view that already has one. It is then wrapped in a hidden, clipping, zero-size FrameLayout.
   */
  fun addChildView(childWindow: BoundsReporter) {
    childWindow.parentSheet = this
    (childWindow.anchorView.parent as? ViewGroup)?.removeView(childWindow.anchorView)
    val anchor = FrameLayout(context).apply {
      clipChildren = true
      visibility = View.GONE
      addView(childWindow.anchorView, FrameLayout.LayoutParams(0, 0))
    }
    // Index 0 puts the holder behind the surface and earlier children in drawing order.
    container.addView(anchor, 0, FrameLayout.LayoutParams(0, 0))
    // Post once, when the first holder is queued.
    if (pendingChildren.isEmpty()) container.post(ActionRunnable(7, this))
    // The add comes after the isEmpty check, so only the first call of a batch posts and later
    // calls just extend the list.
    pendingChildren.add(OverlayHolder(childWindow, anchor))
  }

  /** Tells the core the surface's new size in density units (message 43). */
  fun refreshSurface() {
    val density = getDisplayDensity()
    val message = MessageSender.newMessage(43L, nativeId)
    // Pixels are divided by density, so a 1080-pixel-wide surface at density 2.625 is reported as
    // about 411.4, followed by the density itself.
    message.writeDouble(inputView.width / density)
    message.writeDouble(inputView.height / density)
    message.writeDouble(density)
    MessageSender.send(Looper.myLooper(), message.toByteArray())
  }

  fun releaseNative() {
    if (nativeHandle != 0L) {
      val buf = MessageBuffer().apply {
        writeLong(46L)
        writeLong(nativeId)
      }
      // The core is sent message 46 before the native window is released, and the reply is
      // ignored.
      MyGoNative.event(buf.toByteArray(), Looper.myLooper() == Looper.getMainLooper())?.let { MessageBuffer(it) }
      MyGoNative.releaseNativeWindow(nativeHandle)
      // Zeroing the handle makes a repeated destroy or release a no-op.
      nativeHandle = 0L
    }
  }

  /**
   * Returns the text from the field start up to the caret. With offset 0, caret 5 and 8 cached
   * characters, the shortcut fails and getSnapshotText(0, 5) serves the answer as a cached
   * substring.
   */
  fun getTextValue(st: EditState): String {
    if (st.offset == 0L && st.text.length.toLong() == st.caret) return st.text
    return getSnapshotText(0, st.caret.toInt())
  }

  /**
   * This is the virtual view id under which autofill changes for the surface view are reported.
   */
  @JvmField
  val virtualId = 1
  companion object {
    @JvmStatic
    fun sendAccessibilityEvent(
      view: NativeEditView,
      vid: Int,
      event: Int
    ) {
      // The event is attributed to the surface view with the given virtual id and routed through
      // its parent, so nothing is sent while the surface is detached.
      AccessibilityHelper.obtain(event).apply {
        packageName = view.context.packageName
        val source = view.inputView
        setSource(source, vid)
        (source.parent as? ViewGroup)?.requestSendAccessibilityEvent(source, this)
      }
    }

    @JvmStatic
    fun onNativeEvent(view: NativeEditView, bytes: ByteArray) {
      val context = view.context
      // A reply holds the new edit state in fixed order: text, offset, caret, selection, composing
      // range, then four doubles that are read and discarded.
      val buf = MyGoNative.event(bytes, Looper.myLooper() == Looper.getMainLooper())?.let { MessageBuffer(it) }
      if (buf != null) {
        val text = buf.readString()
        val offset = buf.readLong(); val caret = buf.readLong()
        val selStart = buf.readLong(); val selEnd = buf.readLong()
        val compStart = buf.readLong(); val compEnd = buf.readLong()
        buf.readDouble(); buf.readDouble(); buf.readDouble(); buf.readDouble()
        val st = view.editState
        // This is computed before the fields are overwritten; after the assignments it would
        // always be false and the IME would never hear of changes.
        val selChanged = selStart != st.selectionStart || selEnd != st.selectionEnd
          || compStart != st.composingStart || compEnd != st.composingEnd
        st.text = text; st.offset = offset; st.caret = caret
        st.selectionStart = selStart; st.selectionEnd = selEnd
        st.composingStart = compStart; st.composingEnd = compEnd
        val anchor = view.inputView
        val hint = toAutofillHint(st)
        // Autofill hears of a change only when autofillHint maps to a known hint, and the value
        // sent is the text up to the caret.
        if (hint != null) {
          context.getSystemService(AutofillManager::class.java)?.notifyValueChanged(
            anchor, view.virtualId, AutofillValue.forText(view.getTextValue(st))
          )
        }
        // A change to text or caret alone, with the same selection and composing ranges, skips
        // updateSelection; the longs are narrowed to Int for this call.
        if (selChanged) {
          (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).updateSelection(
            anchor, st.selectionStart.toInt(), st.selectionEnd.toInt(), st.composingStart.toInt(), st.composingEnd.toInt()
          )
        }
      }
    }

    @JvmStatic
    fun computeInputType(view: NativeEditView, st: EditState): Int {
      var cls = when (st.inputType) {
        "number" -> InputType.TYPE_CLASS_NUMBER
        "decimal" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        "phone" -> InputType.TYPE_CLASS_PHONE
        "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        "url" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        else -> InputType.TYPE_CLASS_TEXT
      }
      if (st.password) {
        // TYPE_MASK_CLASS keeps the input class. A password keeps only the class, so "decimal" becomes NUMBER
        // | NUMBER_VARIATION_PASSWORD without its decimal and signed flags.
        cls = if (cls and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      } else if (cls and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT) {
        if (st.multiline) cls = cls or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        val type = st.inputType
        // Plain (empty) and search fields get sentence caps and autocorrect by default. Empty
        // inputType with unset options gives TEXT | CAP_SENTENCES | AUTO_CORRECT, while "email"
        // stays TEXT | EMAIL_ADDRESS.
        val sentence = type.isEmpty() || type == "search"
        cls = cls or when (st.capitalization) {
          "characters" -> InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
          "words" -> InputType.TYPE_TEXT_FLAG_CAP_WORDS
          "sentences" -> InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
          "none" -> 0
          else -> if (sentence) InputType.TYPE_TEXT_FLAG_CAP_SENTENCES else 0
        }
        cls = cls or when (st.autoCorrect) {
          "off" -> InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
          "on" -> InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
          else -> if (sentence) InputType.TYPE_TEXT_FLAG_AUTO_CORRECT else 0
        }
      }
      return cls
    }

    @JvmField
    val keyCodeNames = mapOf(
      KeyEvent.KEYCODE_ENTER to "Enter", KeyEvent.KEYCODE_ESCAPE to "Escape", KeyEvent.KEYCODE_DEL to "Backspace",
      KeyEvent.KEYCODE_TAB to "Tab", KeyEvent.KEYCODE_SPACE to "Space", KeyEvent.KEYCODE_FORWARD_DEL to "Delete",
      KeyEvent.KEYCODE_MOVE_HOME to "Home", KeyEvent.KEYCODE_MOVE_END to "End",
      KeyEvent.KEYCODE_PAGE_UP to "PageUp", KeyEvent.KEYCODE_PAGE_DOWN to "PageDown",
      KeyEvent.KEYCODE_DPAD_LEFT to "ArrowLeft", KeyEvent.KEYCODE_DPAD_RIGHT to "ArrowRight",
      KeyEvent.KEYCODE_DPAD_UP to "ArrowUp", KeyEvent.KEYCODE_DPAD_DOWN to "ArrowDown"
    )

    /**
     * "password" and "newPassword" share one hint, and "oneTimeCode" returns a literal string
     * rather than a View constant. Other names give null, which onNativeEvent treats as not
     * autofillable.
     */
    @JvmStatic
    fun toAutofillHint(st: EditState): String? = when (st.autofillHint) {
      "email" -> View.AUTOFILL_HINT_EMAIL_ADDRESS
      "username" -> View.AUTOFILL_HINT_USERNAME
      "password", "newPassword" -> View.AUTOFILL_HINT_PASSWORD
      "phone" -> View.AUTOFILL_HINT_PHONE
      "oneTimeCode" -> "smsOTPCode"
      "postalCode" -> View.AUTOFILL_HINT_POSTAL_CODE
      "creditCard" -> View.AUTOFILL_HINT_CREDIT_CARD_NUMBER
      "address" -> View.AUTOFILL_HINT_POSTAL_ADDRESS
      "name" -> View.AUTOFILL_HINT_NAME
      else -> null
    }

    @JvmStatic
    fun getDisplayDensity() = AppBridge.ownerContext().resources.displayMetrics.density.toDouble()
    /**
     * Four doubles (x, y, width, height) are scaled by dpr into pixel edges, truncated toward
     * zero. x=10, y=20, w=30, h=40 at dpr 2 gives Rect(20, 40, 80, 120).
     */
    fun readRect(buf: MessageBuffer, dpr: Double): Rect {
      val x = buf.readDouble(); val y = buf.readDouble()
      val w = buf.readDouble(); val h = buf.readDouble()
      return Rect((x * dpr).toInt(), (y * dpr).toInt(), ((x + w) * dpr).toInt(), ((y + h) * dpr).toInt())
    }
  }
}
