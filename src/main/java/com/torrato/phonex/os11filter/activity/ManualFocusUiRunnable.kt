/*
 * Tells the focus view, if the layout has one, that autofocus has finished; it is posted from the
 * autofocus callback.
 */
package com.torrato.phonex.os11filter.activity

import com.torrato.phonex.os11filter.R
import com.torrato.phonex.os11filter.custom.FocusView

class ManualFocusUiRunnable(private val callback: ManualFocusAutoFocusCallback) : Runnable {
    override fun run() {
        val focusView = callback.activity.findViewById<FocusView>(R.id.focusView)
        focusView?.onAutoFocusComplete()
    }
}
