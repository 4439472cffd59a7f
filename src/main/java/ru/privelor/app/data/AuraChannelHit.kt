/*
 * Immutable channel hit; server name may be null, official defaults false.
 */
package ru.privelor.app.data

data class AuraChannelHit(
    val id: String,
    val name: String,
    val serverName: String? = null,
    val isOfficial: Boolean = false
)
