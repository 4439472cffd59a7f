/*
 * Follow-up actions that a push delivery status can suggest.
 */
package ru.privelor.app.data

enum class PushStatusAction {
    None,
    Retry,
    Notifications,
    Battery,
}
