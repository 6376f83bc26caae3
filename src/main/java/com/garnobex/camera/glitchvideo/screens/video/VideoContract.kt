/*
 * Pairs the video list screen with its presenter: the presenter loads videos and collections and
 * removes files, and it reports each result back through the View callbacks, including one-item
 * thumbnail updates.
 */
package com.garnobex.camera.glitchvideo.screens.video

import android.graphics.Bitmap

import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.screens.BasePresenter

interface VideoContract {
    interface View {
        fun showListVideos(videos: MutableList<Video>)
        fun showListVideosError()
        fun hiddenProgressBar()
        fun showProgressBar()
        fun startActivity(pathVideo: String)
        /**
         * Carries a list index together with a bitmap that may be null.
         */
        fun updateThumb(thumb: Pair<Int, Bitmap?>)
        fun showListCollections(videos: MutableList<Video>)
        fun removeVideoSuccess()
    }

    interface Presenter : BasePresenter<View> {
        fun getVideos()
        fun getCollections()
        fun removeFile(path: String)
    }
}
