/*
 * Exercises the two tabs of the video list screen. The videos tab reads the MediaStore entries
 * added through addVideo, leaves out the 900 ms clip and the entry whose file is gone, and shows
 * the rest newest first with square thumbnails. Tapping a row opens the editor on that row's path.
 * The collections tab lists the files in the export folder that carry a video track, newest
 * modification first, and each row can be opened, shared through a content uri, or deleted after a
 * confirmation dialog. An empty text appears once no rows are left. Lists fill asynchronously, so
 * each check waits for the adapter first.
 */
package com.garnobex.camera.glitchvideo.screens.video

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.addVideo
import com.garnobex.camera.glitchvideo.screens.editvideo.EditVideoActivity
import com.garnobex.camera.glitchvideo.screens.video.tabvideo.VideoAdpater
import com.garnobex.camera.glitchvideo.utils.Constraint
import com.garnobex.camera.glitchvideo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaStore
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideosActivityTest {
    private fun start() = Robolectric.buildActivity(VideosActivity::class.java).setup().get()

    /**
     * Only rows the RecyclerView has laid out have holders, so this throws for a position that is
     * not yet bound.
     */
    private fun RecyclerView.row(pos: Int) = findViewHolderForAdapterPosition(pos)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun videosTabListsThePhonesVideosNewestFirstWithSquareThumbnails() {
        // Every thumbnail query returns this 320x240 bitmap, and its 4:3 shape shows whether the
        // list makes it square.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
        // The arguments are name, duration in ms, size in bytes and an ordering value. The higher
        // ordering values belong to the newer entries.
        addVideo("older.mp4", 5_000, 1_024_000, 100)
        val (_, newer) = addVideo("newer.mp4", 3_725_000, 2_048_000, 200)
        addVideo("short.mp4", 900, 1_024_000, 300)
        // The MediaStore entry stays but its file is deleted, so the entry can only be left out if
        // the list checks the file.
        File(addVideo("gone.mp4", 5_000, 1_024_000, 400).second).delete()

        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.rc_videos)
        val adapter = list.adapter as VideoAdpater
        // Two rows must remain, and waiting for the second thumbnail ensures the loading has
        // finished.
        waitFor { adapter.itemCount == 2 && adapter.getItemVideo(1).thumb != null }
        assertEquals("newer.mp4", list.row(0).text(R.id.tv_name))
        // 3,725,000 ms is 3,725 s, which is 1 h 2 min 5 s.
        assertEquals("01:02:05", list.row(0).text(R.id.tv_duration))
        // 2,048,000 bytes is shown with one decimal as 2.0 Mb.
        assertEquals("2.0 Mb", list.row(0).text(R.id.tv_size))
        // The thumbnail's width and height must both equal this dimension in pixels.
        val side = activity.resources.getDimensionPixelSize(R.dimen._40sdp)
        val thumb = adapter.getItemVideo(0).thumb!!
        assertEquals(listOf(side, side), listOf(thumb.width, thumb.height))

        list.row(0).performClick()
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(EditVideoActivity::class.java.name, editor.component!!.className)
        assertEquals(newer, editor.getStringExtra(Constraint.EXTRA_VIDEO))
    }

    /**
     * Writes a placeholder export with a given modification time and registers a 5 s H.264 track
     * for its path, plus a frame for the thumbnail.
     */
    private fun export(folder: File, name: String, date: Long) = File(folder, name).apply {
        writeText(name)
        // The modification time is the sort key, so the later date must be listed first.
        setLastModified(date)
        val format = MediaFormat.createVideoFormat("video/avc", 640, 360)
        format.setLong(MediaFormat.KEY_DURATION, 5_000_000)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(0))
        // The middle of the 5 s clip, in microseconds.
        ShadowMediaMetadataRetriever.addFrame(path, 2_500_000, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
    }

    @Test
    fun collectionsTabListsSharesAndDeletesTheExports() {
        // Starting from an empty folder means only the files created here can be listed.
        val folder = File(Constraint.PATH_VIDEO).apply { deleteRecursively(); mkdirs() }
        // PATH_VIDEO is fixed at its first use, which may be an earlier test's storage.
        ShadowEnvironment.setExternalStorageDirectory(folder.parentFile!!.toPath())
        val old = export(folder, "old.mp4", 1_000_000)
        val new = export(folder, "new.mp4", 2_000_000)
        // This file has no registered track, and the later counts of 1 and then 0 show that the
        // tab leaves it out.
        File(folder, "notes.txt").writeText("no video track")

        val activity = start()
        activity.findViewById<View>(R.id.tv_collections).performClick()
        waitFor { activity.findViewById<RecyclerView>(R.id.rc_videos).findViewHolderForAdapterPosition(1) != null }
        val list = activity.findViewById<RecyclerView>(R.id.rc_videos)
        assertEquals("new.mp4", list.row(0).text(R.id.tv_name))
        // 5,000,000 µs is 5 s.
        assertEquals("00:00:05", list.row(0).text(R.id.tv_duration))
        // The second row's thumbnail comes from the frame registered at the clip's middle.
        assertNotNull(list.row(1).findViewById<ImageView>(R.id.img_thumb).drawable)

        list.row(0).performClick()
        assertEquals(new.path, shadowOf(activity).nextStartedActivity.getStringExtra(Constraint.EXTRA_VIDEO))

        list.row(0).findViewById<View>(R.id.img_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared through a content uri under the app's provider authority, and the
        // uri's last segment keeps the file name.
        assertEquals("com.garnobex.camera.glitchvideo.provider", uri.authority)
        assertEquals("new.mp4", uri.lastPathSegment)

        list.row(0).findViewById<View>(R.id.img_delete).performClick()
        // Cancel must close the dialog and leave the file in place.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(new.exists())
        list.row(0).findViewById<View>(R.id.img_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_remove).performClick()
        // Removal is awaited through the adapter count before the file is checked.
        waitFor { list.adapter!!.itemCount == 1 }
        assertFalse(new.exists())
        // With one export still listed, the empty text stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_empty).visibility)

        list.row(0).findViewById<View>(R.id.img_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_remove).performClick()
        waitFor { list.adapter!!.itemCount == 0 }
        assertFalse(old.exists())
        // Removing the last export leaves no rows, so the empty text shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun collectionsTabShowsTheEmptyTextForAnEmptyFolder() {
        File(Constraint.PATH_VIDEO).apply { deleteRecursively(); mkdirs() }
        val activity = start()
        activity.findViewById<View>(R.id.tv_collections).performClick()
        // This wait is the test's only check, and it passes once the empty text becomes visible.
        waitFor { activity.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
    }
}
