/*
 * Declares the callbacks a video list screen receives: the full list, one row's thumbnail, or a
 * load failure.
 */
package com.garnobex.camera.glitchvideo.screens.video.tabvideo

import android.graphics.Bitmap

import com.garnobex.camera.glitchvideo.data.model.Video

interface TabVideoView {
    fun showListVideos(videos: List<Video>)
    fun updateThumb(pair: Pair<Int, Bitmap?>)
    fun showListVideosError()

}
