// A stand-in for Android's audio policy service, which Robolectric lacks: it takes speaker capture's policy.
package stubs

import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

@Implements(AudioManager::class)
class AudioPolicyService : ShadowAudioManager() {
    companion object {
        @JvmStatic @Implementation
        fun registerAudioPolicyStatic(p: AudioPolicy) = AudioManager.SUCCESS.also { p.setRegistration("stand-in") }
    }
}
