// Stand-in for the GPS server: a small in-memory HTTP server (JDK HttpServer + Gson) on this machine, at
// the app's server_url. It loads stubs/server/data.json afresh at each start, answers the app's calls
// (devices, geofences, pois, events, devices/ID/active?active=0|1) and serves the icons in this folder.
package gpsserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object GpsServer {
    lateinit var data: JsonObject
    private var server: HttpServer? = null

    fun start() {
        data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path.trim('/').split('/')
                val body = when {
                    path[0] == "icons" -> File("stubs/server/" + path[1]).takeIf { it.isFile }?.readBytes()
                    path.size == 1 -> data[path[0]]?.toString()?.toByteArray()
                    path[0] == "devices" && path[2] == "active" -> data["devices"].asJsonArray.map { it.asJsonObject }
                        .find { it["id"].asString == path[1] }
                        ?.also { it["device_data"].asJsonObject.addProperty("active", exchange.requestURI.query.substringAfter("active=").toInt()) }
                        ?.toString()?.toByteArray()
                    else -> null
                }
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
    }

    fun stop() = server?.stop(0)
}
