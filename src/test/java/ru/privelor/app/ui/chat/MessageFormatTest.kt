package ru.privelor.app.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageFormatTest {
    @Test
    fun markdownDropsMarkersAndStylesTheText() {
        val s = parseAuraMarkdown("**жир** и [ссылка](https://a.example) ~~нет~~", Color.White, Color.Blue)
        assertEquals("жир и ссылка нет", s.text)
        assertEquals(FontWeight.Bold, s.spanStyles.first { s.text.substring(it.start, it.end) == "жир" }.item.fontWeight)
        assertEquals("https://a.example", s.getStringAnnotations(0, s.length).single().item)
    }

    @Test
    fun selectionWrapsOnlyAValidRange() {
        assertEquals("a**b**c", wrapMarkdownSelection("abc", 1, 2, "**"))
        assertEquals("abc", wrapMarkdownSelection("abc", 2, 2, "**"))
    }
}
