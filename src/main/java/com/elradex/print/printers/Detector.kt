package com.elradex.print.printers

import android.content.Context
import android.os.Build
import com.elradex.print.BuildConfig
import com.elradex.print.agent.DeviceInfo

/**
 * Stateless; every call probes the ports again and builds new drivers.
 */
object Detector {

    /** Identity of this device, read fresh on every call. */
    fun device(): DeviceInfo = DeviceInfo(
        brand = Build.MANUFACTURER,
        model = Build.MODEL,
        serial = runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL }
            .getOrNull()?.takeIf { it != "unknown" },
        os = "Android ${Build.VERSION.RELEASE}",
        appVersion = BuildConfig.VERSION_NAME,
    )

    /**
     * Print ports present on this device: SUNMI, USB, USB accessory and Bluetooth ports,
     * and the network printers that [LanScan] finds on the device's own /24.
     */
    suspend fun printers(context: Context): List<PrinterDriver> =
        buildList {
            // A missing SUNMI service gives null and is skipped; its reason stays in
            // SunmiPrinter.lastFailure.
            SunmiPrinter.connect(context)?.let(::add)
            addAll(UsbPrinter.findAll(context))
            addAll(AccessoryPrinter.findAll(context))
            addAll(BluetoothPrinter.findAll(context))
            // Order of the list: built-in, USB, USB accessory, Bluetooth, then the network printers.
            addAll(LanScan.scan(context).map { NetworkPrinter(it, LanScan.PORT) })
        }
}
