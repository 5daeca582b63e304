/*
 * Runs the print agent as a foreground service whose single coroutine loop reopens local printer
 * drivers, syncs them with the backend, and then polls for jobs until something fails. Each job's
 * Base64 payload is decoded, written through the driver mapped to its printer ref, and reported
 * back as a success or failure. Status is reported when it changes or once a minute; each report
 * may adopt the server's poll interval and record an advertised release. Other components observe
 * and steer the loop through companion fields: state for progress, latestRelease for the
 * advertised version, and rescanRequested to force a rebind. onCreate must call startForeground
 * before any network work, because start uses startForegroundService on Android O and later.
 */
package com.elradex.print.agent

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.elradex.print.App
import com.elradex.print.BuildConfig
import com.elradex.print.MainActivity
import com.elradex.print.R
import com.elradex.print.printers.Detector
import com.elradex.print.printers.PrinterDriver
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Print agent:
 *  detect local printers → sync with backend → maintain paired-printer map →
 *  adaptive poll for jobs → write bytes to mapped printer. A 401 (revoked) on
 *  any call unpairs and stops the service; other errors retry with backoff. */
class PrintAgentService : LifecycleService() {

    /**
     * Immutable snapshot published through state; printers pairs each paired ref with its driver
     * status, or "offline" when no driver was detected for that ref.
     */
    data class AgentState(
        val running: Boolean,
        val message: String,
        val printers: List<Pair<String, String>> = emptyList(), // ref -> status
    )

    private lateinit var config: Config
    private lateinit var api: Api
    /**
     * Null means no loop is running; onStartCommand launches only when it is null, so repeated
     * start intents never run two loops.
     */
    private var loop: kotlinx.coroutines.Job? = null
    /**
     * Keyed by printer ref and replaced on each outer iteration; pollUntilError looks up drivers
     * here by the refs the backend returned.
     */
    private var drivers: Map<String, PrinterDriver> = emptyMap()
    /**
     * Written from the IO poll loop and appended to the state message on each status report.
     */
    @Volatile private var updateNotice: String? = null

    override fun onCreate() {
        super.onCreate()
        config = Config(this)
        api = Api(config)
        startForeground(NOTIFICATION_ID, notification(getString(R.string.notif_starting)))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // An unpaired device publishes a not-paired state and returns START_NOT_STICKY, so the
        // system does not restart the service.
        if (!config.paired) {
            state.value = AgentState(false, getString(R.string.state_not_paired))
            stopSelf()
            return START_NOT_STICKY
        }
        if (loop == null) loop = lifecycleScope.launch(Dispatchers.IO) { run() }
        return START_STICKY
    }

    private suspend fun run() {
        // Counts consecutive failed iterations; a successful sync resets it to zero.
        var failures = 0
        while (true) {
            try {
                // (Re)open drivers and sync the printer set.
                drivers.values.forEach { runCatching { it.close() } }
                val detected = Detector.printers(this)
                drivers = detected.associateBy { it.ref }
                val sync = api.syncPrinters(
                    SyncRequest(Detector.device(), detected.map { it.detected })
                )
                // The backend's list replaces the stored pairing, so a ref the backend pairs but
                // detection missed still appears, shown as offline.
                config.printers = sync.printers.map {
                    PairedPrinter(it.ref, it.id, it.storePrinterId)
                }
                failures = 0
                state.value = AgentState(
                    true,
                    getString(R.string.state_running, config.printers.size),
                    config.printers.map { p -> p.ref to (drivers[p.ref]?.status() ?: "offline") },
                )
                update(getString(R.string.notif_running, config.printers.size))
                // Returns normally for an empty printer list or a rescan request; run then waits
                // the 3 s delay below and syncs again.
                pollUntilError()
            } catch (e: ApiException) {
                // Only 401 ends the service; every other status counts as a failure and is
                // retried.
                if (e.status == 401) {
                    config.unpair()
                    state.value = AgentState(false, getString(R.string.state_revoked))
                    update(getString(R.string.state_revoked))
                    stopSelf()
                    return
                }
                failures++
                state.value = AgentState(true, getString(R.string.state_backend_error, e.message ?: ""), state.value.printers)
                update(getString(R.string.notif_reconnecting))
            } catch (e: CancellationException) {
                // The service stopped: close the drivers this loop opened and end without an error.
                drivers.values.forEach { runCatching { it.close() } }
                // CancellationException is itself an Exception, so the generic catch below would
                // swallow it and keep the loop alive; rethrowing lets the coroutine end.
                throw e
            } catch (e: Exception) {
                failures++
                Log.w(TAG, "agent loop error", e)
                state.value = AgentState(true, getString(R.string.state_backend_error, e.message ?: ""), state.value.printers)
                update(getString(R.string.notif_reconnecting))
            }
            // Failures 1 to 4 wait 3 s each; from the fifth onward the wait is 10 s until a sync
            // succeeds.
            delay(if (failures >= 5) 10_000L else 3_000L)
        }
    }

    private suspend fun pollUntilError() {
        // Both reset on every entry, so the first pass after each sync always sends a status
        // report, because lastReportAt is 0.
        var lastReported: Map<String, String> = emptyMap()
        var lastReportAt = 0L
        while (true) {
            val printers = config.printers
            // Waits 5 s and then returns, so an empty list is re-synced about every 8 s.
            if (printers.isEmpty()) { delay(5000); return } // refreshed by caller
            if (rescanRequested) {
                // Drop back to the outer loop, which closes the open drivers
                // and re-detects.
                rescanRequested = false
                return
            }
            var handled = false
            // Each pass claims at most one job per printer, and printers without a driver are
            // skipped.
            for (p in printers) {
                val driver = drivers[p.ref] ?: continue
                val claim = api.nextJob(p.storePrinterId) ?: continue
                val bytes = Base64.decode(claim.payloadBase64, Base64.DEFAULT)
                // A write failure is captured and reported as a failed job, but exceptions from
                // the api calls propagate to run.
                val result = withContext(Dispatchers.IO) { runCatching { driver.write(bytes) } }
                if (result.isSuccess) {
                    api.report(claim.jobId, success = true)
                    Log.i(TAG, "printed ${claim.jobId} on ${p.ref} (${bytes.size} bytes)")
                } else {
                    val err = result.exceptionOrNull()?.message ?: "print failed"
                    api.report(claim.jobId, success = false, detail = err)
                    Log.w(TAG, "print failed on ${p.ref}: $err")
                }
                // Once any job is printed, the poll delay is skipped and the next pass runs at
                // once.
                handled = true
            }

            val now = System.currentTimeMillis()
            val current = printers.associate { it.ref to (drivers[it.ref]?.status() ?: "offline") }
            // Reports when any status changed or more than 60 s have passed; for example,
            // unchanged statuses are still re-sent about once a minute.
            if (current != lastReported || now - lastReportAt > 60_000) {
                val resp = api.status(StatusRequest(BuildConfig.VERSION_NAME,
                    current.map { PrinterStatus(it.key, it.value) }))
                resp.pollIntervalMs.let { server ->
                    if (server in 500L..60_000L && server != config.pollIntervalMs) {
                        config.pollIntervalMs = server
                    }
                }
                // Remember the newest version advertised. The agent never
                // downloads it.
                latestRelease = if (
                    resp.updateAvailable &&
                    resp.latestVersion != null &&
                    !resp.downloadUrl.isNullOrBlank()
                ) {
                    Release(
                        resp.latestVersion,
                        resp.downloadUrl,
                        resp.sha256,
                        resp.bytes,
                    )
                } else {
                    null
                }
                // Null whenever the last report advertised no usable release, which removes the
                // line from the state message.
                updateNotice = latestRelease?.let { getString(R.string.update_available, it.version) }
                // Push a one-time system notification when a new version first
                // appears. It only opens the app — we never fetch here.
                latestRelease?.let {
                    // Compared with the version last notified, which is kept in config, so each
                    // new version triggers notifyUpdate only once.
                    if (config.notifiedUpdateVersion != it.version) {
                        config.notifiedUpdateVersion = it.version
                        notifyUpdate(it.version)
                    }
                }
                lastReported = current; lastReportAt = now
                var msg = getString(R.string.state_running, printers.size)
                updateNotice?.let { msg = "$msg\n$it" }
                state.value = AgentState(true, msg, current.toList())
            }
            // config.pollIntervalMs is read on each pass, so a newly adopted interval takes effect
            // on the next idle wait.
            if (!handled) delay(config.pollIntervalMs)
        }
    }

    private fun notification(text: String): Notification {
        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        val tap = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), piFlags)
        return NotificationCompat.Builder(this, App.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(tap)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun update(text: String) {
        // Notification failures, such as a missing notification permission, are ignored so they
        // cannot break the loop.
        runCatching {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification(text))
        }
    }

    /** One-time heads-up that a newer zrsPrint release exists. Tapping it opens
     *  the app. */
    private fun notifyUpdate(version: String) {
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        // Request code 1 keeps this PendingIntent separate from the ongoing notification's, which
        // uses 0.
        val tap = PendingIntent.getActivity(this, 1,
            Intent(this, MainActivity::class.java), piFlags)
        val n = NotificationCompat.Builder(this, App.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setContentTitle(getString(R.string.notif_update_title))
            .setContentText(getString(R.string.notif_update_text, version))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // A separate ID keeps this notification apart from the ongoing status notification, so it
        // can be dismissed on its own.
        runCatching { NotificationManagerCompat.from(this).notify(UPDATE_AVAILABLE_ID, n) }
    }

    override fun onDestroy() {
        drivers.values.forEach { runCatching { it.close() } }
        // Drivers are closed first, then the loop is cancelled and cleared so a later start can
        // launch a new one. Drivers the loop opens after this are closed by the loop itself.
        loop?.cancel(); loop = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "zrsPrint"
        private const val NOTIFICATION_ID = 1
        private const val UPDATE_AVAILABLE_ID = 3
        /**
         * Public and mutable so the service can publish from any thread; observers should use the
         * read-only stateFlow.
         */
        val state = MutableStateFlow(AgentState(false, ""))
        val stateFlow: StateFlow<AgentState> get() = state

        /** Version advertised by the backend on the last status poll when an
         *  update is available. Null when none/unknown. The agent never
         *  downloads this itself. */
        @Volatile var latestRelease: Release? = null

        /** Set by rescan(); the agent loop rebinds (closes + re-detects) the
         *  next time it comes around. */
        @Volatile var rescanRequested: Boolean = false

        fun start(context: Context) {
            val intent = Intent(context, PrintAgentService::class.java)
            // On Android O and later the service must call startForeground soon after this start,
            // which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }

        /**
         * Returns true if a running service was asked to stop.
         */
        fun stop(context: Context): Boolean =
            context.stopService(Intent(context, PrintAgentService::class.java))

        /** Ask the running agent to rebind the printers. Starts the service if
         *  the device is paired. */
        fun rescan(context: Context) {
            // The flag is set even when the service is not running, so a fresh loop syncs once,
            // sees the flag on its first poll pass, and syncs again after 3 s.
            rescanRequested = true
            if (Config(context).paired) start(context)
        }
    }
}
