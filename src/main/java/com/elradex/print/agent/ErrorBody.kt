/*
 * Serializable holder for optional error and code strings, both defaulting to null.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(val error: String? = null, val code: String? = null)
