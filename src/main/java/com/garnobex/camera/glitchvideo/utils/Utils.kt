/*
 * Permission, folder and output-path helpers for saving videos under the shared folder path.
 */
package com.garnobex.camera.glitchvideo.utils

import android.content.Context
import android.support.v4.content.ContextCompat

import java.io.File
import java.util.Calendar

object Utils {

    /**
     * Sums the checkSelfPermission codes (granted is 0, denied is -1), so 0 means every permission
     * is granted; two denied out of three gives -2.
     */
    fun checkPermission(context: Context, permissions: Array<String>): Int {
        var numberOfPermissionsGranted = 0
        for (permission in permissions) {
            numberOfPermissionsGranted +=
                ContextCompat.checkSelfPermission(context, permission)
        }

        return numberOfPermissionsGranted
    }

    fun creatFolder() {
        val pathDirs = File(Constraint.PATH_VIDEO)
        if (!pathDirs.exists())
            pathDirs.mkdirs()
    }

    /**
     * Only builds a name from the current milliseconds; neither the file nor the folder is created
     * here.
     */
    fun creatVideo(): String {
        return Constraint.PATH_VIDEO + "/VGlitch_" + Calendar.getInstance().timeInMillis + ".mp4"
    }
}
