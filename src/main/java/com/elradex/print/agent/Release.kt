/*
 * Holds a release's version and download URL, plus an optional SHA-256 digest and byte size.
 */
package com.elradex.print.agent

data class Release(
    val version: String,
    val url: String,
    val sha256: String?,
    val bytes: Long?,
)
