/*
 * Tests Api against a BackendServer and against a bare socket that answers every request with 502
 * and a plain-text body. Error responses with and without a JSON body must both surface as
 * ApiException with status, code and message. A second test walks one pairing through job fetch,
 * result report, printer sync and release lookup.
 */
package com.elradex.print.agent

import backend.BackendServer
import com.elradex.print.app
import com.elradex.print.printers.Detector
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = BackendServer().start()
    /**
     * The trailing slash checks that a base URL ending in / still reaches each endpoint.
     */
    private val config = Config(app).apply { backend = "http://127.0.0.1:${server.port}/" }
    private val api = Api(config)

    @After fun stop() = server.stop()

    @Test fun errorsBecomeApiExceptionsAlsoForStatus() {
        config.token = "unknown"
        // An unknown token gets 401, and the JSON error's code and message land in the exception.
        val revoked = assertThrows(ApiException::class.java) { api.nextJob("store-printer-1") }
        assertEquals(401, revoked.status)
        assertEquals("auth.invalid", revoked.code)
        assertEquals("unknown or revoked token", revoked.message)
        assertEquals(401, assertThrows(ApiException::class.java) { api.status(StatusRequest("1.0.7", emptyList())) }.status)

        // A backend that answers 502 with a plain-text body.
        val plain = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // Accepts until plain is closed; accept then throws, and runCatching turns that into null,
        // which ends the loop.
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { plain.accept() }.getOrNull() ?: break
                // Content-Length 4 matches oops, and Connection: close ends each exchange after
                // one response.
                s.use { it.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 4\r\nConnection: close\r\n\r\noops".toByteArray()) }
            }
        }
        plain.use {
            config.backend = "http://127.0.0.1:${plain.localPort}"
            val e = assertThrows(ApiException::class.java) { api.release() }
            assertEquals(502, e.status)
            // A body that is not a JSON error leaves code null, and the message falls back to HTTP
            // plus the status.
            assertNull(e.code)
            assertEquals("HTTP 502", e.message)
            assertEquals(502, assertThrows(ApiException::class.java) { api.status(StatusRequest("1.0.7", emptyList())) }.status)
        }
    }

    @Test fun jobsAndReleasesComeFromTheBackend() {
        server.issueCode("demo.myshopify.com", "A-1")
        val paired = api.pair(PairRequest("A-1", "demo.myshopify.com", device = Detector.device(),
            printers = listOf(DetectedPrinter("net:127.0.0.1:9100", "network"))))
        config.token = paired.token
        val printer = paired.printers.single()
        // An empty queue yields null rather than an error.
        assertNull(api.nextJob(printer.storePrinterId))
        val id = server.queueJob("net:127.0.0.1:9100", byteArrayOf(27, 64, 65))
        val job = api.nextJob(printer.storePrinterId)!!
        assertEquals(id, job.jobId)
        // Job bytes travel Base64-encoded and must decode back exactly.
        assertArrayEquals(byteArrayOf(27, 64, 65), java.util.Base64.getDecoder().decode(job.payloadBase64))
        api.report(id, success = false, detail = "no paper")
        assertEquals(JobResult(false, "no paper"), server.results[id])
        // Syncing the same ref returns the same store printer as pairing did.
        assertEquals(printer, api.syncPrinters(SyncRequest(Detector.device(), listOf(DetectedPrinter(printer.ref, "network")))).printers.single())

        server.latest = ReleaseResponse("1.0.8", "http://127.0.0.1/p.apk", "ab", 3)
        assertEquals(server.latest, api.release())
    }
}
