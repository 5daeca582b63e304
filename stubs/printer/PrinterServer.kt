// Stand-in for a network receipt printer, which can't be had here: listens on 127.0.0.1 (port
// 9100 by default) and appends the bytes of each connection to a file. Status checks open
// connections that send nothing, and add nothing.
package printer

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class PrinterServer(val file: File, port: Int = 9100) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))

    init {
        file.absoluteFile.parentFile.mkdirs()
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    val bytes = socket.use { it.getInputStream().readBytes() }
                    if (bytes.isNotEmpty()) synchronized(this) { file.appendBytes(bytes) }
                }
            }
        }
    }

    fun printed(): ByteArray = synchronized(this) { if (file.exists()) file.readBytes() else ByteArray(0) }

    override fun close() = server.close()
}

/** Settings as `name=value`: port (9100) and file (target/printed.bin). */
fun main(args: Array<String>) {
    val s = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val file = File(s["file"] ?: "target/printed.bin").absoluteFile
    PrinterServer(file, s["port"]?.toInt() ?: 9100)
    println("printer stand-in on 127.0.0.1:${s["port"] ?: 9100}, appending to $file")
    Thread.currentThread().join()
}
