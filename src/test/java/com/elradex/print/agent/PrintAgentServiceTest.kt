/*
 * Runs PrintAgentService against a BackendServer with a 500 ms poll interval and checks its loop
 * end to end. pair redeems a code through Api and writes token, agent id and shop into Config.
 * start creates the service and delivers one start command, and running waits for the shared state
 * message to report a printer count. Printers come from a loopback network with a PrinterServer
 * listening, or from the built-in printer once the SUNMI package is installed. Each started
 * controller is kept so stop can destroy it, then the server, built-in printer and shared static
 * state are reset for the next test.
 */
package com.elradex.print.agent

import android.app.NotificationManager
import backend.BackendServer
import com.elradex.print.app
import com.elradex.print.installSunmiService
import com.elradex.print.printers.Detector
import com.elradex.print.useLoopbackNetwork
import com.elradex.print.waitFor
import com.sunmi.peripheral.printer.InnerPrinterManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import printer.PrinterServer

@RunWith(RobolectricTestRunner::class)
class PrintAgentServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = BackendServer(pollIntervalMs = 500).start()
    private val config = Config(app).apply { backend = "http://127.0.0.1:${server.port}" }
    /**
     * Tests that destroy a service themselves remove it from this list first, so stop does not
     * destroy it a second time.
     */
    private val services = ArrayList<ServiceController<PrintAgentService>>()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    private fun pair() {
        server.issueCode("demo.myshopify.com", "A-1")
        val r = Api(config).pair(PairRequest("A-1", "demo.myshopify.com", device = Detector.device(), printers = emptyList()))
        // Stores only what the service reads as its pairing; nothing is started here.
        config.token = r.token; config.agentId = r.agentId; config.shop = "demo.myshopify.com"
    }

    /**
     * Robolectric runs no services itself, so onCreate and onStartCommand are driven here by hand.
     */
    private fun start() = Robolectric.buildService(PrintAgentService::class.java).create().startCommand(0, 1)
        .also { services += it }.get()

    private fun running(printers: Int) =
        waitFor { PrintAgentService.stateFlow.value.message.startsWith("Running, $printers printers") }

    @After fun stop() {
        services.forEach { it.destroy() }
        server.stop()
        InnerPrinterManager.printer = InnerPrinterManager.Printer()
        // Resetting to unpaired with an empty message keeps a stale value from satisfying the next
        // test's running check.
        PrintAgentService.state.value = PrintAgentService.AgentState(false, "")
    }

    @Test fun printsAQueuedJobAndReportsIt() {
        pair()
        useLoopbackNetwork()
        PrinterServer(tmp.newFile()).use { printer ->
            start()
            running(1)
            assertEquals(listOf("net:127.0.0.1:9100"), config.printers.map { it.ref })
            assertEquals(listOf("net:127.0.0.1:9100" to "ready"), PrintAgentService.stateFlow.value.printers)
            val job = server.queueJob("net:127.0.0.1:9100", byteArrayOf(27, 64, 72, 105, 10))
            waitFor { server.results[job] != null }
            assertEquals(JobResult(true, null), server.results[job])
            waitFor { printer.printed().contentEquals(byteArrayOf(27, 64, 72, 105, 10)) }
            // Each status report carries every printer's status and the app version.
            waitFor { server.statuses.isNotEmpty() }
            assertEquals(listOf(PrinterStatus("net:127.0.0.1:9100", "ready")), server.statuses.first().printers)
            assertEquals("1.0.7", server.statuses.first().appVersion)
        }
    }

    @Test fun aFailedWriteIsReportedAndTheLoopGoesOn() {
        pair()
        installSunmiService()
        // State 6 makes the first write fail. The loop must report that failure and keep polling,
        // so the job queued after returning to state 1 prints.
        InnerPrinterManager.printer.state = 6
        start()
        running(1)
        val failed = server.queueJob("sunmi:builtin", byteArrayOf(1))
        waitFor { server.results[failed] != null }
        assertEquals(JobResult(false, "printer error 6: printer state 6"), server.results[failed])
        InnerPrinterManager.printer.state = 1
        val printed = server.queueJob("sunmi:builtin", byteArrayOf(2))
        waitFor { server.results[printed] != null }
        assertEquals(JobResult(true, null), server.results[printed])
    }

    @Test fun aRevokedTokenUnpairsAndStops() {
        pair()
        installSunmiService()
        val service = start()
        running(1)
        // After the server revokes the agent, the service must clear the pairing and stop itself.
        server.revoke(config.agentId!!)
        waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals("Pairing revoked", PrintAgentService.stateFlow.value.message)
        assertFalse(config.paired)
    }

    @Test fun stoppingEndsTheLoopQuietly() {
        pair()
        installSunmiService()
        start()
        running(1)
        // The 500 ms sleep spans a poll interval. A destroyed loop must neither change the last
        // state nor post a Reconnecting notice.
        services.removeAt(0).destroy()
        Thread.sleep(500)
        assertTrue(PrintAgentService.stateFlow.value.message.startsWith("Running, 1 printers"))
        assertTrue(shadowOf(notifications).allNotifications.none { it.extras.getString("android.text") == "Reconnecting…" })
    }

    @Test fun notPairedStopsAtOnce() {
        val service = start()
        // With no token the service publishes Not paired and stops within start, with no waiting.
        assertEquals(PrintAgentService.AgentState(false, "Not paired"), PrintAgentService.stateFlow.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun rescanDetectsAgain() {
        pair()
        useLoopbackNetwork()
        installSunmiService()
        start()
        running(1)
        PrinterServer(tmp.newFile()).use {
            // rescan requests a new start, and the running instance detects again and clears
            // rescanRequested. The PrinterServer now listening raises the count from 1 to 2.
            PrintAgentService.rescan(app)
            assertEquals(PrintAgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            running(2)
            assertFalse(PrintAgentService.rescanRequested)
            // The built-in printer is listed before the network one.
            assertEquals(listOf("sunmi:builtin", "net:127.0.0.1:9100"), config.printers.map { it.ref })
        }
    }

    @Test fun anAdvertisedReleaseIsNotifiedOnce() {
        pair()
        server.latest = ReleaseResponse("1.0.8", "http://127.0.0.1/p.apk")
        installSunmiService()
        start()
        // The update notice is appended to the state message on a second line.
        waitFor { PrintAgentService.stateFlow.value.message == "Running, 1 printers\nUpdate available: 1.0.8" }
        assertEquals("1.0.8", PrintAgentService.latestRelease?.version)
        // The notified version is stored in Config, and the second instance below must not post
        // the notice again.
        assertEquals("1.0.8", config.notifiedUpdateVersion)
        assertEquals(1, shadowOf(notifications).allNotifications.count { it.extras.getString("android.text") == "Version 1.0.8 is available" })
        // Cancelling id 3 clears the update notification, so a repost would show in the final
        // check.
        notifications.cancel(3)
        services.removeAt(0).destroy()
        val reports = server.statuses.size
        start()
        // Waits until the new instance has sent a status report, so its loop has run before the
        // absence of a notice is checked.
        waitFor { server.statuses.size > reports }
        assertNull(shadowOf(notifications).allNotifications.find { it.extras.getString("android.text") == "Version 1.0.8 is available" })
    }
}
