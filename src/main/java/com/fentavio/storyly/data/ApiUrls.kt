package com.fentavio.storyly.data

/**
 * The stories API's addresses. Their host is the system property "storyly.api.host", read at each
 * request, so that a run can point the library at another server.
 */
internal object ApiUrls {
    private val host: String
        get() = System.getProperty("storyly.api.host") ?: "http://localhost:8080"

    val storyGroupsUrl: String
        get() = "$host/sdk/story-groups/{token}"

    val momentsUrl: String
        get() = "$host/sdk/moments"

    val analyticsUrl: String
        get() = "$host/sdk/analytics"
}
