/*
 * Immutable emoji group whose emoji list defaults empty and dynamic flag false.
 */
package ru.privelor.app.data

data class AuraEmojiCategory(
    val id: String,
    val name: String,
    val icon: String,
    val dynamic: Boolean = false,
    val emojis: List<AuraEmojiItem> = emptyList()
)
