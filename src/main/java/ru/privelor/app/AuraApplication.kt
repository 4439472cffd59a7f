package ru.privelor.app

import android.app.Application
import ru.privelor.app.data.AuraNotify
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.DiscordController

class AuraApplication : Application() {
    private var controller: DiscordController? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        AuraNotify.ensureChannel(this)
    }

    /**
     * The one messenger of the process; a stopped one (after sign-out) is replaced by a new one. A
     * visible app that signed in since the messenger was made joins now.
     */
    @Synchronized
    fun messenger(): DiscordController =
        (controller?.takeUnless { it.stopped } ?: DiscordController(AuraPrefs(this)).also { controller = it })
            .also { it.reconnectIfVisible() }

    companion object {
        private lateinit var instance: AuraApplication

        /** The running application, for parts that hold no Context (set in onCreate). */
        fun getInstance(): AuraApplication = instance
    }
}
