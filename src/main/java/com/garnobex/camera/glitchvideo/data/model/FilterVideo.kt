package com.garnobex.camera.glitchvideo.data.model

/**
 * thumb is a path inside the assets folder; resFilter is the raw fragment shader of the filter.
 */
data class FilterVideo(var thumb: String, var name: String, var resFilter: Int, var index: Int) {
    var status = false
}
