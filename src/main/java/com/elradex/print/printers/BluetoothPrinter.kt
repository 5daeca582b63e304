package com.elradex.print.printers

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.elradex.print.agent.DetectedPrinter
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * A classic-Bluetooth (SPP) ESC/POS printer. The job is written as one byte
 * stream onto the RFCOMM serial channel. The socket stays open for reuse and is
 * dropped - and reopened on the next attempt - on any write failure.
 *
 * Pairing is not driven from here; this only reads the bonded set.
 *
 * Requires the runtime BLUETOOTH_CONNECT grant on Android 12+. Without it no
 * printer is found, which looks the same as "no printer paired".
 */
class BluetoothPrinter private constructor(
    private val context: Context,
    private val device: BluetoothDevice,
) : PrinterDriver {

    override val ref = refOf(device)

    override val detected = DetectedPrinter(
        ref = ref,
        kind = "bluetooth",
        name = nameOf(device),
        model = nameOf(device),
    )

    override fun write(bytes: ByteArray) {
        synchronized(lock) {
            // Stop a running discovery scan before touching the socket.
            runCatching { adapter(context)?.takeIf { it.isDiscovering }?.cancelDiscovery() }
            var last: Exception? = null
            // Two passes: a cached socket can look connected yet fail on write; the IOException
            // drops it and the second pass opens a fresh link. Returning from inside repeat leaves
            // write entirely.
            repeat(2) {
                // connect() runs outside the try, so a ConnectFailed after its five rounds
                // propagates at once and is not retried by the second pass.
                val socket = open[device.address]
                    ?.takeIf { it.isConnected }
                    ?: connect().also { open[device.address] = it }
                try {
                    val out = socket.outputStream
                    // One real-time status check before the payload; a head that is
                    // not ready fails the job with its reason.
                    RealTimeStatus.ask(Link(socket)).also { notReady = it }?.let {
                        // A not-ready answer still counts as use, so the link stays open instead
                        // of being dropped.
                        lastUsed[device.address] = System.currentTimeMillis()
                        scheduleIdleClose()
                        throw PrinterNotReady(it)
                    }

                    // Write the payload in 4 KiB chunks.
                    var off = 0
                    while (off < bytes.size) {
                        // For 10,000 bytes the chunks are 4096, 4096 and 1808.
                        val n = minOf(4096, bytes.size - off)
                        out.write(bytes, off, n)
                        off += n
                    }
                    out.flush()
                    // Mark the link as used for the idle close.
                    lastUsed[device.address] = System.currentTimeMillis()
                    scheduleIdleClose()
                    return
                } catch (e: IOException) {
                    last = e
                    drop(device.address)
                }
            }
            throw IllegalStateException(
                "Bluetooth write failed: ${last?.message.orEmpty()}",
            )
        }
    }

    /** Open the link, trying the standard serial UUID, its insecure sibling, then
     * the reflection fallback. */
    private fun connect(): BluetoothSocket {
        val strategies: List<() -> BluetoothSocket?> = listOf(
            { device.createRfcommSocketToServiceRecord(SPP) },
            { device.createInsecureRfcommSocketToServiceRecord(SPP) },
            {
                device.javaClass
                    .getMethod("createRfcommSocket", Integer.TYPE)
                    .invoke(device, 1) as BluetoothSocket
            },
        )
        // Progressive backoff between rounds of attempts.
        var last: Exception? = null
        // Up to 5 rounds of 3 strategies, so 15 connect attempts. The sleep follows every round,
        // including the last, adding 10.5 s on top of connect timeouts. This runs under the shared
        // lock, so every other Bluetooth write waits.
        for (delay in listOf(500L, 1_000L, 2_000L, 3_000L, 4_000L)) {
            for (strategy in strategies) {
                // A strategy that cannot even create a socket, such as a failing reflective call,
                // is skipped and leaves last unchanged.
                val socket = runCatching(strategy).getOrNull() ?: continue
                try {
                    socket.connect()
                    return socket
                } catch (e: IOException) {
                    last = e
                    runCatching { socket.close() }
                }
            }
            Thread.sleep(delay)
        }
        throw ConnectFailed(
            "cannot connect to the Bluetooth printer (switched off, out of range, " +
                "or in use by another device): ${last?.message.orEmpty()}",
        )
    }

    /**
     * Subclass of IllegalStateException, so a handler catching that also sees connect failures.
     */
    class ConnectFailed(message: String) : IllegalStateException(message)

    override fun status(): String {
        val adapter = adapter(context) ?: return "offline"
        if (!adapter.isEnabled || !hasPermission(context)) return "offline"
        // A printer that is not in the bonded set is reported offline.
        return if (adapter.bondedDevices.any { it.address == device.address }) {
            // notReady is per instance and only reflects this object's last write. status never
            // opens a connection.
            notReady ?: "ready"
        } else {
            "offline"
        }
    }

    /** Last not-ready reason read over the real-time channel; null once the head
     * answers clean again. */
    @Volatile private var notReady: String? = null

    /** [RealTimeStatus.Link] over the RFCOMM stream. */
    private class Link(private val socket: BluetoothSocket) : RealTimeStatus.Link {
        private fun input() = socket.inputStream
        private fun out() = socket.outputStream

        override fun drain() {
            // At most 8 reads of whatever is already buffered, so stale bytes are not taken as the
            // status answer and a chattering stream cannot stall the job.
            repeat(8) {
                val n = input().available()
                if (n <= 0) return
                if (input().read(ByteArray(n)) < 0) return
            }
        }

        override fun send(bytes: ByteArray) {
            out().write(bytes)
            out().flush()
        }

        /**
         * Skips bytes that isAnswer rejects and polls every 10 ms. Null means timeout or end of
         * stream.
         */
        override fun answer(timeoutMs: Long): Int? {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                while (input().available() > 0 && System.currentTimeMillis() < deadline) {
                    val b = input().read()
                    if (b < 0) return null
                    if (RealTimeStatus.isAnswer(b)) return b
                }
                Thread.sleep(10)
            }
            return null
        }
    }

    companion object {
        /** Serial Port Profile UUID. */
        private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Process-wide, keyed by address: two [BluetoothPrinter] objects for the
         * same head share one open channel. */
        private val lock = Any()
        /**
         * Plain HashMaps: every read and write of open and lastUsed happens inside
         * synchronized(lock), including the timer task.
         */
        private val open = HashMap<String, BluetoothSocket>()

        /** Last use per address, drives idle disconnect. */
        private val lastUsed = HashMap<String, Long>()
        /**
         * A link is closed 60 to 75 s after its last use, since it is checked only every 15 s.
         */
        private const val IDLE_MS = 60_000L
        private const val IDLE_CHECK_MS = 15_000L
        private const val TAG = "BluetoothPrinter"

        @Volatile private var idleScheduled = false

        /**
         * Daemon thread, created on the first scheduled check, so it never keeps the process
         * alive.
         */
        private val idleTimer by lazy { Timer("bt-idle", true) }

        private fun drop(address: String) {
            open.remove(address)?.let { runCatching { it.close() } }
            lastUsed.remove(address)
        }

        /** Closes sockets idle for longer than [IDLE_MS], checked every
         * [IDLE_CHECK_MS]. Started lazily on the first Bluetooth write; the check
         * stops once nothing is open. */
        private fun scheduleIdleClose() {
            if (idleScheduled) return
            idleScheduled = true
            idleTimer.schedule(
                object : TimerTask() {
                    override fun run() {
                        synchronized(lock) {
                            val now = System.currentTimeMillis()
                            // An address with no lastUsed entry counts as last used at time 0 and
                            // is dropped on the next check.
                            open.keys.filter { now - (lastUsed[it] ?: 0L) > IDLE_MS }
                                .forEach(::drop)
                            // Cancelling only this task and clearing the flag lets the next write
                            // schedule a new check on the same timer.
                            if (open.isEmpty()) {
                                cancel()
                                idleScheduled = false
                            }
                        }
                    }
                },
                IDLE_CHECK_MS,
                IDLE_CHECK_MS,
            )
        }

        /** Stable selector `bt:<ADDRESS>`, uppercase and without colons. */
        fun refOf(d: BluetoothDevice): String =
            "bt:" + d.address.replace(":", "").uppercase()

        /**
         * A blank name or a thrown exception both give null, so callers fall back to the address.
         */
        private fun nameOf(device: BluetoothDevice): String? =
            // BluetoothDevice.getName can throw without BLUETOOTH_CONNECT on 12+.
            runCatching { device.name?.trim()?.takeIf { it.isNotEmpty() } }.getOrNull()

        private fun adapter(context: Context): BluetoothAdapter? =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

        /** On Android 12+ reading the bonded set and opening a socket both sit
         * behind BLUETOOTH_CONNECT. */
        fun hasPermission(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.BLUETOOTH_CONNECT,
                ) == PackageManager.PERMISSION_GRANTED

        /**
         * Why discovery found nothing:
         *   - [NotAllowed]: the app cannot read the bonded set (no BLUETOOTH_CONNECT
         *     on Android 12+).
         *   - [Unavailable]: no Bluetooth adapter at all.
         *   - [Off]: the adapter is toggled off.
         *   - [Paired]: the OS answered. [printers] are what we treat as printers
         *     (selectable); [others] are merely bonded devices.
         */
        sealed interface Diagnosis {
            object NotAllowed : Diagnosis
            object Off : Diagnosis
            object Unavailable : Diagnosis
            data class Paired(val printers: List<String>, val others: List<String>) : Diagnosis
        }

        fun diagnose(context: Context): Diagnosis {
            // Permission is checked first, so a denied app reports NotAllowed even on a device
            // with no adapter.
            if (!hasPermission(context)) return Diagnosis.NotAllowed
            val adapter = adapter(context) ?: return Diagnosis.Unavailable
            if (!adapter.isEnabled) return Diagnosis.Off
            // The OS's own bonded set; no discovery needed.
            val bonded = runCatching { adapter.bondedDevices.toList() }.getOrDefault(emptyList())
            val (printers, others) = bonded.partition { looksLikePrinter(it) }
            return Diagnosis.Paired(
                printers = printers.map { nameOf(it) ?: it.address },
                others = others.map { nameOf(it) ?: it.address },
            )
        }

        /**
         * A device counts as a printer if it carries the imaging major device
         * class, advertises the SPP record we connect to, or is named like one.
         *
         * It gates what [findAll] selects.
         */
        private fun looksLikePrinter(device: BluetoothDevice): Boolean {
            // Imaging major device class.
            runCatching { device.bluetoothClass?.majorDeviceClass }.getOrNull()
                ?.let { if (it == BluetoothClass.Device.Major.IMAGING) return true }
            // Advertised standard serial profile.
            runCatching { device.uuids?.any { it.uuid == SPP } }.getOrNull()
                ?.let { if (it) return true }
            // Last resort: a name that says what it is.
            val name = nameOf(device).orEmpty().lowercase()
            // Substring match on the lowercased name. A missing name becomes empty and matches
            // nothing.
            return listOf(
                "print", "tm-", "epson", "star micronics", "rpp", "mtp", "receipt", "thermal",
            ).any { name.contains(it) }
        }

        /**
         * Every bonded device that [looksLikePrinter] recognises as a printer.
         */
        fun findAll(context: Context): List<BluetoothPrinter> {
            if (!hasPermission(context)) return emptyList()
            val adapter = adapter(context) ?: return emptyList()
            if (!adapter.isEnabled) return emptyList()
            val bonded = runCatching { adapter.bondedDevices.toList() }.getOrDefault(emptyList())
            val printers = bonded.filter { device ->
                val ok = looksLikePrinter(device)
                if (!ok) {
                    Log.i(TAG, "ignoring paired device ${nameOf(device)}")
                }
                ok
            }
            // The application context is kept, so a long-lived driver holds no short-lived
            // Activity context.
            return printers.map { BluetoothPrinter(context.applicationContext, it) }
        }
    }
}
