/*
 * Reads video lists from two places: the MediaStore index of device videos and the app's own
 * folder of saved clips. getVideos returns rows newest-added first with no thumbnails, leaving
 * callers to fetch each through getThumbVideo; getCollections opens every file itself, grabs a
 * middle frame as thumbnail and sorts by last modified, newest first. All of it is blocking I/O.
 */
package com.garnobex.camera.glitchvideo.data.source.local

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.MediaStore

import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.utils.Constraint

import java.io.File

object ContentProvider {
    /**
     * Column indexes into the cursor; they must match the order of the projection array in
     * getVideos.
     */
    private const val ID = 0
    private const val NAME = 1
    private const val DATA = 2
    private const val DURATION = 3
    private const val SIZE = 4
    @SuppressLint("Recycle")
    fun getVideos(context: Context): List<Video> {
        val videos = mutableListOf<Video>()
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE)
        val sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC"
        // query may return null, in which case the empty list is returned; use closes the cursor
        // even if the loop throws.
        val cursor = context.contentResolver.query(uri, projection, null, null, sortOrder)
        cursor?.use {
            while (it.moveToNext()) {
                val id = it.getLong(ID)
                val name = it.getString(NAME)
                val path = it.getString(DATA)
                val duration = it.getLong(DURATION)
                val size = it.getLong(SIZE)
                try {
                    val video = Video(id, name, path, duration, size)
                    // Integer division drops clips shorter than one second: 999 ms gives 0 and is
                    // skipped, 1000 ms gives 1 and is kept. Rows whose file is gone are skipped
                    // too.
                    if (duration / 1000 > 0 && File(path).exists()) {
                        videos.add(video)
                    }
                } catch (e: Exception) {
                }

            }
        }

        return videos
    }

    fun getCollections(): List<Video>? {
        val videos = mutableListOf<Video>()
        val folder = File(Constraint.PATH_VIDEO)
        // listFiles is null when the folder does not exist or cannot be read; that case and an
        // empty folder both return null rather than an empty list.
        val files: Array<File>? = folder.listFiles()
        if (files != null && files.isNotEmpty()) {
            for (file in files) {
                val mediaExtractor = MediaExtractor()
                try {
                    mediaExtractor.setDataSource(file.absolutePath)
                    for (i in 0 until mediaExtractor.trackCount) {
                        val mediaFormat = mediaExtractor.getTrackFormat(i)
                        // Only H.264 tracks yield an entry; a file that fails to parse is skipped
                        // and its extractor is still released.
                        if (mediaFormat.run { getString(MediaFormat.KEY_MIME) } == "video/avc") {
                            // KEY_DURATION is in microseconds, so dividing by 1000 gives
                            // milliseconds.
                            val duration: Long = mediaFormat.run { getLong(MediaFormat.KEY_DURATION) } / 1000
                            val metadataRetriever = MediaMetadataRetriever()
                            metadataRetriever.setDataSource(file.absolutePath)
                            // getFrameAtTime takes microseconds: half of duration ms is duration * 500.
                            videos.add(Video(name = file.name,
                                    path = file.absolutePath,
                                    duration = duration,
                                    date = file.lastModified(), size = file.length() / 1024 * 1000,
                                    thumb = metadataRetriever.getFrameAtTime(duration * 500)))
                            metadataRetriever.release()

                        }
                    }
                } catch (e: Exception) {
                }
                mediaExtractor.release()
            }
            videos.sortWith(kotlin.Comparator { t1, t2 -> t2.date.compareTo(t1.date) })
            return videos
        }
        return null
    }

    /**
     * Null when MediaStore has no thumbnail for the video.
     */
    fun getThumbVideo(context: Context, id: Long): Bitmap? {
        return MediaStore.Video.Thumbnails
                .getThumbnail(context.contentResolver, id,
                        MediaStore.Video.Thumbnails.MICRO_KIND, BitmapFactory.Options())
    }
}
