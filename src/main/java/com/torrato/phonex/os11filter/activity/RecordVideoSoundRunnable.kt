package com.torrato.phonex.os11filter.activity

import android.media.MediaActionSound

/**
 * Plays the start-recording sound; one MediaActionSound serves every run.
 */
object RecordVideoSoundRunnable : Runnable {
    private val sound by lazy { MediaActionSound() }

    override fun run() {
        sound.apply {
            play(MediaActionSound.START_VIDEO_RECORDING)
        }
    }
}
