package app.core

import android.content.Context
import android.widget.FrameLayout

/**
 * The pages pushed on one window, the last on top; tabs is the TabHost holding the stack, if any.
 */
class PageStack(context: Context) : FrameLayout(context) {
  val pages = ArrayList<PageEntry>()
  var tabs: TabHost? = null
}
