/*
 * Counts one recording second, refreshes the UI, and posts the activity's recording runnable again
 * after 1000 ms.
 */
package com.torrato.phonex.os11filter.activity

class RecordingTick(private val provider: RecordingRunnableProvider) : Runnable {
    override fun run() {
        provider.activity.recordingTime++
        provider.activity.updateRecordUI()
        provider.activity.recordingHandler.postDelayed(provider.activity.recordingRunnable, 1000)
    }
}
