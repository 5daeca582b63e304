/*
 * Serializable outcome: a required success flag plus optional detail, defaulting to null.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class JobResult(val success: Boolean, val detail: String? = null)
