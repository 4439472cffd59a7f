package ru.privelor.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun RoadFilter.label(): String = when (this) {
    RoadFilter.All -> "Все"
    RoadFilter.New -> "Новое"
    RoadFilter.Fix -> "Исправления"
    RoadFilter.Large -> "Крупное"
    RoadFilter.Medium -> "Среднее"
    RoadFilter.Small -> "Мелкое"
}

private fun RoadFilter.accepts(card: UpdateIdea): Boolean = when (this) {
    RoadFilter.All -> true
    RoadFilter.New -> card.isNew
    RoadFilter.Fix -> card.isFix
    RoadFilter.Large -> card.scale == UpdateScale.Large
    RoadFilter.Medium -> card.scale == UpdateScale.Medium
    RoadFilter.Small -> card.scale == UpdateScale.Small
}

private fun UpdateWhere.label(): String = when (this) {
    UpdateWhere.Phone -> "Телефон"
    UpdateWhere.Pc -> "ПК"
    UpdateWhere.Both -> "Телефон и ПК"
}

/**
 * The cards of the what's-new catalogue under the settings page of either look: what came out or,
 * with [AuraRoadBoard.planned], what is planned, narrowed by a [RoadFilter]. A tap on a card opens
 * its details.
 */
@Composable
fun WhatsNewRoadBoard(payload: WhatsNewPayload, textColor: Color, muted: Color, accent: Color) {
    var filter by remember { mutableStateOf(RoadFilter.All) }
    var openId by remember { mutableStateOf<String?>(null) }
    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        listOf(false to "Вышло", true to payload.plannedTitle).forEach { (planned, label) ->
            Text(
                label,
                Modifier.clickable { AuraRoadBoard.planned = planned }.padding(vertical = 4.dp),
                color = if (AuraRoadBoard.planned == planned) accent else muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    if (AuraRoadBoard.planned) Text(payload.plannedSubtitle, color = muted, fontSize = 13.sp)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        RoadFilter.entries.forEach { f ->
            Text(
                f.label(),
                Modifier.clickable { filter = f }.padding(vertical = 6.dp),
                color = if (filter == f) textColor else muted,
                fontSize = 13.sp,
            )
        }
    }
    val cards = if (AuraRoadBoard.planned) payload.plannedCards else payload.cards
    cards.filter { filter.accepts(it) }.forEach { card ->
        Column(Modifier.fillMaxWidth().clickable { openId = card.id.takeIf { it != openId } }.padding(vertical = 6.dp)) {
            Text(card.title, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(card.where.label(), color = accent, fontSize = 12.sp)
            if (card.summary.isNotBlank()) Text(card.summary, color = muted, fontSize = 13.sp)
            if (openId == card.id) card.details.forEach { Text("• $it", color = textColor, fontSize = 13.sp) }
        }
    }
}
