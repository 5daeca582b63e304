// Stand-in for the SUNMI printer SDK (not served by any registry): only the members the app calls.
package com.sunmi.peripheral.printer

abstract class InnerResultCallback {
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(result: String?)
    abstract fun onRaiseException(code: Int, msg: String?)
    abstract fun onPrintResult(code: Int, msg: String?)
}
