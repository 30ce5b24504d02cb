package dev.mygo

import android.view.View
import android.widget.FrameLayout
import app.core.AppBridge
import app.core.StateSupplier

/**
 * The views that native windows ("mygo.native") show, one per numbered slot, made on first use.
 */
object Native {
  private val views: HashMap<Long, View> by lazy(StateSupplier(1) as () -> HashMap<Long, View>)

  @JvmStatic
  fun b(): Any = HashMap<Long, View>()

  internal fun view(slot: Long): View = views.getOrPut(slot) { FrameLayout(AppBridge.contextWrapper) }
}
