package com.garnobex.camera.glitchvideo.data.model

/**
 * thumb is a path inside the assets folder; res is the raw fragment shader of the glitch.
 */
data class GlitchVideo(var thumb: String, var name: String, var res: Int, var index: Int) {
    var status = false
}
