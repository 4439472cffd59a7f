/*
 * One update entry with id, scale, where, texts, optional details, and new/fix flags defaulting
 * false.
 */
package ru.privelor.app.ui.chat

data class UpdateIdea(
    val id: String,
    val scale: UpdateScale,
    val where: UpdateWhere,
    val title: String,
    val summary: String,
    val details: List<String> = emptyList(),
    val isNew: Boolean = false,
    val isFix: Boolean = false
)
