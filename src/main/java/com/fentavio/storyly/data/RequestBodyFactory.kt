/*
 * Builds the JSON body of a story-groups request from the init, the A/B sets and the user data.
 */
package com.fentavio.storyly.data

import android.content.Context
import com.fentavio.storyly.StorylyInit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object RequestBodyFactory {

    /**
     * The init's fields, then the A/B sets under "ab_sets", then each field of userData.
     */
    fun create(
        context: Context,
        storylyInit: StorylyInit,
        userData: JsonObject? = null,
        abSets: Map<String, String>? = null
    ): JsonObject = buildJsonObject {
        storylyInit.toJson().forEach { (key, value) -> put(key, value) }
        // An empty map still yields "ab_sets":{}.
        abSets?.let { sets ->
            put("ab_sets", buildJsonObject { sets.forEach { (key, value) -> put(key, value) } })
        }
        // Put last, so a userData key equal to an earlier key replaces that value in place.
        userData?.forEach { (key, value) -> put(key, value) }
    }
}
