// Stand-in for the SUNMI printer SDK (not served by any registry). It binds to an in-process
// printer that keeps the bytes it is sent and whose state, paper width and model can be set.
package com.sunmi.peripheral.printer

import android.content.Context
import java.io.ByteArrayOutputStream

class InnerPrinterManager private constructor() {

    /** The built-in printer this stand-in binds to. */
    class Printer : SunmiPrinterService {
        @Volatile var state = 1
        @Volatile var paper = 1
        @Volatile var model: String? = "SUNMI stand-in"
        val received = ByteArrayOutputStream()

        override val printerPaper get() = paper
        override val printerModal get() = model
        override fun updatePrinterState() = state

        override fun sendRAWData(data: ByteArray, callback: InnerResultCallback?) {
            if (state != 1) {
                callback?.onRaiseException(state, "printer state $state")
                return
            }
            synchronized(received) { received.write(data) }
            callback?.onRunResult(true)
        }
    }

    /** Binds at once to [printer]. */
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        callback.onConnected(printer)
        return true
    }

    companion object {
        private val instance = InnerPrinterManager()
        @JvmStatic fun getInstance() = instance

        @Volatile var printer = Printer()
    }
}
