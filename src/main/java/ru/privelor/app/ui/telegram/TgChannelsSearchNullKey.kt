package ru.privelor.app.ui.telegram

/** Returns null for any item. */
internal object TgChannelsSearchNullKey : (Any?) -> Any? {
    /**
     * Stateless singleton: every item gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
