/*
 * Clears the activity's capturing flag for a photo task.
 */
package com.torrato.phonex.os11filter.activity

class TakePhotoCaptureReset(private val task: TakePhotoTask) : Runnable {
    override fun run() {
        task.activity.isCapturing = false
    }
}
