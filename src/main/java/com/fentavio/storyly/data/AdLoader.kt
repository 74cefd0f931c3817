/*
 * Bundles two callbacks: one requests an ad, one takes two StoryGroups.
 */
package com.fentavio.storyly.data

import com.fentavio.storyly.ad.StorylyAdViewListener

internal class AdLoader(
    val onAdRequest: (StorylyAdViewListener) -> Unit,
    val onAdLoad: (StoryGroup, StoryGroup) -> Unit
)
