package ru.privelor.app.ui.call

/** Функция по умолчанию для элементов списка: на любой элемент отдаёт null. */
object TelegramGroupItemsKeyDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, including a null item, and never throws.
     */
    override fun invoke(item: Any?): Any? = null
}
