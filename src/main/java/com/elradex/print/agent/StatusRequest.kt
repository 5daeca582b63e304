/*
 * A serializable payload that pairs the app version with a list of printer statuses. PrinterStatus
 * must itself be serializable.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class StatusRequest(
    val appVersion: String,
    val printers: List<PrinterStatus>,
)
