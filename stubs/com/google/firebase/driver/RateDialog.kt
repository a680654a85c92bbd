// Stand-in for the "com.google.firebase.driver" app-rating dialog, which no registry serves here:
// it shows nothing and never takes the back press.
package com.google.firebase.driver

import android.app.Activity

/**
 * App-rating dialog that never shows.
 */
class RateDialog private constructor() {

    /** Shows nothing; false, so the caller handles the back press itself. */
    fun showRate(): Boolean = false

    companion object {
        fun build(activity: Activity): RateDialog = RateDialog()
    }
}
