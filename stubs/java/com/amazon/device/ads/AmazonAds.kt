// Stand-in for the Amazon Publisher Services ad SDK (not served; ad services are not rebuilt).
// Only the members the app calls. Every bid request answers "no ad" through onFailure, posted to
// the main looper, so the app's fallback to the other networks runs. No network.
package com.amazon.device.ads

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.View

class AdError(val message: String)

class DTBAdResponse

enum class DTBAdNetwork { CUSTOM_MEDIATION }

enum class MRAIDPolicy { CUSTOM }

class DTBAdNetworkInfo(val network: DTBAdNetwork)

class DTBAdSize(val width: Int, val height: Int, val slotUuid: String?)

interface DTBAdCallback {
    fun onSuccess(dtbAdResponse: DTBAdResponse)
    fun onFailure(adError: AdError)
}

interface DTBAdBannerListener {
    fun onAdLoaded(view: View?)
    fun onAdOpen(view: View?)
    fun onAdFailed(view: View?)
    fun onImpressionFired(view: View?)
    fun onAdError(view: View?)
    fun onAdClicked(view: View?)
    fun onAdLeftApplication(view: View?)
    fun onAdClosed(view: View?)
}

object AdRegistration {
    fun getInstance(appKey: String, context: Context): AdRegistration = this
    fun setMRAIDSupportedVersions(versions: Array<String>) {}
    fun setMRAIDPolicy(policy: MRAIDPolicy) {}
}

class DTBAdRequest(context: Context, info: DTBAdNetworkInfo) {
    fun setSizes(vararg sizes: DTBAdSize) {}

    fun loadAd(callback: DTBAdCallback) {
        Handler(Looper.getMainLooper()).post { callback.onFailure(AdError("no ad (stand-in)")) }
    }
}

class DTBAdView(context: Context, listener: DTBAdBannerListener) : View(context) {
    fun fetchAd(bidInfo: String) {}
}

object SDKUtilities {
    fun getPricePoint(response: DTBAdResponse): String = ""
    fun getBidInfo(response: DTBAdResponse): String = ""
}

object DTBAdUtil {
    fun sizeToDevicePixels(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
}
