package com.fentavio.storyly

import kotlin.properties.Delegates

/**
 * The segments an app targets. Each assignment of segments runs onSegmentationUpdate, which
 * StorylyInit keeps in step with its own.
 */
class StorylySegmentation(segments: Set<String>?) {

    internal var onSegmentationUpdate: (()->Unit)? = null

    var segments: Set<String>? by Delegates.observable(segments) { _, _, _ ->
        this.onSegmentationUpdate?.invoke()
    }
}
