/*
 * Drives the export screen and its background task under Robolectric, where there is no GPU and no
 * hardware codec, so every export ends in failure. clip() writes a placeholder file and registers
 * a 10 s 640x360 H.264 track for its path with the shadow MediaExtractor, and both tests feed that
 * clip in. The first test checks the screen's labels. It then pushes a progress value through the
 * activity's private listener and waits for the failure path to toast and reopen the video list.
 * The second test runs the task until it fails, then calls its progress hook by reflection to
 * check how frame numbers map to percentages.
 */
package com.garnobex.camera.glitchvideo.screens.export

import android.content.Intent
import android.media.MediaFormat
import android.view.View
import android.widget.TextView
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.VideoExport
import com.garnobex.camera.glitchvideo.screens.video.VideosActivity
import com.garnobex.camera.glitchvideo.utils.Constraint
import com.garnobex.camera.glitchvideo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportVideoActivityTest {
    /**
     * This is a getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A 10 s H.264 clip on the phone, as the extractor sees it; the frame rate is left unknown. */
    private fun clip(): String {
        // The file only has to exist. Its contents are never decoded, because the extractor shadow
        // answers from the track registered below under the same path.
        val path = File(app.cacheDir, "clip.mp4").apply { writeText("clip") }.path
        val format = MediaFormat.createVideoFormat("video/avc", 640, 360)
        format.setLong(MediaFormat.KEY_DURATION, 10_000_000)
        // The empty byte array is the track's sample data, so the track carries a duration and
        // size but no samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(0))
        return path
    }

    @Test
    fun showsTheOutputRunsTheExportAndReturnsToTheListAfterAFailToast() {
        // Creating the output folder first means a file left behind by the failed export would
        // show up in the check at the end.
        File(Constraint.PATH_VIDEO).mkdirs()
        // The first pair, 480x270, is what the screen must show as the output width and height.
        // The second pair matches the clip's track size.
        val export = VideoExport(clip(), 480, 270, 640, 360, 0, R.raw.fragment_filter1, R.raw.fragment_glitch1)
        val intent = Intent(app, ExportVideoActivity::class.java).putExtra(Constraint.EXTRA_VIDEO_EXPORT, export)
        val activity = Robolectric.buildActivity(ExportVideoActivity::class.java, intent).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // The output name is generated, so only its pattern is checked. The same label text is
        // used at the end to look for a leftover file.
        assertTrue(text(R.id.tv_name1), text(R.id.tv_name1).matches(Regex("VGlitch_\\d+\\.mp4")))
        assertEquals(listOf("480", "270"), listOf(text(R.id.tv_width1), text(R.id.tv_height1)))
        // The ad container must be hidden, because the banner loader answers every request with
        // onError.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlads).visibility)

        // exportListener is private, so it is reached by reflection. Calling onProgress directly
        // checks the label's format without waiting for real frames.
        val listener = activity.javaClass.getDeclaredField("exportListener").apply { isAccessible = true }
        (listener.get(activity) as ExportVideoTask.ExportListener).onProgress(42)
        assertEquals("42%...", text(R.id.tv_progress1))

        // No GPU or hardware codec here, so the export fails and nothing is left in the folder.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(app.getString(R.string.fail), ShadowToast.getTextOfLatestToast())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(VideosActivity::class.java.name, next.component!!.className)
        // CLEAR_TASK drops the export screen from the back stack instead of leaving it under the
        // list.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(File(Constraint.PATH_VIDEO, text(R.id.tv_name1)).exists())
    }

    @Test
    fun taskCountsTheFramesAndCapsProgressAtNinetyNine() {
        val progress = mutableListOf<Int>()
        var failed = false
        // The task takes two shader resources, an output size, an input size and a final 0, plus a
        // listener that records every percentage and the failure.
        val task = ExportVideoTask(app, R.raw.fragment_filter, R.raw.fragment_glitch1, 640, 360, 640, 360, 0,
                object : ExportVideoTask.ExportListener {
                    override fun onSuccess(output: String) {}
                    override fun onProgress(pt: Int) { progress += pt }
                    override fun onFail() { failed = true }
                })
        task.execute(clip(), File(app.cacheDir, "out.mp4").path)
        // Only the failure is awaited. The frame count and the progress mapping are checked
        // afterwards, without a working encoder.
        waitFor { failed }
        // 280 is the 10,000,000 µs duration at 28 frames per second, and it is the count treated
        // as 100% below.
        assertEquals(280, task.getFrameCountVideo(clip()))

        // The encoder's frame numbers, as the export hands them on: 10 s at the default 28 fps.
        val update = ExportVideoTask::class.java.getDeclaredMethod("onProgressUpdate", Array<Int?>::class.java)
        update.isAccessible = true
        for (frame in listOf(70, 140, 280, 300)) update.invoke(task, arrayOf<Int?>(frame))
        // 70/280 gives 25 and 140/280 gives 50. Frame 280 (100%) and frame 300 (about 107%) both
        // report 99, so progress alone never reaches 100.
        assertEquals(listOf(25, 50, 99, 99), progress)
    }
}
