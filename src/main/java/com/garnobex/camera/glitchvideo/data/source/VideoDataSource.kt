/*
 * Declares the local video source contract; Callback may deliver a list, then per-index thumbnail
 * updates, a removal success, or a failure.
 */
package com.garnobex.camera.glitchvideo.data.source

interface VideoDataSource {

    interface LocaDataSource<T> {
        fun getVideos(callback: Callback<T>)
        fun getCollections(callback: Callback<T>)
        fun removeVideo(path: String, callback: Callback<T>)
    }

    interface Callback<T> {
        fun onGetDataSuccess(data: MutableList<T>)
        fun onUpdateThumb(index: Int, data: T)
        fun onRemoveSuccess()
        fun onFail()

    }
}
