/*
 * Drives the app under Robolectric for a set time and prints what its main screen ends up showing.
 * It first applies the backend property and gives the device a loopback network. It then launches
 * MainActivity, either with a VIEW intent for the link property or the way the launcher would. A
 * polling loop idles the main looper and feeds each requested service start into one
 * PrintAgentService controller, destroying that service when it is stopped. When time runs out it
 * prints fields from the view binding and draws the root view into a PNG.
 */
package examples

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.elradex.print.MainActivity
import com.elradex.print.app
import com.elradex.print.agent.Config
import com.elradex.print.agent.PrintAgentService
import com.elradex.print.databinding.ActivityMainBinding
import com.elradex.print.useLoopbackNetwork
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/**
 * Plays the Android host for the app: starts it as the launcher would (or through a pairing link),
 * runs the services it asks for, then prints what the screen shows and saves a screenshot.
 * Settings (system properties): backend, link (optional), seconds.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun run() {
        // Config is written only when the property is given; otherwise the stored backend is used
        // unchanged.
        System.getProperty("backend")?.let { Config(app).backend = it }
        // The device's network: a loopback /24, so the LAN scan finds a printer on 127.0.0.1:9100.
        useLoopbackNetwork()

        // A blank link counts as absent. Any other value is parsed as a URI and delivered as
        // ACTION_VIEW, the way a pairing link would arrive.
        val launch = System.getProperty("link")?.takeIf { it.isNotBlank() }
            ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Either intent is made explicit so that it resolves to MainActivity whatever its action.
        launch.component = ComponentName(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        // Robolectric runs no services by itself, so the loop plays recorded start intents into
        // this controller. It is null while no service is running.
        var service: ServiceController<PrintAgentService>? = null
        var startId = 0
        // For example, seconds=5 runs the loop for 5000 ms, and with no property it runs for 20 s.
        // A non-numeric value makes toLong throw.
        val end = System.currentTimeMillis() + (System.getProperty("seconds") ?: "20").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedService consumes one recorded start per call. The first start creates the
            // service; later ones only deliver another start command with the next start id.
            shadowOf(app).nextStartedService?.let { intent ->
                val s = service ?: Robolectric.buildService(PrintAgentService::class.java, intent).create()
                service = s.startCommand(0, ++startId)
            }
            // Whether the app stops the service or the service stops itself, destroying it and
            // clearing the reference lets a later start create a fresh instance.
            if (shadowOf(app).nextStoppedService != null || service?.get()?.let { shadowOf(it).isStoppedBySelf } == true) {
                service?.destroy(); service = null
            }
            // Gives the app's background threads, such as its network calls, time to progress
            // between idles.
            Thread.sleep(50)
        }

        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val b = ActivityMainBinding.bind(root)
        println("state:    ${b.state.text}")
        println("shop:     ${if (b.statusCard.visibility == View.VISIBLE) b.shopLabel.text else "(not paired)"}")
        println("printers: ${b.printers.text}")
        println("message:  ${b.message.text}")

        // A view that has never been laid out has zero size and would draw nothing, so the root is
        // measured and laid out at a fixed 720 by 1280 first.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        // The NATIVE graphics mode on the class is what makes this canvas render real pixels.
        root.draw(Canvas(bitmap))
        val png = File("target/screenshot.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
        service?.destroy()
    }
}
