/*
 * Renders a source video with a filter and a glitch resource applied, in the background, reporting
 * progress and the result. doInBackground counts the frames and evens out the output size. It then
 * computes scale ratios that fit the video's aspect into the view's. Finally it hands the work to
 * VideoWithEncodeDecodeAPI19 on API 19, or to DecodeEncodeVideoMuxer otherwise. Both call
 * decodeEncodeListener per encoded frame; that publishes progress, which onProgressUpdate turns
 * into a percent, and onPostExecute reports success with the path or failure on null.
 */
package com.garnobex.camera.glitchvideo.screens.export

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.AsyncTask
import android.os.Build
import com.garnobex.camera.glitchvideo.utils.video.DecodeEncodeVideoMuxer
import com.garnobex.camera.glitchvideo.utils.video.VideoWithEncodeDecodeAPI19

class ExportVideoTask(
    private val context: Context,
    private val resFilter: Int,
    private val resGlitch: Int,
    private var width: Int,
    private var height: Int,
    private var widthV: Int,
    private var heightV: Int,
    private var rotation: Int,
    private val listener: ExportListener
) : AsyncTask<String, Int?, String?>() {
    override fun doInBackground(vararg params: String): String? {
        // onProgressUpdate divides by it.
        frameCount = getFrameCountVideo(params[0])

        // round the output size up to even numbers
        if (width % 2 != 0) {
            // For example, a width of 721 becomes 722; 4:2:0 video formats halve chroma
            // resolution, so odd sizes are not encodable by many encoders.
            width += 1
        }
        if (height % 2 != 0) {
            height += 1
        }

        // Only one ratio leaves 1. Example: a 1080x1920 view gives 0.5625 and a 1920x1080 video
        // gives 1.778, so ratioVideo > 1. At rotation 0, ratioHeight becomes 0.5625/1.778 = 0.316;
        // at 90 or 270, ratioWidth takes that value instead.
        val ratioView = width.toFloat() / height.toFloat()
        val ratioVideo = widthV.toFloat() / heightV.toFloat()
        var ratioWidth = 1f
        var ratioHeight = 1f

        if (ratioVideo > 1) {
            when (rotation) {
                90, 270 ->
                    ratioWidth = ratioView * (1 / ratioVideo)
                else -> ratioHeight = ratioView * (1 / ratioVideo)
            }
        } else {
            when (rotation) {
                90, 270 ->
                    ratioHeight = ratioVideo / ratioView
                else -> ratioWidth = ratioVideo / ratioView
            }
        }

        val outputPath = params[1]

        // Exact equality: only API 19 takes this branch, and every other level uses the muxer.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            val videoEncodeDecode = VideoWithEncodeDecodeAPI19(
                context,
                params[0],
                outputPath,
                width,
                height,
                resFilter,
                resGlitch,
                ratioWidth,
                ratioHeight,
                rotation,
                decodeEncodeListener
            )
            videoEncodeDecode.startTrim()
            // Returns the path without a success check, so this branch reaches onSuccess whenever
            // startTrim returns normally.
            return outputPath
        } else {
            val success = DecodeEncodeVideoMuxer(
                context,
                resFilter,
                resGlitch,
                outputPath,
                rotation,
                true,
                decodeEncodeListener
            )
                .extractDecodeEditEncodeMux(
                    path = params[0],
                    vidoeWidth = width,
                    videoHeight = height,
                    videoRatioWidth = ratioWidth,
                    videoRatioHeight = ratioHeight
                )
            // A false result maps to null, which onPostExecute turns into onFail.
            return if (success) outputPath else null
        }
    }

    /**
     * Runs on the main thread. Example: frame 280 of 280 gives 100, which is shown as 99. If
     * frameCount is 0, the division yields Infinity (capped to 99) or NaN for frame 0 (toInt gives
     * 0).
     */
    override fun onProgressUpdate(vararg frames: Int?) {
        val frame = frames[0]!!.toFloat()
        val percent = (frame / frameCount) * 100
        if (percent >= 100) {
            listener.onProgress(99)
        } else {
            listener.onProgress(percent.toInt())
        }
    }

    override fun onPostExecute(result: String?) {
        if (result != null) {
            listener.onSuccess(result)
        } else {
            listener.onFail()
        }
        cancel(true)
    }

    /**
     * Every callback is invoked from onProgressUpdate or onPostExecute, so it runs on the main
     * thread.
     */
    interface ExportListener {
        fun onSuccess(output: String)
        fun onProgress(pt: Int)
        fun onFail()
    }

    interface DecodeEncodeListener {
        fun onEncodeFrame(frame: Int)
    }

    /**
     * Written once in doInBackground on the worker thread, then read on the main thread in
     * onProgressUpdate.
     */
    private var frameCount = 0

    // total frame count of the first AVC track (duration * frame rate, 28 fps if unknown)
    fun getFrameCountVideo(path: String): Int {
        val mediaExtractor = MediaExtractor()
        mediaExtractor.setDataSource(path)
        val numTracks = mediaExtractor.trackCount
        for (i in 0 until numTracks) {

            val format = mediaExtractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)

            if (mime == "video/avc") {
                // The duration key is in microseconds; 10 s at 30 fps gives 300 frames. Only the
                // first video/avc track counts, and any other codec yields 0.
                val duration = format.getLong(MediaFormat.KEY_DURATION).toFloat() / 1000000
                var frameRate = 28
                try {
                    // getInteger throws when the key is absent; the exception is swallowed and 28
                    // is kept.
                    frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE)
                } catch (e: Exception) {
                }
                mediaExtractor.release()
                return (duration * frameRate).toInt()
            }
        }
        mediaExtractor.release()
        return 0
    }

    /**
     * Called from the codec loop on the worker thread; it relays frame numbers through
     * publishProgress, which AsyncTask only exposes to subclasses.
     */
    private val decodeEncodeListener: DecodeEncodeListener = object : DecodeEncodeListener {
        override fun onEncodeFrame(frame: Int) {
            publishProgress(frame)
        }
    }

}
