/*
 * Keeps the last sensor-reported device orientation snapped to a right angle, so callers can read
 * it later through getRememberedNormalOrientation. It starts at 0 and changes only while the
 * listener is enabled.
 */
package com.torrato.phonex.os11filter.camera

import android.content.Context
import android.hardware.SensorManager
import android.view.OrientationEventListener

/**
 * Remembers the device's last known orientation, rounded to 0, 90, 180 or 270 degrees.
 */
class CameraOrientationListener(context: Context) :
        OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

    private var rememberedNormalOrientation = 0

    override fun onOrientationChanged(orientation: Int) {
        if (orientation != ORIENTATION_UNKNOWN) {
            // Rounds to the nearest multiple of 90 and wraps 360 to 0: 44 gives 0, 46 gives 90,
            // and 316 gives 360 % 360 = 0. Unknown readings, such as a device lying flat, keep the
            // previous value.
            rememberedNormalOrientation = (orientation + 45) / 90 * 90 % 360
        }
    }

    fun getRememberedNormalOrientation(): Int = rememberedNormalOrientation
}
