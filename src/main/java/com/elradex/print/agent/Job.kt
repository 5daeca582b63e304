/*
 * Serializable job with four required strings; decoding fails if any is absent.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class Job(
    val jobId: String,
    val ref: String,
    val format: String,
    val payloadBase64: String
)
