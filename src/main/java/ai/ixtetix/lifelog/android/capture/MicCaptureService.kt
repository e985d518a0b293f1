package ai.ixtetix.lifelog.android.capture

import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioRecord
import android.media.MediaRecorder

/** Records the mic for as long as MainActivity keeps it started. */
class MicCaptureService : CaptureService(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) {
    override fun begin(intent: Intent?) = record("mic") {
        AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC).setAudioFormat(FORMAT).build()
    }
}
