package ru.privelor.app.ui.discord

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by ForwardMessageScreen.kt.
 */
@Suppress("ktlint:standard:max-line-length")
internal object `ComposableSingletons$ForwardMessageScreenKt` {
    /**
     * Single reused instance; matches the GroupInfoScreen back icons' color.
     */
    internal val `lambda$1709771386`: @Composable () -> Unit = {
        ChatBackIcon(DiscordColors.Text)
    }
}
