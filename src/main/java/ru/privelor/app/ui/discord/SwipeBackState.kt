/*
 * Plain mutable holder of swipe-back flag, callback, width and durations.
 */
package ru.privelor.app.ui.discord

internal class SwipeBackState {
    var allow = true
    var onBack: () -> Unit = {}
    var screenW = 1f
    var openMs = 220
    var flingMs = 240
}
