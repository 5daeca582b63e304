/*
 * Robolectric tests that call two broadcast receivers directly with hand-built intents and check
 * what each one leaves behind: the rescan flag on PrintAgentService and the service starts the app
 * records, or Updater's state, the activities started and notification 2. The flag and
 * Updater.state are static and outlive a single test, so the flag is reset before it is checked.
 */
package com.elradex.print.update

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.hardware.usb.UsbManager
import com.elradex.print.agent.Config
import com.elradex.print.agent.PrintAgentService
import com.elradex.print.app
import com.elradex.print.printers.UsbPermissionReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test fun usbPermissionAnswerRescansWhenGranted() {
        PrintAgentService.rescanRequested = false
        Config(app).token = "t"
        val answer = Intent(UsbPermissionReceiver.ACTION)
        // A denied answer must leave the flag false and start no service; the same Intent is
        // reused, and the putExtra on the grant replaces this false with true.
        UsbPermissionReceiver().onReceive(app, answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        assertFalse(PrintAgentService.rescanRequested)
        assertNull(shadowOf(app).nextStartedService)
        UsbPermissionReceiver().onReceive(app, answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertTrue(PrintAgentService.rescanRequested)
        // nextStartedService takes the started intent off Robolectric's queue; the null check
        // above shows the denial started nothing, so this start came from the grant.
        assertEquals(PrintAgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    private fun result(status: Int) = Intent(InstallResultReceiver.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, status)

    @Test fun installResults() {
        val receiver = InstallResultReceiver()
        // Without EXTRA_INTENT there is nothing to show the user, so the receiver reports Failed
        // with this message.
        receiver.onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(Updater.State.Failed("no confirmation intent"), Updater.state.value)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receiver.onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // "android.text" is Notification.EXTRA_TEXT of the prompt posted with id 2.
        assertEquals("Tap to confirm the update", notifications.getNotification(2).extras.getString("android.text"))

        // Success must both reset the state to Idle and cancel the notification posted just above,
        // so this step has to follow the confirmation case.
        receiver.onReceive(app, result(PackageInstaller.STATUS_SUCCESS))
        assertEquals(Updater.State.Idle, Updater.state.value)
        assertNull(notifications.getNotification(2))
        receiver.onReceive(app, result(PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ"))
        assertEquals(Updater.State.Failed("signatures differ"), Updater.state.value)
        // Without EXTRA_STATUS_MESSAGE the failure text falls back to "install refused".
        receiver.onReceive(app, result(PackageInstaller.STATUS_FAILURE))
        assertEquals(Updater.State.Failed("install refused"), Updater.state.value)
    }
}
