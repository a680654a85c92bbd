// Stand-in for the "com.google.firebase.driver" ad/analytics service, which no registry serves
// here: Init does nothing.
package com.google.firebase.driver

import android.app.Activity

/**
 * Ad/analytics entry point; does nothing.
 */
object Phoenix {
    fun Init(activity: Activity) {
    }
}
