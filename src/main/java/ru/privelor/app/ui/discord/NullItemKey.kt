package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraMessage

private class NullItemKey(
    private val items: List<AuraMessage>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Throws for an out-of-range index even though the value is discarded. Every valid index
        // yields null.
        items[i]
        return null
    }

    /**
     * Ключ по умолчанию для элементов ленивого списка: всегда null.
     */
    companion object Default : (Any) -> Any? {
        /** Возвращает пустой ключ строки ленты. */
        override fun invoke(value: Any): Any? = null
    }
}
