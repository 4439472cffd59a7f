/*
 * Keeps each phone preview as a stored composable lambda, created once in the object rather than
 * rebuilt at each use.
 */
package ru.privelor.app.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Лямбды с превью телефонов для экранов онбординга. */
internal object OnboardingPhonePreviews {
    internal val discordPhonePreview: @Composable () -> Unit = {
        DiscordPhonePreview()
    }

    internal val telegramPhonePreview: @Composable () -> Unit = {
        TelegramPhonePreview()
    }

    /**
     * The two locked previews differ only in the Color passed to LockedPhonePreview.
     */
    internal val lockedPhonePreviewBlue: @Composable () -> Unit = {
        LockedPhonePreview(Color(0xFF2688EB))
    }

    internal val lockedPhonePreviewViolet: @Composable () -> Unit = {
        LockedPhonePreview(Color(0xFF9B84FF))
    }
}
