// Stand-in for the i-mobile ad SDK (not served; ad services are not rebuilt). Only the members the
// app calls. A listener set for a spot is told "no ad" through onFailed, posted to the main looper.
package jp.co.imobile.sdkads.android

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

open class ImobileSdkAdListener {
    open fun onAdReadyCompleted() {}
    open fun onFailed(reason: String) {}
}

object ImobileSdkAd {
    fun registerSpotInline(activity: Activity, publisherId: String?, mediaId: String?, spotId: String?) {}
    fun start(spotId: String?) {}
    fun showAd(activity: Activity, spotId: String?, layout: ViewGroup, flag: Boolean) {}

    fun setImobileSdkAdListener(spotId: String?, listener: ImobileSdkAdListener) {
        Handler(Looper.getMainLooper()).post { listener.onFailed("no ad (stand-in)") }
    }
}
