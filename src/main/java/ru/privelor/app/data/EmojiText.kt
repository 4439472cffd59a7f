package ru.privelor.app.data

// A pictographic base followed by variation selectors, skin-tone modifiers or ZWJ-joined pictographs
private val EMOJI_SEQUENCE = Regex(
    """\p{Extended_Pictographic}(?:\uFE0F|\uFE0E|\p{Emoji_Modifier}|\u200D\p{Extended_Pictographic})*"""
)

// Stray variation selectors, joiners and keycap marks left after removing emoji sequences
private val EMOJI_LEFTOVERS = Regex("[\uFE0F\uFE0E\u200D\u20E3]+")

fun emojiOnlyScale(text: String): EmojiOnlyScale {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return EmojiOnlyScale.None
    if (!isEmojiOnlyMessage(trimmed)) return EmojiOnlyScale.None
    val count = countMessageEmojis(trimmed)
    return when {
        count <= 0 -> EmojiOnlyScale.None
        count <= 3 -> EmojiOnlyScale.Jumbo
        count <= 6 -> EmojiOnlyScale.Large
        else -> EmojiOnlyScale.Medium
    }
}

fun isEmojiOnlyMessage(text: String): Boolean {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return false
    // Text is emoji-only when nothing but whitespace remains after removing sequences and stray
    // marks.
    val withoutEmoji = EMOJI_SEQUENCE.replace(trimmed, "")
    val withoutJoiners = EMOJI_LEFTOVERS.replace(withoutEmoji, "")
    return withoutJoiners.replace(Regex("\\s+"), "").isEmpty()
}

/**
 * A ZWJ-joined or skin-toned sequence counts as one emoji. For example, three family sequences
 * give a count of 3, which is Jumbo.
 */
fun countMessageEmojis(text: String): Int =
    EMOJI_SEQUENCE.findAll(text).count()
