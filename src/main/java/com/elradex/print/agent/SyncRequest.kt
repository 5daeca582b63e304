/*
 * Pairs a DeviceInfo with a list of DetectedPrinter entries for serialization.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class SyncRequest(
    val device: DeviceInfo,
    val printers: List<DetectedPrinter>,
)
