package ru.privelor.app.ui.telegram

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.MatchResult
import ru.privelor.app.data.AuraMessage

private val InfoLabel = Color(0xFFA99AF0)

@Composable
internal fun TgInfoMetaBlock(label: String, value: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(label, color = InfoLabel, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Text(value, color = TelegramColors.Text, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp), lineHeight = 20.sp)
    }
}

private fun currentTab(state: MutableState<TgInfoTab>): TgInfoTab = state.value

/**
 * Always returns Unit and discards the text, whatever string is passed.
 */
private fun onTextIgnored(it: String) = Unit

// Opens a single URL in the viewer, starting at index 0 with no extra items.
private fun openLink(openViewer: (List<String>, Int, List<Any?>) -> Unit, url: String) =
    openViewer(listOf(url), 0, emptyList())

/**
 * Reads capture group 1, so the URL pattern must define at least one group. trimEnd strips every
 * trailing character from the set, repeatedly: "example.com/x)." becomes "example.com/x".
 */
private fun toInfoLink(m: AuraMessage, mr: MatchResult): TgInfoLink {
    // Drop trailing punctuation that the URL pattern picked up from the surrounding text.
    val url = mr.groupValues[1].trimEnd('.', ',', ';', ')', ']', '»', '"', '\'')
    return TgInfoLink(m.id, url, m.createdAt)
}

private fun tabSelected(tab: TgInfoTab, state: MutableState<TgInfoTab>) {
    // selectTab takes the state first and the tab second, the reverse of this function's
    // parameters.
    selectTab(state, tab)
}
