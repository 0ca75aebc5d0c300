/*
 * Slides the view behind a swipe-back into place as the gesture opens. For a 900-px view at offset
 * 300, translationX is (300-900)/3 = -200, and alpha follows openRatio.
 */
package net.cynerel.base

import com.hannesdorfmann.swipeback.SwipeBack
import com.hannesdorfmann.swipeback.SwipeBackTransformer

/**
 * スワイプで戻るときの背後のビューの動き: 左から少し遅れてスライドし、開くほど濃くなる
 */
class MySlideSwipeBackTransformer : SwipeBackTransformer {
    override fun onSwiping(swipeBack: SwipeBack, openRatio: Float, pixelOffset: Int) {
        val view = swipeBack.swipeBackView ?: return
        view.translationX = (pixelOffset - view.width) / 3f
        view.alpha = openRatio
    }
}
