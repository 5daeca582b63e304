// Stand-in for the shop's print backend, which can't be had here: a small HTTP server on
// 127.0.0.1 that serves what the app's agent/Api.kt calls, with the app's own models, plus the
// few store-side calls that drive it (pairing codes, queued jobs, revoking, reading back).
package backend

import com.elradex.print.agent.DetectedPrinter
import com.elradex.print.agent.ErrorBody
import com.elradex.print.agent.Job
import com.elradex.print.agent.JobResult
import com.elradex.print.agent.PairRequest
import com.elradex.print.agent.PairResponse
import com.elradex.print.agent.PairedPrinterOut
import com.elradex.print.agent.ReleaseResponse
import com.elradex.print.agent.StatusRequest
import com.elradex.print.agent.StatusResponse
import com.elradex.print.agent.SyncRequest
import com.elradex.print.agent.SyncResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class BackendServer(
    port: Int = 0,
    var pollIntervalMs: Long = 2000,
    var latest: ReleaseResponse? = null,
) {
    private class Agent(val id: String, val shop: String, var revoked: Boolean = false)
    private class Queued(val printer: String, val jobId: String, val payload: ByteArray)
    private class Fail(val status: Int, val error: String, val code: String) : Exception(error)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val codes = HashMap<String, String>()            // code -> shop
    private val agents = HashMap<String, Agent>()            // token -> agent
    private val printers = HashMap<String, PairedPrinterOut>() // "shop|ref" -> ids
    private val queue = ArrayList<Queued>()
    private var next = 0

    /** jobId -> the result the agent reported. */
    val results: MutableMap<String, JobResult> = Collections.synchronizedMap(LinkedHashMap())
    /** Every status report, oldest first. */
    val statuses: MutableList<StatusRequest> = Collections.synchronizedList(ArrayList())

    val port get() = server.address.port

    init {
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.executor = Executors.newCachedThreadPool()
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    @Synchronized fun issueCode(shop: String, code: String) { codes[code] = shop }

    /** Queues [bytes] for a printer named by its ref or its storePrinterId; returns the job id. */
    @Synchronized fun queueJob(printer: String, bytes: ByteArray): String =
        "job-${++next}".also { queue += Queued(printer, it, bytes) }

    @Synchronized fun revoke(agentId: String) { agents.values.filter { it.id == agentId }.forEach { it.revoked = true } }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery, ex)
        } catch (f: Fail) {
            f.status to json.encodeToString(ErrorBody(f.error, f.code))
        }
        val bytes = body?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(if (body == null) 204 else status, if (body == null) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: String?, ex: HttpExchange): String? {
        val text = ex.requestBody.readBytes().decodeToString()
        return when {
            method == "POST" && path == "/agent/pair" -> pair(json.decodeFromString(text))
            method == "GET" && path == "/agent/release" ->
                json.encodeToString(latest ?: throw Fail(404, "no release", "release.none"))
            else -> {
                val agent = agent(ex)
                when {
                    method == "PUT" && path == "/agent/printers" -> json.encodeToString(
                        SyncResponse(ids(agent.shop, json.decodeFromString<SyncRequest>(text).printers)))
                    method == "GET" && path == "/agent/jobs" -> nextJob(agent, param(query, "printer"))
                    method == "POST" && path.startsWith("/agent/jobs/") && path.endsWith("/result") -> {
                        results[path.removePrefix("/agent/jobs/").removeSuffix("/result")] = json.decodeFromString(text)
                        "{}"
                    }
                    method == "POST" && path == "/agent/status" -> status(json.decodeFromString(text))
                    else -> throw Fail(404, "no such route: $method $path", "not_found")
                }
            }
        }
    }

    private fun agent(ex: HttpExchange): Agent {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return agents[token]?.takeIf { !it.revoked } ?: throw Fail(401, "unknown or revoked token", "auth.invalid")
    }

    private fun pair(req: PairRequest): String {
        if (codes[req.code] != req.shop) throw Fail(400, "wrong or used pairing code", "pair.invalid")
        codes.remove(req.code)
        val token = UUID.randomUUID().toString()
        val agent = Agent("agent-${++next}", req.shop)
        agents[token] = agent
        return json.encodeToString(PairResponse(token, agent.id, null, pollIntervalMs, ids(req.shop, req.printers)))
    }

    /** A known ref keeps its ids; a new one gets an id and a storePrinterId. */
    private fun ids(shop: String, sent: List<DetectedPrinter>) = sent.map { p ->
        printers.getOrPut("$shop|${p.ref}") { ++next; PairedPrinterOut("printer-$next", "store-printer-$next", p.ref) }
    }

    private fun nextJob(agent: Agent, storePrinterId: String?): String? {
        val printer = printers.filterKeys { it.startsWith("${agent.shop}|") }.values
            .firstOrNull { it.storePrinterId == storePrinterId } ?: return null
        val job = queue.firstOrNull { it.printer == printer.ref || it.printer == printer.storePrinterId } ?: return null
        queue.remove(job)
        return json.encodeToString(Job(job.jobId, printer.ref, "escpos", Base64.getEncoder().encodeToString(job.payload)))
    }

    private fun status(req: StatusRequest): String {
        statuses += req
        val release = latest?.takeIf { newer(it.version, req.appVersion) }
        return json.encodeToString(StatusResponse(true, pollIntervalMs, release?.version, release != null,
            release?.url, release?.sha256, release?.bytes))
    }

    private fun param(query: String?, name: String) = query?.split('&')
        ?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == name }
        ?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }

    companion object {
        /** True when version [a] is newer than [b], compared number by number. */
        fun newer(a: String, b: String): Boolean {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}

/**
 * Starts the stand-in with settings given as `name=value`: port, shop, code, poll (ms),
 * latest and url (the latest release), job (a file of raw bytes) and printer (its ref or
 * storePrinterId).
 */
fun main(args: Array<String>) {
    val s = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val server = BackendServer(
        s["port"]?.toInt() ?: 8099,
        s["poll"]?.toLong() ?: 2000,
        s["latest"]?.let { ReleaseResponse(it, s["url"] ?: "http://127.0.0.1/elradex-print-$it.apk") },
    ).start()
    s["shop"]?.let { shop -> server.issueCode(shop, s["code"] ?: error("code= is needed with shop=")) }
    s["job"]?.let { server.queueJob(s["printer"] ?: error("printer= is needed with job="), File(it).readBytes()) }
    println("backend stand-in on http://127.0.0.1:${server.port}")
    while (true) {
        Thread.sleep(10_000)
        synchronized(server) {
            server.results.forEach { (id, r) -> println("result $id: ${if (r.success) "ok" else r.detail}") }
            server.results.clear()
        }
    }
}
