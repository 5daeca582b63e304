package com.elradex.print.printers

import com.elradex.print.agent.DetectedPrinter

/**
 * A printer port the agent can write ready-made ESC/POS payloads to.
 */
interface PrinterDriver {
    /** Identity shown to the server. Stable per port. */
    val ref: String

    /** Self-description of this printer. */
    val detected: DetectedPrinter

    /** Send a ready-made ESC/POS buffer to the port. Throws on write failure. */
    fun write(bytes: ByteArray)

    /**
     * Reachability, mapped onto the server vocabulary: ready | offline | no_paper
     * | cover_open | error.
     */
    fun status(): String

    /** Release the port. */
    fun close() {}
}
