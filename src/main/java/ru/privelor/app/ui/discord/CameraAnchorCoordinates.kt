/*
 * Mutable holder for two nullable layout coordinates, sheet and root.
 */
package ru.privelor.app.ui.discord

import androidx.compose.ui.layout.LayoutCoordinates

class CameraAnchorCoordinates {
    var sheet: LayoutCoordinates? = null
    var root: LayoutCoordinates? = null
}
