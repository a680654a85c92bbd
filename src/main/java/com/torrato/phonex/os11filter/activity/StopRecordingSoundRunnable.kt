package com.torrato.phonex.os11filter.activity

import android.media.MediaActionSound

/**
 * Plays the stop-recording sound with a new MediaActionSound on each run.
 */
object StopRecordingSoundRunnable : Runnable {
    override fun run() {
        MediaActionSound().apply {
            play(MediaActionSound.STOP_VIDEO_RECORDING)
        }
    }
}
