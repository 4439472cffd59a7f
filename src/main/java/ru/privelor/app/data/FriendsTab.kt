/*
 * Three friend list filters: online, all and pending.
 */
package ru.privelor.app.data

enum class FriendsTab { Online, All, Pending }
