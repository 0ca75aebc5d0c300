// Stand-in for the SwipeBack library (com.hannesdorfmann.swipeback; not served): a small working
// replacement with the members the app calls. The activity's content follows a drag that the
// OnInterceptMoveEventListener allows (by default one from the left edge), the view behind it is
// handed to the SwipeBackTransformer, and a release past a third of the width finishes the
// activity; close() puts the content back.
package com.hannesdorfmann.swipeback

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max

enum class Position { LEFT }

interface SwipeBackTransformer {
    fun onSwiping(swipeBack: SwipeBack, openRatio: Float, pixelOffset: Int)
}

/**
 * Asked once a horizontal drag starts: true lets the drag move the content back.
 * x and y are where the drag began, dx how far it has gone to the right.
 */
fun interface OnInterceptMoveEventListener {
    fun isSwipeBackAllowed(v: View, dx: Int, x: Int, y: Int): Boolean
}

class SwipeBack private constructor(private val activity: Activity) : FrameLayout(activity) {
    var swipeBackView: View? = null
        private set
    private var contentView: View? = null
    private var transformer: SwipeBackTransformer? = null
    private var interceptListener: OnInterceptMoveEventListener? = null
    private var drawOverlay = false
    private var dividerEnabled = false
    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    private val paint = Paint()
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    var offset = 0f
        private set

    init {
        setWillNotDraw(false)
    }

    fun setDrawOverlay(drawOverlay: Boolean) {
        this.drawOverlay = drawOverlay
    }

    fun setDividerEnabled(enabled: Boolean) {
        dividerEnabled = enabled
    }

    fun setSwipeBackTransformer(transformer: SwipeBackTransformer) {
        this.transformer = transformer
    }

    fun setOnInterceptMoveEventListener(listener: OnInterceptMoveEventListener) {
        interceptListener = listener
    }

    fun setContentView(layoutResId: Int) {
        contentView?.let { removeView(it) }
        contentView = LayoutInflater.from(context).inflate(layoutResId, this, false).also { addView(it) }
    }

    fun setSwipeBackView(layoutResId: Int) {
        swipeBackView?.let { removeView(it) }
        swipeBackView = LayoutInflater.from(context).inflate(layoutResId, this, false).also {
            it.visibility = View.INVISIBLE
            addView(it, 0)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                if (!dragging && contentView != null && dx > touchSlop && dx > abs(ev.y - downY)) {
                    dragging = interceptListener?.isSwipeBackAllowed(contentView!!, dx.toInt(), downX.toInt(), downY.toInt())
                        ?: (downX < width / 10f)
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (dragging) moveTo(max(0f, ev.x - downX))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging && offset > width / 3f) activity.finish() else close(true)
                dragging = false
            }
        }
        return true
    }

    /**
     * Puts the content back in place.
     */
    fun close(animate: Boolean) {
        val content = contentView ?: return
        if (animate) {
            content.animate().translationX(0f).setDuration(200).withEndAction { moveTo(0f) }
        } else {
            content.animate().cancel()
            moveTo(0f)
        }
    }

    private fun moveTo(x: Float) {
        offset = x
        contentView?.translationX = x
        swipeBackView?.visibility = if (x > 0) View.VISIBLE else View.INVISIBLE
        transformer?.onSwiping(this, if (width > 0) x / width else 0f, x.toInt())
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (offset <= 0 || width == 0) return
        if (drawOverlay) {
            paint.color = Color.argb((160 * (1 - offset / width)).toInt(), 0, 0, 0)
            canvas.drawRect(0f, 0f, offset, height.toFloat(), paint)
        }
        if (dividerEnabled) {
            paint.color = Color.DKGRAY
            canvas.drawRect(offset - 2, 0f, offset, height.toFloat(), paint)
        }
    }

    companion object {
        fun attach(activity: Activity, position: Position): SwipeBack {
            return SwipeBack(activity).also { activity.setContentView(it) }
        }
    }
}
