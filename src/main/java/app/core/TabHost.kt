package app.core

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Tabs: one page stack per tab above a bottom bar whose menu item ids are the tab indexes.
 */
class TabHost(context: Context) : LinearLayout(context) {
  val stacks = ArrayList<PageStack>()
  var selected = 0
  val content = object : FrameLayout(context) {
    // A stack added as a tab shows only while its tab is the selected one.
    override fun onViewAdded(child: View?) = WindowRegistry.refreshTabs()
  }
  val bar = BottomNavigationView(context)

  init {
    orientation = VERTICAL
    addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    bar.setOnItemSelectedListener { item ->
      selected = item.itemId
      WindowRegistry.refreshTabs()
      true
    }
  }
}
