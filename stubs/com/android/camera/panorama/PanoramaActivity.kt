// Stand-in for the panorama capture screen (com.android.camera.panorama), which no registry serves
// here: it captures nothing and closes at once.
package com.android.camera.panorama

import android.app.Activity
import android.os.Bundle

/**
 * Panorama screen that answers RESULT_CANCELED and finishes as soon as it is created.
 */
class PanoramaActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
