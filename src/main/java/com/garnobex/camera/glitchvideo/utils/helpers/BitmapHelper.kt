package com.garnobex.camera.glitchvideo.utils.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

/**
 * Recycles the receiver, so callers must keep only the returned bitmap.
 */
fun Bitmap.scale(w: Int, h: Int): Bitmap {
    val bm = Bitmap.createScaledBitmap(this, w, h, true)
    recycle()
    return bm
}

fun Bitmap.cropCenter(w: Int, h: Int): Bitmap {
    val backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    val width = this.width
    val height = this.height

    val canvas = Canvas(backgroundBitmap)
    val scale: Float
    val dx: Float
    val dy: Float

    // The scale that covers the whole target is used and the overflow is centred: 1920x1080
    // into 1080x1080 gives scale 1 and dx -420; 1440x1080 into 1920x1080 gives scale 4/3.
    if (width.toFloat() / height > w.toFloat() / h) {
        scale = h.toFloat() / height.toFloat()
        dx = (w - width * scale) / 2.0f
        dy = 0f
    } else {
        scale = w.toFloat() / width.toFloat()
        dx = 0f
        dy = (h - height * scale) / 2.0f
    }

    val m = Matrix()
    m.postTranslate(dx, dy)
    m.preScale(scale, scale)

    val paint = Paint()
    paint.isFilterBitmap = true
    canvas.drawBitmap(this, m, paint)

    return backgroundBitmap
}
