/*
 * Serializable status for a ref; detail is optional and becomes null when absent.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable data class PrinterStatus(val ref: String, val status: String, val detail: String? = null)
