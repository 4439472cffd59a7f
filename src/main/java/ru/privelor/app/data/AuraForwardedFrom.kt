/*
 * Holds the original author, text, time and room of a forwarded message, with placeholder
 * defaults.
 */
package ru.privelor.app.data

data class AuraForwardedFrom(
    val userId: String? = null,
    val nick: String = "Пользователь",
    val avatarUrl: String? = null,
    val text: String = "",
    val createdAt: Long = 0,
    val roomId: String? = null,
    val hasAttachment: Boolean = false,
)
