package com.example.flashlightwithstrobe

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/** Plays the switch's short click as a system tone; release() frees the tone generator. */
class ButtonSoundPlayer(context: Context) {
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME)

    fun play() {
        // The tone stops on its own after CLICK_MS, 50 ms, and this call returns without waiting
        // for it.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, CLICK_MS)
    }

    fun release() {
        toneGenerator.release()
    }

    private companion object {
        const val CLICK_MS = 50
    }
}
