/*
 * Serializable network printer address whose port defaults to 9100.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class LanPrinter(val host: String, val port: Int = 9100)
