package ru.privelor.app.ui.discord

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by GroupInfoScreen.kt.
 */
@Suppress("ktlint:standard:max-line-length")
internal object `ComposableSingletons$GroupInfoScreenKt` {
    internal val `lambda$193261600`: @Composable () -> Unit = {
        ChatBackIcon(DiscordColors.Text)
    }

    internal val `lambda$_285202089`: @Composable () -> Unit = {
        GroupSettingsGearIcon(DiscordColors.Text)
    }

    /**
     * Draws the same icon as the other back-icon vals here, yet each is a distinct instance.
     */
    internal val `lambda$175957307`: @Composable () -> Unit = {
        ChatBackIcon(DiscordColors.Text)
    }

    internal val `lambda$_1917954322`: @Composable () -> Unit = {
        ChatBackIcon(DiscordColors.Text)
    }
}
