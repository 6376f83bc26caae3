/*
 * Contract for receiving a chosen effect item of any type and supplying the video path.
 */
package com.garnobex.camera.glitchvideo.screens.editvideo

interface EditVideoView {
    fun <T> onChange(res: T)
    fun getPathVideo():String
}
