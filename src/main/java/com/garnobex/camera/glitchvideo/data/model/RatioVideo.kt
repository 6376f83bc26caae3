package com.garnobex.camera.glitchvideo.data.model

/**
 * ratio is width / height, 0 for none; thumb shows when picked, thumbClicked otherwise.
 */
data class RatioVideo(var thumb: Int, var thumbClicked: Int, var ratio: Float, var index: Int) {
    var status = false
}
