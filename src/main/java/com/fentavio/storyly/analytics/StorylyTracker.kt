/*
 * Sends each event as JSON through a Volley queue that each tracker owns. trackEvent builds the
 * body with kotlinx serialization and queues it without waiting. A failed post is only logged and
 * never reaches the caller.
 */
package com.fentavio.storyly.analytics

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.fentavio.storyly.StorylyInit
import com.fentavio.storyly.data.ApiUrls
import com.fentavio.storyly.data.Story
import com.fentavio.storyly.data.StoryGroup
import com.fentavio.storyly.util.StorylyLogger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject

/**
 * Posts analytics events to the analytics URL.
 */
internal class StorylyTracker(context: Context, private val storylyInit: StorylyInit) {

    private val requestQueue: RequestQueue = Volley.newRequestQueue(context)

    /**
     * The event goes with the init's storylyId unless another token is given.
     */
    fun trackEvent(
        event: AnalyticsEvent,
        storyGroup: StoryGroup?,
        story: Story?,
        payload: JsonObject?,
        storylyToken: String? = null
    ) {
        val body = buildJsonObject {
            put("event", event.name)
            put("token", storylyToken ?: storylyInit.storylyId)
            // Group, story and payload keys are left out when null, not sent as JSON null.
            storyGroup?.let { put("group_id", it.id) }
            story?.let { put("story_id", it.id) }
            payload?.let { put("payload", it) }
        }
        // JsonObjectRequest takes org.json, so the body is parsed again from its string form; the
        // success listener ignores the reply.
        val request = JsonObjectRequest(
            Request.Method.POST,
            ApiUrls.analyticsUrl,
            JSONObject(body.toString()),
            {},
            { error -> StorylyLogger.log("Analytics event ${event.name} failed:$error") }
        )
        // Every event post skips Volley's response cache.
        request.setShouldCache(false)
        requestQueue.add(request)
    }
}
