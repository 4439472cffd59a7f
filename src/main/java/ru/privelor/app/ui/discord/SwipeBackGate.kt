package ru.privelor.app.ui.discord

private class SwipeBackGate {
    /**
     * Starts true; a plain field, so changing it triggers no recomposition.
     */
    var allowDrag = true
}
