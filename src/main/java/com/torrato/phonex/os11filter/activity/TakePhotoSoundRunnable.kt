package com.torrato.phonex.os11filter.activity

import android.media.MediaActionSound

/**
 * Plays the shutter click; one player serves every run.
 */
object TakePhotoSoundRunnable : Runnable {
    private val sound by lazy { MediaActionSound() }

    override fun run() {
        sound.apply {
            play(MediaActionSound.SHUTTER_CLICK)
        }
    }
}
