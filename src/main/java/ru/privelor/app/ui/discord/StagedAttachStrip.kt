/*
 * Lays out staged attachments as one horizontally scrolling row over the given background. Each
 * uri becomes a 64.dp rounded VideoPoster thumbnail, in list order.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Files shared into the chat from another app, over the composer until they are sent with it. */
@Composable
internal fun StagedAttachStrip(uris: List<Uri>, background: Color) {
    // An empty list draws nothing at all, not even the padded background bar.
    if (uris.isEmpty()) return
    // Scroll comes before padding in the chain, so the 8.dp inset belongs to the scrolled content
    // and moves with the thumbnails.
    Row(
        Modifier.fillMaxWidth().background(background).horizontalScroll(rememberScrollState()).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Every thumbnail gets the same accessibility description, so screen readers cannot tell
        // the items apart by it.
        uris.forEach { uri ->
            VideoPoster(uri, Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).semantics { contentDescription = "Вложение" })
        }
    }
}
