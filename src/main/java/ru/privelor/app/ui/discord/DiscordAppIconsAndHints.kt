/*
 * Holds ready-made composable lambdas for icons and empty-list hints. Each is built once, when the
 * object is first loaded, so every caller gets the same instance. The icon slots take no receiver.
 * The hint slots extend LazyItemScope, so they can only be invoked from inside a lazy list item.
 */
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
internal object DiscordAppIconsAndHints {
    internal val newGroupIcon: @Composable () -> Unit = {
        Text(
            text = "+",
            color = DiscordColors.TextBright,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Draws the same bold plus glyph as newGroupIcon, but tinted DiscordColors.Text rather than
     * TextBright, so the two plus signs differ in colour.
     */
    internal val attachIcon: @Composable () -> Unit = {
        Text(
            text = "+",
            color = DiscordColors.Text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Unlike the two request hints below, this hint sets its colour, size and padding inline
     * instead of going through EmptyHint.
     */
    internal val noChatsHint: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Пока нет сообщений", color = DiscordColors.TextDark, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
    }

    internal val dialogCloseIcon: @Composable () -> Unit = {
        ProfileCloseIcon()
    }

    internal val settingsIcon: @Composable () -> Unit = {
        ProfileSettingsIcon()
    }

    internal val noIncomingRequestsHint: @Composable LazyItemScope.() -> Unit = {
        EmptyHint("Нет входящих заявок")
    }

    internal val noOutgoingRequestsHint: @Composable LazyItemScope.() -> Unit = {
        EmptyHint("Нет исходящих заявок")
    }

    /**
     * Tinted with a fixed colour literal rather than a DiscordColors entry, and given an explicit
     * 22 dp size.
     */
    internal val cancelRecordingIcon: @Composable () -> Unit = {
        DiscordVoiceTrashIcon(Color(0xFFED4245), Modifier.size(22.dp))
    }

    internal val settingsBackIcon: @Composable () -> Unit = {
        ChatBackIcon(DiscordColors.TextMuted)
    }
}
