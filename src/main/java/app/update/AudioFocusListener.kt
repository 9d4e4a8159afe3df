package app.update

import android.media.AudioManager

/**
 * The listener that AppChannelHandler's focus request carries. Focus changes need no action here:
 * Dart holds focus from focusOn until focusOff releases the request.
 */
class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {}
}
