// Stand-in for the ad SDK's set-up calls, which can't be had here: they do nothing.
package com.znitenda

import android.app.Activity

object ZAndroidSDK {
    fun onPermissionGranted(activity: Activity) {
    }

    fun init(activity: Activity) {
    }
}
