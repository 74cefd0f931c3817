package com.fentavio.storyly

import com.fentavio.storyly.data.awaitMain
import com.fentavio.storyly.data.repository
import com.fentavio.storyly.stub.StoriesApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The library's start: loads the groups of the token "example" from the stories API replacement,
 * serving stubs/data, and prints each delivery. Run it with `mvn test -Dtest=StoriesExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StoriesExample {

    @Test
    fun loadStories() {
        val server = StoriesApiServer(File("stubs/data")).start()
        System.setProperty("storyly.api.host", server.host)
        var done = false
        repository(StorylyInit("example")).loadData(
            { groups, source, isFinal ->
                println("delivery: $source, final: $isFinal")
                groups.forEach { group -> println("  ${group.id} order ${group.order}: ${group.stories.map { it.id }}") }
                done = done || isFinal
            },
            { message -> println("failed: $message").also { done = true } }
        )
        awaitMain { done }
        server.stop()
    }
}
