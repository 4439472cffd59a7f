/*
 * Formats a remaining cooldown in milliseconds into a hint about when the next idea can be sent.
 */
package ru.privelor.app.ui

fun ideaCooldownHint(remainingMs: Long): String {
    // Truncates to whole seconds and clamps negatives to zero, so 999 ms or less yields the fixed
    // message.
    val sec = (remainingMs / 1000L).coerceAtLeast(0L)
    if (sec <= 0L) return "Следующую идею можно отправить через 30 минут"
    val m = sec / 60L
    val s = sec % 60L
    return when {
        // For example, 125000 ms gives 125 s, shown as 2:05.
        m > 0L -> "Следующую идею можно через $m:${s.toString().padStart(2, '0')}"
        else -> "Следующую идею можно через $sec с"
    }
}
