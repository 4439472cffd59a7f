package ru.privelor.app.ui.call

/** Тип контента элемента по индексу: `{ contentType(items[it]) }`. */
class TelegramGroupContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from List.get; the result may be null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
