package ai.ixtetix.lifelog.android.capture

import ai.ixtetix.lifelog.android.Prefs
import ai.ixtetix.lifelog.android.net.Api
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/** Both capture services' notification, whose action pauses and resumes, and uploads. */
abstract class CaptureService(private val foregroundType: Int) : Service() {
    private var rec: AudioRecord? = null
    private var worker: Thread? = null
    @Volatile private var recording = false

    protected abstract fun begin(intent: Intent?)

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_PAUSE) {
            Prefs.setPaused(this, !Prefs.isPaused(this))
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
        } else {
            // Owed shortly after a startForegroundService.
            startForeground(NOTIFICATION_ID, notification(), foregroundType)
            begin(intent)
        }
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("recording", "Recording", NotificationManager.IMPORTANCE_LOW))
        val paused = Prefs.isPaused(this)
        val toggle = PendingIntent.getService(this, 0, Intent(this, javaClass).setAction(ACTION_PAUSE), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "recording").setSmallIcon(android.R.drawable.ic_btn_speak_now).setOngoing(true)
            .setContentTitle(if (paused) "Paused" else "Recording")
            .addAction(Notification.Action.Builder(null, if (paused) "Resume" else "Pause", toggle).build()).build()
    }

    /** Uploads each chunk as WAV. A repeated start keeps the one recording. */
    protected fun record(kind: String, make: () -> AudioRecord) {
        if (worker != null) return
        val r = make().also { rec = it }
        recording = true
        worker = thread(name = kind) {
            r.startRecording()
            val pcm = ByteArray(RATE * 2 * CHUNK_SECONDS)
            var n = 0
            while (recording) {
                val read = r.read(pcm, n, pcm.size - n)
                if (read < 0) break
                n += read
                if (n == pcm.size) { upload(kind, "audio/wav", wav(pcm)); n = 0 }
            }
        }
    }

    // The header: PCM, mono, the rate, bytes a second, bytes a frame, bits a sample.
    private fun wav(pcm: ByteArray) = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
        .putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size).put(pcm).array()

    /** A failed upload is dropped, and recording goes on. */
    fun upload(kind: String, type: String, bytes: ByteArray) {
        if (!Prefs.isPaused(this)) runCatching { Api.upload(Prefs.baseUrl(this), Prefs.session(this), kind, type, bytes) }
    }

    override fun onDestroy() {
        recording = false
        // Stopping the recorder ends a read that waits for audio.
        rec?.run { stop(); worker?.join(); release() }
        super.onDestroy()
    }

    companion object {
        const val ACTION_PAUSE = "ai.ixtetix.lifelog.android.PAUSE"
        const val NOTIFICATION_ID = 1
        const val RATE = 16_000
        const val CHUNK_SECONDS = 30
        val FORMAT: AudioFormat = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()
    }
}
