package com.garnobex.camera.glitchvideo.utils.video

import android.content.Context
import android.util.Log
import com.garnobex.camera.glitchvideo.screens.export.ExportVideoTask

/**
 * The API 19 export path: runs the same extract, filter, encode and mux as DecodeEncodeVideoMuxer
 * (which only uses calls API 19 has), with the texture flipped for the encoder surface. It blocks
 * until the export ends; the outcome is only logged, a failed run leaves no file at dstPath.
 */
class VideoWithEncodeDecodeAPI19(
    private val context: Context,
    private val srcPath: String,
    private val dstPath: String,
    private val width: Int,
    private val height: Int,
    private val resFilter: Int,
    private val resGlitch: Int,
    private val ratioWidth: Float,
    private val ratioHeight: Float,
    private val rotation: Int,
    private val listener: ExportVideoTask.DecodeEncodeListener
) {
    fun startTrim() {
        val success = DecodeEncodeVideoMuxer(
            context,
            resFilter,
            resGlitch,
            dstPath,
            rotation,
            true,
            listener
        ).extractDecodeEditEncodeMux(srcPath, width, height, ratioWidth, ratioHeight)
        if (!success) {
            Log.e(TAG, "Export of $srcPath to $dstPath failed")
        }
    }

    companion object {
        private const val TAG = "VideoEncodeDecodeAPI19"
    }
}
