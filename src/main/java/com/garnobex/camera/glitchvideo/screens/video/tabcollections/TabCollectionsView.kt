/*
 * Lets the collections tab show a list, an error, a delete prompt or a completed removal.
 */
package com.garnobex.camera.glitchvideo.screens.video.tabcollections

import com.garnobex.camera.glitchvideo.data.model.Video

interface TabCollectionsView {
    fun showListVideos(videos: MutableList<Video>)
    fun showListVideosError()
    fun showRemoveDialog()
    fun removeVideoSuccess()
}
