/*
 * A poll option whose vote count is the size of its voter ID list.
 */
package ru.privelor.app.data

data class AuraPollOption(val id: String, val text: String, val voterIds: List<String> = emptyList()) {
    val votes: Int get() = voterIds.size
}
