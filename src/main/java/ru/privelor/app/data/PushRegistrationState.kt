/*
 * Snapshot of push setup checks: token, server registration, system restrictions and last error.
 */
package ru.privelor.app.data

data class PushRegistrationState(
    val statusChecked: Boolean = false,
    val firebaseConfigured: Boolean = true,
    val checkingToken: Boolean = false,
    val tokenAvailable: Boolean = false,
    val registeredOnServer: Boolean = false,
    val serverReady: Boolean? = null,
    val systemNotificationsEnabled: Boolean = true,
    val batteryUnrestricted: Boolean = true,
    val backgroundRestricted: Boolean = false,
    val lastError: String? = null,
)
