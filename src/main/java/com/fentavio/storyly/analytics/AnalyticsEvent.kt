/*
 * Events StorylyTracker posts; each is sent by its constant name.
 */
package com.fentavio.storyly.analytics

enum class AnalyticsEvent {
    ApiLoadFailed,
    ParseFailed
}
