/*
 * Finds a backup server on the local network by sending one UDP datagram to each configured
 * broadcast address and then waiting for a JSON reply. The first reply whose type field is
 * lanbackup-server becomes a ServerInfo built from the sender's address, with baseUrl giving its
 * HTTP address. Any exception during setup or receiving ends the search with null.
 */
package com.telnelix.lanbackup

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.json.JSONObject

object Discovery {
    private const val PORT = 9421
    private const val MSG = "LANBACKUP_DISCOVER_V1"

    /** 先发全网广播，再发常见子网的广播地址；测试与启动时指向 127.0.0.1。 */
    var broadcastAddresses = listOf("255.255.255.255", "192.168.0.255", "192.168.1.255",
        "192.168.31.255", "10.0.0.255")

    data class ServerInfo(val host: String, val port: Int, val name: String) {
        val baseUrl: String get() = "http://$host:$port"
    }

    /** 发 UDP 广播找服务端，timeoutMs 内无响应或出错时返回 null。 */
    fun discover(timeoutMs: Long = 2000): ServerInfo? {
        try {
            DatagramSocket().use { s ->
                s.broadcast = true
                // The short receive timeout lets the loop recheck the deadline, so the wait can
                // run up to about 400 ms past timeoutMs.
                s.soTimeout = 400
                val data = MSG.toByteArray(Charsets.US_ASCII)
                val targets = broadcastAddresses.map { InetAddress.getByName(it) }
                for (t in targets) {
                    // A failed send to one address is ignored, so the remaining addresses are
                    // still tried.
                    try { s.send(DatagramPacket(data, data.size, t, PORT)) } catch (e: Exception) {}
                }

                val buf = ByteArray(1024)
                val deadline = System.currentTimeMillis() + timeoutMs
                while (System.currentTimeMillis() < deadline) {
                    val pkt = DatagramPacket(buf, buf.size)
                    try { s.receive(pkt) } catch (e: SocketTimeoutException) { continue }
                    val host = pkt.address.hostAddress ?: continue
                    val json = JSONObject(String(pkt.data, 0, pkt.length, Charsets.UTF_8))
                    if (json.optString("type") == "lanbackup-server") {
                        return ServerInfo(
                            host = host,
                            port = json.optInt("port", 9420),
                            name = json.optString("name", host),
                        )
                    }
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }
}
