/*
 * Serializable record holding three string fields, ref, id and storePrinterId, all required.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable data class PairedPrinter(
    val ref: String,
    val id: String,
    val storePrinterId: String,
)
