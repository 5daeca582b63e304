package com.elradex.print.printers

import com.elradex.print.agent.DetectedPrinter
import java.net.InetSocketAddress
import java.net.Socket

/** Raw ESC/POS over TCP, port 9100 by default. */
class NetworkPrinter(
    private val host: String,
    private val port: Int = LanScan.PORT,
    name: String? = null,
) : PrinterDriver {

    /**
     * Built from host and port, so two printers on one host differ by port.
     */
    override val ref = "net:$host:$port"

    override val detected = DetectedPrinter(
        ref = ref,
        kind = "network",
        name = name ?: "$host:$port",
        protocol = "escpos",
    )

    override fun write(bytes: ByteArray) {
        // Opens a new connection per job; use closes it even when the write throws.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 5_000)
            // Bounds reads only, after connect has waited at most 5 s.
            socket.soTimeout = 10_000
            val out = socket.getOutputStream()
            out.write(bytes)
            out.flush()
        }
    }

    /**
     * TCP has no ESC/POS status channel, so we can only tell whether the port
     * answers at all.
     */
    override fun status(): String = runCatching {
        // A 2 s connect that fails for any reason reports offline.
        Socket().use { it.connect(InetSocketAddress(host, port), 2_000) }
        "ready"
    }.getOrDefault("offline")
}
