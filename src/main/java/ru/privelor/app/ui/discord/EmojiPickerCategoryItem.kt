/*
 * Draws one category tab in the emoji picker as a 36dp rounded box holding the category icon. The
 * tab counts as active when its id equals activeId; it then gets a catActiveBg background and an
 * accent underline. A tap runs a CategoryChangeAction built from the category, prefs and the four
 * shared MutableState holders, so the picker's other parts see what that action writes.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.data.AuraEmojiCategory
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.EmojiRecentStore

@Composable
internal fun LazyItemScope.EmojiPickerCategoryItem(
    items: List<AuraEmojiCategory>,
    index: Int,
    activeId: String,
    colors: EmojiPickerColors,
    prefs: AuraPrefs,
    categoryId: MutableState<String>,
    query: MutableState<String>,
    preview: MutableState<AuraEmojiItem?>,
    recent: MutableState<List<AuraEmojiItem>>,
) {
        // index must lie within items, or items[index] throws.
        val cat = items[index]
        val active = cat.id == activeId
        // The interaction source is kept across recompositions, and with indication = null a tap
        // shows no ripple.
        val interaction = remember { MutableInteractionSource() }
        // The action is rebuilt only when cat or prefs change; the MutableState holders are not
        // keys, so new holders passed later would not reach the remembered action.
        val onClickCat = remember(cat, prefs) {
            CategoryChangeAction(cat, prefs, categoryId, query, preview, recent)
        }
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (active) colors.catActiveBg else Color.Transparent)
                .clickable(interactionSource = interaction, indication = null, onClick = onClickCat),
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps the icon on a single line inside the 36dp box.
            Text(cat.icon, fontSize = 18.sp, maxLines = 1)
            // The underline appears only on the active tab: 16dp by 2dp, centred at the bottom and
            // 2dp above the edge.
            if (active) {
                // Underline marking the active category
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 2.dp)
                        .width(16.dp)
                        .height(2.dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(colors.accent),
                )
            }
        }
    
}
