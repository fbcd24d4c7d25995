package com.ralsavan.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ralsavan.app.R
import com.ralsavan.app.chat.InboundNotifier
import java.util.concurrent.atomic.AtomicInteger

/**
 * Message notifications. They stay plain on purpose: a count, never a sender or any text, since
 * they show on a lock screen and may arrive while the vault is locked.
 */
class WocNotifier(private val context: Context) : InboundNotifier {

    /** A message arrived while the vault is locked, so it could not even be opened. */
    fun notifyBackgroundMessage() {
        post()
    }

    /** A message from [peer] was stored: a sound when its thread is on screen, else a notification. */
    override fun onInbound(peer: String) {
        if (peer == activePeer) {
            SoundFx.playReceived()
            return
        }
        post()
    }

    private fun post() {
        runCatching {
            ensureChannel(context)
            val count = unseen.incrementAndGet()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val tap = launch?.let {
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_fg)
                .setContentTitle(context.getString(R.string.notif_new_message))
                .setContentText(context.resources.getQuantityString(R.plurals.notif_new_messages, count, count))
                .setNumber(count)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            // Throws without the POST_NOTIFICATIONS grant; the message itself is already stored.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "woc.messages"
        private const val NOTIFICATION_ID = 7102

        /** Messages since the notification was last cleared. */
        private val unseen = AtomicInteger(0)

        /** The peer whose thread is on screen; its messages raise no notification. */
        @Volatile
        private var activePeer: String? = null

        fun setActivePeer(peer: String?) {
            activePeer = peer
        }

        /** The user is looking at the chats: drop the message notification and restart its count. */
        fun clearMessageNotifications(context: Context) {
            unseen.set(0)
            runCatching { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
        }

        private fun ensureChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID, context.getString(R.string.notif_channel_messages), NotificationManager.IMPORTANCE_HIGH,
            )
            channel.description = context.getString(R.string.notif_channel_messages_desc)
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }
}
