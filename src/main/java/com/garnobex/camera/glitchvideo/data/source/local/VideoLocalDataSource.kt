/*
 * Starts a new background task per list or collection request and returns at once, while
 * removeVideo deletes the file synchronously on the caller's thread.
 */
package com.garnobex.camera.glitchvideo.data.source.local

import android.content.Context

import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.data.source.VideoDataSource

import java.io.File

class VideoLocalDataSource(private val context: Context) : VideoDataSource.LocaDataSource<Video> {
    override fun getVideos(callback: VideoDataSource.Callback<Video>) {
        GetVideoAsynctask(callback).execute(context)
    }

    override fun getCollections(callback: VideoDataSource.Callback<Video>) {
        GetCollectionsAsynctask(callback).execute()
    }

    override fun removeVideo(path: String, callback: VideoDataSource.Callback<Video>) {
        // delete returns false when the file is missing or cannot be removed, giving onFail.
        if (File(path).delete()) {
            callback.onRemoveSuccess()
        } else {
            callback.onFail()
        }
    }
}
