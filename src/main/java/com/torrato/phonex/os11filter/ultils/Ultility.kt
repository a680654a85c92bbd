/*
 * Stateless helpers: debug logging under one tag, the screen width in pixels, and mm:ss time text.
 */
package com.torrato.phonex.os11filter.ultils

import android.content.Context
import android.util.Log
import java.util.Locale

/**
 * Small helpers: debug logging, the screen width and mm:ss time text.
 */
object Ultility {
    private const val TAG = "os11filter"

    fun log(msg: String) {
        Log.d(TAG, msg)
    }

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** Formats [timeInMs] as mm:ss, e.g. 75000 gives "01:15". */
    fun getTimeInStr(timeInMs: Int): String {
        val seconds = timeInMs / 1000
        // Minutes are not capped at 59: 6,000,000 ms gives "100:00". Leftover milliseconds are
        // dropped, so 1999 ms gives "00:01".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
