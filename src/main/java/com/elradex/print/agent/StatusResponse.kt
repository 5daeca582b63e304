/*
 * Holds a serializable status reply with a poll interval and optional update metadata; fields
 * absent from the input take the listed defaults.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class StatusResponse(
    val ok: Boolean = true,
    val pollIntervalMs: Long = 2_000,
    val latestVersion: String? = null,
    val updateAvailable: Boolean = false,
    val downloadUrl: String? = null,
    val sha256: String? = null,
    val bytes: Long? = null,
)
