/*
 * Wraps the SUNMI built-in print service as a PrinterDriver. connect() checks that the service
 * package is installed, binds through InnerPrinterManager and waits on a latch for the service
 * handle, recording in lastFailure why it returned null. Each instance reads paper width and model
 * once, when it is built, for its detected description. write() hands the bytes to sendRAWData and
 * blocks until a callback reports or the timeout passes, turning any failure into
 * IllegalStateException. status() polls the printer state and stores the raw code in
 * lastStateSeen.
 */
package com.elradex.print.printers

import android.content.Context
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.elradex.print.agent.DetectedPrinter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * SUNMI built-in printer, driven through the SUNMI printer service:
 * `sendRAWData` takes raw ESC/POS bytes.
 */
class SunmiPrinter private constructor(
    private val service: SunmiPrinterService,
) : PrinterDriver {

    override val ref = "sunmi:builtin"

    /**
     * A paper value of 1 gives 58 mm; any other value, or a failing call, gives 80 mm.
     */
    private val paperWidthMm: Int =
        runCatching { if (service.printerPaper == 1) 58 else 80 }.getOrDefault(80)
    /**
     * A failing or null read yields an empty string, which detected turns into a null model.
     */
    private val model: String =
        runCatching { service.printerModal.orEmpty() }.getOrDefault("")

    override val detected = DetectedPrinter(
        ref = ref,
        kind = "sunmi",
        name = null,
        paperWidthMm = paperWidthMm,
        model = model.ifBlank { null },
    )

    override fun write(bytes: ByteArray) {
        // Released by the first of the three result callbacks to fire; onReturnString never
        // releases it.
        val done = CountDownLatch(1)
        // Set from the service callbacks; a non-null value after the wait becomes the thrown
        // message.
        var failure: String? = null
        service.sendRAWData(bytes, object : InnerResultCallback() {
            override fun onRunResult(isSuccess: Boolean) {
                if (!isSuccess) failure = "printer refused the data"
                done.countDown()
            }
            override fun onReturnString(result: String?) = Unit
            override fun onRaiseException(code: Int, msg: String?) {
                failure = "printer error $code: $msg"
                done.countDown()
            }
            override fun onPrintResult(code: Int, msg: String?) {
                if (code != 0) failure = "print result $code: $msg"
                done.countDown()
            }
        })
        // A timeout throws no matter what the service reports afterwards.
        if (!done.await(IO_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw IllegalStateException("printer did not answer in ${IO_TIMEOUT_SECONDS} s")
        }
        failure?.let { throw IllegalStateException(it) }
    }

    /**
     * Maps the raw SUNMI state code onto the server vocabulary. A call that does
     * not reach the service leaves lastStateSeen untouched.
     */
    override fun status(): String {
        val state = runCatching { service.updatePrinterState() }.getOrElse { return "offline" }
        lastStateSeen = state
        // For example, state 4 gives no_paper, 505 gives offline, and any code not listed, such as
        // 1, gives ready.
        return when (state) {
            3, 505 -> "offline"
            4 -> "no_paper"
            6 -> "cover_open"
            5, 7, 9, 507 -> "error"
            else -> "ready"
        }
    }

    companion object {
        private const val SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
        /**
         * Bounds how long write() blocks waiting for a print callback.
         */
        private const val IO_TIMEOUT_SECONDS = 30L

        /** Why the last connect() attempt came up empty. */
        @Volatile var lastFailure: String? = null
            /**
             * Only connect() writes it, and a successful connect clears it to null.
             */
            private set

        /** Raw SUNMI code from the last status() that reached the service. */
        @Volatile var lastStateSeen: Int? = null
            /**
             * Every instance writes here, so it holds the latest reading from whichever instance
             * last reached the service.
             */
            internal set

        /**
         * Bind to the SUNMI printer service, or null when it is not available.
         * The service package is checked before anything binds to it.
         */
        fun connect(context: Context, timeoutMs: Long = 5_000): SunmiPrinter? {
            // A missing package makes getPackageInfo throw, which runCatching turns into false, so
            // no bind is attempted.
            val present = runCatching {
                context.packageManager.getPackageInfo(SERVICE_PACKAGE, 0) != null
            }.getOrDefault(false)
            if (!present) {
                lastFailure = "SUNMI printer service ($SERVICE_PACKAGE) not found on this device"
                return null
            }

            // Either onConnected or onDisconnected releases it; on disconnect bound stays null,
            // which is handled after the wait.
            val found = CountDownLatch(1)
            var bound: SunmiPrinterService? = null
            // The Boolean from bindService, or false if it throws, tells whether the bind request
            // was accepted.
            val requested = runCatching {
                InnerPrinterManager.getInstance().bindService(
                    context,
                    object : InnerPrinterCallback() {
                        override fun onConnected(service: SunmiPrinterService) {
                            bound = service
                            found.countDown()
                        }
                        override fun onDisconnected() {
                            found.countDown()
                        }
                    },
                )
            }.getOrDefault(false)
            if (!requested) {
                lastFailure = "SUNMI printer service refused the bind"
                return null
            }
            if (!found.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                lastFailure = "SUNMI printer service did not answer in $timeoutMs ms"
                return null
            }
            // Reached when onDisconnected released the latch before any service arrived.
            val service = bound ?: run {
                lastFailure = "SUNMI printer service connected without a printer"
                return null
            }
            // A throw while reading paper width or model returns null and leaves lastFailure as it
            // was.
            return runCatching { SunmiPrinter(service) }
                .getOrNull()
                .also { if (it != null) lastFailure = null }
        }
    }
}
