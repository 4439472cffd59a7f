package ru.privelor.app.ui.chat

internal class TailAnchor {
    var flush: Boolean = false
        private set

    /**
     * Starts at -1, so the first layout never counts as growth.
     */
    private var laidOutCount: Int = -1

    fun onUserLeaveTail() {
        flush = false
    }

    // A layout pass where the list only grew keeps the current flush state.
    fun onLayout(itemCount: Int, restingAtTail: Boolean, userMoving: Boolean) {
        val grew = laidOutCount >= 0 && itemCount > laidOutCount
        laidOutCount = itemCount
        when {
            userMoving -> flush = false
            !grew -> flush = restingAtTail
        }
    }

    /**
     * The user's own message is followed even when not flush, and userBusy blocks both.
     */
    fun followIncoming(lastIsMine: Boolean, userBusy: Boolean): Boolean =
        !userBusy && (lastIsMine || flush)
}
