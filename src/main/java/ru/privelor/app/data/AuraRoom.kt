/*
 * A room record with an id, a name and an optional nullable serverId.
 */
package ru.privelor.app.data

data class AuraRoom(val id: String, val name: String, val serverId: String? = null)
