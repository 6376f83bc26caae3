/*
 * Generic presenter contract with start and stop hooks and a setter for a view of type T.
 */
package com.garnobex.camera.glitchvideo.screens

interface BasePresenter<T> {
    fun onStart()
    fun onStop()
    fun setView(v:T)
}
