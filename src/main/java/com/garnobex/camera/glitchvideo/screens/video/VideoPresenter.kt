/*
 * Drives the video list screen by passing each request to VideoRepository and turning the
 * repository's callbacks into View calls. Each request passes its own VideoDataSource.Callback,
 * which has to implement all four methods, so each object leaves empty the ones that do not apply
 * to its request. The view is held as a nullable reference set through setView, and every call to
 * it is a safe call, so results that arrive before setView are dropped without error. Both load
 * requests show the progress bar first and hide it on success and on failure.
 */
package com.garnobex.camera.glitchvideo.screens.video

import android.content.Context

import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.data.repository.VideoRepository
import com.garnobex.camera.glitchvideo.data.source.VideoDataSource

class VideoPresenter(context: Context) : VideoContract.Presenter {

    private var view: VideoContract.View? = null
    private var repository: VideoRepository = VideoRepository(context)

    override fun onStop() {

    }

    override fun onStart() {

    }

    override fun setView(v: VideoContract.View) {
        view = v
    }
    /**
     * lấy file video
     */
    override fun getVideos() {
        view?.showProgressBar()
        repository.getVideos(object : VideoDataSource.Callback<Video> {
            override fun onFail() {
                view?.hiddenProgressBar()
                view?.showListVideosError()
            }

            override fun onGetDataSuccess(data: MutableList<Video>) {
                view?.showListVideos(data)
                view?.hiddenProgressBar()

            }

            // Each thumbnail arrives separately with its list index, so the view can update that
            // one item instead of reloading the whole list.
            override fun onUpdateThumb(index: Int, data: Video) {
                view?.updateThumb(Pair(index, data.thumb))
            }

            override fun onRemoveSuccess() {
            }
        })
    }

    override fun getCollections() {
        view?.showProgressBar()
        repository.getCollections(object : VideoDataSource.Callback<Video> {
            override fun onFail() {
                view?.hiddenProgressBar()
                view?.showListVideosError()
            }

            override fun onGetDataSuccess(data: MutableList<Video>) {
                view?.showListCollections(data)
                view?.hiddenProgressBar()
            }

            override fun onUpdateThumb(index: Int, data: Video) {
            }

            override fun onRemoveSuccess() {
            }
        })
    }

    override fun removeFile(path: String) {
        // A failed removal calls nothing on the view.
        repository.removeVideo(path, object : VideoDataSource.Callback<Video> {
            override fun onRemoveSuccess() {
                view?.removeVideoSuccess()
            }

            override fun onUpdateThumb(index: Int, data: Video) {
            }

            override fun onFail() {
            }

            override fun onGetDataSuccess(data: MutableList<Video>) {

            }

        })
    }
}
