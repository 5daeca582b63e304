package com.elradex.print

import android.app.Application
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [condition] holds. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Makes the SUNMI printer service package present, so SunmiPrinter binds the stand-in. */
fun installSunmiService() =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "woyou.aidlservice.jiuiv5" })

/** Gives the device a loopback /24, so that the LAN scan looks for printers on 127.0.0.x. */
fun useLoopbackNetwork() {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.2/24")) })
}
