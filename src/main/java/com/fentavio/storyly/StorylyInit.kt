/*
 * Holds the settings for one setup: an id, segments, a test flag, an optional payload and an
 * optional custom parameter. toJson writes these settings out as a kotlinx JsonObject, and parse
 * rebuilds an instance from an org.json string. Neither of them carries storylyPayload. Assigning
 * userData fires onUserDataUpdate. Assigning onSegmentationUpdate passes the same callback on to
 * segmentation.
 */
package com.fentavio.storyly

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.properties.Delegates
import org.json.JSONArray
import org.json.JSONObject

data class StorylyInit @JvmOverloads constructor(
    val storylyId: String,
    val segmentation: StorylySegmentation = StorylySegmentation(null),
    val isTestMode: Boolean = false,
    val storylyPayload: String? = null
) {

    internal var onUserDataUpdate: (()->Unit)? = null

    /**
     * This is outside the primary constructor, so equals, hashCode and copy ignore it, and copy()
     * leaves it null.
     */
    internal var customParameter: String? = null

    @JvmOverloads
    constructor(
        storylyId: String,
        segmentation: StorylySegmentation = StorylySegmentation(null),
        customParameter: String?,
        isTestMode: Boolean = false,
        storylyPayload: String? = null
    ) : this(
        storylyId,
        segmentation,
        isTestMode,
        storylyPayload
    ) {
        // Custom parameters longer than 200 characters are dropped
        this.customParameter = if (customParameter?.length ?: 0 <= 200) customParameter else null
    }

    constructor(
        storylyId: String,
        isTestMode: Boolean
    ) : this(
        storylyId,
        StorylySegmentation(null),
        isTestMode
    )

    /**
     * The observable delegate runs the callback after every assignment, even when the new map
     * equals the old one.
     */
    internal var userData: Map<String, String> by Delegates.observable(mapOf()) { _, _, _ ->
        this.onUserDataUpdate?.invoke()
    }

    internal var onSegmentationUpdate: (()->Unit)? by Delegates.observable(null) { _, _, _ ->
        this.segmentation.onSegmentationUpdate = this.onSegmentationUpdate
    }

    fun setUserData(data: Map<String, String>) {
        userData = data
    }

    /**
     * Null segments give an empty array, a null custom parameter is written as JSON null, and
     * storylyPayload is not written.
     */
    internal fun toJson(): JsonObject {
        return buildJsonObject {
            put("id", storylyId)
            putJsonArray("segments") {
                segmentation.segments?.forEach {
                    add(it)
                }
            }
            put("custom_parameter", customParameter)
            put("is_test", isTestMode)
        }
    }

    companion object {

        internal fun parse(storylyInit: String?): StorylyInit? {
            if (storylyInit == null) {
                return null
            }
            // Malformed JSON throws here, and a wrongly typed id, segments or is_test throws
            // ClassCastException at its cast.
            val storylyInitObject = JSONObject(storylyInit)
            val storylyId = if (storylyInitObject.has("id")) {
                storylyInitObject.get("id") as String
            } else {
                ""
            }
            val segments = if (storylyInitObject.has("segments")) {
                val segmentsJSONArray = storylyInitObject.get("segments") as JSONArray
                // Read one by one: join() would quote each segment and split() would break any
                // segment holding a comma.
                List(segmentsJSONArray.length()) { segmentsJSONArray.getString(it) }
            } else {
                null
            }
            // Duplicate segments collapse, so ["a","a","b"] becomes {a, b}; an empty set is stored
            // as null below.
            val distinctSegments = segments?.toSet()
            val customParameterString = if (storylyInitObject.has("custom_parameter")) {
                // The safe cast turns any non-string value, JSON null included, into null.
                storylyInitObject.get("custom_parameter") as? String
            } else {
                null
            }
            val isTestMode = if (storylyInitObject.has("is_test")) {
                storylyInitObject.get("is_test") as Boolean
            } else {
                false
            }

            // This goes through the secondary constructor, so a parsed custom parameter longer
            // than 200 characters is dropped as well.
            return StorylyInit(
                storylyId = storylyId,
                segmentation = StorylySegmentation(
                    if (distinctSegments.isNullOrEmpty()) {
                        null
                    } else {
                        distinctSegments
                    }
                ),
                customParameter = customParameterString,
                isTestMode = isTestMode
            )
        }
    }
}
