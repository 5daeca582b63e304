/*
 * Serializable printer record in which ref and kind are required and the other details default to
 * null.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class DetectedPrinter(
    val ref: String,
    val kind: String,
    val name: String? = null,
    val model: String? = null,
    val paperWidthMm: Int? = null,
    val protocol: String? = null,
)
