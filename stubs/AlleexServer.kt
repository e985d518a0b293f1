// A stand-in for the user's alleex server: it keeps each post from Api in a file named with its session.
package stubs

import ai.ixtetix.lifelog.android.net.Api
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

class AlleexServer {
    val dir: File = Files.createTempDirectory("alleex-server").toFile()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var count = 0
    val url = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { ex ->
            // Api sends the one cookie, alleex_session.
            val session = ex.requestHeaders.getFirst("Cookie")?.substringAfter('=')
            val name = when (ex.requestURI.path.drop(1)) {
                Api.CRASH_PATH -> "crash"
                Api.UPLOAD_PATH -> ex.requestURI.query.substringAfter("kind=") + "-" + ex.requestHeaders.getFirst("Content-Type").substringAfter('/') + "-$session"
                else -> null
            }
            // Moved in whole: no reader sees it half written.
            if (name != null) File.createTempFile("post", null).apply { writeBytes(ex.requestBody.readBytes()) }
                .renameTo(File(dir, "%04d-%s".format(++count, name)))
            ex.sendResponseHeaders(if (name == null) 404 else 200, -1)
            ex.close()
        }
        http.start()
        println("alleex server stand-in at $url, keeping posts in $dir")
    }

    fun files(): List<File> = dir.listFiles()!!.sorted()

    fun stop() = http.stop(0)
}
