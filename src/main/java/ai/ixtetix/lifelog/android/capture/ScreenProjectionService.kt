package ai.ixtetix.lifelog.android.capture

import ai.ixtetix.lifelog.android.Prefs
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Captures the screen, a JPEG shot every 10 s, and the speaker, through the projection granted. */
class ScreenProjectionService : CaptureService(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) {
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private val shots = Executors.newSingleThreadScheduledExecutor()

    override fun begin(intent: Intent?) {
        @Suppress("DEPRECATION") val data = intent?.getParcelableExtra<Intent>("result_data") ?: return stopSelf()
        val mp = getSystemService(MediaProjectionManager::class.java).getMediaProjection(intent.getIntExtra("result_code", 0), data)
        projection = mp
        // Android 14 captures only once a callback is registered; Android's stop ends the service.
        mp.registerCallback(object : MediaProjection.Callback() { override fun onStop() = stopSelf() }, Handler(mainLooper))
        val m = resources.displayMetrics
        val r = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2).also { reader = it }
        display = mp.createVirtualDisplay("alleex", m.widthPixels, m.heightPixels, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null)
        val playback = AudioPlaybackCaptureConfiguration.Builder(mp).addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME).addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build()
        record("speaker") { AudioRecord.Builder().setAudioFormat(FORMAT).setAudioPlaybackCaptureConfig(playback).build() }
        shots.scheduleWithFixedDelay({
            r.acquireLatestImage()?.use { img ->
                val p = img.planes[0]
                // Rows may be padded past the width.
                val bmp = Bitmap.createBitmap(p.rowStride / p.pixelStride, img.height, Bitmap.Config.ARGB_8888)
                bmp.copyPixelsFromBuffer(p.buffer)
                val jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 70, it) }
                upload("screen", "image/jpeg", jpeg.toByteArray())
            }
        }, 10, 10, TimeUnit.SECONDS)
        Prefs.setCapturingScreen(this, true)
    }

    override fun onDestroy() {
        Prefs.setCapturingScreen(this, false)
        shots.shutdownNow()
        display?.release()
        reader?.close()
        projection?.stop()
        super.onDestroy()
    }
}
