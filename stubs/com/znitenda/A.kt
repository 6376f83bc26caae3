// Stand-in for the ad SDK's interstitial call, which can't be had here: it shows nothing.
package com.znitenda

import android.app.Activity

object A {
    fun f(activity: Activity) {
    }
}
