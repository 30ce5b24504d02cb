package app.core

import android.os.Looper
import android.view.View
import messaging.MessageSender

/**
 * The toolbar's navigation button. Kind 2 tells the core that its title list was tapped
 * (message 12); the other kinds go back from the window's page.
 */
class TitleAction(val window: BoundsReporter, val kind: Int) : View.OnClickListener {
  override fun onClick(v: View?) {
    if (kind == 2) {
      MessageSender.send(Looper.myLooper(), MessageSender.newMessage(12L, window.nativeId).toByteArray())
      return
    }
    val s = WindowRegistry.stacks[window.nativeId] ?: return
    val index = s.pages.indexOfFirst { it.window === window }
    if (index > 0) WindowRegistry.movePage(s, index, true)
  }
}
