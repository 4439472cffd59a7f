/*
 * Wraps the dismissal inputs in a no-argument function object, so each call runs dismissSheet with
 * the same callback and state holders.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class DismissSheetReference(
    private val onDismiss: () -> Unit,
    private val dismissEnabled: MutableState<Boolean>,
    private val selected: MutableState<List<Uri>>,
    private val galleryPreview: MutableState<ChatPhotoViewerState?>
) : () -> Unit {

    override fun invoke() {
            dismissSheet(
                onDismiss = onDismiss,
                dismissEnabled = dismissEnabled,
                selected = selected,
                galleryPreview = galleryPreview
            )
        }
}
