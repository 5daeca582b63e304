// Stand-in for the SUNMI printer SDK (not served by any registry): only the members the app calls.
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}
