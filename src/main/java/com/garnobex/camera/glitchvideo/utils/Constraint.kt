/*
 * Shared constants: the videos folder under the external storage root, and two extra key strings.
 */
package com.garnobex.camera.glitchvideo.utils

import android.os.Environment

object Constraint {
    val PATH_VIDEO: String = Environment.getExternalStorageDirectory().absolutePath + "/Glitch Video"
    val EXTRA_VIDEO = "extra_video"
    val EXTRA_VIDEO_EXPORT = "extra_video_export"
}
