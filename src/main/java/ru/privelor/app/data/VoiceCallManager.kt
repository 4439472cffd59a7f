package ru.privelor.app.data

/** Приводит число или строку к Double, иначе null. */
private fun Any?.asDouble(): Double? = when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull()
    else -> null
}
