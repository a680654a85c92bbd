package com.torrato.phonex.os11filter.activity

/**
 * Adds one second per tick and reposts the activity's recordingRunnable after 1000 ms.
 */
class RecordingTick(private val task: RecordingRunnableProvider) : Runnable {
    override fun run() {
        task.activity.recordingTime++
        task.activity.updateRecordUI()
        task.activity.recordingHandler.postDelayed(task.activity.recordingRunnable, 1000)
    }
}
