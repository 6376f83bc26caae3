/*
 * Runs ContentProvider.getCollections on a background thread and hands the result to the callback
 * on the UI thread: onGetDataSuccess with the list, or onFail when the folder was missing or
 * empty.
 */
package com.garnobex.camera.glitchvideo.data.source.local

import android.os.AsyncTask

import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.data.source.VideoDataSource

class GetCollectionsAsynctask(private val callback: VideoDataSource.Callback<Video>) : AsyncTask<Void, Void, List<Video>?>() {
    override fun doInBackground(vararg params: Void?): List<Video>? {
        return ContentProvider.getCollections()
    }

    override fun onPostExecute(result: List<Video>?) {
        result?.let {
            callback.onGetDataSuccess(it as MutableList<Video>)
        } ?: callback.onFail()
        cancel(true)
    }
}
