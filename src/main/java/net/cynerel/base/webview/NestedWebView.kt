/*
 * Makes a WebView take part in vertical nested scrolling. On each touch move, the distance is
 * first offered to the nested-scrolling parent, the rest goes to the WebView's own scrolling, and
 * whatever the WebView did not scroll is then reported back to the parent. The event handed to the
 * WebView is a copy, shifted by how far this view itself has moved on screen during the gesture.
 * That way the WebView sees steady coordinates while the parent moves it.
 */
package net.cynerel.base.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * 親 (SwipeRefreshLayout など) と入れ子スクロールする WebView。縦のスクロール量を先に親へ渡す
 */
class NestedWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {
    private var mLastY = 0
    private val mScrollConsumed = IntArray(2)
    private val mScrollOffset = IntArray(2)
    /**
     * Total on-screen shift of this view in the current gesture. It is reset on ACTION_DOWN and
     * added to the Y of every copied event.
     */
    private var mNestedOffsetY = 0

    init {
        isNestedScrollingEnabled = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Only the copy is shifted and passed to super, so the caller's event keeps its
        // coordinates. The copy is recycled before returning.
        val event = MotionEvent.obtain(ev)
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0
        }
        val y = ev.y.toInt()
        event.offsetLocation(0f, mNestedOffsetY.toFloat())
        val result: Boolean
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mLastY = y
                startNestedScroll(View.SCROLL_AXIS_VERTICAL)
                result = super.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up. For example, a move from y 300 to 280 gives
                // 20.
                var deltaY = mLastY - y
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    deltaY -= mScrollConsumed[1]
                    event.offsetLocation(0f, -mScrollOffset[1].toFloat())
                    mNestedOffsetY += mScrollOffset[1]
                }
                // mLastY is stored in the coordinates the view has after the parent moved it, so
                // that shift is not counted again in the next delta.
                mLastY = y - mScrollOffset[1]
                val oldY = scrollY
                result = super.onTouchEvent(event)
                // The amount the WebView scrolled by itself. The leftover, deltaY minus scrolled,
                // is passed to the parent as unconsumed.
                val scrolled = scrollY - oldY
                if (dispatchNestedScroll(0, scrolled, 0, deltaY - scrolled, mScrollOffset)) {
                    mLastY -= mScrollOffset[1]
                    mNestedOffsetY += mScrollOffset[1]
                }
            }
            else -> {
                // Up, cancel and every other action end the nested scroll.
                stopNestedScroll()
                result = super.onTouchEvent(event)
            }
        }
        event.recycle()
        return result
    }
}
