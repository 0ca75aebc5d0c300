// Stand-in for the Pangle banner ad SDK (not served; ad services are not rebuilt). Only the
// members the app calls. loadAd answers "no ad" through onError, posted to the main looper.
package com.bytedance.sdk.openadsdk.api.banner

import android.os.Handler
import android.os.Looper
import android.view.View

class PAGBannerSize(val width: Int, val height: Int) {
    companion object {
        val BANNER_W_320_H_50 = PAGBannerSize(320, 50)
    }
}

class PAGBannerRequest(val size: PAGBannerSize)

interface PAGBannerAdLoadListener {
    fun onAdLoaded(ad: PAGBannerAd)
    fun onError(code: Int, message: String)
}

class PAGBannerAd private constructor(val bannerView: View) {
    fun destroy() {}

    companion object {
        fun loadAd(placementId: String, request: PAGBannerRequest, listener: PAGBannerAdLoadListener) {
            Handler(Looper.getMainLooper()).post { listener.onError(20001, "no ad (stand-in)") }
        }
    }
}
