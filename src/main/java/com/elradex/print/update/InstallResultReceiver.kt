package com.elradex.print.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.elradex.print.App
import com.elradex.print.R

/**
 * Receives the result of an update install — either:
 *   - STATUS_PENDING_USER_ACTION: the system wants the user to confirm. We try to show the
 *     confirm activity directly (FLAG_ACTIVITY_NEW_TASK) and also post a notification carrying
 *     the confirm intent. If the activity could not be started, the state becomes Installing.
 *   - STATUS_SUCCESS: installed; the confirm notification is cancelled.
 *   - any other status: the platform refused it — surface its message as a failure.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra falls through to the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirm != null) {
                    // Required to start an activity from a receiver context.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Starting an activity from the background can be blocked. Any failure only
                    // marks the confirm screen as not shown.
                    val shown = try { context.startActivity(confirm); true } catch (_: Throwable) { false }
                    // Always post the notification too: it is the retry path if the bare
                    // activity was blocked. Its intent is the same confirm -> one tap to accept.
                    val pi = PendingIntent.getActivity(
                        context, UPDATE_NOTIFICATION_ID, confirm,
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                PendingIntent.FLAG_IMMUTABLE else 0),
                    )
                    // From Android 8 a notification posted to a channel that does not exist is not
                    // shown.
                    val n = NotificationCompat.Builder(context, App.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_print)
                        .setContentTitle(context.getString(R.string.notif_update_title))
                        .setContentText(context.getString(R.string.notif_update_confirm))
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .build()
                    // Posting failures are ignored so the state update below still runs.
                    runCatching { NotificationManagerCompat.from(context).notify(UPDATE_NOTIFICATION_ID, n) }
                    if (!shown) Updater.state.value = Updater.State.Installing
                } else {
                    Updater.state.value = Updater.State.Failed("no confirmation intent")
                }
            }
            // The state becomes Idle even if the cancel throws.
            PackageInstaller.STATUS_SUCCESS ->
                // Cancel the confirm notification if it's still up.
                runCatching { NotificationManagerCompat.from(context).cancel(UPDATE_NOTIFICATION_ID) }
                    .also { Updater.state.value = Updater.State.Idle }
            else -> {
                // Falls back to a fixed message when the platform gives none.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "install refused"
                runCatching { NotificationManagerCompat.from(context).cancel(UPDATE_NOTIFICATION_ID) }
                Updater.state.value = Updater.State.Failed(msg)
            }
        }
    }

    companion object {
        const val ACTION = "com.elradex.print.INSTALL_RESULT"
        /**
         * Used both as the notification id and as the pending intent request code, so each new
         * confirm notification replaces the previous one.
         */
        const val UPDATE_NOTIFICATION_ID = 2
    }
}
