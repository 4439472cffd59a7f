/*
 * Holds query text along with integer start and end positions.
 */
package ru.privelor.app.ui.chat

data class MentionQuery(
    val start: Int,
    val end: Int,
    val query: String
)
