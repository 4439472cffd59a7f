package ru.privelor.app.ui.call

/** Ключ элемента по индексу: `{ key(items[it]) }`. */
class TelegramGroupItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must be a valid index of items, otherwise List.get throws; key must not return null.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
