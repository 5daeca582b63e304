/*
 * Serializable record with the same three required string fields, declared as id, storePrinterId,
 * ref.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable data class PairedPrinterOut(val id: String, val storePrinterId: String, val ref: String)
