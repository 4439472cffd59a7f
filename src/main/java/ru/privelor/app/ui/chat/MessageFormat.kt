/*
 * Turns a chat message's raw text into a styled AnnotatedString using a small Markdown-like
 * syntax, with @mentions coloured and the reader's own nick picked out. FormattedMessageText reads
 * the mention colours and own nick from composition locals and calls parseAuraMarkdown. That
 * parser finds the earliest syntax match, emits the text before it, styles the match, and repeats
 * on the rest. Spoilers and links become string annotations, which the tap handlers read back
 * through the last text layout. The keyboard helpers wrap the selected text in the same markers
 * that the parser reads.
 */
package ru.privelor.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import ru.privelor.app.ui.links.handleLinkTap
import ru.privelor.app.ui.links.openAuraUrl
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/**
 * Used both as the internal pattern tag and as the annotation tag that the tap handler searches
 * for.
 */
private const val SPOILER_TAG = "spoiler"

/** Цвета упоминаний; по умолчанию — палитра Discord. */
val LocalAuraMentionColors = staticCompositionLocalOf { AuraMentionColors.Discord }
/**
 * Null or blank means no mention is treated as the reader's own.
 */
val LocalAuraSelfNick = staticCompositionLocalOf<String?> { null }

/** Токен упоминания @ник: буквы, цифры, '_', '.', '-', до 32 символов. */
private val mentionTokenRegex = Regex("""@[\p{L}\p{N}_.\-]{1,32}""")

/**
 * A mention counts only after one of these characters or at the very start of the text, so the '@'
 * in "mail@host" stays plain text.
 */
private fun isMentionBoundary(ch: Char): Boolean =
    ch.isWhitespace() || ch == '(' || ch == '[' || ch == '{' || ch == '«' || ch == '"' || ch == '\'' || ch == '„' || ch == '“'

/**
 * Appends text unchanged, character for character, and only adds styles, so the output length
 * always equals text.length. Spoiler offsets rely on this.
 */
private fun AnnotatedString.Builder.appendPlainWithMentions(
    text: String,
    color: Color,
    mentionColors: AuraMentionColors,
    selfNick: String?
) {
    if (text.isEmpty()) return
    // selfNick is trimmed and then compared case-insensitively, so "@bob" matches a self nick of "
    // Bob ".
    val me = selfNick?.trim().orEmpty()
    var cursor = 0
    for (match in mentionTokenRegex.findAll(text)) {
        val start = match.range.first
        val beforeOk = start == 0 || isMentionBoundary(text[start - 1])
        // A rejected match is skipped but cursor does not move, so its characters go out later as
        // part of the next plain run.
        if (!beforeOk || start < cursor) continue

        if (start > cursor) {
            withStyle(SpanStyle(color = color)) { append(text.substring(cursor, start)) }
        }

        val token = match.value
        val nick = token.substring(1)
        val isSelf = me.isNotEmpty() && nick.equals(me, ignoreCase = true)
        val fg = if (isSelf) mentionColors.selfColor else mentionColors.color
        val bg = if (isSelf) mentionColors.selfBackground else mentionColors.background
        withStyle(
            SpanStyle(
                color = fg,
                fontWeight = FontWeight.Medium,
                background = bg
            )
        ) { append(token) }
        // Example: in "hi @Bob!" the token "@Bob" ends at index 6, so cursor becomes 7 and "!" is
        // emitted as plain text after the loop.
        cursor = match.range.last + 1
    }
    if (cursor < text.length) {
        withStyle(SpanStyle(color = color)) { append(text.substring(cursor)) }
    }
}

/** Оборачивает фрагмент [start, end) маркером форматирования с обеих сторон. */
fun wrapMarkdownSelection(text: String, start: Int, end: Int, marker: String): String {
    // An empty, reversed or out-of-range selection returns the same String, which markdownShortcut
    // treats as "nothing to do".
    if (start < 0 || end <= start || end > text.length) return text
    val inner = text.substring(start, end)
    return text.substring(0, start) + marker + inner + marker + text.substring(end)
}

/**
 * Ctrl+B, Ctrl+I and Ctrl+U from a hardware keyboard wrap the selection of [value] in the bold,
 * italic and underline markers, keeping the same text selected; null for any other key or when
 * nothing is selected.
 */
fun markdownShortcut(event: KeyEvent, value: TextFieldValue): TextFieldValue? {
    if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed) return null
    val marker = when (event.key) {
        Key.B -> "**"
        Key.I -> "*"
        Key.U -> "__"
        else -> return null
    }
    // min and max put a right-to-left selection in order before wrapping.
    val start = value.selection.min
    val end = value.selection.max
    val text = wrapMarkdownSelection(value.text, start, end, marker)
    if (text == value.text) return null
    // The selection moves right by the marker length so the same characters stay selected.
    // Example: "abc" with 1..2 and Ctrl+B gives "a**b**c" with 3..4.
    return TextFieldValue(text, TextRange(start + marker.length, end + marker.length))
}

/**
 * Мини-Markdown в духе Discord:
 * **жирный**, *курсив*, __подчёркнутый__, ~~зачёркнутый~~,
 * `код`, ```блок```, ||спойлер||, > цитата, [ссылка](https://…), голые URL.
 * Упоминания @ник подсвечиваются цветом (для себя — отдельным цветом).
 */
fun parseAuraMarkdown(
    raw: String,
    color: Color,
    linkColor: Color,
    revealedSpoilers: Set<Int> = emptySet(),
    mentionColors: AuraMentionColors = AuraMentionColors.Discord,
    selfNick: String? = null
): AnnotatedString = buildAnnotatedString {
    appendMarkdown(raw, color, linkColor, depth = 0, revealedSpoilers, mentionColors, selfNick)
}

private fun AnnotatedString.Builder.appendMarkdown(
    raw: String,
    color: Color,
    linkColor: Color,
    depth: Int,
    revealedSpoilers: Set<Int>,
    mentionColors: AuraMentionColors,
    selfNick: String?
) {
    // Empty input falls through to appendPlainWithMentions, which returns at once, so nothing is
    // appended.
    if (raw.isEmpty() || depth > 8) {
        appendPlainWithMentions(raw, color, mentionColors, selfNick)
        return
    }

    // Order matters. minByOrNull keeps the first pattern when two matches start at the same index,
    // so "```x```" becomes a code block rather than inline code, and "**a**" becomes bold rather
    // than italic.
    val patterns = listOf(
        Regex("```([\\s\\S]+?)```") to "codeblock",
        Regex("`([^`]+)`") to "code",
        Regex("""\|\|([\s\S]+?)\|\|""") to SPOILER_TAG,
        Regex("""\*\*([^*]+)\*\*""") to "bold",
        Regex("""__([^_]+)__""") to "underline",
        Regex("""~~([^~]+)~~""") to "strike",
        Regex("""\*([^*\n]+)\*""") to "italic",
        Regex("""(?m)^>\s?(.+)$""") to "quote",
        Regex("""\[([^\]]+)]\((https?://[^\s)]+)\)""") to "link",
        Regex("""(https?://[^\s<]+[^\s<.,!?;:'")\]])""") to "autolink",
    )

    var remaining = raw
    while (remaining.isNotEmpty()) {
        // Every pattern is searched again on each pass, and the match that starts earliest wins.
        val earliest = patterns
            .mapNotNull { (regex, tag) -> regex.find(remaining)?.let { it to tag } }
            .minByOrNull { it.first.range.first }
        if (earliest == null) {
            appendPlainWithMentions(remaining, color, mentionColors, selfNick)
            break
        }
        val (match, tag) = earliest
        if (match.range.first > 0) {
            appendPlainWithMentions(remaining.substring(0, match.range.first), color, mentionColors, selfNick)
        }
        // The inner text of bold, underline, strike, italic and quote gets only mention styling,
        // not nested markup. Code text gets neither.
        val inner = match.groupValues.getOrNull(1).orEmpty()
        when (tag) {
            "codeblock", "code" -> withStyle(
                SpanStyle(color = color, fontFamily = FontFamily.Monospace, background = Color(0x33000000))
            ) { append(inner) }
            "bold" -> withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
                appendPlainWithMentions(inner, color, mentionColors, selfNick)
            }
            "underline" -> withStyle(SpanStyle(color = color, textDecoration = TextDecoration.Underline)) {
                appendPlainWithMentions(inner, color, mentionColors, selfNick)
            }
            "strike" -> withStyle(SpanStyle(color = color, textDecoration = TextDecoration.LineThrough)) {
                appendPlainWithMentions(inner, color, mentionColors, selfNick)
            }
            "italic" -> withStyle(SpanStyle(color = color, fontStyle = FontStyle.Italic)) {
                appendPlainWithMentions(inner, color, mentionColors, selfNick)
            }
            SPOILER_TAG -> {
                // The spoiler's key is its start offset in the output. Hidden and revealed forms
                // append the same number of characters, so revealing one spoiler keeps every key
                // the same.
                val start = this.length
                val revealed = start in revealedSpoilers
                if (revealed) {
                    withStyle(
                        SpanStyle(
                            color = color,
                            background = Color(0x332B2D31)
                        )
                    ) {
                        // A blank spoiler still becomes one space in both states, so it keeps a
                        // tappable span of the same length.
                        if (inner.isBlank()) append(" ") else appendPlainWithMentions(inner, color, mentionColors, selfNick)
                    }
                } else {
                    withStyle(SpanStyle(color = Color(0xFF2B2D31), background = Color(0xFF2B2D31))) {
                        append(if (inner.isBlank()) " " else inner)
                    }
                }
                // The annotation item holds the start offset as text, and the tap handler parses
                // it back to find the key.
                addStringAnnotation(SPOILER_TAG, start.toString(), start, this.length)
            }
            "quote" -> withStyle(SpanStyle(color = color.copy(alpha = 0.82f), fontStyle = FontStyle.Italic)) {
                // This prefix adds two characters ahead of the quoted line. (?m) lets ^ and $
                // match at each line of the message.
                append("▎ ")
                appendPlainWithMentions(inner, color.copy(alpha = 0.82f), mentionColors, selfNick)
            }
            "link" -> {
                val start = this.length
                withStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) { append(inner) }
                val url = match.groupValues.getOrNull(2).orEmpty()
                // Only the label is shown; the URL from the second group goes into the AURA_URL
                // annotation that the link tap handler reads.
                addStringAnnotation("AURA_URL", url, start, this.length)
            }
            "autolink" -> {
                val start = this.length
                withStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) { append(inner) }
                addStringAnnotation("AURA_URL", inner, start, this.length)
            }
            else -> appendPlainWithMentions(inner, color, mentionColors, selfNick)
        }
        // Parsing continues right after the match, so the markers are never shown as text.
        remaining = remaining.substring(match.range.last + 1)
    }
}

@Composable
fun FormattedMessageText(
    text: String,
    color: Color,
    linkColor: Color,
    fontSizeSp: Int,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE
) {
    // Keyed on text, so a new message text starts with every spoiler hidden again.
    val revealed = remember(text) { mutableStateOf<Set<Int>>(emptySet()) }
    val context = LocalContext.current
    val mentionColors = LocalAuraMentionColors.current
    val selfNick = LocalAuraSelfNick.current
    // Adding a spoiler key changes revealed.value, which rebuilds the string with that spoiler
    // shown.
    val annotated = remember(text, color, linkColor, revealed.value, mentionColors, selfNick) {
        parseAuraMarkdown(text, color, linkColor, revealed.value, mentionColors, selfNick)
    }
    // Holds the latest layout from onTextLayout. Taps need it to map a position to a character
    // offset, and a tap before the first layout is ignored.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    BasicText(
        text = annotated,
        // The link tap sits inside the spoiler tap, so it sees the release first and takes it only
        // on a link; any other tap goes on to reveal a spoiler.
        modifier = modifier
            .pointerInput(annotated) {
                // pointerInput is keyed on annotated, so the handler restarts and always reads the
                // annotations of the current string.
                detectTapGestures { pos ->
                    val index = layout.value?.getOffsetForPosition(pos) ?: return@detectTapGestures
                    annotated.getStringAnnotations(SPOILER_TAG, index, index).firstOrNull()?.let { spoiler ->
                        revealed.value = revealed.value + (spoiler.item.toIntOrNull() ?: spoiler.start)
                    }
                }
            }
            .pointerInput(annotated) { awaitEachGesture { handleLinkTap(layout.value, annotated) { openAuraUrl(context, it) } } },
        style = TextStyle(color = color, fontSize = fontSizeSp.sp, lineHeight = (fontSizeSp + 5).sp),
        onTextLayout = { layout.value = it },
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines
    )
}
