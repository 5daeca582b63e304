/*
 * Serializable server reply that carries the list of paired printers.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(val printers: List<PairedPrinterOut>)
