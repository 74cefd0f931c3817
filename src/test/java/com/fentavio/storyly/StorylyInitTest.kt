/*
 * Checks StorylyInit's rules. A 200-character custom parameter is kept and a 201-character one
 * becomes null. setUserData and each assignment of segments fire their callback once. toJson and
 * parse round-trip every field, and parse fills defaults for missing or mistyped fields.
 */
package com.fentavio.storyly

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorylyInitTest {

    @Test
    fun configure() {
        val init = StorylyInit("token", StorylySegmentation(setOf("a")), "p".repeat(200), true)
        assertEquals("p".repeat(200), init.customParameter)
        assertTrue(init.isTestMode)
        assertNull(StorylyInit("token", customParameter = "p".repeat(201)).customParameter)
        assertFalse(StorylyInit("token", false).isTestMode)

        var userDataUpdates = 0
        init.onUserDataUpdate = { userDataUpdates++ }
        init.setUserData(mapOf("name" to "Ann"))
        assertEquals(1, userDataUpdates)
        assertEquals(mapOf("name" to "Ann"), init.userData)

        var segmentationUpdates = 0
        init.onSegmentationUpdate = { segmentationUpdates++ }
        // Assigning through the segmentation object still reaches the init's callback.
        init.segmentation.segments = setOf("b")
        assertEquals(1, segmentationUpdates)
    }

    @Test
    fun jsonRoundTrip() {
        // "b,c" checks that segments stay separate entries, not a joined string.
        val init = StorylyInit("token", StorylySegmentation(setOf("a", "b,c")), "param", true)
        val parsed = StorylyInit.parse(init.toJson().toString())!!
        assertEquals("token", parsed.storylyId)
        assertEquals(setOf("a", "b,c"), parsed.segmentation.segments)
        assertEquals("param", parsed.customParameter)
        assertTrue(parsed.isTestMode)
        // Null segments stay null rather than becoming an empty set.
        assertNull(StorylyInit.parse(StorylyInit("token").toJson().toString())!!.segmentation.segments)
    }

    @Test
    fun parseRules() {
        // Duplicates collapse, a numeric custom_parameter becomes null, and a missing id becomes
        // empty.
        val parsed = StorylyInit.parse("""{"segments":["a","a","b"],"custom_parameter":7}""")!!
        assertEquals("", parsed.storylyId)
        assertEquals(setOf("a", "b"), parsed.segmentation.segments)
        assertNull(parsed.customParameter)
        assertFalse(parsed.isTestMode)
        assertNull(StorylyInit.parse(null))
        // Null input gives null, but malformed JSON throws instead.
        assertThrows(JSONException::class.java) { StorylyInit.parse("{") }
    }
}
