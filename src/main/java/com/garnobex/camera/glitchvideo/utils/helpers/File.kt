package com.garnobex.camera.glitchvideo.utils.helpers

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

/**
 * Null when the query finds no row, such as an item deleted after it was picked.
 */
fun Uri.getRealPathFromURI(context: Context): String? {
    var cursor: Cursor? = null
    try {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        cursor = context.contentResolver.query(this, proj, null, null, null)
        // Throws if the query returns null or the DATA column is absent.
        val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        return if (cursor.moveToFirst()) cursor.getString(column_index) else null
    } finally {
        // Closes the cursor even when reading throws.
        cursor?.close()
    }
}
