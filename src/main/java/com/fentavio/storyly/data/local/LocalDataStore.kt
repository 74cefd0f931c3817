package com.fentavio.storyly.data.local

import android.content.Context
import com.fentavio.storyly.StorylyInit
import java.security.MessageDigest

/**
 * Holds the last decoded story-groups response in memory; its file is named by fileName().
 */
internal class LocalDataStore(val context: Context, var storylyInit: StorylyInit) {

    var cachedResponse: String? = null

    /**
     * One file per storylyId. The id is hashed, since openFileOutput refuses path separators.
     */
    fun fileName(): String =
        "stryly-" + MessageDigest.getInstance("SHA-256")
            .digest(storylyInit.storylyId.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
