/*
 * A started but never bound service that reacts to the app's task being removed by calling the
 * messenger, then stops itself. START_NOT_STICKY means it is not recreated after being killed.
 */
package ru.privelor.app.data

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.privelor.app.AuraApplication

/** Отслеживает удаление задачи приложения из списка недавних. */
class AuraTaskWatchService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Пользователь смахнул приложение из недавних.
        runCatching { (application as AuraApplication).messenger().onSwipedFromRecents() }
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }
}
