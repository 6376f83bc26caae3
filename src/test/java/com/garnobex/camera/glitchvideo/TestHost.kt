package com.garnobex.camera.glitchvideo

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part of the tests: a video on the phone, as a file and a MediaStore row, and the main
 * looper that a phone runs while the app's background tasks work.
 */
fun addVideo(name: String, duration: Long, size: Long, date: Long): Pair<Uri, String> {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, name)
        put(MediaStore.Video.Media.DURATION, duration)
        put(MediaStore.Video.Media.SIZE, size)
    })!!
    // The store stamps its own date on insert.
    resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.DATE_ADDED, date) }, null, null)
    val path = resolver.query(uri, arrayOf(MediaStore.Video.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
    File(path).apply { parentFile!!.mkdirs() }.createNewFile()
    return Pair(uri, path)
}

/** Runs the main looper until the condition holds, as a phone would while a task works. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
