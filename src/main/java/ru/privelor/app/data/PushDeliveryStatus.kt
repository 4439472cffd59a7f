/*
 * Push delivery status ready for display, with one suggested action.
 */
package ru.privelor.app.data

data class PushDeliveryStatus(
    val ready: Boolean,
    val limited: Boolean,
    val title: String,
    val detail: String,
    val action: PushStatusAction,
)
