/*
 * Tests how StorylyDataRepository handles parsed groups. show parses a response and recomputes the
 * visible groups, visible renders them as "order:id[story ids]", and text reads a story's text
 * layer. The cases cover placeholders filled from user data, template rows turned into ad stories,
 * and unexpired groups ordered by seen state across repositories.
 */
package com.fentavio.storyly.data

import com.fentavio.storyly.StorylyInit
import com.fentavio.storyly.data.sharedpreferences.SharedPreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorylyDataRepositoryDataTest {

    /**
     * Parsing comes first; visibleGroups is read only after updateStoryGroups.
     */
    private fun StorylyDataRepository.show(json: String) = apply {
        storyGroupsData = parseStoryGroups(json)
        updateStoryGroups()
    }

    private fun StorylyDataRepository.visible() =
        visibleGroups!!.map { group -> "${group.order}:${group.id}${group.stories.map { it.id }}" }

    /**
     * Throws unless the layer at that index is present and is a TextLayer.
     */
    private fun text(story: Story, at: Int = 0) = (story.content.layers!![at]!!.layer as TextLayer).text

    @Test
    fun userDataFillsPlaceholders() {
        val init = StorylyInit("t1").apply { setUserData(mapOf("name" to "Ann", "price" to "$1")) }
        val data = repository(init).parseStoryGroups(response(
            group("g1", story("s1", layer("text", """"text":"Hi @{name}""""), layer("text", """"text":"@{ price }""""))),
            group("g2", story("s1", layer("text", """"text":"@{missing}""""))),
            group("ad", story("s1", layer("text", """"text":"@{missing}"""")), extra = """"template":{"max_story_count":1},""")
        ))!!
        // g2 is dropped for its unfilled @{missing}; the ad group, which has a template, is kept.
        assertEquals(listOf("g1", "ad"), data.storyGroups.map { it.id })
        // Spaces inside the braces are allowed, and a "$" in a value is inserted as it is.
        assertEquals(listOf("Hi Ann", "$1"), listOf(text(data.storyGroups[0].stories[0]), text(data.storyGroups[0].stories[0], 1)))
    }

    @Test
    fun templateRowsMakeAdStories() {
        val templated = story("t",
            layer("text", """"text":"title"""", template = true),
            layer("button", """"text":"cta","action_url":"url"""", template = true),
            layer("text", """"text":"fixed""""))
        val repository = repository(StorylyInit("t1"))
        RuntimeEnvironment.getApplication().getSharedPreferences("stryly-seen-state", 0).edit().putBoolean("g2_s1", true).commit()
        repository.show(response(group("g1", story("s1")), group("g2", story("s1")),
            group("ad", templated, extra = """"template":{"max_story_count":3},""")))
        var changed: List<StoryGroup> = emptyList()
        repository.onDataChanged = { changed = it }
        // Without template rows the ad group is not visible.
        assertEquals(listOf("0:g1[s1]", "1:g2[s1]"), repository.visible())

        repository.storylyUserTemplateData = mutableListOf(
            mapOf("title" to "A", "cta" to "Buy", "url" to "u1"),
            mapOf("title" to "B"),
            mapOf("title" to "C", "cta" to "Go", "url" to "u3"),
            mapOf("title" to "D", "cta" to "Go", "url" to "u4"))
        // Assigning rows fires onDataChanged, with the ad group placed second.
        assertEquals(listOf("g1", "ad", "g2"), changed.map { it.id })
        val stories = changed[1].stories
        // Row B has no cta or url for the templated button, so only A and C become stories,
        // numbered -1 and -2 in order.
        assertEquals(listOf("-1", "-2"), stories.map { it.id })
        assertEquals(listOf("A", "C"), stories.map { text(it) })
        // Layers without has_template keep their text.
        assertEquals("fixed", text(stories[1], 2))
        val button = stories[1].content.layers!![1]!!.layer as ButtonLayer
        assertEquals(listOf("Go", "u3"), listOf(button.text, button.actionUrl))

        // Emptying the rows removes the ad group again.
        repository.storylyUserTemplateData = mutableListOf()
        assertEquals(listOf("g1", "g2"), changed.map { it.id })
    }

    @Test
    fun showsUnexpiredGroupsNewThenUnseenThenSeen() {
        // End time 1000 is in the past, so whatever carries it has expired.
        val past = """"end_time":1000,"""
        val json = response(
            group("g1", story("s1")),
            group("g2", story("s1"), story("s2")),
            group("g3", story("s1")),
            group("g4", story("s1"), extra = past),
            group("g5", story("s1", extra = past)),
            group("g6", story("s1", extra = past), story("s2")))
        val first = repository(StorylyInit("t1")).show(json)
        // g3 and g6 stay unseen; g2 becomes partly seen and g1 fully seen.
        first.visibleGroups!!.filter { it.id != "g3" && it.id != "g6" }.forEach { it.stories[0].isSeen = true }
        first.saveSeenState()
        val store = SharedPreferencesStore(RuntimeEnvironment.getApplication())
        val saved = first.visibleGroups!!.first { it.id == "g3" }
        // Saved state lives in another preferences file, so g3 still counts as new.
        store.sharedPreferences.edit().putBoolean(store.storyKey(saved, saved.stories[0]), true).commit()

        val second = repository(StorylyInit("t1")).show(json)
        // Expired g4 and g5 vanish and g6 keeps only s2. New groups come first in response order,
        // then partly seen g2, then seen g1, and order follows position.
        assertEquals(listOf("0:g3[s1]", "1:g6[s2]", "2:g2[s1, s2]", "3:g1[s1]"), second.visible())
        assertEquals(true, second.visibleGroups!![0].stories[0].savedState)
        // A story with no stored state keeps savedState null.
        assertNull(second.visibleGroups!![1].stories[0].savedState)
    }
}
