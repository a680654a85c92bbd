package com.torrato.phonex.os11filter.activity

import android.media.MediaActionSound

/**
 * Plays the shutter click; a new player is built on every run.
 */
object TakePhotoSoundRunnable : Runnable {
    override fun run() {
        MediaActionSound().apply {
            play(MediaActionSound.SHUTTER_CLICK)
        }
    }
}
