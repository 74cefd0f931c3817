/*
 * Loads story groups for a storyly id, merges them with moments groups and templated ad groups,
 * and keeps an ordered list of visible groups. loadData queues loads so that one runs at a time on
 * the main looper. Each load first serves any locally cached response, then posts a Volley
 * request; a decodable reply is cached and drives updateStoryGroups. updateStoryGroups rebuilds
 * visibleGroups from storyGroupsData and momentsData, drops expired content, restores seen and
 * saved states from shared preferences, inserts ad groups and sorts. Results reach callers through
 * the per-load callbacks and onDataChanged.
 */
package com.fentavio.storyly.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.fentavio.storyly.StoryGroupType
import com.fentavio.storyly.StorylyDataSource
import com.fentavio.storyly.StorylyInit
import com.fentavio.storyly.ad.StorylyAdViewListener
import com.fentavio.storyly.analytics.AnalyticsEvent
import com.fentavio.storyly.analytics.StorylyTracker
import com.fentavio.storyly.data.local.LocalDataStore
import com.fentavio.storyly.data.sharedpreferences.SharedPreferencesStore
import com.fentavio.storyly.util.StorylyLogger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.min
import kotlin.properties.Delegates

/**
 * onAdRequest and onAdLoad are passed only to the lazily created AdLoader, and storylyInit seeds
 * the observable property below.
 */
internal class StorylyDataRepository(
    private val context: Context,
    storylyInit: StorylyInit,
    private val storylyTracker: StorylyTracker,
    onAdRequest: (StorylyAdViewListener) -> Unit,
    onAdLoad: (StoryGroup, StoryGroup) -> Unit
) {

    /**
     * Assigning a new value also pushes it into localDataStore, which creates that lazy store if
     * it has not been used yet.
     */
    var storylyInit: StorylyInit by Delegates.observable(storylyInit) { _, _, newValue ->
        localDataStore.storylyInit = newValue
    }
        private set

    /**
     * Last parsed response from the cache or the story groups API, and the source list for
     * updateStoryGroups.
     */
    var storyGroupsData: StoryGroupsResponse? = null
    /**
     * The observer fires only when the property is reassigned, not when the current list is
     * mutated in place. Each reassignment refills the ad groups from the new rows and then passes
     * visibleGroups to onDataChanged when that list exists.
     */
    var storylyUserTemplateData: MutableList<Map<String, Any>> by Delegates.observable(mutableListOf()) { _, _, _ ->
        insertAdGroups()
        visibleGroups?.let { groups ->
            onDataChanged?.invoke(groups)
        }
    }
    /**
     * Last parsed moments response; its groups take the place of each MomentsBlock entry when the
     * visible groups are rebuilt.
     */
    var momentsData: StoryGroupsResponse? = null
    /**
     * Null until the first updateStoryGroups; after that it is the ordered list shown to
     * listeners, and every sort replaces it.
     */
    var visibleGroups: MutableList<StoryGroup>? = null
    /**
     * Keys join the group id and story id with an underscore, and this class only ever writes true
     * values.
     */
    private val seenStatePrefs: SharedPreferences by lazy { context.getSharedPreferences("stryly-seen-state", Context.MODE_PRIVATE) }
    /**
     * Holds the A/B set string per storyly id. It is written after each decoded API response and
     * read back into the next request body.
     */
    private val abSetsPrefs: SharedPreferences by lazy { context.getSharedPreferences("stryly-ab-sets", Context.MODE_PRIVATE) }
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context)
    var onDataChanged: ((List<StoryGroup>) -> Unit)? = null

    private val dataChanged: Boolean = false
    /**
     * Ad groups taken from the rebuilt list. insertAdGroups uses them as templates and copies each
     * one before filling it.
     */
    private var adGroups: MutableList<StoryGroup>? = null
    private val networkQueue: NetworkQueue by lazy { NetworkQueue() }
    val adLoader: AdLoader by lazy { AdLoader(onAdRequest, onAdLoad) }
    val localDataStore: LocalDataStore by lazy { LocalDataStore(context, storylyInit) }
    private val sharedPrefsStore: SharedPreferencesStore by lazy { SharedPreferencesStore(context) }

    /**
     * With array polymorphism, polymorphic values in the JSON are read as a two-element array of
     * type name and object.
     */
    private val jsonParser: Json by lazy { Json { useArrayPolymorphism = true } }

    /**
     * Holds the pending loads, and the head item is the one running. The list is only touched
     * inside synchronized(networkQueue).
     */
    inner class NetworkQueue {
        val items = mutableListOf<NetworkQueueItem>()
    }

    /**
     * Callbacks of one queued load. Because this is a data class, items with the same callbacks
     * compare equal, and remove in completeItem removes the first equal item.
     */
    data class NetworkQueueItem(
        val onDataLoaded: (List<StoryGroup>, StorylyDataSource, Boolean) -> Unit,
        val onDataLoadFailed: (String) -> Unit,
    )

    /**
     * Fetches the moments feed with the given token. On success it stores the feed as momentsData,
     * stamps the token on each group, rebuilds the visible groups and reports them as final
     * MomentsAPI data; undecodable data goes to onDataLoadFailed.
     */
    fun enqueueDataLoad(
        momentsToken: String,
        onDataLoaded: (List<StoryGroup>, StorylyDataSource, Boolean) -> Unit,
        onDataLoadFailed: (String) -> Unit
    ) {
        val momentsRequest = object : JsonObjectRequest(Request.Method.POST, ApiUrls.momentsUrl, null,
            { response ->
                // Handling response
                val responseString = response.toString()
                val newStoryGroups = parseStoryGroups(responseString)
                if (newStoryGroups != null) {
                    momentsData = newStoryGroups
                    newStoryGroups.storyGroups.forEach { group -> group.momentsToken = momentsToken }
                    updateStoryGroups()
                    onDataLoaded.invoke(visibleGroups ?: emptyList(), StorylyDataSource.MomentsAPI, true)
                } else {
                    onDataLoadFailed.invoke("Unexpected error has occurred. Data from Moments couldn\'t be decoded.")
                }
            },
            { error ->
                StorylyLogger.log("API data load failed:$error:${error.networkResponse?.statusCode ?: 500}")
                // Network errors are logged and tracked together with the moments token; neither
                // callback is invoked on this path.
                storylyTracker.trackEvent(
                    AnalyticsEvent.ApiLoadFailed,
                    null,
                    null,
                    payload = buildJsonObject {
                        put("error", "$error:${error.networkResponse?.statusCode ?: 500}")
                    },
                    storylyToken = momentsToken
                )
            }
            ) {
                // The body adds the user payload and a fixed stories_filter value to the common
                // request fields.
                override fun getBody(): ByteArray =
                    RequestBodyFactory.create(
                        context = context,
                        storylyInit = storylyInit,
                        userData =
                        buildJsonObject {
                            put("user_payload", storylyInit.storylyPayload)
                            put("stories_filter", 2)
                        }
                    ).toString().toByteArray()

                // The moments token, not the storyly id, is sent as the Authorization value.
                override fun getHeaders(): MutableMap<String, String> =
                    mutableMapOf(
                        "Content-Type" to "application/json",
                        "Accept" to "application/json",
                        "Authorization" to momentsToken
                    )
            }
        /**
         * Uses a 10 second timeout and up to 3 retries with Volley's default backoff multiplier.
         * Caching is off, so each load reaches the server.
         */
        momentsRequest.retryPolicy = DefaultRetryPolicy(10000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        momentsRequest.setShouldCache(false)
        requestQueue.add(momentsRequest)
    }

    /**
     * Queues a load. Loads run one at a time in arrival order, and each starts on the main looper
     * once every earlier load has finished.
     */
    fun loadData(
        onDataLoaded: (List<StoryGroup>, StorylyDataSource, Boolean) -> Unit,
        onDataLoadFailed: (String) -> Unit
    ) {
        val queueItem = NetworkQueueItem(onDataLoaded, onDataLoadFailed)
        // Only a load that finds the queue empty starts right away
        val firstItem = synchronized(networkQueue) {
            networkQueue.items.add(queueItem)
            // When other items are already present, this item waits until completeItem of the one
            // ahead of it hands over.
            if (networkQueue.items.size == 1) networkQueue.items.first() else null
        }
        firstItem?.let { item ->
            Handler(context.mainLooper).post { processNetworkQueueItem(item) }
        }
    }

    /**
     * Runs one queued load and advances the queue when it ends, either on failure or on the first
     * data callback marked final. Local cache results arrive with isFinal false, so the item stays
     * at the head.
     */
    private fun processNetworkQueueItem(networkQueueItem: NetworkQueueItem?) {
        if (networkQueueItem == null) return

        // Drops the finished item and starts the next queued load
        fun completeItem() {
            val nextItem = synchronized(networkQueue) {
                // remove returns false if an earlier final callback already dropped the item. A
                // later final delivery, such as moments data after the API result, therefore
                // starts nothing new.
                if (networkQueue.items.remove(networkQueueItem)) networkQueue.items.firstOrNull() else null
            }
            nextItem?.let { item ->
                Handler(context.mainLooper).post { processNetworkQueueItem(item) }
            }
        }

        loadStoryGroups(
            { storyGroups, dataSource, isFinal ->
                networkQueueItem.onDataLoaded(storyGroups, dataSource, isFinal)
                if (isFinal) completeItem()
            },
            { message ->
                networkQueueItem.onDataLoadFailed(message)
                completeItem()
            }
        )
    }

    /**
     * Fills @{key} placeholders from storylyInit.userData, then decodes the result and drops
     * groups that still hold placeholders. Any error returns null, so parseStoryGroups can try
     * again without substitution.
     */
    fun parseWithUserData(data: String): StoryGroupsResponse? {
        var data = data
        for (userData in storylyInit.userData) {
            // One optional whitespace character is allowed on each side inside the braces. With
            // userData city=Paris, both "@{city}" and "@{ city }" become Paris, and
            // escapeReplacement keeps '$' and '\' in values literal.
            data = Regex("@\\{\\s?${userData.key}\\s?\\}").replace(data, Regex.escapeReplacement(userData.value))
        }

        return try {
            val responseObj = JSONObject(data)
            // Check whether there are story groups that are still
            // contain user_data templates in it..
            val invalidStoryGroupIds = mutableListOf<String>()
            // Only groups without a template object are checked. Any leftover @{word}, such as one
            // for a key not present in userData, marks the whole group for removal by its
            // group_id.
            for (i in 0 until (responseObj.get("story_groups") as JSONArray).length()) {
                val storyGroup = (responseObj.get("story_groups") as JSONArray).get(i) as? JSONObject
                if (storyGroup != null &&
                    (if (storyGroup.has("template")) storyGroup.get("template") as? JSONObject else null) == null
                ) {
                    // Check whether or not, whole story group is not populated with values
                    if (Regex("@\\{\\s?\\w+\\s?\\}").containsMatchIn(storyGroup.toString())) {
                        invalidStoryGroupIds.add(storyGroup.getString("group_id"))
                    }
                }
            }

            // Decoding uses the substituted text, so the groups that are kept carry the user
            // values.
            val parsedData = jsonParser.decodeFromString(StoryGroupsResponse.serializer(), data)
            // Some story groups are validated for user_data templates.
            // So remove those story groups.
            parsedData.storyGroups =
                parsedData.storyGroups.filter { !invalidStoryGroupIds.contains(it.id) }
            parsedData
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Null input, meaning there is no cached response, returns null without tracking. If both
     * parse attempts fail, the failure is reported as ParseFailed and the result is null.
     */
    fun parseStoryGroups(data: String?): StoryGroupsResponse? {
        if (data == null) { return null }
        return try {
            // parseWithUserData catches its own errors and returns null, so the plain decode is
            // the fallback.
            parseWithUserData(data) ?: jsonParser.decodeFromString(StoryGroupsResponse.serializer(), data)
        } catch (e: Exception) {
            e.printStackTrace()
            storylyTracker.trackEvent(
                AnalyticsEvent.ParseFailed,
                null,
                null,
                payload = buildJsonObject {
                    put("error", e.localizedMessage)
                }
            )
            null
        }
    }

    /**
     * Runs under the repository's monitor. It replaces ad groups in visibleGroups with freshly
     * filled copies: each ad group's first story is copied once per user template row, up to
     * maxStoryCount, and only copies whose templated layers all found data are kept.
     */
    @Synchronized
    fun insertAdGroups() {
        adGroups?.let { groups ->
            val oldGroups =
                groups.map { it.duplicate() }.toMutableList()
            if (oldGroups.isEmpty()) return@let
            // Earlier filled ad groups and the templates themselves leave the visible list first.
            // They come back only when template data yields stories.
            visibleGroups?.removeAll { it.adSettings != null }
            if (storylyUserTemplateData.isNotEmpty()) {
                // Ad story ids count down from -1 across all ad groups, and only accepted stories
                // use up an id. Two groups with two kept stories each get -1, -2, -3 and -4.
                var adGroupId = -1
                for (adGroup in oldGroups) {
                    // An ad group without adSettings ends the whole insertion pass, so later ad
                    // groups are not added.
                    val adSettings = adGroup.adSettings ?: return@let
                    // Multiplication of ad story template
                    val oldStory = adGroup.stories[0]
                    // With 5 template rows and maxStoryCount 3, three copies are built from rows
                    // 0, 1 and 2.
                    val count = min(storylyUserTemplateData.size, adSettings.maxStoryCount)
                    val newStories = mutableListOf<Story>()

                    if (count > 0) {
                        for (i in 0 until count) {
                            val newStory = oldStory.duplicate()
                            newStory.index = i

                            var templateComponents = 0
                            var validDataComponents = 0
                            // A layer counts as templated when hasTemplate is set. Each layer type
                            // then looks up its current value as a key in the row and, when the
                            // row holds a String for it, overwrites the layer.
                            newStory.content.layers?.forEach { component ->
                                // Only those components that have templates will be validated.
                                if (component != null && component.hasTemplate) {
                                    templateComponents++
                                }

                                val componentItem = component?.layer
                                val templateSetItem = storylyUserTemplateData[i]
                                when (componentItem) {
                                    is TextLayer -> {
                                        val text = componentItem.text?.let { templateSetItem[it] } as? String
                                        if (component?.hasTemplate == true && text != null) {
                                            validDataComponents++
                                            componentItem.text = text
                                        }
                                    }
                                    is ButtonLayer -> {
                                        val text = componentItem.text?.let { templateSetItem[it] } as? String
                                        // A button counts as matched only when both its text and
                                        // its action URL resolve.
                                        val actionUrl = templateSetItem[componentItem.actionUrl] as? String

                                        if (component?.hasTemplate == true && text != null && actionUrl != null) {
                                            validDataComponents++
                                            componentItem.text = text
                                            componentItem.actionUrl = actionUrl
                                        }
                                    }
                                    is LinkLayer -> {
                                        val url = templateSetItem[componentItem.url] as? String
                                        if (component?.hasTemplate == true && url != null) {
                                            validDataComponents++
                                            componentItem.url = url
                                        }
                                    }
                                    is ImageLayer -> {
                                        // Only URL-sourced images are looked up. A templated image
                                        // with another source type is counted but never matched,
                                        // so its story is dropped.
                                        if (componentItem.sourceType == ImageLayer.SourceType.ImageUrl) {
                                            val source = componentItem.source?.let { templateSetItem[it] } as? String
                                            if (component?.hasTemplate == true && source != null) {
                                                validDataComponents++
                                                componentItem.source = source
                                            }
                                        }
                                    }
                                    is VideoLayer -> {
                                        val videoUrl = templateSetItem[componentItem.videoUrl] as? String
                                        if (component?.hasTemplate == true && videoUrl != null) {
                                            validDataComponents++
                                            componentItem.videoUrl = videoUrl
                                        }
                                    }
                                    is ProductLayer -> {
                                        val productId = templateSetItem[componentItem.productId] as? String
                                        if (component?.hasTemplate == true && productId != null) {
                                            validDataComponents++
                                            componentItem.productId = productId
                                        }
                                    }
                                }
                            }
                            // Zero templated layers also passes, so such a copy is kept with only
                            // its index and id changed.
                            if (validDataComponents == templateComponents) {
                                newStory.id = adGroupId.toString()
                                newStories.add(newStory)
                                adGroupId--
                            }
                        }
                    }

                    if (newStories.isNotEmpty()) {
                        // The filled group is marked new and unseen, so sorting places it among
                        // the new groups at the front.
                        adGroup.stories = newStories
                        adGroup.isSeen = false
                        adGroup.isNew = true
                        visibleGroups?.let { visibleGroups ->
                            var j = -1
                            // Walks a snapshot while inserting into the live list. The ad goes
                            // before the first group with a higher index or the first group that
                            // is not new, otherwise at the end. With new groups of index 0 and 2,
                            // an ad of index 1 goes between them.
                            for (s in visibleGroups.toList()) {
                                j += 1
                                if (s.index > adGroup.index) {
                                    visibleGroups.add(j, adGroup)
                                    break
                                } else if (!s.isNew) {
                                    visibleGroups.add(j, adGroup)
                                    break
                                } else if ((j + 1) == visibleGroups.size) {
                                    visibleGroups.add(j + 1, adGroup)
                                    break
                                }
                            }
                        }
                        // The loop above adds nothing to an empty list, so that case is handled
                        // here.
                        if (visibleGroups?.isEmpty() == true) {
                            visibleGroups?.add(0, adGroup)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the cached response first as non-final Local data, then posts the API request whose
     * result is final. A blank storylyId fails at once.
     */
    fun loadStoryGroups(onDataLoaded: (List<StoryGroup>, StorylyDataSource, Boolean) -> Unit,
                        onDataLoadFailed: (String) -> Unit) {
        if (storylyInit.storylyId.isBlank()) {
            onDataLoadFailed.invoke("Please set storylyId to a valid value. storylyId is ${storylyInit.storylyId}")
            return
        }

        // Seen flags of the current list are saved before it is rebuilt, so updateStoryGroups can
        // restore them.
        saveSeenState()
        // Set data from local file into stories.
        var localResponse = localDataStore.cachedResponse
        // The in-memory copy is preferred. The file is read only when that copy is empty, and its
        // contents are then kept in memory.
        if (localResponse == null) {
            if (File(localDataStore.context.filesDir, localDataStore.fileName()).exists()) {
                localResponse = localDataStore.context.openFileInput(localDataStore.fileName()).use {
                    it.reader(Charsets.UTF_8).buffered().readText()
                }
                localDataStore.cachedResponse = localResponse
            }
        }
        val localStoryGroups = parseStoryGroups(data = localResponse)
        localStoryGroups?.let { localData ->
            storyGroupsData = localData
            updateStoryGroups()
            onDataLoaded.invoke(
                visibleGroups ?: emptyList(),
                StorylyDataSource.Local,
                false
            )
        }

        val url = ApiUrls.storyGroupsUrl.replace("{token}", storylyInit.storylyId)
        val request =
            object : JsonObjectRequest(
                Request.Method.POST,
                url,
                null,
                { response ->
                    // Handling response
                    val responseString = response.toString()
                    val newStoryGroups = parseStoryGroups(responseString)
                    if (newStoryGroups != null) {
                        // Only responses that decode are cached, both in memory and in the file
                        // named by fileName().
                        localDataStore.cachedResponse = responseString
                        try {
                            localDataStore.context.openFileOutput(localDataStore.fileName(), Context.MODE_PRIVATE).use {
                                it.write(responseString.toByteArray())
                                it.flush()
                            }
                        } catch (e: Exception) {
                            // The response stays cached in memory even if the file can't be written
                        }
                        storyGroupsData = newStoryGroups
                        val editor = abSetsPrefs.edit()
                        // A/B sets with non-empty keys and values are stored as key-value pairs
                        // that each end with '/', so {a=1, b=2} becomes "a-1/b-2/". When there are
                        // no sets, an empty string is stored.
                        val abSetsString =
                            newStoryGroups.abSets?.sets?.filter {
                                it.key.isNotEmpty() && it.value.isNotEmpty()
                            }?.map {
                                "${it.key}-${it.value}"
                            }?.joinToString(separator = "") {
                                "$it/"
                            } ?: ""
                        editor.putString(storylyInit.storylyId, abSetsString)
                        editor.apply()

                        updateStoryGroups()
                        // This is the final API delivery. Afterwards, a moments block with a token
                        // triggers enqueueDataLoad, whose result reaches the same callbacks.
                        onDataLoaded.invoke(
                            visibleGroups ?: emptyList(),
                            StorylyDataSource.API,
                            true
                        )

                        // Load moment
                        (storyGroupsData?.storyGroups?.firstOrNull { it.type === StoryGroupType.MomentsBlock })?.let { momentGroup ->
                            enqueueDataLoad(
                                momentsToken = momentGroup.momentsToken ?: return@let,
                                onDataLoaded = onDataLoaded,
                                onDataLoadFailed = onDataLoadFailed,
                            )
                        }
                    } else {
                        // An undecodable API response first reports failure, which completes the
                        // queued item, and then delivers any local data again as final.
                        onDataLoadFailed.invoke("Unexpected error has occurred. Data couldn\'t be decoded.")
                        if (localStoryGroups != null) {
                            onDataLoaded.invoke(
                                visibleGroups ?: emptyList(),
                                StorylyDataSource.Local,
                                true
                            )
                        }
                    }
                },
                    { error ->
                        val failure = "API data load failed:$error:${error.networkResponse?.statusCode ?: 500}"
                        // The message uses 500 as the status when the error carries no network
                        // response.
                        StorylyLogger.log(failure)
                        storylyTracker.trackEvent(
                            AnalyticsEvent.ApiLoadFailed,
                            null,
                            null,
                            payload = buildJsonObject {
                                put("error", "$error:${error.networkResponse?.statusCode ?: 500}")
                            }
                        )
                        // After a network error local data, when it exists, is delivered as final;
                        // otherwise the load fails, so the queue moves on.
                        if (localStoryGroups != null) {
                            onDataLoaded.invoke(
                                visibleGroups ?: emptyList(),
                                StorylyDataSource.Local,
                                true
                            )
                        } else {
                            onDataLoadFailed.invoke(failure)
                        }
                    }
                ) {
                    // Decodes the stored A/B string back into a map. "a-1/b-2/" splits into "a-1",
                    // "b-2" and an empty tail, and only two-part pieces survive, so keys or values
                    // containing '-' are dropped.
                    override fun getBody(): ByteArray =
                        RequestBodyFactory.create(
                            context = context,
                            storylyInit = storylyInit,
                            abSets = abSetsPrefs.getString(storylyInit.storylyId, null)
                                ?.split("/")
                                ?.map { it.split("-") }
                                ?.filter { it.size == 2 }
                                ?.map { it[0] to it[1] }
                                ?.toMap()
                                ?: emptyMap()
                        ).toString().toByteArray()

                    // The storyly id is sent as the Authorization value for this request.
                    override fun getHeaders(): MutableMap<String, String> =
                        mutableMapOf(
                            "Content-Type" to "application/json",
                            "Accept" to "application/json",
                            "Authorization" to storylyInit.storylyId
                        )
                }
            // Uses the same retry and no-cache settings as the moments request.
            request.retryPolicy =
                DefaultRetryPolicy(
                    10000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            request.setShouldCache(false)
            requestQueue.add(request)
    }

    /**
     * Rebuilds visibleGroups from storyGroupsData, expanding each MomentsBlock into the moments
     * groups in its place. The result is reported through onDataChanged, possibly more than once
     * per call.
     */
    fun updateStoryGroups() {
        val newStoryGroups = mutableListOf<StoryGroup>()
        storyGroupsData?.storyGroups?.forEach { storyGroup ->
            when (storyGroup.type) {
                StoryGroupType.Default -> {
                    // index is the position in the rebuilt list before filtering, so groups
                    // removed later leave gaps; sorting relies on this value.
                    storyGroup.index = newStoryGroups.size
                    newStoryGroups.add(storyGroup)
                }

                // Until momentsData exists, a MomentsBlock contributes nothing.
                StoryGroupType.MomentsBlock -> {
                    momentsData?.let { momentsData ->
                        momentsData.storyGroups.forEach { momentsGroup ->
                            momentsGroup.index = newStoryGroups.size
                            newStoryGroups.add(momentsGroup)
                        }
                    }
                }

                else -> {}
            }
        }
        visibleGroups = newStoryGroups

        val currentTimestamp = System.currentTimeMillis()
        // A story or group expires when its endTime is at or before now, and groups left with no
        // stories are dropped as well.
        visibleGroups?.forEach { visibleGroup ->
            visibleGroup.stories = visibleGroup.stories.filterNot { story ->
                story.endTime != null && story.endTime <= currentTimestamp
            }
        }

        visibleGroups?.apply {
            this.removeAll { visibleGroup ->
                (visibleGroup.endTime != null && visibleGroup.endTime <= currentTimestamp)
                        || visibleGroup.stories.isEmpty()
            }
        }

        // Seen flags are read with keys built the same way saveSeenState writes them; a missing
        // key means unseen.
        val allStates = seenStatePrefs.all
        visibleGroups?.forEach { visibleGroup ->
            visibleGroup.stories.forEach { story ->
                story.isSeen = allStates["${visibleGroup.id}_${story.id}"] as? Boolean ?: false
            }
            visibleGroup.updateSeenState()
        }

        // Ad groups are taken from the rebuilt list before insertAdGroups removes and refills
        // them.
        adGroups = visibleGroups
            ?.filter { it.adSettings != null }
            ?.toMutableList()
        insertAdGroups()

        // sortStoryGroups already notifies listeners, and the block below may notify them again
        // after restoring saved states.
        sortStoryGroups()

        visibleGroups?.let { visibleStoryGroups ->
            sharedPrefsStore.sharedPreferences.all?.let { savedStates ->
                visibleStoryGroups.forEach { storyGroup ->
                    storyGroup.stories.forEach { story ->
                        val savedState = savedStates[sharedPrefsStore.storyKey(storyGroup, story)]
                        // Only Boolean entries under storyKey are applied; other stories keep
                        // their current savedState.
                        if (savedState is Boolean) {
                            story.savedState = savedState
                        }
                    }
                }

                // Sorts again with the same keys as sortStoryGroups and renumbers order.
                visibleGroups = visibleStoryGroups.sortedWith(compareBy(
                    { !it.isNew },
                    { !it.isNew && it.isSeen },
                    { it.index },
                )).mapIndexed { index, s ->
                    s.order = index
                    s
                }.toMutableList()

                onDataChanged?.invoke(visibleGroups ?: emptyList())
            }
        }
    }

    /**
     * Refreshes each group's seen state, then sorts with false before true. New groups come first,
     * then unseen non-new ones, then seen non-new ones, with ties broken by index. For example,
     * new index 3, seen index 0 and unseen index 1 get orders 0, 2 and 1.
     */
    fun sortStoryGroups() {
        visibleGroups?.forEach { storyGroup ->
            storyGroup.updateSeenState()
        }
        visibleGroups = visibleGroups?.sortedWith(compareBy(
            { !it.isNew },
            { !it.isNew && it.isSeen },
            { it.index }
        ))?.mapIndexed { index, s ->
            s.order = index
            s
        }?.toMutableList()
        visibleGroups?.let { onDataChanged?.invoke(it) }
    }

    /**
     * Writes only true flags, so a story once stored as seen stays seen in storage; apply commits
     * asynchronously.
     */
    fun saveSeenState() {
        val editor = seenStatePrefs.edit()
        visibleGroups?.forEach { visibleGroup ->
            visibleGroup.stories.forEach { story ->
                if (story.isSeen) {
                    editor.putBoolean("${visibleGroup.id}_${story.id}", true)
                }
            }
        }
        editor.apply()
    }
}
