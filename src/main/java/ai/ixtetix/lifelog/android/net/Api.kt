package ai.ixtetix.lifelog.android.net

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** What the app posts to its server. */
object Api {
    const val CRASH_PATH = "api/crash"
    const val UPLOAD_PATH = "api/upload"

    // The crashing thread is often main, where Android refuses network I/O, and the process dies
    // next: so the POST has its own thread, awaited 3 s at most.
    fun reportCrash(baseUrl: String, report: String) {
        thread { runCatching { post(baseUrl, CRASH_PATH, "text/plain", report.toByteArray(), null) } }.join(3000)
    }

    /** Throws when the server can't be reached. */
    fun upload(baseUrl: String, session: String?, kind: String, type: String, bytes: ByteArray) =
        post(baseUrl, "$UPLOAD_PATH?kind=$kind", type, bytes, session)

    private fun post(baseUrl: String, path: String, type: String, body: ByteArray, session: String?) {
        val c = URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            if (session != null) c.setRequestProperty("Cookie", "alleex_session=$session")
            c.outputStream.use { it.write(body) }
            // Only asking for the answer sends the request.
            c.responseCode
        } finally {
            c.disconnect()
        }
    }
}
