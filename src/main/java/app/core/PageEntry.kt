package app.core

import android.widget.LinearLayout
import android.widget.Toolbar

/**
 * One page of a stack: the window, and the column that holds its toolbar (if any) above it.
 */
class PageEntry(@JvmField val window: BoundsReporter, @JvmField val content: LinearLayout) {
  var toolbar: Toolbar? = null
}
