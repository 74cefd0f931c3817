/*
 * Models the stories API's JSON: a response holds story groups and optional A/B sets, a group
 * holds stories, and a story's content holds layers decoded by serial name through
 * StoryLayerSerializer. Fields marked @Transient are neither read nor written and carry display
 * state set after decoding. Each duplicate copies those fields by hand, because a data class copy
 * carries only constructor properties.
 */
package com.fentavio.storyly.data

import com.fentavio.storyly.StoryGroupType
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json

@Serializable
class StoryGroupsResponse(
    @SerialName("story_groups") var storyGroups: List<StoryGroup>,
    @SerialName("ab_sets") val abSets: AbSets? = null
)

@Serializable
class AbSets(val sets: Map<String, String> = emptyMap())

/**
 * Only group_id and stories have no default, so a group missing either fails to decode.
 */
@Serializable
data class StoryGroup(
    @SerialName("group_id") val id: String,
    val type: StoryGroupType = StoryGroupType.Default,
    var stories: List<Story>,
    @SerialName("end_time") val endTime: Long? = null,
    @SerialName("moments_token") var momentsToken: String? = null,
    @SerialName("template") val adSettings: AdSettings? = null
) {
    /**
     * The data test expects order to equal the group's position in the visible list.
     */
    @Transient var index: Int = 0
    @Transient var order: Int = 0
    @Transient var isSeen: Boolean = false
    @Transient var isNew: Boolean = false

    /**
     * Stories are duplicated as well, so the copy does not share stories or layers with this
     * group.
     */
    fun duplicate(): StoryGroup = copy(stories = stories.map { it.duplicate() }).also {
        it.index = index
        it.order = order
        it.isSeen = isSeen
        it.isNew = isNew
    }

    /**
     * Seen when every story is seen, new when none is.
     */
    fun updateSeenState() {
        // An empty group is both seen and new; a group with one seen and one unseen story is
        // neither.
        isSeen = stories.all { it.isSeen }
        isNew = stories.none { it.isSeen }
    }
}

/**
 * Read from a group's "template" object; in the data tests a group with it is kept despite an
 * unfilled placeholder.
 */
@Serializable
class AdSettings(@SerialName("max_story_count") val maxStoryCount: Int)

@Serializable
data class Story(
    var id: String,
    @SerialName("end_time") val endTime: Long? = null,
    val content: StoryContent = StoryContent()
) {
    @Transient var index: Int = 0
    @Transient var isSeen: Boolean = false
    /**
     * Stays null when no state is stored for the story, as the data test expects.
     */
    @Transient var savedState: Boolean? = null

    /**
     * Layers are copied through their serializer, so filling a copy's layers leaves the original's.
     */
    fun duplicate(): Story = copy(
        content = Json.decodeFromJsonElement(
            StoryContent.serializer(), Json.encodeToJsonElement(StoryContent.serializer(), content)
        )
    ).also {
        it.index = index
        it.isSeen = isSeen
        it.savedState = savedState
    }
}

/**
 * Both the list and its entries may be null.
 */
@Serializable
class StoryContent(val layers: List<StoryComponent?>? = null)

@Serializable
class StoryComponent(
    @SerialName("has_template") val hasTemplate: Boolean = false,
    val layer: StoryLayer
)

/**
 * A layer, written ["text", {...}]. The type is not sealed, since the repository's when over layers
 * has no branch for null or for other types; the serializer lists the layers instead.
 */
@Serializable(with = StoryLayerSerializer::class)
abstract class StoryLayer

/**
 * Classes and serializers are paired by index, so a new layer goes into both arrays at the same
 * position; any serial name not listed makes decoding throw.
 */
@OptIn(InternalSerializationApi::class)
internal object StoryLayerSerializer : KSerializer<StoryLayer> by SealedClassSerializer(
    "StoryLayer",
    StoryLayer::class,
    arrayOf(TextLayer::class, ButtonLayer::class, LinkLayer::class, ImageLayer::class, VideoLayer::class, ProductLayer::class),
    arrayOf(TextLayer.serializer(), ButtonLayer.serializer(), LinkLayer.serializer(), ImageLayer.serializer(),
        VideoLayer.serializer(), ProductLayer.serializer())
)

@Serializable
@SerialName("text")
class TextLayer(var text: String?) : StoryLayer()

@Serializable
@SerialName("button")
class ButtonLayer(var text: String?, @SerialName("action_url") var actionUrl: String) : StoryLayer()

@Serializable
@SerialName("link")
class LinkLayer(var url: String) : StoryLayer()

/**
 * sourceType is ImageUrl when "source_type" is absent.
 */
@Serializable
@SerialName("image")
class ImageLayer(
    @SerialName("source_type") val sourceType: SourceType = SourceType.ImageUrl,
    var source: String?
) : StoryLayer() {
    enum class SourceType { ImageUrl, Resource }
}

@Serializable
@SerialName("video")
class VideoLayer(@SerialName("video_url") var videoUrl: String) : StoryLayer()

@Serializable
@SerialName("product")
class ProductLayer(@SerialName("product_id") var productId: String) : StoryLayer()
