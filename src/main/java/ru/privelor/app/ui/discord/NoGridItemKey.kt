package ru.privelor.app.ui.discord

// Default per-item content type: none.
internal object NoGridItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so any slot can hold any item.
     */
    override fun invoke(item: Any?): Any? = null
}
