/*
 * Listens for the app's USB permission broadcast and asks PrintAgentService to rescan printers
 * once access is granted, so a newly permitted USB printer is picked up.
 */
package com.elradex.print.printers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import com.elradex.print.agent.PrintAgentService

class UsbPermissionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored.
        if (intent.action != ACTION) return
        // A granted USB permission triggers a rescan of the printers.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            PrintAgentService.rescan(context)
        }
    }

    companion object {
        const val ACTION = "com.elradex.print.USB_PERMISSION"
    }
}
