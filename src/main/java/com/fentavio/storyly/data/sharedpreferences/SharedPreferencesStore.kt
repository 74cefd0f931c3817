/*
 * Opens the private "stryly-story-state" preferences and keys each story's entry by both ids.
 */
package com.fentavio.storyly.data.sharedpreferences

import android.content.Context
import android.content.SharedPreferences
import com.fentavio.storyly.data.Story
import com.fentavio.storyly.data.StoryGroup

/**
 * The saved state of each story, kept under storyKey.
 */
internal class SharedPreferencesStore(context: Context) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("stryly-story-state", Context.MODE_PRIVATE)

    /**
     * Group g3 and story s1 give "g3_s1".
     */
    fun storyKey(storyGroup: StoryGroup, story: Story): String = "${storyGroup.id}_${story.id}"
}
