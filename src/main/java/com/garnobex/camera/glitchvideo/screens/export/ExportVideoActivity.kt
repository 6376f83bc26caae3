/*
 * Runs the video export screen. On creation it reads a VideoExport parcel from the launching
 * intent, picks a new output path and starts an ExportVideoTask on that path. It then fills the
 * name and size labels and loads an ad banner. The task reports back through exportListener, which
 * shows percentage progress and, on either outcome, opens VideosActivity in a cleared task.
 * pathOut must be assigned before showInfor runs, because the name label is cut from it.
 */
package com.garnobex.camera.glitchvideo.screens.export

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.garnobex.camera.glitchvideo.Ads
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.VideoExport
import com.garnobex.camera.glitchvideo.screens.BaseActivity
import com.garnobex.camera.glitchvideo.screens.video.VideosActivity
import com.garnobex.camera.glitchvideo.utils.Constraint
import com.garnobex.camera.glitchvideo.utils.Utils
import kotlinx.android.synthetic.main.activity_export_video.*

class ExportVideoActivity : BaseActivity(), ExportVideoView {
    // Set in onCreate before any reader; reading it before that assignment throws
    // UninitializedPropertyAccessException.
    private lateinit var pathOut: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        setContentView(R.layout.activity_export_video)
        val videoExport = getVideoIntent()
        // Must come before the task and showInfor, which both use pathOut.
        pathOut = Utils.creatVideo()
        // The task works off the main thread; execute passes the source path as params[0] and the
        // output path as params[1], the order doInBackground indexes by.
        ExportVideoTask(
            baseContext,
            videoExport.resFilter,
            videoExport.resGlitch,
            videoExport.widthView,
            videoExport.heightView,
            videoExport.widthVideo,
            videoExport.heightVideo,
            videoExport.orientation,
            exportListener
        ).execute(
            videoExport.path,
            pathOut
        )

        showInfor(videoExport)
        ads()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies the hide flags on every focus gain, so the bars are hidden again after another
        // window, such as a dialog, took focus.
        if (hasFocus) {
            val view = window.decorView
            val uiOptions =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            view.systemUiVisibility = uiOptions
        }
    }

    override fun getVideoIntent(): VideoExport =
        intent.getParcelableExtra(Constraint.EXTRA_VIDEO_EXPORT)

    override fun showInfor(videoExport: VideoExport) {
        // Shows only the text after the last slash; with no slash, lastIndexOf gives -1 and the
        // whole path is shown.
        tv_name1.setText(pathOut.substring(pathOut.lastIndexOf("/") + 1))
        // The size labels show the view size passed in VideoExport, not the source video size.
        tv_width1.setText(videoExport.widthView.toString() + "")
        tv_height1.setText(videoExport.heightView.toString() + "")
    }

    private fun ads() {
        // The banner container stays visible only while an ad is loaded or opened, and collapses
        // on error.
        Ads.b(this, rlads, object : Ads.OnAdsListener {
            override fun onAdLoaded() {
                rlads.visibility = View.VISIBLE
            }

            override fun onError() {
                rlads.visibility = View.GONE
            }

            override fun onAdOpened() {
                rlads.visibility = View.VISIBLE
            }
        })
    }

    private val exportListener: ExportVideoTask.ExportListener = object : ExportVideoTask.ExportListener {

        override fun onProgress(pt: Int) {
            tv_progress1.setText("$pt%...")
        }

        override fun onSuccess(output: String) {
            // Both outcomes clear the task, so this activity leaves the back stack and Back cannot
            // return to a finished export.
            startActivity(
                Intent(this@ExportVideoActivity, VideosActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            this@ExportVideoActivity.overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
        }

        override fun onFail() {
            // The toast is shown before navigating so the user sees the failure while the next
            // screen opens.
            Toast.makeText(baseContext, getString(R.string.fail), Toast.LENGTH_SHORT).show()
            startActivity(
                Intent(this@ExportVideoActivity, VideosActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            this@ExportVideoActivity.overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
        }

    }


}
