/*
 * Serializable result holding a token, agent id and printers; locationId defaults to null and
 * pollIntervalMs to 2000 milliseconds.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class PairResponse(
    val token: String,
    val agentId: String,
    val locationId: Long? = null,
    val pollIntervalMs: Long = 2000,
    val printers: List<PairedPrinterOut>,
)
