/*
 * Loads device videos in the background and reports in two stages: first the whole list without
 * thumbnails, then one progress update per video whose MediaStore thumbnail was cropped into a
 * square of the dimension size. A progress Pair with a non-null first is a thumbnail update
 * carrying index and video; otherwise its second is the list.
 */
package com.garnobex.camera.glitchvideo.data.source.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.AsyncTask

import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.data.source.VideoDataSource

class GetVideoAsynctask(private val callback: VideoDataSource.Callback<Video>) :
        AsyncTask<Context, Pair<Pair<Int, Video>?, List<Video>?>, Boolean>() {
    override fun doInBackground(vararg params: Context): Boolean {
        val context = params[0]
        val size = context.resources.getDimensionPixelSize(R.dimen._40sdp)
        try {
            val data = ContentProvider.getVideos(context)
            publishProgress(Pair(null, data))
            for ((p, videoModel) in data.withIndex()) {
                // A video with no system thumbnail keeps none; the rest still get theirs.
                val bitmap = ContentProvider.getThumbVideo(context, videoModel.id) ?: continue
                val thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val originWidth = bitmap.width
                val originHeight = bitmap.height
                val canvas = Canvas(thumb)
                // Center crop: the shorter side is scaled to size and the longer one is centered.
                // With size 100 and a 200×100 frame, scale is 1 and dx is -50, so source columns
                // 50 to 149 fill the square.
                if (originHeight < originWidth) {
                    val mScale = size.toFloat() / originHeight
                    val dx = (size - mScale * originWidth) * 0.5f
                    val mMatrix = Matrix()
                    mMatrix.postTranslate(dx, 0f)
                    // preScale puts the scale before the translation, so dx is applied in target
                    // pixels after scaling.
                    mMatrix.preScale(mScale, mScale)
                    val mPaint = Paint()
                    mPaint.isFilterBitmap = true
                    canvas.drawBitmap(bitmap, mMatrix, mPaint)

                } else {
                    val mScale = size.toFloat() / originWidth
                    val dy = (size - mScale * originHeight) * 0.5f
                    val mMatrix = Matrix()
                    mMatrix.postTranslate(0F, dy)
                    mMatrix.preScale(mScale, mScale)
                    val mPaint = Paint()
                    mPaint.isFilterBitmap = true
                    canvas.drawBitmap(bitmap, mMatrix, mPaint)

                }

                // Set only once drawn, since the list is already shown on the UI thread.
                data[p].thumb = thumb
                publishProgress(Pair(Pair(p, data[p]), null))
            }
        } catch (e: Exception) {
            // Any failure ends the loop; thumbnails already published stay, and onPostExecute
            // reports onFail.
            return false
        }
        return true
    }

    override fun onProgressUpdate(vararg values: Pair<Pair<Int, Video>?, List<Video>?>) {
        values[0].first?.let {
            callback.onUpdateThumb(it.first, it.second)
        } ?: callback.onGetDataSuccess(values[0].second as MutableList<Video>)

    }

    override fun onPostExecute(result: Boolean) {
        if (!result) {
            callback.onFail()
        }
        cancel(true)
    }
}
