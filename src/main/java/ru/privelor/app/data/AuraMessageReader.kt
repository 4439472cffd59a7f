/*
 * One user who read a message; readAt defaults to 0.
 */
package ru.privelor.app.data

data class AuraMessageReader(
    val id: String,
    val nick: String,
    val avatarUrl: String? = null,
    val readAt: Long = 0,
)
