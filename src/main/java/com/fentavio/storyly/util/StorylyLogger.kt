/*
 * Writes debug messages to Logcat under the tag "[Storyly]".
 */
package com.fentavio.storyly.util

import android.util.Log

internal object StorylyLogger {
    fun log(message: String) {
        Log.d("[Storyly]", message)
    }
}
