package com.torrato.phonex.os11filter.activity

import android.media.MediaActionSound

/**
 * Plays the start-recording sound with a new MediaActionSound on each run.
 */
object RecordVideoSoundRunnable : Runnable {
    override fun run() {
        MediaActionSound().apply {
            play(MediaActionSound.START_VIDEO_RECORDING)
        }
    }
}
