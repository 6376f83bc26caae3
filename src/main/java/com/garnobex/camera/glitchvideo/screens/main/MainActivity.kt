/*
 * Serves as the home screen with two taps: one opens the video list once storage permission is
 * held, the other starts the system video recorder once camera permission is held. Each tap goes
 * through checkPermission, which either proceeds at once or asks the user and leaves the rest to
 * onRequestPermissionsResult, matched by request code. A finished recording comes back through
 * onActivityResult, where its URI becomes a file path that is handed to EditVideoActivity. The
 * window is kept full screen throughout, and an ad banner is loaded into rlads when the screen is
 * created.
 */
package com.garnobex.camera.glitchvideo.screens.main

import android.Manifest
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.garnobex.camera.glitchvideo.Ads
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.screens.BaseActivity
import com.garnobex.camera.glitchvideo.screens.editvideo.EditVideoActivity
import com.garnobex.camera.glitchvideo.screens.video.VideosActivity
import com.garnobex.camera.glitchvideo.utils.Constraint
import com.garnobex.camera.glitchvideo.utils.Utils
import com.garnobex.camera.glitchvideo.utils.helpers.getRealPathFromURI
import com.znitenda.ZAndroidSDK
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    // These request codes must differ from each other so that onRequestPermissionsResult and
    // onActivityResult can tell which flow a callback belongs to.
    val PERMISSIOM_REQUEST_CODE = 100
    val PERMISSIOM_CAMERA_REQUEST_CODE = 200
    val CAPTURE_VIDEO = 300
    val PERMISSION = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    val PERMISSION_CAMERA = arrayOf(Manifest.permission.CAMERA)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag and the mask are the same value, so both flags are turned on and no other
        // window flag changes; they are set before the layout is inflated.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        setContentView(R.layout.activity_main)
        img_glitch.setOnClickListener(onClick)
        img_camera.setOnClickListener(onClick)
        // Storage access is asked for on launch, and a grant lands in onRequestPermissionsResult,
        // which calls Utils.creatFolder.
        checkPermission(PERMISSION, PERMISSIOM_REQUEST_CODE)
        ads()
    }

    // The immersive flags are set again each time the window gets focus back, so the bars hidden
    // here stay hidden after a dialog or another screen has been in front.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus)
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Android delivers an empty grantResults array for an interrupted request, and this counts
        // as a refusal; only the first entry is read. A storage grant here does not open the video
        // list, so the user has to tap again.
        if (requestCode == PERMISSIOM_REQUEST_CODE && grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Utils.creatFolder()
            ZAndroidSDK.onPermissionGranted(this)
            ZAndroidSDK.init(this)
        }
        // A camera grant resumes the tap that asked for it by starting the recorder directly.
        if (requestCode == PERMISSIOM_CAMERA_REQUEST_CODE && grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            captureVideo()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CAPTURE_VIDEO) {
            val path: String
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val uri = data!!.data
                    // The returned URI is turned into a file path because EditVideoActivity reads
                    // a path from EXTRA_VIDEO; a URI with no row left fails like the recording.
                    path = uri.getRealPathFromURI(baseContext)
                            ?: return Toast.makeText(this, getString(R.string.record_video_failed), Toast.LENGTH_LONG).show()
                    var intent = Intent(this,EditVideoActivity::class.java)
                    intent.putExtra(Constraint.EXTRA_VIDEO,path)
                    startActivity(intent)
                    overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
                }
                // A cancelled recording, and any result other than OK, only shows a toast; no
                // other screen is opened.
                Activity.RESULT_CANCELED ->
                    Toast.makeText(this, getString(R.string.video_recorder_cancelled), Toast.LENGTH_LONG).show()
                else ->
                    Toast.makeText(this, getString(R.string.record_video_failed), Toast.LENGTH_LONG).show()
            }
        }
    }

    // The banner container is shown when an ad loads or opens and is set to GONE on error, so a
    // failed ad leaves no empty space in the layout.
    private fun ads() {
        Ads.b(this, rlads, object : Ads.OnAdsListener {
            override fun onError() {
                rlads.visibility = View.GONE
            }

            override fun onAdLoaded() {
                rlads.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                rlads.visibility = View.VISIBLE
            }

        })
    }

    // One listener serves both buttons and picks the action by view id. A tap only acts when
    // checkPermission returns true; otherwise the permission callback takes over.
    private val onClick = View.OnClickListener {
        when (it?.id) {
            img_glitch.id -> {
                if (checkPermission(PERMISSION, PERMISSIOM_REQUEST_CODE)) {
                    var intent = Intent(this, VideosActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
                }
            }
            img_camera.id -> {
                if (checkPermission(PERMISSION_CAMERA, PERMISSIOM_CAMERA_REQUEST_CODE)) {
                    captureVideo()
                }
            }
        }
    }

    // Returns true only when the permissions are already held, or on API levels below 23, where
    // they are granted at install. Otherwise it starts the request and returns false, and the
    // action continues in onRequestPermissionsResult under the caller's request code.
    private fun checkPermission(permissions: Array<String>, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Utils.checkPermission(this, permissions) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, requestCode)
                return false
            } else {
                // Both success paths call ZAndroidSDK.onPermissionGranted and then
                // ZAndroidSDK.init, so these calls repeat on every check that finds the
                // permissions held, including each tap.
                ZAndroidSDK.onPermissionGranted(this)
                ZAndroidSDK.init(this)
            }
        } else {
            ZAndroidSDK.onPermissionGranted(this)
            ZAndroidSDK.init(this)
        }
        return true
    }

    // Recording is handed to whichever app handles ACTION_VIDEO_CAPTURE, and the outcome returns
    // to onActivityResult under CAPTURE_VIDEO.
    private fun captureVideo() {
        val captureVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        startActivityForResult(captureVideoIntent, CAPTURE_VIDEO)
    }

}
