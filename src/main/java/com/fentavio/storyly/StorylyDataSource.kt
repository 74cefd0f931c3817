/*
 * Origin of a delivered group list, passed to loadData's result callback.
 */
package com.fentavio.storyly

enum class StorylyDataSource {
    Local,
    API,
    MomentsAPI
}
