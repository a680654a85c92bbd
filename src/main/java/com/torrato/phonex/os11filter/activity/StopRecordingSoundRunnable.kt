package com.torrato.phonex.os11filter.activity

import android.media.MediaActionSound

/**
 * Plays the stop-recording sound; one MediaActionSound serves every run.
 */
object StopRecordingSoundRunnable : Runnable {
    private val sound by lazy { MediaActionSound() }

    override fun run() {
        sound.apply {
            play(MediaActionSound.STOP_VIDEO_RECORDING)
        }
    }
}
