// Stand-in for a network receipt printer, which can't be had here: listens on 127.0.0.1 (port
// 9100 by default) and appends the bytes of each connection to a file. Status checks open
// connections that send nothing, and add nothing.
package printer

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Settings as `name=value`: port (9100) and file (target/printed.bin). */
fun main(args: Array<String>) {
    val s = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val file = File(s["file"] ?: "target/printed.bin").absoluteFile
    file.parentFile.mkdirs()
    val server = ServerSocket(s["port"]?.toInt() ?: 9100, 50, InetAddress.getByName("127.0.0.1"))
    println("printer stand-in on 127.0.0.1:${server.localPort}, writing to $file")
    while (true) {
        val socket = server.accept()
        thread {
            val bytes = socket.use { it.getInputStream().readBytes() }
            if (bytes.isNotEmpty()) synchronized(file) {
                file.appendBytes(bytes)
                println("printed ${bytes.size} bytes")
            }
        }
    }
}
