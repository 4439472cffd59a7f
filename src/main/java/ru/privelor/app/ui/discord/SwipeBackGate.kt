/*
 * Holds one mutable flag, true by default, for whether dragging is allowed.
 */
package ru.privelor.app.ui.discord

internal class SwipeBackGate {
    var allowDrag = true
}
