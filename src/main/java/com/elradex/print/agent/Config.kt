/*
 * Stores the agent's pairing state and settings in SharedPreferences. Each property reads or
 * writes its key on every access, with no cache. Writes use apply, so they persist asynchronously
 * but are visible to later reads at once. The printer list is kept as one JSON string.
 */
package com.elradex.print.agent

import android.content.Context

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persistenter Zustand der App (SharedPreferences): Laden-Token, Agent-ID, Backend-URL und die
 * Drucker (JSON).
 */
class Config(context: Context) {

    private val prefs = context.getSharedPreferences("elradex-print", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    var backend: String
        get() = prefs.getString("backend", "https://backend.example") ?: "https://backend.example"
        set(v) { prefs.edit().putString("backend", v.trimEnd('/')).apply() }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }

    var shop: String?
        get() = prefs.getString("shop", null)
        set(v) { prefs.edit().putString("shop", v).apply() }

    var agentId: String?
        get() = prefs.getString("agentId", null)
        set(v) { prefs.edit().putString("agentId", v).apply() }

    var pollIntervalMs: Long
        get() = prefs.getLong("pollMs", 2000L)
        set(v) { prefs.edit().putLong("pollMs", v).apply() }

    /**
     * Missing or unreadable JSON yields an empty list instead of an error.
     */
    var printers: List<PairedPrinter>
        get() = prefs.getString("printers", null)
            ?.let { runCatching { json.decodeFromString<List<PairedPrinter>>(it) }.getOrNull() }
            ?: emptyList()
        set(v) { prefs.edit().putString("printers", json.encodeToString(v)).apply() }

    /** Versions-Tag, für den die App bereits eine Update-Benachrichtigung gezeigt hat (dedupe). */
    var notifiedUpdateVersion: String?
        get() = prefs.getString("notifiedUpdate", null)
        set(v) { prefs.edit().putString("notifiedUpdate", v).apply() }

    /**
     * A blank token counts as unpaired.
     */
    val paired get() = !token.isNullOrBlank()

    fun unpair() {
        // The backend URL, poll interval and notified update version survive unpairing.
        prefs.edit().remove("token").remove("shop").remove("agentId").remove("printers").apply()
    }
}
