/*
 * Layout callback that copies a message row's bounds in window coordinates into shared state, but
 * only while that row is the action target or is being pressed.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class ActionBoundsCallback(
    private val isTarget: Boolean,
    private val isPressing: Boolean,
    private val actionMsgBounds: MutableState<Rect?>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Rows that are neither leave the value untouched.
        if (isTarget || isPressing) {
            actionMsgBounds.value = coords.boundsInWindow()
        }
    }
}
