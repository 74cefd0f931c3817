/*
 * Marker type with no members; AdLoader's onAdRequest receives one.
 */
package com.fentavio.storyly.ad

interface StorylyAdViewListener
