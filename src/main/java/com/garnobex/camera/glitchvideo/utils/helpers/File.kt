package com.garnobex.camera.glitchvideo.utils.helpers

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

fun Uri.getRealPathFromURI(context: Context): String {
    var cursor: Cursor? = null
    try {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        cursor = context.contentResolver.query(this, proj, null, null, null)
        // Throws if the query returns null or the DATA column is absent.
        val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    } finally {
        // Closes the cursor even when reading throws.
        cursor?.close()
    }
}
