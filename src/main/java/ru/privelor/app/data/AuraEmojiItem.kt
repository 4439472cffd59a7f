/*
 * Immutable emoji entry whose name defaults to an empty string.
 */
package ru.privelor.app.data

data class AuraEmojiItem(
    val emoji: String,
    val name: String = ""
)
