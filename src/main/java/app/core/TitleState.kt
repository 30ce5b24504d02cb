package app.core

/**
 * A title list set on a page's toolbar, with what the toolbar showed before it.
 */
class TitleState(var count: Int, val title: String, val created: Boolean)
