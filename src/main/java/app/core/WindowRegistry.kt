package app.core

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toolbar
import messaging.MessageSender

/**
 * The page stacks, toolbar title lists and tabs, each keyed by window (or tab) id.
 */
object WindowRegistry {
  val stacks = HashMap<Long, PageStack>()
  val titles = HashMap<Long, TitleState>()
  val tabs = HashMap<Long, TabHost>()

  fun createToolbar(window: BoundsReporter, title: String): Toolbar {
    val bar = Toolbar(window.context)
    bar.title = title
    bar.setBackgroundColor(window.backgroundColor)
    return bar
  }

  /** Sets the toolbar's navigation button: back, or for kind 2 the title list; null removes it. */
  fun setToolbarAction(bar: Toolbar, action: TitleAction?) {
    if (action == null) {
      bar.navigationIcon = null
      bar.setNavigationOnClickListener(null)
      return
    }
    bar.setNavigationIcon(if (action.kind == 2) android.R.drawable.arrow_down_float else android.R.drawable.ic_media_previous)
    bar.setNavigationOnClickListener(action)
  }

  fun createPage(window: BoundsReporter, title: String?, back: Boolean): PageEntry {
    val column = LinearLayout(window.context)
    column.orientation = LinearLayout.VERTICAL
    val page = PageEntry(window, column)
    if (title != null) {
      val bar = createToolbar(window, title)
      if (back) setToolbarAction(bar, TitleAction(window, 1))
      column.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      page.toolbar = bar
    }
    (window.anchorView.parent as? ViewGroup)?.removeView(window.anchorView)
    column.addView(window.anchorView, LinearLayout.LayoutParams(-1, 0, 1f))
    // The page's own size changes are reported too (message 10), not only the root's.
    window.anchorView.addOnLayoutChangeListener(LayoutChangeListener())
    return page
  }

  /** removeWindow takes the window's page view out of its stack before the page list is compacted. */
  fun dropPage(s: PageStack, window: BoundsReporter) {
    s.pages.firstOrNull { it.window === window }?.let { s.removeView(it.content) }
  }

  /** After a page was taken out of the stack: the page now on top shows, and back follows. */
  fun showTop(s: PageStack) {
    s.pages.lastOrNull()?.let { focusPage(it.window) }
    // A stack left without pages leaves the root layout.
    if (s.pages.isEmpty() && s.tabs == null) AppBridge.rootLayout.removeView(s)
    AppBridge.updateBackState()
  }

  /** Puts a window that is in no stack yet into a new stack on the root layout. */
  fun ensureStack(window: BoundsReporter) {
    val s = PageStack(window.context)
    val page = createPage(window, null, false)
    s.pages.add(page)
    s.addView(page.content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    AppBridge.rootLayout.addView(s, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    stacks[window.nativeId] = s
    refreshRoot()
  }

  /**
   * Pops the pages from index up. The top one slides out when animated, and the core is told of
   * each popped window (message 26).
   */
  fun movePage(s: PageStack, index: Int, animated: Boolean) {
    if (index < 1 || index >= s.pages.size) return
    val removed = ArrayList(s.pages.subList(index, s.pages.size))
    s.pages.subList(index, s.pages.size).clear()
    val top = removed.last()
    for (page in removed) {
      stacks.remove(page.window.nativeId)
      if (page !== top || !animated || s.width == 0) s.removeView(page.content)
      MessageSender.send(Looper.myLooper(), MessageSender.newMessage(26L, page.window.nativeId).toByteArray())
    }
    val shown = s.pages.last()
    shown.content.visibility = View.VISIBLE
    if (animated && s.width > 0) {
      top.content.animate().translationX(s.width.toFloat()).setDuration(250)
        .withEndAction(TaskRunnable(s, top, 1)).start()
      shown.content.animate().translationX(0f).setDuration(250).start()
    } else {
      shown.content.translationX = 0f
    }
    focusPage(shown.window)
    AppBridge.updateBackState()
  }

  /** Shows the window's page and gives it focus; in tabs, the bar takes the window's colour. */
  fun focusPage(window: BoundsReporter) {
    val s = stacks[window.nativeId] ?: return
    val page = s.pages.firstOrNull { it.window === window } ?: return
    page.content.visibility = View.VISIBLE
    window.anchorView.requestFocus()
    s.tabs?.bar?.setBackgroundColor(window.backgroundColor)
  }

  /** Shows the selected stack of every TabHost and hides the others. */
  fun refreshTabs() {
    for (host in tabs.values) {
      host.stacks.forEachIndexed { i, s -> s.visibility = if (i == host.selected) View.VISIBLE else View.GONE }
      host.stacks.getOrNull(host.selected)?.pages?.lastOrNull()?.let { focusPage(it.window) }
    }
    AppBridge.updateBackState()
  }

  /** After the root layout's stacks changed: the back state follows the one now on top. */
  fun refreshRoot() {
    AppBridge.updateBackState()
  }

  /** Takes the tab whose stack starts with the window out of its TabHost; the tab ids follow. */
  fun removeFromTabs(window: BoundsReporter) {
    for (host in tabs.values) {
      val index = host.stacks.indexOfFirst { it.pages.firstOrNull()?.window === window }
      if (index < 0) continue
      host.content.removeView(host.stacks.removeAt(index))
      val items = (0 until host.bar.menu.size()).map { host.bar.menu.getItem(it) }
        .filter { it.itemId != index }.map { Triple(it.title, it.icon, host.bar.getBadge(it.itemId)) }
      for (i in 0 until host.bar.menu.size()) host.bar.removeBadge(host.bar.menu.getItem(i).itemId)
      host.bar.menu.clear()
      items.forEachIndexed { i, (title, icon, badge) ->
        host.bar.menu.add(0, i, i, title).icon = icon
        // A badge moves with its tab to the tab's new id.
        if (badge != null) host.bar.getOrCreateBadge(i).apply { if (badge.text != null) text = badge.text else number = badge.number }
      }
      if (index < host.selected) host.selected--
      host.selected = host.selected.coerceAtMost(host.stacks.size - 1).coerceAtLeast(0)
    }
    refreshTabs()
  }

  /** The stack that back acts on: the top one on the root layout, or a TabHost's selected one. */
  fun visibleStack(): PageStack? {
    for (i in AppBridge.rootLayout.childCount - 1 downTo 0) {
      val c = AppBridge.rootLayout.getChildAt(i)
      val stack = if (c is TabHost) c.stacks.getOrNull(c.selected) else c as? PageStack
      if (stack != null) return stack
    }
    return null
  }
}
