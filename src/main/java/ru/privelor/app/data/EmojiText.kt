package ru.privelor.app.data

// A pictographic base followed by variation selectors, skin-tone modifiers or ZWJ-joined pictographs
// The JVM's regex (Robolectric's host) knows neither property, so it gets the same sequence over the
// pictographic code point ranges instead.
private val EMOJI_SEQUENCE = runCatching {
    Regex(
        """\p{Extended_Pictographic}(?:\uFE0F|\uFE0E|\p{Emoji_Modifier}|\u200D\p{Extended_Pictographic})*"""
    )
}.getOrElse {
    val pictographic = """[\x{00A9}\x{00AE}\x{203C}\x{2049}\x{2122}\x{2139}\x{2194}-\x{21AA}\x{2300}-\x{23FF}""" +
        """\x{24C2}\x{25AA}-\x{27BF}\x{2934}\x{2935}\x{2B00}-\x{2BFF}\x{3030}\x{303D}\x{3297}\x{3299}""" +
        """\x{1F000}-\x{1F3FA}\x{1F400}-\x{1FAFF}]"""
    Regex("""$pictographic(?:\uFE0F|\uFE0E|[\x{1F3FB}-\x{1F3FF}]|\u200D$pictographic)*""")
}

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
