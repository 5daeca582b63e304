/*
 * Serializable device description whose five fields are nullable but have no defaults, so every
 * constructor call must pass each one.
 */
package com.elradex.print.agent

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val brand: String?,
    val model: String?,
    val serial: String?,
    val os: String?,
    val appVersion: String?,
)
