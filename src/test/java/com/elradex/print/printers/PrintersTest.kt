/*
 * Exercises each printer transport on Robolectric shadows: the SUNMI built-in printer, USB devices
 * and accessories, Bluetooth, raw network sockets with the LAN scan, and the real-time status
 * rules. RecordingUsbConnection replaces UsbDeviceConnection so every bulk transfer is captured as
 * a chunk. BluetoothHead sits on a socket's output stream and answers status queries through the
 * socket's input feed. Tests check detection refs, the bytes written, how jobs split into chunks
 * and the status strings each transport reports.
 */
package com.elradex.print.printers

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.app.PendingIntent
import com.elradex.print.app
import com.elradex.print.installSunmiService
import com.elradex.print.useLoopbackNetwork
import com.sunmi.peripheral.printer.InnerPrinterManager
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection
import printer.PrinterServer

/** Records each bulk transfer as one chunk. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
    /**
     * Returning the full length reports every byte as sent.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // Copied so that later changes to the caller's buffer cannot alter what was recorded.
        chunks += buffer.copyOfRange(offset, offset + length)
        return length
    }

    /**
     * Kept in the companion so tests can read what the shadow recorded; it is never cleared
     * between tests.
     */
    companion object { val chunks = ArrayList<ByteArray>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbConnection::class])
class PrintersTest {
    @get:Rule val tmp = TemporaryFolder()
    private val usb = app.getSystemService(UsbManager::class.java)
    /**
     * FLAG_NO_CREATE below only finds a PendingIntent matching this intent if findAll already
     * created one.
     */
    private val permissionRequest = Intent(app, UsbPermissionReceiver::class.java).setAction(UsbPermissionReceiver.ACTION)

    @After fun reset() { InnerPrinterManager.printer = InnerPrinterManager.Printer() }

    @Test fun sunmiBuiltInPrinter() {
        // Without the package installed, connect returns null and lastFailure names the missing
        // service.
        assertNull(SunmiPrinter.connect(app))
        assertEquals("SUNMI printer service (woyou.aidlservice.jiuiv5) not found on this device", SunmiPrinter.lastFailure)

        installSunmiService()
        InnerPrinterManager.printer.model = "T2"
        val sunmi = SunmiPrinter.connect(app)!!
        assertNull(SunmiPrinter.lastFailure)
        // Model T2 is reported with 58 mm paper.
        assertEquals(58, sunmi.detected.paperWidthMm)
        assertEquals("T2", sunmi.detected.model)
        sunmi.write(byteArrayOf(27, 64, 65))
        assertArrayEquals(byteArrayOf(27, 64, 65), InnerPrinterManager.printer.received.toByteArray())
        // Each state code maps to a status as listed, 505 included, and lastStateSeen keeps the
        // raw code.
        val states = mapOf(1 to "ready", 3 to "offline", 4 to "no_paper", 6 to "cover_open", 7 to "error", 505 to "offline")
        for ((code, status) in states) {
            InnerPrinterManager.printer.state = code
            assertEquals(status, sunmi.status())
            assertEquals(code, SunmiPrinter.lastStateSeen)
        }
        // State 7 refuses a write with an IllegalStateException naming the code.
        InnerPrinterManager.printer.state = 7
        assertEquals("printer error 7: printer state 7",
            assertThrows(IllegalStateException::class.java) { sunmi.write(byteArrayOf(1)) }.message)
    }

    /**
     * One configuration with one interface of class 7, the USB printer class, with bulk IN 0x81
     * and OUT 0x01 endpoints. Vendor 0x0416 and product 0x5011 give the ref usb:0416:5011.
     */
    private fun usbDevice(name: String) = UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Winbond", "POS58",
        "1.0", arrayOf(UsbConfiguration(1, "c", 0, 50).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "printer", 7, 1, 2).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0)))
            }))
        }), null, false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = ""
        })

    @Test fun usbPrinter() {
        val refused = usbDevice("/dev/bus/usb/001/002")
        // Attached without permission, the device is skipped by findAll, which leaves a permission
        // broadcast keyed by the device id.
        shadowOf(usb).addOrUpdateUsbDevice(refused, false)
        assertTrue(UsbPrinter.findAll(app).isEmpty())
        val request = PendingIntent.getBroadcast(app, refused.deviceId, permissionRequest, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        assertNotNull(request)

        shadowOf(usb).addOrUpdateUsbDevice(refused, true)
        val printer = UsbPrinter.findAll(app).single()
        assertEquals("usb:0416:5011", printer.ref)
        assertEquals("Winbond POS58", printer.detected.name)
        // Bulk transfers carry at most 16384 bytes, so 40000 splits as 16384 + 16384 + 7232, and
        // joining the chunks restores the job.
        val job = ByteArray(40000) { it.toByte() }
        printer.write(job)
        assertEquals(listOf(16384, 16384, 7232), RecordingUsbConnection.chunks.map { it.size })
        assertArrayEquals(job, RecordingUsbConnection.chunks.reduce { a, b -> a + b })
        assertEquals("ready", printer.status())
        // Once the device is detached, its status is offline.
        shadowOf(usb).removeUsbDevice(refused)
        assertEquals("offline", printer.status())
    }

    @Test fun usbAccessoryPrinter() {
        val accessory = UsbAccessory("EPSON", "TM-m30", "Receipt printer", "1", "", "S1")
        shadowOf(usb).setAttachedUsbAccessory(accessory)
        shadowOf(usb).grantPermission(accessory)
        // Detector.printers is run inside runBlocking, and a granted accessory is its only
        // printer.
        val printer = Detector.run { runBlocking { printers(app) } }.single() as AccessoryPrinter
        assertEquals("usbacc:EPSON:TM-m30:S1", printer.ref)
        printer.write(byteArrayOf(27, 64, 66))
        // The accessory's output lands in this file under Robolectric's temp directory.
        val written = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile().readBytes()
        // The offline-cause query goes out ahead of the job bytes on the same stream.
        assertArrayEquals(RealTimeStatus.OFFLINE_CAUSE + byteArrayOf(27, 64, 66), written)
        assertEquals("ready", printer.status())
    }

    /** Answers the real-time status queries as a printer with [offlineCause], [paper] and [status] would. */
    private class BluetoothHead(val feed: PipedOutputStream) : PipedOutputStream() {
        /**
         * The defaults answer as a ready printer. Tests set offlineCause to 0x16 for cover_open
         * and paper to 0x72 for no_paper, matching realTimeStatusRules.
         */
        var offlineCause = 0x12; var paper = 0x12; var status = 0x1A
        val chunks = ArrayList<Int>()
        val payload = ByteArrayOutputStream()
        /**
         * A write equal to a status query gets one answer byte on the feed, which the printer
         * reads back from the socket. Every other write counts as payload, and its length is
         * logged as a chunk.
         */
        override fun write(b: ByteArray, off: Int, len: Int) {
            val bytes = b.copyOfRange(off, off + len)
            when {
                bytes.contentEquals(RealTimeStatus.OFFLINE_CAUSE) -> feed.write(offlineCause)
                bytes.contentEquals(RealTimeStatus.PAPER_SENSOR) -> feed.write(paper)
                bytes.contentEquals(RealTimeStatus.PRINTER_STATUS) -> feed.write(status)
                else -> { chunks += len; payload.write(bytes) }
            }
            // Flushing the feed makes the answer readable at once.
            feed.flush()
        }
        override fun flush() {}
    }

    @Test fun bluetoothPrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val head = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("TM-P20 Printer") }
        val headset = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB").also { shadowOf(it).setName("Headset") }
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(head, headset))
        // Of the two bonded devices, findAll must return only one printer.
        val printer = BluetoothPrinter.findAll(app).single()
        // The ref is bt: plus the address with the colons removed.
        assertEquals("bt:001122334455", printer.ref)

        // The printer's write is expected to use this socket's streams, so BluetoothHead is set as
        // its output.
        val socket = head.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val out = BluetoothHead(shadowOf(socket).inputStreamFeeder)
        shadowOf(socket).setOutputStream(out)
        val job = ByteArray(10_000) { it.toByte() }
        printer.write(job)
        // Bluetooth chunks hold at most 4096 bytes, so 10000 splits as 4096 + 4096 + 1808.
        assertEquals(listOf(4096, 4096, 1808), out.chunks)
        assertArrayEquals(job, out.payload.toByteArray())
        assertEquals("ready", printer.status())

        out.offlineCause = 0x16
        // Offline cause 0x16 aborts the write with PrinterNotReady before any payload is sent.
        assertEquals("cover_open", assertThrows(PrinterNotReady::class.java) { printer.write(job) }.reason)
        assertEquals("cover_open", printer.status())
        out.offlineCause = 0x12; out.paper = 0x72
        assertEquals("no_paper", assertThrows(PrinterNotReady::class.java) { printer.write(job) }.reason)
        // Both refused writes added no payload, so only the first job's three chunks are recorded.
        assertEquals(3, out.chunks.size)
    }

    @Test fun networkPrinterAndLanScan() {
        val closed = ServerSocket(0).use { it.localPort }
        // A refused connection on a closed port reports offline.
        assertEquals("offline", NetworkPrinter("127.0.0.1", closed).status())
        useLoopbackNetwork()
        PrinterServer(tmp.newFile()).use { server ->
            assertEquals(listOf("127.0.0.1"), runBlocking { LanScan.scan(app) })
            val printer = NetworkPrinter("127.0.0.1")
            assertEquals("ready", printer.status())
            printer.write(byteArrayOf(27, 64, 67))
            // The bytes may arrive after write returns, so this polls for up to 5 s.
            val end = System.currentTimeMillis() + 5000
            while (server.printed().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
            assertArrayEquals(byteArrayOf(27, 64, 67), server.printed())
        }
    }

    @Test fun realTimeStatusRules() {
        // verdict needs a valid offline-cause answer; null, or a byte that is not an answer, gives
        // no verdict whatever the paper byte says.
        assertNull(RealTimeStatus.verdict(null, 0x72))
        assertNull(RealTimeStatus.verdict(0x04, 0x72))          // not an answer byte
        // Cover open takes precedence over the paper byte.
        assertEquals("cover_open", RealTimeStatus.verdict(0x16, 0x72))
        assertEquals("no_paper", RealTimeStatus.verdict(0x12, 0x72))
        assertNull(RealTimeStatus.verdict(0x12, 0x12))
        assertNull(RealTimeStatus.verdict(0x12, 0x60))          // paper bits, but not an answer
        // confirmed keeps a verdict only when the status byte is 0x1A. 0x12 clears it, and a
        // missing byte or a missing verdict gives null.
        assertEquals("no_paper", RealTimeStatus.confirmed("no_paper", 0x1A))
        assertNull(RealTimeStatus.confirmed("no_paper", 0x12))  // online after all
        assertNull(RealTimeStatus.confirmed("no_paper", null))
        assertNull(RealTimeStatus.confirmed(null, 0x1A))
        // A link that never answers makes ask return null.
        val silent = object : RealTimeStatus.Link {
            override fun drain() {}
            override fun send(bytes: ByteArray) {}
            override fun answer(timeoutMs: Long): Int? = null
        }
        assertNull(RealTimeStatus.ask(silent))
    }
}
