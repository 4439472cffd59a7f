package ru.privelor.app.ui.discord

/**
 * Ключ по умолчанию для элементов ленивого списка: всегда null.
 */
private object NullItemKey : (Any) -> Any? {
    /** Возвращает пустой ключ строки ленты. */
    override fun invoke(value: Any): Any? = null
}
