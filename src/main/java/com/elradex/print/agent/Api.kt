/*
 * Wraps the backend's agent endpoints as blocking OkHttp calls. Each public method serializes its
 * request, sends it through the shared request helper, and decodes the reply body. The helper
 * reads the base URL and token from Config on every call, so changes take effect at once. Failed
 * responses become ApiException with the backend's error code and message when the body parses.
 */
package com.elradex.print.agent

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Dünner HTTP-Client gegen das Backend. Läuft blockierend → nicht im Main-Thread aufrufen.
 * Fehler werfen ApiException mit Backend-Meldung.
 */
class Api(private val config: Config) {

    /**
     * ignoreUnknownKeys tolerates extra backend fields, and encodeDefaults also sends fields that
     * still hold their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** @param bearer true = Token im Authorization-Header (Standard). */
    private fun request(method: String, path: String, body: String? = null, bearer: Boolean = true): Pair<Int, String> {
        val req = Request.Builder()
            .url(config.backend + path)
            .apply {
                // With bearer true but no stored token, the header is sent as just "Bearer ".
                if (bearer) header("Authorization", "Bearer ${config.token ?: ""}")
                // Any method other than GET or PUT falls through to POST, and a null body is sent
                // as an empty JSON object.
                when (method) {
                    "GET" -> get()
                    "PUT" -> put((body ?: "{}").toRequestBody(jsonType))
                    else -> post((body ?: "{}").toRequestBody(jsonType))
                }
            }.build()
        // use closes the response even when ApiException is thrown.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful && resp.code != 204) {
                // An error body that isn't the expected JSON falls back to a message such as "HTTP
                // 502".
                val err = runCatching { json.decodeFromString<ErrorBody>(text) }.getOrNull()
                throw ApiException(resp.code, err?.code, err?.error ?: "HTTP ${resp.code}")
            }
            return resp.code to text
        }
    }

    fun pair(req: PairRequest): PairResponse {
        val (_, body) = request("POST", "/agent/pair", json.encodeToString(req), bearer = false)
        return json.decodeFromString<PairResponse>(body)
    }

    fun syncPrinters(req: SyncRequest): SyncResponse {
        val (_, body) = request("PUT", "/agent/printers", json.encodeToString(req))
        return json.decodeFromString<SyncResponse>(body)
    }

    /** Liefert den nächsten Job für einen Drucker oder null bei 204/leerer Antwort. */
    fun nextJob(storePrinterId: String): Job? {
        // The printer ID is URL-encoded, so spaces or '&' can't break the query string.
        val (code, body) = request("GET", "/agent/jobs?printer=${URLEncoder.encode(storePrinterId, "UTF-8")}")
        // Both a 204 and a blank 200 body mean no job is waiting.
        if (code == 204 || body.isBlank()) return null
        return json.decodeFromString<Job>(body)
    }

    fun report(jobId: String, success: Boolean, detail: String? = null) {
        // The response body is ignored, and failures surface only as the thrown exception.
        request("POST", "/agent/jobs/$jobId/result", json.encodeToString(JobResult(success, detail)))
    }

    /** Abfrage ohne Token. */
    fun release(): ReleaseResponse {
        val (_, body) = request("GET", "/agent/release", bearer = false)
        return json.decodeFromString<ReleaseResponse>(body)
    }

    /**
     * Heartbeat. Fehler werfen wie bei den anderen Aufrufen, damit der Aufrufer sie sieht.
     */
    fun status(req: StatusRequest): StatusResponse {
        val (_, body) = request("POST", "/agent/status", json.encodeToString(req))
        return json.decodeFromString<StatusResponse>(body)
    }
}
