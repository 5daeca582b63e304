// Stand-in for the SUNMI printer SDK (not served by any registry): only the members the app calls.
package com.sunmi.peripheral.printer

/** The SUNMI printer service as the app sees it once bound. */
interface SunmiPrinterService {
    /** 1 = 58 mm paper, 2 = 80 mm. */
    val printerPaper: Int
    val printerModal: String?
    fun sendRAWData(data: ByteArray, callback: InnerResultCallback?)
    /** Raw SUNMI state code: 1 ready, 3 offline, 4 out of paper, 6 cover open, ... */
    fun updatePrinterState(): Int
}
