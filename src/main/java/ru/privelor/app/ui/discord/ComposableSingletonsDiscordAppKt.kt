package ru.privelor.app.ui.discord

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by DiscordApp.kt.
 */
@Suppress("ktlint:standard:max-line-length")
internal object `ComposableSingletons$DiscordAppKt` {
    /**
     * Kept as an object val so the same lambda instance is reused on each recomposition.
     */
    internal val `lambda$1641509648`: @Composable () -> Unit = {
        Text(
            text = "+",
            color = DiscordColors.TextBright,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Same glyph, size and weight as the lambda above; only the color differs.
     */
    internal val `lambda$_312521884`: @Composable () -> Unit = {
        Text(
            text = "+",
            color = DiscordColors.Text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * LazyItemScope receiver lets this serve directly as the lazy-list item for an empty message
     * list.
     */
    internal val `lambda$_1049799116`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Пока нет сообщений", color = DiscordColors.TextDark, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
    }

    internal val `lambda$1955737152`: @Composable () -> Unit = {
        ProfileCloseIcon()
    }

    internal val `lambda$10180187`: @Composable () -> Unit = {
        ProfileSettingsIcon()
    }

    internal val `lambda$_1798874255`: @Composable LazyItemScope.() -> Unit = {
        EmptyHint("Нет входящих заявок")
    }

    internal val `lambda$_100126310`: @Composable LazyItemScope.() -> Unit = {
        EmptyHint("Нет исходящих заявок")
    }

    /**
     * Fixed tint, not a DiscordColors entry, so theme changes leave it unchanged.
     */
    internal val `lambda$1807918472`: @Composable () -> Unit = {
        DiscordVoiceTrashIcon(Color(0xFFED4245), Modifier.size(22.dp))
    }

    internal val `lambda$_1896158312`: @Composable () -> Unit = {
        ChatBackIcon(DiscordColors.TextMuted)
    }
}
