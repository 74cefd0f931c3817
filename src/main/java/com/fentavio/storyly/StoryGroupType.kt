/*
 * Kinds of story group; StoryGroup decodes to Default when "type" is absent.
 */
package com.fentavio.storyly

enum class StoryGroupType {
    Default,
    MomentsBlock
}
