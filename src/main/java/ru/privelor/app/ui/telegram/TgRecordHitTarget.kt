/*
 * Keeps the layout coordinates of the root and the record button so the button centre can be found
 * in root space.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/** Координаты корня и кнопки записи; center() — центр кнопки в координатах корня. */
class TgRecordHitTarget {
    var root: LayoutCoordinates? = null
    var button: LayoutCoordinates? = null

    var send: Boolean = false
    /**
     * Returns Offset.Unspecified if either coordinate is unset or detached. Otherwise it maps the
     * button midpoint into root space, so a 48×48 button maps its local point (24, 24).
     */
    fun center(): Offset {
        val r = root ?: return Offset.Unspecified
        val b = button ?: return Offset.Unspecified
        if (!r.isAttached || !b.isAttached) return Offset.Unspecified
        return r.localPositionOf(b, Offset(b.size.width / 2f, b.size.height / 2f))
    }
}
