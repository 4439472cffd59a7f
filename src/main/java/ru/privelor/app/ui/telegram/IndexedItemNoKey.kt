package ru.privelor.app.ui.telegram

// Тип содержимого по умолчанию: элемент читается, но тип всегда null.
internal class IndexedItemNoKey(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An out-of-range index still throws here, even though the element itself is unused.
        items[i]
        return null
    }
}
