/*
 * Shows who has read a message, as a header with a back button and a status line above a body with
 * a loading line, an empty-state hint or a list of reader rows. The caller owns all state:
 * readers, loading and error come in as parameters, and the only thing sent back is the onBack
 * callback. The header and the body choose their case in the same order, so loading always wins
 * over an error. Each reader row formats its own read time as hours and minutes.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.privelor.app.data.AuraMessageReader

/**
 * Secondary text colour used when telegramStyle is off.
 */
private val SheetMuted = Color(0xFF949BA4)

@Composable
fun MessageReadersPanel(
    readers: List<AuraMessageReader>,
    loading: Boolean,
    error: String?,
    telegramStyle: Boolean = false,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // telegramStyle turns secondary text into translucent white and raises the back button's
    // background alpha from 0.06 to 0.08.
    val textSecondary = if (telegramStyle) Color.White.copy(alpha = 0.55f) else SheetMuted
    val barBg = Color.White.copy(alpha = if (telegramStyle) 0.08f else 0.06f)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button is a 34dp rounded square with indication set to null, so a tap shows
            // no ripple. Its interaction source is remembered so that it lasts across
            // recompositions.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(barBg)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBack
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text("‹", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Light)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the titles the rest of the row's width, which is what lets the
            // subtitle's ellipsis take effect.
            Column(Modifier.weight(1f)) {
                Text(
                    "Кто прочитал",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Text(
                    when {
                        loading -> "Загрузка…"
                        // Only the codes offline, forbidden and not_group get their own text; any
                        // other non-null error falls back to the generic failure message, so a new
                        // code needs its own branch here.
                        error != null -> when (error) {
                            "offline" -> "Нет соединения"
                            "forbidden" -> "Недоступно"
                            "not_group" -> "Только для групп"
                            else -> "Не удалось загрузить"
                        }
                        // This is reached only when loading is false and error is null; for
                        // example, three readers give "Прочитали: 3".
                        readers.isEmpty() -> "Пока никто не прочитал"
                        else -> "Прочитали: ${readers.size}"
                    },
                    color = textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        when {
            loading -> Text(
                "Загрузка…",
                color = textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 16.dp)
            )
            // An error with an empty list lands here and asks the user to retry. An error with a
            // non-empty list still shows the list, while the header reports the error.
            readers.isEmpty() -> Text(
                if (error != null) "Попробуйте открыть список ещё раз." else "Когда участники откроют чат, они появятся здесь.",
                color = textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
            )
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 280.dp),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                // Rows are keyed by reader id so each row keeps its identity when the list
                // updates; LazyColumn throws on duplicate keys, so ids must be unique. The list is
                // capped at 280dp high and scrolls past that.
                items(readers, key = { it.id }) { reader ->
                    MessageReaderRow(reader, textSecondary)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun MessageReaderRow(reader: AuraMessageReader, textSecondary: Color) {
    // The string is recomputed only when readAt changes. readAt goes to Date(long), so it is read
    // as epoch milliseconds and formatted in the device's default locale and time zone. Zero or a
    // negative value gives an empty string.
    val time = remember(reader.readAt) {
        if (reader.readAt <= 0) ""
        else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(reader.readAt))
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(reader.avatarUrl, reader.nick, size = 36.dp, userId = reader.id)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // A blank nick is replaced by a generic label and cut to one line.
            Text(
                reader.nick.ifBlank { "Пользователь" },
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // An empty time string, which comes from a readAt of zero or less, hides the time line
            // completely.
            if (time.isNotEmpty()) {
                Text(time, color = textSecondary, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}
