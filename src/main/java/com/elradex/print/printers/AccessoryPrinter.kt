/*
 * Drives printers attached as USB accessories. findAll skips accessories that do not look like
 * printers, closes connections to detached ones and requests permission where it is missing, then
 * returns a driver for each permitted accessory. Each write opens or reuses a connection cached
 * under the accessory's reference string, asks RealTimeStatus through a Link, and only then
 * streams the job. A daemon thread started for each opened connection reads the accessory and
 * queues bytes into the connection's inbox while a Link has listening set. Writes and pruning of
 * the cached connections run under one lock shared by every instance, and a failed write discards
 * the connection so the next write reopens it.
 */
package com.elradex.print.printers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import com.elradex.print.agent.DetectedPrinter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AccessoryPrinter private constructor(
    private val manager: UsbManager,
    private val accessory: UsbAccessory,
) : PrinterDriver {
    /**
     * Identity of this printer: status matches it against attached accessories, and the connection
     * map is keyed by it.
     */
    override val ref = refOf(accessory)
    override val detected = DetectedPrinter(
        ref,
        "usb",
        listOfNotNull(accessory.manufacturer, accessory.model).joinToString(" ").ifBlank { null },
        accessory.model,
        null,
    )

    /**
     * Result of the last status query; null means ready, and status keeps reporting it until the
     * next write.
     */
    @Volatile private var notReady: String? = null

    override fun write(bytes: ByteArray) {
        synchronized(lock) {
            val o = open(manager, accessory)
            val out = o.out
            val link = Link(o)
            // The status query shares the job's connection. done stops the drain thread from
            // queueing bytes and empties the inbox, even if ask throws.
            notReady = try { RealTimeStatus.ask(link) } finally { link.done() }
            notReady?.let { throw PrinterNotReady(it) }

            try {
                var offset = 0
                while (offset < bytes.size) {
                    // Sends the job in 16384-byte chunks, so a 40000-byte job goes out as 16384,
                    // 16384 and 7232.
                    val len = minOf(16384, bytes.size - offset)
                    out.write(bytes, offset, len)
                    offset += len
                }
                out.flush()
            } catch (e: IOException) {
                // Removes the cached connection so the next write reopens the accessory instead of
                // reusing a broken stream.
                drop(ref)
                throw IllegalStateException("USB accessory write failed: ${e.message}")
            }
        }
    }

    private class Link(private val o: Open) : RealTimeStatus.Link {
        /**
         * Clearing before listening starts keeps stale bytes from an earlier query out of this
         * answer.
         */
        override fun drain() { o.inbox.clear(); o.listening = true }
        override fun send(bytes: ByteArray) { o.out.write(bytes); o.out.flush() }
        /**
         * Skips bytes that RealTimeStatus does not accept as an answer and returns null once one
         * overall deadline passes; the wait does not restart for each byte.
         */
        override fun answer(timeoutMs: Long): Int? {
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            while (true) {
                val left = deadline - System.nanoTime()
                if (left <= 0) return null
                val b = o.inbox.poll(left, TimeUnit.NANOSECONDS) ?: return null
                if (RealTimeStatus.isAnswer(b)) return b
            }
        }
        fun done() { o.listening = false; o.inbox.clear() }
    }

    private class Open(val pfd: ParcelFileDescriptor, val out: FileOutputStream) {
        /**
         * Capacity is 64, and offer drops further bytes when the queue is full instead of blocking
         * the reader thread.
         */
        val inbox = LinkedBlockingQueue<Int>(64)
        @Volatile var listening = false
    }

    override fun status(): String {
        // Offline is judged by presence in the system accessory list, not by the cached
        // connection.
        val attached = (manager.accessoryList ?: emptyArray())
            .any { refOf(it) == ref }
        if (!attached) return "offline"
        return notReady ?: "ready"
    }

    /**
     * Connections live in the shared map and only drop closes them, so an instance has nothing of
     * its own to release.
     */
    override fun close() { }

    companion object {
        private const val TAG = "AccessoryPrinter"

        /**
         * One lock for every instance, guarding writes and pruning of the open map.
         */
        private val lock = Any()

        private val open = HashMap<String, Open>()
        /**
         * References that already received a permission request, so each accessory is asked only
         * once per process.
         */
        private val asked = HashSet<String>()

        /**
         * Keeps only letters, digits, dot, underscore and hyphen, capped at 40 characters; null
         * becomes empty.
         */
        private fun clean(s: String?) = (s ?: "").replace(Regex("[^A-Za-z0-9._-]"), "").take(40)

        fun refOf(a: UsbAccessory): String {
            // A failure reading the serial leaves that part empty. For example, manufacturer
            // EPSON, model TM-m30 and no serial give "usbacc:EPSON:TM-m30:".
            val serial = runCatching { a.serial }.getOrNull()
            return "usbacc:" + arrayOf(clean(a.manufacturer), clean(a.model), clean(serial)).joinToString(":")
        }

        /**
         * Reuses the cached connection for this reference and raises an error when the manager
         * returns no descriptor. Callers hold lock because the map is a plain HashMap.
         */
        private fun open(manager: UsbManager, a: UsbAccessory): Open =
            open[refOf(a)] ?: run {
                val pfd = manager.openAccessory(a)
                    ?: error("cannot open the USB accessory (permission, or another app has it open)")
                val o = Open(pfd, FileOutputStream(pfd.fileDescriptor))
                open[refOf(a)] = o
                // Keeps reading the accessory so status replies reach the inbox while a Link listens.
                Thread({
                    val input = FileInputStream(pfd.fileDescriptor)
                    val buf = ByteArray(1024)
                    try {
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // Bytes read while no Link listens are discarded, so only bytes
                            // arriving during a status query are queued.
                            if (o.listening) for (i in 0 until n) o.inbox.offer(buf[i].toInt() and 0xff)
                        }
                    } catch (_: IOException) { }
                }, "accessory-drain").apply { isDaemon = true; start() }
                o
            }

        private fun drop(ref: String) {
            open.remove(ref)?.let {
                runCatching { it.out.close() }
                runCatching { it.pfd.close() }
            }
        }

        private fun looksLikePrinter(a: UsbAccessory): Boolean {
            // Matches keywords in manufacturer, model and description, ignoring case.
            val s = listOfNotNull(a.manufacturer, a.model, a.description).joinToString(" ").lowercase()
            return "epson" in s || "tm-" in s || "print" in s || "star micronics" in s
        }

        fun findAll(context: Context): List<AccessoryPrinter> {
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val accessories = (manager.accessoryList ?: emptyArray()).toList()

            synchronized(lock) {
                val present = accessories.map { refOf(it) }.toSet()
                // Closes cached connections whose accessory is no longer attached.
                for (gone in open.keys.filter { it !in present }) drop(gone)
            }

            val out = ArrayList<AccessoryPrinter>()
            for (a in accessories) {
                if (!looksLikePrinter(a)) {
                    Log.i(TAG, "ignoring accessory ${a.manufacturer} ${a.model}")
                    continue
                }
                if (!manager.hasPermission(a)) {
                    val r = refOf(a)
                    if (asked.add(r)) {
                        val intent = Intent(context, UsbPermissionReceiver::class.java)
                            .setAction(UsbPermissionReceiver.ACTION)
                        // Since Android 12 a PendingIntent must declare its mutability; a mutable
                        // one lets the system add the permission result extras.
                        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                        runCatching {
                            // A distinct request code per reference keeps each accessory's pending
                            // intent separate. A failed request is ignored and, because the
                            // reference is already in asked, not retried.
                            manager.requestPermission(a, PendingIntent.getBroadcast(context, r.hashCode(), intent, flags))
                        }
                    }
                    continue
                }
                // Only accessories that already have permission get a driver; a later findAll
                // includes the others once permission is granted.
                out.add(AccessoryPrinter(manager, a))
            }
            return out
        }
    }
}
