// A small working replacement of the stories API, for the tests and the example only: not the real
// service. It serves, on 127.0.0.1, the story groups stored for a token as <token>.json in the data
// folder it is given (the token is in the story-groups path, or in Authorization for moments),
// answers 404 for a token with no file, and records and prints every request body it gets,
// analytics events included.
package com.fentavio.storyly.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StoriesApiServer(private val dataDir: File, port: Int = 0) {

    class Received(val path: String, val token: String?, val body: String)

    val received = CopyOnWriteArrayList<Received>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/sdk/story-groups/") { serve(it, it.requestURI.path.substringAfterLast('/')) }
        createContext("/sdk/moments") { serve(it, it.requestHeaders.getFirst("Authorization")) }
        createContext("/sdk/analytics") { serve(it, null) }
    }

    /** The host to give the library as the system property "storyly.api.host". */
    val host: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The bodies received at a path ending in [pathEnd]. */
    fun bodies(pathEnd: String): List<String> = received.filter { it.path.endsWith(pathEnd) }.map { it.body }

    private fun serve(exchange: HttpExchange, token: String?) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        received.add(Received(path, token, body))
        println("[stories API] $path ${token ?: ""} $body")
        val file = token?.let { File(dataDir, "$it.json") }
        val code = if (file == null || file.isFile) 200 else 404
        val answer = if (code == 200 && file != null) file.readBytes() else "{}".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, answer.size.toLong())
        exchange.responseBody.write(answer)
        exchange.close()
    }
}
