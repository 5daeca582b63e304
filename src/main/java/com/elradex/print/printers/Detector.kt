package com.elradex.print.printers

import android.content.Context
import android.os.Build
import com.elradex.print.agent.DeviceInfo

/**
 * Stateless; every call probes the ports again and builds new drivers.
 */
object Detector {

    /** Identity of this device, read fresh on every call. */
    fun device(): DeviceInfo = DeviceInfo(
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        serial = runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL }
            .getOrNull()?.takeIf { it != "unknown" },
        osVersion = "Android ${Build.VERSION.RELEASE}",
        appVersion = "1.0.7",
    )

    /**
     * Print ports present on this device. The caller passes the network printers;
     * this class only finds the SUNMI and USB ports.
     */
    fun printers(context: Context, network: List<NetworkPrinter> = emptyList()): List<PrinterDriver> =
        buildList {
            // A missing SUNMI service gives null and is skipped; its reason stays in
            // SunmiPrinter.lastFailure.
            SunmiPrinter.connect(context)?.let(::add)
            addAll(UsbPrinter.findAll(context))
            // Order of the list: built-in, then USB, then the network printers passed in.
            addAll(network)
        }
}
