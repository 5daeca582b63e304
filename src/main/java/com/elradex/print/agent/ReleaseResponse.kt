/*
 * A serializable release record whose digest and size default to null, so JSON without them still
 * decodes.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseResponse(
    val version: String,
    val url: String,
    val sha256: String? = null,
    val bytes: Long? = null,
)
