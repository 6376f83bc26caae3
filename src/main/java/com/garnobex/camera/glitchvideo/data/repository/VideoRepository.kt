/*
 * Forwards every video request unchanged to one VideoLocalDataSource built from the context, so
 * results arrive later through the callback rather than as return values.
 */
package com.garnobex.camera.glitchvideo.data.repository

import android.content.Context

import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.data.source.VideoDataSource
import com.garnobex.camera.glitchvideo.data.source.local.VideoLocalDataSource

class VideoRepository(context: Context) :
        VideoDataSource.LocaDataSource<Video> {
    /**
     * Built once, so all calls share the same local source.
     */
    private var localVideoDataSource = VideoLocalDataSource(context)
    override fun getVideos(callback: VideoDataSource.Callback<Video>) {
        localVideoDataSource.getVideos(callback)
    }

    override fun getCollections(callback: VideoDataSource.Callback<Video>) {
        localVideoDataSource.getCollections(callback)
    }

    override fun removeVideo(path: String, callback: VideoDataSource.Callback<Video>) {
        localVideoDataSource.removeVideo(path, callback)
    }
}
