package com.ralsavan.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.ralsavan.app.R
import com.ralsavan.app.di.ServiceLocator

/**
 * The foreground service that keeps the process, and so ConnectionManager's relay socket,
 * alive while the app is in the background. ConnectionManager starts it after an unlock and
 * stops it on shutdown; the socket itself is owned by ConnectionManager, not by this service.
 */
class WocConnectionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground promptly after every start. Where the
        // system refuses it anyway, the service stops rather than be killed for not starting.
        runCatching {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }.onFailure { stopSelf() }
        // Not sticky: after a process death there is no unlocked session to reconnect with.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runCatching { ServiceLocator.connection.onServiceDestroyed() }
        super.onDestroy()
    }

    private fun buildNotification() = run {
        val nm = getSystemService(NotificationManager::class.java)
        // Low importance: an ongoing status line, no sound or peek.
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_service), NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(R.string.notif_channel_service_desc)
        runCatching { nm?.createNotificationChannel(channel) }
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(getString(R.string.notif_service_running))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private companion object {
        const val CHANNEL_ID = "woc.connection"
        const val NOTIFICATION_ID = 7101
    }
}
