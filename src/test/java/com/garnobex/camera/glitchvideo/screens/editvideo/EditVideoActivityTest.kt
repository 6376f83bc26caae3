/*
 * Drives EditVideoActivity under Robolectric on a 10-second clip. open registers the clip with the
 * shadow media player and metadata retriever, builds the activity and sets the player's video size
 * before start. The helpers then click views and run the main looper task by task, so the UI
 * catches up. The tests check the playback controls, the glitch, filter and ratio tabs, the
 * preview renderer's vertices, and the VideoExport handed to the export screen.
 */
package com.garnobex.camera.glitchvideo.screens.editvideo

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.VideoExport
import com.garnobex.camera.glitchvideo.gl.VideoSurfaceView
import com.garnobex.camera.glitchvideo.screens.editvideo.tabglitch.GlitchVideoFragment
import com.garnobex.camera.glitchvideo.screens.export.ExportVideoActivity
import com.garnobex.camera.glitchvideo.utils.Constraint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
class EditVideoActivityTest {
    private lateinit var editor: EditVideoActivity

    /** Opens the editor on a 10 s video, 640x360 unless given; the test gives the player the video's size. */
    private fun open(width: Int = 640, height: Int = 360, rotation: String = "0") {
        val app = RuntimeEnvironment.getApplication()
        val path = File(app.cacheDir, "clip.mp4").apply { writeText("clip") }.path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation)
        val intent = Intent(app, EditVideoActivity::class.java).putExtra(Constraint.EXTRA_VIDEO, path)
        val controller = Robolectric.buildActivity(EditVideoActivity::class.java, intent).create()
        editor = controller.get()
        val player = shadowOf(editor.mp)
        // Set after create, once the player exists, and before start and resume bring up the
        // preview.
        ReflectionHelpers.setField(player, "videoWidth", width)
        ReflectionHelpers.setField(player, "videoHeight", height)
        controller.start().postCreate(null).resume().visible()
        idle()
    }

    /** Runs the main looper for ms of its time task by task: with the GL view laid out, idle() never ends here. */
    private fun idle(ms: Long = 100) {
        // The loop runs on SystemClock uptime, which the looper's tasks move forward, so
        // idle(4_000) stands for four seconds of playback time.
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) shadowOf(Looper.getMainLooper()).runOneTask()
    }

    private fun click(id: Int) {
        editor.findViewById<View>(id).performClick()
        idle()
    }

    private val preview get() = editor.findViewById<FrameLayout>(R.id.vvw).getChildAt(0) as VideoSurfaceView

    private fun icon(id: Int) = shadowOf(editor.findViewById<ImageView>(id).drawable).createdFromResId

    private fun row(list: Int, pos: Int) =
            editor.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(pos)!!.itemView

    private fun pick(list: Int, pos: Int, item: Int) {
        row(list, pos).findViewById<View>(item).performClick()
        idle()
    }

    /**
     * A row counts as picked when its tv_click view is visible; the glitch and filter tabs both
     * fill rc_filters.
     */
    private fun marked(pos: Int) = row(R.id.rc_filters, pos).findViewById<View>(R.id.tv_click).visibility == View.VISIBLE

    @Test
    fun previewPlaysPausesShowsTimesAndRewindsAtTheEnd() {
        open()
        // The total time comes out as HH:MM:SS from the 10_000 ms given to the player, and the
        // seek bar's max is in milliseconds.
        assertEquals("00:00:10", editor.findViewById<TextView>(R.id.tv_time_video).text.toString())
        assertEquals(10_000, editor.findViewById<AppCompatSeekBar>(R.id.sb_video).max)
        assertTrue(editor.mp!!.isPlaying)
        assertEquals(R.drawable.ic_pause, icon(R.id.img_play))

        click(R.id.img_play)
        assertFalse(editor.mp!!.isPlaying)
        assertEquals(R.drawable.ic_play, icon(R.id.img_play))
        preview.performClick()
        assertTrue(editor.mp!!.isPlaying)
        assertEquals(R.drawable.ic_pause, icon(R.id.img_play))

        idle(4_000)
        assertEquals("00:00:04", editor.findViewById<TextView>(R.id.tv_time_current).text.toString())
        assertEquals(editor.mp!!.currentPosition, editor.findViewById<AppCompatSeekBar>(R.id.sb_video).progress)

        // Seven more seconds pass the 10 s end, so the player is back at 0 and the button shows
        // play again.
        idle(7_000)
        assertEquals(0, editor.mp!!.currentPosition)
        assertEquals(R.drawable.ic_play, icon(R.id.img_play))
    }

    @Test
    fun glitchTabComesFirstAndSwitchesThePreviewsGlitch() {
        open()
        // The glitch list has 8 entries, and row 0 is marked when the editor opens.
        assertEquals(8, editor.findViewById<RecyclerView>(R.id.rc_filters).adapter!!.itemCount)
        assertTrue(marked(0))
        pick(R.id.rc_filters, 3, R.id.item_filter)
        // Picking row 3 sets the renderer's glitch shader and moves the mark from row 0 to row 3.
        assertEquals(R.raw.fragment_glitch3, preview.renderer.resGlitch)
        assertTrue(marked(3))
        assertFalse(marked(0))
    }

    @Test
    fun filterTabSwitchesThePreviewsFilterAndBackReturnsToGlitches() {
        open()
        click(R.id.iv_filter_tab)
        // The same list now holds 11 filters, and row 1 maps to fragment_filter4.
        assertEquals(11, editor.findViewById<RecyclerView>(R.id.rc_filters).adapter!!.itemCount)
        assertEquals(R.drawable.ic_filter, icon(R.id.iv_filter_tab))
        pick(R.id.rc_filters, 1, R.id.item_filter)
        assertEquals(R.raw.fragment_filter4, preview.renderer.resFilter)
        assertTrue(marked(1))

        // Back from the filter tab returns to the glitch fragment instead of leaving the editor,
        // and the tab icons swap back.
        editor.onBackPressed()
        idle()
        assertTrue(editor.supportFragmentManager.findFragmentById(R.id.fragment) is GlitchVideoFragment)
        assertEquals(R.drawable.ic_glitch, icon(R.id.iv_glitch_tab))
        assertEquals(R.drawable.ic_filter_noclick, icon(R.id.iv_filter_tab))
    }

    /** A phone's tall screen, where the preview's frame is taller than it is wide. */
    @Test @Config(qualifiers = "w360dp-h780dp")
    fun ratioTabRebuildsThePreviewAtThePickedShape() {
        // On a 360x780 dp screen the frame is taller than it is wide, so the square ratio in row 1
        // takes the frame's full width.
        open()
        click(R.id.iv_ratio_tab)
        assertEquals(5, editor.findViewById<RecyclerView>(R.id.rc_ratio).adapter!!.itemCount)
        val before = preview
        pick(R.id.rc_ratio, 1, R.id.img_ratio)
        // Each pick builds a new VideoSurfaceView instead of resizing the old one.
        assertNotSame(before, preview)
        assertEquals(preview.layoutParams.width, preview.layoutParams.height)
        assertEquals(editor.findViewById<View>(R.id.vvw).width, preview.layoutParams.width)
        pick(R.id.rc_ratio, 3, R.id.img_ratio)
        // Row 3 gives 16:9, checked to within 0.01, and that row now shows its picked icon,
        // ic_ratio4.
        assertEquals(16 / 9f, preview.layoutParams.width.toFloat() / preview.layoutParams.height, 0.01f)
        assertEquals(R.drawable.ic_ratio4, shadowOf(row(R.id.rc_ratio, 3).findViewById<ImageView>(R.id.img_ratio).drawable).createdFromResId)
    }

    @Test
    fun rotatedTallPreviewKeepsItsShapeWhenItsSurfaceChangesAgain() {
        // A 480x640 clip rotated by 90 degrees, with row 4 of the ratio list picked before the
        // surface is handed over.
        open(480, 640, "90")
        click(R.id.iv_ratio_tab)
        pick(R.id.rc_ratio, 4, R.id.img_ratio)
        // No GL thread runs here, so the test hands the renderer its surface as that thread would.
        val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        val size = preview.layoutParams
        preview.renderer.onSurfaceChanged(gl, size.width, size.height)
        val first = preview.getVerticesData()!!.toList()
        // Pause and resume hand it a new surface of the same size.
        preview.renderer.onSurfaceChanged(gl, size.width, size.height)
        // A second call at the same size must give exactly the same vertex data as the first.
        assertEquals(first, preview.getVerticesData()!!.toList())
    }

    @Test
    fun saveNeedsAPickThenExportsAtStandardOrHighQuality() {
        open()
        // With nothing picked, save shows a toast and opens no quality dialog.
        click(R.id.iv_save)
        assertEquals(editor.getString(R.string.mess_select_filter), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        pick(R.id.rc_filters, 3, R.id.item_filter)
        val width = preview.layoutParams.width
        val height = preview.layoutParams.height
        click(R.id.iv_save)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_standard).performClick()
        val standard = shadowOf(editor).nextStartedActivity
        assertEquals(ExportVideoActivity::class.java.name, standard.component!!.className)
        // Standard quality exports at the preview's own size. The source size of 640x360 and
        // rotation 0 come from open, and the filter stays fragment_filter because only a glitch
        // was picked.
        assertEquals(VideoExport(File(editor.getPathVideo()).path, width, height, 640, 360, 0,
                R.raw.fragment_filter, R.raw.fragment_glitch3),
                standard.getParcelableExtra<VideoExport>(Constraint.EXTRA_VIDEO_EXPORT))

        click(R.id.iv_save)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_high).performClick()
        val high = shadowOf(editor).nextStartedActivity.getParcelableExtra<VideoExport>(Constraint.EXTRA_VIDEO_EXPORT)!!
        // High quality scales the preview size by 1.5 and truncates to Int, e.g. a 360x203 preview
        // becomes 540x304.
        assertEquals(listOf((width * 1.5f).toInt(), (height * 1.5f).toInt()), listOf(high.widthView, high.heightView))
    }
}
