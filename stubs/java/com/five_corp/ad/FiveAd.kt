// Stand-in for the FiveAd SDK (not served; ad services are not rebuilt). Only the members the app
// calls. loadAdAsync answers "no ad" through onFiveAdLoadError, posted to the main looper.
package com.five_corp.ad

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

enum class FiveAdErrorCode { NETWORK_ERROR, NO_AD }

interface FiveAdInterface

interface FiveAdLoadListener {
    fun onFiveAdLoad(ad: FiveAdInterface)
    fun onFiveAdLoadError(ad: FiveAdInterface, errorCode: FiveAdErrorCode)
}

class FiveAdConfig(val appId: String)

object FiveAd {
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    fun initialize(context: Context, config: FiveAdConfig) {
        initialized = true
    }
}

class FiveAdCustomLayout(context: Context, val slotId: String, width: Int) : FrameLayout(context), FiveAdInterface {
    private var listener: FiveAdLoadListener? = null

    fun setLoadListener(listener: FiveAdLoadListener) {
        this.listener = listener
    }

    fun loadAdAsync() {
        Handler(Looper.getMainLooper()).post { listener?.onFiveAdLoadError(this, FiveAdErrorCode.NO_AD) }
    }
}
