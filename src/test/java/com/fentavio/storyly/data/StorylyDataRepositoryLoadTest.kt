/*
 * Runs StorylyDataRepository loads against StoriesApiServer, which serves <token>.json files from
 * a temporary folder, and waits on the main looper for logged results. The tests cover the request
 * body and the return of A/B sets, a blank id, and cached groups delivered before network ones and
 * in place of failures. They also cover a second load waiting for the first's final result,
 * moments groups replacing a moments block, and analytics events for failures.
 */
package com.fentavio.storyly.data

import com.fentavio.storyly.StorylyInit
import com.fentavio.storyly.StorylySegmentation
import com.fentavio.storyly.stub.StoriesApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorylyDataRepositoryLoadTest {

    @get:Rule
    val dataDir = TemporaryFolder()
    private lateinit var server: StoriesApiServer
    private val log = mutableListOf<String>()

    @Before
    fun startServer() {
        server = StoriesApiServer(dataDir.root).start()
        // Set for each test, because ApiUrls reads it on every request and each server picks a
        // free port.
        System.setProperty("storyly.api.host", server.host)
    }

    @After
    fun stopServer() = server.stop()

    private fun serve(token: String, json: String) = File(dataDir.root, "$token.json").writeText(json)

    /**
     * Renders each analytics post as "event token".
     */
    private fun events() = server.bodies("/analytics").map { JSONObject(it) }.map { "${it["event"]} ${it["token"]}" }

    @Test
    fun loadsFromTheApiAndSendsAbSetsBack() {
        serve("t1", response(group("g1", story("s1")), extra = ""","ab_sets":{"sets":{"exp":"b"}}"""))
        val repository = repository(StorylyInit("t1", StorylySegmentation(setOf("seg")), "param", true))
        repository.loadInto(log)
        awaitMain { log.isNotEmpty() }
        assertEquals("API true [g1]", log.first())
        val body = JSONObject(server.bodies("/story-groups/t1").single())
        // With no sets known yet, the first body carries an empty "ab_sets".
        assertEquals("""{"id":"t1","segments":["seg"],"custom_parameter":"param","is_test":true,"ab_sets":{}}""", body.toString())

        repository.loadInto(log)
        awaitMain { server.bodies("/story-groups/t1").size == 2 }
        // The next request sends back the sets from the first response.
        assertEquals("b", JSONObject(server.bodies("/story-groups/t1")[1]).getJSONObject("ab_sets").getString("exp"))
    }

    @Test
    fun blankIdFailsWithoutARequest() {
        repository(StorylyInit(" ")).loadInto(log)
        awaitMain { log.isNotEmpty() }
        // The message ends with the id itself, hence two spaces after "is".
        assertEquals(listOf("Please set storylyId to a valid value. storylyId is  "), log)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun cachedGroupsComeFirstAndStandInForFailures() {
        serve("t1", response(group("g1", story("s1"))))
        repository(StorylyInit("t1")).loadInto(log)
        awaitMain { log.isNotEmpty() }

        log.clear()
        repository(StorylyInit("t1")).loadInto(log)
        awaitMain { log.size == 2 }
        // A new repository with the same id gets the cached groups first, not final, then the
        // API's final result.
        assertEquals(listOf("Local false [g1]", "API true [g1]"), log)

        log.clear()
        File(dataDir.root, "t1.json").delete()
        repository(StorylyInit("t1")).loadInto(log)
        awaitMain { log.size == 2 }
        // Once the server answers 404, the cached groups are delivered as final instead of a
        // failure.
        assertEquals(listOf("Local false [g1]", "Local true [g1]"), log)

        log.clear()
        serve("t1", """{"unexpected":1}""")
        repository(StorylyInit("t1")).loadInto(log)
        awaitMain { log.size == 3 }
        // A response that cannot be decoded reports its error, then the cache is delivered as
        // final.
        assertEquals(listOf("Local false [g1]", "Unexpected error has occurred. Data couldn't be decoded.", "Local true [g1]"), log)
    }

    @Test
    fun aSecondLoadWaitsForTheFirstsFinalResult() {
        serve("t1", response(group("g1", story("s1"))))
        val repository = repository(StorylyInit("t1"))
        val requestsAtFirstResult = mutableListOf<Int>()
        repository.loadData({ _, _, _ -> requestsAtFirstResult.add(server.received.size) }, {})
        repository.loadInto(log)
        awaitMain { log.isNotEmpty() }
        // One request at the first result means the second load had not sent its request yet.
        assertEquals(1, requestsAtFirstResult.first())
        assertEquals(2, server.received.size)

        // Without a cache a network error fails the load, and the next one still starts.
        val uncached = repository(StorylyInit("missing"))
        val failures = mutableListOf<String>()
        uncached.loadInto(failures)
        uncached.loadInto(failures)
        awaitMain { failures.size == 2 }
        // Volley's ServerError with the 404 status follows the "API data load failed:" prefix.
        assertEquals("API data load failed:com.android.volley.ServerError:404", failures[1])
    }

    @Test
    fun momentsStandInTheBlocksPlace() {
        val block = group("block", story("b1"), extra = """"type":"MomentsBlock","moments_token":"m1",""")
        serve("t1", response(group("g1", story("s1")), block, group("g2", story("s1"))))
        serve("m1", response(group("mg1", story("s1"))))
        val repository = repository(StorylyInit("t1"))
        repository.loadInto(log)
        awaitMain { log.size == 2 }
        // The final delivery comes from MomentsAPI, with mg1 in the block's position between g1
        // and g2.
        assertEquals("MomentsAPI true [g1, mg1, g2]", log[1])
        assertEquals("m1", repository.visibleGroups!![1].momentsToken)
        // The moments token reaches the server in the Authorization header.
        assertEquals("m1", server.received.single { it.path.endsWith("/moments") }.token)
    }

    @Test
    fun failuresAreTracked() {
        serve("bad", """{"unexpected":1}""")
        serve("t1", response(group("block", story("b1"), extra = """"type":"MomentsBlock","moments_token":"m0",""")))
        repository(StorylyInit("missing")).loadInto(log)
        repository(StorylyInit("bad")).loadInto(log)
        repository(StorylyInit("t1")).loadInto(log)
        awaitMain { events().size == 3 }
        // Compared as a set because the three loads run at once; the moments failure for m0
        // carries the moments token, not t1.
        assertEquals(setOf("ApiLoadFailed missing", "ParseFailed bad", "ApiLoadFailed m0"), events().toSet())
    }
}
