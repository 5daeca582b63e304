package com.elradex.print.printers

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Поиск LAN-принтеров в своей подсети по порту RAW-печати.
 */
object LanScan {

    /** Порт RAW-печати ESC/POS. */
    const val PORT = 9100

    /**
     * IPv4 устройства в активной сети (первый IPv4-адрес из [android.net.LinkProperties]).
     */
    fun ownAddress(context: Context): Inet4Address? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.getLinkProperties(cm.activeNetwork)
            ?.linkAddresses
            ?.map { it.address }
            ?.filterIsInstance<Inet4Address>()
            ?.firstOrNull()
    }

    /**
     * Перебирает свою /24 и отвечает, кто слушает [PORT]. TCP-connect, а не ICMP:
     * нужен не «хост есть», а «на нём можно печатать».
     *
     * Одновременно не более 48 подключений.
     */
    suspend fun scan(context: Context, timeoutMs: Int = 300): List<String> = withContext(Dispatchers.IO) {
        // Without an active network or an IPv4 address on it, the scan returns an empty list and
        // opens no sockets.
        val me = ownAddress(context) ?: return@withContext emptyList()
        val o = me.address.map { it.toInt() and 0xFF }
        val base = "${o[0]}.${o[1]}.${o[2]}."
        val gate = Semaphore(48)
        coroutineScope {
            (1..254).filter { it != o[3] }.map { n ->
                async {
                    // The permit is taken inside each async, so all 253 coroutines start but at
                    // most 48 connects run at once. The finally returns the permit even if the
                    // connect fails.
                    gate.acquire()
                    try {
                        val host = base + n
                        host.takeIf { answers(host, PORT, timeoutMs) }
                    } finally {
                        gate.release()
                    }
                }
            }.awaitAll().filterNotNull()
        }
    }

    /**
     * Any failure, such as refused, timed out or unreachable, counts as "not a printer" rather
     * than aborting the scan.
     */
    fun answers(host: String, port: Int, timeoutMs: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    }.getOrDefault(false)
}
