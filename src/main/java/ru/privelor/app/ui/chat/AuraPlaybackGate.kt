package ru.privelor.app.ui.chat

/**
 * Гейт одноголосия: играет только последний вызвавший [claim], у прежнего владельца
 * вызывается его коллбэк остановки.
 */
object AuraPlaybackGate {
    private var owner: Any? = null
    private var stopOwner: (() -> Unit)? = null

    @Synchronized
    fun claim(who: Any, stop: () -> Unit) {
        val prevStop = stopOwner
        val prevOwner = owner
        owner = who
        stopOwner = stop
        // Повторный claim тем же владельцем не останавливает его собственный плеер.
        if (prevOwner != null && prevOwner !== who) runCatching { prevStop?.invoke() }
    }

    @Synchronized
    fun release(who: Any) {
        // A late release from an earlier owner is ignored, so it cannot clear the new owner.
        if (owner !== who) return
        owner = null
        stopOwner = null
    }

    /** Останавливает текущего владельца и сбрасывает гейт. */
    fun stopAll() {
        // The callback runs outside the lock, and any exception it throws is swallowed.
        val ior = synchronized(this) { stopOwner.also { owner = null; stopOwner = null } }
        runCatching { ior?.invoke() }
    }
}
