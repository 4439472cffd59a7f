/*
 * Caps the length of user-entered text fields and normalizes names.
 */
package ru.privelor.app.data

object AuraLimits {
    const val NICK = 24
    const val BIO = 190
    const val EMAIL = 120
    const val MESSAGE = 2_000
    const val CHANNEL_NAME = 32
    const val GROUP_NAME = 64
    const val SERVER_NAME = 32
    // Friend search query limit.
    const val FRIEND_QUERY = 24

    /**
     * Trims, collapses whitespace runs to one space, then truncates, so "  a \t b " becomes "a b".
     */
    fun cleanName(value: String, maxLength: Int = 32): String =
        value.trim().replace(Regex("\\s+"), " ").take(maxLength)
}
