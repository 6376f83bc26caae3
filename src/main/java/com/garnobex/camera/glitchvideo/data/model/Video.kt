package com.garnobex.camera.glitchvideo.data.model

import android.graphics.Bitmap

/**
 * One video file: duration in milliseconds, size in bytes, date in milliseconds. The thumb is
 * filled in after the list is built.
 */
data class Video(
    var id: Long = 0,
    var name: String,
    var path: String,
    var duration: Long,
    var size: Long,
    var date: Long = 0,
    var thumb: Bitmap? = null
)
