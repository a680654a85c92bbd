/*
 * Creates a fresh recording tick bound to this activity.
 */
package com.torrato.phonex.os11filter.activity

class RecordingRunnableProvider(val activity: MainActivity) : () -> Runnable {
    override fun invoke(): Runnable {
        return RecordingTick(this)
    }
}
