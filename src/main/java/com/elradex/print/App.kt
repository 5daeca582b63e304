/*
 * Registers one low-importance notification channel when the application process starts, before
 * any component posts to it. On Android versions before 8.0 nothing is created.
 */
package com.elradex.print

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

/** Legt den Benachrichtigungs-Kanal des Dienstes an. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NotificationManager::class.java)
            // Dienst-Kanal: leise (kein Ton/Badge).
            val svc = NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW).apply {
                description = getString(R.string.channel_desc)
                setShowBadge(false)
            }
            mgr.createNotificationChannel(svc)
        }
    }

    companion object {
        /**
         * On API 26 and later, notifications must name this exact channel ID to be shown.
         */
        const val CHANNEL_ID = "elradex-print"
    }
}
