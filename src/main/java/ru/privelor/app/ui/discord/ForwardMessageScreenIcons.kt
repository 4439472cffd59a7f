/*
 * Supplies the forward-message screen's back slot, which draws ChatBackIcon tinted
 * DiscordColors.Text.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by ForwardMessageScreen.kt.
 */
@Suppress("ktlint:standard:max-line-length")
internal object ForwardMessageScreenIcons {
    internal val backIcon: @Composable () -> Unit = {
        ChatBackIcon(DiscordColors.Text)
    }
}
