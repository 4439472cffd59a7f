/*
 * Defines top-level composable lambdas that each draw one icon by passing SVG path data and a tint
 * colour to MsgSvgIcon. Because they are top-level vals, the same lambda instance is returned on
 * every access, so callers can pass an icon around as a plain value.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.Composable

// ─── Действия ───────────────────────────────────────────────────────────────

internal val editIcon: @Composable () -> Unit = {
    MsgSvgIcon(
        "M3 17.25V21h3.75L17.81 9.94l-3.75-3.75L3 17.25Zm17.71-10.04a1 1 0 0 0 0-1.41l-2.51-2.51a1 1 0 0 0-1.41 0l-1.83 1.83 3.75 3.75 2-1.66Z",
        DiscordColors.TextBright
    )
}

internal val replyIcon: @Composable () -> Unit = {
    MsgSvgIcon(
        "M2.3 7.3a1 1 0 0 0 0 1.4l5 5a1 1 0 0 0 1.4-1.4L5.42 9H11a7 7 0 0 1 7 7v4a1 1 0 1 0 2 0v-4a9 9 0 0 0-9-9H5.41l3.3-3.3a1 1 0 0 0-1.42-1.4l-5 5Z",
        DiscordColors.TextBright
    )
}

/**
 * This path is replyIcon's path mirrored horizontally: each x coordinate becomes 24 minus x. For
 * example, 2.3 becomes 21.7 and 5.42 becomes 18.58, while the y values stay the same.
 */
internal val forwardIcon: @Composable () -> Unit = {
    MsgSvgIcon(
        "M21.7 7.3a1 1 0 0 1 0 1.4l-5 5a1 1 0 0 1-1.4-1.4L18.58 9H13a7 7 0 0 0-7 7v4a1 1 0 1 1-2 0v-4a9 9 0 0 1 9-9h5.59l-3.3-3.3a1 1 0 0 1 1.42-1.4l5 5Z",
        DiscordColors.TextBright
    )
}

internal val viewIcon: @Composable () -> Unit = {
    MsgSvgIcon(
        "M12 5C7 5 2.7 8.1 1 12.5 2.7 16.9 7 20 12 20s9.3-3.1 11-7.5C21.3 8.1 17 5 12 5Zm0 12.5A5 5 0 1 1 17 12.5 5 5 0 0 1 12 17.5Zm0-8a3 3 0 1 0 3 3 3 3 0 0 0-3-3Z",
        DiscordColors.TextBright
    )
}

/**
 * This passes a list of three separate path strings to the list-taking form of MsgSvgIcon. All
 * three share the single colour argument.
 */
internal val threePathIcon: @Composable () -> Unit = {
    MsgSvgIcon(
        listOf(
            "M3 16a1 1 0 0 1-1-1v-5a8 8 0 0 1 8-8h5a1 1 0 0 1 1 1v.5a.5.5 0 0 1-.5.5H10a6 6 0 0 0-6 6v5.5a.5.5 0 0 1-.5.5H3Z",
            "M6 18a4 4 0 0 0 4 4h8a4 4 0 0 0 4-4v-4h-3a5 5 0 0 1-5-5V6h-4a4 4 0 0 0-4 4v8Z",
            "M21.73 12a3 3 0 0 0-.6-.88l-4.25-4.24a3 3 0 0 0-.88-.61V9a3 3 0 0 0 3 3h2.73Z"
        ),
        DiscordColors.TextBright
    )
}

/**
 * Changing the numbers in this string changes only the shape; the tint comes from the second
 * argument.
 */
internal val pinIcon: @Composable () -> Unit = {
    MsgSvgIcon(
        "M16.5 3.5c0-.83-.67-1.5-1.5-1.5h-6c-.83 0-1.5.67-1.5 1.5V4h-1.75A.75.75 0 0 0 5 4.75v.5c0 .41.34.75.75.75H7v5.3l-2.4 2.88A1 1 0 0 0 5.38 15.7H10v5.05c0 .69.56 1.25 1.25 1.25h1.5c.69 0 1.25-.56 1.25-1.25V15.7h4.62a1 1 0 0 0 .78-1.62L17 11.3V6h1.25c.41 0 .75-.34.75-.75v-.5A.75.75 0 0 0 18.25 4H16.5V3.5Z",
        DiscordColors.TextBright
    )
}

/**
 * This is the only icon here not tinted with DiscordColors.TextBright; it uses MsgDanger instead.
 * Its two subpaths are kept in one string, joined by Z followed by M.
 */
internal val deleteIcon: @Composable () -> Unit = {
    MsgSvgIcon(
        "M14.25 1c.41 0 .75.34.75.75V3h5.25c.41 0 .75.34.75.75v.5c0 .41-.34.75-.75.75H3.75a.75.75 0 0 1-.75-.75v-.5c0-.41.34-.75.75-.75H9V1.75c0-.41.34-.75.75-.75h4.5ZM5.06 7a1 1 0 0 0-1 1.06l.76 12.13A3 3 0 0 0 7.81 23h8.38a3 3 0 0 0 2.99-2.81L19.94 8.06A1 1 0 0 0 18.94 7H5.06Z",
        MsgDanger
    )
}
