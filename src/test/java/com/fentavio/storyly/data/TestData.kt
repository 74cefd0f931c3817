/*
 * Helpers for the repository tests. awaitMain pumps Robolectric's main looper until a condition
 * holds, and repository builds a repository with no-op callbacks on the test Application. loadInto
 * logs results, and response, group, story and layer assemble API JSON by joining strings.
 */
package com.fentavio.storyly.data

import android.os.Looper
import com.fentavio.storyly.StorylyInit
import com.fentavio.storyly.analytics.StorylyTracker
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where Volley delivers, until [done] holds. */
fun awaitMain(done: () -> Boolean) {
    // Gives up with "timed out" after 20 seconds.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives Volley's network threads time between passes.
        Thread.sleep(10)
    }
}

internal fun repository(init: StorylyInit): StorylyDataRepository {
    val app = RuntimeEnvironment.getApplication()
    return StorylyDataRepository(app, init, StorylyTracker(app, init), {}, { _, _ -> })
}

/** Loads and writes each delivery as "source final [group ids]" and each failure as its message. */
internal fun StorylyDataRepository.loadInto(log: MutableList<String>) = loadData(
    { groups, source, isFinal -> log.add("$source $isFinal ${groups.map { it.id }}") },
    { message -> log.add(message) }
)

/**
 * extra follows the groups array, so it must start with a comma.
 */
fun response(vararg groups: String, extra: String = "") =
    """{"story_groups":[${groups.joinToString(",")}]$extra}"""

/**
 * extra comes before "stories", so it must end with a comma.
 */
fun group(id: String, vararg stories: String, extra: String = "") =
    """{"group_id":"$id",$extra"stories":[${stories.joinToString(",")}]}"""

fun story(id: String, vararg layers: String, extra: String = "") =
    """{"id":"$id",$extra"content":{"layers":[${layers.joinToString(",")}]}}"""

fun layer(type: String, fields: String, template: Boolean = false) =
    """{"has_template":$template,"layer":["$type",{$fields}]}"""
