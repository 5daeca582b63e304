/*
 * Tests MainActivity against a BackendServer that each test instance starts on a loopback port,
 * with Config pointed at it. Each test opens the activity with open and works the views through
 * the generated binding. Results produced off the main thread are awaited with waitFor, which
 * keeps idling the main looper. Pairing is checked three ways (form, link and scanned QR result),
 * and all three end in assertPaired. Other tests cover unpairing, update checks, the status card,
 * test prints, the battery exemption, permissions and pairing errors. After each test the server
 * is stopped and the built-in printer is reset.
 */
package com.elradex.print

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import backend.BackendServer
import com.elradex.print.agent.Api
import com.elradex.print.agent.Config
import com.elradex.print.agent.PairRequest
import com.elradex.print.agent.PrintAgentService
import com.elradex.print.agent.ReleaseResponse
import com.elradex.print.databinding.ActivityMainBinding
import com.elradex.print.printers.Detector
import com.elradex.print.printers.SunmiPrinter
import com.journeyapps.barcodescanner.CaptureActivity
import com.sunmi.peripheral.printer.InnerPrinterManager
import java.net.ServerSocket
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import printer.PrinterServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * assertPaired expects pairing to store this 750 ms interval into Config.pollIntervalMs.
     */
    private val server = BackendServer(pollIntervalMs = 750).start()
    /**
     * JUnit creates a new instance for each test, so each test gets its own server, port and
     * backend setting.
     */
    private val config = Config(app).apply { this.backend = "http://127.0.0.1:${server.port}" }
    private val shop = "demo.myshopify.com"

    @get:Rule val tmp = TemporaryFolder()

    @After fun stop() {
        server.stop()
        // The built-in printer object is static; replacing it keeps a state code set in one test
        // out of the next.
        InnerPrinterManager.printer = InnerPrinterManager.Printer()
    }

    /**
     * Without an intent Robolectric uses its default launch intent. With one, the activity
     * receives it as its starting intent, as a pairing link would be.
     */
    private fun open(intent: Intent? = null): Pair<MainActivity, ActivityMainBinding> {
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        val activity = controller.setup().get()
        return activity to ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    private fun assertPaired(b: ActivityMainBinding) {
        // Pairing completes off the main thread, so this waits until Config is paired and the pair
        // button is enabled again before checking anything else.
        waitFor { config.paired && b.pair.isEnabled }
        assertEquals(shop, config.shop)
        assertTrue(config.agentId!!.startsWith("agent-"))
        assertEquals(750L, config.pollIntervalMs)
        // Only the built-in printer is expected, since callers install the SUNMI package but
        // provide no network.
        assertEquals(listOf("sunmi:builtin"), config.printers.map { it.ref })
        assertEquals("Paired, 1 printers", b.message.text.toString())
        assertEquals(View.VISIBLE, b.statusCard.visibility)
        assertEquals(View.GONE, b.pairCard.visibility)
        // nextStartedService consumes the recorded start, so this check holds once per pairing.
        assertEquals(PrintAgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun opensUnpairedWithThePairingCard() {
        val (_, b) = open()
        assertEquals(View.VISIBLE, b.pairCard.visibility)
        assertEquals(View.GONE, b.statusCard.visibility)
        assertEquals(config.backend, b.backend.text.toString())
    }

    @Test fun pairsFromTheForm() {
        installSunmiService()
        server.issueCode(shop, "AB-12")
        val (_, b) = open()
        // The surrounding spaces and capital D are there because assertPaired expects exactly
        // demo.myshopify.com, so the shop must be trimmed and lower-cased.
        b.shop.setText(" Demo.myshopify.com ")
        b.code.setText("AB-12")
        b.name.setText("Till 1")
        b.pair.performClick()
        assertPaired(b)
    }

    @Test fun pairsFromALink() {
        installSunmiService()
        server.issueCode(shop, "LINK-1")
        // Only the link carries the shop and code; pairing happens without a button press.
        val (_, b) = open(Intent(Intent.ACTION_VIEW, Uri.parse("elradex://pair?shop=$shop&code=LINK-1")))
        assertPaired(b)
    }

    @Test fun pairsFromAScannedQrCode() {
        installSunmiService()
        server.issueCode(shop, "QR-7")
        val (activity, b) = open()
        b.scan.performClick()
        // The scan button must start CaptureActivity for a result. The test answers it with a
        // SCAN_RESULT extra holding a pairing link.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "elradex://pair?shop=$shop&code=QR-7"))
        // The scanned code is copied into the code field before pairing goes on.
        assertEquals("QR-7", b.code.text.toString())
        assertPaired(b)
    }

    @Test fun unpairsAndStopsTheService() {
        // With a token and shop already in Config, the activity opens as paired without contacting
        // the server.
        config.token = "t"; config.shop = shop
        val (_, b) = open()
        b.unpair.performClick()
        assertNull(config.token)
        assertEquals(View.VISIBLE, b.pairCard.visibility)
        // Unpairing must also stop PrintAgentService, not only clear the token.
        assertEquals(PrintAgentService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun checksForAnUpdate() {
        val (activity, b) = open()
        server.latest = ReleaseResponse("1.0.7", "http://127.0.0.1/a.apk")
        server.issueCode(shop, "C-1")
        // pairToken redeems code C-1, issued just above, so the stored token is one the server
        // knows.
        config.token = pairToken()
        b.checkUpdate.performClick()
        waitFor { b.message.text == "Up to date (1.0.7)" }
        server.latest = ReleaseResponse("1.0.8", "http://127.0.0.1/b.apk")
        b.checkUpdate.performClick()
        waitFor { b.message.text == "Update available: 1.0.8" }
        // An available update opens its apk URL through an ACTION_VIEW intent.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://127.0.0.1/b.apk", view.dataString)
        // Binding port 0 and closing the socket leaves a local port nothing listens on. The next
        // check therefore cannot connect and shows the backend error text with an empty detail.
        config.backend = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        b.checkUpdate.performClick()
        waitFor { b.message.text == app.getString(R.string.state_backend_error, "") }
    }

    /**
     * Pairs through Api directly, bypassing the activity, and keeps only the returned token.
     */
    private fun pairToken() =
        Api(config).pair(PairRequest("C-1", shop, device = Detector.device(), printers = emptyList())).token

    @Test fun statusCardFollowsTheAgentState() {
        config.token = "t"; config.shop = shop
        val (_, b) = open()
        // Writing the shared state flow directly drives the status card without running the
        // service.
        PrintAgentService.state.value = PrintAgentService.AgentState(true, "Running, 2 printers",
            listOf("net:10.0.0.5:9100" to "ready", "usb:04b8:0202" to "no_paper"))
        waitFor { b.state.text == "Running, 2 printers" }
        assertEquals("Paired with $shop", b.shopLabel.text.toString())
        // Each printer appears as ref: status on its own line, with the underscore in no_paper
        // shown as a space.
        assertEquals("net:10.0.0.5:9100: ready\nusb:04b8:0202: no paper", b.printers.text.toString())
        // Without the SUNMI package the connect fails and sets lastFailure. With zero printers,
        // that reason is shown under No printers.
        SunmiPrinter.connect(app)
        PrintAgentService.state.value = PrintAgentService.AgentState(true, "Running, 0 printers")
        waitFor { b.state.text == "Running, 0 printers" }
        assertEquals("No printers\n${SunmiPrinter.lastFailure}", b.printers.text.toString())
    }

    @Test fun testPrintWritesAPageToEachPrinter() {
        val (_, b) = open()
        b.testPrint.performClick()
        // With no network and no printer service, the test print finds nothing.
        waitFor { b.message.text == "No printers" }
        useLoopbackNetwork()
        installSunmiService()
        // State 4 makes the built-in write fail while the loopback network printer succeeds. The
        // message lists both results, one per line, built-in first.
        InnerPrinterManager.printer.state = 4
        PrinterServer(tmp.newFile()).use { printer ->
            b.testPrint.performClick()
            waitFor { b.message.text != app.getString(R.string.test_working) }
            assertEquals("sunmi:builtin: printer error 4: printer state 4\nnet:127.0.0.1:9100: OK", b.message.text.toString())
            // The printed test page must contain the device model.
            waitFor { printer.printed().decodeToString().contains(android.os.Build.MODEL) }
        }
    }

    @Test fun batteryButtonAsksForTheExemption() {
        val (_, unpaired) = open()
        assertEquals(View.GONE, unpaired.battery.visibility)
        config.token = "t"
        val (activity, b) = open()
        assertEquals(View.VISIBLE, b.battery.visibility)
        b.battery.performClick()
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:${app.packageName}", asked.dataString)
        // The exemption is granted in the shadow and render is called directly, after which the
        // button must hide.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        activity.render()
        assertEquals(View.GONE, b.battery.visibility)
    }

    @Test fun asksForTheNotificationPermission() {
        val (activity, _) = open()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test fun appCreatesTheNotificationChannel() {
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("elradex-print"))
    }

    @Test fun pairingErrorsAreShown() {
        val (_, b) = open()
        // demo.example.com and an empty code are both rejected at once, since the assertions
        // follow the clicks without waiting. A wrong code waits for the server's answer.
        b.shop.setText("demo.example.com"); b.code.setText("X-1"); b.pair.performClick()
        assertEquals(app.getString(R.string.pair_invalid), b.message.text.toString())
        b.shop.setText(shop); b.code.setText(""); b.pair.performClick()
        assertEquals(app.getString(R.string.pair_invalid), b.message.text.toString())
        b.code.setText("WRONG-1"); b.pair.performClick()
        waitFor { b.pair.isEnabled && b.message.text == app.getString(R.string.pair_invalid_code) }
        val closed = ServerSocket(0).use { it.localPort }
        // The backend typed into the form is used for this attempt, and a port nothing listens on
        // yields a Pairing failed message.
        b.backend.setText("http://127.0.0.1:$closed"); b.pair.performClick()
        waitFor { b.pair.isEnabled && b.message.text.startsWith("Pairing failed: ") }
        assertTrue(!config.paired)
    }
}
