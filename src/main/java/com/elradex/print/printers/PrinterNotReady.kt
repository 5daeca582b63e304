package com.elradex.print.printers

/**
 * Принтер не готов к печати; [reason] объясняет причину.
 */
class PrinterNotReady(val reason: String) : IllegalStateException(reason)
