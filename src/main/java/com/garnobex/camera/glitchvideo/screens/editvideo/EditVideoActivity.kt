/*
 * Plays a video whose path comes from the launching intent, draws it through a VideoSurfaceView,
 * and lets the user choose a glitch, a filter and an aspect ratio from three tab fragments before
 * exporting. The fragments report each choice back through onChange. It stores the resource id or
 * ratio and either pushes it to the surface view or rebuilds the view at the new size. A
 * Handler-driven runnable polls the MediaPlayer every 10 ms to rewind at the end and to update the
 * clock text and seek bar. The player, the view and source sizes, the scales and the selected
 * resources are fields shared by all these listeners. The surface view exists only after the
 * prepared listener's posted block has run.
 */
package com.garnobex.camera.glitchvideo.screens.editvideo

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.AppCompatSeekBar
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.FilterVideo
import com.garnobex.camera.glitchvideo.data.model.GlitchVideo
import com.garnobex.camera.glitchvideo.data.model.VideoExport
import com.garnobex.camera.glitchvideo.dialogs.ProgressDialog
import com.garnobex.camera.glitchvideo.dialogs.QualityDialog
import com.garnobex.camera.glitchvideo.gl.VideoSurfaceView
import com.garnobex.camera.glitchvideo.screens.BaseActivity
import com.garnobex.camera.glitchvideo.screens.editvideo.tabfilter.FilterVideoFragment
import com.garnobex.camera.glitchvideo.screens.editvideo.tabglitch.GlitchVideoFragment
import com.garnobex.camera.glitchvideo.screens.editvideo.tabratio.RatioVideoFragment
import com.garnobex.camera.glitchvideo.screens.export.ExportVideoActivity
import com.garnobex.camera.glitchvideo.utils.Constraint
import com.garnobex.camera.glitchvideo.utils.helpers.format
import com.garnobex.camera.glitchvideo.widgets.TextViewMedium
import com.znitenda.A

/**
 * Serves as the EditVideoView for all three tab fragments, since each is created with
 * newInstance(this), and receives their selections in onChange.
 */
class EditVideoActivity : BaseActivity(), EditVideoView {

    /**
     * One listener handles the play button, the save button and the three tabs; each branch
     * matches the clicked view's id against a fresh findViewById lookup.
     */
    private val onClickTab = View.OnClickListener {
        when (it?.id) {
            findViewById<ImageView>(R.id.img_play).id -> {
                if (mp != null && (mp as MediaPlayer).isPlaying) {
                    findViewById<ImageView>(R.id.img_play).setImageResource(R.drawable.ic_play)
                    (mp as MediaPlayer).pause()
                } else {
                    findViewById<ImageView>(R.id.img_play).setImageResource(R.drawable.ic_pause)
                    mp?.start()
                }
            }
            findViewById<ImageView>(R.id.iv_save).id -> {

                // Saving is refused while the filter and glitch still hold the defaults assigned
                // in onCreate and no ratio is chosen; changing any one of the three opens the
                // quality dialog.
                if (resFilter == R.raw.fragment_filter && resGlitch == R.raw.fragment_glitch && isRatioNone) {
                    Toast.makeText(baseContext, getString(R.string.mess_select_filter), Toast.LENGTH_SHORT).show()
                } else {
                    qualityDialog.show()
                }

            }
            findViewById<ImageView>(R.id.iv_filter_tab).id -> {
                // Tab fragments are created lazily and then reused, and the isVisible check makes
                // a second tap on the active tab do nothing.
                if (filterFragment == null)
                    filterFragment = FilterVideoFragment.newInstance(this)

                val fragment = filterFragment!!
                if (fragment.isVisible) return@OnClickListener

                // Takes down whichever filter or ratio fragment is showing and dims its tab before
                // the new fragment replaces the container.
                removeFragment()

                // Added to the back stack so that Back returns to the glitch fragment, which
                // onBackPressed mirrors in the tab bar.
                supportFragmentManager.beginTransaction().replace(findViewById<FrameLayout>(R.id.fragment).id, fragment).addToBackStack(null).commit()

                findViewById<ImageView>(R.id.iv_filter_tab).setImageResource(R.drawable.ic_filter)
                findViewById<TextViewMedium>(R.id.tv_line_filter).setTextColor(resources.getColor(R.color.color_orange))
            }
            findViewById<ImageView>(R.id.iv_ratio_tab).id -> {
                if (ratioFragment == null)
                    ratioFragment = RatioVideoFragment.newInstance(this)

                val fragment = ratioFragment!!
                if (fragment.isVisible) return@OnClickListener

                removeFragment()

                A.f(this)
                supportFragmentManager.beginTransaction().replace(findViewById<FrameLayout>(R.id.fragment).id, fragment).addToBackStack(null)
                        .commit()

                findViewById<ImageView>(R.id.iv_ratio_tab).setImageResource(R.drawable.ic_ratio)
                findViewById<TextViewMedium>(R.id.tv_line_ratio).setTextColor(resources.getColor(R.color.color_orange))
            }
            findViewById<ImageView>(R.id.iv_glitch_tab).id -> {
                if (glitchFragment == null)
                    glitchFragment = GlitchVideoFragment.newInstance(this)

                val fragment = glitchFragment!!
                if (fragment.isVisible) return@OnClickListener

                // Popping the back stack in removeFragment() brings the glitch tab back
                removeFragment()

                findViewById<ImageView>(R.id.iv_glitch_tab).setImageResource(R.drawable.ic_glitch)
                findViewById<TextViewMedium>(R.id.tv_line_glitch).setTextColor(resources.getColor(R.color.color_orange))
            }
        }
    }

    /**
     * Replaced by a new instance on every ratio change, so code must read this field each time
     * rather than keep a reference.
     */
    private lateinit var videoview: VideoSurfaceView

    private var glitchFragment: GlitchVideoFragment? = null
    private var filterFragment: FilterVideoFragment? = null
    private var ratioFragment: RatioVideoFragment? = null

    private lateinit var qualityDialog: QualityDialog
    private lateinit var dialog: ProgressDialog

    /**
     * These two drive the polling loop started in handleLoopVideo and are cleared in onDestroy.
     */
    private var videoHandle: Handler? = null
    private var videoRunnable: Runnable? = null
    var mp: MediaPlayer? = null
    var duration = 0
    /**
     * Polling interval in milliseconds for the playback loop.
     */
    private val DELAY = 10.toLong()
    /**
     * Size of the surface view inside the vvw container as computed by updateWidthHeightVideoView;
     * the export size is also derived from it.
     */
    var heightView: Int = 0
    var widthView: Int = 0
    /**
     * Source frame size as reported by the prepared player.
     */
    var widthMP = 0
    var heightMP = 0
    var orientation = 0
    var resGlitch = 0
    var resFilter = 0

    /**
     * Width over height of the first fitted view, reused whenever the ratio tab reports 0.
     */
    var ratioVideo: Float = 1.toFloat()
    var scaleX = 1.toFloat()
    var scaleY = 1.toFloat()
    private var isSupport3Es = true
    /**
     * Stays true until the ratio tab reports a nonzero ratio, and becomes true again when it
     * reports 0.
     */
    private var isRatioNone = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_video)

        val am: ActivityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val config = am.deviceConfigurationInfo

        // OpenGL ES 3.0 or newer
        isSupport3Es = config.reqGlEsVersion >= 0x30000

        // Defaults are assigned before setupView because the first surface view and the save check
        // read them.
        resGlitch = R.raw.fragment_glitch

        resFilter = R.raw.fragment_filter

        setupView()

        A.f(this)
    }

    /**
     * Only pauses; the player is stopped and released in onDestroy.
     */
    override fun onPause() {
        super.onPause()
        if (mp != null)
            if ((mp as MediaPlayer).isPlaying)
                (mp as MediaPlayer).pause()
    }

    /**
     * After super pops the top fragment, the bar is reset to the glitch tab highlighted and the
     * other two dimmed, matching the fragment the back stack returns to.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        findViewById<ImageView>(R.id.iv_filter_tab).setImageResource(R.drawable.ic_filter_noclick)
        findViewById<TextViewMedium>(R.id.tv_line_filter).setTextColor(resources.getColor(R.color.color_white_dark))

        findViewById<ImageView>(R.id.iv_glitch_tab).setImageResource(R.drawable.ic_glitch)
        findViewById<TextViewMedium>(R.id.tv_line_glitch).setTextColor(resources.getColor(R.color.color_orange))

        findViewById<ImageView>(R.id.iv_ratio_tab).setImageResource(R.drawable.ic_ratio_noclick)
        findViewById<TextViewMedium>(R.id.tv_line_ratio).setTextColor(resources.getColor(R.color.color_white_dark))
    }

    override fun onDestroy() {
        super.onDestroy()

        // Callbacks are removed before the player is released so that the polling runnable cannot
        // run against a stopped, released player.
        if (videoHandle != null) videoHandle!!.removeCallbacksAndMessages(null)
        videoHandle = null
        videoRunnable = null
        mp?.stop()
        mp?.release()
    }

    /**
     * The !! throws if the activity was started without EXTRA_VIDEO.
     */
    override fun getPathVideo() = intent.getStringExtra(Constraint.EXTRA_VIDEO)!!

    /**
     * Dispatches on the runtime type of the selection: FilterVideo and GlitchVideo update the view
     * in place, while a Float rebuilds it.
     */
    override fun <T> onChange(res: T) {
        when (res) {
            is FilterVideo -> {
                resFilter = res.resFilter
                videoview.onChangeFilter(resFilter)
            }

            is GlitchVideo -> {
                resGlitch = res.res
                videoview.onChangeGlitch(resGlitch)
            }
            is Float -> {
                var ratioTmp: Float = res
                // A ratio of 0 means none, so the view falls back to ratioVideo; a first fit of
                // 1080x607, for example, restores about 1.779.
                if (res == 0f) {
                    isRatioNone = true
                    ratioTmp = ratioVideo
                } else {
                    isRatioNone = false
                }
                findViewById<FrameLayout>(R.id.vvw).post {
                    // The chosen ratio is fitted against the current view's ratioVideo as the
                    // default, with isRatioNone deciding the portrait scaling case.
                    updateWidthHeightVideoView(ratioTmp, videoview.ratioVideo,
                            findViewById<FrameLayout>(R.id.vvw).width, findViewById<FrameLayout>(R.id.vvw).height, isRatioNone
                    )
                    // A fresh view is built with the new scales and the current filter and glitch,
                    // then swapped in; removeAllViews drops the old one.
                    videoview = VideoSurfaceView(baseContext, isSupport3Es, mp as MediaPlayer, scaleX,
                            scaleY, widthMP.toFloat() / heightMP, resFilter, resGlitch, orientation, isRatioNone)
                    val params = FrameLayout.LayoutParams(widthView, heightView)
                    params.gravity = Gravity.CENTER
                    videoview.layoutParams = params

                    videoview.onResume()

                    findViewById<FrameLayout>(R.id.vvw).removeAllViews()

                    findViewById<FrameLayout>(R.id.vvw).addView(videoview)
                    videoview.setOnClickListener {
                        if (mp != null && (mp as MediaPlayer).isPlaying) {
                            (mp as MediaPlayer).pause()
                        } else {
                            mp?.start()
                        }
                    }
                }
            }
        }
    }

    private fun setupView() {
        dialog = ProgressDialog(this)

        // Both quality choices build the same VideoExport except for the output size; High scales
        // it by 1.5 and truncates, so 1080x607 becomes 1620x910.
        qualityDialog = QualityDialog(this, object : QualityDialog.OnClickDialog {
            override fun onStandard() {
                val videoExport = VideoExport(getPathVideo(), widthView, heightView, widthMP, heightMP,
                        orientation, resFilter, resGlitch)
                val intent = Intent(this@EditVideoActivity, ExportVideoActivity::class.java)
                intent.putExtra(Constraint.EXTRA_VIDEO_EXPORT, videoExport)
                startActivity(intent)

                overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
            }

            override fun onHigh() {
                val videoExport = VideoExport(getPathVideo(), (widthView * 1.5f).toInt(), (heightView * 1.5f).toInt(), widthMP, heightMP,
                        orientation, resFilter, resGlitch)
                val intent = Intent(this@EditVideoActivity, ExportVideoActivity::class.java)
                intent.putExtra(Constraint.EXTRA_VIDEO_EXPORT, videoExport)
                startActivity(intent)

                overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
            }
        })


        setupVideoView()

        findViewById<ImageView>(R.id.iv_glitch_tab).setOnClickListener(onClickTab)
        findViewById<ImageView>(R.id.iv_filter_tab).setOnClickListener(onClickTab)
        findViewById<ImageView>(R.id.iv_ratio_tab).setOnClickListener(onClickTab)
        findViewById<ImageView>(R.id.iv_save).setOnClickListener(onClickTab)
        findViewById<ImageView>(R.id.img_play).setOnClickListener(onClickTab)

        // The glitch fragment is the starting tab and is not on the back stack, so popping a
        // filter or ratio fragment returns to it.
        glitchFragment = GlitchVideoFragment.newInstance(this)
        supportFragmentManager.beginTransaction().replace(findViewById<FrameLayout>(R.id.fragment).id, glitchFragment!!).commit()
    }

    private fun setupVideoView() {
        // getOrientationVideo also writes the orientation field itself; this assignment keeps the
        // value it returns.
        orientation = getOrientationVideo(getPathVideo())

        // The player is prepared synchronously and started at the end of this method, with the
        // play icon switched to pause.
        mp = MediaPlayer()

        (mp as MediaPlayer).setDataSource(getPathVideo())
        (mp as MediaPlayer).prepare()
        (mp as MediaPlayer).setOnPreparedListener {

            widthMP = it.videoWidth
            heightMP = it.videoHeight
            // Duration is in milliseconds; 3,725,000 ms, for example, is 3725 s and formats as
            // 01:02:05.
            duration = it.duration
            // hh:mm:ss
            findViewById<TextViewMedium>(R.id.tv_time_video).text = String.format("%02d:%02d:%02d",
                    (duration / 3600 / 1000),
                    ((duration / 1000).toDouble() % 3600).toInt() / 60,
                    ((duration / 1000).toDouble() % 3600).toInt() % 60)
            // The seek bar range is in milliseconds, matching the currentPosition that the polling
            // loop writes as progress.
            findViewById<AppCompatSeekBar>(R.id.sb_video).max = duration

            // Deferred with post so the container's width and height are read later rather than
            // during onCreate.
            findViewById<FrameLayout>(R.id.vvw).post {
                // On the first fit the requested ratio and the default are both the source ratio,
                // with isNormal true: 1920x1080 gives scales 1 and 1, while 1080x1920 (0.5625)
                // matches its default and gives scaleX 0.5625 and scaleY 1.
                updateWidthHeightVideoView(
                        widthMP.toFloat() / heightMP, widthMP.toFloat() / heightMP, findViewById<FrameLayout>(R.id.vvw).width, findViewById<FrameLayout>(R.id.vvw).height, true
                )
                videoview = VideoSurfaceView(baseContext, isSupport3Es, it, scaleX,
                        scaleY, widthMP.toFloat() / heightMP, resFilter, resGlitch, orientation, true)

                val params = FrameLayout.LayoutParams(widthView, heightView)
                params.gravity = Gravity.CENTER
                videoview.layoutParams = params

                videoview.onResume()

                // Taken from the truncated view size, so it can differ slightly from the source
                // ratio, for example 1080/607 ≈ 1.779 against 1.778.
                ratioVideo = widthView.toFloat() / heightView
                videoview.ratioVideo = ratioVideo

                findViewById<FrameLayout>(R.id.vvw).addView(videoview)
                videoview.setOnClickListener { v ->
                    if (mp != null && (mp as MediaPlayer).isPlaying) {
                        findViewById<ImageView>(R.id.img_play).setImageResource(R.drawable.ic_play)
                        (mp as MediaPlayer).pause()
                    } else {
                        findViewById<ImageView>(R.id.img_play).setImageResource(R.drawable.ic_pause)
                        mp?.start()
                    }
                }
            }

            // The polling loop starts from the prepared listener.
            handleLoopVideo()
        }
        mp!!.start()
        findViewById<ImageView>(R.id.img_play).setImageResource(R.drawable.ic_pause)
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun getOrientationVideo(videoPath: String) : Int{
        // Rotation stays 0 if the file cannot be read or the metadata value cannot be parsed,
        // since the exception is swallowed.
        var rotation = 0
        val metaRetriever = MediaMetadataRetriever()
        try {
            metaRetriever.setDataSource(videoPath)
            // The rotation key is read only on API 17 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                orientation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
            }
            rotation = orientation
        } catch (e: Exception) {
        }
        // Released after the try, so an unreadable file frees it too.
        metaRetriever.release()
        return rotation
    }

    /**
     * Fits the view inside w x h. A ratio wider than the container fills the width, any other
     * fills the height. Example: w=1080, h=1500, ratioM=1.778 gives 1080x607; ratioM=1 gives
     * 1080x1080; ratioM=0.5625 gives 843x1500.
     */
    fun updateWidthHeightVideoView(ratioM: Float, rateDefault: Float, w: Int, h: Int, isNormal: Boolean) {

        if (ratioM > w.toFloat() / h) {

            widthView = w
            heightView = (widthView * 1f / ratioM).toInt()

        } else if (ratioM < 1) {
            heightView = h
            widthView = (heightView * ratioM).toInt()
        } else {
            heightView = h
            widthView = (heightView * ratioM).toInt()
        }

        // For a landscape default only Y is scaled, by ratioM / rateDefault; a default of 1.778
        // with a chosen ratio of 1 gives scaleY 0.5625.
        if (rateDefault > 1) {
            scaleX = 1f
            scaleY = (1 / (rateDefault / ratioM))
        } else if (rateDefault <= 1) {

            // Ratios are compared through format(2) rather than with ==.
            if (ratioM.format(2) == rateDefault.format(2)) {
                scaleX = rateDefault
                scaleY = 1f
            } else {

                // When the default and the chosen ratio are both portrait and a real ratio is
                // chosen, X keeps 1 and Y takes the default; a 0.5625 default with a 0.8 choice
                // gives scaleX 1 and scaleY 0.5625.
                if (ratioM < 1 && rateDefault < 1 && !isNormal) {
                    scaleX = 1f
                    scaleY = rateDefault
                } else {
                    scaleX = rateDefault
                    scaleY = 1f
                }

            }
        } else if (ratioM >= 1) {
            scaleX = rateDefault
            scaleY = 1f
        } else {
            scaleX = ratioM
            scaleY = ratioM
        }


    }

    /**
     * Each tick checks for the end of the video, writes the clock text, reposts itself and then
     * sets the seek bar progress.
     */
    fun handleLoopVideo() {
        videoHandle = Handler()
        videoRunnable = object : Runnable {
            override fun run() {

                if (mp != null) {
                    // Once the position reaches the duration taken in the prepared listener, the
                    // player is rewound to 0 and the icon shows play.
                    if (mp?.currentPosition !!>= duration) {
                        mp?.seekTo(0)
                        findViewById<ImageView>(R.id.img_play).setImageResource(R.drawable.ic_play)
                    }
                }

                // With no player the clock reads 00:00:00.
                findViewById<TextViewMedium>(R.id.tv_time_current).text = if (mp != null)
                    String.format("%02d:%02d:%02d",
                            (mp!!.currentPosition / 3600 / 1000),
                            ((mp!!.currentPosition / 1000).toDouble() % 3600).toInt() / 60,
                            ((mp!!.currentPosition / 1000).toDouble() % 3600).toInt() % 60)
                else String.format("%02d:%02d:%02d",
                        (0 / 3600 / 1000),
                        ((0 / 1000).toDouble() % 3600).toInt() / 60,
                        ((0 / 1000).toDouble() % 3600).toInt() % 60)

                // Reposted before the seek bar update so the loop keeps its 10 ms cadence.
                videoHandle?.postDelayed(this, DELAY)

                findViewById<AppCompatSeekBar>(R.id.sb_video).progress = mp !!.currentPosition
            }
        }
        videoHandle?.postDelayed(videoRunnable, DELAY)
    }

    /**
     * Only the first visible fragment among filter and ratio is removed, popped and dimmed before
     * returning; if neither is showing, the glitch fragment was current, so only its tab is
     * dimmed.
     */
    private fun removeFragment() {
        if (filterFragment != null) {
            val fragment = filterFragment!!
            if (fragment.isVisible) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
                // Popping also undoes the replace transaction that put this fragment on the back
                // stack.
                supportFragmentManager.popBackStack()

                findViewById<ImageView>(R.id.iv_filter_tab).setImageResource(R.drawable.ic_filter_noclick)
                findViewById<TextViewMedium>(R.id.tv_line_filter).setTextColor(resources.getColor(R.color.color_white_dark))
                return
            }
        }

        if (ratioFragment != null) {
            val fragment = ratioFragment!!
            if (fragment.isVisible) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
                supportFragmentManager.popBackStack()

                findViewById<ImageView>(R.id.iv_ratio_tab).setImageResource(R.drawable.ic_ratio_noclick)
                findViewById<TextViewMedium>(R.id.tv_line_ratio).setTextColor(resources.getColor(R.color.color_white_dark))
                return
            }
        }

        findViewById<ImageView>(R.id.iv_glitch_tab).setImageResource(R.drawable.ic_glitch_noclick)
        findViewById<TextViewMedium>(R.id.tv_line_glitch).setTextColor(resources.getColor(R.color.color_white_dark))

    }
}
