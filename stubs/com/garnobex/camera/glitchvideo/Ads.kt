// Stand-in for the ad SDK's banner loader, which can't be had here: no ad is served, so every
// request answers onError and the screens hide their ad container.
package com.garnobex.camera.glitchvideo

import android.app.Activity
import android.view.ViewGroup

object Ads {
    interface OnAdsListener {
        fun onAdLoaded()
        fun onError()
        fun onAdOpened()
    }

    fun b(activity: Activity, container: ViewGroup, listener: OnAdsListener) {
        listener.onError()
    }
}
