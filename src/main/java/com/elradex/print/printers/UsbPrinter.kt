package com.elradex.print.printers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import com.elradex.print.agent.DetectedPrinter

/**
 * USB printer for receipt printers on an OTG cable, driven over the raw bulk pipe.
 *
 * Identity: `vid:pid[:serial]`. The serial is included only when the device reports
 * a non-blank one, so two identical units stay distinct when they have one.
 *
 * Needs the class-7 (Printer) interface, or an Epson's vendor-specific one, and its
 * bulk-OUT endpoint.
 */
class UsbPrinter(
    private val manager: UsbManager,
    private val device: UsbDevice,
    private val iface: UsbInterface,
    private val out: UsbEndpoint,
) : PrinterDriver {

    /**
     * Null until the first write opens the device, and reset by close(), so a later write reopens
     * it and claims the interface again.
     */
    private var conn: UsbDeviceConnection? = null

    /** `vid:pid[:serial]`, the serial part only when the device reports one. */
    override val ref: String = String.format(
        "usb:%04x:%04x%s",
        device.vendorId,
        device.productId,
        serialOf(device)?.let { ":$it" } ?: "",
    )

    /**
     * The name is null when both the manufacturer and product names are missing.
     */
    override val detected: DetectedPrinter = DetectedPrinter(
        ref = ref,
        kind = "usb",
        name = listOfNotNull(device.manufacturerName, device.productName)
            .joinToString(" ").ifBlank { null },
        model = device.productName,
    )

    /**
     * Returns the cached connection if there is one. Otherwise it opens the device and claims the
     * interface with force, which detaches any kernel driver bound to it. If the claim fails, the
     * connection is closed before throwing so it does not leak.
     */
    private fun open(): UsbDeviceConnection {
        conn?.let { return it }
        val c = manager.openDevice(device)
            ?: throw IllegalStateException("cannot open USB printer (permission?)")
        if (!c.claimInterface(iface, /* force = */ true)) {
            c.close()
            throw IllegalStateException("cannot claim the printer interface")
        }
        conn = c
        return c
    }

    override fun write(bytes: ByteArray) {
        val c = open()
        var offset = 0
        // Short transfers are resumed from the new offset. For example, 40000 bytes go out as
        // 16384, 16384 and 7232.
        while (offset < bytes.size) {
            // Send in chunks of at most 16 KiB.
            val want = minOf(16 * 1024, bytes.size - offset)
            val sent = c.bulkTransfer(out, bytes, offset, want, /* timeout ms */ 10_000)
            // A negative count means the transfer failed. Closing first makes the next write start
            // from a fresh connection.
            if (sent < 0) {
                close()
                throw IllegalStateException("USB write failed at $offset/${bytes.size}")
            }
            offset += sent
        }
    }

    /**
     * Only checks that the device is still attached, not whether a connection is open or the
     * printer can print.
     */
    override fun status(): String =
        if (manager.deviceList.values.contains(device)) "ready" else "offline"

    override fun close() {
        // Each step is wrapped so a failed release does not skip closing the connection. Calling
        // this with nothing open only clears conn.
        conn?.let {
            runCatching { it.releaseInterface(iface) }
            runCatching { it.close() }
        }
        conn = null
    }

    companion object {
        /** Epson's USB vendor id. Its printers may expose the print job on a
         * vendor-specific interface (class 255) instead of the class-7 "Printer" one,
         * so that interface is accepted for this vendor only. */
        private const val EPSON_VENDOR_ID = 0x04B8
        /** The vendor-specific interface class (0xFF == 255). */
        private const val EPSON_CLASS_VENDOR = 0xFF

        /** Every attached USB printer we can reach: an interface that is either the
         * class-7 Printer class or, for an Epson device, the vendor-specific one it uses
         * instead, exposing a bulk-OUT endpoint. A device without USB permission is not
         * listed; permission is requested for it instead. */
        fun findAll(context: Context): List<UsbPrinter> {
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val found = ArrayList<UsbPrinter>()
            for (device in manager.deviceList.values) {
                val epson = device.vendorId == EPSON_VENDOR_ID
                for (i in 0 until device.interfaceCount) {
                    val iface = device.getInterface(i)
                    // A printer-class interface (class 7), or — for an Epson — the
                    // vendor-specific one it uses as a printer.
                    val classPrinter = iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER
                    val epsonVendor = epson && iface.interfaceClass == EPSON_CLASS_VENDOR
                    if (!classPrinter && !epsonVendor) continue
                    val out = (0 until iface.endpointCount)
                        .map { iface.getEndpoint(it) }
                        .firstOrNull {
                            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                                it.direction == UsbConstants.USB_DIR_OUT
                        } ?: continue
                    // Checked per matching interface, so an unpermitted device triggers a request
                    // and is skipped for this scan.
                    if (!manager.hasPermission(device)) {
                        // Ask without throwing; the result lands in UsbPermissionReceiver.
                        val intent = Intent(context, UsbPermissionReceiver::class.java)
                            .setAction(UsbPermissionReceiver.ACTION)
                        // From Android 12 a mutability flag is required, and the result has to be
                        // mutable so the system can add the device and grant extras to the
                        // broadcast.
                        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                PendingIntent.FLAG_MUTABLE else 0)
                        runCatching {
                            // The device id as request code gives each device its own pending
                            // intent. A repeat request for the same device updates it.
                            val pi = PendingIntent.getBroadcast(
                                context, device.deviceId, intent, flags)
                            manager.requestPermission(device, pi)
                        }
                        continue
                    }
                    // The first matching interface is the one to print to.
                    found += UsbPrinter(manager, device, iface, out)
                    // At most one driver per device.
                    break
                }
            }
            return found
        }

        /** The device's serial, or null. Cleaned to `[^A-Za-z0-9._-]`-free text and
         * capped to 40 chars. A blank/whitespace serial counts as none. */
        private fun serialOf(d: UsbDevice): String? {
            // On Android 10 and later, reading the serial without permission throws. That is
            // treated here as no serial.
            val raw = runCatching { d.serialNumber }.getOrNull()
            if (raw.isNullOrBlank()) return null
            // For example, "SN 01/2" becomes "SN012".
            return raw.replace(Regex("[^A-Za-z0-9._-]"), "").take(40)
        }
    }
}
