package ru.privelor.app.ui.telegram

// Тип содержимого по умолчанию: всегда null.
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the element, so every item shares the same null content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
