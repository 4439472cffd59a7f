/*
 * Handles notification action buttons for reply, mark read, and accept or decline friend by
 * passing the intent's extras to the application's messenger on a background thread. goAsync keeps
 * the broadcast alive until that thread ends. The matching notification is cancelled only when the
 * messenger reports success.
 */
package ru.privelor.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import ru.privelor.app.AuraApplication

class AuraPushActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // finish must run on every path, so it sits in the finally block; otherwise the broadcast
        // stays pending.
        val pending = goAsync()
        val appContext = context.applicationContext
        val channelId = intent.getStringExtra("aura_open_channel").orEmpty()
        val userIdExtra = intent.getStringExtra("aura_user_id").orEmpty()
        val action = intent.action
        // With no remote input, the reply text is empty rather than null.
        val replyText = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("aura_push_reply")
            ?.toString()
            .orEmpty()
        Thread {
            try {
                val messenger = (appContext as AuraApplication).messenger()
                // Unknown actions leave done false, so nothing is cancelled.
                var done = false
                when (action) {
                    "ru.privelor.app.PUSH_REPLY" -> {
                        done = messenger.sendFromNotification(channelId, replyText)
                    }
                    "ru.privelor.app.PUSH_MARK_READ" -> {
                        done = messenger.markReadFromNotification(channelId)
                    }
                    "ru.privelor.app.PUSH_ACCEPT_FRIEND" -> {
                        done = messenger.acceptFriendFromNotification(userIdExtra)
                    }
                    "ru.privelor.app.PUSH_DECLINE_FRIEND" -> {
                        done = messenger.rejectFriendFromNotification(userIdExtra)
                    }
                }
                if (done) {
                    // Friend actions clear the request notification by user ID, and every other
                    // action clears the channel's notifications.
                    when (action) {
                        "ru.privelor.app.PUSH_ACCEPT_FRIEND",
                        "ru.privelor.app.PUSH_DECLINE_FRIEND" -> AuraNotify.cancelFriendRequest(appContext, userIdExtra)
                        else -> AuraNotify.cancelForChannel(appContext, channelId)
                    }
                }
            } finally {
                pending.finish()
            }
        }.start()
    }
}
