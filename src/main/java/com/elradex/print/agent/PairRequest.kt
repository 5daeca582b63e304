/*
 * Serializable payload with a pairing code, shop, device info and detected printers; name defaults
 * to null and kind to "android".
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class PairRequest(
    val code: String,
    val shop: String,
    val name: String? = null,
    val kind: String = "android",
    val device: DeviceInfo,
    val printers: List<DetectedPrinter>,
)
