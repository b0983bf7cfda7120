package jp.ne.cytemex.ibisWorks

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * An HTTP server on 127.0.0.1 that answers every request with one response and keeps each request
 * as its head and body. It writes its own header names, as real servers send them.
 * It holds each response until [answer] is counted down, for at most five seconds.
 */
class TestServer(status: String, headers: String, body: String, answer: CountDownLatch = CountDownLatch(0)) : AutoCloseable {
    private val socket = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
    val url = "http://127.0.0.1:${socket.localPort}"
    val requests = CopyOnWriteArrayList<Pair<List<String>, String>>()
    private val response = "HTTP/1.1 $status\r\n${headers}Content-Length: ${body.length}\r\nConnection: close\r\n\r\n$body"

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching {
                socket.accept().use { client ->
                    val reader = client.getInputStream().bufferedReader()
                    val head = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                    val length = head.firstOrNull { it.startsWith("Content-Length:", true) }
                        ?.substringAfter(':')?.trim()?.toInt() ?: 0
                    requests.add(head to String(CharArray(length).also { reader.read(it) }))
                    answer.await(5, TimeUnit.SECONDS)
                    client.getOutputStream().write(response.toByteArray())
                }
            }
        }
    }

    override fun close() = socket.close()
}
