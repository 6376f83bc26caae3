/*
 * Checks the main screen's permission flow and its two buttons under Robolectric. At start the
 * screen requests storage with code 100, and only a grant creates the export folder. The glitch
 * button asks for storage again until it is granted, and only then opens the video list. The
 * camera button asks for the camera with code 200 and then starts a video capture for a result. An
 * OK result carrying a MediaStore uri opens the editor on that file's path, while a cancelled or
 * other result only shows a toast. Tests that need a permission grant it on the shadow application
 * before starting the activity.
 */
package com.garnobex.camera.glitchvideo.screens.main

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.MediaStore
import android.view.View
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.addVideo
import com.garnobex.camera.glitchvideo.screens.editvideo.EditVideoActivity
import com.garnobex.camera.glitchvideo.screens.video.VideosActivity
import com.garnobex.camera.glitchvideo.utils.Constraint
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These are the storage permissions in the order the activity requests them, since
     * assertArrayEquals also compares order.
     */
    private val storage = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    /**
     * This is the action of the permission dialog intent, which shows up among the started
     * activities whenever a permission is requested.
     */
    private val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
    /**
     * setup() runs create, start and resume, so any request made at launch has already been made
     * when this returns.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun asksForStorageAndCreatesTheVideoFolderOnceGranted() {
        // The folder is removed first, so the only way it can exist afterwards is through the
        // grant below.
        File(Constraint.PATH_VIDEO).deleteRecursively()
        val main = start()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertArrayEquals(storage, request.requestedPermissions)
        assertEquals(View.GONE, main.findViewById<View>(R.id.rlads).visibility)

        // -1 is PERMISSION_DENIED, and a denial must leave the folder uncreated.
        main.onRequestPermissionsResult(100, storage, intArrayOf(-1, -1))
        assertFalse(File(Constraint.PATH_VIDEO).exists())
        main.onRequestPermissionsResult(100, storage, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertTrue(File(Constraint.PATH_VIDEO).isDirectory)
    }

    @Test
    fun glitchButtonOpensTheVideoListOnlyWithStorage() {
        val main = start()
        val asked = shadowOf(main).lastRequestedPermission
        // This drops the dialog intent queued at launch, so the null check below sees only what
        // the click started.
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<View>(R.id.img_glitch).performClick()
        // assertNotSame shows that the click made a new request, rather than the launch request
        // remaining the latest one.
        assertNotSame(asked, shadowOf(main).lastRequestedPermission)
        assertArrayEquals(storage, shadowOf(main).lastRequestedPermission.requestedPermissions)
        assertNull(shadowOf(main).nextStartedActivity)

        // Once storage is granted on the application, the same click skips the request and starts
        // the list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        main.findViewById<View>(R.id.img_glitch).performClick()
        assertEquals(VideosActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun cameraButtonRecordsAndOpensTheEditorOnTheFile() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        val main = start()
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<View>(R.id.img_camera).performClick()
        // 200 is the camera request code, distinct from storage's 100.
        assertEquals(200, shadowOf(main).lastRequestedPermission.requestCode)
        // The first queued intent is the permission dialog. The null check after it proves that no
        // capture started before the grant.
        assertEquals(REQUEST_PERMISSIONS, shadowOf(main).nextStartedActivity.action)
        assertNull(shadowOf(main).nextStartedActivity)

        // This delivers the camera grant the way the system would after the dialog.
        main.onRequestPermissionsResult(200, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)

        // addVideo returns the MediaStore uri and the file path. The editor must receive the path
        // resolved from the uri, not the uri itself.
        val (uri, path) = addVideo("recorded.mp4", 3000, 1000, 1)
        // receiveResult hands the result to the activity under the request code the capture intent
        // was started with.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, Intent().setData(uri))
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(EditVideoActivity::class.java.name, editor.component!!.className)
        assertEquals(path, editor.getStringExtra(Constraint.EXTRA_VIDEO))
    }

    @Test
    fun cameraResultOtherThanOkShowsItsToast() {
        // Only the camera is granted here, and that is enough for the click to start capture
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
        val main = start()
        main.findViewById<View>(R.id.img_camera).performClick()
        val capture = shadowOf(main).nextStartedActivityForResult.intent
        // Clearing the queue means the final null check covers only what the two results might
        // start.
        shadowOf(main).clearNextStartedActivities()

        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null)
        assertEquals(main.getString(R.string.video_recorder_cancelled), ShadowToast.getTextOfLatestToast())
        // RESULT_FIRST_USER represents any code other than OK or cancelled, and such a code takes
        // the failure toast.
        shadowOf(main).receiveResult(capture, Activity.RESULT_FIRST_USER, null)
        assertEquals(main.getString(R.string.record_video_failed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
